/*
 * Drives the label sheet as a user would: tapping a label opens an edit dialog whose fields, type
 * spinner and colour cells decide what the label stores on OK. Other cases cover drags, scrolling,
 * persistence into a new activity and drawing a cleared label, each read back from the label, the
 * preview or drawn pixels.
 */
package com.belsarix.barcodegeneratorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsarix.barcodegenerator.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class LabelJobsTest extends SheetTestBase {

	static EditText field(AlertDialog dialog, int id) {
		return (EditText)dialog.findViewById(id);
	}

	/**
	 * Idling the main looper runs the spinner's queued selection callback, so the type has
	 * switched before the next step types text.
	 */
	static void chooseType(AlertDialog dialog, int position) {
		((Spinner)dialog.findViewById(R.id.type)).setSelection(position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void editLabelStoresOnOkPrefillsTheNextAndCancelKeeps() {
		AlertDialog dialog = tapLabel(0);
		assertEquals("Edit Label", shadowOf(dialog).getTitle().toString());
		field(dialog, R.id.name).setText("Milk");
		field(dialog, R.id.price).setText("1.99");
		field(dialog, R.id.company).setText("Dairy Co");
		// Twelve digits with no check digit; label 0 must store the completed thirteen-digit code
		// under type 0.
		field(dialog, R.id.barcodeText).setText("400638133393");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		LabelDrawer milk = label(0);
		assertEquals("Milk", milk.productName());
		assertEquals("1.99", milk.price());
		assertEquals("Dairy Co", milk.getCompany());
		assertEquals("4006381333931", milk.barcode());
		assertEquals(0, milk.barcodeType());

		// Label 3 was never filled, yet its dialog opens with the values just saved, and Cancel
		// must leave it empty despite the edited name.
		dialog = tapLabel(3);
		assertEquals("Milk", field(dialog, R.id.name).getText().toString());
		assertEquals("4006381333931", field(dialog, R.id.barcodeText).getText().toString());
		field(dialog, R.id.name).setText("Bread");
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(label(3).isEmpty());
	}

	@Test
	public void dragStartingOnALabelOpensNothing() {
		Rect bounds = label(2).getBounds();
		// The gesture starts on a label centre but moves 60 px, and no dialog may open.
		drag(bounds.centerX(), bounds.centerY(), bounds.centerY() - 60);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eachTypeComputesItsCodeAndTheLabelKeepsTheType() {
		// One row per label 0 to 3. For 0425261 the seventh digit 1 picks UpcERenderer's first
		// layout: places 0,4,2,1,0,0,0,0,5,2,6 weigh 3×13+7 = 46, so the check digit is 4.
		String[][] cases = {
				{ "1", "9638507", "96385074" },
				{ "3", "1234567", "12345670" },
				{ "3", "0425261", "04252614" },
				{ "5", "abc-1", "ABC-1" } };
		for (int i = 0; i < cases.length; i++) {
			int type = Integer.parseInt(cases[i][0]);
			AlertDialog dialog = tapLabel(i);
			chooseType(dialog, type);
			field(dialog, R.id.barcodeText).setText(cases[i][1]);
			BarcodeGeneratorView preview = (BarcodeGeneratorView)dialog.findViewById(R.id.barcodeGenerator);
			assertEquals(type, preview.drawer.getBarcodeType());
			press(dialog, AlertDialog.BUTTON_POSITIVE);
			assertEquals(cases[i][2], label(i).barcode());
			assertEquals(type, label(i).barcodeType());
			// Besides the stored type number, the label's own drawer, read by reflection, must use
			// the same type.
			assertEquals(type, ((BarcodeDrawer)ReflectionHelpers.getField(label(i), "barcodeDrawer")).getBarcodeType());
		}
		// Reopening label 1 restores the spinner to type 3 and the completed code.
		AlertDialog dialog = tapLabel(1);
		assertEquals(3, ((Spinner)dialog.findViewById(R.id.type)).getSelectedItemPosition());
		assertEquals("12345670", field(dialog, R.id.barcodeText).getText().toString());
	}

	@Test
	public void barcodeTextIsCheckedAsItIsTyped() {
		AlertDialog dialog = tapLabel(0);
		EditText barcode = field(dialog, R.id.barcodeText);
		barcode.setText("123");
		// Text the current type rejects is refused, so the field keeps its last accepted text.
		barcode.setText("12a");
		assertEquals("123", barcode.getText().toString());
		barcode.setText("");
		assertEquals("", barcode.getText().toString());
		chooseType(dialog, 1);
		barcode.setText("1234567");
		// Nine digits are more than type 1 takes, leaving the seven already typed.
		barcode.setText("123456789");
		assertEquals("1234567", barcode.getText().toString());
		chooseType(dialog, 4);
		barcode.setText("Tea 42");
		assertEquals("Tea 42", barcode.getText().toString());
	}

	@Test
	public void colourCellSetsTheLabelBackground() {
		AlertDialog dialog = tapLabel(0);
		field(dialog, R.id.name).setText("Tea");
		LabelColorView colours = (LabelColorView)dialog.findViewById(R.id.labelcolor);
		// Three cells, one per LabelColorView colour, each a third of the width but no taller than
		// the view; x at 2.5 cells taps the third, red one.
		int cell = Math.min(colours.getWidth() / 3, colours.getHeight());
		tap(colours, cell * 2 + cell / 2, colours.getHeight() / 2);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0xFFB3172A, label(0).getColor());
		Rect bounds = label(0).getBounds();
		// A pixel 3 px inside the label's corner must show the background colour on the drawn
		// sheet.
		assertEquals(0xFFB3172A, pixel(sheet, bounds.left + 3, bounds.top + 3));

		dialog = tapLabel(0);
		colours = (LabelColorView)dialog.findViewById(R.id.labelcolor);
		// The dialog presets the colour view from the saved colour, and a tap on the middle cell
		// switches it.
		assertEquals(0xFFB3172A, colours.getColor());
		tap(colours, cell + cell / 2, colours.getHeight() / 2);
		assertEquals(0xFFF3B848, colours.getColor());
	}

	@Test
	public void theAlternateLayoutDrawsNoBarcodeOnceItIsCleared() {
		LabelDrawer label = new LabelDrawer();
		label.setBounds(new Rect(0, 0, 300, 200));
		label.setColor(0xFFB3172A);
		label.setBarcode("4006381333931", 0);
		// clear drops the barcode but keeps the colour, so the centre pixel must show plain
		// background.
		label.clear();
		label.setProductName("Tea");
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		label.draw(new Canvas(bitmap), 0, LabelDrawer.LAYOUT_ALTERNATE);
		assertEquals(0xFFB3172A, bitmap.getPixel(150, 100));
	}

	@Test
	public void labelsPersistWhenTheActivityIsCreatedAgain() {
		AlertDialog dialog = tapLabel(1);
		field(dialog, R.id.name).setText("Soap");
		chooseType(dialog, 4);
		field(dialog, R.id.barcodeText).setText("S-100");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// Pausing runs GeneratorActivity.onPause, which saves the labels that the new launch loads
		// in onCreate.
		controller.pause().stop().destroy();

		launch();
		assertEquals("Soap", label(1).productName());
		assertEquals("S-100", label(1).barcode());
		assertEquals(4, label(1).barcodeType());
		assertNull(label(0).productName());
	}

	@Test
	@Config(qualifiers = "land")
	public void dragScrollsWithinLimitsAndAFlingContinues() throws Exception {
		int max = sheet.maxScroll;
		assertTrue(max > 200);
		// Dragging from y 250 to 150 scrolls exactly 100 px; the loop then steps the clock by 100
		// ms, with a short real sleep, until the fling moves further or 20 rounds pass.
		drag(80, 250, 150);
		assertEquals(100, scrollOffset());
		for (int i = 0; i < 20 && scrollOffset() == 100; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		assertTrue(scrollOffset() > 100);
		// A 280 px drag down clamps at 0, and two 300 px drags up clamp at maxScroll.
		drag(80, 20, 300);
		assertEquals(0, scrollOffset());
		drag(80, 300, 0);
		drag(80, 300, 0);
		assertEquals(max, scrollOffset());
	}
}
