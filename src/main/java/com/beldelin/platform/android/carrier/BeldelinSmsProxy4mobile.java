/*
 * Routes SMS purchases through the mm.purchasesdk Purchase singleton. init configures the
 * singleton and reports to the caller once, either from the SDK's init-finish event or from a
 * 10-second fallback, whichever comes first. smsPay sends an order to the SDK with a capped price.
 * Net games first fetch a server order and bill under its id. Other games bill under a local
 * timestamp id, request an "sms" order in parallel, and report successful payments through
 * BeldelinTimer. Each order gets its own OnPurchaseListener from createPurchaseListener, which
 * turns SDK codes into Beldelin result codes.
 */
package com.beldelin.platform.android.carrier;

import android.app.Activity;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinDataEntity;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinSmsProxy;
import com.beldelin.platform.android.BeldelinTimer;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class BeldelinSmsProxy4mobile extends BeldelinSmsProxy{

	/**
	 * Held until onInitFinish or the 10-second timer uses it; whichever runs first clears it, so
	 * the other one skips the callback.
	 */
	private Beldelin.initCallback initCallback;
	
	Purchase purchase;

	@Override
	public void init(Activity context, final Beldelin.initCallback callback) {
		BeldelinUtil.logd("KunlunSmsProxy4mobile", "init");
		initCallback = callback;
		String appid = BeldelinUtil.getResourcesString(context, "beldelin_mm_appid");
		String appkey = BeldelinUtil.getResourcesString(context, "beldelin_mm_appkey");
		BeldelinUtil.logd("KunlunSmsProxy4mobile", "appid:" + appid);
		purchase = Purchase.getInstance();  
		try {
			// An exception from setAppInfo, init or setTimeout skips the timer and reports -1 with
			// the exception message.
			purchase.setAppInfo(appid, appkey,1);
			BeldelinToastUtil.showProgressDialog(context, "", "加载中……");
			// The init listener wraps no purchase listener, so billing events that reach it report
			// nothing.
			purchase.init(context, createPurchaseListener(null));  
			// 设置计费响应超时时长
			purchase.setTimeout(5000, 5000);
			final BeldelinSmsProxy4mobile proxy = this;
			// Fallback: after 10000 ms the dialog is hidden, and if onInitFinish has not run yet,
			// the caller still gets code 0.
			BeldelinToastUtil.handler.postDelayed(new Runnable() { 
	            public void run() {
	            	BeldelinToastUtil.hideProgressDialog();
	            	if(proxy.initCallback != null){
	            		proxy.initCallback.onComplete(0, "初始化超时");
	            		proxy.initCallback = null;
	            	}
	            } 
	        }, 10000);
		} catch (Exception e) {
			callback.onComplete(-1, "init error:" + e.getMessage());
		}
	}
	
	/**
	 * Builds an SDK listener bound to one purchase listener, which may be null; only the init and
	 * billing events are acted on, and every other callback does nothing.
	 */
	private OnPurchaseListener createPurchaseListener(final Beldelin.PurchaseListener purchaseListener){
		final BeldelinSmsProxy4mobile proxy = this;
		return new OnPurchaseListener() {  
			  
			@Override  
			public void onInitFinish(int code) {  
				BeldelinToastUtil.hideProgressDialog();
				String msg = "初始化结果：" + Purchase.getReason(code);
				if(proxy.initCallback != null){
					// Init is reported as code 0 whatever the SDK code is; Purchase.getReason only
					// supplies the message text.
					proxy.initCallback.onComplete(0, msg);
					proxy.initCallback = null;
				}
			}  
			@Override  
			public void onBillingFinish(int code, HashMap arg1) {
				BeldelinUtil.logd("KunlunSmsProxy4mobile", "billing finish, status code = " + code);  
				BeldelinUtil.logd("KunlunSmsProxy4mobile", "billing finish, tradeID = " + arg1.get("TradeID") + ",paycode = "  
						+ arg1.get("Paycode"));  
				// Codes 102, 104 and 1001 report success as code 0; every other code reports
				// failure as code 1, and a null listener receives neither.
				if (code == 102  
						|| code == 104  
						|| code == 1001) {
					if(purchaseListener != null){
						purchaseListener.onComplete(0, "支付成功");
					}
				}else if(purchaseListener != null){
					purchaseListener.onComplete(1, "支付失败");
				}
			}  
			  
			@Override  
			public void onQueryFinish(int code, HashMap arg1) {
			}  
	  
			@Override  
			public void onUnsubscribeFinish(int code) {  
			}  
			
			@Override  
			public void onAfterApply() {  
			}  
			
			@Override  
			public void onAfterDownload() {  
			}  
			
			@Override  
			public void onBeforeApply() {  
			}  
			
			@Override  
			public void onBeforeDownload() {  
			}  
		};
	}

	@Override
	public void smsPay(final Activity context, final String itemName, final String itemCode, final int price, final Beldelin.PurchaseListener purchaseListener) {
		BeldelinUtil.logd("KunlunSmsProxy4mobile", "smsPay:" + itemName + ":itemCode:" + itemCode + ":price:" + price);
		if(BeldelinProxy.getInstance().getMetaData().getBoolean("Beldelin.isNetGame")){
			BeldelinToastUtil.showProgressDialog(context, "", "请稍后……");
			Beldelin.getOrder("mmbilling", new Beldelin.GetOrderListener() {
				
				@Override
				public void onComplete(int errno, String msg, BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
					if(errno == 0){
						String dataStr = data.getData();
						try{
							JSONObject object = BeldelinUtil.parseJson(dataStr);
							// A missing order_id throws and lands in the JSONException branch,
							// which shows a toast and reports code 1.
							orderId = object.getString("order_id");
							context.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Prices above 10 are sent to the SDK as 1: a price of 6 stays
									// 6, and a price of 30 becomes 1.
									int mm_price = price;
									if(mm_price>10)
										mm_price = 1;
									BeldelinUtil.logd("KunlunSmsProxy4mobile", "mmPay:" + itemName + "," + itemCode + "," + mm_price + "," + orderId);  
									try{
										purchase.order(context, itemCode,mm_price, orderId,true, createPurchaseListener(purchaseListener));  
									} catch (Exception e) {
										if(purchaseListener != null){
											purchaseListener.onComplete(1, "Pay failed");
										}
									};
								}
							});
						}catch(JSONException e){
							BeldelinToastUtil.showMessage(context, "生成订单失败，请稍后再试");
							purchaseListener.onComplete(1, "生成订单失败，请稍后再试");
						}
					}else{
						if(errno > 0){
							BeldelinToastUtil.showMessage(context, msg);
						}
						purchaseListener.onComplete(errno, msg);
					}
					
				}
			});
		}else{
			BeldelinToastUtil.showProgressDialog(context, "", "请稍后……");
			final List<String> list = new ArrayList<String>();
			list.add("itemName\":\"" + itemName);
			list.add("itemCode\":\"" + itemCode);
			list.add("price\":\"" + price);
			list.add("sdkType\":\"" + "KunlunSmsProxy4mobile");
			list.add("udid\":\"" + Beldelin.getOpenUDID(context));
			list.add("package\":\"" + context.getPackageName());
			Beldelin.PAY_ORDER_EXT = BeldelinUtil.listToJson(list);
			// Parallel order request: on success it hides the dialog and stores orderId and token,
			// but errors are dropped and never reach the caller's listener.
			Beldelin.getOrder("sms", new Beldelin.GetOrderListener() {
				
				@Override
				public void onComplete(int errno, String msg, BeldelinDataEntity data) {
					BeldelinToastUtil.hideProgressDialog();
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
			// On success, reports the purchase through BeldelinTimer.platFormPurchase with the
			// stored orderId and token, ignores that report's result, and then passes the outcome
			// to the caller.
			final Beldelin.PurchaseListener orderListener = new Beldelin.PurchaseListener() {
				
				@Override
				public void onComplete(int errno, String msg) {
					if(errno == 0){
						BeldelinTimer.platFormPurchase("sms", itemCode, price + "", orderId, token, new Beldelin.PurchaseListener(){
							@Override
							public void onComplete(int errno, String msg) {
							}
						});
					}
					purchaseListener.onComplete(errno, msg);
				}
			};
			
			context.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					int mm_price = price;
					if(mm_price>10)
						mm_price = 1;
					// This local id shadows the field: the SDK gets a yyMMddHHmmssSS timestamp
					// string, while the orderId field from the server is used only in
					// orderListener's report.
					String orderId = new SimpleDateFormat("yyMMddHHmmssSS", Locale.US).format(new Date());
					BeldelinUtil.logd("KunlunSmsProxy4mobile", "mmPay:" + itemName + "," + itemCode + "," + mm_price + "," + orderId);  
					try{
						purchase.order(context, itemCode,mm_price, orderId,true, createPurchaseListener(orderListener));  
					} catch (Exception e) {
						// A failing order call reports code 1 through orderListener, which skips
						// the platform report and passes the failure to the caller.
						if(orderListener != null){
							orderListener.onComplete(1, "Pay failed");
						}
					}
					BeldelinToastUtil.hideProgressDialog();
				}
			});
		}
		
	}
	
	/**
	 * Shared between the order callback and orderListener; each smsPay call overwrites the values
	 * left by the previous one.
	 */
	String orderId;
	String token;
}
