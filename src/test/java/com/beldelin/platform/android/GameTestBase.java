/*
 * Sets up each Robolectric test of the game's SDK. The PlatformServer is started on the first test
 * only and kept in a static field. Before each test, the application's meta-data is pointed at
 * this test's meta bundle with product id 7, a plain Activity is built, the user is logged out and
 * the proxy's listeners are cleared. Listeners append strings to results, and next() hands them
 * out in order using the private taken cursor. It waits through waitFor(), which pumps the main
 * looper in step with real time. asset() adds temporary APKs, and removeAssets() undoes them by
 * restoring the ApkAssets captured in startGame.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.beldelin.platform.standin.PlatformServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the game (src/test/game): its meta-data, SIM, assets and activity, and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	/**
	 * Static, so the null check in startGame starts the server only once while the field stays
	 * set. Requests from earlier tests remain on it, so tests count or index relative to what was
	 * already received.
	 */
	protected static PlatformServer server;
	protected final BeldelinProxy proxy = BeldelinProxy.getInstance();
	/**
	 * startGame installs this bundle as the application's metaData. Entries a test puts in later
	 * are therefore visible to code that reads that bundle.
	 */
	protected final Bundle meta = new Bundle();
	/**
	 * A copy-on-write list, because listeners can report from threads other than the test thread
	 * while next() reads the list.
	 */
	protected final List<String> results = new CopyOnWriteArrayList<String>();
	/**
	 * Index of the first result that next() has not returned. Results are never removed, so each
	 * one is handed out exactly once.
	 */
	private int taken;
	protected Application app;
	protected Activity activity;
	private ApkAssets[] shippedAssets;

	/**
	 * Produces strings such as "0:finish" from code 0 and message "finish".
	 */
	protected final Beldelin.initCallback initDone = (code, msg) -> results.add(code + ":" + msg);
	protected final Beldelin.PurchaseListener payDone = (code, msg) -> results.add(code + ":" + msg);
	/**
	 * A null user becomes the text "null", as in "2:...:null"; otherwise the user's name is the
	 * last part.
	 */
	protected final Beldelin.LoginListener loginDone =
			(code, msg, user) -> results.add(code + ":" + msg + ":" + (user == null ? null : user.getUname()));

	/**
	 * Each exit path records its own fixed word.
	 */
	protected final Beldelin.ExitCallback exitDone = new Beldelin.ExitCallback() {
		public void onNodialog() {
			results.add("no dialog");
		}

		public void onNoExiterProvide() {
			results.add("no exiter");
		}

		public void onConfirmExit() {
			results.add("confirm");
		}

		public void onCancelExit() {
			results.add("cancel");
		}
	};

	@Before
	public void startGame() throws Exception {
		if (server == null) {
			server = PlatformServer.start();
		}
		app = RuntimeEnvironment.getApplication();
		// Replaces the application's meta-data with this test's bundle before the product id is
		// added.
		app.getApplicationInfo().metaData = meta;
		// Product id 7 is what server keys such as "7/g1" and the tracker's product_id field rely
		// on.
		meta.putString("Beldelin.productId", "7");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Logs out so that no user from an earlier test carries over.
		Beldelin.logout(activity);
		proxy.logoutListener = null;
		proxy.purchaseListener = null;
		// forget the SMS config message of an earlier game
		BeldelinSmsProxy.chinaMobileConfig = "";
		BeldelinSmsProxy.getChannel(app);
		// Captured here so that removeAssets can drop any asset path a test added.
		shippedAssets = app.getAssets().getApkAssets();
	}

	@After
	public void removeAssets() {
		app.getAssets().setApkAssets(shippedAssets, true);
	}

	/** The next result that a listener reported, waiting for it. */
	protected String next() {
		// Fails the test through waitFor if no unread result arrives within 30 seconds.
		waitFor(() -> results.size() > taken);
		return results.get(taken++);
	}

	protected String init() {
		proxy.init(activity, initDone);
		return next();
	}

	/**
	 * Returns the newest request the server received under that name. If there is none, get(-1)
	 * throws.
	 */
	protected static Map<String, String> lastReceived(String name) {
		List<Map<String, String>> received = server.received(name);
		return received.get(received.size() - 1);
	}

	/** Waits until the platform heard of a finished payment of that item. */
	protected void reported(String item) {
		waitFor(() -> server.received("purchase.php").stream().anyMatch(p -> item.equals(p.get("item"))));
	}

	protected void sim(String imsi, String iccid) {
		// The permission is granted first, so that the code under test is allowed to read the
		// subscriber id and the SIM serial set on the shadow TelephonyManager.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId(imsi);
		shadowOf(telephony).setSimSerialNumber(iccid);
	}

	/** Ships that file among the game's assets until the test ends. */
	protected void asset(String name) throws Exception {
		// The temporary APK holds a single empty entry under assets/, so only the file's presence
		// is shipped, not any content.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		zip.putNextEntry(new ZipEntry("assets/" + name));
		zip.close();
		app.getAssets().addAssetPath(apk.getPath());
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static void click(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs the click handler and any work it posts before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the account dialog that the login shows. */
	protected String fillLogin(String account, String password) {
		// Expects the dialog's view to be a LinearLayout whose first two children are the account
		// and password fields.
		LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) form.getChildAt(0)).setText(account);
		((EditText) form.getChildAt(1)).setText(password);
		click(AlertDialog.BUTTON_POSITIVE);
		return next();
	}

	/** Runs the main looper in step with real time until done, as a device would. */
	protected static void waitFor(BooleanSupplier done) {
		// The deadline is 30 seconds from now; fail() throws an AssertionError, which ends the
		// loop.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// idleFor moves the looper clock 50 ms ahead and runs the tasks due by then. The real
			// 50 ms sleep lets background threads, such as server calls, make progress in between.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interruption is rethrown unchecked, because BooleanSupplier callers cannot
				// declare InterruptedException.
				throw new IllegalStateException(e);
			}
		}
	}
}
