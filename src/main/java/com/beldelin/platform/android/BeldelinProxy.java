/*
 * Routes the game's lifecycle, login, purchase, pay and exit calls to one channel stub chosen from
 * the meta-data. load reads Beldelin.channel and builds the matching class by reflection, falling
 * back to BeldelinSmsProxy when that fails. The stub is kept in the singleton and reused while the
 * channel stays the same, and a call finding no stub loads one first. For the SMS stub, target
 * hands calls to the instance BeldelinSmsProxy.getInstance returns when there is one.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/** The game's entry to the SDK: it loads the stub of the game's channel and forwards the game's calls. */
public class BeldelinProxy {

	/**
	 * One proxy per process, made lazily under the class lock by getInstance.
	 */
	private static BeldelinProxy instance;

	public Beldelin.LogoutListener logoutListener;
	public Beldelin.PurchaseListener purchaseListener;
	private BeldelinProxyStub stub;

	public static synchronized BeldelinProxy getInstance() {
		if (instance == null) {
			instance = new BeldelinProxy();
		}
		return instance;
	}

	public Bundle getMetaData() {
		return Beldelin.metaData;
	}

	// Loads the meta-data, then gamecenter.<c>.BeldelinProxyStubImpl4<c> for Beldelin.channel <c>, else BeldelinSmsProxy
	private void load(Context context) {
		Beldelin.loadMetaData(context);
		String c = Beldelin.metaData.getString("Beldelin.channel");
		// For channel "abc" this gives
		// com.beldelin.platform.android.gamecenter.abc.BeldelinProxyStubImpl4abc. With no channel
		// set, the text "null" is spliced in instead.
		String className = "com.beldelin.platform.android.gamecenter." + c + ".BeldelinProxyStubImpl4" + c;
		// onCreate and every init run load again; this keeps the current stub, and any state in
		// it, when the channel hasn't changed.
		if (stub != null && stub.getClass().getName().equals(className)) {
			return;
		}
		try {
			// The class needs a public no-argument constructor. A missing class, a failing
			// constructor or a class that isn't a BeldelinProxyStub (the cast is inside the try)
			// all end in the SMS stub.
			stub = (BeldelinProxyStub) Class.forName(className).newInstance();
		} catch (Exception e) {
			stub = new BeldelinSmsProxy();
		}
		BeldelinUtil.logd("BeldelinProxy", "stub:" + stub.getClass().getName());
	}

	private boolean isSmsStub(Context context) {
		if (stub == null) {
			load(context);
		}
		// Exact class comparison, so a subclass of BeldelinSmsProxy doesn't count as the SMS stub.
		return stub.getClass() == BeldelinSmsProxy.class;
	}

	// The carrier proxy that init loaded gets the calls for the SMS stub; any other stub gets its own
	private BeldelinProxyStub target(Context context) {
		return isSmsStub(context) && BeldelinSmsProxy.getInstance() != null ? BeldelinSmsProxy.getInstance() : stub;
	}

	public void onCreate(Application application) {
		load(application);
		// Order: meta-data and stub first, then the carrier SDK, then the stub's own onCreate.
		BeldelinSmsProxy.loadCarrierSdk(application);
		stub.onCreate(application);
	}

	public void init(Activity activity, Beldelin.initCallback initCallback) {
		load(activity);
		// The SMS stub's init goes through BeldelinSmsProxy.startInit; any other stub gets init
		// directly.
		if (isSmsStub(activity)) {
			BeldelinSmsProxy.startInit(activity, initCallback);
		} else {
			stub.init(activity, initCallback);
		}
	}

	public void doLogin(Activity activity, Beldelin.LoginListener loginListener) {
		target(activity).doLogin(activity, loginListener);
	}

	public void reLogin(Activity activity, Beldelin.LoginListener loginListener) {
		target(activity).reLogin(activity, loginListener);
	}

	public void purchase(Activity activity, String itemName, int price, int quantity, String merchOrderId, Beldelin.PurchaseDialogListener listener) {
		target(activity).purchase(activity, itemName, price, quantity, merchOrderId, listener);
	}

	/** Pays through the carrier; a message that the SMS config set is shown and reported instead. */
	public void smsPay(Activity activity, String itemName, String itemCode, int price, Beldelin.PurchaseListener listener) {
		String msg = BeldelinSmsProxy.getMsg();
		if (!TextUtils.isEmpty(msg)) {
			BeldelinToastUtil.showMessage(activity, msg);
			// Code 1 with the message; the carrier is never asked to pay.
			listener.onComplete(1, msg);
		} else {
			target(activity).smsPay(activity, itemName, itemCode, price, listener);
		}
	}

	public void exit(Activity activity, Beldelin.ExitCallback exitCallback) {
		target(activity).exit(activity, exitCallback);
	}

	public void onStart(Activity activity) {
		target(activity).onStart(activity);
	}

	public void onRestart(Activity activity) {
		target(activity).onRestart(activity);
	}

	public void onResume(Activity activity) {
		target(activity).onResume(activity);
	}

	public void onPause(Activity activity) {
		target(activity).onPause(activity);
	}

	public void onStop(Activity activity) {
		target(activity).onStop(activity);
	}

	public void onDestroy(Activity activity) {
		target(activity).onDestroy(activity);
	}

	public void onNewIntent(Activity activity, Intent intent) {
		target(activity).onNewIntent(activity, intent);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		target(activity).onActivityResult(activity, requestCode, resultCode, data);
	}
}
