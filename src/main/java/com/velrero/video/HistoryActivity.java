/*
 * Shows the saved parse records from Store as a list with day headings, and render rebuilds that
 * list from scratch each time the data changes. Tapping a row opens ResultActivity with the item's
 * media encoded by MediaCodec. Long-pressing a row offers open, save to the gallery, or delete.
 * Saving goes through quickSave: when write permission is missing, it parks the media in
 * pendingMedia and asks for permission, and onRequestPermissionsResult resumes the save. runSave
 * then starts a Downloader task and shows its progress in a cancellable dialog.
 */
package com.velrero.video;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 解析历史：点击直接打开结果页，长按提供操作菜单。 */
public class HistoryActivity extends Activity {
    /**
     * Container that render empties and refills with day headers and record rows.
     */
    private LinearLayout list;
    /**
     * Empty-state label, shown only when the store has no records.
     */
    private TextView empty;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_history);
        Ui.lightStatusBar(this, true);
        Ui.statusBarPadding(this, findViewById(R.id.topBar));
        list = findViewById(R.id.list);
        empty = findViewById(R.id.tvEmpty);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnClear).setOnClickListener(v ->
                new AlertDialog.Builder(this).setMessage("清空全部解析记录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清空", (d, w) -> {
                            // Clearing and then re-rendering makes the list fall through to the
                            // empty state straight away.
                            Store.clear(this);
                            render();
                        }).show());
        render();
    }

    /**
     * A header is added whenever an item's day label differs from the previous item's, so each day
     * gets one header only if its items come out of Store.all next to each other.
     */
    private void render() {
        List<Store.Item> all = Store.all(this);
        // Clearing first keeps repeat calls, after a clear or a delete, from stacking duplicate
        // rows.
        list.removeAllViews();
        if (all.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);
        // dayLabel never returns an empty label, so the first item always gets a header.
        String lastDay = "";
        for (final Store.Item it : all) {
            String day = dayLabel(it.ts);
            // Example: items from today 10:00, today 08:00 and yesterday give the header 今天 above
            // two rows, then the header 昨天 above one row.
            if (!day.equals(lastDay)) {
                lastDay = day;
                TextView h = new TextView(this);
                h.setText(day);
                h.setTextSize(11);
                h.setLetterSpacing(0.12f);
                h.setTextColor(0xFF9A948A);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                hp.topMargin = Ui.dp(this, 18);
                hp.bottomMargin = Ui.dp(this, 2);
                h.setLayoutParams(hp);
                list.addView(h);
            }
            // Inflating against list without attaching takes layout params from the parent; the
            // row is added at the end of the loop, after its listeners are set.
            View v = LayoutInflater.from(this).inflate(R.layout.item_history, list, false);
            RoundImage thumb = v.findViewById(R.id.imgThumb);
            thumb.setRadiusDp(10);
            ImageLoader.load(it.cover, thumb);
            ((TextView) v.findViewById(R.id.tvTitle))
                    .setText(it.title == null || it.title.length() == 0 ? "无标题" : it.title);
            ((TextView) v.findViewById(R.id.tvMeta))
                    .setText(it.platform + " · " + (it.video ? "视频" : it.images.size() + " 张图片"));
            ((TextView) v.findViewById(R.id.tvTime))
                    .setText(new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(it.ts)));
            // A tap encodes the record into the "media" extra, the same way the long-press "open"
            // option does.
            v.setOnClickListener(x -> startActivity(new Intent(this, ResultActivity.class)
                    .putExtra("media", MediaCodec.encode(it.toMedia()))));
            v.setOnLongClickListener(x -> {
                new AlertDialog.Builder(this).setItems(new String[]{"打开", "保存到相册", "删除这条记录"},
                        (d, w) -> {
                            // w is the index in the options array: 0 opens, 1 saves, and any other
                            // value deletes.
                            Media m = it.toMedia();
                            if (w == 0) {
                                startActivity(new Intent(this, ResultActivity.class)
                                        .putExtra("media", MediaCodec.encode(m)));
                            } else if (w == 1) {
                                quickSave(m);
                            } else {
                                // The record is removed by its timestamp, so ts acts as the
                                // record's key, and the list is then rebuilt.
                                Store.remove(this, it.ts);
                                render();
                            }
                        }).show();
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return true;
            });
            list.addView(v);
        }
    }

    /** 仅拿到存储写权限后写入相册。 */
    private void quickSave(Media m) {
        if (!Downloader.hasWritePermission(this)) {
            // Only one pending save is kept, so a second request made before the permission result
            // replaces the first.
            pendingMedia = m;
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 31);
            return;
        }
        runSave(m);
    }

    private Media pendingMedia;

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] results) {
        super.onRequestPermissionsResult(code, p, results);
        // 31 matches the request code used in quickSave, and results[0] is the single requested
        // permission. When it is denied, nothing is saved.
        if (code == 31 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED
                && pendingMedia != null) {
            runSave(pendingMedia);
            // Clearing the field stops a later permission result from saving the same media again.
            pendingMedia = null;
        }
    }

    private void runSave(Media m) {
        // The dialog title depends on whether the media is a video or images.
        final SaveProgressDialog dlg = new SaveProgressDialog(this,
                (m.isVideo() ? "正在保存视频" : "正在保存图片"));
        Downloader.Cb cb = new Downloader.Cb() {
            @Override public void onProgress(long d, long t) {
                // 总数较小时按张数显示，否则按字节进度显示。
                // A total from 1 to 99 is taken as an item count, so 3 images show as 1/3,
                // 2/3, 3/3. A zero total or a larger one is treated as bytes.
                if (t > 0 && t < 100) dlg.counts((int) d, (int) t);
                else dlg.progress(d, t);
            }
            @Override public void onDone(String s) { dlg.close(); Ui.toast(HistoryActivity.this, "已保存到相册"); }
            @Override public void onError(String msg) { dlg.close(); Ui.toast(HistoryActivity.this, msg); }
            @Override public void onCancelled() { dlg.close(); Ui.toast(HistoryActivity.this, "已取消"); }
        };
        // Both branches return a Task, and its cancel is attached to the dialog before the dialog
        // is shown.
        Downloader.Task t = m.isVideo() ? Downloader.saveVideo(this, m, cb)
                : Downloader.saveImages(this, m.images, -1, cb);
        dlg.setOnCancelAction(t::cancel);
        dlg.show();
    }

    /** 今天 / 昨天 / 具体日期。 */
    private String dayLabel(long ts) {
        // Days are compared as yyyyMMdd strings in the device's default time zone. "Yesterday" is
        // whatever day the moment exactly 24 hours earlier falls on.
        long now = System.currentTimeMillis();
        SimpleDateFormat d = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        String today = d.format(new Date(now)), day = d.format(new Date(ts));
        if (today.equals(day)) return "今天";
        if (d.format(new Date(now - 86400000L)).equals(day)) return "昨天";
        // Older records get a month-and-day label with no year, so the same date in different
        // years shows the same text.
        return new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(ts));
    }
}
