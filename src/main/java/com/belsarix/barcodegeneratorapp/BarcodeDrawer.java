/*
 * Wraps one swappable barcode renderer behind a small API: it picks the symbology by a number from
 * 0 to 6, keeps a bounds rectangle, and passes code text, validation, length queries and drawing
 * on to the current renderer. Most calls catch any Throwable and fall back to a default (0, "",
 * true, or doing nothing), so callers get no exception from them. The bounds rectangle belongs to
 * this object and is handed to each new renderer, so a type change keeps the last layout.
 */
package com.belsarix.barcodegeneratorapp;

import android.graphics.Canvas;
import android.graphics.Rect;

public class BarcodeDrawer {
    /**
     * setBounds copies values into this instance instead of replacing it, so every renderer
     * receives the same rectangle; it stays empty until setBounds is first called.
     */
    private Rect bounds = new Rect();
    private BarcodeRenderer renderer = new Ean13Renderer();
    /**
     * Index that getBarcodeTypeString turns into a name; only setBarcodeType changes it, always
     * together with the renderer.
     */
    private int barcodeType = 0;

    public void draw(Canvas canvas) {
        try {
            if (renderer == null) return;
            renderer.draw(canvas);
        } catch (Throwable t) {
        }
    }

    /**
     * Returns the renderer's code length, or 0 when there is no renderer or it throws.
     */
    public int getBarcodeTextLen() {
        try {
            if (renderer == null) return 0;
            return renderer.getCodeLength();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns the renderer's type number, with the same 0 fallback.
     */
    public int getBarcodeType() {
        try {
            if (renderer == null) return 0;
            return renderer.getBarcodeType();
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * The name comes from the stored index, not from the renderer; for example, after
     * setBarcodeType(3) it returns "UPCE". If no case matches, the final return gives "EAN13".
     */
    public String getBarcodeTypeString() {
        try {
            switch (barcodeType) {
                case 0:
                    return "EAN13";
                case 1:
                    return "EAN8";
                case 2:
                    return "UPCA";
                case 3:
                    return "UPCE";
                case 4:
                    return "CODE128";
                case 5:
                    return "CODE39";
                case 6:
                    return "INTERLEAVED2of5";
            }
        } catch (Throwable t) {
        }
        return "EAN13";
    }

    public String getCodeString() {
        try {
            if (renderer == null) return "";
            return renderer.getCode();
        } catch (Throwable t) {
            return "";
        }
    }

    public boolean isFixedLenCode() {
        if (renderer == null) return true;
        return renderer.isFixedLength();
    }

    public boolean isTextValid(String code) {
        try {
            if (renderer == null) return true;
            return renderer.isValidCode(code);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Only the values 0 through 6 swap the renderer; any other value returns from the default
     * branch and leaves the index, the renderer and its bounds unchanged. Each valid value creates
     * a fresh renderer, so the code set earlier is not carried over.
     */
    public void setBarcodeType(int type) {
        try {
            switch (type) {
                case 0: {
                    barcodeType = type;
                    renderer = new Ean13Renderer();
                }
                break;
                case 1: {
                    barcodeType = type;
                    renderer = new Ean8Renderer();
                }
                break;
                case 2: {
                    barcodeType = type;
                    renderer = new UpcARenderer();
                }
                break;
                case 3: {
                    barcodeType = type;
                    renderer = new UpcERenderer();
                }
                break;
                case 4: {
                    barcodeType = type;
                    renderer = new Code128Renderer();
                }
                break;
                case 5: {
                    barcodeType = type;
                    renderer = new Code39Renderer();
                }
                break;
                case 6: {
                    barcodeType = type;
                    renderer = new Interleaved2Of5Renderer();
                }
                break;
                default:
                    return;
            }
            // The new renderer needs the current bounds, or it would have no layout until the next
            // setBounds call.
            renderer.setBounds(bounds);
        } catch (Throwable t) {
        }
    }

    public void setBounds(Rect bounds) {
        if (bounds == null) return;
        try {
            // Copies the values into the owned rectangle, so later changes to the caller's Rect do
            // not move the barcode.
            this.bounds.set(bounds);
            renderer.setBounds(this.bounds);
        } catch (Throwable t) {
        }
    }

    /**
     * Any exception from the renderer is dropped, so callers read the accepted text back through
     * getCodeString.
     */
    public void setCode(String code) {
        try {
            if (renderer == null) return;
            renderer.setCode(code);
        } catch (Throwable t) {
        }
    }
}
