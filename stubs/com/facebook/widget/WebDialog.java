/*
 * Stand-in for the Facebook SDK's feed and request dialogs: Facebook's servers can't be had here.
 * A plain dialog shows the params; "Post"/"Send" answers with a new post_id/request id, "Cancel"
 * answers with no id, and closing it answers with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static int lastId = 1000;
	private final AlertDialog dialog;

	/**
	 * Neither builder keeps its session, and the params show only as the message or name text, not
	 * as a web page.
	 */
	WebDialog(Context context, String title, final String idKey, String action, Bundle params,
			final OnCompleteListener listener) {
		dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(params.getString("message", params.getString("name", "")))
				.setPositiveButton(action, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						Bundle values = new Bundle();
						// Unlike Facebook's requests dialog, this gives back no to[] recipient
						// ids, only the new id.
						values.putString(idKey, String.valueOf(++lastId));
						listener.onComplete(values, null);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						listener.onComplete(new Bundle(), null);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						listener.onComplete(null, new FacebookOperationCanceledException("closed"));
					}
				}).create();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public static class Builder {
		private final Context context;
		private final Bundle params;
		private final String title;
		private final String idKey;
		private final String action;
		private OnCompleteListener listener;

		Builder(Context context, Bundle params, String title, String idKey, String action) {
			this.context = context;
			this.params = params;
			this.title = title;
			this.idKey = idKey;
			this.action = action;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, title, idKey, action, params, listener);
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			super(context, params, "Post to Facebook", "post_id", "Post");
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, params, "Send a request", "request", "Send");
		}
	}
}
