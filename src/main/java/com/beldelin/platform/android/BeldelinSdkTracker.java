/*
 * Forwards analytics calls to three wrappers (GoogleAnalyticsSdk, MATSdk, PartySdk) and sends its
 * own registration and start reports to Beldelin.trackerUrl. The two report methods share one
 * lazily created thread pool. Each builds a Bundle of app, user and device fields and sends it as
 * a GET through BeldelinUtil.openUrl. When the reply's retcode is 0, the OpenUDID is stored as
 * tracker_uuid in a private SharedPreferences file. An unconfirmed or failed report schedules
 * itself again with times + 1, so a first call with times 0 runs at most three attempts (0, 1, 2).
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.beldelin.platform.android.tracker.google.GoogleAnalyticsSdk;
import com.beldelin.platform.android.tracker.mat.MATSdk;
import com.beldelin.platform.android.tracker.party.PartySdk;
import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class BeldelinSdkTracker
{
	/**
	 * Shared by beldelinRegistTracker and beldelinStartTracker, created on the first call of
	 * either and never shut down in this class.
	 */
	private static ExecutorService executor;

	public final static void GoogleAnalyticsActivityStart(Activity activity)
	{
		GoogleAnalyticsSdk.activityStart(activity);
	}

	public final static void GoogleAnalyticsActivityStop(Activity activity)
	{
		GoogleAnalyticsSdk.activityStop(activity);
	}

	public final static void MATactivityStart(Activity activity)
	{
		MATSdk.activityStart(activity);
	}

	/**
	 * Returns whatever tracker MATSdk creates; id, key and flag are passed through unchanged.
	 */
	public final static MobileAppTracker MATnewTracker(Context context, String trackerId, String trackerKey, boolean flag)
	{
		return MATSdk.newTracker(context, trackerId, trackerKey, flag);
	}

	public final static void MATsetMATResponse(MATResponse response)
	{
		MATSdk.setMATResponse(response);
	}

	public final static void MATtrackAction(String action)
	{
		MATSdk.trackAction(action);
	}

	public final static void MATtrackInstall(Context context)
	{
		MATSdk.trackInstall(context);
	}

	/**
	 * The amount stays a boxed Double all the way to MATSdk.
	 */
	public final static void MATtrackPurchase(Double amount, String currency)
	{
		MATSdk.trackPurchase(amount, currency);
	}

	public final static void MATtrackRegist()
	{
		MATSdk.trackRegist();
	}

	/**
	 * Does nothing unless a user entity is set, trackerUrl is non-empty and times is below 3. The
	 * request runs on the executor, so this method returns before the server answers.
	 */
	public final static void beldelinRegistTracker(Context context, String logType, int times)
	{
		if ((Beldelin.BELDELIN_USER_ENTITY != null) && (!"".equals(Beldelin.trackerUrl)) && (times < 3))
		{
			if (executor == null)
				executor = Executors.newCachedThreadPool();
			// Each retry calls beldelinRegistTracker again, which submits a new task, so an
			// attempt never blocks the pool thread waiting for the next.
			executor.execute(new Runnable(){
				@Override
				public final void run() {
					try
					{
						Bundle bundle = new Bundle();
						bundle.putString("plat_id", Beldelin.platId);
						bundle.putString("u1", Beldelin.u1);
						bundle.putString("u2", Beldelin.u2);
						bundle.putString("product_id", Beldelin.PRODUCT_ID);
						bundle.putString("package_name", context.getPackageName());
						bundle.putString("product_version", BeldelinUtil.getApplicationVersion(context));
						bundle.putString("user_id", Beldelin.BELDELIN_USER_ENTITY.getUserId());
						bundle.putString("user_name", Beldelin.BELDELIN_USER_ENTITY.getUname());
						// idfa is always sent empty on this platform; gaid carries the advertising
						// id instead.
						bundle.putString("idfa", "");
						bundle.putString("mac", BeldelinUtil.getLocalMacAddress(context));
						bundle.putString("openudid", Beldelin.getOpenUDID(context));
						bundle.putString("aid", BeldelinUtil.getLocalAndroidId(context));
						bundle.putString("imei", BeldelinUtil.getLocalDeviceId(context));
						String gaid = BeldelinUtil.getGoogleAdvertisingId(context);
						bundle.putString("gaid", gaid);
						bundle.putString("os", "android");
						bundle.putString("type", Build.BRAND);
						bundle.putString("model", Build.MODEL);
						bundle.putString("version", Build.VERSION.RELEASE);
						// Sent as width x height in pixels, for example "1080x1920".
						bundle.putString("resolution", context.getResources().getDisplayMetrics().widthPixels + "x" + context.getResources().getDisplayMetrics().heightPixels);
						bundle.putString("networking", BeldelinUtil.getLocalNetworkTypeName(context));
						bundle.putString("operator", BeldelinUtil.getLocalSimOperator(context));
						bundle.putString("log_type", logType);
						// Lets the server tell a first attempt (0) from a retry (1 or 2).
						bundle.putString("times", String.valueOf(times));
						// trackerUrl is concatenated directly with "regist.php", so it must
						// already end with a path separator.
						JSONObject json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(Beldelin.trackerUrl + "regist.php", "GET", bundle, ""));
						if ((json.has("retcode")) && (json.optInt("retcode") == 0))
						{
							// This is the same preferences file that beldelinStartTracker reads,
							// so a successful registration makes later start reports send
							// first_start = 0.
							SharedPreferences preferences = context.getSharedPreferences("com.beldelin.platform.android.BeldelinSdkTracker", Context.MODE_PRIVATE);
							String openUdid = Beldelin.getOpenUDID(context);
							preferences.edit().putString("tracker_uuid", openUdid).commit();
						}
						// Retry up to three times while the server does not confirm the registration
						if ((times < 3) && ((json == null) || (!json.has("retcode")) || (json.optInt("retcode") != 0)))
							BeldelinSdkTracker.beldelinRegistTracker(context, logType, times + 1);
					}
					catch (Exception e)
					{
						// Any exception in the request or parsing lands here; the retry is
						// scheduled before the message is logged.
						if (times < 3)
							BeldelinSdkTracker.beldelinRegistTracker(context, logType, times + 1);
						BeldelinUtil.logd("com.beldelin.platform.android.BeldelinSdkTracker", ":beldelinRegistTracker:" + e.getMessage());
					}
				}				
			});
		}
	}

	/**
	 * Unlike registration, needs no logged-in user, only a non-empty trackerUrl and fewer than
	 * three attempts so far.
	 */
	public final static void beldelinStartTracker(Context context, int times) {
		if ((!"".equals(Beldelin.trackerUrl)) && (times < 3)) {
			if (executor == null) {
				executor = Executors.newCachedThreadPool();
			}
			executor.execute(new Runnable() {

				@Override
				public final void run() {
					try {
						SharedPreferences preferences = context.getSharedPreferences("com.beldelin.platform.android.BeldelinSdkTracker", Context.MODE_PRIVATE);

						// Stays true until some successful register or start report has written
						// tracker_uuid.
						boolean firstStart = !preferences.contains("tracker_uuid");

						Bundle bundle = new Bundle();
						bundle.putString("plat_id", Beldelin.platId);
						bundle.putString("u1", Beldelin.u1);
						bundle.putString("u2", Beldelin.u2);
						bundle.putString("product_id", Beldelin.PRODUCT_ID);
						bundle.putString("package_name", context.getPackageName());
						bundle.putString("product_version", BeldelinUtil.getApplicationVersion(context));
						bundle.putString("idfa", "");
						bundle.putString("mac", BeldelinUtil.getLocalMacAddress(context));
						bundle.putString("openudid", Beldelin.getOpenUDID(context));
						bundle.putString("aid", BeldelinUtil.getLocalAndroidId(context));
						bundle.putString("imei", BeldelinUtil.getLocalDeviceId(context));

						String gaid = BeldelinUtil.getGoogleAdvertisingId(context);
						bundle.putString("gaid", gaid);
						// Unix time in whole seconds, for example 1700000000123 ms becomes
						// "1700000000".
						bundle.putString("time", String.valueOf(System.currentTimeMillis() / 1000L));
						bundle.putString("first_start", firstStart ? "1" : "0");
						bundle.putString("os", "android");
						bundle.putString("type", Build.BRAND);
						bundle.putString("model", Build.MODEL);
						bundle.putString("version", Build.VERSION.RELEASE);
						bundle.putString("resolution", context.getResources().getDisplayMetrics().widthPixels + "x"
								+ context.getResources().getDisplayMetrics().heightPixels);
						bundle.putString("networking", BeldelinUtil.getLocalNetworkTypeName(context));
						bundle.putString("operator", BeldelinUtil.getLocalSimOperator(context));
						bundle.putString("times", String.valueOf(times));

						JSONObject json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(Beldelin.trackerUrl + "start.php", "GET", bundle, ""));

						// The -1 default makes a retcode that cannot be read as an int count as
						// failure rather than as 0.
						if ((json.has("retcode")) && (json.optInt("retcode", -1) == 0)) {
							preferences = context.getSharedPreferences("com.beldelin.platform.android.BeldelinSdkTracker", Context.MODE_PRIVATE);

							String openUdid = Beldelin.getOpenUDID(context);
							preferences.edit().putString("tracker_uuid", openUdid).commit();

						}

						// Retry up to three times while the server does not confirm the start
						if ((times < 3) && ((json == null) || (!json.has("retcode")) || (json.optInt("retcode", -1) != 0))) {
							BeldelinSdkTracker.beldelinStartTracker(context, times + 1);
						}
					} catch (Exception e) {
						// Same retry rule as a rejected reply: times 0 or 1 schedule one more
						// attempt, and times 2 schedules a call that the entry check drops.
						if (times < 3) {
							BeldelinSdkTracker.beldelinStartTracker(context, times + 1);
						}

						BeldelinUtil.logd("com.beldelin.platform.android.BeldelinSdkTracker", ":beldelinStartTracker:" + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Each party method passes its arguments straight to PartySdk without checks.
	 */
	public final static void partyEvent(int eventId)
	{
		PartySdk.event(eventId);
	}

	public final static void partyEvent(String eventName)
	{
		PartySdk.event(eventName);
	}

	/**
	 * The amount is a float here, unlike the Double used for MATtrackPurchase.
	 */
	public final static void partyPayment(String orderId, float amount, String currency, int quantity)
	{
		PartySdk.payment(orderId, amount, currency, quantity);
	}

	public final static void partySetDebugMode(boolean debug)
	{
		PartySdk.setDebugMode(debug);
	}

	public final static void partySetOptionalParam(String key, String value)
	{
		PartySdk.setOptionalParam(key, value);
	}

	public final static void partyStart(Context context, int appId, String appKey)
	{
		PartySdk.start(context, appId, appKey);
	}
}
