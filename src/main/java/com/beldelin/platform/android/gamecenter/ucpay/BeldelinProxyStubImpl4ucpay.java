/*
 * Routes a game's payments through the UC game and pay SDKs, using the shared Beldelin order,
 * login and listener helpers. init registers two SDK callbacks and then starts the SDK. purchase
 * and smsPay each request a server order, build a pay Intent and call SDKCore.pay, then report
 * back on the main thread through the Handler created in init. Lifecycle methods forward activity
 * events to the SDK, and login goes through Beldelin auto-registration. init must run before any
 * method that uses beldelinProxy or mHandler.
 */
package com.beldelin.platform.android.gamecenter.ucpay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.gamesdk.sa.activity.UCSdkActivity;
import cn.uc.gamesdk.sa.iface.open.ActivityLifeCycle;
import cn.uc.paysdk.SDKCore;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinTimer;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment proxy for the "ucpay" key, which is the key passed to getOrder and platFormPurchase.
 */
public class BeldelinProxyStubImpl4ucpay extends BeldelinSmsProxy {
	/**
	 * Shared proxy singleton, assigned only in init; its purchaseListener, logoutListener and
	 * meta-data are read later, so it is null before init.
	 */
	BeldelinProxy beldelinProxy;
	/**
	 * Order id shared by purchase and smsPay and overwritten by each call; the pay Runnables read
	 * the field when they run, not when they are created.
	 */
	String orderId;
	/**
	 * Main-looper Handler from init; SDK callbacks post listener calls through it so results reach
	 * the game on the UI thread.
	 */
	Handler mHandler;

	/**
	 * Returns ATTACH_INFO only when the response data is JSON with ORDER_STATUS "00". It returns
	 * null for a null response, unparsable data, a missing ORDER_STATUS or any other status. With
	 * status "00" and no ATTACH_INFO it returns "", which init treats as no order but the pay
	 * callbacks count as success, since they only test for null.
	 */
	private static String parseAttachInfo(Response response) {
		if (response != null) {
			String resp = response.getData();
			BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "response:" + resp);
			// Reports the raw response to the Beldelin server before the status check, so failed
			// results are reported too; the outcome is ignored.
			BeldelinTimer.platFormPurchase("ucpay", resp, "", "",
					"", new Beldelin.PurchaseListener() {

						public void onComplete(int state, String message) {
						}
					});
			try {
				JSONObject jo = new JSONObject(resp);
				String status = jo.getString("ORDER_STATUS");
				String orderId = jo.optString("ATTACH_INFO", "");
				if ("00".equals(status)) {
					return orderId;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public void init(final Activity activity, final Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "init");
		beldelinProxy = BeldelinProxy.getInstance();
		// Events are forwarded only for activities that are not UCSdkActivity; every lifecycle
		// method below uses the same test.
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_CREATE);
		}
		mHandler = new Handler(Looper.getMainLooper());

		// Callback slot 1 handles pay results. Type 100 is only logged. Type 101 is parsed, and a
		// non-empty order id goes to the global purchaseListener with code 100. Any other type is
		// ignored.
		UCGameSdk.defaultSdk().setCallback(1,
				new SDKCallbackListener() {
					public void onErrorResponse(SDKError error) {
						BeldelinToastUtil.showMessage(activity, "支付初始化失败!");
					}

					public void onSuccessful(int id, final Response response) {
						if (response.getType() == 100) {
							BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "支付初始化成功");
						} else {
							if (response.getType() == 101) {
								// The message is set to "00" before the response is handed to the
								// Runnable, the same step each pay callback takes.
								response.setMessage("00");
								mHandler.post(new Runnable() {
									public void run() {
										String orderId = BeldelinProxyStubImpl4ucpay.parseAttachInfo(response);
										if (!TextUtils.isEmpty(orderId))
											if (beldelinProxy.purchaseListener != null)
											{
												beldelinProxy.purchaseListener.onComplete(
														 100,orderId);
											}
									}
								});
							}
						}
					}
				});

