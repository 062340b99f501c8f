/*
 * Talks to the platform's web API for logins, orders and payments, and keeps the SDK's settings
 * and the current user in static fields. loadMetaData fills metaData and the ids from the
 * application's meta-data. callPlatform posts a form on a thread pool and hands retcode, retmsg
 * and data back on the main thread; login, getOrder and appPay all go through it. A login that
 * answers code 0 with data stores the user that isLogin, getUserId and the order and pay calls
 * read. appPay takes its listener and merchant order id from what prepareSingleChannelPurchase
 * left, so that call has to come first.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** The SDK's facade: the platform's login, orders and payments, and the game's settings. */
public class Beldelin {

	public interface initCallback {
		void onComplete(int code, Object msg);
	}

	/**
	 * In Beldelin's own logins the code is 0 with a user on success, 2 when appLogin's dialog is
	 * cancelled, -1 when the platform can't be reached, and otherwise the platform's retcode with
	 * a null user.
	 */
	public interface LoginListener {
		void onComplete(int code, String msg, BeldelinEntity entity);
	}

	public interface RegistListener {
		void onComplete(int code, String msg, BeldelinEntity entity);
	}

	public interface PurchaseListener {
		void onComplete(int code, String msg);
	}

	public interface PurchaseDialogListener {
		void onComplete(int code, String msg);
	}

	public interface GetOrderListener {
		void onComplete(int code, String msg, BeldelinDataEntity data);
	}

	public interface ExitCallback {
		void onNodialog();

		void onNoExiterProvide();

		void onConfirmExit();

		void onCancelExit();
	}

	public interface LogoutListener {
		void onLogout(String msg);
	}

	/** The result of a Facebook feed or request dialog. */
	public interface DialogListener {
		void onComplete(int code, String msg);
	}

