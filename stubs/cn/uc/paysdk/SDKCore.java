/*
 * Stand-in for the UC pay SDK, which can't be had here. pay answers unpaid (an error) unless a
 * test's call to answerNextPayPaid makes the next one paid; a paid order reaches the pay's listener
 * and UCGameSdk's pay callback. Before registerEnvironment every pay fails.
 */
package cn.uc.paysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKCore {

	public static Application application;
	public static Bundle lastPay;
	private static boolean nextPaid;

	public static void answerNextPayPaid() {
		nextPaid = true;
	}

	public static void registerEnvironment(Application app) {
		application = app;
	}

	public static void pay(Activity activity, Intent intent, SDKCallbackListener listener) throws JSONException {
		lastPay = intent.getExtras();
		boolean paid = nextPaid && application != null;
		nextPaid = false;
		if (!paid) {
			listener.onErrorResponse(new SDKError(application == null ? "environment not registered" : "支付取消"));
			return;
		}
		JSONObject data = new JSONObject();
		data.put("ORDER_STATUS", "00");
		data.put("ORDER_AMOUNT", lastPay.getString("order_amount"));
		data.put("CP_ORDER_ID", lastPay.getString("cp_order_id", ""));
		data.put("ATTACH_INFO", lastPay.getString("attach_info", ""));
		Response response = new Response(Response.LISTENER_TYPE_PAY, data.toString());
		listener.onSuccessful(Response.LISTENER_TYPE_PAY, response);
		UCGameSdk.defaultSdk().payResult(response);
	}
}
