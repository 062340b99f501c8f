/*
 * Robolectric tests of carrier SMS payment through BeldelinProxy on the cmgame, mobile, telecom
 * and unicom channels. Each test sets the carrier SDK class's next answer and the platform
 * server's replies. carrier sets smsChannel and isNetGame and runs onCreate and init; pay calls
 * smsPay and takes the listener's code:msg. In net-game mode the tests check that the platform's
 * order id reaches the carrier SDK. After switching isNetGame off and reloading the meta-data,
 * they check the result with reported.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unicom.dcLoader.Utils;

import cn.cmgame.billing.api.GameInterface;
import cn.egame.terminal.paysdk.EgamePay;
import mm.purchasesdk.Purchase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CarrierPayTest extends GameTestBase {

	/** A game whose package holds none of the carrier strings, and whose context, as on a device, holds no meta-data. */
	public static class StringlessGame extends Activity {
		@Override
		public String getPackageName() {
			return "com.example.stringless";
		}

		@Override
		public ApplicationInfo getApplicationInfo() {
			ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
			info.metaData = null;
			return info;
		}

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			// Registers the package under its overridden name with the shadow PackageManager, so
			// that lookups of com.example.stringless find a package instead of failing with
			// NameNotFoundException.
			PackageInfo info = new PackageInfo();
			info.packageName = getPackageName();
			info.applicationInfo = new ApplicationInfo(super.getApplicationInfo());
			info.applicationInfo.packageName = getPackageName();
			shadowOf(getPackageManager()).installPackage(info);
		}
	}

	private String carrier(String channel, boolean netGame) {
		// The meta-data must be set before proxy.onCreate, which loads it; carrier returns the
		// init callback's answer as code:msg.
		meta.putString("Beldelin.smsChannel", channel);
		meta.putBoolean("Beldelin.isNetGame", netGame);
		proxy.onCreate(app);
		return init();
	}

	private String pay(String itemCode, int price) {
		// Item name "gems" and the shared payDone listener; next() gives that listener's answer.
		proxy.smsPay(activity, "gems", itemCode, price, payDone);
		return next();
	}

	@Test
	public void cmgamePaysForNetAndSingleGamesAndExits() {
		assertEquals("0:finish", carrier("cmgame", true));
		assertEquals("Example Studio", GameInterface.provider);
		// With no billing answer set, the first payment fails with code 1.
		assertEquals("1:支付失败", pay("001", 100));
		GameInterface.answerNextBilling(GameInterface.BILLING_RESULT_SUCCESS);
		assertEquals("0:支付成功", pay("001", 100));
		// The order id the platform returned for order.php must reach the carrier SDK as its cp
		// param.
		assertEquals(lastReceived("order.php").get("_order"), GameInterface.lastCpParam);
		GameInterface.answerNextBilling(GameInterface.BILLING_RESULT_CANCELLED);
		assertEquals("2:取消充值", pay("001", 100));

		meta.putBoolean("Beldelin.isNetGame", false);
		// The changed flag takes effect only once loadMetaData reads meta again.
		Beldelin.loadMetaData(app);
		GameInterface.answerNextBilling(GameInterface.BILLING_RESULT_SUCCESS);
		assertEquals("0:支付成功", pay("002", 100));
		reported("002:支付成功");

		proxy.exit(activity, exitDone);
		// The exit dialog's positive button gives the confirm callback and the negative button
		// gives cancel.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("confirm", next());
		proxy.exit(activity, exitDone);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", next());

		// With mergeSmsSdk set, a positive click ends in the no-exiter callback, and onDestroy
		// must leave the carrier SDK uninitialised.
		meta.putBoolean("Beldelin.mergeSmsSdk", true);
		Beldelin.loadMetaData(app);
		proxy.exit(activity, exitDone);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("no exiter", next());
		proxy.onDestroy(activity);
		assertFalse(GameInterface.initialized);

		// A fresh activity whose package has none of the carrier strings still finishes init with
		// code 0, but no provider is set.
		activity = Robolectric.buildActivity(StringlessGame.class).setup().get();
		meta.putBoolean("Beldelin.mergeSmsSdk", false);
		assertEquals("0:finish", init());
		assertNull(GameInterface.provider);
	}

	@Test
	public void mmInitAnswersOnceAndPaysAtMostTenYuan() {
		assertEquals("0:初始化结果：初始化成功", carrier("mobile", true));
		// idleFor moves the main looper 30 s, past the 20 s init delay, so the timeout answer
		// comes first; results then holds two entries in all.
		Purchase.initDelayMillis = 20000;
		try {
			proxy.init(activity, initDone);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
			assertEquals("0:初始化超时", next());
			assertEquals(2, results.size());
		} finally {
			// Reset in finally so that later tests run with no init delay, even when an assertion
			// fails.
			Purchase.initDelayMillis = 0;
		}

		// Price 1200 is refused with code 1 and the purchase SDK saw a count of 1; price 8 then
		// succeeds with a count of 8.
		assertEquals("1:支付失败", pay("mm1", 1200));
		assertEquals(1, Purchase.getInstance().lastCount);
		Purchase.answerNextOrder(Purchase.ORDER_OK);
		assertEquals("0:支付成功", pay("mm1", 8));
		assertEquals(8, Purchase.getInstance().lastCount);
		assertEquals(lastReceived("order.php").get("_order"), Purchase.getInstance().lastTradeId);

		meta.putBoolean("Beldelin.isNetGame", false);
		Beldelin.loadMetaData(app);
		Purchase.answerNextOrder(Purchase.ORDER_OK);
		assertEquals("0:支付成功", pay("mm2", 100));
		reported("mm2");
	}

	@Test
	public void telecomPaysForNetAndSingleGames() {
		assertEquals("0:finish", carrier("telecom", true));
		// With no pay answer set, telecom payment fails with code 1 and "Pay Failed".
		assertEquals("1:Pay Failed", pay("t1", 100));
		EgamePay.answerNextPay(EgamePay.PAY_CANCEL);
		assertEquals("2:Pay Canceled", pay("t1", 100));
		EgamePay.answerNextPay(EgamePay.PAY_SUCCESS);
		assertEquals("0:Pay Successful", pay("t1", 100));
		assertEquals(lastReceived("order.php").get("_order"), EgamePay.lastPay.get("cpParams"));
		// the merchant order id of a platform purchase goes with that purchase alone
		proxy.purchase(activity, "Sword", 1200, 1, "m-1", (code, msg) -> results.add(code + ":" + msg));
		// The platform purchase is refused with code 1 for lack of a login, and the carrier order
		// after it must still send an empty ext.
		assertEquals("1:请先登录", next());
		pay("t1", 100);
		assertEquals("", lastReceived("order.php").get("ext"));

		meta.putBoolean("Beldelin.isNetGame", false);
		Beldelin.loadMetaData(app);
		EgamePay.answerNextPay(EgamePay.PAY_SUCCESS);
		assertEquals("0:Pay Successful", pay("t2", 100));
		reported("t2:Pay Successful");
	}

	@Test
	public void unicomPaysWithA24DigitOrderIdAndLifecycle() {
		assertEquals("0:finish", carrier("unicom", true));
		Utils unicom = Utils.getInstances();
		// Resume and pause must reach the unicom SDK: resumed holds the activity, then becomes
		// null.
		proxy.onResume(activity);
		assertSame(activity, unicom.resumed);
		proxy.onPause(activity);
		assertNull(unicom.resumed);

		unicom.answerNextPay(Utils.CANCEL);
		// A cancelled payment answers code 1 for a net game, but code 2 once isNetGame is off, as
		// checked below.
		assertEquals("1:Pay canceled", pay("u1", 100));
		unicom.answerNextPay(Utils.SUCCESS_SMS);
		assertEquals("0:Pay successful", pay("u1", 100));
		// The platform order id is padded to 24 digits with the same numeric value; order id "77"
		// becomes 22 zeros followed by 77.
		assertEquals(24, unicom.lastOrderId.length());
		assertEquals(Long.parseLong(lastReceived("order.php").get("_order")), Long.parseLong(unicom.lastOrderId));
		// monthType is "0" when the order answer has none, and the platform's "1" when it sends
		// one.
		assertEquals("0", unicom.lastMonthType);
		server.answerNext("order.php", "{\"retcode\":0,\"data\":{\"order_id\":\"77\",\"monthType\":\"1\"}}");
		pay("u1", 100);
		assertEquals("000000000000000000000077", unicom.lastOrderId);
		assertEquals("1", unicom.lastMonthType);

		meta.putBoolean("Beldelin.isNetGame", false);
		Beldelin.loadMetaData(app);
		unicom.answerNextPay(Utils.CANCEL);
		assertEquals("2:Pay canceled", pay("u2", 100));
		unicom.answerNextPay(Utils.SUCCESS_SMS);
		assertEquals("0:Pay successful", pay("u2", 100));
		reported("u2");
	}

	@Test
	public void orderRefusalsAndOrdersWithoutIdReachTheListener() {
		// With the product id removed, the server refuses the order with code 3. That message
		// reaches the listener and is also shown as a toast.
		meta.remove("Beldelin.productId");
		carrier("telecom", true);
		assertEquals("3:产品不存在", pay("t1", 100));
		assertEquals("产品不存在", ShadowToast.getTextOfLatestToast());
		// An order answer whose data has no order id ends in code 1 with a fixed retry message.
		server.answerNext("order.php", "{\"retcode\":0,\"data\":{\"token\":\"t\"}}");
		assertEquals("1:生成订单失败，请稍后再试", pay("t1", 100));
	}
}
