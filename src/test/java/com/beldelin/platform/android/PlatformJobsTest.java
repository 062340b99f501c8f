package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldelin.platform.android.carrier.BeldelinSmsProxy4telecom;

import cn.egame.terminal.paysdk.EgamePay;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class PlatformJobsTest extends GameTestBase {

	@Test
	public void initFetchesTheSmsConfigAndLoadsTheCarrierThatItPicks() {
		meta.putBoolean("Beldelin.mergeSmsSdk", true);
		meta.putString("Beldelin.smsChannel", "cmgame");
		meta.putString("Beldelin.gameCode", "g1");
		server.smsConfigs.put("7/g1", "{\"default\":{\"mobile\":\"\",\"cmgame\":\"\",\"telecom\":\"\",\"unicom\":\"\"}}");
		sim("460030912121001", "89860312345678901234");
		final AtomicReference<Object> result = new AtomicReference<Object>();

		BeldelinProxy.getInstance().init(activity, new Beldelin.initCallback() {
			public void onComplete(int code, Object msg) {
				result.set(code + ":" + msg);
			}
		});
		waitFor(() -> result.get() != null);

		assertEquals("0:finish", result.get());
		assertTrue(BeldelinSmsProxy.getInstance() instanceof BeldelinSmsProxy4telecom);
		assertTrue(EgamePay.initialized);
		assertEquals("static.example", server.received("g1.html").get(0).get("_host"));
	}
}
