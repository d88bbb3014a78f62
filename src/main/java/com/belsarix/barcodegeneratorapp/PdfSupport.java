package com.belsarix.barcodegeneratorapp;

public class PdfSupport {
	private boolean pdfAvailable;
	
	public PdfSupport() {
		checkPdfAvailability();
	}
	public String filePath = "";
	
	// PDF output is possible only when the platform provides PdfDocument
	private void checkPdfAvailability() {
		pdfAvailable = false;
		try {
			// If the class is absent, Class.forName throws. The exception is caught, leaving
			// pdfAvailable false.
			Class<?> cl = Class.forName("android.graphics.pdf.PdfDocument");
			if(cl != null) pdfAvailable = true;
		} catch(Throwable t) { }
	}
	
	public boolean isPdfAvailable() {
		return pdfAvailable;
	}
}
