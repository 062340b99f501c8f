/*
 * Stand-in for Google Analytics' EasyTracker: Google's servers can't be had here, so it keeps the
 * hits it would send.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static EasyTracker instance;

	public final List<String> hits = new ArrayList<String>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		hits.add("start:" + activity.getClass().getName());
	}

	public void activityStop(Activity activity) {
		hits.add("stop:" + activity.getClass().getName());
	}
}
