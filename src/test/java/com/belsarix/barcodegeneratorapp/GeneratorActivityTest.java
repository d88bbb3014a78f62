/*
 * Launches GeneratorActivity through the full Robolectric lifecycle and checks that its content is
 * a laid-out label sheet tied to the activity.
 */
package com.belsarix.barcodegeneratorapp;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneratorActivityTest {
	@Test
	public void launchShowsTheLabelSheet() {
		GeneratorActivity activity = Robolectric.buildActivity(GeneratorActivity.class).setup().get();
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof BarcodeLabelsView);
		BarcodeLabelsView sheet = (BarcodeLabelsView)content.getChildAt(0);
		// onCreate hands the activity to the sheet with setActivity before loading labels.
		assertSame(activity, sheet.getActivity());
		assertTrue(sheet.getWidth() > 0 && sheet.getHeight() > 0);
	}
}
