package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * STAND-IN for the platform's PDF renderer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks. Registered as a shadow in robolectric.properties. Each page hands the app a
 * Canvas on a white bitmap of the page's size (at twice the resolution); writeTo writes the
 * finished pages as images in a real PDF file through Apache PDFBox.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
	private static final int SCALE = 2;

	@RealObject
	private PdfDocument document;
	private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
	private final List<Bitmap> bitmaps = new ArrayList<>();

	@Implementation
	protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
		Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(SCALE, SCALE);
		pageInfos.add(pageInfo);
		bitmaps.add(bitmap);
		return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
				ClassParameter.from(Canvas.class, canvas),
				ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
	}

	@Implementation
	protected void finishPage(PdfDocument.Page page) {
	}

	@Implementation
	protected void writeTo(OutputStream out) throws IOException {
		try (PDDocument pdf = new PDDocument()) {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap bitmap = bitmaps.get(i);
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				int[] pixels = new int[w * h];
				bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				image.setRGB(0, 0, w, h, pixels, 0, w);
				PdfDocument.PageInfo info = pageInfos.get(i);
				PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
				pdf.addPage(page);
				PDImageXObject xobject = LosslessFactory.createFromImage(pdf, image);
				try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
					content.drawImage(xobject, 0, 0, info.getPageWidth(), info.getPageHeight());
				}
			}
			pdf.save(out);
		}
	}

	/** There is no native document to free: only the guard that warns of an unclosed one. */
	@Implementation
	protected void close() {
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(document, "mCloseGuard"), "close");
	}
}
