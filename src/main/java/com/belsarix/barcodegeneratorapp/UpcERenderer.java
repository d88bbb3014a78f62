/*
 * Turns an entered number into eight digits (number system, six data digits, check digit) and
 * draws them as a barcode sized to the bounds. setCode splits the number into digits, expands them
 * to twelve places in fillChecksumDigits and stores the computed check digit in the last place.
 * draw reads the number system digit and check digit to pick a parity row, and that row chooses
 * the odd or even seven-module pattern for each data digit. setBounds must run before draw, since
 * it sets the module width and the bar, guard and text heights the drawing helpers use.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * Draws a UPC-E symbol: the number system digit, six digits whose parity pattern carries the
 * check digit, then the check digit, each outer digit printed beside the guards.
 */
public class UpcERenderer extends BarcodeRenderer {

    /**
     * One flag per data digit; a nonzero flag makes draw take that digit's pattern from
     * evenPatterns, zero from oddPatterns.
     */
    static class ParityPattern
    {
        int [] parities = {0, 0, 0, 0, 0, 0};

        ParityPattern(int p0, int p1, int p2, int p3, int p4, int p5)
        {
            parities[0] = p0;
            parities[1] = p1;
            parities[2] = p2;
            parities[3] = p3;
            parities[4] = p4;
            parities[5] = p5;
        }
    }

    /**
     * Seven modules of one digit, 1 for a bar and 0 for a space, read left to right by
     * drawDigitBars.
     */
    static class SegmentPattern
    {
        int [] segments = {0, 0, 0, 0, 0, 0, 0};

        SegmentPattern(int digit, int p0, int p1, int p2, int p3, int p4, int p5, int p6)
        {
            segments[0] = p0;
            segments[1] = p1;
            segments[2] = p2;
            segments[3] = p3;
            segments[4] = p4;
            segments[5] = p5;
            segments[6] = p6;
        }
    }

    /**
     * Indexed by digit value; every row starts with a space module and ends with a bar.
     */
    private SegmentPattern[] oddPatterns = {
            new SegmentPattern( 0, 0, 0, 0, 1, 1, 0, 1),
            new SegmentPattern( 1, 0, 0, 1, 1, 0, 0, 1),
            new SegmentPattern( 2, 0, 0, 1, 0, 0, 1, 1),
            new SegmentPattern( 3, 0, 1, 1, 1, 1, 0, 1),
            new SegmentPattern( 4, 0, 1, 0, 0, 0, 1, 1),
            new SegmentPattern( 5, 0, 1, 1, 0, 0, 0, 1),
            new SegmentPattern( 6, 0, 1, 0, 1, 1, 1, 1),
            new SegmentPattern( 7, 0, 1, 1, 1, 0, 1, 1),
            new SegmentPattern( 8, 0, 1, 1, 0, 1, 1, 1),
            new SegmentPattern( 9, 0, 0, 0, 1, 0, 1, 1)};

    /**
     * Same layout as oddPatterns, used where the parity flag is set.
     */
    private SegmentPattern[] evenPatterns = {
            new SegmentPattern( 0, 0, 1, 0, 0, 1, 1, 1),
            new SegmentPattern( 1, 0, 1, 1, 0, 0, 1, 1),
            new SegmentPattern( 2, 0, 0, 1, 1, 0, 1, 1),
            new SegmentPattern( 3, 0, 1, 0, 0, 0, 0, 1),
            new SegmentPattern( 4, 0, 0, 1, 1, 1, 0, 1),
            new SegmentPattern( 5, 0, 1, 1, 1, 0, 0, 1),
            new SegmentPattern( 6, 0, 0, 0, 0, 1, 0, 1),
            new SegmentPattern( 7, 0, 0, 1, 0, 0, 0, 1),
            new SegmentPattern( 8, 0, 0, 0, 1, 0, 0, 1),
            new SegmentPattern( 9, 0, 0, 1, 0, 1, 1, 1)};


