/*
 * Holds one label's content (product name, price, barcode, company, background color) and its
 * bounds, and paints it onto a Canvas. Setters fill the fields and setBounds places the label;
 * draw then picks the empty, standard or alternate layout. Every layout subtracts offY from each
 * vertical coordinate, so one label can be drawn shifted up or down without changing its bounds.
 * The layouts share a single TextPaint and scratch Rect, and each step sets the text size, color
 * and typeface it needs before drawing, because earlier steps leave them changed. Barcodes are
 * drawn by a BarcodeDrawer that setBarcode configures.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

public class LabelDrawer {
	public static final int LAYOUT_STANDARD = 0;
	public static final int LAYOUT_ALTERNATE = 1;
	
	/**
	 * Shared by every drawing step; its size, color and typeface carry over from one call to the
	 * next.
	 */
	private TextPaint paint = new TextPaint();
	private Rect bounds = new Rect();
	/**
	 * Reused for the background, barcode and company rectangles within one draw call.
	 */
	private Rect scratchRect = new Rect();
	private Rect textBounds = new Rect();
	private String productName = null;
	private String price = null;
	private String barcode = null;
	private int barcodeType = 0;
	private BarcodeDrawer barcodeDrawer = new BarcodeDrawer();
	private int color = Color.WHITE;
	private String company = null;
	
	/**
	 * Per-character width buffer for breakLine, which measures at most 200 characters of the text.
	 */
	private float[] textWidths = new float[200];

	
	// Returns the part of text from start that fits into maxWidth, broken after the last whitespace if there is one.
	private String breakLine(String text, int start, int maxWidth) {
		int	len = text.length();
		if (start>=len) return null;
		if (len<=0) return null;
		String s = text.substring(start);
		len = s.length();
		if (len<=0) return null;
		if (len>textWidths.length) len = textWidths.length;
		paint.getTextWidths(s, 0, len, textWidths);
		int sum = 0;
		int wrap = -1;
		int i = 0;
		// The width is checked before a character is added, so the character that crosses maxWidth
		// is still counted; with widths of 10 and maxWidth 25, the loop stops at i=3 with sum 30.
		while (sum<maxWidth && i<len) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) wrap=i;
			// Adding a float to the int sum truncates the total at each step.
			sum += textWidths[i];
			i++;
		}
		if (i>=len) {
			return s;
		}
		// Breaking after the last whitespace keeps the space on the first line, so the next call
		// starts at the following word.
		if (wrap>=0) {
			return s.substring(0, wrap+1);
		} else {
			return s.substring(0, i);
		}
	}

	
	/**
	 * Draws at most two wrapped lines, each centered in width; y is the baseline of the lower
	 * line, and a second line pushes the first one textSize higher.
	 */
	private void drawCenteredText(Canvas c, String text, int x, int y, int width, int lines) {
		if (text==null) return;
		Typeface bak = paint.getTypeface();
		paint.setTypeface(Typeface.MONOSPACE);
		// Tabs become three spaces before measuring, so widths match what is drawn.
		text = text.replaceAll("\t", "   ");
		float textSize = paint.getTextSize();
		int index = 0;
		String s = breakLine(text, index, width);
		if (s!=null) {
			if (lines>1) {
				index += s.length();
				String ss = breakLine(text, index, width);
				if (ss!=null) {
					paint.getTextBounds(ss, 0, ss.length(), textBounds);
					// The second line is drawn first at y, then y moves up so the first line lands
					// above it.
					c.drawText(ss, x+((width-textBounds.width())/2), y, paint);
					y -= textSize;
				}
			}
			paint.getTextBounds(s, 0, s.length(), textBounds);
			c.drawText(s, x+((width-textBounds.width())/2), y, paint);
		}
		// The caller's typeface is restored because the paint is shared.
		paint.setTypeface(bak);
	}
	
	
	/**
	 * Layout depends on shape: w>h gives the wide cases, and a square or tall label uses the
	 * narrow rows further down.
	 */
	private void drawStandardLabel(Canvas c, int offY) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);
		scratchRect.set(bounds);
		scratchRect.top-=offY;
		scratchRect.bottom-=offY;
		
		// The typeface is reset here because the alternate layout leaves the paint monospaced.
		paint.setTypeface(Typeface.DEFAULT);
		c.drawRect(scratchRect, paint);
	
		int h = bounds.height();
		int w = bounds.width();
		int minDim = h>w?w:h;

		paint.setColor(Color.BLACK);
				
		if (w>h) { // wide rectangle
			
			// With a barcode only, it fills the label inside a minDim/20 margin, and a company
			// band of h/8 is reserved above it.
			if (productName==null && price==null) {
				if (barcode==null) return;
				
				int companyHeight = 0;
				if (company!=null) {
					companyHeight = h/8;
				}
				
				int barcodeMargin = minDim/20;
				scratchRect.left = bounds.left + barcodeMargin;
				scratchRect.right = bounds.right - barcodeMargin;
				scratchRect.top = bounds.top + barcodeMargin + companyHeight - offY;
				scratchRect.bottom = bounds.bottom - barcodeMargin - offY;

				barcodeDrawer.setBounds(scratchRect);
				barcodeDrawer.draw(c);
								
				if (company!=null) {
					float companyTextSize = companyHeight/1.2f;
					paint.setTextSize(companyTextSize);
					int companyWidth = 8*scratchRect.width()/10;
					int x = scratchRect.left+((scratchRect.width()-companyWidth)/2);
					// The company text's baseline sits half a band above the barcode top.
					int y = scratchRect.top - companyHeight/2;
					drawCenteredText(c, company, x, y, companyWidth, 1);
				}

				return;
			}
			// With both name and price, the name takes the top third and the price the right two
			// thirds below it. Example: h=300, w=600 gives nameHeight 100, priceHeight 200, a name
			// width limit of (int)(600/1.5)=400 times 0.85 = 340, and a price limit of 400.
			if (productName!=null && price!=null) {
				int productNameHeight = h/3;
				int priceHeight = h-productNameHeight;
				float productNameTextSize = productNameHeight/1.9f;
				paint.setTextSize(productNameTextSize);
				
				String s = productName;
				paint.getTextBounds(s, 0, s.length(), textBounds);
				int textWidthLimit = (int)(w/1.5f);
				textWidthLimit = (int)(textWidthLimit*0.85);
				// The text shrinks by 10% per pass until it fits; price uses 30% steps and the
				// single-text case 20% steps.
				while (textBounds.width()>textWidthLimit) {
					productNameTextSize *= 0.9;
					paint.setTextSize(productNameTextSize);
					paint.getTextBounds(s, 0, s.length(), textBounds);
				}
				c.drawText(s, bounds.left + (w-textBounds.width())/2, bounds.top + productNameHeight - (productNameHeight-textBounds.height())/2 - offY, paint);

				s = price;
				float priceTextSize = priceHeight/1.8f;
				textWidthLimit = 2*w/3;
				while (true) {
					paint.setTextSize(priceTextSize);
					paint.getTextBounds(s, 0, s.length(), textBounds);
					if (textBounds.width()<=textWidthLimit) break;
					priceTextSize *= 0.7;
				}
				c.drawText(s, bounds.left + (w-textWidthLimit) + (textWidthLimit-textBounds.width())/2, bounds.bottom - (priceHeight-textBounds.height())/2 - offY, paint);
			
				if (barcode!=null) {
					int barcodeMargin = minDim/40;
					// Centers a nameHeight-tall barcode in the lower part's left third; with the
					// example above, y=50, so the barcode spans top+150 to top+250 and left+7 to
					// left+200.
					int y = (priceHeight-productNameHeight)/2;
					scratchRect.left = bounds.left + barcodeMargin;
					scratchRect.right = bounds.left + (w-textWidthLimit);
					scratchRect.top = bounds.top + productNameHeight + y - offY;
					scratchRect.bottom = scratchRect.top + productNameHeight;
	
					barcodeDrawer.setBounds(scratchRect);
					barcodeDrawer.draw(c);
				}
				
				if (company!=null) {
					int companyHeight = h/15;
					int companyMargin = minDim/40;
					int y = (priceHeight-productNameHeight)/2;
					// The company text is centered vertically on the barcode's top edge.
					y = bounds.top + productNameHeight + y - offY - companyHeight/2;
					float companyTextSize = companyHeight/1.2f;
					paint.setTextSize(companyTextSize);
					int companyWidth = 8*(w-textWidthLimit)/10;
					int x = bounds.left + companyMargin + ((w-textWidthLimit)-companyWidth)/2;
					drawCenteredText(c, company, x, y, companyWidth, 2);
				}
				
				return;
			}
			
			String s;
			// With only one of name and price, that text goes in the upper half at h/4 size,
			// shrunk to 85% of the width, and the barcode fills the lower half.
			float textSize = h/4.0f;
			paint.setTextSize(textSize);
			if (productName!=null) {
				s = productName;
			} else {
				s = price;
			}
			int priceHeight = h/2;
			paint.getTextBounds(s, 0, s.length(), textBounds);
			int textWidthLimit = (int)(w*0.85);
			while (textBounds.width()>textWidthLimit) {
				textSize*=0.8;
				paint.setTextSize(textSize);
				paint.getTextBounds(s, 0, s.length(), textBounds);
			}

			c.drawText(s, bounds.left + (w-textBounds.width())/2, bounds.bottom - priceHeight - (priceHeight-textBounds.height())/2 - offY, paint);

			if (barcode!=null) {
				int barcodeMargin = minDim/20;
				scratchRect.left = bounds.left + barcodeMargin;
				scratchRect.right = bounds.right - barcodeMargin;
				scratchRect.top = bounds.top + priceHeight + barcodeMargin - offY;
				scratchRect.bottom = bounds.bottom - barcodeMargin - offY;
	
				barcodeDrawer.setBounds(scratchRect);
				barcodeDrawer.draw(c);
			}
			
			if (company!=null) {
				int companyHeight = h/10;
				int y = bounds.top + priceHeight - offY;
				float companyTextSize = companyHeight/1.2f;
				paint.setTextSize(companyTextSize);
				int companyWidth = 8*w/10;
				int x = bounds.left + (w-companyWidth)/2;
				drawCenteredText(c, company, x, y, companyWidth, 2);
			}

			return;
		}
		
		// narrow rectangle
		
		int lines = 0;
		int textHeight = h/4;
		int textWidthLimit = (int)(w*0.85);
		if (productName!=null) {
			float productNameTextSize = textHeight/1.9f;
			paint.setTextSize(productNameTextSize);
			String s = productName;
			while (true) {
				paint.getTextBounds(s, 0, s.length(), textBounds);
				if (textBounds.width()<=textWidthLimit) break;
				productNameTextSize *= 0.7;
				paint.setTextSize(productNameTextSize);
			}
			c.drawText(s, bounds.left + (w-textBounds.width())/2, bounds.top + textHeight - (textHeight-textBounds.height())/2 - offY, paint);
			lines++;
		}
		
		if (price!=null) {
			int priceHeight = textHeight*2;
			float priceTextSize = priceHeight/1.8f;
			paint.setTextSize(priceTextSize);
			String s = price;
			while (true) {
				paint.getTextBounds(s, 0, s.length(), textBounds);
				if (textBounds.width()<=textWidthLimit) break;
				priceTextSize *= 0.7;
				paint.setTextSize(priceTextSize);
			}
			c.drawText(s, bounds.left + (w-textBounds.width())/2, bounds.top + lines*textHeight - (priceHeight-textBounds.height())/2 - offY + priceHeight, paint);
			lines+=2;
		}
		// Example: h=400 with name and price gives lines=3 and remainingHeight 100.
		int remainingHeight = h-lines*textHeight;
		
		
		if (barcode!=null) {
			int barcodeTopMargin = remainingHeight/20;
			int barcodeSideMargin = w/30;
			// Continuing the example, topMargin is 5 and barcodeHeight is 400-310=90, under the
			// limit of 160, so y=0. With only a barcode, the height is 360, capped to 160, and
			// y=100 centers it.
			int barcodeHeight = h-(lines*textHeight+barcodeTopMargin+barcodeTopMargin);
			int barcodeHeightLimit = h*2/5;
			int y;
			if (barcodeHeight>barcodeHeightLimit) {
				y = (barcodeHeight-barcodeHeightLimit)/2;
				barcodeHeight = barcodeHeightLimit;
			} else {
				y = 0;
			}
			scratchRect.left = bounds.left + barcodeSideMargin;
			scratchRect.right = bounds.right - barcodeSideMargin;
			scratchRect.top = bounds.top + lines*textHeight + barcodeTopMargin + y - offY;
			scratchRect.bottom = scratchRect.top + barcodeHeight;

			barcodeDrawer.setBounds(scratchRect);
			barcodeDrawer.draw(c);
		}
		
		// Recomputes the barcode geometry so the company text is centered on the barcode's top
		// edge, even when no barcode is set.
		if (company!=null) {
			int barcodeTopMargin = remainingHeight/20;
			int barcodeSideMargin = w/30;
			int barcodeHeight = h-(lines*textHeight+barcodeTopMargin+barcodeTopMargin);
			int barcodeHeightLimit = h*2/5;
			int y;
			if (barcodeHeight>barcodeHeightLimit) {
				y = (barcodeHeight-barcodeHeightLimit)/2;
			} else {
				y = 0;
			}
			int companyHeight = h/16;
			y = bounds.top + lines*textHeight + barcodeTopMargin + y - offY - companyHeight/2;
			float companyTextSize = companyHeight/1.2f;
			paint.setTextSize(companyTextSize);
			int companyWidth = 8*bounds.width()/10;
			int x = bounds.left + (bounds.width()-companyWidth)/2;
			drawCenteredText(c, company, x, y, companyWidth, 2);
		}

	}
	
	
	private void drawAlternateLabel(Canvas c, int offY) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(color);
		scratchRect.set(bounds);
		scratchRect.top-=offY;
		scratchRect.bottom-=offY;
		
		c.drawRect(scratchRect, paint);
	
		int h = bounds.height();
		int w = bounds.width();
		int minDim = h>w?w:h;

		paint.setColor(Color.BLACK);

		paint.setTypeface(Typeface.MONOSPACE);
		
		// Splits the height into five rows: the name goes in row 0, the barcode in rows 1 to 3,
		// and the company (left) and price (from 2/3 of the width) on the last row's baseline.
		int textSize = h/5;
		int tripleTextSize = textSize*3;
		paint.setTextSize(textSize*0.65f);
		if (productName!=null) {
			String s = productName;
			paint.getTextBounds(s, 0, s.length(), textBounds);
			c.drawText(s, bounds.left + textSize/2, bounds.top + textSize - (textSize-textBounds.height())/2 - offY, paint);
		}
		if (price!=null) {
			String s = price;
			paint.getTextBounds(s, 0, s.length(), textBounds);
			c.drawText(s, bounds.left + 2*w/3, bounds.top + textSize*5 - (textSize-textBounds.height())/2 - offY, paint);
		}
		if (company!=null) {
			String s = company;
			paint.getTextBounds(s, 0, s.length(), textBounds);
			c.drawText(s, bounds.left + textSize/2, bounds.top + textSize*5 - (textSize-textBounds.height())/2 - offY, paint);
		}
		
		if (barcode!=null) {
			// Side margins of minDim/7 and a bottom inset of ym keep the barcode off the text
			// rows.
			int xm = minDim/7;
			int ym = minDim/12;
			int barcodeTop = bounds.top + textSize - offY;
			scratchRect.left = bounds.left + xm;
			scratchRect.right = bounds.right - xm;
			scratchRect.top = barcodeTop + ym/3;
			scratchRect.bottom = barcodeTop + tripleTextSize - ym;
			barcodeDrawer.setBounds(scratchRect);
			barcodeDrawer.draw(c);
		}

	}

	
	/**
	 * Always fills white, ignoring the stored color, and writes the placeholder in translucent
	 * black in the top third.
	 */
	protected void drawEmptyLabel(Canvas c, int offY) {
		int h=bounds.height();
		int w=bounds.width();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		scratchRect.set(bounds);
		scratchRect.top-=offY;
		scratchRect.bottom-=offY;
		c.drawRect(scratchRect, paint);
		paint.setColor(0x33000000);
		String s = "(empty)";
		int textSize = h/3;
		paint.setTextSize(textSize/1.9f);
		paint.getTextBounds(s, 0, s.length(), textBounds);
		c.drawText(s, bounds.left + (w-textBounds.width())/2, bounds.top + textSize - (textSize-textBounds.height())/2 - offY, paint);
	}
	
	
	public String barcode() {
		return barcode;
	}
	
	
	public int barcodeType() {
		return barcodeType;
	}
	
	
	/**
	 * The company, color and barcode type survive, and isEmpty becomes true.
	 */
	public void clear() {
		productName = null;
		price = null;
		barcode = null;
	}
		
	
	/**
	 * Any layout other than LAYOUT_STANDARD uses the alternate one. A null canvas draws nothing.
	 */
	public void draw(Canvas c, int offY, int layout) {
		// An empty label is drawn as the placeholder whatever layout is requested.
		if (c==null) return;
		if (isEmpty()) {
			drawEmptyLabel(c, offY);
			return;
		}
		if (layout==LAYOUT_STANDARD) {
			drawStandardLabel(c, offY);
		} else {			
			drawAlternateLabel(c, offY);
		}
	}   
	
	
	public int getBottom() {
		return bounds.bottom;
	}
	
	
	/**
	 * Returns the internal Rect itself, so changing it moves the label.
	 */
	public Rect getBounds() {
		return bounds;
	}


	public int getColor() {
		return color;
	}
	
	
	public String getCompany() {
		return company;
	}
	
	
	/**
	 * The company is ignored, so a label holding only a company still draws as empty.
	 */
	public boolean isEmpty() {
		if (productName!=null) return false;
		if (price!=null) return false;
		if (barcode!=null) return false;
		return true;
	}
		
	
	public String price() {
		return price;
	}
	
	
	public String productName() {
		return productName;
	}
	
	
	/**
	 * Writes the same field as setColor.
	 */
	public void setBackgroundColor(int color) {
		this.color = color;
	}
	
	
	/**
	 * The fields are assigned before the drawer calls, so they keep the new values even if either
	 * call throws.
	 */
	public void setBarcode(String code, int barcodeType) {
		this.barcode = code;
		this.barcodeType = barcodeType;
		try {
			barcodeDrawer.setBarcodeType(barcodeType);
			barcodeDrawer.setCode(barcode);
		} catch (Throwable t) {}
	}
	
	
	public void setBounds(Rect r) {
		if (r==null) return;
		// Copies the rectangle, so the caller may reuse r afterwards.
		bounds.set(r);
	}
	
	
	public void setColor(int color) {
		this.color = color;
	}
	
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	
	public void setPrice(String price) {
		this.price = price;
	}
	
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	
}
