/*
 * Reads the agreed flag that DisclaimerActivity writes and forwards to the main screen or the
 * disclaimer. It then finishes itself, so back doesn't return to it.
 */
package com.velrero.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 启动页：首次进入先看免责声明，之后直接进主页。 */
public class SplashActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        boolean agreed = getSharedPreferences(DisclaimerActivity.PREFS, MODE_PRIVATE)
                .getBoolean(DisclaimerActivity.KEY_AGREED, false);
        startActivity(new Intent(this, agreed ? MainActivity.class : DisclaimerActivity.class));
        finish();
    }
}
