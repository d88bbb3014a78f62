package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Rect;

public class BarcodeDrawer2 {
	public int getWidth() {
		throw null;
	}
	public void draw(Canvas c) {
		throw null;
	}
	public void setBounds(Rect r) {
		throw null;
	}
	public boolean isValidCode(String code) {
		throw null;
	}
	public String getCode() {
		throw null;
	}
	public void setCode(String s) {
		throw null;
	}
	public int getBarcodeType() {
		throw null;
	}
	/**
	 * The only method here that returns normally. It always reports true.
	 */
	public boolean isReady() {
		return true;
	}
}