    /**
     * _paint is declared further down, but field initialisers run before this body, so it is
     * already set here.
     */
    UpcERenderer()
    {
        _paint.setColor(Color.BLACK);
        _paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getCodeLength() {
        // Number system digit, six data digits and the check digit.
        return 8;
    }

    protected Rect _bounds = new Rect();
    protected RectF _rect = new RectF();
    protected Rect _digitBounds = new Rect();

    /**
     * Recomputed from the bounds by every setBounds call.
     */
    private float _moduleWidth = 1;
    private float _barHeight = 1;
    private float _guardHeight = 1;
    private float _digitMargin = 0;

    /**
     * Indexed by the check digit and used when the number system digit is 0; each row of
     * parityTableOne is the same row here with every flag flipped.
     */
    private ParityPattern[] parityTableZero = {
            new ParityPattern( 1, 1, 1, 0, 0, 0),
            new ParityPattern( 1, 1, 0, 1, 0, 0),
            new ParityPattern( 1, 1, 0, 0, 1, 0),
            new ParityPattern( 1, 1, 0, 0, 0, 1),
            new ParityPattern( 1, 0, 1, 1, 0, 0),
            new ParityPattern( 1, 0, 0, 1, 1, 0),
            new ParityPattern( 1, 0, 0, 0, 1, 1),
            new ParityPattern( 1, 0, 1, 0, 1, 0),
            new ParityPattern( 1, 0, 1, 0, 0, 1),
            new ParityPattern( 1, 0, 0, 1, 0, 1 )};

    /**
     * Used whenever the number system digit is not 0.
     */
    private ParityPattern[] parityTableOne = {
            new ParityPattern( 0, 0, 0, 1, 1, 1),
            new ParityPattern( 0, 0, 1, 0, 1, 1),
            new ParityPattern( 0, 0, 1, 1, 0, 1),
            new ParityPattern( 0, 0, 1, 1, 1, 0),
            new ParityPattern( 0, 1, 0, 0, 1, 1),
            new ParityPattern( 0, 1, 1, 0, 0, 1),
            new ParityPattern( 0, 1, 1, 1, 0, 0),
            new ParityPattern( 0, 1, 0, 1, 0, 1),
            new ParityPattern( 0, 1, 0, 1, 1, 0),
            new ParityPattern( 0, 1, 1, 0, 1, 0)};

    /**
     * 3 modules of start guard, 6 x 7 of digits and 6 of end guard make up the 51.
     */
    private int baseWidthUnits = 51; // symbol width in modules
    /**
     * Quiet space on each side, in modules, so setBounds divides the width by 51 + 2 x 10 = 71.
     */
    private int paddingUnits = 10;

    private TextPaint _paint = new TextPaint(0);

    /**
     * Index 0 is the number system digit, 1 to 6 the data digits and 7 the check digit.
     */
    private int[] digits = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * End guard: three one-module bars with one-module gaps, covering five modules from x,
     * reaching half a guard height below the digit bars into the text strip.
     */
    private void drawLongGuard(Canvas canvas, float x, float y)
    {
        _rect.left = x;
        _rect.right = x + _moduleWidth;
        _rect.top = y;
        _rect.bottom = y + _barHeight + _guardHeight * 0.5f;
        canvas.drawRect(_rect, _paint);
        x += _moduleWidth * 2;

        _rect.left = x;
        _rect.right = x+_moduleWidth;
        canvas.drawRect(_rect, _paint);
        x += _moduleWidth * 2;

        _rect.left = x;
        _rect.right = x+_moduleWidth;
        canvas.drawRect(_rect, _paint);
    }

    /**
     * Start guard: two one-module bars, at x and two modules later, with the same extended length
     * as the end guard.
     */
    private void drawShortGuard(Canvas canvas, float x, float y)
    {
        _rect.left = x;
        _rect.right = x + _moduleWidth;
        _rect.top = y;
        _rect.bottom = y + _barHeight + _guardHeight * 0.5f;
        canvas.drawRect(_rect, _paint);
        x += _moduleWidth * 2;

        _rect.left = x;
        _rect.right = x+_moduleWidth;
        canvas.drawRect(_rect, _paint);
    }

    /**
     * Advances x one module per step. A bar module stretches _rect to its right edge and draws it
     * at once, so a run of bars is drawn as growing, overlapping rectangles whose union covers the
     * run; a space moves the rectangle start past itself. For 0,1,1,0 the rectangles drawn cover
     * module 1, then modules 1 and 2.
     */
    private void drawDigitBars(Canvas canvas, float x, float y, SegmentPattern pattern)
    {
        int N = pattern.segments.length;
        boolean anyD = false;
        _rect.left = x;
        _rect.right = x;
        _rect.top = y;
        _rect.bottom = y + _barHeight;
        for (int i = 0; i < N; i++) {
            x += _moduleWidth;
            if (pattern.segments[i] == 1) {
                _rect.right = x;
                anyD = true;
            } else {
                if (anyD) {
                    anyD = false;
                    canvas.drawRect(_rect, _paint);
                }
                _rect.left = x;
                _rect.right = x;
            }
            if (anyD) {
               anyD = false;
               canvas.drawRect(_rect, _paint);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The white fill covers the quiet zones as well as the bars.
        _paint.setColor(Color.WHITE);
        canvas.drawRect(_bounds, _paint);
        _paint.setColor(Color.BLACK);
        float left = _bounds.left;
        float top = _bounds.top;
        float bottom = _bounds.bottom;
        // Bars start after the left quiet zone, leaving room for the number system digit inside
        // it.
        left += _digitMargin;

        // Outer digits sit on a baseline raised half a guard height, level with the guard ends;
        // data digits use the bottom edge.
        float digitTextBottom = bottom - _guardHeight * 0.5f;
        String str = "" + digits[0];
        _paint.getTextBounds(str, 0, str.length(), _digitBounds);
        // The number system digit ends one module before the start guard.
        canvas.drawText(str, left - _digitBounds.width() - _moduleWidth, digitTextBottom, _paint);
        drawShortGuard(canvas, left, top);
        left += _moduleWidth * 3;
        // Example: number system 0 with check digit 5 takes row 5 of parityTableZero, 1,0,0,1,1,0,
        // so the first, fourth and fifth data digits use even patterns.
        ParityPattern parity = (digits[0] == 0) ?  parityTableZero[digits[7] ] : parityTableOne[digits[7] ];

        for(int i=0; i<6; i++)
        {
            SegmentPattern p = (parity.parities[i] != 0) ? evenPatterns[digits[i + 1]] : oddPatterns[digits[i + 1]];
            // Each data digit's label starts at the left edge of its seven modules.
            canvas.drawText("" + digits[i + 1], left, bottom, _paint);
            drawDigitBars(canvas, left, top, p);
            left += 7 * _moduleWidth;
        }
        // This extra module is the space that opens the end guard.
        left += _moduleWidth;
        drawLongGuard(canvas, left, top);
        // Steps past the guard so the check digit is printed to its right, in the right quiet
        // zone.
        left += 6 * _moduleWidth;
        canvas.drawText("" + digits[7], left, digitTextBottom, _paint);

    }

    @Override
    public void setBounds(Rect bounds) {
        if (bounds == null) {
            return;
        }
        _bounds.set(bounds);

        float width = _bounds.width();
        float height = _bounds.height();

        // Example: bounds 710x200 give a module width of 710 / 71 = 10, a guard height of 80
        // capped to 200 / 4 = 50, bars 150 high, text size 50 and a 100-wide left margin.
        _moduleWidth= width / (baseWidthUnits + paddingUnits * 2);
        _guardHeight = _moduleWidth * 8.0f;
        // The guard strip is capped at a quarter of the height, so the bars keep at least three
        // quarters of it.
        float doGuardHeight = height / 4.0f;
        if (_guardHeight > doGuardHeight)
            _guardHeight = doGuardHeight;
        _barHeight = height - _guardHeight;

        _paint.setTextSize(_guardHeight);
        _digitMargin = paddingUnits * _moduleWidth;

        _paint.setStrokeWidth(_moduleWidth / 2.0f);
    }

    @Override
    public boolean isValidCode(String code) {
        if (code == null)
            return true;
        if (code.length() > 8)
            return false;
        if (code.length() <= 0)
            return true;
        char ch = code.charAt(0);
        if (ch != '0' && ch != '1')
            return false;
        try
        {
            Long l = Long.valueOf(code);
            if (l >= 0L)
                return true;
        } catch (Throwable e) {}
        return false;
    }

    protected String _code = "";

    @Override
    public String getCode() {
        return _code;
    }

    protected int computeChecksum()
    {
        fillChecksumDigits();
        int sum1 = 0;
        int sum2 = 0;
        int digit = 0;
        int index = _checksumDigits.length -2;
        int position = 1;
        while(index >= 0)
        {
            digit = _checksumDigits[index];
            if ((position % 2) == 0)
                sum1 += digit;
            else
                sum2 += digit;
            position++;
            index--;
        }

        sum1 = sum2 * 3 + sum1;
        sum1 %= 10;
        sum1 = 10 - sum1;
        // A total already divisible by 10 gives 0, not 10.
        if (sum1 == 10)
            sum1 = 0;
        return  sum1;
    }

    // digits spread out to twelve places for the checksum
    private int[] _checksumDigits = { 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 0, 0};
    /**
     * Expands the eight digits to twelve, with the layout chosen by the last data digit digits[6].
     * For 0 to 2 it sits after the first two data digits and the next three go at the end; for 3,
     * three data digits stay in front and two go at the end; for 4, four and one. For 5 to 9 all
     * five come first and digits[6] itself goes to index 10. Index 0 is always the number system
     * digit and index 11 the current check digit.
     */
    protected void fillChecksumDigits()
    {
        int l = digits[digits.length - 2];
        switch(l)
        {
            case 0:
            case 1:
            case 2:
                _checksumDigits[0] = digits[0];
                _checksumDigits[1] = digits[1];
                _checksumDigits[2] = digits[2];
                _checksumDigits[3] = digits[6];
                _checksumDigits[4] = 0;
                _checksumDigits[5] = 0;
                _checksumDigits[6] = 0;
                _checksumDigits[7] = 0;
                _checksumDigits[8] = digits[3];
                _checksumDigits[9] = digits[4];
                _checksumDigits[10] = digits[5];
                _checksumDigits[11] = digits[7];
                break;
            case 3:
                _checksumDigits[0] = digits[0];
                _checksumDigits[1] = digits[1];
                _checksumDigits[2] = digits[2];
                _checksumDigits[3] = digits[3];
                _checksumDigits[4] = 0;
                _checksumDigits[5] = 0;
                _checksumDigits[6] = 0;
                _checksumDigits[7] = 0;
                _checksumDigits[8] = 0;
                _checksumDigits[9] = digits[4];
                _checksumDigits[10] = digits[5];
                _checksumDigits[11] = digits[7];
                break;
            case 4:
                _checksumDigits[0] = digits[0];
                _checksumDigits[1] = digits[1];
                _checksumDigits[2] = digits[2];
                _checksumDigits[3] = digits[3];
                _checksumDigits[4] = digits[4];
                _checksumDigits[5] = 0;
                _checksumDigits[6] = 0;
                _checksumDigits[7] = 0;
                _checksumDigits[8] = 0;
                _checksumDigits[9] = 0;
                _checksumDigits[10] = digits[5];
                _checksumDigits[11] = digits[7];
                break;
            default:
                _checksumDigits[0] = digits[0];
                _checksumDigits[1] = digits[1];
                _checksumDigits[2] = digits[2];
                _checksumDigits[3] = digits[3];
                _checksumDigits[4] = digits[4];
                _checksumDigits[5] = digits[5];
                _checksumDigits[6] = 0;
                _checksumDigits[7] = 0;
                _checksumDigits[8] = 0;
                _checksumDigits[9] = 0;
                _checksumDigits[10] = digits[6];
                _checksumDigits[11] = digits[7];
                break;
        }
    }

    @Override
    public void setCode(String code) {

        // Cleared first, so an entry that fails to parse leaves getCode empty while digits keep
        // their previous values.
        _code = "";

        Long acode = null;

        try
        {
            acode = Long.valueOf(code);
        } catch (Throwable e) {
            return;
        }
        // Digits are taken from the right, so shorter numbers are left-padded with zeros and
        // anything past eight digits is dropped; a seven-character entry such as 0123456 becomes
        // 0,0,1,2,3,4,5,6.
        for(int i = digits.length-1;i>=0; i--)
        {
            long l = acode % 10;
            digits[i] = (int)l;
            acode /= 10;
        }

        // The last place is always overwritten with the computed check digit, whatever was entered
        // there.
        digits[digits.length-1] = computeChecksum();

        StringBuilder sb = new StringBuilder();
        for(int i=0; i<digits.length; i++)
            sb.append(digits[i]);
        // Rebuilt from digits, so leading zeros lost in parsing reappear: 01234560 becomes
        // 01234565.
        _code = sb.toString();
    }

    @Override
    public int getBarcodeType() {
        return 3;
    }

}
