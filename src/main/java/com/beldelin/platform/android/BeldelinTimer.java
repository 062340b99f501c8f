/*
 * Reports a completed payment to the platform's purchase.php with the current user and product id.
 * The listener gets the platform's code and message on the main thread, or code -1 when the
 * platform can't be reached.
 */
package com.beldelin.platform.android;

import android.os.Bundle;

import org.json.JSONObject;

public class BeldelinTimer {

	/** Reports a finished payment to the platform; its answer goes to the listener. */
	public static void platFormPurchase(String type, String item, String price, String orderId, String token,
			final Beldelin.PurchaseListener listener) {
		Bundle params = new Bundle();
		params.putString("type", type);
		params.putString("item", item);
		params.putString("price", price);
		params.putString("order_id", orderId);
		params.putString("token", token);
		// "" when nobody is logged in, since getUserId gives that.
		params.putString("user_id", Beldelin.getUserId());
		params.putString("product_id", Beldelin.PRODUCT_ID);
		Beldelin.callPlatform("purchase.php", params, new Beldelin.PlatformCallback() {
			public void onComplete(int code, String msg, JSONObject data) {
				listener.onComplete(code, msg);
			}
		});
	}
}
