/*
 * Stand-in for China Unicom's pay SDK (dcLoader), which can't be had here. Pays answer unpaid
 * (failed) unless a test's call to answerNextPay sets the next flag; before initSDK every pay fails.
 */
package com.unicom.dcLoader;

import android.app.Activity;
import android.app.Application;

public class Utils {

	public interface UnipayPayResultListener {
		void PayResult(String paycode, int flag, int flag2, String description);
	}

	public static final int SUCCESS_SMS = 1;
	public static final int FAILED = 2;
	public static final int CANCEL = 3;

	private static final Utils instance = new Utils();

	public Application application;
	public Activity resumed;
	public String lastPaycode;
	public String lastMonthType;
	public String lastOrderId;
	private int nextFlag = FAILED;

	public static Utils getInstances() {
		return instance;
	}

	public void answerNextPay(int flag) {
		nextFlag = flag;
	}

	public void initSDK(Application application, UnipayPayResultListener listener) {
		this.application = application;
	}

	public void onResume(Activity activity) {
		resumed = activity;
	}

	public void onPause(Activity activity) {
		if (resumed == activity) {
			resumed = null;
		}
	}

	public void pay(Activity activity, String paycode, UnipayPayResultListener listener) {
		payOnline(activity, paycode, null, null, listener);
	}

	public void payOnline(Activity activity, String paycode, String monthType, String orderId,
			UnipayPayResultListener listener) {
		lastPaycode = paycode;
		lastMonthType = monthType;
		lastOrderId = orderId;
		int flag = application == null ? FAILED : nextFlag;
		nextFlag = FAILED;
		listener.PayResult(paycode, flag, 0, flag == SUCCESS_SMS ? "" : "unpaid");
	}
}
