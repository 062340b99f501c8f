package com.beldelin.platform.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Progress dialog and toasts, safe to call from any thread. */
public class BeldelinToastUtil {

	public static final Handler handler = new Handler(Looper.getMainLooper());
	private static ProgressDialog progressDialog;

	// Runs now on the main thread, else posts to it, so that calls keep their order
	static void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public static void showProgressDialog(final Context context, final String title, final String msg) {
		runOnMain(new Runnable() {
			public void run() {
				dismiss();
				progressDialog = ProgressDialog.show(context, title, msg);
			}
		});
	}

	public static void hideProgressDialog() {
		runOnMain(new Runnable() {
			public void run() {
				dismiss();
			}
		});
	}

	private static void dismiss() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			progressDialog = null;
		}
	}

	public static void showMessage(final Context context, final String msg) {
		runOnMain(new Runnable() {
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
