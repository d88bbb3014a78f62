package com.belsarix.barcodegeneratorapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The label dialog's row of colour cells, drawn and touched through a CellSelector.
 */
public class LabelColorView extends View implements CellSelector.SelectionListener {
	/**
	 * The colours that CellSelector paints, in cell order.
	 */
	private static final int[] COLORS = { 0xFFFFFFFF, 0xFFF3B848, 0xFFB3172A };

	private CellSelector selector = new CellSelector();
	private Rect rect = new Rect();
	private int selectedIndex = 0;

	public LabelColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selector.setListener(this);
	}

	public int getColor() {
		return COLORS[selectedIndex];
	}

	/**
	 * A colour that no cell has keeps the current selection.
	 */
	public void setColor(int color) {
		for(int i = 0; i < COLORS.length; i++) {
			if(COLORS[i] == color) {
				onItemSelected(i);
				selector.setSelectedIndex(i);
			}
		}
	}

	public void clearListener() {
		selector.setListener(null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		getDrawingRect(rect);
		selector.setBounds(rect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		selector.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return selector.onTouchEvent(event);
	}

	@Override
	public void onItemSelected(int index) {
		selectedIndex = index;
		invalidate();
	}

	@Override
	public void onPressCancelled() {
		invalidate();
	}
}
