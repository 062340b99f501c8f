/*
 * Declares every call BeldelinProxy forwards to a channel stub: application creation, init, login,
 * purchase, carrier pay, exit, and the activity's lifecycle, intent and result callbacks.
 * BeldelinProxy builds the implementation by reflection from the channel name, so each
 * implementation needs a public no-argument constructor.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

/** The calls that BeldelinProxy forwards to the stub of the game's channel. */
public interface BeldelinProxyStub {

	void onCreate(Application application);

	void init(Activity activity, Beldelin.initCallback initCallback);

	void doLogin(Activity activity, Beldelin.LoginListener loginListener);

	void reLogin(Activity activity, Beldelin.LoginListener loginListener);

	void purchase(Activity activity, String itemName, int price, int quantity, String merchOrderId, Beldelin.PurchaseDialogListener listener);

	void smsPay(Activity activity, String itemName, String itemCode, int price, Beldelin.PurchaseListener listener);

	void exit(Activity activity, Beldelin.ExitCallback exitCallback);

	void onStart(Activity activity);

	void onRestart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onStop(Activity activity);

	void onDestroy(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
