package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * The 44 all uppercase Code39 symbols
 *
 * For each Code39 symbol:  Class Code39Entry defines the 9 elements of the symbol
 * where 0 denotes 1 module wide and 1 denotes 2 modules wide.
 *
 * The 9 element pattern alternates black bars and white spaces until
 * all 9 elements have been processed. The first element is always the left most 
 * black bar. START and STOP use the "*" pattern; processing of Code39 patterns will
 * insert these automatically.
 *
 * This class provides methods to access each Code39 character as
 * defined by the data patterns.
 */
public class Code39Renderer extends BarcodeRenderer
{
    /**
     * One Code39 character. widths holds nine elements with bars at even indices, where 0 is one
     * module and 1 is two.
     */
    static class Code39Entry {
        protected String symbol;
        protected int[] widths;
        protected Code39Entry(String sym, int w0, int w1,int w2,int w3,
            int w4,int w5,int w6,int w7,int w8)
        {
            symbol = sym;
            widths = new int[9];
            widths[0] = w0;
            widths[1] = w1;
            widths[2] = w2;
            widths[3] = w3;
            widths[4] = w4;
            widths[5] = w5;
            widths[6] = w6;
            widths[7] = w7;
            widths[8] = w8;
        }
    }

    /**
     * Every pattern has exactly three wide elements, so each is 6 + 3 * 2 = 12 modules. "*" must
     * stay the last row because the start and stop indices are patterns.length - 1.
     */
    protected Code39Entry[] patterns = {
        new Code39Entry("0",0,0,0,1,1,0,1,0,0),
        new Code39Entry("1",1,0,0,1,0,0,0,0,1),
        new Code39Entry("2",0,0,1,1,0,0,0,0,1),
        new Code39Entry("3",1,0,1,1,0,0,0,0,0),
        new Code39Entry("4",0,0,0,1,1,0,0,0,1),
        new Code39Entry("5",1,0,0,1,1,0,0,0,0),
        new Code39Entry("6",0,0,1,1,1,0,0,0,0),
        new Code39Entry("7",0,0,0,1,0,0,1,0,1),
        new Code39Entry("8",1,0,0,1,0,0,1,0,0),
        new Code39Entry("9",0,0,1,1,0,0,1,0,0),
        new Code39Entry("A",1,0,0,0,0,1,0,0,1),
        new Code39Entry("B",0,0,1,0,0,1,0,0,1),
        new Code39Entry("C",1,0,1,0,0,1,0,0,0),
        new Code39Entry("D",0,0,0,0,1,1,0,0,1),
        new Code39Entry("E",1,0,0,0,1,1,0,0,0),
        new Code39Entry("F",0,0,1,0,1,1,0,0,0),
        new Code39Entry("G",0,0,0,0,0,1,1,0,1),
        new Code39Entry("H",1,0,0,0,0,1,1,0,0),
        new Code39Entry("I",0,0,1,0,0,1,1,0,0),
        new Code39Entry("J",0,0,0,0,1,1,1,0,0),
        new Code39Entry("K",1,0,0,0,0,0,0,1,1),
        new Code39Entry("L",0,0,1,0,0,0,0,1,1),
        new Code39Entry("M",1,0,1,0,0,0,0,1,0),
        new Code39Entry("N",0,0,0,0,1,0,0,1,1),
        new Code39Entry("O",1,0,0,0,1,0,0,1,0),
        new Code39Entry("P",0,0,1,0,1,0,0,1,0),
        new Code39Entry("Q",0,0,0,0,0,0,1,1,1),
        new Code39Entry("R",1,0,0,0,0,0,1,1,0),
        new Code39Entry("S",0,0,1,0,0,0,1,1,0),
        new Code39Entry("T",0,0,0,0,1,0,1,1,0),
        new Code39Entry("U",1,1,0,0,0,0,0,0,1),
        new Code39Entry("V",0,1,1,0,0,0,0,0,1),
        new Code39Entry("W",1,1,1,0,0,0,0,0,0),
        new Code39Entry("X",0,1,0,0,1,0,0,0,1),
        new Code39Entry("Y",1,1,0,0,1,0,0,0,0),
        new Code39Entry("Z",0,1,1,0,1,0,0,0,0),
        new Code39Entry("-",0,1,0,0,0,0,1,0,1),
        new Code39Entry(".",1,1,0,0,0,0,1,0,0),
        new Code39Entry(" ",0,1,1,0,0,0,1,0,0),
        new Code39Entry("$",0,1,0,1,0,1,0,0,0),
        new Code39Entry("/",0,1,0,1,0,0,0,1,0),
        new Code39Entry("+",0,1,0,0,0,1,0,1,0),
        new Code39Entry("%",0,0,0,1,0,1,0,1,0),
        new Code39Entry("*",0,1,0,0,1,0,1,0,0)          // START and STOP
    };

