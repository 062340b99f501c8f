/* Stand-in for the UC game SDK's own activity, whose life cycle the SDK follows by itself. */
package cn.uc.gamesdk.sa.activity;

import android.app.Activity;

public class UCSdkActivity extends Activity {
}
