/*
 * Stand-in for MobileAppTracker: its servers can't be had here, so it keeps each measurement it
 * would send and answers the response listener with it.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each measureAction call builds a JSON record from init's package name and advertiser id plus the
 * current referrer and debug flag, appends it to measured, then passes it to any listener set.
 */
public class MobileAppTracker {

	private static MobileAppTracker instance;

	public final List<JSONObject> measured = new ArrayList<JSONObject>();
	private final String packageName;
	private final String advertiserId;
	private boolean debugMode;
	private String referrer = "";
	private MATResponse response;

	private MobileAppTracker(String packageName, String advertiserId) {
		this.packageName = packageName;
		this.advertiserId = advertiserId;
	}

	public static void init(Context context, String advertiserId, String conversionKey) {
		instance = new MobileAppTracker(context.getPackageName(), advertiserId);
	}

	public static MobileAppTracker getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setMATResponse(MATResponse response) {
		this.response = response;
	}

	public void setReferralSources(Activity activity) {
		String caller = activity.getCallingPackage();
		referrer = caller == null ? "" : caller;
	}

	public void measureSession() {
		measureAction("session");
	}

	public void measureAction(String event) {
		measureAction(event, 0, null);
	}

	public void measureAction(String event, double revenue, String currency) {
		try {
			JSONObject data = new JSONObject().put("action", event).put("revenue", revenue)
					.put("currency_code", currency == null ? "" : currency).put("advertiser_id", advertiserId)
					.put("package_name", packageName)
					.put("referrer", referrer).put("debug", debugMode);
			measured.add(data);
			if (response != null) {
				response.didSucceedWithData(data);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
