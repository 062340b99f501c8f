/*
 * Stand-in for the Facebook SDK's Graph request: Facebook's servers can't be had here. An /fql
 * friends query answers from the friends a test gives (each with uid, name, pic_square and
 * is_app_user), filtered by the query's is_app_user, name prefix and "limit offset, count". With no
 * friends given the answer is empty; failWith makes the next answer that error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private static final Pattern APP_USER = Pattern.compile("is_app_user = (\\d)");
	private static final Pattern NAME_PREFIX = Pattern.compile("strpos\\(lower\\(name\\),\"((?:[^\"\\\\]|\\\\.)*)\"\\) = 0");
	private static final Pattern LIMIT = Pattern.compile(" limit (\\d+), (\\d+)$");

	public static List<JSONObject> friends;
	public static String failWith;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is not kept, so GET and POST give the same answer.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	/**
	 * execute runs on the main thread inside the posted task, and no network call is made, unlike
	 * the SDK's background request.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		String error = failWith;
		failWith = null;
		if (error == null && (session == null || !session.isOpened())) {
			error = "session is not open";
		} else if (error == null && !"/fql".equals(graphPath)) {
			error = "unknown path " + graphPath;
		}
		if (error != null) {
			return new Response(null, new FacebookRequestError(error));
		}
		// With no friends given, the response holds neither a graph object nor an error, so
		// getGraphObject gives null rather than an empty data list.
		if (friends == null) {
			return new Response(null, null);
		}
		String query = parameters.getString("q", "");
		Matcher appUser = APP_USER.matcher(query);
		String appUserFlag = appUser.find() ? appUser.group(1) : null;
		Matcher prefix = NAME_PREFIX.matcher(query);
		String namePrefix = prefix.find() ? prefix.group(1).replaceAll("\\\\(.)", "$1") : null;
		Matcher limit = LIMIT.matcher(query);
		boolean limited = limit.find();
		int skip = limited ? Integer.parseInt(limit.group(1)) : 0;
		int count = limited ? Integer.parseInt(limit.group(2)) : Integer.MAX_VALUE;
		JSONArray data = new JSONArray();
		try {
			for (JSONObject friend : friends) {
				if (appUserFlag != null && friend.optBoolean("is_app_user") != "1".equals(appUserFlag)) {
					continue;
				}
				if (namePrefix != null && !friend.optString("name").toLowerCase().startsWith(namePrefix)) {
					continue;
				}
				if (skip-- > 0) {
					continue;
				}
				if (data.length() == count) {
					break;
				}
				data.put(new JSONObject().put("uid", friend.opt("uid")).put("name", friend.opt("name"))
						.put("pic_square", friend.opt("pic_square")));
			}
			return new Response(new GraphObject(new JSONObject().put("data", data)), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}
}
