/*
 * Routes SMS purchases through the GameInterface billing library and reports each outcome to a
 * Beldelin.PurchaseListener. smsPay runs init first if it has not yet run, then retries itself.
 * Net games fetch a server order before billing. Other games bill at once, request an "sms" order
 * in parallel, and report successful payments through BeldelinTimer. The orderId and token fields
 * carry order data from the order callback to that report. exit and onDestroy use the mergeSmsSdk
 * metadata flag to choose between the library's exit flow and a local dialog.
 */
package com.beldelin.platform.android.carrier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.cmgame.billing.api.GameInterface;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinTimer;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeldelinSmsProxy4cmgame extends BeldelinSmsProxy{

	/**
	 * Set only by init and never cleared, so after the first init every smsPay goes straight to
	 * one of the billing branches.
	 */
	private boolean initialized = false;
	@Override
	public void init(final Activity context, Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunSmsProxy4cmgame", "init");
		BeldelinToastUtil.showProgressDialog(context, "", "请稍后……");
		String gameName = BeldelinUtil.getResourcesString(context, "beldelin_cmgame_gameName");
		String provider = BeldelinUtil.getResourcesString(context, "beldelin_cmgame_provider");
		String serviceTel = BeldelinUtil.getResourcesString(context, "beldelin_cmgame_serviceTel");
		// The one-argument initializeApp is used only when all three resource strings are null; if
		// any one is present, the six-argument form receives all three, nulls included.
		if(gameName==null&&provider==null&&serviceTel==null)
			GameInterface.initializeApp(context);
		else{
			GameInterface.initializeApp(context,gameName,provider,serviceTel, null, null);
		}
		// Initialization is marked done and reported as code 0 as soon as initializeApp returns;
		// no result from the library is awaited.
		initialized = true;
		BeldelinToastUtil.hideProgressDialog();
		callback.onComplete(0, "finish");
	}
	
	public void smsPay(final Activity context, final String itemName, final String itemCode, final int price, final Beldelin.PurchaseListener payListener){
		BeldelinUtil.logd("KunlunSmsProxy4cmgame", "smsPay:" + itemName + ":itemCode:" + itemCode + ":price:" + price);
		if(!initialized){
			final BeldelinSmsProxy4cmgame proxy = this;
			// Retries the same purchase with the same arguments once init reports back; init has
			// set initialized by then, so the retry reaches a billing branch.
			init(context, new Beldelin.initCallback() {
				
				@Override
				public void onComplete(int errno, Object msg) {
					proxy.smsPay(context, itemName, itemCode, price, payListener);
				}
			});
		}
		else if(BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.isNetGame")){
			BeldelinToastUtil.showProgressDialog(context, "", "请稍后……");
			// Each entry already holds the quote-colon-quote separator between key and value, for
			// example itemName\":\"Gold. The list goes through BeldelinUtil.listToJson into the
			// static PAY_ORDER_EXT before getOrder is called.
			final List<String> list = new ArrayList<String>();
			list.add("itemName\":\"" + itemName);
			list.add("price\":\"" + price);
			list.add("package\":\"" + context.getPackageName());
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(list);
			Beldelin.getOrder("cmgame", new Beldelin.GetOrderListener() {
				
				@Override
				public void onComplete(int errno, String msg, BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
					if(errno == 0){
						String dataStr = data.getData();
						try{
							JSONObject object = BeldelinUtil.parseJson(dataStr);
							// getString throws when order_id is missing, which sends control to
							// the JSONException branch; is_repeated defaults to true when the
							// response leaves it out.
							orderId = object.getString("order_id");
							final boolean is_repeated = object.optBoolean("is_repeated", true);
							context.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									GameInterface.doBilling(context, true, is_repeated,
											itemCode, orderId, new GameInterface.IPayCallback() {
												public void onResult(int resultCode,
														String billingIndex, Object obj) {
													// Result 1 reports code 0 and result 3 (cancel)
													// reports code 2. Result 2 logs and then falls
													// through to default, so it and every other result
													// report code 1.
													switch (resultCode) {
													case 1:
														payListener.onComplete(0, "支付成功");
														break;
													case 2:
														BeldelinUtil.logd("KunlunSmsProxy4cmgame", "支付失败 : " + billingIndex + " , arg = " + obj.toString());
													default:
														payListener.onComplete(1, "支付失败");
														break;
													case 3:
														BeldelinUtil.logd("KunlunSmsProxy4cmgame", "取消充值");
														payListener.onComplete(2, "取消充值");
														break;
													}
												}
											});
								}
							});
						}catch(JSONException e){
							BeldelinToastUtil.showMessage(context, "生成订单失败，请稍后再试");
							payListener.onComplete(1, "生成订单失败，请稍后再试");
						}
					}else{
						// Only positive errno values show a toast; negative ones reach the
						// listener without one.
						if(errno > 0){
							BeldelinToastUtil.showMessage(context, msg);
						}
						payListener.onComplete(errno, msg);
					}
					
				}
			});
		}else{
			BeldelinToastUtil.showProgressDialog(context, "", "请稍后……");
			final List<String> list = new ArrayList<String>();
			list.add("itemName\":\"" + itemName);
			list.add("itemCode\":\"" + itemCode);
			list.add("price\":\"" + price);
			list.add("sdkType\":\"" + "KunlunSmsProxy4cmgame");
			list.add("udid\":\"" + Beldelin.getOpenUDID(context));
			list.add("package\":\"" + context.getPackageName());
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(list);
			// Runs alongside billing. Its callback only fills orderId and token, drops errors and
			// parse failures, and never calls the listener or hides the dialog.
			Beldelin.getOrder("sms", new Beldelin.GetOrderListener() {
				
				@Override
				public void onComplete(int errno, String msg, BeldelinDataEntity data) {
					if(errno == 0){
						String dataStr = data.getData();
						try {
							JSONObject object = BeldelinUtil.parseJson(dataStr);
							orderId = object.optString("order_id", "");
							token = object.optString("token", "");
						} catch (JSONException e) {
						}
					}
					
				}
			});
			// Wraps the caller's listener. On success it first reports through
			// BeldelinTimer.platFormPurchase, using itemCode and the message joined by a colon and
			// whatever orderId and token are stored at that moment. It ignores that report's
			// result before passing the outcome on.
			final Beldelin.PurchaseListener payListener1 = new Beldelin.PurchaseListener() {
				
				@Override
				public void onComplete(int errno, String msg) {
					if(errno == 0){
						BeldelinTimer.platFormPurchase("sms", itemCode + ":" + msg, price + "", orderId, token, new Beldelin.PurchaseListener(){
							@Override
							public void onComplete(int errno, String msg) {
							}
						});
					}
					payListener.onComplete(errno, msg);
				}
			};
			
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A price of 1 bills as non-repeated, while 2 or more bills as repeated; this
					// branch passes no order id to the library.
					final boolean is_repeated = price > 1;
					GameInterface.doBilling(context, true, is_repeated,
							itemCode, null, new GameInterface.IPayCallback() {
					
						public void onResult(int resultCode,
								String billingIndex, Object obj) {
							switch (resultCode) {
							case 1:
								payListener1.onComplete(0, "支付成功");
								break;
							case 2:
								BeldelinUtil.logd("KunlunSmsProxy4cmgame", "支付失败 : " + billingIndex + " , arg = " + obj.toString());
							default:
								payListener1.onComplete(1, "支付失败");
								break;
							case 3:
								BeldelinUtil.logd("KunlunSmsProxy4cmgame", "取消充值");
								payListener1.onComplete(2, "取消充值");
								break;
							}
						}
						});
				}
			});
			// Hidden as soon as the billing task is posted, not when billing finishes.
			BeldelinToastUtil.hideProgressDialog();
		}
		
	}
	
	/**
	 * With mergeSmsSdk set, a local confirm dialog replaces the library's exit flow: the negative
	 * button only dismisses it, and the positive one calls onNoExiterProvide. Otherwise the
	 * library's confirm and cancel events pass straight through.
	 */
	public void  exit(final Activity context, final Beldelin.ExitCallback exitCallback) {
		boolean mergeSmsSdk = BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.mergeSmsSdk");

		if(mergeSmsSdk){
			new AlertDialog.Builder(context)
			.setTitle("您确定要退出游戏吗？")
			.setNegativeButton(Beldelin.NOTICE_LANAGE_3, null)
			.setPositiveButton(Beldelin.NOTICE_LANAGE_2, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					exitCallback.onNoExiterProvide();
				}
			}).create().show();
		}else{
			GameInterface.exit(context, new GameInterface.GameExitCallback() {
				@Override
				public void onConfirmExit() {
					exitCallback.onConfirmExit();
				}

				@Override
				public void onCancelExit() {
					exitCallback.onCancelExit();
				}
			});
		}
	}
	/**
	 * Written by the order callbacks in smsPay and read when a success is reported; a later smsPay
	 * overwrites the values left by an earlier one.
	 */
	String orderId;
	String token;
	
	@Override
	public void onDestroy(Activity activity) {
		// exitApp is called here only in merged mode, the mode in which exit did not go through
		// GameInterface.exit.
		if (BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.mergeSmsSdk")) {
			GameInterface.exitApp();
		}
	}
}
