package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Encodes and draws one barcode type. getBarcodeType is the type number that BarcodeDrawer
 * selects by, and getCodeLength the length of the code text.
 */
public abstract class BarcodeRenderer {
	public abstract int getBarcodeType();
	public abstract void draw(Canvas c);
	public abstract void setBounds(Rect r);
	public abstract boolean isValidCode(String code);
	public abstract String getCode();
	public abstract void setCode(String s);
	public abstract int getCodeLength();
	/**
	 * Fixed unless a renderer says otherwise.
	 */
	public boolean isFixedLength() {
		return true;
	}
}
