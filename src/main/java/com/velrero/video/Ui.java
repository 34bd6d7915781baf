/*
 * Static helpers for window chrome. They make the status bar transparent with content laid out
 * beneath it, and pad a top view by the status bar height. The rest convert dp to pixels, show a
 * short toast and set the fullscreen flag.
 */
package com.velrero.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/** 界面小工具：沉浸状态栏、dp 换算、Toast。 */
public final class Ui {
    private Ui() {}

    /** 状态栏透明、内容画到其下；dark 为真时用深色图标。 */
    public static void lightStatusBar(Activity a, boolean dark) {
        a.getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN draws content under the status bar, and LAYOUT_STABLE keeps the insets
        // steady as bars show or hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // LIGHT_STATUS_BAR gives dark status bar icons for light backgrounds.
        if (dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        a.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /** 给顶部的 view 加上状态栏高度的上内边距。 */
    public static void statusBarPadding(Activity a, View v) {
        int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the system dimen isn't found, no padding is added.
        int h = id > 0 ? a.getResources().getDimensionPixelSize(id) : 0;
        // The height is added to the existing top padding, so calling this twice on one view
        // doubles the offset.
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + h, v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    public static int dp(Context c, int dp) {
        // e.g. 16 dp at density 2.75 gives 44 px after rounding.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /** 播放页、看图页：隐藏状态栏。 */
    public static void fullscreenWindow(Activity a) {
        a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
