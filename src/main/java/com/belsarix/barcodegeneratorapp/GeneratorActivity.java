package com.belsarix.barcodegeneratorapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.belsarix.barcodegenerator.R;

import stubs.billing.BillingService;

/**
 * The launcher activity: shows the label sheet and runs what its menu asks for.
 */
public class GeneratorActivity extends ComponentActivity {

	/**
	 * The paid unlock as the billing service reports it. price is null while no price is known.
	 */
	public static class ProductInfo {
		public String price = null;
		public boolean purchased = false;
	}

	public ProductInfo _productInfo = new ProductInfo();
	private BillingService billing = new BillingService();
	private BarcodeLabelsView labelsView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generator);
		labelsView = findViewById(R.id.labels);
		labelsView.setActivity(this);
		labelsView.loadLabels(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		_productInfo.price = billing.getPrice();
		_productInfo.purchased = billing.isPurchased();
	}

	@Override
	protected void onPause() {
		super.onPause();
		labelsView.saveLabels(this);
	}

	public void showAbout() {
		new AboutDialog(this).show();
	}

	public void showPurchaseDialog() {
		new GoProDialog(this).show();
	}

	public void startPurchase() {
		billing.purchase(this, purchased -> _productInfo.purchased = purchased);
	}

	public void openWebsite() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
	}
}
