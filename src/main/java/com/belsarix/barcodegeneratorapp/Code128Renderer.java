/*
 * Turns a text string into a Code 128 symbol sequence and paints it as bars on an Android Canvas,
 * with the encoded text printed underneath. setCode uses code set B for ordinary text and code set
 * C for runs of digits. It fills the reusable symbols array with the start, data, switch, checksum
 * and stop values, rebuilds text from the symbols, then calls setBounds. setBounds turns the width
 * of the bounds into a module width, using the symbol count plus two quiet zones. draw then steps
 * 11 modules per symbol and ends with a 2-module stop bar. A row's position in patterns is its
 * symbol value, and lookup, text recovery and drawing all rely on this.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * The 107 Code128 patterns.
 *
 * For each Code128 pattern:  Class Code128Entry defines the following fields
 * Element width pattern (6 digits)  Code Set A   Code Set B   Code Set C
 * The index passed to the constructor is not stored.
 * Note that pattern 106 is the STOP signal.
 *
 * Note that the 6 digits encode the bar and space widths. The first
 * digit is always the left most black bar. The 6 number sequence will
 * alternate black bars and white spaces until all 6 numbers have been
 * processed. The STOP code completes with a final black bar two modules wide.
 *
 * This class provides methods to access each Code128 character as
 * defined by the data in class Code128Entry.
 */
public class Code128Renderer extends BarcodeRenderer{
    /**
     * One table row: drawSymbol reads the pattern digits, and getSymbolText reads setA, setB or
     * setC as the text the value stands for in that code set. A row holds "" where a set gives it
     * no text.
     */
    static class Code128Entry {
        public int pattern; // value of stripe widths codes
        public String setA;
        public String setB;
        public String setC;

