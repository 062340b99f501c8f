/*
 * Stand-in for China Mobile MM's purchase SDK, which can't be had here. init answers on the main
 * thread after initDelayMillis (a test may set it); order answers unpaid unless a test's call to
 * answerNextOrder sets the next code.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {

	public static final int INIT_OK = 100;
	public static final int INIT_FAILED = 101;
	public static final int ORDER_OK = 102;
	public static final int BILL_FAILED = 401;

	public static long initDelayMillis = 0;
	private static Purchase instance;
	private static int nextOrderCode = BILL_FAILED;

	public String appId;
	public String appKey;
	public String lastPaycode;
	public int lastCount;
	public String lastTradeId;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public static void answerNextOrder(int code) {
		nextOrderCode = code;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case INIT_FAILED:
			return "初始化失败：缺少应用信息";
		case ORDER_OK:
			return "订购成功";
		default:
			return "订购失败";
		}
	}

	public void setAppInfo(String appId, String appKey, int type) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void setTimeout(int connectTimeout, int readTimeout) {
		// the stand-in answers at once, so there is nothing to time out
	}

	public void init(Context context, final OnPurchaseListener listener) {
		final int code = appId == null ? INIT_FAILED : INIT_OK;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				listener.onInitFinish(code);
			}
		}, initDelayMillis);
	}

	public void order(Context context, String paycode, int count, String tradeId, boolean showDialog,
			OnPurchaseListener listener) {
		lastPaycode = paycode;
		lastCount = count;
		lastTradeId = tradeId;
		int code = appId == null ? BILL_FAILED : nextOrderCode;
		nextOrderCode = BILL_FAILED;
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", paycode);
		result.put("TradeID", code == ORDER_OK ? tradeId : null);
		listener.onBillingFinish(code, result);
	}
}
