/*
 * Base for Robolectric tests that starts GeneratorActivity before each test, clears the static
 * billing state afterwards, and drives the label sheet with synthetic touch events. Gesture
 * helpers idle the main looper after the last event, so posted work and any dialog exist before
 * the test checks them. Private sheet state such as the labels array and scroll offset is read by
 * reflection.
 */
package com.belsarix.barcodegeneratorapp;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.belsarix.barcodegenerator.R;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.billing.BillingService;

/**
 * Launches GeneratorActivity and drives its label sheet with touches, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SheetTestBase {
	protected ActivityController<GeneratorActivity> controller;
	protected GeneratorActivity activity;
	protected BarcodeLabelsView sheet;

	@Before
	public void launch() {
		// FileProvider keeps its roots in a static cache, and each test has new folders.
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
		// setup() takes the activity through creation to resumed and visible, so the sheet is laid
		// out before any tap.
		controller = Robolectric.buildActivity(GeneratorActivity.class).setup();
		activity = controller.get();
		sheet = (BarcodeLabelsView)activity.findViewById(R.id.labels);
	}

	@After
	public void resetBilling() {
		// BillingService keeps its price and purchase flag in static fields, so a value one test
		// sets would carry into the next unless reset here.
		BillingService.setPrice(null);
		BillingService.setPurchased(false);
	}

	static void touch(View view, int action, float x, float y, long time) {
		// Down time is 0 and meta state 0; only the event time changes between calls.
		MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, x, y, time);
		touch(view, MotionEvent.ACTION_UP, x, y, time + 40);
		ShadowLooper.idleMainLooper();
	}

	/** Drags the sheet from y0 to y1 in five moves, 10 ms apart, and lets go. */
	void drag(float x, float y0, float y1) {
		long time = SystemClock.uptimeMillis();
		touch(sheet, MotionEvent.ACTION_DOWN, x, y0, time);
		// With y0 = 100 and y1 = 600, the moves land at 200, 300, 400, 500 and 600 at 10 to 50 ms,
		// and the release comes at 60 ms.
		for (int i = 1; i <= 5; i++) touch(sheet, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, time + i * 10);
		touch(sheet, MotionEvent.ACTION_UP, x, y1, time + 60);
		ShadowLooper.idleMainLooper();
	}

	LabelDrawer label(int index) {
		LabelDrawer[] labels = ReflectionHelpers.getField(sheet, "labels");
		return labels[index];
	}

	int scrollOffset() {
		return ReflectionHelpers.getField(sheet, "scrollOffset");
	}

	/** Taps the label and returns the dialog that opened, or null. */
	AlertDialog tapLabel(int index) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		Rect bounds = label(index).getBounds();
		// Label bounds are in sheet content coordinates, so the scroll is subtracted: a centre at
		// y 900 with offset 300 is tapped at 600.
		tap(sheet, bounds.centerX(), bounds.centerY() - scrollOffset());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// If no new dialog opened, the latest one is still the same object, which is read as no
		// dialog.
		return dialog == before ? null : dialog;
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	void tapMarker() {
		Rect marker = sheet.menuIcon.bounds;
		tap(sheet, marker.centerX(), marker.centerY());
	}

	/** Opens the menu and taps its item at the given row. */
	void menuItem(int row) {
		tapMarker();
		Rect menu = sheet.actionMenu.bounds;
		int height = sheet.actionMenu.itemHeight;
		// Aims at the middle of the row: with top 100 and itemHeight 48, row 2 is tapped at 100 +
		// 96 + 24 = 220.
		tap(sheet, menu.centerX(), menu.top + height * row + height / 2);
	}

	int pixel(View view, int x, int y) {
		// The view must already have a non-zero size, since createBitmap rejects a zero width or
		// height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}
}