    /**
     * setCode breaks at 40 entries and then appends the stop, so at most 41 slots are used.
     */
    private int [] indices = new int[100];
    private int symbolCount = 0;
    private int moduleCount = 39; // modules of all symbols including start and stop,
                                  // recomputed in setBounds
    private int quietZone = 9;  
    private TextPaint textPaint = new TextPaint(0);
    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();
    private float moduleWidth = 1.0f;
    private float barHeight = 1.0f;
    private float textSize = 1.0f;
    private float leftMargin = 0.0f;

    /**
     * Returns "" rather than null for an out-of-range index.
     */
    private String patternChar(int pat) {
        if (pat < 0)
            return "";
        if (pat >= patterns.length)
            return "";
        return patterns[pat].symbol;
    }

    /**
     * Only even-index elements (bars) are filled. Odd elements are spaces that only advance x.
     */
    private void drawPattern(Canvas canvas, float x, float y, int pat) {
        float w; // module widths or 2 * modules widths
        // extract 9 elements
        int[] widths = patterns[pat].widths;
        int size = widths.length; // 9 is expected size
        barRect.top = y;
        barRect.bottom = y + barHeight;
        for(int i = 0; i < size; i++) {
            if (widths[i] == 0) {
                w = moduleWidth;
            } else {
                w = moduleWidth * 2.0f;
            }
            barRect.left = x;
            x = x + w;
            barRect.right = x;
            // draw element if it is even
            if( (i % 2) == 0) {
                canvas.drawRect(barRect,textPaint);
            }
        }
    }

