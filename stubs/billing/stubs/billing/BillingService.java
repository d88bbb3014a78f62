package stubs.billing;

import android.app.Activity;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. It always answers
 * unpaid: no price is known and a purchase does not go through. Only a test's own call to
 * setPrice or setPurchased changes what it answers.
 */
public class BillingService {

	public interface PurchaseListener {
		void onPurchaseResult(boolean purchased);
	}

	private static String price = null;
	private static boolean purchased = false;

	/** For tests only. */
	public static void setPrice(String testPrice) {
		price = testPrice;
	}

	/** For tests only. */
	public static void setPurchased(boolean testPurchased) {
		purchased = testPurchased;
	}

	public String getPrice() {
		return price;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/**
	 * The store's purchase screen is not shown; the listener gets the current state at once.
	 */
	public void purchase(Activity activity, PurchaseListener listener) {
		listener.onPurchaseResult(purchased);
	}
}
