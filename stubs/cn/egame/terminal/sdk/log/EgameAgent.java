/* Stand-in for China Telecom egame's statistics agent: it keeps the activity that is resumed. */
package cn.egame.terminal.sdk.log;

import android.app.Activity;

public class EgameAgent {

	public static Activity resumed;

	public static void onResume(Activity activity) {
		resumed = activity;
	}

	public static void onPause(Activity activity) {
		if (resumed == activity) {
			resumed = null;
		}
	}
}
