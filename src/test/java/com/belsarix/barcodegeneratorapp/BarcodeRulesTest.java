/*
 * Checks, through the label dialog's preview view, how each barcode type number turns entered text
 * into its code and which text it accepts, building a fresh view for every case.
 */
package com.belsarix.barcodegeneratorapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules under the label dialog's barcode field, through its preview view.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeRulesTest {

	static BarcodeGeneratorView preview(int type) {
		BarcodeGeneratorView view = new BarcodeGeneratorView(RuntimeEnvironment.getApplication());
		view.setType(type);
		return view;
	}

	@Test
	public void checkDigitOfEachType() {
		// Rows are type, entry and expected code. The four type 3 rows reach each branch of
		// UpcERenderer.fillChecksumDigits, chosen by the seventh digit 0, 3, 4 or 7. For 0123450
		// the places are 0,1,2,0,0,0,0,0,3,4,5, weighing 3×10+5 = 35, so the check digit is 5.
		String[][] cases = {
				{ "0", "590123412345", "5901234123457" },
				{ "1", "5512345", "55123457" },
				{ "2", "03600029145", "036000291452" },
				// UPC-E, one case for each way its digits expand to UPC-A.
				{ "3", "1234567", "12345670" },
				{ "3", "0123450", "01234505" },
				{ "3", "0123453", "01234531" },
				{ "3", "1123454", "11234540" },
				{ "4", "Tea 42", "Tea 42" },
				{ "5", "abc-1", "ABC-1" },
				// "*" is only the start and stop character.
				{ "5", "a*b", "AB" },
				{ "6", "12345", "12345" } };
		for (String[] c : cases) {
			BarcodeGeneratorView view = preview(Integer.parseInt(c[0]));
			view.applyCode(c[1]);
			// The entry is the failure message, so a failing assertion names its row.
			assertEquals(c[1], c[2], view.getBarcodeString());
		}
	}

	@Test
	public void interleaved2Of5PadsAnOddCountWithALeadingZero() {
		BarcodeGeneratorView view = preview(6);
		view.applyCode("12345");
		// The leading zero shows only in the renderer's private displayText, read by reflection;
		// getBarcodeString keeps 12345 as the table above expects.
		Object renderer = ReflectionHelpers.getField(view.drawer, "renderer");
		assertEquals("012345", ReflectionHelpers.getField(renderer, "displayText"));
	}

	@Test
	public void fullLengthCodeWithAWrongCheckDigitIsCorrected() {
		BarcodeGeneratorView view = preview(0);
		// A wrong check digit makes applyCode return false while codeText holds the corrected
		// code, which then returns true.
		assertEquals(false, view.applyCode("4006381333930"));
		assertEquals("4006381333931", view.codeText);
		assertEquals(true, view.applyCode("4006381333931"));
	}

	@Test
	public void validationOfEachType() {
		// Columns: type, then whether "", "123", "12a", "-5", "abc" and 14 digits are accepted.
		String[] inputs = { "", "123", "12a", "-5", "abc", "12345678901234" };
		// Row index is the type number. Row 3 follows UpcERenderer.isValidCode: 12a fails to
		// parse, -5 fails the first-character test, and 14 digits exceed eight.
		boolean[][] accepted = {
				{ true, true, false, false, false, false },
				{ true, true, false, false, false, false },
				{ true, true, false, false, false, false },
				{ true, true, false, false, false, false },
				{ true, true, true, true, true, true },
				{ true, true, true, true, true, true },
				{ true, true, false, false, false, true } };
		for (int type = 0; type < accepted.length; type++) {
			BarcodeGeneratorView view = preview(type);
			for (int i = 0; i < inputs.length; i++) {
				assertEquals(type + ":" + inputs[i], accepted[type][i], view.isTextValid(inputs[i]));
			}
		}
		// UPC-E starts with number system 0 or 1.
		assertEquals(false, preview(3).isTextValid("2123"));
		// Type 5 refuses @ and a typed *, though applyCode is expected to drop the * from a*b
		// above.
		assertEquals(false, preview(5).isTextValid("a@b"));
		assertEquals(false, preview(5).isTextValid("a*b"));
	}
}
