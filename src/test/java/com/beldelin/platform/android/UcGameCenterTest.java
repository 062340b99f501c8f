/*
 * Runs the proxy in the ucpay channel against UCGameSdk and SDKCore. The tests read their static
 * state (lastPay, lifeCycles, exited) and set their next pay answer with answerNextPayPaid(). uc()
 * names the channel, runs onCreate so that it takes effect, and returns init's result. Login makes
 * a guest bound to the device through the "Beldelin" preferences. Purchases and SMS pays take an
 * order from order.php, pass it to SDKCore, and report paid ones to purchase.php.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.activity.UCSdkActivity;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.paysdk.SDKCore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UcGameCenterTest extends GameTestBase {

	/**
	 * onCreate has to run after the channel is put in meta and before init, so that init uses the
	 * UC path.
	 */
	private String uc() {
		meta.putString("Beldelin.channel", "ucpay");
		proxy.onCreate(app);
		return init();
	}

	@Test
	public void initAnswersBothCallbacksAndGuestLoginIsBoundToTheDevice() {
		assertEquals("0:初始化成功", uc());
		proxy.doLogin(activity, loginDone);
		String guest = next();
		assertTrue(guest.startsWith("0:ok:guest_"));
		proxy.logoutListener = msg -> results.add("logout:" + msg);
		// reLogin reports the logout and then logs the same guest back in, because the device's
		// preferences still hold it.
		proxy.reLogin(activity, loginDone);
		assertEquals("logout:success", next());
		assertEquals(guest, next());
		// Clearing the "Beldelin" preferences makes the next login a different guest.
		app.getSharedPreferences("Beldelin", 0).edit().clear().commit();
		proxy.doLogin(activity, loginDone);
		assertFalse(guest.equals(next()));
		proxy.exit(activity, exitDone);
		assertEquals("no dialog", next());

		activity = Robolectric.buildActivity(CarrierPayTest.StringlessGame.class).setup().get();
		// With this activity as the game, init fails with code 1 and shows a toast.
		assertEquals("1:初始化失败!", init());
		assertEquals("支付初始化失败!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseTakesAnOrderAndPaysItsAmountInYuan() {
		uc();
		Beldelin.PurchaseDialogListener done = (code, msg) -> results.add(code + ":" + msg);
		proxy.purchase(activity, "Sword", 1250, 1, "m-1", done);
		// Unless answerNextPayPaid is called, the pay ends as cancelled or failed with code 1.
		assertEquals("1:支付取消或失败", next());
		// The price is divided by 100: 1250 becomes "12.5".
		assertEquals("12.5", SDKCore.lastPay.getString("order_amount"));
		String orderId = SDKCore.lastPay.getString("cp_order_id");
		// The SDK's cp_order_id is the order id that order.php handed out.
		assertEquals(lastReceived("order.php").get("_order"), orderId);
		int reports = server.received("purchase.php").size();
		SDKCore.answerNextPayPaid();
		proxy.purchase(activity, "Sword", 1250, 1, "m-2", done);
		assertEquals("0:支付成功", next());
		waitFor(() -> server.received("purchase.php").size() > reports);
		assertEquals("ucpay", lastReceived("purchase.php").get("type"));

		// Without a product id, onCreate and purchase end with code 3.
		meta.remove("Beldelin.productId");
		proxy.onCreate(app);
		proxy.purchase(activity, "Sword", 1250, 1, "m-3", done);
		assertEquals("3:产品不存在", next());
	}

	@Test
	public void smsPayUsesTheCarrierPayCodeAndPaidOrdersReachTheGame() {
		sim("460011234567890", "89860112349876543210");
		uc();
		proxy.smsPay(activity, "gems", "gem1", 100, payDone);
		assertEquals("1:支付取消或失败", next());
		// With this SIM, an SMS pay passes the carrier pay code "UNI001" to SDKCore.
		assertEquals("UNI001", SDKCore.lastPay.getString("pay_code"));

		proxy.doLogin(activity, loginDone);
		next();
		// For a paid SMS order, the game's purchaseListener gets the price and the pay-point id,
		// as in "game:100:gem2".
		proxy.purchaseListener = (code, msg) -> results.add("game:" + code + ":" + msg);
		SDKCore.answerNextPayPaid();
		proxy.smsPay(activity, "gems", "gem2", 100, payDone);
		assertEquals("0:支付成功", next());
		assertEquals("game:100:gem2", next());
		assertFalse(SDKCore.lastPay.containsKey("pay_code"));
		String order = lastReceived("order.php").get("_order");
		// The cp_order_id starts with the order id, then the user id, each followed by '-'.
		assertTrue(SDKCore.lastPay.getString("cp_order_id").startsWith(order + "-" + Beldelin.getUserId() + "-"));
	}

	@Test
	public void lifecycleReachesUcExceptForItsOwnActivity() {
		uc();
		UCGameSdk sdk = UCGameSdk.defaultSdk();
		// Cleared so that only the calls below are counted.
		sdk.lifeCycles.clear();
		proxy.onStart(activity);
		proxy.onResume(activity);
		proxy.onPause(activity);
		proxy.onStop(activity);
		proxy.onRestart(activity);
		proxy.onNewIntent(activity, new Intent());
		proxy.onDestroy(activity);
		// A resume for UCSdkActivity is not forwarded, so exactly the seven calls above are
		// recorded, in order, and exited is set by the end.
		proxy.onResume(Robolectric.buildActivity(UCSdkActivity.class).get());
		assertEquals(Arrays.asList(ActivityLifeCycle.LIFE_ON_START, ActivityLifeCycle.LIFE_ON_RESUME,
				ActivityLifeCycle.LIFE_ON_PAUSE, ActivityLifeCycle.LIFE_ON_STOP, ActivityLifeCycle.LIFE_ON_RESTART,
				ActivityLifeCycle.LIFE_ON_NEW_INTENT, ActivityLifeCycle.LIFE_ON_DESTROY), sdk.lifeCycles);
		assertTrue(sdk.exited);
	}
}
