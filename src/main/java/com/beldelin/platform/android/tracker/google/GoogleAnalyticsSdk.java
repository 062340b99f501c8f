/*
 * Forwards activity start and stop to Google Analytics' EasyTracker instance for that activity, so
 * the library can measure screen sessions.
 */
package com.beldelin.platform.android.tracker.google;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/** Google Analytics: activity starts and stops. */
public class GoogleAnalyticsSdk {

	public static void activityStart(Activity activity) {
		EasyTracker.getInstance(activity).activityStart(activity);
	}

	public static void activityStop(Activity activity) {
		EasyTracker.getInstance(activity).activityStop(activity);
	}
}
