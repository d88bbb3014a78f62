/*
 * Custom view that paints a white background and draws a barcode through a BarcodeDrawer, inset by
 * a margin from its own area. Text comes in through applyCode, which pads fixed-length symbologies
 * with zeros, passes the text to the drawer and reads back what the renderer kept. setType swaps
 * the symbology and reapplies the current text, cut to the new length. Size changes recompute the
 * barcode bounds, and touch input is not handled.
 */
package com.belsarix.barcodegeneratorapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BarcodeGeneratorView extends View {
    protected Rect drawingRect = new Rect();
    protected Paint paint = new Paint();
    protected Rect barcodeBounds = new Rect();
    /**
     * Last text given to applyCode, possibly replaced by the renderer's reported code; setType
     * reuses it when switching types.
     */
    protected String codeText = "";
    BarcodeDrawer drawer = new BarcodeDrawer();

    public BarcodeGeneratorView(Context context) {
        super(context);
        init(context);
    }

    public BarcodeGeneratorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarcodeGeneratorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Gives the default renderer an initial zero-filled code, so there is something to draw
        // before any text is applied.
        applyCode("0000000000000");
    }

    public boolean isFixedLenCode() {
        return drawer.isFixedLenCode();
    }

    public boolean isTextValid(String text) {
        return drawer.isTextValid(text);
    }

    protected void updateBounds() {
        try {
            getDrawingRect(drawingRect);
            int width = drawingRect.width();
            int height = drawingRect.height();
            // The inset is a tenth of the width on the left and right and an eighth of the height
            // on the top and bottom; for example, a 500x400 area gives a 400x300 barcode area
            // starting 50 px in from the left and 50 px down from the top.
            int xd = width / 10;
            int yd = height / 8;
            barcodeBounds.left = (drawingRect.left + xd);
            barcodeBounds.top = (drawingRect.top + yd);
            barcodeBounds.right = (drawingRect.right - xd);
            barcodeBounds.bottom = (drawingRect.top + height - yd);
            drawer.setBounds(barcodeBounds);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns true when the renderer kept the text as given, and false when it reported a
     * different code, which then replaces codeText. For a fixed-length type of length 13, the
     * input "12345" reaches the renderer as "1234500000000"; because the input is shorter than 13,
     * the result is not compared and true is returned.
     */
    public boolean applyCode(String code) {
        codeText = code;
        if (codeText == null)
            codeText = "";

        int len = drawer.getBarcodeTextLen();

        String s = codeText;
        boolean fixed = true;
        if (drawer.isFixedLenCode()) {
            // pad with zeros up to the fixed length
            while (len > s.length()) {
                s += '0';
            }

            drawer.setCode(s);

            // Only a full-length entry is checked against the renderer's output; a partial entry
            // stays unpadded in codeText so editing can go on.
            if (codeText.length() == len) {
                String result = drawer.getCodeString();
                if (result != null) {
                    if (codeText.compareTo(result) != 0) {
                        fixed = false;
                        codeText = result;
                    }
                }
            }
        } else {
            drawer.setCode(s);

            String result = drawer.getCodeString();
            if (result != null) {
                if (codeText.compareTo(result) != 0) {
                    fixed = false;
                    codeText = result;
                }
            }
        }
        // postInvalidate schedules a redraw and may be called from threads other than the UI
        // thread.
        postInvalidate();
        return fixed;
    }

    public String getBarcodeString() {
        return drawer.getCodeString();
    }

    public int getBarcodeTextLen() {
        return drawer.getBarcodeTextLen();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        getDrawingRect(drawingRect);
        if (canvas == null) {
            return;
        }

        // The white fill is drawn first so the barcode is painted on a clean background.
        canvas.drawRect(drawingRect, paint);

        drawer.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setType(int type) {
        // getBarcodeType reports the renderer's own number; when it matches, the renderer is not
        // rebuilt and the current code is kept.
        if (type == drawer.getBarcodeType()) return;

        int prevType = drawer.getBarcodeType();

        drawer.setBarcodeType(type);

        // leaving a variable-length type (4, 5) for another type clears the text
        if ((prevType == 4 ||
                prevType == 5) &&
                (type != 4 &&
                        type != 5)) {
            codeText = "";
        }

        int len = drawer.getBarcodeTextLen();

        // Text longer than the new type's length is cut to that length; for example, 13 characters
        // under a type of length 8 keep the first 8, and applyCode then pads any shorter text.
        if (codeText.length() > drawer.getBarcodeTextLen()) {
            codeText = codeText.substring(0, len);
        }

        // Reapplies the text because setBarcodeType created a new renderer that holds no code yet.
        applyCode(codeText);
    }
}
