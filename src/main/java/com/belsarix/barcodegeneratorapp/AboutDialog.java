/*
 * A themed dialog that loads two raw text resources, renders each as HTML in its own TextView with
 * fixed link and text colors, and turns web addresses, emails, phone numbers and map addresses in
 * them into links.
 */
package com.belsarix.barcodegeneratorapp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import com.belsarix.barcodegenerator.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {
	
	/**
	 * Needed only by readRawText to reach the resources; onCreate clears it once both texts are
	 * loaded.
	 */
	private Context context = null;
	
	
	public AboutDialog(Context context) {
		super(context, R.style.AboutDialog);
		this.context = context;
	}
	
	
	public String readRawText(int resId) {
		String tContents = null;
		
		try (InputStream tInputStream = context.getResources().openRawResource(resId)) {
			// Read the text from the raw text file  
			InputStreamReader tInputStreamReader = new InputStreamReader(tInputStream);  
			BufferedReader tBufferedReader = new BufferedReader(tInputStreamReader);
			String tLine;
			StringBuilder tStringBuilder = new StringBuilder();
			// Lines are joined with no separator, so the file's line breaks disappear and any
			// visible layout has to come from HTML tags such as br or p.
			while ((tLine=tBufferedReader.readLine())!=null) {
				tStringBuilder.append(tLine);
			}
			tContents =  tStringBuilder.toString();  
		} catch (Throwable t) {
		}
		
		// Stays null if opening or reading the resource fails, because every Throwable is caught
		// above.
		return tContents;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.about);
			TextView info = findViewById(R.id.info_text1);
			info.setText(Html.fromHtml(readRawText(R.raw.about1)));
			info.setLinkTextColor(0xfff5b23d);
			info.setTextColor(0xffdddfde);
			Linkify.addLinks(info, Linkify.ALL);
			info = findViewById(R.id.info_text2);
			info.setText(Html.fromHtml(readRawText(R.raw.about2)));
			info.setLinkTextColor(0xfff5b23d);
			info.setTextColor(0xffdddfde);
			Linkify.addLinks(info, Linkify.ALL);
			// After this line, a call to readRawText fails on the null context inside the try and
			// returns null.
			context = null;
		} catch (Throwable t) {
		}
	}

}