    /**
     * Accepts digits, lowercase a..z (indexOfChar maps them to uppercase) and any single character
     * equal to a table symbol other than "*".
     */
    private boolean isEncodableChar(char ch) {
        // encoding all characters is not implemented
        // presently we accept
        // digits converting a..z into A..Z
        if (ch >= '0' && ch <= '9')
            return true;
        if (ch >= 'a' && ch <= 'z') {
            return true;
        }
        String target = Character.toString(ch);
        // Only the rows before the start and stop row, "*", are data.
        int size = getStartIndex();
        for(int i = 0; i < size; i ++) {
            int result = target.compareTo(patterns[i].symbol);
            if (result == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the row of c after uppercasing a lowercase letter, or -1 so setCode skips it ("*"
     * included).
     */
    private int indexOfChar(char c) {
        int index = -1;
        // Code 39 is only defined with uppercase letters
        // To be safe I will force all letters into uppercase
        // Only the rows before the start and stop row, "*", are data.
        int size = getStartIndex();
        String target = Character.toString(c);
        // Lowercase input is stored as its uppercase pattern, so text shows the uppercase form.
        if (Character.isAlphabetic(c) && !Character.isUpperCase(c)) {
            target = target.toUpperCase();
        }
        for(int i = 0; i < size; i ++) {
            int result = target.compareTo(patterns[i].symbol);
            if (result == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    private int getStartIndex() {
        return patterns.length - 1;
    }
    private int getStopIndex() {
        return patterns.length - 1;
    }

    protected String text = "";

    Code39Renderer() {
        super();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getCodeLength() {
        return (text == null)? 0 : text.length();
    }

    @Override
    public void draw(Canvas canvas) {
        // clear the background
        textPaint.setColor(Color.WHITE);
        canvas.drawRect(bounds, textPaint);
        textPaint.setColor(Color.BLACK);
        float x = bounds.left;
        float y = bounds.top;
        // h is the bottom edge, and the text baseline is placed there.
        float h = bounds.bottom;
        x = x + leftMargin;
        // That is 12 modules of elements plus one blank module between characters.
        float widthPerPattern = moduleWidth * 13; // 5 bars and 4 gaps

        for(int i = 0; i < symbolCount; i++) {
            drawPattern(canvas, x, y, indices[i]);
            x = x + widthPerPattern;
        }

        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, bounds.left + (bounds.width() - textBounds.width())/2, h, textPaint);
    }

    @Override
    public boolean isFixedLength() {
        return false;
    }

    @Override
    public void setBounds(Rect b) {
        if(b==null)
            return;
        bounds.set(b);
        float w = bounds.width();
        float h = bounds.height();
        // reserve space for 1 line of text
        moduleCount = symbolCount * 13 + 2;
        // For example, "AB" gives start, A, B and stop, 4 symbols: 4 * 13 + 2 = 54, plus 18 quiet
        // modules = 72, so 720 px of width gives 10 px modules.
        moduleWidth = w /(moduleCount + quietZone * 2);
        textSize = moduleWidth * 8.0f;
        // Text is capped at a quarter of the height, leaving the rest for the bars.
        if (textSize > h / 4.0f)
            textSize = h / 4.0f;
        barHeight = h - textSize;
        textPaint.setTextSize(textSize);
        leftMargin = quietZone * moduleWidth;
        textPaint.setStrokeWidth(moduleWidth/2.0f);
    }

    @Override
    public boolean isValidCode(String str) {
        if (str == null)
            return true;
        int l = str.length(); 
        if (l <= 0) {
            return true;
        }

        for(int i = 0; i < l; i++) {
            char ch1 = str.charAt(i);

            if (!isEncodableChar(ch1))
                return false;
        }
        return true;
    }

    @Override
    public String getCode() {
        return text;
    }

    @Override
    public void setCode(String text_code) {
        text = "";
        symbolCount = 0;
        if (text_code == null)
            return;
        try {
            int i;
            int l;
            l = text_code.length();
            if(l <= 0) {
                return;
            }
            int startIndex = getStartIndex();
            // set first symbol to startCode
            indices[symbolCount] = startIndex;
            symbolCount++;
            // examine input code left to right looking for valid characters
            i = 0;
            while(i < l) {
                int val = indexOfChar(text_code.charAt(i));
                if (val >= 0) {
                    indices[symbolCount] = val;
                    symbolCount++;
                }
                i++;
                // This allows the start plus at most 39 characters; the stop is appended after the
                // loop.
                if (symbolCount >= 40) {
                    break;
                }
            }
            // No check character is added; the stop directly follows the last data character.
            int stopIndex = getStopIndex();
            indices[symbolCount] = stopIndex;
            symbolCount++;
            
                
        } catch(Throwable e) {
            // Any exception leaves no symbols, so text becomes "".
            symbolCount = 0;
        }
        int size = symbolCount;
        // do not include start and stop symbols
        size--;
        StringBuilder sbuilder = new StringBuilder();
        // Starts at 1 to skip the start; size already excludes the stop. With symbolCount 0 the
        // loop does not run.
        for(int i = 1; i < size; i++) {
            String sym = patternChar(indices[i]);
            if (sym != null)
                sbuilder.append(sym);
        }
        text = sbuilder.toString();
        // Module width depends on symbolCount, so the layout is recomputed with the current
        // bounds.
        setBounds(bounds);
    }
    @Override
    public int getBarcodeType() {
        return 5;
    }
}
