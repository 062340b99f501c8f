/*
 * Checks BeldelinSdkTracker's reports to the PlatformServer and its calls into the analytics, MAT
 * and Party Track classes, whose recorded hits, measured events and sent lines the test reads
 * back. trackerGame puts the tracker URL and plat id in meta and runs proxy.onCreate. After that,
 * beldelinStartTracker and beldelinRegistTracker send start.php and regist.php reports off the
 * test thread, so reports() waits for them by count. Answers queued with server.answerNext decide
 * the retries: the test expects one more try for each bad answer, up to three tries in all.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;

import com.google.analytics.tracking.android.EasyTracker;
import com.mobileapptracker.MobileAppTracker;

import it.partytrack.sdk.Track;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrackerTest extends GameTestBase {

	private void trackerGame(String trackerUrl) {
		meta.putString("Beldelin.trackerUrl", trackerUrl);
		meta.putString("Beldelin.platId", "p1");
		proxy.onCreate(app);
	}

	/** The reports to that file after the first `from`, once `count` of them have come. */
	private List<Map<String, String>> reports(String name, int from, int count) throws InterruptedException {
		waitFor(() -> server.received(name).size() >= from + count);
		Thread.sleep(300);
		List<Map<String, String>> received = server.received(name);
		assertEquals(from + count, received.size());
		return received.subList(from, from + count);
	}

	@Test
	public void startReportIsTriedThreeTimesAtMostAndMarksTheFirstStart() throws Exception {
		trackerGame("http://tracker.example/t/");
		// Counted first, because the shared server keeps requests from earlier tests.
		int sent = server.received("start.php").size();
		// Two bad answers, a non-zero retcode and text that is not JSON, are followed by the
		// default answer. This gives tries numbered 0, 1 and 2, each marked first_start 1.
		server.answerNext("start.php", "{\"retcode\":1}");
		server.answerNext("start.php", "broken");
		BeldelinSdkTracker.beldelinStartTracker(app, 0);
		List<Map<String, String>> tries = reports("start.php", sent, 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(i + ":1:p1:7:tracker.example", tries.get(i).get("times") + ":" + tries.get(i).get("first_start") + ":"
					+ tries.get(i).get("plat_id") + ":" + tries.get(i).get("product_id") + ":" + tries.get(i).get("_host"));
		}
		// Storing tracker_uuid marks the first start as done, so the next report carries
		// first_start 0.
		waitFor(() -> app.getSharedPreferences("com.beldelin.platform.android.BeldelinSdkTracker", 0).contains("tracker_uuid"));
		BeldelinSdkTracker.beldelinStartTracker(app, 0);
		assertEquals("0", reports("start.php", sent + 3, 1).get(0).get("first_start"));

		// Four bad answers are queued, but only three tries go out. The leftover answer is cleared
		// so that it cannot affect a later request.
		for (int i = 0; i < 4; i++) {
			server.answerNext("start.php", "{\"retcode\":1}");
		}
		BeldelinSdkTracker.beldelinStartTracker(app, 0);
		reports("start.php", sent + 4, 3);
		server.nextAnswers.clear();

		// An empty tracker URL sends nothing, so the count stays the same after the 300 ms wait.
		trackerGame("");
		BeldelinSdkTracker.beldelinStartTracker(app, 0);
		reports("start.php", sent + 7, 0);
	}

	@Test
	public void registReportGoesOnlyWithALoggedInUser() throws Exception {
		trackerGame("http://tracker.example/t/");
		int sent = server.received("regist.php").size();
		// This report is sent before any login, so it must not reach the server.
		BeldelinSdkTracker.beldelinRegistTracker(app, "login", 0);
		proxy.doLogin(activity, loginDone);
		fillLogin("dan", "pw");
		// A retcode of 2 fails the first try, and the second try, numbered 1, carries the user's
		// name, log type and id.
		server.answerNext("regist.php", "{\"retcode\":2}");
		BeldelinSdkTracker.beldelinRegistTracker(app, "login", 0);
		List<Map<String, String>> tries = reports("regist.php", sent, 2);
		assertEquals("1:dan:login", tries.get(1).get("times") + ":" + tries.get(1).get("user_name") + ":" + tries.get(1).get("log_type"));
		assertEquals(Beldelin.getUserId(), tries.get(1).get("user_id"));
	}

	@Test
	public void analyticsMatAndPartyTrackReachTheirVendors() {
		BeldelinSdkTracker.GoogleAnalyticsActivityStart(activity);
		BeldelinSdkTracker.GoogleAnalyticsActivityStop(activity);
		List<String> hits = EasyTracker.getInstance(app).hits;
		// Only the last two hits are checked, because the EasyTracker instance keeps hits from
		// earlier tests.
		assertEquals(Arrays.asList("start:android.app.Activity", "stop:android.app.Activity"), hits.subList(hits.size() - 2, hits.size()));

		MobileAppTracker tracker = BeldelinSdkTracker.MATnewTracker(app, "adv1", "key1", true);
		// The response listener records each measured action, and both install and activity start
		// report "session".
		BeldelinSdkTracker.MATsetMATResponse(data -> results.add(data.optString("action")));
		BeldelinSdkTracker.MATtrackInstall(app);
		BeldelinSdkTracker.MATtrackAction("level5");
		BeldelinSdkTracker.MATtrackPurchase(6.0, "CNY");
		BeldelinSdkTracker.MATtrackRegist();
		BeldelinSdkTracker.MATactivityStart(activity);
		assertEquals(Arrays.asList("session", "level5", "purchase", "registration", "session"), results);
		// The third measured event is the purchase. It carries the revenue and currency plus the
		// advertiser id and debug flag given to MATnewTracker.
		assertEquals("6.0:CNY:adv1:true", tracker.measured.get(2).optDouble("revenue") + ":" + tracker.measured.get(2).optString("currency_code")
				+ ":" + tracker.measured.get(2).optString("advertiser_id") + ":" + tracker.measured.get(2).optBoolean("debug"));

		// Track.sent is static, so it is cleared to drop lines from earlier tests.
		Track.sent.clear();
		BeldelinSdkTracker.partySetDebugMode(true);
		BeldelinSdkTracker.partySetOptionalParam("channel", "c1");
		BeldelinSdkTracker.partyStart(app, 42, "k");
		BeldelinSdkTracker.partyEvent(7);
		BeldelinSdkTracker.partyEvent("boss");
		BeldelinSdkTracker.partyPayment("gems", 6.0f, "CNY", 2);
		// Each line is app id, event, optional params and debug mode, joined by '|'. Params and
		// debug set before partyStart apply to every later line.
		assertEquals(Arrays.asList("42|start:com.example.game|{channel=c1}|debug", "42|event:7|{channel=c1}|debug",
				"42|event:boss|{channel=c1}|debug", "42|payment:gems:6.0:CNY:2|{channel=c1}|debug"), Track.sent);
	}
}
