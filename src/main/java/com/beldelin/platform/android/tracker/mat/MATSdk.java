/*
 * Keeps one MobileAppTracker in a static field. newTracker initialises the library with the id and
 * key and stores the instance, and every other method uses that field, so newTracker has to run
 * first.
 */
package com.beldelin.platform.android.tracker.mat;

import android.app.Activity;
import android.content.Context;

import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

/** MobileAppTracker: the tracker that newTracker makes measures sessions, actions and purchases. */
public class MATSdk {

	private static MobileAppTracker tracker;

	public static MobileAppTracker newTracker(Context context, String trackerId, String trackerKey, boolean debugMode) {
		MobileAppTracker.init(context, trackerId, trackerKey);
		tracker = MobileAppTracker.getInstance();
		tracker.setDebugMode(debugMode);
		return tracker;
	}

	public static void setMATResponse(MATResponse response) {
		tracker.setMATResponse(response);
	}

	public static void activityStart(Activity activity) {
		// The activity's referral sources are set before each session is measured.
		tracker.setReferralSources(activity);
		tracker.measureSession();
	}

	public static void trackInstall(Context context) {
		// The context isn't used; an install is measured as a plain session.
		tracker.measureSession();
	}

	public static void trackAction(String action) {
		tracker.measureAction(action);
	}

	public static void trackPurchase(Double amount, String currency) {
		// The "purchase" action carries the amount and currency as given.
		tracker.measureAction("purchase", amount, currency);
	}

	public static void trackRegist() {
		tracker.measureAction("registration");
	}
}
