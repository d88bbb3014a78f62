/*
 * Draws a variable-length, digits-only bar code onto an Android Canvas, two digits at a time.
 * setCode parses the string into digits, pads an odd count with a leading zero, builds the
 * returned and displayed strings, and calls setBounds, whose module width depends on the digit
 * count. draw then paints a start pattern, one 14-module block per digit pair and a stop pattern,
 * and centres the label under the bars. Because sizing depends on length, setBounds must be rerun
 * whenever the code changes, which setCode does itself.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Interleaved2Of5Renderer extends BarcodeRenderer {
    protected static int elementCount = 5;
    /**
     * Row k gives the five element widths for digit k, found by array position: 0 is narrow (1
     * module) and 1 is wide (2 modules). Every row has exactly two wide entries, so each digit
     * spans 7 modules and a pair spans 14.
     */
    protected ElementPattern patterns[] = {
            new ElementPattern(0, 0, 0, 1, 1, 0),
            new ElementPattern(1, 1, 0, 0, 0, 1),
            new ElementPattern(2, 0, 1, 0, 0, 1),
            new ElementPattern(3, 1, 1, 0, 0, 0),
            new ElementPattern(4, 0, 0, 1, 0, 1),
            new ElementPattern(5, 1, 0, 1, 0, 0),
            new ElementPattern(6, 0, 1, 1, 0, 0),
            new ElementPattern(7, 0, 0, 0, 1, 1),
            new ElementPattern(8, 1, 0, 0, 1, 0),
            new ElementPattern(9, 0, 1, 0, 1, 0),};

    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();
    private float module = 1.0f;
    private float barHeight = 1.0f;
    private float textSize = 1.0f;
    private float textOffset = 0;
    /**
     * Parsed digits, capped at 40; length counts the entries in use.
     */
    protected int[] digits = new int[40];
    protected int length = 0;
    /**
     * Recomputed in setBounds from length, which replaces the initial 15.
     */
    private int moduleCount = 15;
    private int quietZone = 9;
    private TextPaint paint = new TextPaint(0);

    protected String text = "";
    /**
     * Label drawn under the bars; unlike text, it keeps the padding zero.
     */
    protected String displayText = "";

    Interleaved2Of5Renderer() {
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Stop pattern: a 2-module dark bar, one light module, then a 1-module dark bar, 4 modules in
     * all.
     */
    private void drawStopPattern(Canvas canvas, float left, float y0) {
        barRect.left = left;
        barRect.right = left + 2.0f * this.module;
        barRect.top = y0;
        barRect.bottom = y0 + this.barHeight;
        canvas.drawRect(barRect, this.paint);

        barRect.left = left + 3.0f * this.module;
        barRect.right = left + 4.0f * this.module;
        canvas.drawRect(barRect, this.paint);
    }

    /**
     * Interleaves two digits: the i-th element of digit1 becomes a dark bar and the i-th element
     * of digit2 the light space after it, each 1 or 2 modules wide. Only bars are drawn; spaces
     * just advance left. For digits 0 and 1 the bar and space pairs are (1,2), (1,1), (2,1),
     * (2,1), (1,2), 14 modules in total.
     */
    private void drawDigitPair(Canvas canvas, float left, float top,
                               int digit1, int digit2) {
        ElementPattern pattern1;
        ElementPattern pattern2;
        int[] widths1;
        int[] widths2;

        pattern1 = patterns[digit1];
        pattern2 = patterns[digit2];
        widths1 = pattern1.widths;
        widths2 = pattern2.widths;
        final int elementCount = widths1.length;
        barRect.top = top;
        barRect.bottom = top + this.barHeight;

        for (int i = 0; i < elementCount; ++i) {
            float x;
            float width1 = (widths1[i] == 0) ? this.module : this.module * 2;
            barRect.left = left;
            x = left + width1;
            barRect.right = x;
            canvas.drawRect(barRect, this.paint);

            float width2 = (widths2[i] == 0) ? this.module : this.module * 2;
            barRect.left = x;
            left = x + width2;
            barRect.right = left;
        }
    }

    /**
     * Start pattern of four single modules (dark, light, dark, light); draw steps 4 modules past
     * it.
     */
    private void drawStartPattern(Canvas canvas, float x0, float y0) {
        barRect.left = x0;
        barRect.right = x0 + this.module;
        barRect.top = y0;
        barRect.bottom = y0 + this.barHeight;
        canvas.drawRect(barRect, this.paint);

        barRect.left = x0 + 2.0f * this.module;
        barRect.right = x0 + 3.0f * this.module;
        canvas.drawRect(barRect, this.paint);
    }

    private boolean isDigit(char ch) {
        return ((ch >= '0') && (ch <= '9'));
    }

    /**
     * Returns -1 for any character outside '0'..'9', which makes setCode stop.
     */
    private int digitValue(char ch) {
        int i = ch - '0';
        return (i < 0) || (i > 9) ? -1 : i;
    }

    /**
     * Counts the stored text, which excludes any padding zero.
     */
    @Override
    public int getCodeLength() {
        if (text == null) {
            return 0;
        }

        return text.length();
    }


    @Override
    public boolean isFixedLength() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        int i;
        paint.setColor(Color.WHITE); // background
        canvas.drawRect(this.bounds, this.paint);
        paint.setColor(Color.BLACK); // bars

        float x0 = this.bounds.left;
        float y0 = this.bounds.top;
        final float textBaseline = this.bounds.bottom;
        float x = x0 + this.textOffset;

        this.drawStartPattern(canvas, x, y0);

        x += this.module * 4.0f;

        // Number of digit pairs; with length 0, only the start and stop patterns are drawn.
        final int n = this.length / 2;

        if (n > 0) {
            for (i = 0; i < n; ++i) {
                this.drawDigitPair(canvas, x, y0, this.digits[i * 2],
                        this.digits[i * 2 + 1]);

                x += this.module * 14.0f;
            }
        }

        this.drawStopPattern(canvas, x, y0);

        final int width = this.bounds.width();
        final String text = this.displayText;
        paint.getTextBounds(text, 0, text.length(), this.textBounds);
        // centered horizontally, offset computed in whole pixels
        x = x0 + (width - textBounds.width()) / 2;
        canvas.drawText(text, x, textBaseline, this.paint);
    }

    @Override
    public void setBounds(Rect bounds) {
        if (bounds == null) {
            return;
        }

        this.bounds.set(bounds);

        float w = this.bounds.width();
        float h = this.bounds.height();

        // The symbol width in modules: 7 per digit, plus 4 for start and 4 for stop. With 6 digits
        // that is 50, so w = 680 gives module = 680 / (50 + 18) = 10.
        this.moduleCount = this.length * 7 + 1 + 6 + 1;
        this.module = w / (this.moduleCount + 2 * this.quietZone);
        this.textSize = this.module * 8.0f;

        // The text band is capped at a quarter of the height: with module 10 and h = 100, a text
        // size of 80 is capped to 25, leaving 75 for the bars.
        final float g = h * 0.25f;

        if (this.textSize > g) {
            this.textSize = g;
        }

        this.barHeight = h - this.textSize;

        this.paint.setTextSize(this.textSize);
        this.textOffset = this.quietZone * this.module;
        this.paint.setStrokeWidth(0.5f * this.module);
    }

    @Override
    public boolean isValidCode(String value) {
        // Null, empty and any all-digit string pass; there is no length limit here, unlike the cap
        // of 40 digits in setCode.
        if (value == null) return true;

        final int len = value.length();
        if (len <= 0) return true;

        for (int i = 0; i < len; i++) {
            if (!isDigit(value.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String getCode() {
        return this.text;
    }


    @Override
    public void setCode(String text) {
        int i;
        // All three are reset first. A null, empty or non-digit input returns before the padding
        // and the setBounds call, leaving text and displayText empty.
        this.text = "";
        this.displayText = "";
        this.length = 0;

        if (text == null) {
            return;
        }

        try {
            final int size = text.length();

            if (size <= 0) {
                return;
            }

            for (i = 0; i < size; ++i) {
                int c = digitValue(text.charAt(i));

                if (c < 0) {
                    return;
                }

                // Digits beyond the 40th are ignored because of the break; the check runs after
                // storing, so exactly 40 are kept.
                this.digits[this.length++] = c;

                if (this.length >= this.digits.length) {
                    break;
                }
            }
        } catch (Throwable e) {
            this.length = 0;
        }

        boolean padded = false;

        // an odd digit count is padded with a leading zero, which keeps the number, shown only in
        // the label
        if (this.length % 2 != 0) {
            // Shifts the digits one place right and increments length, so 1,2,3 becomes 0,1,2,3
            // with length 4. At 39 digits the shift still fits in 40.
            System.arraycopy(this.digits, 0, this.digits, 1, this.length++);
            this.digits[0] = 0;
            padded = true;
        }

        StringBuilder builder = new StringBuilder();

        // text skips the padding zero, so '123' gives text '123' and displayText '0123'.
        final int first = padded ? 1 : 0;

        for (i = first; i < this.length; ++i) {
            builder.append(this.digits[i]);
        }

        this.text = builder.toString();

        if (!padded) {
            this.displayText = this.text;
        } else {
            builder.insert(0, this.digits[0]);
            this.displayText = builder.toString();
        }

        // Resizes using the stored bounds, so the module width follows the new digit count.
        this.setBounds(this.bounds);
    }

    @Override
    public int getBarcodeType() {
        return 6;
    }

    protected static class ElementPattern {
        protected ElementPattern() {
            this.widths[0] = 0;
            this.widths[1] = 0;
            this.widths[2] = 0;
            this.widths[3] = 0;
            this.widths[4] = 0;
        }

        protected ElementPattern(int index, int width0, int width1, int width2,
                                 int width3, int width4) {
            this.widths[0] = width0;
            this.widths[1] = width1;
            this.widths[2] = width2;
            this.widths[3] = width3;
            this.widths[4] = width4;
        }

        protected int widths[] = new int[elementCount];
    }
}
