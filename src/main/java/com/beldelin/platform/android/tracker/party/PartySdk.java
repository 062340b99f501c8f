/*
 * Static pass-throughs to PartyTrack's Track class, so that game code calls the library in one
 * place. setOptionalParam maps onto Track.setOptionalparam, whose spelling differs in case.
 */
package com.beldelin.platform.android.tracker.party;

import android.content.Context;

import it.partytrack.sdk.Track;

/** PartyTrack: start, events, payments and its settings. */
public class PartySdk {

	public static void start(Context context, int appId, String appKey) {
		Track.start(context, appId, appKey);
	}

	public static void event(int eventId) {
		Track.event(eventId);
	}

	public static void event(String eventName) {
		Track.event(eventName);
	}

	/**
	 * Amount, currency and quantity are passed on unchanged, with no conversion or rounding.
	 */
	public static void payment(String itemName, float amount, String currency, int quantity) {
		Track.payment(itemName, amount, currency, quantity);
	}

	public static void setDebugMode(boolean debug) {
		Track.setDebugMode(debug);
	}

	public static void setOptionalParam(String key, String value) {
		Track.setOptionalparam(key, value);
	}
}