		// Callback slot 0 reports the init outcome to the caller: 0 on success, 1 on error.
		UCGameSdk.defaultSdk().setCallback(0,
				new SDKCallbackListener() {
					public void onErrorResponse(SDKError error) {
						callback.onComplete(1, "初始化失败!");
					}

					public void onSuccessful(int id, Response response) {
						callback.onComplete(0, "初始化成功");
					}
				});
		// An exception while reading resources or starting the SDK is reported as code 1 with its
		// message.
		try {
			Bundle bundle = new Bundle();
			bundle.putString("app_id", BeldelinUtil.getResourcesString(activity,"beldelin_mm_appid"));
			bundle.putString("app_key", BeldelinUtil.getResourcesString(activity,"beldelin_mm_appkey"));
			UCGameSdk.defaultSdk().init(activity, bundle);
		} catch (Exception e) {
			callback.onComplete(1, "初始化失败：" + e.getMessage());
		}
	}


	/**
	 * Results reach listener as 0 for success and 1 for failure or cancel. They are -1 when the
	 * order JSON can't be read, or the server's own state when getOrder fails. itemCode goes only
	 * to prepareSingleChannelPurchase, not into the Intent.
	 */
	public void purchase(final Activity activity, final String itemName,
			final int price, final int count, String itemCode,final Beldelin.PurchaseDialogListener listener) {
		BeldelinUtil.logd(
				"KunlunProxyStubImpl4ucpay",
				"purchase:" + itemName + "," + price + "," + count + ","
						+ itemCode);
		Beldelin.prepareSingleChannelPurchase(activity, itemCode, listener);
		BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");
		Beldelin.getOrder("ucpay", new Beldelin.GetOrderListener() {
			public void onComplete(int state, String message,
					BeldelinDataEntity details) {
				BeldelinToastUtil.hideProgressDialog();
				// Only state 0 proceeds; any other state shows the server message and passes the
				// state on unchanged.
				if (state == 0) {
					String jsonStr = details.getData();
					try {
						JSONObject jo = BeldelinUtil.parseJson(jsonStr);
						// getString throws when order_id is absent, which lands in the catch below
						// and reports -1.
						orderId = jo.getString("order_id");
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// price is in cents, and the float cast keeps the fraction: 600
								// becomes "6.0" and 199 becomes "1.99".
								float amount = (float) price / 100;
								final Beldelin.PurchaseListener Plistener = new Beldelin.PurchaseListener() {
									public void onComplete(int state, String message) {
										listener.onComplete(state,
												message);
									}
								};
								Intent intent = new Intent();
								intent.putExtra(
										"app_name", BeldelinUtil.getResourcesString(activity,"beldelin_app_name"));
								intent.putExtra(
										"order_amount",
										"" + amount);
								intent.putExtra(
										"product_name",
										itemName);
								// attach_info is empty here, while smsPay sends the item code.
								intent.putExtra(
										"attach_info",
										"");
								intent.putExtra(
										"notify_url",
										Beldelin.UCPAY_PAYMENT_INTERFACE);
								if (!TextUtils.isEmpty(orderId)){
									intent.putExtra(
										"cp_order_id",
										orderId);
								}
								BeldelinUtil.logd(
										"KunlunProxyStubImpl4ucpay",
										"pay data:" + intent.getExtras());
								try {
									SDKCore.pay(activity, intent,
											new SDKCallbackListener() {
												public void onErrorResponse(SDKError error) {
													BeldelinUtil.logd(
															"KunlunProxyStubImpl4ucpay",
															"pay error:"
                                                            + error.getMessage());
													// SDK errors are posted to the main thread and
													// always reported as code 1.
													mHandler.post(new Runnable() {
                                                        @Override
														public void run() {
															Plistener
																	.onComplete(1,
																			"支付取消或失败");
														}
													});
												}

												public void onSuccessful(int id, final Response response) {
                                                    // Only type 101 counts as a pay result, and success
                                                    // needs parseAttachInfo to return non-null. Other
                                                    // types report code 1 with a system-error message.
                                                    if (response.getType() == 101) {
                                                        response.setMessage("00");
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String orderId = BeldelinProxyStubImpl4ucpay.parseAttachInfo(response);
                                                                if (orderId != null){
                                                                    Plistener.onComplete(0, "支付成功");
                                                                }else {
                                                                    Plistener.onComplete(1, "支付失败");
                                                                }
                                                            }
                                                        });

                                                    }
                                                    else{
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Plistener
                                                                        .onComplete(1,
                                                                                "系统错误");
                                                            }

                                                        });
                                                    }
												}
											});
								} catch (Exception e) {
									// Catches exceptions thrown directly by SDKCore.pay; this code
									// already runs on the UI thread, so the result is not posted.
									Plistener
										.onComplete(1, "支付失败");
								}
							}
						});
					} catch (JSONException e) {
						// On a parse failure the user sees a toast and the listener gets -1; the
						// progress dialog was hidden at the top of this callback.
						BeldelinToastUtil.showMessage(activity,
								"生成订单失败，请稍后再试");
						listener.onComplete(-1,
								"生成订单失败，请稍后再试");
					}
				} else {
					BeldelinToastUtil.showMessage(activity,
							message);
					listener.onComplete(state, message);
				}
			}
		});
	}

	/**
	 * Unlike purchase, payment can start without a server order. A local order id is made first
	 * and a pay code is chosen by SIM carrier. payRunnable is posted from the getOrder callback,
	 * and also at once when no user is logged in.
	 */
	public void smsPay(final Activity activity, final String itemName,
			final String itemCode, final int price, final Beldelin.PurchaseListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "smsPay:" + itemName + ":itemCode:"
				+ itemCode + ":price:" + price);
		BeldelinToastUtil.showProgressDialog(activity, "", "请稍后……");
		Date d = new Date();
		// The local id is "2", then the formatted time (two-digit year down to milliseconds), then
		// a number from 100 to 999, then "-" and the user id.
		SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmssSS", Locale.US);
		orderId = "2"
                + s.format(d)
                + (new Random().nextInt(900) + 100)
                + "-"
                + Beldelin.getUserId();
		String channel = "";
		// A channel set on BeldelinSmsProxy wins. Otherwise SIM type 1 uses the
		// Beldelin.smsChannel meta-data, keeping "mobile" only on an exact match and else
		// "cmgame". Types 2 and 3 map to fixed names.
		if (TextUtils.isEmpty(BeldelinSmsProxy.getChannel())) {
			switch(BeldelinUtil.getSimType(activity)){
				case 1:
					String chl = beldelinProxy.getMetaData()
							.getString(
									"Beldelin.smsChannel");
					channel = "mobile".equals(chl)?"mobile":"cmgame";
					break;
				case 2:
					channel = "unicom";
					break;
				case 3:
					channel = "telecom";
					break;
				// Any other SIM type leaves channel empty, so the resource looked up below becomes
				// "beldelin_paycode__" plus the item code.
				default:
					break;
			}
		}
		else{
			channel = BeldelinSmsProxy.getChannel();
		}
		// Channel "unicom" with item "a1" reads beldelin_paycode_unicom_a1; an empty result leaves
		// pay_code out of the Intent.
		final String payCode = BeldelinUtil.getResourcesString(activity, "beldelin_paycode_"+channel+"_"+itemCode);
		final Runnable payRunnable = new Runnable() {
			// payRunnable may be posted twice, from the getOrder callback and from the
			// not-logged-in branch; this flag lets only the first run pay.
			private boolean executed;
			public void run() {
				if (!executed){
					executed = true;
					float amount = (float) price / 100;
					Intent intent = new Intent();
					intent.putExtra(
							"app_name", BeldelinUtil.getResourcesString(activity,"beldelin_app_name"));
					intent.putExtra(
							"order_amount", ""
                            + amount);
					intent.putExtra(
							"product_name",
							itemName);
					// Here attach_info carries the item code.
					intent.putExtra(
							"attach_info", itemCode);
					intent.putExtra(
							"notify_url", Beldelin.UCPAY_PAYMENT_INTERFACE);
					if (!TextUtils.isEmpty(orderId)){
						intent.putExtra(
							"cp_order_id", orderId);
					}
					
					if (!TextUtils.isEmpty(payCode)) {
						intent.putExtra(
								"pay_code",
								payCode);
					}
					BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "pay data:" + intent.getExtras());
					try {
						SDKCore.pay(activity, intent, new SDKCallbackListener() {
							public void onErrorResponse(SDKError error) {
								BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "pay error:" + error.getMessage());
								mHandler.post(new Runnable() {
                                    @Override
									public void run() {
										listener.onComplete(1, "支付取消或失败");
									}
								});
							}

							public void onSuccessful(int id, final Response response) {
                                if (response.getType() == 101) {
                                    response.setMessage("00");
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String orderId = BeldelinProxyStubImpl4ucpay.parseAttachInfo(response);
                                            if (orderId != null) {
                                                listener.onComplete(0, "支付成功");
                                            } else {
                                                listener.onComplete(1,
                                                        "支付失败");
                                            }
                                        }
                                    });

                                }
                                else{
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onComplete(1,
                                                    "系统错误");
                                        }

                                    });
                                }
							}
						});
					} catch (Exception e) {
						listener.onComplete(1, "支付失败");
					}
					// The dialog is hidden once SDKCore.pay returns or throws, not when the
					// payment result arrives.
					BeldelinToastUtil.hideProgressDialog();
				}
			}
		};
		// Each entry holds a key, the quote-colon-quote separator and a value. listToJson turns
		// the list into the value stored in static PAY_ORDER_EXT before getOrder is called.
		List<String> kvList = new ArrayList<String>();
		kvList.add("itemName\":\"" + itemName);
		kvList.add("itemCode\":\"" + payCode);
		kvList.add("price\":\"" + price);
		kvList.add("sdkType\":\"BeldelinProxyStubImpl4ucpay");
		kvList.add("udid\":\"" + Beldelin.getOpenUDID(activity));
		kvList.add("package\":\"" + activity.getPackageName());
		Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(kvList);
		Beldelin.getOrder("ucpay", new Beldelin.GetOrderListener() {
			public void onComplete(int state, String message,
					BeldelinDataEntity details) {
				if (state == 0){
					String jsonStr = details.getData();
					try {
						JSONObject jo = BeldelinUtil.parseJson(jsonStr);
						// A successful order replaces the local id with order_id, user id and
						// token joined by "-"; missing fields become empty, e.g. "-42-". On
						// failure the local id is kept.
						orderId = jo.optString("order_id", "")+"-"+Beldelin.getUserId()+"-"+jo.optString("token", "");
					} catch (JSONException e) {
					}
				}
				// Payment starts whatever the order state, so a failed order still pays with the
				// local id.
				mHandler.post(payRunnable);
			}
		});
		// A logged-out user starts payment at once; if getOrder also calls back, the executed flag
		// blocks a second payment.
		if (!Beldelin.isLogin()){
			mHandler.post(payRunnable);
		}
	}

	public void onResume(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onResume");
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESUME);
		}
	}

	public void onDestroy(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onDestroy");
		// Calls the SDK's exit with null before forwarding the destroy event.
		UCGameSdk.defaultSdk().exit(null);
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_DESTROY);
		}
	}

	public void onPause(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onPause");
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_PAUSE);
		}
	}

	public void onCreate(Application application) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onCreate");
		// Registers the pay SDK with the application; this happens in Application.onCreate, apart
		// from init.
		SDKCore.registerEnvironment(application);
	}

	public void onNewIntent(Activity activity, Intent intent) {
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_NEW_INTENT);
		}
	}

	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		// Only logs; the result is not forwarded to the SDK.
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
	}

	public void onStart(Activity activity) {
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_START);
		}
	}

	public void onStop(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onStop");
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_STOP);
		}
	}

	public void onRestart(Activity activity) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "onRestart");
		if (!UCSdkActivity.class.isInstance(activity)) {
			UCGameSdk.defaultSdk().lifeCycle(activity, ActivityLifeCycle.LIFE_ON_RESTART);
		}
	}

	/**
	 * Login uses Beldelin auto-registration rather than the UC SDK. The dialog is hidden before
	 * code, message and user are passed on unchanged.
	 */
	public void doLogin(final Activity activity, final Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "login");
		BeldelinToastUtil.showProgressDialog(activity, "", "加载中……");
		Beldelin.autoRegist(activity, new Beldelin.RegistListener() {
			@Override
			public void onComplete(int code, String msg, BeldelinEntity user) {
				BeldelinToastUtil.hideProgressDialog();
				listener.onComplete(code, msg, user);
			}
		});
	}

	/**
	 * Logs out and tells logoutListener "success" if one is set, then logs in again through
	 * doLogin with the same listener.
	 */
	public void reLogin(Activity activity, Beldelin.LoginListener listener) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "logout");
		Beldelin.logout(activity);
		if (beldelinProxy.logoutListener != null){
			beldelinProxy.logoutListener.onLogout("success");
		}
		doLogin(activity, listener);
	}

	public void exit(Activity activity, Beldelin.ExitCallback mExit) {
		BeldelinUtil.logd("KunlunProxyStubImpl4ucpay", "exit");
		// Always reports that no exit dialog is shown, leaving the exit flow to the caller.
		mExit.onNodialog();
	}
}
