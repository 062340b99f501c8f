/*
 * Stand-in for China Telecom's egame pay SDK, which can't be had here. pay answers unpaid (failed)
 * unless a test's call to answerNextPay sets the next outcome; before init every pay fails.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.HashMap;

public class EgamePay {

	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAILED = 1;
	public static final int PAY_CANCEL = 2;

	public static boolean initialized;
	public static HashMap<String, String> lastPay;
	private static int nextOutcome = PAY_FAILED;

	public static void answerNextPay(int outcome) {
		nextOutcome = outcome;
	}

	public static void init(Activity activity) {
		initialized = true;
	}

	public static void pay(Activity activity, HashMap<String, String> params, EgamePayListener listener) {
		lastPay = params;
		int outcome = initialized ? nextOutcome : PAY_FAILED;
		nextOutcome = PAY_FAILED;
		if (outcome == PAY_SUCCESS) {
			listener.paySuccess(params);
		} else if (outcome == PAY_CANCEL) {
			listener.payCancel(params);
		} else {
			listener.payFailed(params, -1);
		}
	}
}
