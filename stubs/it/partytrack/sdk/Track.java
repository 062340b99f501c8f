/*
 * Stand-in for PartyTrack: its servers can't be had here, so it keeps each event it would send,
 * with the app id and the optional params set so far.
 */
package it.partytrack.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Track {

	public static final List<String> sent = new ArrayList<String>();
	public static final Map<String, String> optionalParams = new LinkedHashMap<String, String>();
	public static boolean debugMode;
	private static int appId;

	public static void start(Context context, int appId, String appKey) {
		Track.appId = appId;
		send("start:" + context.getPackageName());
	}

	public static void event(int eventId) {
		send("event:" + eventId);
	}

	public static void event(String eventName) {
		send("event:" + eventName);
	}

	public static void payment(String itemName, float amount, String currency, int quantity) {
		send("payment:" + itemName + ":" + amount + ":" + currency + ":" + quantity);
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void setOptionalparam(String key, String value) {
		optionalParams.put(key, value);
	}

	private static void send(String event) {
		sent.add(appId + "|" + event + "|" + optionalParams + (debugMode ? "|debug" : ""));
	}
}
