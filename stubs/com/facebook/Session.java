/*
 * Stand-in for the Facebook SDK's session: Facebook's sign-in can't be had here. Opening a session
 * with no token shows a plain dialog; the player's "Log in" opens it with a new token, "Cancel"
 * fails the login. Every state change reaches the request's callback and the added callbacks.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {
		final Activity activity;
		StatusCallback callback;
		String[] permissions;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(String[] permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static Session activeSession;

	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/**
	 * The context is ignored.
	 */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored: a new session has no token, so the login dialog always shows, even
	 * when it is false.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setPermissions(permissions.toArray(new String[0]))
				.setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && session.accessToken != null) {
			bundle.putString(TOKEN_KEY, session.accessToken);
		}
	}

	/** The saved session with its token loaded, null when the bundle holds none. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session(context);
		session.accessToken = token;
		session.state = SessionState.CREATED_TOKEN_LOADED;
		session.addCallback(callback);
		return session;
	}

	/**
	 * The permissions are never checked or kept, so any list opens the same way.
	 */
	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		if (accessToken != null) {
			setState(SessionState.OPENED);
			return;
		}
		setState(SessionState.OPENING);
		new AlertDialog.Builder(request.activity).setTitle("Facebook").setMessage("Log in with Facebook?")
				.setCancelable(false).setPositiveButton("Log in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accessToken = "fb-" + UUID.randomUUID();
						setState(SessionState.OPENED);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setState(SessionState.CLOSED_LOGIN_FAILED);
					}
				}).show();
	}

	/** The stand-in's sign-in answers in its own dialog, so no activity result belongs to it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Callbacks run on the calling thread and always get a null exception, even for
	 * CLOSED_LOGIN_FAILED, where Facebook's SDK passes one.
	 */
	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}
}
