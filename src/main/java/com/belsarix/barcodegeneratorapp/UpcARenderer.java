/*
 * Handles a 12-digit code by prefixing a zero and delegating to the 13-digit renderer, so no
 * leading digit text is drawn; getCode strips that zero again.
 */
package com.belsarix.barcodegeneratorapp;

public class UpcARenderer extends Ean13Renderer {
    @Override
    public int getCodeLength() {
        return 12;
    }

    @Override
    public boolean isValidCode(String code) {
        // Prefixing the zero turns the parent's 13-character limit into a 12-character limit.
        code = (code == null) ? "" : code;
        code = "0" + code;
        return super.isValidCode(code);
    }

    @Override
    public String getCode() {
        String code = super.getCode();
        return code.isEmpty() ? code : code.substring(1);
    }


    @Override
    public void setCode(String code) {
        code = (code == null) ? "" : code;
        code = "0" + code;
        super.setCode(code);
    }

    @Override
    public int getBarcodeType() {
        return 2;
    }
}
