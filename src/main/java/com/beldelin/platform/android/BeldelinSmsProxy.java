/*
 * Chooses and loads a carrier-specific SMS payment proxy, and also serves as that proxy's base
 * class with defaults that only log. startInit takes the channel from metadata or an asset. When
 * mergeSmsSdk is set, it reads SIM type and province and fetches a JSON channel config in an
 * AsyncTask. Meanwhile a main-thread Handler polls until that task ends or about five seconds
 * pass, then instantiates BeldelinSmsProxy4<channel> by reflection and calls its init. getChannel
 * maps SIM type, province and the cached config to a channel name and sets msg. These steps share
 * all their state through static fields.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.beldelin.platform.android.common.ImsiUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class BeldelinSmsProxy implements BeldelinProxyStub
{

	/**
	 * Current channel name; startInit, the background task, getChannel callers and loadCarrierSdk
	 * all reassign it.
	 */
	static String channel = "";
	/**
	 * Channel as first detected in startInit; getChannel returns it for simType 1, and for simType
	 * 0 when wostore billing is off.
	 */
	private static String carrierChannel = "";
	/**
	 * Comes from BeldelinUtil.getSimTypeByImsi: getChannel treats 1 as carrierChannel and 3 as
	 * telecom, maps every other value to unicom, and exempts 2 from the unicom msg rule.
	 */
	static int simType = 0;
	/**
	 * "00" means unknown; the background task then tries a cached area_<lineNum> value and then an
	 * online lookup.
	 */
	static String province = "";
	/**
	 * Raw JSON text of the channel config, cached under chinamobile_config; while it is empty,
	 * getChannel applies no config rules.
	 */
	static String chinaMobileConfig = "";
	/**
	 * Set by onPostExecute whatever the outcome, and early in the failure branch, so the polling
	 * Handler treats it as "task finished".
	 */
	static boolean configFailed = false;
	/**
	 * Message set by getChannel when it settles on unicom under config rules; read through getMsg.
	 */
	private static String msg = "";
	/**
	 * The loaded subclass instance returned by getInstance; it stays null if no channel was found
	 * or reflection failed.
	 */
	static BeldelinSmsProxy channelProxy = null;

	public void doLogin(Activity activity,
			Beldelin.LoginListener loginCallback) {
		Beldelin.appLogin(activity, loginCallback);
	}

	public void exit(Activity activity, Beldelin.ExitCallback exitCallback)
	{
		BeldelinUtil.logd("BeldelinSmsProxy", "exit");
		// Calls onNodialog directly, so the base proxy never shows an exit dialog.
		exitCallback.onNodialog();
	}

	/**
	 * Must be called on a thread whose Handler can post to the main looper; the progress dialog
	 * opened here is closed at the end of the Handler path or on the no-channel path.
	 */
	static void startInit(final Activity activity, final Beldelin.initCallback initCallback) {
		BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");

		final boolean mergeSmsSdk = Beldelin.metaData.getBoolean("Beldelin.mergeSmsSdk");
		channel = detectChannel(activity);
		// Snapshot taken before any config rewrites channel, so getChannel can always fall back to
		// the detected value.
		carrierChannel = channel;
		// Polls every 500 ms (at most ten times) until the config task is done, then loads the channel proxy
		Handler handle = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// Starting at 0, each tick waits 500 ms, so ten ticks give at most 5000 ms before
				// loading proceeds.
				if ((msg.what < 10) && (!configFailed)) {
					sendEmptyMessageDelayed(msg.what + 1, 500L);
				} else {
					if (mergeSmsSdk) {
						// Recomputes from chinaMobileConfig, which may hold the fresh fetch, the
						// cached copy, or nothing. Unlike the background task, this does not remap
						// "mobile" to "unicom".
						channel = getChannel(activity);
					}

					if (!TextUtils.isEmpty(channel))
						synchronized (channel) {
							String className = "com.beldelin.platform.android.carrier.BeldelinSmsProxy4" + channel;
							// Keeps an existing proxy if it already has the requested class, so a
							// repeated startInit does not recreate it.
							if ((channelProxy == null) || (!className.equals(channelProxy.getClass().getName()))) {
								try {
									// For example, channel "unicom" loads BeldelinSmsProxy4unicom.
									// The class needs a no-arg constructor and must extend this
									// class; otherwise the exception is only logged.
									BeldelinSmsProxy.channelProxy = (BeldelinSmsProxy)Class.forName(className).newInstance();
									Log.i("BeldelinSmsProxy", "load channel:" + channel);
								}
								catch (Exception e) {
									Log.e("BeldelinSmsProxy", "load class error:" + e.getMessage(), e);
								}
							}

						}

					// If loading failed and no earlier proxy exists, initCallback is not called
					// from this path.
					if (channelProxy != null) {
						channelProxy.init(activity, initCallback);
					}

					BeldelinToastUtil.hideProgressDialog();
				}
			}
		};
		if (!TextUtils.isEmpty(channel)) {
			if (mergeSmsSdk) {
				// Reset so the Handler waits for this run's task, not a previous one.
				configFailed = false;
				final String imsi = BeldelinUtil.getImsi(activity);
				simType = BeldelinUtil.getSimTypeByImsi(imsi);
				// With no recognised SIM type, province is fixed at "00" and no area lookup is
				// tried.
				province = simType > 0 ? BeldelinUtil.getSimProvince(activity) : "00";
				new AsyncTask() {
					protected void onPostExecute(Object result) {
						// The only non-null result is the missing game code message, which is
						// shown as a toast.
						BeldelinSmsProxy.configFailed = true;
						String message = (String)result;
						if (message != null)
							BeldelinToastUtil.showMessage(activity, message);
					}

					protected Object doInBackground(Object[] params) {
						SharedPreferences sp = activity.getSharedPreferences("BeldelinSmsProxy", Context.MODE_PRIVATE);
						// The cached config is loaded first so getChannel has rules even when both
						// fetches fail.
						chinaMobileConfig = sp.getString("chinamobile_config", "");
						String lineNum = null;
						if ((simType > 0) && ("00".equals(province))) {
							lineNum = ImsiUtil.getLineNumber(imsi);
							province = sp.getString("area_" + lineNum, "00");
						}

						// String.valueOf accepts a numeric productId in metadata.
						String productId = String.valueOf(Beldelin.metaData.get("Beldelin.productId"));
						String mGameCode = Beldelin.metaData.getString("Beldelin.gameCode");
						if (ImsiUtil.isStringEmpty(mGameCode)) {
							mGameCode = Beldelin.metaData.getString("Beldelin.channel");
						}
						if (ImsiUtil.isStringEmpty(mGameCode)) {
							// Returns before any fetch, so neither the config nor the province is
							// updated in this run.
							return "请配置Beldelin.gameCode为渠道编码";
						}

						// For productId 1001 and game code g1 this gives "1001/g1.html?t="
						// followed by the current milliseconds, making each request URL distinct.
						String subPath = productId + "/" + mGameCode + ".html?t=" + System.currentTimeMillis();

						String primaryUrl = "https://config.example/pt/v6/sdkapi/sms/" + subPath;
						String consoleProductStaticUrl = "http://static.example/sdkapi/sms/" + subPath;
						// Starts empty so a throwing primary fetch fails the brace check and the
						// mirror is tried.
						String result = "";
						try {
							result = BeldelinUtil.openUrl(primaryUrl, "GET", null, "");
						}
						catch (Exception e)
						{
						}
						// Falls back to the static mirror when the first answer is no JSON object
						if ((!result.startsWith("{")) || (!result.endsWith("}"))) {
							try {
								result = BeldelinUtil.openUrl(consoleProductStaticUrl, "GET", null, "");
							}
							catch (Exception e)
							{
							}
						}

						// Only the leading and trailing braces are checked here; the text is
						// parsed later, in getChannel.
						if ((result.startsWith("{")) && (result.endsWith("}"))) {
							chinaMobileConfig = result;
							sp.edit().putString("chinamobile_config", result).commit();

							// The lookup runs only while province is still "00" and the config
							// text does not contain a quoted "00". An empty reply leaves resultObj
							// null, the catch swallows the exception, and province stays "00".
							if ((!result.contains("\"00\"")) && (simType > 0) && ("00".equals(province)) && (lineNum != null))
								try {
									String url = "http://area.example/?m=" + lineNum;
									String resultString = BeldelinUtil.openUrl(url, "GET", null, "");
									JSONObject resultObj = null;
									if (!"".equals(resultString)) {
										resultObj = BeldelinUtil.parseJson(resultString);
									}
									if ((resultObj.getInt("retcode") == 0) && (!ImsiUtil.isStringEmpty(resultObj.getString("data")))) {
										province = resultObj.getString("data");
										sp.edit().putString("area_" + lineNum, province).commit();
									}
								}
								catch (Exception e)
								{
								}
							String ch = BeldelinSmsProxy.getChannel(activity);
							if (!channel.equals(ch)) {
								// A "mobile" result is replaced by "unicom" before the proxy class
								// is loaded from this background thread.
								channel = "mobile".equals(ch) ? "unicom" : ch;
								if (!TextUtils.isEmpty(channel)) {
									synchronized (channel) {
										String className = "com.beldelin.platform.android.carrier.BeldelinSmsProxy4" + channel;
										if ((channelProxy == null) || (!className.equals(channelProxy.getClass().getName())))
											try {
												channelProxy = 
													(BeldelinSmsProxy)Class.forName(className).newInstance();
												Log.i("BeldelinSmsProxy", "load channel:" + channel);
											} catch (Exception e) {
												Log.e("BeldelinSmsProxy", "load class error:" + e.getMessage(), e);
											}
									}
								}
							}	
						}
						else {
							// Set before the area lookup so the Handler can proceed on its next
							// tick without waiting for it.
							configFailed = true;
							if ((simType > 0) && ("00".equals(province)) && (lineNum != null))
								try {
									String url = "http://area.example/?m=" + lineNum;
									String resultString = BeldelinUtil.openUrl(url, "GET", null, "");
									JSONObject resultObj = null;
									if (!"".equals(resultString)) {
										resultObj = BeldelinUtil.parseJson(resultString);
									}
									if ((resultObj.getInt("retcode") == 0) && (!ImsiUtil.isStringEmpty(resultObj.getString("data")))) {
										province = resultObj.getString("data");
										sp.edit().putString("area_" + lineNum, province).commit();
									}
								}
								catch (Exception e)
								{
								}
						}
						return null;
					}
				}
			.execute();
				// Polling from 0 waits for the task; sending 10 at 430 skips the wait because no
				// config is fetched.
				handle.sendEmptyMessage(0);
			} else {
				handle.sendEmptyMessage(10);
			}
		} else {
			BeldelinToastUtil.hideProgressDialog();
			// Reports completion with code 0 and the text "no channel" without loading any proxy.
			initCallback.onComplete(0, "no channel");
		}
	}

	@SuppressWarnings("rawtypes")
	static void loadCarrierSdk(Application application)
	{
		// Runs at application creation; channel is overwritten here with the raw smsChannel
		// metadata.
		boolean mergeSmsSdk = Beldelin.metaData.getBoolean("Beldelin.mergeSmsSdk");
		channel = Beldelin.metaData.getString("Beldelin.smsChannel");

		if ((mergeSmsSdk) || ("cmgame".equals(channel)) || ("unicom".equals(channel)))
		{
			int currentPid = android.os.Process.myPid();
			ActivityManager manager = 
					(ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the application's main process loads the carrier SDK
			for (ActivityManager.RunningAppProcessInfo processInfo : manager
					.getRunningAppProcesses()) {
				if ((processInfo.pid == currentPid) && 
						(application.getPackageName().equals(processInfo.processName))) {
					// Loaded only once the main process has been found, and only when merging is
					// on or the channel is cmgame or unicom.
					System.loadLibrary("megjb");

					if ((mergeSmsSdk) || ("unicom".equals(channel))) {
						try {
							Class unicomClass = Class.forName("com.beldelin.platform.android.carrier.BeldelinSmsProxy4unicom");
							// initSDK is looked up as a declared method taking an Application; for
							// a static method, invoke ignores the receiver argument. Any failure
							// is silently ignored.
							Method initMethod = unicomClass.getDeclaredMethod("initSDK", Application.class);

							if (initMethod != null)
								initMethod.invoke(unicomClass, application);
						}
						catch (Exception e)
						{
						}
					}
					// Stops scanning once the current process has been handled.
					break;
				}
			}
		}
	}

	static BeldelinSmsProxy getInstance()
	{
		return channelProxy;
	}

	private static String detectChannel(Context context)
	{
		String ch = Beldelin.metaData.getString("Beldelin.smsChannel");

		try
		{
			// A kl_mobile asset forces "mobile"; a missing asset throws IOException and the
			// metadata value is kept.
			if (context.getResources().getAssets().open("kl_mobile") != null)
				ch = "mobile";
		}
		catch (IOException e)
		{
		}
		return ch;
	}

	public static String getChannel() {
		return channel;
	}

	/**
	 * Starts from a SIM-type table, then, when a config exists, applies the entry for this app
	 * version or else "default". For example, simType 3 with a config of
	 * {"default":{"telecom":"all"}} yields "telecom", which the telecom rule turns into "unicom";
	 * the final rule then sets msg from the config or from the built-in text.
	 */
	static String getChannel(Context context) {
		// Cleared on every call, so getMsg reflects only the latest decision.
		msg = "";
		String ch = null;
		if (simType == 1) {
			ch = carrierChannel;
		} else if (simType == 3) {
			ch = "telecom";
		} else {
			ch = "unicom";
		}

		boolean wostore = Beldelin.metaData.getBoolean("wostore_billing_otherpay");
		if ((simType == 0) && (!wostore)) {
			ch = carrierChannel;
		}
		if (!TextUtils.isEmpty(chinaMobileConfig))
			try {
				JSONObject json = null;
				if (!"".equals(chinaMobileConfig))
					json = BeldelinUtil.parseJson(chinaMobileConfig);
				String versionName = BeldelinUtil.getApplicationVersion(context);
				JSONObject config = null;
				if ((json != null) && (json.has(versionName))) {
					config = json.optJSONObject(versionName);
				}
				if (config == null) {
					config = (json != null) && (json.has("default")) ? json
							.optJSONObject("default") : null;
				}
				if (config != null) {
					String mobile = config.optString("mobile", "");
					String cmgame = config.optString("cmgame", "");
					String telecom = config.optString("telecom", "");
					String unicom = config.optString("unicom", "");

					// contains is a substring test, so province "11" matches a value such as
					// "11,12", and "all" matches every province.
					if (("mobile".equals(ch)) && ((mobile.contains(province)) || 
							(mobile.contains("all")))) {
						if ((!cmgame.contains(province)) && (!cmgame.contains("all")) && 
								(isMmAvailable(context)))
							ch = "cmgame";
						else
							ch = "unicom";
					}
					else if (("cmgame".equals(ch)) && ((cmgame.contains(province)) || 
							(cmgame.contains("all")))) {
						if ((!mobile.contains(province)) && (!mobile.contains("all")) && 
								(hasIridverFile(context)))
							ch = "mobile";
						else
							ch = "unicom";
					}
					else if (("telecom".equals(ch)) && ((telecom.contains(province)) || 
							(telecom.contains("all")))) ch = "unicom"; else if ((("unicom".equals(ch)) && 
									((unicom.contains(province)) || 
									(unicom.contains("all"))) && 
									(msg = config.optString("msg", "")).equals("")))
										msg = "支付系统异常，请稍后再试或选择其它档位";
					// Outside simType 2, ending on unicom without wostore billing always leaves a
					// non-empty msg.
					if ((simType != 2) && ("unicom".equals(ch)) && (!wostore) && (msg = config.optString("msg", "")).equals(""))
						msg = "支付系统异常，请稍后再试或选择其它档位";
				}
			}
			catch (Exception e){
			}
		return ch;
	}

	/**
	 * True only when mm.purchasesdk.Purchase is on the classpath, the mmiap.xml resource has a
	 * line containing ProgramId, and the string resource beldelin_mm_appid exists.
	 */
	private static boolean isMmAvailable(Context context) {
		boolean ret = false;
		Class purchaseClass = null;
		try {
			purchaseClass = Class.forName("mm.purchasesdk.Purchase");
		} catch (ClassNotFoundException e) {
			purchaseClass = null;
		}
		InputStream in = context.getClass().getClassLoader()
				.getResourceAsStream("mmiap.xml");
		boolean hasProgramid = false;
		if (in != null) {
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			try {
				// Stops at the first matching line; a read error leaves hasProgramid as it was.
				while (br.ready()) {
					String line = br.readLine();
					if (line.contains("ProgramId")) {
						hasProgramid = true;
						break;
					}
				}
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}

		}

		if ((purchaseClass != null) && (hasProgramid) && 
				(BeldelinUtil.getResourcesString(context, "beldelin_mm_appid") != null))
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * True when the iridver.dat asset can be opened.
	 */
	private static boolean hasIridverFile(Context context) {
		boolean ret = false;
		try {
			if (context.getResources().getAssets().open("iridver.dat") != null)
				ret = true;
		}
		catch (IOException e) {
			ret = false;
		}
		return ret;
	}

	static String getMsg()
	{
		return msg;
	}

	/**
	 * The base implementation only logs and does not call initCallback; carrier subclasses supply
	 * the real setup.
	 */
	public void init(Activity activity, Beldelin.initCallback initCallback) {
		BeldelinUtil.logd("BeldelinSmsProxy", "init");
	}

	/**
	 * The base implementation only logs, so the listener is never notified.
	 */
	public void smsPay(Activity activity, String itemName, String itemCode, int price, Beldelin.PurchaseListener listener)
	{
		BeldelinUtil.logd("BeldelinSmsProxy", "smsPay:" + itemName + ":itemCode:" + itemCode + ":price:" + price);
	}

	public void purchase(Activity activity, String itemName, int price, int quantity, String merchOrderId, Beldelin.PurchaseDialogListener listener)
	{
		BeldelinUtil.logd("BeldelinSmsProxy", "activity:" + activity.toString() + "purchase:" + itemName + "," + price + "," + quantity + "," + merchOrderId);
		// The purchase is prepared with the order id and listener before appPay starts the
		// payment.
		Beldelin.prepareSingleChannelPurchase(activity, merchOrderId, listener);
		Beldelin.appPay(activity, itemName, price);
	}

	public void onCreate(Application application)
	{
		BeldelinUtil.logd("BeldelinSmsProxy", "ApplicationOnCreate");
	}

	public void onDestroy(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onDestroy");
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onActivityResult:" + requestCode + ":resultCode:" + resultCode + ":data:" + data);
	}

	public void onPause(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onPause");
	}

	public void onResume(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onResume");
	}

	public void onRestart(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onRestart");
	}

	public void onStop(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onStop");
	}

	public void onStart(Activity activity) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onStart");
	}

	public void onNewIntent(Activity activity, Intent intent) {
		BeldelinUtil.logd("BeldelinSmsProxy", "onNewIntent:" + intent);
	}

	/**
	 * Logs out and notifies the registered logoutListener, if any, with "success", then starts a
	 * fresh login with the new listener.
	 */
	public void reLogin(Activity activity, Beldelin.LoginListener loginListener) {
		Beldelin.logout(activity);
		if (BeldelinProxy.getInstance().logoutListener != null)
			BeldelinProxy.getInstance().logoutListener.onLogout("success");
		Beldelin.appLogin(activity, loginListener);
	}
}
