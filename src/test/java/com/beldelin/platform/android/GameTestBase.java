package com.beldelin.platform.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.beldelin.platform.standin.PlatformServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the game: its meta-data, its SIM, its activity, and the platform's stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	protected static PlatformServer server;
	protected Application app;
	protected Activity activity;
	protected final Bundle meta = new Bundle();

	@Before
	public void startGame() throws Exception {
		if (server == null) {
			server = PlatformServer.start();
		}
		app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().metaData = meta;
		meta.putString("Beldelin.productId", "7");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected void sim(String imsi, String iccid) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSubscriberId(imsi);
		shadowOf(telephony).setSimSerialNumber(iccid);
	}

	/** Runs the main looper in step with real time until done, as a device would. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
