/*
 * Draws an 8-digit bar code onto an Android Canvas. setCode splits a numeric string into digits
 * and replaces the last one with a weighted mod-10 check digit. setBounds derives module width,
 * bar height and text size from the target rectangle. draw then lays out a 3-module guard, four
 * left digits from oddPatterns, a 5-module centre guard, four digits from rightPatterns and a
 * closing guard. No parity choice is made, so every left digit uses the same table.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

public class Ean8Renderer extends BarcodeRenderer {
    /**
     * Row k holds the 7 module flags for digit k (1 = dark) and is found by array position; draw
     * uses these rows for digits[0..3].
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

    /**
     * Rows for digits[4..7], looked up by digit value.
     */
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
    /**
     * Pixel width of one module; it stays 1 until setBounds runs.
     */
    private float module = 1.0f;
    private float barHeight = 1.0f;
    /**
     * Height of the text band under the digit bars, also used as the text size; guard bars extend
     * half of it downward.
     */
    private float guardExtra = 1.0f;
    private float textOffset = 0;

    /**
     * Symbol width: 3 + 4*7 + 5 + 4*7 + 3 = 67 modules.
     */
    private int moduleCount = 67;
    /**
     * Blank modules on each side, which make the sizing divisor 67 + 30 = 97.
     */
    private int quietZone = 15;

    private TextPaint paint = new TextPaint(0);
    /**
     * Index 7 is the check digit; all zeros until setCode succeeds.
     */
    private int[] digits = new int[8];
    protected String text = "";

    Ean8Renderer() {
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Guard of one dark, one light and one dark module, reaching half of guardExtra below the
     * digit bars.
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
     * Walks the 7 flags, keeping x at each module's right edge. A light module restarts barRect at
     * x, and each dark module draws from that start to x, so a dark run is covered by successively
     * wider rectangles.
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
        return 8;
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

        // The start guard sits right after the left quiet zone, and the digits follow at module 3.
        this.drawBar(canvas, x, y0);

        x += this.module * 3.0f;

        for (i = 0; i < 4; ++i) {
            ModulePattern pattern = oddPatterns[this.digits[i]];

            canvas.drawText("" + this.digits[i], x, textBaseline, this.paint);
            this.drawModulePattern(canvas, x, y0, pattern);

            x += this.module * 7.0f;
        }

        // Centre guard: this light module, dark modules at 32 and 34 drawn by drawBar, then the
        // light module skipped next, which puts the right half at module 36.
        x += this.module;

        this.drawBar(canvas, x, y0);

        x += this.module * 3.0f;
        x += this.module;

        for (i = 0; i < 4; ++i) {
            ModulePattern pattern = rightPatterns[this.digits[i + 4]];

            canvas.drawText("" + this.digits[i + 4], x, textBaseline, this.paint);
            this.drawModulePattern(canvas, x, y0, pattern);

            x += this.module * 7.0f;
        }

        // Closing guard at modules 64 to 66.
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

        // For w = 970 and h = 200: module is 10, guardExtra 80 is capped at 50, bars are 150 high
        // and textOffset is 150.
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
        // Null and empty are accepted; otherwise the code must have at most 8 characters that
        // Long.valueOf parses to a value of 0 or more.
        if (code == null) return true;
        final int length = code.length();
        final int codeLen = 8;
        if (length > codeLen) return false;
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
        // Reset first, so unparsable input, which returns early, leaves getCode empty while digits
        // stays as before.
        this.text = "";


        final int digitsLen = this.digits.length;
        final int checkDigitPos = digitsLen - 1;
        long value;
        try {
            value = Long.valueOf(text);
        } catch (Throwable e) {
            return;
        }

        // Takes the 8 lowest decimal digits right to left, zero-padding shorter numbers. The units
        // digit lands at index 7 and is overwritten by the check digit, so a 7-digit input shifts
        // right by one and loses its last digit.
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
        return 1;
    }

    /**
     * Counting from the right over digits[0..6], odd positions weigh 3 and even ones 1. The check
     * is 10 minus the sum mod 10, with 10 turned into 0. For example, 0000001 gives sum 3 and
     * check 7, and all zeros give 0.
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
}
