package com.belsarix.barcodegeneratorapp;

/**
 * Receives what the views drawn inside another view (such as the menu marker) report to their
 * host.
 */
public interface ViewCallbackListener {
	void onSettingChanged(int setting);
	void onMenuKey(int id);
	void refreshView();
	void redraw();
}
