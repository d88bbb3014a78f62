/*
 * Runs each action of the menu behind the sheet's marker and checks its outcome: PDF export and
 * its failures, layout changes, clearing, the about and website items, and the paid unlock.
 * fillLabel gives a label content through its dialog where a test needs it. The row constants hold
 * only while the unlock row shows, since a purchase removes it and shifts the rest.
 */
package com.belsarix.barcodegeneratorapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.belsarix.barcodegenerator.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import stubs.billing.BillingService;
import stubs.host.ShadowPdfDocument;

public class MenuJobsTest extends SheetTestBase {
	// Menu rows while the unlock item shows.
	static final int UNLOCK = 0, PDF = 1, LAYOUT = 2, CLEAR = 3, ABOUT = 4, MORE = 5;

	/**
	 * colourCell is 0 to 2 and taps the centre of that LabelColorView cell; price and company are
	 * fixed.
	 */
	void fillLabel(int index, String name, int colourCell) {
		AlertDialog dialog = tapLabel(index);
		((EditText)dialog.findViewById(R.id.name)).setText(name);
		((EditText)dialog.findViewById(R.id.price)).setText("2.50");
		((EditText)dialog.findViewById(R.id.company)).setText("Shop");
		LabelColorView colours = (LabelColorView)dialog.findViewById(R.id.labelcolor);
		int cell = Math.min(colours.getWidth() / 3, colours.getHeight());
		tap(colours, cell * colourCell + cell / 2, colours.getHeight() / 2);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	File exported() {
		return new File(activity.getExternalFilesDir(null), "labels.pdf");
	}

	@Test
	public void markerOpensTheMenuAndATapOutsideOrOnTheMarkerHidesIt() {
		tapMarker();
		assertTrue(sheet.menuOpen);
		assertEquals(6, sheet.actionMenu.getVisibleItemCount());
		// A tap near the bottom left, away from the menu, closes it and must not reach a label and
		// open its dialog.
		tap(sheet, 20, sheet.getHeight() - 20);
		assertFalse(sheet.menuOpen);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second tap on the marker closes the menu it just opened.
		tapMarker();
		tapMarker();
		assertFalse(sheet.menuOpen);
	}

	@Test
	public void exportWritesTheLabelsToAPdfAndOpensIt() throws Exception {
		fillLabel(0, "Milk", 2);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menuItem(PDF);

		File file = exported();
		// The file goes to the media scanner and then to a viewer through a content URI of the
		// app's provider.
		assertEquals(file.getAbsolutePath(), ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("com.belsarix.barcodegenerator.provider", view.getData().getAuthority());
		try (PDDocument pdf = Loader.loadPDF(file)) {
			assertEquals(1, pdf.getNumberOfPages());
			PDPage page = pdf.getPage(0);
			// One page of 595 by 842 points, the A4 size.
			assertEquals(595, page.getMediaBox().getWidth(), 0.1);
			assertEquals(842, page.getMediaBox().getHeight(), 0.1);
			// The first label, in its red background, near the page's top left corner.
			BufferedImage image = new PDFRenderer(pdf).renderImage(0);
			// The pixel at 20,20 must be the red that colour cell 2 gave label 0.
			assertEquals(0xB3172A, image.getRGB(20, 20) & 0xFFFFFF);
		}
		assertFalse(sheet.menuOpen);
	}

	@Test
	public void exportFailsWithoutStorageAndWarnsWithoutAViewer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menuItem(PDF);
		// Unmounted storage stops the export before any file exists and shows Error.
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertFalse(exported().exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// nothing resolves, so the file is written yet the app warns that no viewer exists.
		shadowOf(activity.getApplication()).checkActivities(true);
		menuItem(PDF);
		assertTrue(exported().exists());
		assertEquals("No app to open PDF", ShadowToast.getTextOfLatestToast());
	}

	/** Storage that fills up while the PDF is written. */
	@Implements(PdfDocument.class)
	public static class ShadowFullStoragePdfDocument extends ShadowPdfDocument {
		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			// Writes the PDF header, then fails as a full disk would, leaving a partial file.
			out.write("%PDF-".getBytes());
			throw new IOException("No space left on device");
		}
	}

	@Test
	@Config(shadows = ShadowFullStoragePdfDocument.class)
	public void exportReportsAWriteThatFails() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menuItem(PDF);
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// A failed write shows Error and starts no viewer.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void changeLayoutCyclesThroughTheThreeGrids() {
		int width = label(0).getBounds().width();
		menuItem(LAYOUT);
		// The first change gives layoutMode 0 with narrower labels, the next 1, and the third 0
		// again at the starting width.
		assertEquals(0, sheet.layoutMode);
		assertTrue(label(0).getBounds().width() < width);
		menuItem(LAYOUT);
		assertEquals(1, sheet.layoutMode);
		// In mode 1 the 24th label must end less than width × 782 / 505 below the first label's
		// top.
		assertTrue(label(23).getBottom() < label(0).getBounds().top + sheet.getWidth() * 782 / 505);
		menuItem(LAYOUT);
		assertEquals(0, sheet.layoutMode);
		assertEquals(width, label(0).getBounds().width());
	}

