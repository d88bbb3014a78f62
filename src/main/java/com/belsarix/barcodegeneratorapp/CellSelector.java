/*
 * Lays out a row of square cells (three by default) inside a rectangle given by setBounds, paints
 * them, and turns taps into a selection. setBounds must come before draw and touch handling,
 * because it sizes the cells that drawCell and indexAt both step through from the left edge. A
 * press that starts inside the bounds records the cell under the finger. Releasing over that same
 * cell makes it the selected index and reports it to the listener. onPressCancelled is called when
 * a press starts inside the bounds, when a recorded press ends, and on every cancel.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

public class CellSelector {

    /**
     * onItemSelected gets the index of the cell a press was released on; onPressCancelled is
     * called when a press starts inside the bounds and when one ends or is cancelled.
     */
    public  interface SelectionListener {
        void onItemSelected(int index);
        void onPressCancelled();
    }

    private Rect _bounds = new Rect();
    /**
     * Reused for every rectangle drawn, so drawing allocates nothing.
     */
    private Rect _cellRect = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);


    private int _cellCount = 3;
    private int _cellSize = 1;
    private int _cellInset = 1;
    private int _selectedIndex = 0;
    /**
     * -1 means no cell is pressed; it is also -1 when a press lands inside the bounds but past the
     * last cell.
     */
    private int _pressedIndex = -1;
    private boolean _pressed = false;
    private SelectionListener _listener = null;


    /**
     * Paints one cell at (left, top): a full-size backing square behind a pressed or selected
     * cell, then an inner square shrunk by _cellInset on every side, filled and then outlined.
     * With _cellSize 80 and _cellInset 8, s is 64 and the inner square spans left+8 to left+72.
     */
    private void drawCell(Canvas canvas, int left, int top, int index)
    {
        if (_pressedIndex == index) {
            _cellRect.set(left, top, left + _cellSize, top + _cellSize);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(0xFF5E5E5E);
            canvas.drawRect(_cellRect, _paint);
        }
        int s = _cellSize - _cellInset * 2;
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (index == _selectedIndex) {
            _cellRect.set(left, top, left + _cellSize, top + _cellSize);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setColor(0xFF5E5E5E);
            canvas.drawRect(_cellRect, _paint);
            _paint.setColor(0xFFBC5D1C);
        }
        else
            _paint.setColor(0xFFDDDFDE);
        // The fill colour is picked here by index and overrides the colour set just above; any
        // index past 2 gets the default colour.
        switch(index)
        {
            case 0:
                _paint.setColor(0xFFFFFFFF);
                break;
            case 1:
                _paint.setColor(0xFFF3B848);
                break;
            case 2:
                _paint.setColor(0xFFB3172A);
                break;
            default:
                _paint.setColor(0xFFDDDFDE);
                break;
        }

        _cellRect.set(left + _cellInset, top + _cellInset, left + s + _cellInset, top + s + _cellInset);
        canvas.drawRect(_cellRect, _paint);
        // A second pass over the same rectangle in stroke style draws only its outline.
        _paint.setColor(0xFF5E5E5E);
        _paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(_cellRect, _paint);
    }

    /**
     * Only x is tested and y is ignored; cells are counted from _bounds.left in steps of
     * _cellSize, and a shared edge goes to the left cell. With bounds 300x60 the cells end at 60,
     * 120 and 180, so x = 200 returns -1.
     */
    protected int indexAt(int x, int y) {
        int left = _bounds.left;
        for(int i=0; i < _cellCount; i++)
        {
            if (x <= left + _cellSize)
                return i;
            left += _cellSize;
        }
        return -1;
    }

    public void setSelectedIndex(int index)
    {
        // The value is not range-checked; it only decides which cell gets the backing square.
        _selectedIndex = index;
    }

    public void draw(Canvas canvas)
    {
        try
        {
            int restoreCount = canvas.save();
            // The clip keeps anything that overflows the bounds from being painted outside them;
            // restoreToCount undoes it.
            canvas.clipRect(_bounds);

            int left = _bounds.left;
            int top = _bounds.top;
            // Centres the row vertically, which matters when the width, not the height, limits the
            // cell size.
            top += (_bounds.height() - _cellSize) / 2;

            for(int i=0; i<_cellCount; i++)
            {
                drawCell(canvas, left, top, i);
                left += _cellSize;
            }

            canvas.restoreToCount(restoreCount);
        }  catch (Throwable e) {

        }
    }

    public void setBounds(Rect bounds)
    {
        _bounds.set(bounds);
        int h = _bounds.height();
        // The cell size is the smaller of the height and an equal share of the width, so cells
        // stay square: 300x80 with three cells gives 100 against 80, so size 80, inset 8 and text
        // size 40.
        int w = _bounds.width() / _cellCount;
        _cellSize = w < h ? w : h;
        _cellInset = _cellSize / 10;
        _paint.setTextSize(_cellSize / 2);
    }

    public void setListener(SelectionListener listener)
    {
        _listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            int action = event.getActionMasked();

            int x = (int)event.getX();
            int y = (int)event.getY();

            switch(action)
            {
                case  MotionEvent.ACTION_DOWN:
                    // Each gesture starts from a clean state; _pressed later decides the return
                    // value for the down and for any action not handled below.
                    _pressedIndex = -1;
                    _pressed = false;
                    if (_bounds.contains(x, y))
                    {
                        _pressed = true;
                        _pressedIndex = indexAt(x, y);

                        if (_listener != null)
                            _listener.onPressCancelled();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // An up with no recorded cell is not consumed.
                    if (_pressedIndex < 0)
                        return false;
                    if (_bounds.contains(x, y))
                    {
                        int i = indexAt(x, y);
                        // Selection changes only when the finger is lifted over the cell it went
                        // down on; sliding to another cell just ends the press.
                        if (i == _pressedIndex)
                        {
                            _selectedIndex = _pressedIndex;

                            if (_listener != null)
                                _listener.onItemSelected(_selectedIndex);
                        }
                    }
                    _pressedIndex = -1;
                    if (_listener != null)
                        _listener.onPressCancelled();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    _pressedIndex = -1;
                    if (_listener != null)
                        _listener.onPressCancelled();
                    return true;
            }

            // Reached for the down and any other action; true only if the gesture began inside the
            // bounds.
            return _pressed;
        } catch (Throwable e) {

        }
        return true;
    }
}
