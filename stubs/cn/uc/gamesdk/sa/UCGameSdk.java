/*
 * Stand-in for the UC game center SDK, which can't be had here. init answers the init callback (0)
 * and the pay callback (1), failing both without an app_id; the pay callback also hears every paid
 * order (see cn.uc.paysdk.SDKCore). It keeps the life-cycle events it is told.
 */
package cn.uc.gamesdk.sa;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UCGameSdk {

	public static final int CALLBACK_INIT = 0;
	public static final int CALLBACK_PAY = 1;

	private static final UCGameSdk sdk = new UCGameSdk();

	public final List<ActivityLifeCycle> lifeCycles = new ArrayList<ActivityLifeCycle>();
	public boolean exited;
	private final Map<Integer, SDKCallbackListener> callbacks = new HashMap<Integer, SDKCallbackListener>();

	public static UCGameSdk defaultSdk() {
		return sdk;
	}

	public void setCallback(int id, SDKCallbackListener listener) {
		callbacks.put(id, listener);
	}

	public void lifeCycle(Activity activity, ActivityLifeCycle event) {
		lifeCycles.add(event);
	}

	public void init(Activity activity, Bundle params) {
		exited = false;
		for (int id : new int[] { CALLBACK_PAY, CALLBACK_INIT }) {
			SDKCallbackListener listener = callbacks.get(id);
			if (TextUtils.isEmpty(params.getString("app_id"))) {
				listener.onErrorResponse(new SDKError("app_id missing"));
			} else {
				listener.onSuccessful(id, new Response(Response.LISTENER_TYPE_INIT, "{}"));
			}
		}
	}

	public void payResult(Response response) {
		SDKCallbackListener listener = callbacks.get(CALLBACK_PAY);
		if (listener != null) {
			listener.onSuccessful(CALLBACK_PAY, response);
		}
	}

	public void exit(Activity activity) {
		exited = true;
	}
}
