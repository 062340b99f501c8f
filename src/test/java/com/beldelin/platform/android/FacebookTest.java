/*
 * Drives FBActivity under Robolectric for login, the feed and request dialogs, and friend queries.
 * Each SDK callback appends a string to the shared results list, and GameTestBase's next() reads
 * those strings back in order. A scenario starts the activity with an "act" extra through fb(),
 * answers the latest AlertDialog with click(), and then waits in finished() until the activity
 * ends itself. Listeners are set in static Beldelin fields before the activity starts, so the
 * activity reports to whichever listener is current at that time. The friend test seeds
 * Request.friends and clears it again in a finally block.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.beldelin.platform.android.facebook.FBActivity;
import com.facebook.Request;
import com.facebook.Session;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FacebookTest extends GameTestBase {

	/**
	 * Records the code and the message joined by a colon, so code -1 with "Fail" becomes
	 * "-1:Fail".
	 */
	private final Beldelin.DialogListener dialogDone = (code, msg) -> results.add(code + ":" + msg);
	/**
	 * onComplete joins the "name" of each entry in the JSON "data" array, each followed by ';', so
	 * Ann and Andy give "Ann;Andy;" and an empty array gives "". If the JSON cannot be parsed, the
	 * raw string is recorded instead. Each exception callback records its own fixed word, so the
	 * assertions can tell the failure paths apart.
	 */
	private final Beldelin.FriendsListener friendsDone = new Beldelin.FriendsListener() {
		public void onComplete(String json) {
			try {
				JSONArray data = new JSONObject(json).getJSONArray("data");
				String names = "";
				for (int i = 0; i < data.length(); i++) {
					names += data.getJSONObject(i).getString("name") + ";";
				}
				results.add(names);
			} catch (Exception e) {
				results.add(json);
			}
		}

		public void onIOException(IOException e) {
			results.add("io");
		}

		// The friend test expects this word once Request.friends is set to null.
		public void onFileNotFoundException(FileNotFoundException e) {
			results.add("empty");
		}

		// The friend test expects this word once Request.failWith is set.
		public void onMalformedURLException(MalformedURLException e) {
			results.add("error");
		}
	};

	/**
	 * The action name travels in the "act" extra, next to the caller's extras. setup() creates,
	 * starts and resumes the activity, so its work has begun when this returns.
	 */
	private ActivityController<FBActivity> fb(String act, Bundle extras) {
		Intent intent = new Intent(app, FBActivity.class).putExtra("act", act).putExtras(extras);
		return Robolectric.buildActivity(FBActivity.class, intent).setup();
	}

	/** The activity finishes itself; the system then destroys it. */
	private String finished(ActivityController<FBActivity> controller) {
		// Waits until the activity calls finish, then drives pause, stop and destroy itself. It
		// returns the first result that has not yet been read.
		waitFor(() -> controller.get().isFinishing());
		controller.pause().stop().destroy();
		return next();
	}

	/**
	 * Opens a read session on a new active Session and accepts its dialog. Tests that need a
	 * signed-in user therefore skip FBActivity's own login flow.
	 */
	private void signedIn() {
		Session session = new Session(app);
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(activity));
		click(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void loginBindsThePlatformUserToTheFacebookTokenAndLogoutClosesIt() {
		// The listener is set before any activity starts, because the activity reports to the
		// static field.
		Beldelin.BELDELIN_FACEBOOK_LOGIN_DIALOG_LISTENER = loginDone;
		// Closes any session left by an earlier test, so the first login has to show its dialog.
		FBActivity.logout();
		ActivityController<FBActivity> login = fb("login", new Bundle());
		click(AlertDialog.BUTTON_POSITIVE);
		String user = finished(login);
		assertTrue(user.startsWith("0:ok:fblogin_"));
		// The token sent to fblogin.php must be the open session's token.
		assertEquals(Session.getActiveSession().getAccessToken(), lastReceived("fblogin.php").get("token"));
		// A second login while the session is still open must give the same result string, which
		// means the same platform user.
		assertEquals(user, finished(fb("login", new Bundle())));

		FBActivity.logout();
		assertTrue(Session.getActiveSession().isClosed());
		login = fb("login", new Bundle());
		// Declining the dialog gives code -1, the failure message and a null user, and the session
		// stays closed.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("-1:Facebook Login fail:null", finished(login));
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void feedAndRequestDialogsReportPostedSentAndCancelled() {
		signedIn();
		Beldelin.BELDELIN_FACEBOOK_FEED_DIALOG_LISTENER = dialogDone;
		Beldelin.BELDELIN_FACEBOOK_REQUEST_DIALOG_LISTENER = dialogDone;
		Bundle post = new Bundle();
		post.putString("name", "I won");
		// Both actions reuse the same bundle. Accepting yields code 0 with an id of digits, and
		// declining yields "-1:Fail".
		for (String act : new String[] { "feed", "request" }) {
			ActivityController<FBActivity> dialog = fb(act, post);
			click(AlertDialog.BUTTON_POSITIVE);
			assertTrue(finished(dialog).matches("0:(Publish success.postId|Request sent.requestId):\\d+"));
			dialog = fb(act, post);
			click(AlertDialog.BUTTON_NEGATIVE);
			assertEquals("-1:Fail", finished(dialog));
		}
	}

	/**
	 * Extras come as alternating key and value, for example ("offset", 1, "limit", 2). An Integer
	 * value goes in with putInt, a Boolean with putBoolean, and anything else is cast to String.
	 * An odd number of arguments would index past the end of the array. The method does not wait
	 * for the activity to finish; it returns the first unread result.
	 */
	private String friends(String act, Object... extras) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
			} else if (extras[i + 1] instanceof Boolean) {
				bundle.putBoolean((String) extras[i], (Boolean) extras[i + 1]);
			} else {
				bundle.putString((String) extras[i], (String) extras[i + 1]);
			}
		}
		fb(act, bundle);
		return next();
	}

	@Test
	public void friendQueriesFilterByAppUserNamePrefixAndPage() throws Exception {
		signedIn();
		Beldelin.FACEBOOK_GET_APP_FRIENDS_LISTENER = friendsDone;
		Beldelin.FACEBOOK_GET_FRIENDS_LISTENER = friendsDone;
		Beldelin.FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER = friendsDone;
		// Seeds four friends. Only names starting with "A" are app users, so Ann and Andy are. The
		// last name holds a quote and a backslash to test how the name prefix is handled.
		Request.friends = new ArrayList<JSONObject>();
		for (String name : Arrays.asList("Ann", "Bob", "Andy", "O\"B\\rien")) {
			Request.friends.add(new JSONObject().put("uid", name.hashCode()).put("name", name)
					.put("is_app_user", name.startsWith("A")));
		}
		try {
			// isAppUser true keeps Ann and Andy, in seeded order.
			assertEquals("Ann;Andy;", friends("getAppFriends", "isAppUser", true));
			// The non-users are Bob and O"B\rien; offset 0 with limit 1 keeps only Bob.
			assertEquals("Bob;", friends("getAppFriends", "isAppUser", false, "offset", 0, "limit", 1));
			// Over all four friends, offset 1 with limit 2 skips Ann and keeps Bob and Andy.
			assertEquals("Bob;Andy;", friends("getFriends", "offset", 1, "limit", 2));
			// The lowercase prefix "an" still matches Ann and Andy, so the match ignores case.
			assertEquals("Ann;Andy;", friends("getFriendsByNamePrefix", "namePrefix", "an"));
			assertEquals("O\"B\\rien;", friends("getFriendsByNamePrefix", "namePrefix", "o\"b\\"));
			// With failWith set, the query ends in the malformed-URL callback.
			Request.failWith = "OAuthException";
			assertEquals("error", friends("getFriends"));
			Request.friends = null;
			assertEquals("empty", friends("getFriends"));
		} finally {
			// Clears the seeded list even when an assertion fails, so later tests start without
			// friends.
			Request.friends = null;
		}
	}
}
