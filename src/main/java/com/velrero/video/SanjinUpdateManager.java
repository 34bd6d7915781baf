/*
 * Asks a remote endpoint whether this install should stop, update or show a notice, and shows at
 * most one dialog for the answer. check builds a JSON body from device id, package name and
 * version code, posts it on a background thread and hands the parsed reply to the main thread.
 * There the handlers run in fixed order, blocked then update then notice, and the first one that
 * shows a dialog ends the chain; only when none does is done.onNone called. A failed request or
 * non-2xx reply ends silently without calling done.
 */
package com.velrero.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 更新检查接口
 * - 判定停服(blocked)、强更(isForce)、更新弹窗(needUpdate)、公告(isNoticeEnabled)
 * - 非 2xx 或网络失败直接静默，不打扰
 */
public class SanjinUpdateManager {

    /** The system property velrero.update.url points the check at another server. */
    private static final String API_URL = System.getProperty("velrero.update.url",
            "https://update-service.example/v1/check");
    /**
     * Connect and read timeouts in milliseconds, 3 seconds each.
     */
    private static final int TIMEOUT = 3000;

    /**
     * Called on the main thread only when a reply arrived and no dialog was shown.
     */
    public interface Done { void onNone(); }

    public static void check(Activity host, String deviceId, String packageName, int versionNum) {
        // Same check with no completion callback.
        check(host, deviceId, packageName, versionNum, null);
    }

    public static void check(Activity activity, String deviceId, String pkg, int versionCode,
                             final Done done) {
        final Handler main = new Handler(Looper.getMainLooper());
        final JSONObject req = new JSONObject();
        // Errors from put are swallowed and the body is sent with whatever fields were set.
        try {
            req.put("device_id", deviceId);
            req.put("package_name", pkg);
            req.put("version_code", versionCode);
        } catch (Exception e) {}

        new Thread(() -> {
            final JSONObject res = post(req.toString());
            if (res == null) return;
            main.post(() -> {
                // When the host is already finishing, no dialog is shown and done is not called.
                if (activity.isFinishing()) return;
                if (handleBlocked(activity, res)) return;
                if (handleUpdate(activity, res)) return;
                if (handleNotice(activity, res)) return;
                if (done != null) done.onNone();
            });
        }).start();
    }

    /**
     * Returns the parsed JSON reply, or null on any exception, a status outside 200–299, or a body
     * that is not a JSON object; the connection is disconnected in finally either way.
     */
    private static JSONObject post(String body) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");

            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();

            // For example 204 passes on to reading, while 304 or 500 returns null.
            if (conn.getResponseCode() < 200 || conn.getResponseCode() >= 300) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
            is.close();
            return new JSONObject(new String(buf.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) try { conn.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ---- 各弹窗 ----

    private static boolean handleBlocked(final Activity activity, JSONObject r) {
        // Any of four flag names set to true means stop; missing keys count as false.
        boolean stop = r.optBoolean("blocked", false)
                || r.optBoolean("isBlocked", false)
                || r.optBoolean("stop", false)
                || r.optBoolean("isStop", false);
        if (!stop) return false;
        // Message falls back through four keys, then a built-in default.
        String msg = r.optString("blockedMsg", "");
        if (msg.length() == 0) msg = r.optString("blockedMsgText", "");
        if (msg.length() == 0) msg = r.optString("message", "");
        if (msg.length() == 0) msg = r.optString("msg", "");
        if (msg.length() == 0) msg = "当前版本已停止服务，请联系提供者。";
        AlertDialog.Builder b = baseBuilder(activity, "服务已停止", msg);
        // Both the button and a back-press cancel call finishAffinity, and outside taps are
        // disabled, so this dialog has no exit that keeps the app open.
        b.setPositiveButton("退出", (d, w) -> activity.finishAffinity());
        AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(x -> activity.finishAffinity());
        dlg.show();
        return true;
    }

    private static boolean handleUpdate(final Activity activity, JSONObject r) {
        boolean show = r.optBoolean("needUpdate", false);
        if (!show) return false;
        // The popup flag defaults to true and isForce overrides it: needUpdate true with
        // isUpdatePopupEnabled false and isForce false returns false, so the notice may run.
        boolean pop = r.optBoolean("isUpdatePopupEnabled", true)
                || r.optBoolean("isForce", false);
        if (!pop) return false;
        final boolean force = r.optBoolean("isForce", false);
        final String url = r.optString("downloadUrl", "");
        String log = r.optString("updateLog", "");
        String title = force ? "请先升级到新版本" : "发现新版本";
        String message = log.length() == 0 ? "有新版本可用，建议升级后使用。" : log;

        AlertDialog.Builder b = baseBuilder(activity, title, message);
        b.setPositiveButton("去下载", (d, w) -> {
            // The URL is checked at tap time; with none, a forced update still finishes the
            // activity.
            if (url.length() == 0) {
                Ui.toast(activity, "下载地址暂不可用");
                if (force) activity.finish();
                return;
            }
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Ui.toast(activity, "没有可用的浏览器");
            }
            // A forced update finishes the activity after the download tap, even when no browser
            // opened or no download address was given.
            if (force) activity.finish();
        });
        // A forced update has no later button and cannot be dismissed by back; outside taps
        // dismiss neither kind.
        if (!force) b.setNegativeButton("稍后", null);

        AlertDialog dlg = b.create();
        dlg.setCancelable(!force);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return true;
    }

    private static boolean handleNotice(final Activity activity, JSONObject r) {
        boolean show = r.optBoolean("isNoticeEnabled", false);
        if (!show) return false;
        String title = r.optString("noticeTitle", "");
        String content = r.optString("notice", "");
        if (content.length() == 0) content = r.optString("noticeContent", "");
        if (content.length() == 0) content = r.optString("announcement", "");
        // With no content under any of three keys, no notice is shown and the chain continues to
        // done.onNone.
        if (content.length() == 0) return false;
        if (title.length() == 0) title = "公告";

        AlertDialog.Builder b = baseBuilder(activity, title, content);
        b.setPositiveButton("知道了", null);
        AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        return true;
    }

    /**
     * Shared title and message setup; each handler adds its own buttons.
     */
    private static AlertDialog.Builder baseBuilder(Activity a, String title, String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(a);
        b.setTitle(title).setMessage(msg);
        return b;
    }
}
