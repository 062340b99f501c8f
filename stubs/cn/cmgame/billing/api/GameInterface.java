/*
 * Stand-in for China Mobile's game base billing SDK (cmgame), which can't be had here. It answers
 * unpaid: doBilling reports a failure unless a test's call to answerNextBilling sets the next result.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class GameInterface {

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static final int BILLING_RESULT_SUCCESS = 1;
	public static final int BILLING_RESULT_FAILED = 2;
	public static final int BILLING_RESULT_CANCELLED = 3;

	public static boolean initialized;
	public static String gameName;
	public static String provider;
	public static String serviceTel;
	public static String lastBillingIndex;
	public static String lastCpParam;
	private static int nextResult = BILLING_RESULT_FAILED;

	public static void answerNextBilling(int resultCode) {
		nextResult = resultCode;
	}

	public static void initializeApp(Activity activity) {
		initializeApp(activity, null, null, null, null, null);
	}

	/**
	 * The contact and extra arguments are ignored.
	 */
	public static void initializeApp(Activity activity, String gameName, String provider, String serviceTel,
			String contact, String extra) {
		GameInterface.gameName = gameName;
		GameInterface.provider = provider;
		GameInterface.serviceTel = serviceTel;
		initialized = true;
	}

	/**
	 * The useSms and isRepeated arguments are ignored.
	 */
	public static void doBilling(Activity activity, boolean useSms, boolean isRepeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		lastBillingIndex = billingIndex;
		lastCpParam = cpParam;
		int result = initialized ? nextResult : BILLING_RESULT_FAILED;
		// A result set by answerNextBilling covers only this one call, and later calls fail again.
		nextResult = BILLING_RESULT_FAILED;
		callback.onResult(result, billingIndex, result == BILLING_RESULT_SUCCESS ? "paid" : "unpaid");
	}

	/** The SDK's exit dialog: the player confirms or cancels. */
	public static void exit(Activity activity, final GameExitCallback callback) {
		new AlertDialog.Builder(activity).setTitle("退出游戏？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}

	/**
	 * After this, each doBilling fails until initializeApp is called again.
	 */
	public static void exitApp() {
		initialized = false;
	}
}
