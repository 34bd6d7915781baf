/*
 * Builds the about screen from a back button and three rows. One row runs the update check for
 * this device and package, with a callback that toasts "already latest". One opens the disclaimer
 * in view-only mode. One clears every stored parse record after a confirm dialog.
 */
package com.velrero.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

/** 关于：版本、检查更新、免责声明、清空解析记录。 */
public class AboutActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_about);
        Ui.lightStatusBar(this, true);
        Ui.statusBarPadding(this, findViewById(R.id.topBar));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The lambda passed last is the callback that shows the up-to-date toast. HistoryTest
        // waits for that toast after a click on this row.
        findViewById(R.id.rowUpdate).setOnClickListener(v ->
                SanjinUpdateManager.check(this, MainActivity.deviceId(this), getPackageName(),
                        MainActivity.versionCode(this), () -> Ui.toast(this, "已是最新版本")));
        findViewById(R.id.rowDisclaimer).setOnClickListener(v ->
                startActivity(new Intent(this, DisclaimerActivity.class).putExtra("review", true)));
        findViewById(R.id.rowClear).setOnClickListener(v ->
                new AlertDialog.Builder(this).setMessage("清空全部解析记录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清空", (d, w) -> Store.clear(this)).show());
    }
}
