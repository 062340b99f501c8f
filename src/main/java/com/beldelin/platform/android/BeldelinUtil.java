/*
 * Shared low-level helpers: an HTTP client that form-encodes a Bundle, JSON parsing, meta-data and
 * resource lookups, and readers of device, network and SIM details. Most device readers catch
 * failures and turn them, and nulls, into "" (or 0 and "00" in the SIM helpers), so callers seldom
 * test for either. openUrl and parseJson throw instead, and Beldelin.callPlatform catches what
 * they throw.
 */
package com.beldelin.platform.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinUtil {

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** Sends params (query for GET, form body for POST) and returns the answer's body. */
	public static String openUrl(String url, String method, Bundle params, String cookie) throws IOException {
		// Pairs go in the Bundle's keySet order, with key and value URL-encoded as UTF-8 and null
		// values as empty. For example a=1 and b="x y" give a=1&b=x+y.
		StringBuilder query = new StringBuilder();
		if (params != null) {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append("=")
						.append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
			}
		}
		// Any method other than exactly "POST" puts the query on the URL, joined with "&" when the
		// URL already has a "?".
		boolean post = "POST".equals(method);
		if (!post && query.length() > 0) {
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 10 s to connect and 15 s per read; a timeout surfaces as an IOException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod(method);
		if (!TextUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		if (post) {
			// POST sends the query as the form body, and setDoOutput must come before
			// getOutputStream.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		// HttpURLConnection throws here on an HTTP error status such as 404, so an error page
		// never comes back as a body.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
			conn.disconnect();
		}
	}

	public static JSONObject parseJson(String json) throws JSONException {
		return new JSONObject(json);
	}

	/** Each entry is key":"value: quoted, joined with commas and wrapped in braces. */
	public static String listToJson(List<String> list) {
		// The first entry is opened with a bare quote, since the builder then holds only "{", and
		// every later entry with a comma. Entries a":"1 and b":"2 give {"a":"1","b":"2"}, and an
		// empty list gives {}. Entries are not escaped.
		StringBuilder json = new StringBuilder("{");
		for (String entry : list) {
			json.append(json.length() == 1 ? "\"" : ",\"").append(entry).append("\"");
		}
		return json.append("}").toString();
	}

	public static String getApplicationVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be absent from the manifest, and then "" comes back.
			return version == null ? "" : version;
		} catch (Exception e) {
			return "";
		}
	}

	/** The game's string resource of that name, null when it has none. */
	public static String getResourcesString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// getIdentifier answers 0 when the package has no string of that name.
		return id == 0 ? null : context.getString(id);
	}

	/**
	 * An absent key or missing meta-data gives ""; a non-string value is turned into text.
	 */
	public static String getMetadata(Context context, String key) {
		Bundle metaData = getMetadata(context);
		Object value = metaData == null ? null : metaData.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/** The application's meta-data, which Android gives only when GET_META_DATA is asked for; null when none. */
	static Bundle getMetadata(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	// Phone state that the device refuses or lacks reads as ""
	private static String phoneState(Context context, Function<TelephonyManager, String> read) {
		try {
			String value = read.apply(telephony(context));
			return value == null ? "" : value;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getImsi(Context context) {
		return phoneState(context, TelephonyManager::getSubscriberId);
	}

	/** 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 any other, by the IMSI's MCC and MNC. */
	public static int getSimTypeByImsi(String imsi) {
		// Fewer than five characters can't hold the MCC and MNC. The first five are searched for
		// in the space-separated lists; "460021234567890" gives "46002", which is in the first
		// list, so the answer is 1.
		if (imsi == null || imsi.length() < 5) {
			return 0;
		}
		String plmn = imsi.substring(0, 5);
		if ("46000 46002 46004 46007 46008 46013".contains(plmn)) {
			return 1;
		} else if ("46001 46006 46009 46010".contains(plmn)) {
			return 2;
		} else if ("46003 46005 46011 46012".contains(plmn)) {
			return 3;
		}
		return 0;
	}

	public static int getSimType(Context context) {
		return getSimTypeByImsi(getImsi(context));
	}

	/** The two-digit province code of a China Mobile ICCID (898600/898602), "00" when unknown. */
	public static String getSimProvince(Context context) {
		String iccid = phoneState(context, TelephonyManager::getSimSerialNumber);
		// Needs at least ten characters and one of the two prefixes, and characters 8 and 9 must
		// be digits. "89860005121234567890" gives "12".
		if (iccid.length() >= 10 && (iccid.startsWith("898600") || iccid.startsWith("898602"))
				&& TextUtils.isDigitsOnly(iccid.substring(8, 10))) {
			return iccid.substring(8, 10);
		}
		return "00";
	}

	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocalAndroidId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	@SuppressWarnings("deprecation")
	public static String getLocalDeviceId(Context context) {
		return phoneState(context, TelephonyManager::getDeviceId);
	}

	/** Google Play services' advertising id when the game ships it, else "". */
	public static String getGoogleAdvertisingId(Context context) {
		// Looked up by reflection, so the SDK builds and runs without Play services. Throwable
		// also covers a missing class (ClassNotFoundException) and failures wrapped in
		// InvocationTargetException, such as the refusal Play services gives to a call on the main
		// thread.
		try {
			Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
					.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
			Object id = info.getClass().getMethod("getId").invoke(info);
			return id == null ? "" : id.toString();
		} catch (Throwable e) {
			return "";
		}
	}

	public static String getLocalNetworkTypeName(Context context) {
		try {
			NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			// There is no active network info when the device is offline.
			return info == null ? "" : info.getTypeName();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getLocalSimOperator(Context context) {
		return phoneState(context, TelephonyManager::getSimOperator);
	}
}
