/*
 * Sends in-game purchases through the Unicom Utils payment SDK and reports the result to the
 * caller's PurchaseListener. The static initSDK registers the SDK with the Application, because
 * init only logs and reports success; onPause and onResume pass through to the SDK. smsPay
 * branches on the Beldelin.isNetGame metadata flag. In net-game mode it describes the device and
 * item, fetches a "unipay" order, pads the order id and calls payOnline. Otherwise it requests an
 * "sms" order alongside an offline pay call and reports successes through BeldelinTimer.
 */
package com.beldelin.platform.android.carrier;

import android.app.Activity;
import android.app.Application;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinTimer;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;
import com.unicom.dcLoader.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BeldelinSmsProxy4unicom extends BeldelinSmsProxy {

	/**
	 * Order id from the most recent order response; the net-game callback and the sms order
	 * callback both overwrite it.
	 */
	String orderId;
	/**
	 * Token from the most recent sms order response, read when a successful offline payment is
	 * reported.
	 */
	String token;

	public static void initSDK(Application application) {
		// The listener registered here ignores every result; each payment's outcome comes through
		// the listener passed to payOnline or pay.
		Utils.getInstances().initSDK(application, new Utils.UnipayPayResultListener(){

			@Override
			public void PayResult(String paycode, int flag, int flag2, String description) {
			}
		});
	}

	@Override
	public void init(final Activity activity, final Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunSmsProxy4unicom","init");
		// Reports code 0 at once; SDK setup happens only through initSDK.
		callback.onComplete(0, "finish");
	}

	@Override
	public void onPause(final Activity activity){
		BeldelinUtil.logd("KunlunSmsProxy4unicom","onPause");	
		Utils.getInstances().onPause(activity);
	}

	@Override
	public void onResume(final Activity activity){
		BeldelinUtil.logd("KunlunSmsProxy4unicom","onResume");
		Utils.getInstances().onResume(activity);
	}

	@Override
	public void smsPay(final Activity activity, final String itemName, final String itemCode, final int price, final Beldelin.PurchaseListener listener){
		BeldelinUtil.logd("KunlunSmsProxy4unicom","smsPay:"+itemName+":itemCode:"+itemCode+":price:"+price);

		boolean isNetGame = BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.isNetGame");
		if(isNetGame){
			BeldelinToastUtil.showProgressDialog(activity, "", "请稍后……");

			List<String> paramList = new ArrayList<String>();
			paramList.add("itemName\":\""+itemName);
			paramList.add("itemCode\":\""+itemCode);
			paramList.add("payfee\":\""+price);
			// Net-game orders carry the MAC address, device id, the UNIPAY_CHANNEL metadata value
			// and the app version; itemCode is sent twice, as itemCode and as serviceid.
			paramList.add("macaddress\":\""+BeldelinUtil.getLocalMacAddress(activity));
			paramList.add("serviceid\":\""+itemCode);
			paramList.add("channelid\":\""+BeldelinUtil.getMetadata(activity, "UNIPAY_CHANNEL"));
			paramList.add("imei\":\""+BeldelinUtil.getLocalDeviceId(activity));
			paramList.add("appversion\":\""+BeldelinUtil.getApplicationVersion(activity));
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(paramList);

			Beldelin.getOrder("unipay", new Beldelin.GetOrderListener() {

				@Override
				public void onComplete(int errcode, String errMsg,BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
					if(errcode==0){
						String result = data.getData();
						try {
							JSONObject jsonobj=BeldelinUtil.parseJson(result);

							// getString throws JSONException when order_id is missing, which
							// reports code 1. For the padding below, an id of 10 characters keeps
							// 14 zeros and gives a 24-character flow id, so ids must be no longer
							// than 24 characters for substring to succeed.
							orderId = jsonobj.getString("order_id");

							// left-pad the order id with zeros to 24 characters
							final String orderFlowId = "000000000000000000000000".substring(orderId.length()) + orderId;

							// When the response has no monthType, "0" is passed to payOnline.
							final String monthType = jsonobj.optString("monthType", "0");

							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									BeldelinUtil.logd("KunlunSmsProxy4unicom","doSdkPay:number:"+itemCode+":monthType:"+monthType+":orderid:"+orderFlowId);

									Utils.getInstances().payOnline(activity, itemCode, monthType, orderFlowId, new Utils.UnipayPayResultListener(){

										@Override
										public void PayResult(String paycode, int flag, int flag2, String description) {
											BeldelinUtil.logd("KunlunSmsProxy4unicom","doSdkPay PayResult:paycode:"+paycode+":flag:"+flag+":flag2:"+flag2+":error:"+description);
											// Flag 1 is success and 2 is failure; flag 3 means
											// cancel but is reported as code 1 here, unlike the
											// offline branch, and any other flag counts as
											// failure.
											switch(flag){
												case 1:
													listener.onComplete(0, "Pay successful");
													break;
												case 2:
													listener.onComplete(1, "Pay failed");
													break;
												case 3:
													listener.onComplete(1, "Pay canceled");
													break;
												default:
													listener.onComplete(1, "Pay failed");
													break;
											}
										}
									});
								}
							});

						} catch (JSONException e) {
							BeldelinToastUtil.showMessage(activity, "生成订单失败，请稍后再试");
							listener.onComplete(1, "生成订单失败，请稍后再试");
						}
					}else {
						// Only positive error codes show a toast; negative codes go to the
						// listener with no message shown.
						if(errcode>0){
							BeldelinToastUtil.showMessage(activity, errMsg);
						}
						listener.onComplete(errcode, errMsg);
					}
				}
			});
		} else {

			BeldelinToastUtil.showProgressDialog(activity, "", "请稍后……");

			List<String> paramList = new ArrayList<String>();
			// Each entry is a key and its value joined by a quote-colon-quote sequence, without
			// the outer quotes, and the combined result is stored in the static
			// Beldelin.PAY_ORDER_EXT before getOrder is called.
			paramList.add("itemName\":\""+itemName);
			paramList.add("itemCode\":\""+itemCode);
			paramList.add("price\":\""+price);
			paramList.add("sdkType\":\"BeldelinSmsProxy4unicom");
			paramList.add("udid\":\""+Beldelin.getOpenUDID(activity));
			paramList.add("package\":\""+activity.getPackageName());
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(paramList);

			// This response only fills orderId and token; a failure or parse error is dropped and
			// leaves the earlier values unchanged.
			Beldelin.getOrder("sms", new Beldelin.GetOrderListener() {

				@Override
				public void onComplete(int errcode, String errMsg,BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
					if(errcode==0){
						String result = data.getData();
						JSONObject json = null;
						try {
							json = BeldelinUtil.parseJson(result);
							orderId = json.optString("order_id", "");
							token = json.optString("token", "");
						} catch (JSONException e) {

						}
					}
				}
			});

			// On success, reports the bare itemCode to BeldelinTimer with orderId and token as
			// they stand at that moment, then passes every code on to the caller.
			final Beldelin.PurchaseListener purchaseListener = new Beldelin.PurchaseListener() {

				@Override
				public void onComplete(int code, String msg) {
					if (code == 0) {
						BeldelinTimer.platFormPurchase("sms", itemCode, price + "", orderId, token, new Beldelin.PurchaseListener() {

							@Override
							public void onComplete(int code, String msg) {}
						});
					}
					listener.onComplete(code, msg);
				}
			};

			// The pay call is posted without waiting for the sms order response above.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BeldelinUtil.logd("KunlunSmsProxy4unicom","uniPay:"+itemName+","+itemCode);

					Utils.getInstances().pay(activity, itemCode, new Utils.UnipayPayResultListener() {

						@Override
						public void PayResult(String paycode, int flag, int flag2, String description) {
							BeldelinUtil.logd("KunlunSmsProxy4unicom","pay.PayResult:"+paycode+"|"+flag+"|"+flag2+"|"+description);
							// Flag 1 becomes code 0, flag 3 becomes cancel code 2, and 2 or any
							// unknown flag becomes failure code 1.
							switch(flag){
							case 1:
								purchaseListener.onComplete(0, "Pay successful");
								break;
							case 2:
								purchaseListener.onComplete(1, "Pay failed");
								break;
							case 3:
								purchaseListener.onComplete(2, "Pay canceled");
								break;
							default:
								purchaseListener.onComplete(1, "Pay fail");
								break;
							}
						}
					});
				}
			});
			// Runs right after the pay call is posted, so the dialog can close before the payment
			// starts or the sms order responds.
			BeldelinToastUtil.hideProgressDialog();
		}
	}
}
