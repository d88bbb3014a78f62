package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * A marker drawn by its host inside bounds. A tap on it (down and up inside bounds) reports its
 * type to the listener as a menu key.
 */
public class BaseMarkerView {
	protected int type = 0;
	protected String label = null;
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Rect bounds = new Rect();
	/**
	 * 1 while pressed, 0 otherwise.
	 */
	protected int state = 0;
	protected ViewCallbackListener listener = null;

	public BaseMarkerView(int type) {
		this.type = type;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setListener(ViewCallbackListener listener) {
		this.listener = listener;
	}

	public void setBounds(Rect bounds) {
		this.bounds.set(bounds);
	}

	public void draw(Canvas canvas) {
		drawBackground(canvas);
		drawForeground(canvas);
	}

	protected void drawBackground(Canvas canvas) { }

	protected void drawForeground(Canvas canvas) { }

	/**
	 * offsetY is added to the event's y before the hit test. A gesture that starts inside bounds is
	 * consumed to its end; any other event is not.
	 */
	public boolean onTouchEvent(MotionEvent event, int offsetY) {
		final int x = (int)event.getX();
		final int y = (int)event.getY() + offsetY;
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if(!bounds.contains(x, y)) return false;
			setState(1);
			return true;
		case MotionEvent.ACTION_UP:
			if(state != 1) return false;
			setState(0);
			if(bounds.contains(x, y) && listener != null) listener.onMenuKey(type);
			return true;
		case MotionEvent.ACTION_CANCEL:
			if(state != 1) return false;
			setState(0);
			return true;
		}
		return state == 1;
	}

	protected void setState(int state) {
		if(this.state == state) return;
		this.state = state;
		if(listener != null) listener.redraw();
	}
}
