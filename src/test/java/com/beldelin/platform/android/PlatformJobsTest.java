/*
 * Tests the Beldelin proxy's SMS channel setup, account login, platform purchase and lifecycle
 * forwarding against the PlatformServer. A test fills meta, the SIM identity, and the server's
 * smsConfigs and areas. init() then fetches the game's SMS config, and the test checks
 * BeldelinSmsProxy's static state: the loaded carrier instance, province, channel and message.
 * route() sets those statics directly, including the private carrierChannel through reflection,
 * and calls getChannel and getMsg. This lets the channel rules be checked case by case without
 * going through init.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.beldelin.platform.android.carrier.BeldelinSmsProxy4cmgame;
import com.beldelin.platform.android.carrier.BeldelinSmsProxy4telecom;
import com.beldelin.platform.android.carrier.BeldelinSmsProxy4unicom;
import com.unicom.dcLoader.Utils;

import cn.egame.terminal.sdk.log.EgameAgent;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlatformJobsTest extends GameTestBase {

	/**
	 * A default entry whose four carrier lists are all empty.
	 */
	private static final String NO_LISTS = "{\"default\":{\"mobile\":\"\",\"cmgame\":\"\",\"telecom\":\"\",\"unicom\":\"\"}}";
	/**
	 * The message that getMsg returns below whenever a route is diverted by the "1.0" entry's
	 * lists.
	 */
	private static final String PAY_DOWN = "支付系统异常，请稍后再试或选择其它档位";

	/**
	 * Turns on the merged SMS SDK with the cmgame channel and registers the config on the server
	 * under product id and game code. With product id 7 from startGame and game code "g1", the key
	 * is "7/g1".
	 */
	private void merged(String gameCode, String config) {
		meta.putBoolean("Beldelin.mergeSmsSdk", true);
		meta.putString("Beldelin.smsChannel", "cmgame");
		meta.putString("Beldelin.gameCode", gameCode);
		server.smsConfigs.put("7/" + gameCode, config);
	}

	@Test
	public void applicationStartStartsTheUnicomSdkWhenTheGameShipsIt() {
		// With the cmgame channel, onCreate leaves the unicom Utils application unset.
		meta.putString("Beldelin.smsChannel", "cmgame");
		Utils.getInstances().application = null;
		proxy.onCreate(app);
		assertNull(Utils.getInstances().application);

		meta.putString("Beldelin.smsChannel", "unicom");
		proxy.onCreate(app);
		assertSame(app, Utils.getInstances().application);

		// Without any smsChannel, mergeSmsSdk alone is enough for onCreate to set the application.
		Utils.getInstances().application = null;
		meta.remove("Beldelin.smsChannel");
		meta.putBoolean("Beldelin.mergeSmsSdk", true);
		proxy.onCreate(app);
		assertSame(app, Utils.getInstances().application);
	}

	@Test
	public void initFetchesTheSmsConfigAndLoadsTheCarrierThatItPicks() {
		merged("g1", NO_LISTS);
		sim("460030912121001", "89860312345678901234");

		// A telecom-type SIM together with empty lists loads the telecom carrier proxy. The config
		// is fetched as g1.html from host "static.example".
		assertEquals("0:finish", init());
		assertTrue(BeldelinSmsProxy.getInstance() instanceof BeldelinSmsProxy4telecom);
		assertEquals("static.example", server.received("g1.html").get(0).get("_host"));
	}

	@Test
	public void initTakesTheProvinceFromTheSimElseTheCacheElseTheAreaLookup() {
		merged("g2", NO_LISTS);
		// With this ICCID, the province comes from the SIM itself, so "34" is set without a cache
		// or a lookup.
		sim("460001234567890", "89860012349876543210");
		assertEquals("0:finish", init());
		assertEquals("34", BeldelinSmsProxy.province);
		assertTrue(BeldelinSmsProxy.getInstance() instanceof BeldelinSmsProxy4cmgame);

		// not a China Mobile ICCID: the number segment 1395123 of the IMSI is looked up
		sim("460001234567890", "89860112349876543210");
		// Cached areas are stored in the "BeldelinSmsProxy" preferences under "area_" plus the
		// number segment.
		SharedPreferences cache = app.getSharedPreferences("BeldelinSmsProxy", 0);
		cache.edit().putString("area_1395123", "21").commit();
		assertEquals("0:finish", init());
		assertEquals("21", BeldelinSmsProxy.province);
		// The cached "21" answers the lookup, so the server records no request under this name.
		assertEquals(0, server.received("").size());

		cache.edit().clear().commit();
		// With the cache cleared, the server's "44" is used and is also written back to the cache.
		server.areas.put("1395123", "44");
		assertEquals("0:finish", init());
		assertEquals("44", BeldelinSmsProxy.province);
		assertEquals("44", cache.getString("area_1395123", null));
	}

	@Test
	public void initReportsAMissingGameCodeAndAMissingChannel() {
		// only Beldelin.channel names the config; it sends telecom SIMs to unicom with its message
		merged("g3", "{\"default\":{\"telecom\":\"all\",\"msg\":\"请选择其它档位\"}}");
		// Removing the game code leaves Beldelin.channel to name the config "g3".
		meta.remove("Beldelin.gameCode");
		meta.putString("Beldelin.channel", "g3");
		sim("460030912121001", "89860312345678901234");
		assertEquals("0:finish", init());
		assertTrue(BeldelinSmsProxy.getInstance() instanceof BeldelinSmsProxy4unicom);
		// The SMS pay fails with code 1 and carries the config's msg text.
		proxy.smsPay(activity, "gems", "gem1", 100, payDone);
		assertEquals("1:请选择其它档位", next());

		meta.remove("Beldelin.channel");
		// Without any channel name, init still finishes, but it shows a toast that asks for the
		// game code.
		assertEquals("0:finish", init());
		assertEquals("请配置Beldelin.gameCode为渠道编码", ShadowToast.getTextOfLatestToast());

		meta.remove("Beldelin.smsChannel");
		// Without an SMS channel, init reports "no channel".
		assertEquals("0:no channel", init());
	}

	/**
	 * carrierChannel is private and static, so reflection sets it. metaData is set so that
	 * getChannel reads this test's flags, such as wostore_billing_otherpay. The result is
	 * "channel|message"; an empty message gives "cmgame|".
	 */
	private String route(int simType, String carrier, String province, String config) throws Exception {
		Field carrierChannel = BeldelinSmsProxy.class.getDeclaredField("carrierChannel");
		carrierChannel.setAccessible(true);
		carrierChannel.set(null, carrier);
		Beldelin.metaData = meta;
		BeldelinSmsProxy.simType = simType;
		BeldelinSmsProxy.province = province;
		BeldelinSmsProxy.chinaMobileConfig = config;
		return BeldelinSmsProxy.getChannel(activity) + "|" + BeldelinSmsProxy.getMsg();
	}

	@Test
	public void channelRulesFollowTheSimTheProvinceListsAndWhatTheGameShips() throws Exception {
		// With an empty config, sim type 1 keeps the carrier, 3 picks telecom, 2 picks unicom, and
		// 0 keeps cmgame.
		assertEquals("cmgame|", route(1, "cmgame", "01", ""));
		assertEquals("telecom|", route(3, "cmgame", "01", ""));
		assertEquals("unicom|", route(2, "cmgame", "01", ""));
		assertEquals("cmgame|", route(0, "cmgame", "00", ""));
		// For sim type 0, otherpay with empty lists sends the route to unicom. The flag is reset
		// afterwards so the cases below do not see it.
		meta.putBoolean("wostore_billing_otherpay", true);
		assertEquals("unicom|", route(0, "cmgame", "00", NO_LISTS));
		meta.putBoolean("wostore_billing_otherpay", false);

		// The "1.0" entry lists provinces per carrier, with "all" for telecom. The default entry
		// leaves telecom empty, sets unicom to "all", and has its own msg.
		String lists = "{\"1.0\":{\"mobile\":\"01\",\"cmgame\":\"02\",\"telecom\":\"all\",\"unicom\":\"03\"},"
				+ "\"default\":{\"telecom\":\"\",\"unicom\":\"all\",\"msg\":\"停售\"}}";
		// For the mobile carrier, province 01 is listed and is diverted to unicom with PAY_DOWN,
		// while the unlisted 05 stays on mobile.
		assertEquals("unicom|" + PAY_DOWN, route(1, "mobile", "01", lists));
		assertEquals("mobile|", route(1, "mobile", "05", lists));
		assertEquals("unicom|" + PAY_DOWN, route(1, "cmgame", "02", lists));
		// A telecom SIM in any province matches "all", and a unicom SIM in the listed 03 is
		// diverted too. The unlisted 04 only goes to unicom, with no message.
		assertEquals("unicom|" + PAY_DOWN, route(3, "cmgame", "09", lists));
		assertEquals("unicom|" + PAY_DOWN, route(2, "cmgame", "03", lists));
		assertEquals("unicom|", route(2, "cmgame", "04", lists));
		// With the key "0.9" instead of "1.0", the default entry decides. Its empty telecom list
		// keeps telecom, and its "all" for unicom diverts with the default msg.
		assertEquals("telecom|", route(3, "cmgame", "09", lists.replace("1.0", "0.9")));
		assertEquals("unicom|停售", route(2, "cmgame", "09", lists.replace("1.0", "0.9")));

		// Once the game ships iridver.dat, cmgame in the listed province 02 goes to mobile with no
		// message.
		asset("iridver.dat");
		assertEquals("mobile|", route(1, "cmgame", "02", lists));
		// mmiap.xml is written next to robolectric.properties on the classpath. It is deleted in
		// finally, so other tests do not see it.
		File mmiap = new File(activity.getClass().getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
		mmiap = new File(mmiap, "mmiap.xml");
		new FileWriter(mmiap).append("<ProgramId>300008</ProgramId>").close();
		try {
			assertEquals("cmgame|", route(1, "mobile", "01", lists));
		} finally {
			mmiap.delete();
		}
	}

	@Test
	public void accountLoginRegistersThenChecksThePassword() {
		proxy.doLogin(activity, loginDone);
		// The first login with a new name registers it; the same password then logs in again.
		assertEquals("0:ok:ann", fillLogin("ann", "pw1"));
		assertEquals("ann", Beldelin.BELDELIN_USER_ENTITY.getUname());
		proxy.doLogin(activity, loginDone);
		assertEquals("0:ok:ann", fillLogin("ann", "pw1"));
		proxy.doLogin(activity, loginDone);
		// A wrong password gives code 2 and an empty account gives code 1, both with a null user.
		assertEquals("2:密码错误:null", fillLogin("ann", "bad"));
		proxy.doLogin(activity, loginDone);
		assertEquals("1:账号不能为空:null", fillLogin("", "x"));
		proxy.doLogin(activity, loginDone);
		// The negative button cancels the login with code 2.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("2:取消登录:null", next());
	}

	@Test
	public void reLoginTellsTheGameThenLogsInAgain() {
		proxy.doLogin(activity, loginDone);
		fillLogin("bob", "pw");
		// reLogin first tells this listener "success", leaves the user logged out, and then shows
		// the login dialog again.
		proxy.logoutListener = msg -> results.add("logout:" + msg);
		proxy.reLogin(activity, loginDone);
		assertEquals("logout:success", next());
		assertFalse(Beldelin.isLogin());
		assertEquals("0:ok:bob", fillLogin("bob", "pw"));
	}

	@Test
	public void purchaseIsPaidOnlyWhenThePlatformSaysSo() {
		Beldelin.PurchaseDialogListener done = (code, msg) -> results.add(code + ":" + msg);
		proxy.purchase(activity, "Sword", 1200, 1, "m-1", done);
		// Without a login, the purchase stops with code 1 before any pay.php request.
		assertEquals("1:请先登录", next());

		proxy.doLogin(activity, loginDone);
		fillLogin("cat", "pw");
		proxy.purchase(activity, "Sword", 1200, 1, "m-2", done);
		// By default the server does not report the payment as paid, so the result is code 4.
		assertEquals("4:未支付", next());
		// The answer is reset in finally, so other tests keep the unpaid default.
		server.payAnswersPaid = true;
		try {
			proxy.purchase(activity, "Sword", 1200, 1, "m-3", done);
			assertEquals("0:支付成功", next());
		} finally {
			server.payAnswersPaid = false;
		}
		// Index 1 is the m-3 request, because m-1 never reached pay.php and m-2 is index 0.
		assertEquals("m-3", server.received("pay.php").get(1).get("ext"));
		assertEquals("1200", server.received("pay.php").get(1).get("price"));
	}

	@Test
	public void lifecycleAndExitReachTheLoadedCarrierProxy() {
		meta.putString("Beldelin.smsChannel", "telecom");
		// The telecom channel loads the telecom proxy, which forwards resume and pause to
		// EgameAgent.resumed.
		assertEquals("0:finish", init());
		proxy.onResume(activity);
		assertSame(activity, EgameAgent.resumed);
		proxy.onPause(activity);
		assertNull(EgameAgent.resumed);

		proxy.exit(activity, exitDone);
		// This exit shows no dialog and reaches onNodialog.
		assertEquals("no dialog", next());
	}
}