        /**
         * The first argument is ignored; a row's value comes only from its position in the
         * patterns array.
         */
        public Code128Entry(int i, int pat, String a, String b, String c) {
            pattern = pat;
            setA = a;
            setB = b;
            setC = c;
        }
    }
    /**
     * Rows must stay in value order 0..106, because findPairIndex and indexOfChar return the row
     * index as the symbol value, and drawSymbol indexes this array by that value.
     */
    private Code128Entry [] patterns =
    {
        new Code128Entry(0,212222," "," ","00"),
        new Code128Entry(1,222122,"!","!","01"),
        new Code128Entry(2,222221,"\"","\"","02"), 
        new Code128Entry(3,121223,"#","#","03"), 
        new Code128Entry(4,121322,"$","$","04"), 
        new Code128Entry(5,131222,"%","%","05"), 
        new Code128Entry(6,122213,"&","&","06"), 
        new Code128Entry(7,122312,"'","'","07"), 
        new Code128Entry(8,132212,"(","(","08"), 
        new Code128Entry(9,221213,")",")","09"), 
        new Code128Entry(10,221312,"*","*","10"),
        new Code128Entry(11,231212,"+","+","11"),
        new Code128Entry(12,112232,",",",","12"),
        new Code128Entry(13,122132,"-","-","13"),
        new Code128Entry(14,122231,".",".","14"), 
        new Code128Entry(15,113222,"/","/","15"), 
        new Code128Entry(16,123122,"0","0","16"), 
        new Code128Entry(17,123221,"1","1","17"), 
        new Code128Entry(18,223211,"2","2","18"), 
        new Code128Entry(19,221132,"3","3","19"), 
        new Code128Entry(20,221231,"4","4","20"), 
        new Code128Entry(21,213212,"5","5","21"), 
        new Code128Entry(22,223112,"6","6","22"), 
        new Code128Entry(23,312131,"7","7","23"), 
        new Code128Entry(24,311222,"8","8","24"), 
        new Code128Entry(25,321122,"9","9","25"), 
        new Code128Entry(26,321221,":",":","26"), 
        new Code128Entry(27,312212,";",";","27"), 
        new Code128Entry(28,322112,"<","<","28"), 
        new Code128Entry(29,322211,"=","=","29"),
        new Code128Entry(30,212123,">",">","30"),
        new Code128Entry(31,212321,"?","?","31"),
        new Code128Entry(32,232121,"@","@","32"),
        new Code128Entry(33,111323,"A","A","33"),
        new Code128Entry(34,131123,"B","B","34"),
        new Code128Entry(35,131321,"C","C","35"),
        new Code128Entry(36,112313,"D","D","36"),
        new Code128Entry(37,132113,"E","E","37"),
        new Code128Entry(38,132311,"F","F","38"),
        new Code128Entry(39,211313,"G","G","39"),
        new Code128Entry(40,231113,"H","H","40"),
        new Code128Entry(41,231311,"I","I","41"),
        new Code128Entry(42,112133,"J","J","42"),
        new Code128Entry(43,112331,"K","K","43"),
        new Code128Entry(44,132131,"L","L","44"),
        new Code128Entry(45,113123,"M","M","45"),
        new Code128Entry(46,113321,"N","N","46"),
        new Code128Entry(47,133121,"O","O","47"),
        new Code128Entry(48,313121,"P","P","48"),
        new Code128Entry(49,211331,"Q","Q","49"),
        new Code128Entry(50,231131,"R","R","50"),
        new Code128Entry(51,213113,"S","S","51"),
        new Code128Entry(52,213311,"T","T","52"),
        new Code128Entry(53,213131,"U","U","53"),
        new Code128Entry(54,311123,"V","V","54"),
        new Code128Entry(55,311321,"W","W","55"),
        new Code128Entry(56,331121,"X","X","56"),
        new Code128Entry(57,312113,"Y","Y","57"),
        new Code128Entry(58,312311,"Z","Z","58"),
        new Code128Entry(59,332111,"[","[","59"),
        new Code128Entry(60,314111,"\\","\\","60"),
        new Code128Entry(61,221411,"]","]","61"),
        new Code128Entry(62,431111,"^","^","62"),
        new Code128Entry(63,111224,"_","_","63"),
        new Code128Entry(64,111422,"","`","64"),
        new Code128Entry(65,121124,"","a","65"),
        new Code128Entry(66,121421,"","b","66"),
        new Code128Entry(67,141122,"","c","67"),
        new Code128Entry(68,141221,"","d","68"),
        new Code128Entry(69,112214,"","e","69"),
        new Code128Entry(70,112412,"","f","70"),
        new Code128Entry(71,122114,"","g","71"),
        new Code128Entry(72,122411,"","h","72"),
        new Code128Entry(73,142112,"\t","i","73"),
        new Code128Entry(74,142211,"\n","j","74"),
        new Code128Entry(75,241211,"","k","75"),
        new Code128Entry(76,221114,"","l","76"),
        new Code128Entry(77,413111,"","m","77"),
        new Code128Entry(78,241112,"","n","78"),
        new Code128Entry(79,134111,"","o","79"),
        new Code128Entry(80,111242,"","p","80"),
        new Code128Entry(81,121142,"","q","81"),
        new Code128Entry(82,121241,"","r","82"),
        new Code128Entry(83,114212,"","s","83"),
        new Code128Entry(84,124112,"","t","84"),
        new Code128Entry(85,124211,"","u","85"),
        new Code128Entry(86,411212,"","v","86"),
        new Code128Entry(87,421112,"","w","87"),
        new Code128Entry(88,421211,"","x","88"),
        new Code128Entry(89,212141,"","y","89"),
        new Code128Entry(90,214121,"","z","90"),
        new Code128Entry(91,412121,"","{","91"),
        new Code128Entry(92,111143,"","|","92"),
        new Code128Entry(93,111341,"","}","93"),
        new Code128Entry(94,131141,"","~","94"),
        new Code128Entry(95,114113,"","","95"),
        new Code128Entry(96,114311,"","","96"),
        new Code128Entry(97,411113,"","","97"),
        new Code128Entry(98,411311,"","","98"),
        new Code128Entry(99,113141,"","","99"), // 99 switches to code set C
        new Code128Entry(100,114131,"","",""), // 100 switches to code set B
        new Code128Entry(101,311141,"","",""), // 101 switches to code set A
        new Code128Entry(102,411131,"","",""),
        new Code128Entry(103,211412,"","",""),
        new Code128Entry(104,211214,"","",""),
        new Code128Entry(105,211232,"","",""),
        new Code128Entry(106,233111,"","",""),
    };

    /**
     * One encoded slot: value indexes patterns, and codeSet chooses which text column
     * getSymbolText reads when setCode rebuilds text.
     */
    static class Code128Symbol {
        public int value;
        public int codeSet;

        public Code128Symbol() {
            // A value of -1 marks an unused slot, and getSymbolText returns null for it.
            value = -1;
            codeSet = 0;
        }

        public void set(int v, int cs) {
            value = v;
            codeSet = cs;
        }
    }

