/*
 * Sends an in-game purchase through the EgamePay SDK and reports the result to the caller's
 * PurchaseListener as 0 for success, 1 for failure or 2 for cancellation. init starts EgamePay,
 * and onPause and onResume pass lifecycle events to EgameAgent. smsPay reads the
 * Beldelin.isNetGame metadata flag. In net-game mode it first fetches an "egame" order and pays
 * only after that order arrives. Otherwise it requests an "sms" order and starts the payment at
 * the same time, then reports a successful payment through BeldelinTimer.
 */
package com.beldelin.platform.android.carrier;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinTimer;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeldelinSmsProxy4telecom extends BeldelinSmsProxy {

	/**
	 * Order id from the most recent order response; both order callbacks write it and the payment
	 * callbacks read it, so each smsPay call overwrites the previous value.
	 */
	String orderId;
	/**
	 * Token from the most recent sms order response; only the non-net-game branch sets it, and it
	 * is passed along with the purchase report.
	 */
	String token;

	@Override
	public void init(final Activity activity, final Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunSmsProxy4telecom","init");
		EgamePay.init(activity);
		// Reports code 0 as soon as EgamePay.init returns, without checking any result from the
		// SDK.
		callback.onComplete(0, "finish");
	}

	@Override
	public void onPause(final Activity activity){
		BeldelinUtil.logd("KunlunSmsProxy4telecom","onPause");	
		EgameAgent.onPause(activity);
	}

	@Override
	public void onResume(final Activity activity){
		BeldelinUtil.logd("KunlunSmsProxy4telecom","onResume");
		EgameAgent.onResume(activity);
	}

	@Override
	public void smsPay(final Activity activity, final String itemName, final String itemCode, final int price, final Beldelin.PurchaseListener listener){
		BeldelinUtil.logd("KunlunSmsProxy4telecom","smsPay:"+itemName+":itemCode:"+itemCode+":price:"+price);
		boolean isNetGame = BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.isNetGame");
		if(isNetGame){

			BeldelinToastUtil.showProgressDialog(activity, "", "请稍后……");
			Beldelin.getOrder("egame", new Beldelin.GetOrderListener() {

				@Override
				public void onComplete(int errcode, String errMsg,BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
					// errcode 0 means the order was created, and data holds the JSON response
					// text.
					if(errcode==0){
						String result = data.getData();
						try {
							JSONObject jsonobj=BeldelinUtil.parseJson(result);

							// getString throws JSONException when order_id is missing, which jumps
							// to the catch block and reports code 1 without starting a payment.
							orderId = jsonobj.getString("order_id");
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									BeldelinUtil.logd("KunlunSmsProxy4telecom","doPay:"+itemName+","+itemCode);

									HashMap<String, String> cpparams = new HashMap<String, String>();
									cpparams.put("toolsAlias", itemCode);
									// The server order id goes to EgamePay as cpParams; the
									// non-net-game branch sends no such parameter.
									cpparams.put("cpParams", orderId);
									cpparams.put("toolsDesc", itemName);

									EgamePay.pay(activity, cpparams,new EgamePayListener() {

										@Override
										public void payCancel(Map<String, String> arg) {
											BeldelinUtil.logd("KunlunSmsProxy4telecom","egame payCancel");
											listener.onComplete(2, "Pay Canceled");
										}

										@Override
										public void payFailed(Map<String, String> arg, int errInt) {
											BeldelinUtil.logd("KunlunSmsProxy4telecom","egame payFailed");
											listener.onComplete(1, "Pay Failed");
										}

										@Override
										public void paySuccess(Map<String, String> arg) {
											BeldelinUtil.logd("KunlunSmsProxy4telecom","egame paySuccess");
											listener.onComplete(0, "Pay Successful");
										}
									});
								}
							});
						} catch (JSONException e) {
							BeldelinToastUtil.showMessage(activity, "生成订单失败，请稍后再试");
							listener.onComplete(1, "生成订单失败，请稍后再试");
						}
					}else {
						// Only positive error codes show a toast; negative codes reach the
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
			paramList.add("sdkType\":\"BeldelinSmsProxy4telecom");
			paramList.add("udid\":\""+Beldelin.getOpenUDID(activity));
			paramList.add("package\":\""+activity.getPackageName());
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(paramList);

			// This order response only fills orderId and token and never reaches the listener; a
			// failed or unparsable response leaves the earlier values in place.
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

			// Wraps the caller's listener so that a success is first reported to BeldelinTimer,
			// with the SDK message appended to the item code (item "A1" becomes "A1:Pay
			// Successful"), using orderId and token as they stand when the payment finishes; every
			// code is then passed on to the caller.
			final Beldelin.PurchaseListener purchaseListener = new Beldelin.PurchaseListener() {

				@Override
				public void onComplete(int code, String msg) {
					if (code == 0) {
						BeldelinTimer.platFormPurchase("sms", itemCode + ":" + msg, price + "", orderId, token, new Beldelin.PurchaseListener() {

							@Override
							public void onComplete(int code, String msg) {}
						});
					}
					listener.onComplete(code, msg);
				}
			};


			// The payment starts here without waiting for the sms order response requested above.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BeldelinUtil.logd("KunlunSmsProxy4telecom","doPay:"+itemName+","+itemCode);

					HashMap<String, String> cpparams = new HashMap<String, String>();
					cpparams.put("toolsAlias", itemCode);
					cpparams.put("toolsDesc", itemName);

					EgamePay.pay(activity, cpparams,new EgamePayListener() {

						@Override
						public void payCancel(Map<String, String> arg) {
							BeldelinUtil.logd("KunlunSmsProxy4telecom","egame payCancel");
							purchaseListener.onComplete(2, "Pay Canceled");
						}

						@Override
						public void payFailed(Map<String, String> arg, int errInt) {
							BeldelinUtil.logd("KunlunSmsProxy4telecom","egame payFailed");
							purchaseListener.onComplete(1, "Pay Failed");
						}

						@Override
						public void paySuccess(Map<String, String> arg) {
							BeldelinUtil.logd("KunlunSmsProxy4telecom","egame paySuccess");
							purchaseListener.onComplete(0, "Pay Successful");
						}
					});

					// Runs once EgamePay.pay returns, not when the payment result arrives.
					BeldelinToastUtil.hideProgressDialog();
				}
			});
		}
	}
}
