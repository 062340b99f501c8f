/*
 * Stand-in for the Beldelin platform's servers and the hosts the SDK calls: login, guest and
 * Facebook-token login, orders, payments and purchase reports (api.example), the tracker's
 * start.php / regist.php (any host), the SMS channel config (static.example) and the area lookup
 * (area.example). In-process on a loopback port; start() points the JVM's http and https proxies
 * at it, so the code's fixed http URLs reach it and https ones fail. It keeps users, orders and
 * every request in memory and answers from them and from the data a test puts in; payments answer
 * unpaid unless payAnswersPaid is set.
 */
package com.beldelin.platform.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer implements HttpHandler {

	/** SMS channel configs by "productId/gameCode". */
	public final Map<String, String> smsConfigs = new ConcurrentHashMap<String, String>();
	/** Provinces by phone-number segment. */
	public final Map<String, String> areas = new ConcurrentHashMap<String, String>();
	/** Bodies that answer the next requests to a file name (such as "start.php") before its own rule. */
	public final Map<String, Deque<String>> nextAnswers = new ConcurrentHashMap<String, Deque<String>>();
	public volatile boolean payAnswersPaid;

	private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String> boundUsers = new HashMap<String, String>();
	private int lastId = 10000;
	private final HttpServer server;

	private PlatformServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public static PlatformServer start() throws IOException {
		PlatformServer platform = new PlatformServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(platform.server.getAddress().getPort()));
		// https can't be answered here: its tunnel requests reach this server and fail
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(platform.server.getAddress().getPort()));
		return platform;
	}

	public void answerNext(String name, String body) {
		nextAnswers.computeIfAbsent(name, k -> new ConcurrentLinkedDeque<String>()).add(body);
	}

	/** The params of each request to that file name, in order, with "_host" (and "_order", the order id issued) added. */
	public List<Map<String, String>> received(String name) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		synchronized (received) {
			for (Map<String, String> params : received) {
				if (name.equals(params.get("_name"))) {
					found.add(params);
				}
			}
		}
		return found;
	}

	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = new HashMap<String, String>();
		parse(uri.getRawQuery(), params);
		parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), params);
		params.put("_host", host);
		params.put("_name", name);
		received.add(params);
		Deque<String> queued = nextAnswers.get(name);
		String body = queued == null ? null : queued.poll();
		try {
			if (body == null) {
				body = answer(host, path, name, params);
			}
		} catch (JSONException e) {
			body = null;
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(String host, String path, String name, Map<String, String> params)
			throws JSONException {
		if ("static.example".equals(host) && path.startsWith("/sdkapi/sms/") && path.endsWith(".html")) {
			return smsConfigs.get(path.substring(12, path.length() - 5));
		}
		if ("area.example".equals(host)) {
			String province = areas.get(String.valueOf(params.get("m")));
			return new JSONObject().put("retcode", province == null ? 1 : 0).put("data", province == null ? "" : province).toString();
		}
		if ("login.php".equals(name)) {
			String uname = value(params, "uname");
			String[] account = accounts.get(uname);
			if (uname.isEmpty()) {
				return result(1, "账号不能为空", null);
			} else if (account == null) {
				account = new String[] { String.valueOf(++lastId), value(params, "pwd") };
				accounts.put(uname, account);
			} else if (!account[1].equals(value(params, "pwd"))) {
				return result(2, "密码错误", null);
			}
			return user(account[0], uname);
		} else if ("guest.php".equals(name) || "fblogin.php".equals(name)) {
			String key = "guest.php".equals(name) ? value(params, "udid") : value(params, "token");
			if (key.isEmpty()) {
				return result(1, "缺少登录凭据", null);
			}
			String uid = boundUsers.get(name + key);
			if (uid == null) {
				uid = String.valueOf(++lastId);
				boundUsers.put(name + key, uid);
			}
			return user(uid, name.replace(".php", "_") + uid);
		} else if ("order.php".equals(name)) {
			if (value(params, "product_id").isEmpty()) {
				return result(3, "产品不存在", null);
			}
			params.put("_order", String.valueOf(++lastId));
			return result(0, "ok", new JSONObject().put("order_id", params.get("_order")).put("token", UUID.randomUUID().toString()));
		} else if ("pay.php".equals(name)) {
			return payAnswersPaid ? result(0, "支付成功", null) : result(4, "未支付", null);
		} else if ("purchase.php".equals(name) || "start.php".equals(name) || "regist.php".equals(name)) {
			return result(0, "ok", null);
		}
		return null;
	}

	private static String value(Map<String, String> params, String key) {
		String value = params.get(key);
		return value == null ? "" : value;
	}

	private static String user(String uid, String uname) throws JSONException {
		return result(0, "ok", new JSONObject().put("uid", uid).put("uname", uname));
	}

	private static String result(int code, String msg, JSONObject data) throws JSONException {
		JSONObject json = new JSONObject().put("retcode", code).put("retmsg", msg);
		if (data != null) {
			json.put("data", data);
		}
		return json.toString();
	}

	private static void parse(String form, Map<String, String> into) throws IOException {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