	/** The answer of a Facebook friends query: its JSON, or the error it met. */
	public interface FriendsListener {
		void onComplete(String json);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);
	}

	interface PlatformCallback {
		void onComplete(int code, String msg, JSONObject data);
	}

	/**
	 * Base address: callPlatform and UCPAY_PAYMENT_INTERFACE append a script name to it.
	 */
	static final String PLATFORM_URL = "http://api.example/sdkapi/";

	/**
	 * loadMetaData puts an empty Bundle here when the application has no meta-data, so readers
	 * such as metaString need no null check.
	 */
	public static Bundle metaData = new Bundle();
	/**
	 * Set by a login that answers code 0 with data and cleared by logout; isLogin is only a null
	 * test on it.
	 */
	public static BeldelinEntity BELDELIN_USER_ENTITY = null;
	public static String PRODUCT_ID = "";
	public static String platId = "";
	public static String u1 = "";
	public static String u2 = "";
	public static String trackerUrl = "";
	/**
	 * Merchant order id left by prepareSingleChannelPurchase; getOrder and appPay each send it
	 * once and reset it to "", so it never rides on a later order.
	 */
	public static String PAY_ORDER_EXT = "";
	/**
	 * Labels of the confirm and cancel buttons in appLogin's dialog.
	 */
	public static String NOTICE_LANAGE_2 = "确定";
	public static String NOTICE_LANAGE_3 = "取消";
	public static String UCPAY_PAYMENT_INTERFACE = PLATFORM_URL + "ucpay_notify.php";

	public static LoginListener BELDELIN_FACEBOOK_LOGIN_DIALOG_LISTENER;
	public static DialogListener BELDELIN_FACEBOOK_FEED_DIALOG_LISTENER;
	public static DialogListener BELDELIN_FACEBOOK_REQUEST_DIALOG_LISTENER;
	public static FriendsListener FACEBOOK_GET_APP_FRIENDS_LISTENER;
	public static FriendsListener FACEBOOK_GET_FRIENDS_LISTENER;
	public static FriendsListener FACEBOOK_GET_FRIENDS_BY_NAME_PREFIX_LISTENER;

	/**
	 * The listener of the purchase under way; prepareSingleChannelPurchase sets it and appPay
	 * answers through it.
	 */
	private static PurchaseDialogListener purchaseDialogListener;
	/**
	 * Cached pool: each platform call takes an idle or a new thread, so calls can overlap and
	 * their answers can come back in any order.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/** Reads the application's meta-data and the settings the SDK takes from it. */
	static void loadMetaData(Context context) {
		Bundle bundle = BeldelinUtil.getMetadata(context);
		// getMetadata gives null when the package can't be found or has no meta-data.
		metaData = bundle == null ? new Bundle() : bundle;
		PRODUCT_ID = metaString("Beldelin.productId");
		platId = metaString("Beldelin.platId");
		u1 = metaString("Beldelin.u1");
		u2 = metaString("Beldelin.u2");
		trackerUrl = metaString("Beldelin.trackerUrl");
	}

	/**
	 * Manifest meta-data can be numbers or booleans, so any value is turned into text: an integer
	 * 1001 reads as "1001", and an absent key reads as "".
	 */
	private static String metaString(String key) {
		Object value = metaData.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * Posts params to the platform off the main thread; the answer's retcode, retmsg and data reach
	 * the callback on the main thread, code -1 when the platform can't be reached.
	 */
	static void callPlatform(final String path, final Bundle params, final PlatformCallback callback) {
		executor.execute(new Runnable() {
			public void run() {
				// -1 stays the code when openUrl or JSON parsing throws; optInt also gives -1 when
				// the answer has no retcode.
				int code = -1;
				String msg;
				JSONObject data = null;
				try {
					JSONObject json = BeldelinUtil.parseJson(BeldelinUtil.openUrl(PLATFORM_URL + path, "POST", params, ""));
					code = json.optInt("retcode", -1);
					msg = json.optString("retmsg", "");
					data = json.optJSONObject("data");
				} catch (Exception e) {
					msg = "网络错误：" + e.getMessage();
				}
				// Copied into finals so that the main-thread Runnable can capture them.
				final int resultCode = code;
				final String resultMsg = msg;
				final JSONObject resultData = data;
				// Posting to the main looper lets listeners touch views and dialogs directly.
				BeldelinToastUtil.handler.post(new Runnable() {
					public void run() {
						callback.onComplete(resultCode, resultMsg, resultData);
					}
				});
			}
		});
	}

	/**
	 * Adds the product id and posts to the given script. On code 0 with a data object it builds
	 * the user from uid and uname and makes that the current user before the listener runs. On any
	 * other answer the listener gets a null user and the current user stays as it was.
	 */
	private static void login(String path, Bundle params, final LoginListener listener) {
		params.putString("product_id", PRODUCT_ID);
		callPlatform(path, params, new PlatformCallback() {
			public void onComplete(int code, String msg, JSONObject data) {
				BeldelinEntity user = null;
				if (code == 0 && data != null) {
					user = new BeldelinEntity(data.optString("uid"), data.optString("uname"));
					BELDELIN_USER_ENTITY = user;
				}
				listener.onComplete(code, msg, user);
			}
		});
	}

	/** The platform's account login: a dialog asks for the account and password. */
	public static void appLogin(Activity activity, final LoginListener listener) {
		final EditText account = new EditText(activity);
		account.setHint("账号");
		final EditText password = new EditText(activity);
		password.setHint("密码");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(account);
		layout.addView(password);
		// Not cancelable, so the back key can't close the dialog without one of the two button
		// answers.
		new AlertDialog.Builder(activity).setTitle("登录").setView(layout).setCancelable(false)
				.setPositiveButton(NOTICE_LANAGE_2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Bundle params = new Bundle();
						params.putString("uname", account.getText().toString());
						params.putString("pwd", password.getText().toString());
						login("login.php", params, listener);
					}
				}).setNegativeButton(NOTICE_LANAGE_3, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling answers code 2 at once, without contacting the platform.
						listener.onComplete(2, "取消登录", null);
					}
				}).show();
	}

	/** Guest login bound to this device. */
	public static void autoRegist(Activity activity, final RegistListener listener) {
		// The udid comes from getOpenUDID, so every call from the same install sends the same
		// value.
		Bundle params = new Bundle();
		params.putString("udid", getOpenUDID(activity));
		// Wraps the RegistListener in a LoginListener so that guest login reuses login's user
		// handling.
		login("guest.php", params, new LoginListener() {
			public void onComplete(int code, String msg, BeldelinEntity entity) {
				listener.onComplete(code, msg, entity);
			}
		});
	}

	/** The platform user bound to a Facebook access token. */
	public static void facebookTokenLogin(Activity activity, String token, LoginListener listener) {
		Bundle params = new Bundle();
		params.putString("token", token);
		login("fblogin.php", params, listener);
	}

	/**
	 * Only forgets the local user; nothing is sent to the platform.
	 */
	public static void logout(Activity activity) {
		BELDELIN_USER_ENTITY = null;
	}

	public static boolean isLogin() {
		return BELDELIN_USER_ENTITY != null;
	}

	/**
	 * Gives "" when nobody is logged in, and getOrder and appPay then send that as user_id.
	 */
	public static String getUserId() {
		return isLogin() ? BELDELIN_USER_ENTITY.getUserId() : "";
	}

	/** Asks the platform for an order of that type, with PAY_ORDER_EXT (used once), for the logged-in user. */
	public static void getOrder(String type, final GetOrderListener listener) {
		Bundle params = new Bundle();
		params.putString("type", type);
		params.putString("user_id", getUserId());
		params.putString("product_id", PRODUCT_ID);
		params.putString("ext", PAY_ORDER_EXT);
		// Cleared before the request is sent, so the id goes with this order alone.
		PAY_ORDER_EXT = "";
		callPlatform("order.php", params, new PlatformCallback() {
			public void onComplete(int code, String msg, JSONObject data) {
				// A null data object reaches the listener as an entity holding "".
				listener.onComplete(code, msg, new BeldelinDataEntity(data == null ? "" : data.toString()));
			}
		});
	}

	/** Keeps the listener of the purchase under way; the merchant order id goes with the next order. */
	public static void prepareSingleChannelPurchase(Activity activity, String merchOrderId, PurchaseDialogListener listener) {
		// This overwrites any earlier listener and id. A purchase that hasn't yet reached appPay
		// loses both.
		purchaseDialogListener = listener;
		PAY_ORDER_EXT = merchOrderId;
	}

	/** Pays the item through the platform for the logged-in user. */
	public static void appPay(Activity activity, String itemName, int price) {
		// The shared state is read and cleared first, so the id is used up even when the call is
		// refused for lack of a login.
		final PurchaseDialogListener listener = purchaseDialogListener;
		String ext = PAY_ORDER_EXT;
		PAY_ORDER_EXT = "";
		if (!isLogin()) {
			// Code 1 with a login prompt, without contacting the platform.
			listener.onComplete(1, "请先登录");
			return;
		}
		Bundle params = new Bundle();
		params.putString("item", itemName);
		params.putString("price", String.valueOf(price));
		params.putString("user_id", getUserId());
		params.putString("product_id", PRODUCT_ID);
		params.putString("ext", ext);
		callPlatform("pay.php", params, new PlatformCallback() {
			public void onComplete(int code, String msg, JSONObject data) {
				listener.onComplete(code, msg);
			}
		});
	}

	/** A device id made once and kept. */
	public static String getOpenUDID(Context context) {
		// The first call stores a random UUID in the private "Beldelin" preferences. commit writes
		// it synchronously, so later calls and later launches read the same id until the app's
		// data is cleared.
		SharedPreferences sp = context.getSharedPreferences("Beldelin", Context.MODE_PRIVATE);
		String udid = sp.getString("openudid", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			sp.edit().putString("openudid", udid).commit();
		}
		return udid;
	}
}
