/*
 * Draws a 13-digit bar code onto an Android Canvas. setCode turns a numeric string into the digits
 * array and overwrites its last digit with a weighted mod-10 check digit. setBounds sizes one
 * module, the bars and the text from the target rectangle. draw then walks left to right through
 * the guards and the 7-module digit patterns, using those shared fields. draw reads digits and the
 * sizes but not text, so setBounds has to run before draw for the layout to fit the rectangle.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Ean13Renderer extends BarcodeRenderer {
    /**
     * Row k holds the 7 module flags for digit k, where 1 means a dark module, and is found by
     * array position. These rows serve left-half digits whose parity flag is 0.
     */
    private ModulePattern oddPatterns[] = {
            new ModulePattern(0, 0, 0, 0, 1, 1, 0, 1),
            new ModulePattern(1, 0, 0, 1, 1, 0, 0, 1),
            new ModulePattern(2, 0, 0, 1, 0, 0, 1, 1),
            new ModulePattern(3, 0, 1, 1, 1, 1, 0, 1),
            new ModulePattern(4, 0, 1, 0, 0, 0, 1, 1),
            new ModulePattern(5, 0, 1, 1, 0, 0, 0, 1),
            new ModulePattern(6, 0, 1, 0, 1, 1, 1, 1),
            new ModulePattern(7, 0, 1, 1, 1, 0, 1, 1),
            new ModulePattern(8, 0, 1, 1, 0, 1, 1, 1),
            new ModulePattern(9, 0, 0, 0, 1, 0, 1, 1),};

    /**
     * Left-half rows used instead when the digit's parity flag is nonzero, indexed by digit in the
     * same way.
     */
    private ModulePattern evenPatterns[] = {
            new ModulePattern(0, 0, 1, 0, 0, 1, 1, 1),
            new ModulePattern(1, 0, 1, 1, 0, 0, 1, 1),
            new ModulePattern(2, 0, 0, 1, 1, 0, 1, 1),
            new ModulePattern(3, 0, 1, 0, 0, 0, 0, 1),
            new ModulePattern(4, 0, 0, 1, 1, 1, 0, 1),
            new ModulePattern(5, 0, 1, 1, 1, 0, 0, 1),
            new ModulePattern(6, 0, 0, 0, 0, 1, 0, 1),
            new ModulePattern(7, 0, 0, 1, 0, 0, 0, 1),
            new ModulePattern(8, 0, 0, 0, 1, 0, 0, 1),
            new ModulePattern(9, 0, 0, 1, 0, 1, 1, 1),};

    private ModulePattern rightPatterns[] = {
            new ModulePattern(0, 1, 1, 1, 0, 0, 1, 0),
            new ModulePattern(1, 1, 1, 0, 0, 1, 1, 0),
            new ModulePattern(2, 1, 1, 0, 1, 1, 0, 0),
            new ModulePattern(3, 1, 0, 0, 0, 0, 1, 0),
            new ModulePattern(4, 1, 0, 1, 1, 1, 0, 0),
            new ModulePattern(5, 1, 0, 0, 1, 1, 1, 0),
            new ModulePattern(6, 1, 0, 1, 0, 0, 0, 0),
            new ModulePattern(7, 1, 0, 0, 0, 1, 0, 0),
            new ModulePattern(8, 1, 0, 0, 1, 0, 0, 0),
            new ModulePattern(9, 1, 1, 1, 0, 1, 0, 0),};

    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();
    private float module = 1.0f;
    private float barHeight = 1.0f;
    /**
     * Height of the text band below the digit bars, also used as the text size; guard bars reach
     * down through half of it.
     */
    private float guardExtra = 1.0f;
    private float textOffset = 0;
    /**
     * Indexed by the leading digit digits[0]. Each of the six flags picks oddPatterns (0) or
     * evenPatterns (nonzero) for digits[1..6], so the leading digit is carried only by this choice
     * and has no bars of its own.
     */
    private ParityPattern parityPatterns[] = {
            new ParityPattern(0, 0, 0, 0, 0, 0),
            new ParityPattern(0, 0, 1, 0, 1, 1),
            new ParityPattern(0, 0, 1, 1, 0, 1),
            new ParityPattern(0, 0, 1, 1, 1, 0),
            new ParityPattern(0, 1, 0, 0, 1, 1),
            new ParityPattern(0, 1, 1, 0, 0, 1),
            new ParityPattern(0, 1, 1, 1, 0, 0),
            new ParityPattern(0, 1, 0, 1, 0, 1),
            new ParityPattern(0, 1, 0, 1, 1, 0),
            new ParityPattern(0, 1, 1, 0, 1, 0),};

    /**
     * draw lays out 3 + 6*7 + 5 + 6*7 + 3 = 95 modules, matching this count.
     */
    private int moduleCount = 95;
    private int quietZone = 10;

    private TextPaint paint = new TextPaint(0);
    /**
     * Most significant digit first, with the check digit at index 12; all zeros until setCode
     * succeeds.
     */
    private int[] digits = new int[13];

    protected String text = "";

    Ean13Renderer() {
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Guard of three single modules (dark, light, dark) starting at x0, extended below the digit
     * bars by half of guardExtra.
     */
    private void drawBar(Canvas canvas, float x0, float y0) {
        barRect.left = x0;
        barRect.right = x0 + this.module;
        barRect.top = y0;
        barRect.bottom = y0 + this.barHeight + 0.5f * this.guardExtra;
        canvas.drawRect(barRect, this.paint);

        barRect.left = x0 + 2.0f * this.module;
        barRect.right = x0 + 3.0f * this.module;
        canvas.drawRect(barRect, this.paint);
    }

    /**
     * Scans the 7 flags with x at each module's right edge. A light module moves the rectangle's
     * start to x. Each dark module extends barRect to x and draws it at once, so a run of dark
     * modules is painted as rectangles growing from the run's start.
     */
    private void drawModulePattern(Canvas canvas, float x0, float y0,
                                   ModulePattern pattern) {
        int i;
        float x;
        boolean inBar;
        int n = pattern.modules.length;

        this.barRect.left = x0;
        this.barRect.right = x0;
        this.barRect.top = y0;
        this.barRect.bottom = y0 + this.barHeight;

        x = x0;
        inBar = false;

        for (i = 0; i < n; ++i) {
            x += this.module;

            if (pattern.modules[i] == 1) {
                this.barRect.right = x;
                inBar = true;
            } else {
                if (inBar) {
                    canvas.drawRect(barRect, this.paint);
                    inBar = false;
                }

                this.barRect.left = x;
                this.barRect.right = x;
            }

            if (inBar) {
                canvas.drawRect(barRect, this.paint);
                inBar = false;
            }
        }
    }

    @Override
    public int getCodeLength() {
        return 13;
    }

    /**
     * Sums every digit except the last, counting from the right: odd positions weigh 3 and even
     * positions 1. Twelve digits 000000000001 give sum 3, mod 3 and check 7. A sum divisible by 10
     * yields 10, which is mapped to 0.
     */
    protected int computeChecksum() {
        int sum1 = 0;
        int sum2 = 0;

        for (int i = digits.length - 2, posFromRight = 1; i >= 0; --i, ++posFromRight) {
            int digit = digits[i];

            if (posFromRight % 2 == 0) {
                sum1 += digit;
            } else {
                sum2 += digit;
            }
        }

        int sum = sum1 + 3 * sum2;
        int mod = sum % 10;
        int checkDigit = 10 - mod;

        if (checkDigit == 10) {
            checkDigit = 0;
        }

        return checkDigit;
    }

    @Override
    public void draw(Canvas canvas) {
        int i;
        paint.setColor(Color.WHITE); // background
        canvas.drawRect(this.bounds, this.paint);
        paint.setColor(Color.BLACK); // bars

        float x0 = this.bounds.left;
        float y0 = this.bounds.top;
        float textBaseline = this.bounds.bottom;
        float x = x0 + this.textOffset;

        // A leading zero gets no text. A nonzero leading digit is drawn left of the start guard,
        // ending one module before it, inside the quiet zone.
        if (this.digits[0] != 0) {
            String text = "" + this.digits[0];

            paint.getTextBounds(text, 0, text.length(), this.textBounds);

            canvas.drawText(text, x - (this.module + this.textBounds.width()),
                    textBaseline, this.paint);
        }

        this.drawBar(canvas, x, y0);
        x += this.module * 3.0f;

        ParityPattern parity = parityPatterns[this.digits[0]];

        for (i = 0; i < 6; ++i) {
            ModulePattern pattern = (parity.modules[i] != 0) ? evenPatterns[this.digits[i + 1]]
                    : oddPatterns[this.digits[i + 1]];

            // Each digit's text starts at its pattern's left edge, on the bounds' bottom edge,
            // inside the text band.
            canvas.drawText("" + this.digits[i + 1], x, textBaseline,
                    this.paint);

            this.drawModulePattern(canvas, x, y0, pattern);

            x += this.module * 7.0f;
        }

        // The extra module makes the centre guard 5 modules wide (light, dark, light, dark,
        // light), with drawBar painting the dark ones at modules 46 and 48.
        x += this.module;

        this.drawBar(canvas, x, y0);

        x += this.module * 3.0f;
        x += this.module;

        for (i = 0; i < 6; ++i) {
            ModulePattern pattern = rightPatterns[this.digits[i + 7]];

            canvas.drawText("" + this.digits[i + 7], x, textBaseline,
                    this.paint);
            this.drawModulePattern(canvas, x, y0, pattern);

            x += this.module * 7.0f;
        }

        this.drawBar(canvas, x, y0);
    }

    @Override
    public void setBounds(Rect rect) {
        if (rect == null) {
            return;
        }

        this.bounds.set(rect);

        float w = this.bounds.width();
        float h = this.bounds.height();

        // Example: w = 1150 gives module 1150 / 115 = 10. With h = 200, guardExtra 80 is capped at
        // 50, so bars are 150 high, text size is 50 and textOffset is 100.
        this.module = w / (this.moduleCount + 2 * this.quietZone);
        this.guardExtra = this.module * 8.0f;
        float g = h * 0.25f;

        if (this.guardExtra > g) {
            this.guardExtra = g;
        }

        this.barHeight = h - this.guardExtra;
        this.paint.setTextSize(this.guardExtra);
        this.textOffset = this.quietZone * this.module;
        this.paint.setStrokeWidth(0.5f * this.module);
    }

    @Override
    public boolean isValidCode(String code) {
        // Null and empty pass; otherwise the code must have at most 13 characters that parse as a
        // long of 0 or more.
        if (code == null) return true;
        final int digitsLen = 13;
        final int length = code.length();
        if (length > digitsLen) return false;
        if (length <= 0) return true;
        long value;
        try {
            value = Long.valueOf(code);
        } catch (Throwable excepton) {
            return false;
        }
        return (value >= 0L);
    }

    @Override
    public String getCode() {
        return this.text;
    }


    @Override
    public void setCode(String text) {
        int i;

        // Cleared first, so null or unparsable input returns with getCode empty while digits keeps
        // its previous values.
        this.text = "";

        final int digitsLen = this.digits.length;
        final int checkDigitPos = digitsLen - 1;
        long value;
        try {
            value = Long.valueOf(text);
        } catch (Throwable e) {
            return;
        }

        // Takes the number's 13 lowest decimal digits right to left, zero-padding shorter input.
        // The units digit lands in the check position and is then replaced. A 13-digit input keeps
        // its first 12 digits, and a 12-digit input shifts right by one, gaining a leading zero
        // and losing its last digit.
        for (i = checkDigitPos; i >= 0; --i) {
            long digit = (value % 10L);
            this.digits[i] = (int) digit;
            value /= 10;
        }

        i = checkDigitPos;

        this.digits[i] = computeChecksum();

        StringBuilder builder = new StringBuilder();

        for (i = 0; i < digitsLen; ++i) {
            builder.append(this.digits[i]);
        }

        this.text = builder.toString();
    }

    @Override
    public int getBarcodeType() {
        return 0;
    }

    static class ModulePattern {
        ModulePattern(int index, int modulesPattern0, int modulesPattern1,
                      int modulesPattern2, int modulesPattern3, int modulesPattern4,
                      int modulesPattern5, int modulesPattern6) {
            this.modules[0] = modulesPattern0;
            this.modules[1] = modulesPattern1;
            this.modules[2] = modulesPattern2;
            this.modules[3] = modulesPattern3;
            this.modules[4] = modulesPattern4;
            this.modules[5] = modulesPattern5;
            this.modules[6] = modulesPattern6;
        }

        int modules[] = {0, 0, 0, 0, 0, 0, 0};
    }

    static class ParityPattern {
        ParityPattern(int parityPattern0, int parityPattern1,
                      int parityPattern2, int parityPattern3, int parityPattern4,
                      int parityPattern5) {
            this.modules[0] = parityPattern0;
            this.modules[1] = parityPattern1;
            this.modules[2] = parityPattern2;
            this.modules[3] = parityPattern3;
            this.modules[4] = parityPattern4;
            this.modules[5] = parityPattern5;
        }

        int modules[] = {0, 0, 0, 0, 0, 0};
    }
}