    private final int MAX_SYMBOLS = 100;
    /**
     * setCode stops adding data at 30 slots. A code set switch may land in the same step, and then
     * the checksum and stop follow, so at most 33 of the 100 slots are filled.
     */
    private Code128Symbol symbols[] = new Code128Symbol[MAX_SYMBOLS];
    /**
     * Counts the filled slots, including start, checksum and stop; setBounds and draw both read
     * it.
     */
    private int symbolCount = 0;
    private int moduleCount = 33; // modules of all symbols plus the final stop bar,
                                 // recomputed in setBounds
    private int quietZone = 9;  
    /**
     * One paint serves the background, bars and text. draw turns it white and then black again,
     * and setBounds sets its text size.
     */
    private TextPaint textPaint = new TextPaint(0);
    /**
     * Keeps the last bounds given, so setCode can recompute the layout without new bounds.
     */
    protected Rect bounds = new Rect();
    protected RectF barRect = new RectF();
    protected Rect textBounds = new Rect();
    /**
     * moduleWidth, barHeight, textSize and leftMargin are all derived in setBounds and only read
     * by the drawing methods.
     */
    private float moduleWidth = 1.0f;
    private float barHeight = 1.0f;
    private float textSize = 1.0f;
    private float leftMargin = 0.0f;