	@Test
	public void clearEmptiesEveryLabel() {
		fillLabel(0, "Milk", 1);
		fillLabel(1, "Tea", 0);
		menuItem(CLEAR);
		// Clearing empties both labels but keeps company and colour; label 0 had cell 1.
		for (int i = 0; i < 2; i++) {
			assertTrue(label(i).isEmpty());
			assertEquals("Shop", label(i).getCompany());
		}
		assertEquals(0xFFF3B848, label(0).getColor());
	}

	@Test
	public void aboutShowsBothTexts() {
		menuItem(ABOUT);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutDialog);
		assertTrue(about.isShowing());
		// The first text must contain the app's title; the second only needs content.
		assertTrue(((TextView)about.findViewById(R.id.info_text1)).getText().toString().contains("Barcode Labels"));
		assertTrue(((TextView)about.findViewById(R.id.info_text2)).getText().length() > 0);
	}

	@Test
	public void moreOpensTheWebsite() {
		menuItem(MORE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.website), intent.getDataString());
	}

	@Test
	public void unlockOffersThePurchaseWhichStaysUnpaidUntilTheStoreSaysSo() {
		menuItem(UNLOCK);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer instanceof GoProDialog);
		for (int id : new int[] { R.id.proinfo_text0, R.id.proinfo_text1, R.id.proinfo_text2 }) {
			assertTrue(((TextView)offer.findViewById(id)).getText().length() > 0);
		}
		// With no price known, the price text is empty.
		assertEquals("", ((TextView)offer.findViewById(R.id.pricetext)).getText().toString());
		// Buy closes the dialog; while the billing stub reports no purchase, startPurchase's
		// callback leaves purchased false and the menu keeps six rows.
		offer.findViewById(R.id.buybtn).performClick();
		assertFalse(offer.isShowing());
		assertFalse(activity._productInfo.purchased);
		tapMarker();
		assertEquals(6, sheet.actionMenu.getVisibleItemCount());
		tapMarker();

		// Once the stub reports a purchase, the callback sets _productInfo.purchased and the
		// unlock row disappears, leaving five.
		BillingService.setPurchased(true);
		menuItem(UNLOCK);
		ShadowDialog.getLatestDialog().findViewById(R.id.buybtn).performClick();
		assertTrue(activity._productInfo.purchased);
		tapMarker();
		assertEquals(5, sheet.actionMenu.getVisibleItemCount());
	}

	@Test
	@Config(qualifiers = "w400dp-h240dp-land")
	public void aMenuTallerThanItsPlaceScrollsOnlyOverTheItemsItShows() {
		tapMarker();
		// On this short landscape screen six rows overflow, so the menu scrolls by more than one
		// row.
		int sixItems = sheet.actionMenu.maxScroll;
		assertTrue(sixItems > sheet.actionMenu.itemHeight);
		tapMarker();
		BillingService.setPurchased(true);
		menuItem(UNLOCK);
		ShadowDialog.getLatestDialog().findViewById(R.id.buybtn).performClick();
		tapMarker();
		assertEquals(5, sheet.actionMenu.getVisibleItemCount());
		// Hiding the unlock row shrinks the scroll range by exactly one item height, so it covers
		// only shown rows.
		assertEquals(sixItems - sheet.actionMenu.itemHeight, sheet.actionMenu.maxScroll);
	}
}
