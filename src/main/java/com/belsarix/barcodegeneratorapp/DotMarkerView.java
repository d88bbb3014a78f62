/*
 * Draws a round marker with three small dots stacked vertically, using the bounds, paint and state
 * it inherits from BaseMarkerView. drawBackground fills a circle whose colour depends on state and
 * the pressed flag, and drawForeground then paints the dots on top. Any drawing error is
 * swallowed, so a failed frame draws nothing.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DotMarkerView extends BaseMarkerView {
	protected int normalColor = 0x99000000;
	protected int dotColor = 0xFFDDDFDE;
	protected int activeColor = 0xFFF3B848;
	protected int 	  	 pressedColor = 0xFF5E5E5E;
	protected int 	  	 pressedDotColor = 0xFFDDDFDE;
	protected boolean  	 pressed = false;
	
	public DotMarkerView(int type) {
		super(type);
		// Keeps alpha 0x55 and clears the A1 bits of each colour byte, giving 0x555E5E5E: the
		// initializer's grey at lower opacity.
		pressedColor = 0x55ffffff & ~0xA1A1A1;
	}

	@Override
	protected void drawBackground(Canvas canvas) {
		try {
			int width = bounds.width();
			int height = bounds.height();
			int hx = (bounds.left + bounds.right) / 2;
			int hy = (bounds.top + bounds.bottom) / 2;
			// The diameter is the shorter side, so the circle always fits inside the bounds.
			if(width > height) {
				width = height;
			}
			float r = width / 2.f;
			// Only state 1 gets activeColor; state 2 and every other state use pressedColor or
			// normalColor.
			if(state == 2) {
				if(pressed) paint.setColor(pressedColor);
				else paint.setColor(normalColor);
			} else 
			if(state == 1) {
				paint.setColor(activeColor);
			} else {
				if(pressed) paint.setColor(pressedColor);
				else paint.setColor(normalColor);
			}
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			canvas.drawCircle(hx, hy, r, paint);
		} catch(Throwable t) { }
	}
	
	@Override
	protected void drawForeground(Canvas canvas) {
		try {
			if(pressed) paint.setColor(pressedDotColor);
			else paint.setColor(dotColor);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			int width = bounds.width();
			int height = bounds.height();
			width /= 2;
			height /= 2;
			// The radius is height / 16, at least 1: a 64 px tall marker gives radius 4, with dots
			// at hy-16, hy and hy+16.
			int s = height / 8;
			if(s < 1) s = 1;
			int hx = (bounds.left + bounds.right) / 2;
			int hy = (bounds.top + bounds.bottom) / 2;
			int t = s * 4;
			canvas.drawCircle(hx, hy - t, s, paint);
			canvas.drawCircle(hx, hy, s, paint);
			canvas.drawCircle(hx, hy + t, s, paint);
		} catch(Throwable t) { }
	}
}