    /**
     * Searches the set C column linearly for the two digits as a string. For example, '4','2'
     * matches "42" in row 42, so 42 is the returned symbol value; no match gives -1.
     */
    private int findPairIndex(char c1, char c2) {
        String target = Character.toString(c1) + Character.toString(c2);
        int index = -1;
        int size = patterns.length;
        for(int i = 0; i < size; i++) {
            int result = target.compareTo(patterns[i].setC);
            if (result == 0) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Gives the switch symbol value that enters the requested code set: 0 (A) gives 101, 1 (B)
     * gives 100, and any other value (C) gives 99.
     */
    private int codeSetToValue(int codeSet) {
        switch (codeSet) {
            case 0:
                return 101;
            case 1:
                return 100;
            default:
                return 99;
        }
    }

    /**
     * Picks the code set for the text from start onward. At the end of the text it keeps codeSet.
     * A non-digit gives 1, a run of four or more digits gives 2, and when already in 2 it stays
     * there while at least two digits remain. For example, "123" in set C stays in C for "12" and
     * then drops to B for the lone "3".
     */
    private int nextCodeSet(String codeText, int start, int codeSet) {
        int l = codeText.length();
        if (start >= l)
            return codeSet;

        // Look for runs of 4 or more digits
        // and switch to codeset C for them;
        // stay in codeset C while at least 2 digits remain
        int digitCount = 0;
        int i;
        char ch1;
        char ch2;
        ch1 = codeText.charAt(start);
        if (!isDigit(ch1))
            return 1;
        digitCount++;
        i = start + 1;
        while(i < l) {
            ch2 = codeText.charAt(i);
            if (!isDigit(ch2))
                break;
            digitCount++;
            i++;
        }
        if (codeSet == 2) {
            if (digitCount >= 2)
                return 2;
            else
                return 1;
        }
        if (digitCount > 3) {
            return 2; // code set C
        } else {
            return 1; // code set B
        }
    }

    /**
     * Returns null for a null symbol or a value outside the table. Otherwise it returns the column
     * chosen by the codeSet tag, and any tag other than 0 or 1 reads set C.
     */
    private String getSymbolText(Code128Symbol s) {
        if (s == null)
            return null;
        int v = s.value;
        if (v < 0)
            return null;
        if (v >= patterns.length)
            return null;
        switch(s.codeSet) {
            case 0:
                return patterns[v].setA;
            case 1:
                return patterns[v].setB;
            default:
                return patterns[v].setC;
        }
    }

    /**
     * Adds the final 2-module bar after stop pattern 106; this bar is the +2 in the moduleCount of
     * setBounds.
     */
    private void drawStopBar(Canvas canvas, float x, float y) {
        float w = moduleWidth * 2.0f;
        barRect.left = x;
        barRect.right = x + w;
        barRect.top = y;
        barRect.bottom = y + barHeight;
        canvas.drawRect(barRect, textPaint);
    }

    /**
     * Only the first five width digits are taken. The sixth, the trailing space, is never drawn;
     * draw covers it by moving x 11 modules per symbol.
     */
    private void drawSymbol(Canvas canvas, float x, float y, Code128Symbol s) {
        int pattern = patterns[s.value].pattern;
        // extract bar and space widths
        int w1p = pattern / 100000; // first width pattern
        // Peels the digits off by division. For 212222, w1p is 2 and 12222 is left; then w2p is 1,
        // w3p is 2, and from 222 w4p and w5p are both 2.
        pattern = pattern - (100000 * w1p);
        int w2p = pattern / 10000;
        pattern = pattern - (10000 * w2p);
        int w3p = pattern / 1000;
        pattern = pattern - (1000 * w3p);
        int w4p = pattern / 100;
        int w5p = (pattern - (100 * w4p)) / 10;

        // top and bottom are set only here and carry over to the later bars, because barRect is
        // reused.
        float w = moduleWidth * w1p;
        barRect.left = x;
        barRect.right = x + w;
        barRect.top = y;
        barRect.bottom = y + barHeight;
        // draw bar
        canvas.drawRect(barRect, textPaint);

        x = x + w;
        w = moduleWidth * w2p;
        barRect.left = x;
        barRect.right = x + w; 
        // draw space (nothing drawn)

        x = x + w;
        w = moduleWidth * w3p;
        barRect.left = x;
        barRect.right = x +w;
        // draw bar
        canvas.drawRect(barRect, textPaint);

        x = x + w;
        w = moduleWidth * w4p;
        barRect.left = x;
        barRect.right = x + w;
        // draw space (nothing drawn)

        x = x + w;
        w = moduleWidth * w5p;
        barRect.left = x;
        barRect.right = x + w;
        // draw bar
        canvas.drawRect(barRect, textPaint);
    }

    /**
     * Digits pass at once; any other character must equal a set B entry. A single character never
     * equals the "" rows, so characters found only in set A, such as tab, are rejected.
     */
    private boolean isEncodableChar(char ch) {
        // only digits and code set B characters are accepted
        if (ch >= '0' && ch <= '9')
            return true;
        String target = Character.toString(ch);
        int size = patterns.length;
        for(int i = 0; i < size; i ++) {
            int result = target.compareTo(patterns[i].setB);
            if (result == 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the row whose set B text equals c, or -1. setCode skips a character that gives -1
     * instead of failing.
     */
    private int indexOfChar(char c) {
        int index = -1;
        // looks the character up in code set B
        // set B is ascii value 32..126
        String target = Character.toString(c);
        int size = patterns.length;
        for(int i = 0; i < size; i ++) {
            int result = target.compareTo(patterns[i].setB);
            if (result == 0) {
                index = i;
                break;
            }
        }
       return index;
    }

    /**
     * Start symbol values: 0 gives 103, 2 gives 105, and anything else gives 104. setCode passes
     * the 1 or 2 that nextCodeSet returns.
     */
    private int startCodeFor(int codeSet) {
        switch(codeSet) {
            case 0:
                return 103;
            case 2:
                return 105;
            default:
                return 104;
        }

    }
    /**
     * The codeSet argument is ignored.
     */
    private int getStopCode(int codeSet) {
        return 106;
    }

    private boolean isDigit(char ch) {
        if (ch < '0' || ch > '9')
            return false;
        else
            return true;
    }

    protected String text = "";

    /**
     * Fills every slot up front, so setCode can call set() on any index without allocating.
     */
    Code128Renderer() {
        super();
        int size = symbols.length;
        for(int i = 0; i < size; i++)
            symbols[i] = new Code128Symbol();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public int getCodeLength() {
        // The length of the recovered text, which may be shorter than the input after unmatched
        // characters are skipped or the input is truncated.
        return (text == null)? 0 : text.length();
    }

    @Override
    public void draw(Canvas canvas) {
        // clear the background
        textPaint.setColor(Color.WHITE);
        // Fills the background first, then restores black before the bars and text, since all
        // three use the same paint.
        canvas.drawRect(bounds, textPaint);
        textPaint.setColor(Color.BLACK);
        float x = bounds.left;
        float y = bounds.top;
        // bounds.bottom becomes the text baseline, so the text sits in the strip that setBounds
        // left below barHeight.
        float h = bounds.bottom;
        x = x + leftMargin;
        float widthPerPattern = moduleWidth * 11; // 3 bars and 3 gaps
        // draw start pattern
        // draw pattern
        for(int i = 0; i < symbolCount; i++) {
            drawSymbol(canvas, x, y, symbols[i]);
            x = x + widthPerPattern;
        }
        drawStopBar(canvas, x, y);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, bounds.left + (bounds.width() - textBounds.width())/2, h, textPaint);
    }

    @Override
    public boolean isFixedLength() {
        return false;
    }

    @Override
    public void setBounds(Rect b) {
        // A null argument is ignored and the previous bounds and layout stay.
        if(b==null)
            return;
        bounds.set(b);
        float w = bounds.width();
        float h = bounds.height();
        // reserve space for one line of text
        moduleCount = symbolCount * 11 + 2;
        moduleWidth = w /(moduleCount + quietZone * 2);
        // The text is 8 modules high but capped at a quarter of the height. With moduleWidth 6.25
        // and height 100, 50 is capped to 25, leaving barHeight 75.
        textSize = moduleWidth * 8.0f;
        if (textSize > h / 4.0f)
            textSize = h / 4.0f;
        barHeight = h - textSize;
        textPaint.setTextSize(textSize);
        leftMargin = quietZone * moduleWidth;
        textPaint.setStrokeWidth(moduleWidth/2.0f);
    }

    @Override
    public boolean isValidCode(String str) {
        // Null and empty strings are accepted; setCode then encodes nothing.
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
        // Resets first, so an early return leaves empty text and no symbols. Null and empty input
        // return before setBounds, so the previous module width stays.
        text = "";
        symbolCount = 0;
        if (text_code == null)
            return;
        try {
            int i;
            int codeSet;
            int l;
            l = text_code.length();
            if(l <= 0) {
                return;
            }
            // default to codeset B
            codeSet = nextCodeSet(text_code, 0, 1);
            // set first symbol to startCode
            int startCode = startCodeFor(codeSet);
            symbols[symbolCount].set(startCode, codeSet);
            symbolCount++;
    
            i = 0;
            while(i < l) {
                int val;
                if (codeSet == 2) {
                    char ch1 = text_code.charAt(i);
                    // The index i + 1 is in range, because nextCodeSet keeps set C only while at
                    // least two digits remain.
                    char ch2 = text_code.charAt(i + 1);
                    val = findPairIndex(ch1, ch2);
                    // A pair or character with no match adds no symbol, but i still advances past
                    // it.
                    if (val >= 0) {
                        symbols[symbolCount].set(val, codeSet);
                        symbolCount++;
                    }
                    i += 2;
                } else {
                    val = indexOfChar(text_code.charAt(i));
                    if (val >= 0) {
                        symbols[symbolCount].set(val, codeSet);
                        symbolCount++;
                    }
                    i++;
                }
                // The code set is decided again after every symbol, so a switch can appear between
                // any two data symbols.
                int nextCode = nextCodeSet(text_code, i, codeSet);
                if (nextCode != codeSet) {
                    // add codeSet switch, tagged with the code set being left
                    val = codeSetToValue(nextCode);
                    // The switch is tagged with the old set so that text recovery yields "". 99
                    // tagged B reads setB "", and 100 tagged C reads setC "", whereas a C tag on
                    // 99 would put "99" into text.
                    symbols[symbolCount].set(val, codeSet);
                    symbolCount++;
                    codeSet = nextCode;
                }

                // Any remaining input is dropped. text is rebuilt from the encoded symbols, so
                // getCode reports the shortened string.
                if (symbolCount >= 30)
                    break;
            }

            // compute checksum 
            // a sum of values less STOP
            int checksum = computeChecksum();
            symbols[symbolCount].set(checksum, codeSet);
            symbolCount++;
            // set last symbol to the stop
            int stopIndex = getStopCode(codeSet);
            symbols[symbolCount].set(stopIndex, codeSet);
            symbolCount++;
                
        } catch(Throwable e) {
            // Any exception leaves no symbols. size then becomes -2 below, so text stays empty.
            symbolCount = 0;
        }
        int size = symbolCount;
        // do not include start, checksum and stop symbols
        size -= 2;
        StringBuilder sbuilder = new StringBuilder();
        for(int i = 1; i < size; i++) {
            String sym = getSymbolText(symbols[i]);
            if (sym != null)
                sbuilder.append(sym);
        }
        text = sbuilder.toString();
        // Recomputes the module width and text size, because symbolCount has changed.
        setBounds(bounds);
    }
    @Override
    public int getBarcodeType() {
        return 4;
    }
    /**
     * Weights each slot's value by its slot index, with the start counted once. For example, start
     * 104 and "A" (value 33) give 104 + 33 × 1 = 137, and 137 % 103 = 34.
     */
    protected int computeChecksum() {
        if (symbolCount <= 0)
            return 0;

        int sum = symbols[0].value;
        int size = symbolCount;
        for(int i = 1; i < size; i++) {
            sum = sum + symbols[i].value * i;
        }

        return sum % 103;
    }


}
