/*
 * Full-screen image viewer. It reads a JSON array of URLs from the "images" extra, plus a starting
 * "index" and an optional "referer" used for every load. It lays out one screen-wide ImageView per
 * URL in a horizontal strip, scrolls to the starting page, and works out the current page from the
 * scroll offset to keep the counter up to date. The save button passes the whole URL list and the
 * current index to Downloader.saveImages.
 */
package com.velrero.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** 图片全屏浏览：横向一页一张，支持左右滑动、显示 当前/总数、保存图片。 */
public class ImageViewerActivity extends Activity {
    private final List<String> urls = new ArrayList<>();
    /**
     * Zero-based current page; the counter shows it plus one.
     */
    private int index;
    private TextView tvIndex;
    /**
     * Every page is exactly one screen wide, so a page's scroll offset is its index times
     * pageWidth.
     */
    private int pageWidth;
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_image_viewer);
        Ui.fullscreenWindow(this);
        pageWidth = getResources().getDisplayMetrics().widthPixels;
        try {
            // A missing or malformed extra throws here, and the exception is swallowed, so the
            // list stays empty.
            JSONArray arr = new JSONArray(getIntent().getStringExtra("images"));
            for (int i = 0; i < arr.length(); i++) urls.add(arr.optString(i));
        } catch (Exception ignored) {}
        // Clamps the requested index into range: with 5 images, 9 becomes 4 and -2 becomes 0; an
        // empty list gives 0.
        index = Math.max(0, Math.min(getIntent().getIntExtra("index", 0), urls.size() - 1));

        tvIndex = findViewById(R.id.tvIndex);
        list = findViewById(R.id.list);
        tvIndex.setText((index + 1) + " / " + urls.size());
        // 用一个水平滚动的 LinearLayout 装所有图片，每张占一屏宽。
        for (String u : urls) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.load(u, iv, getIntent().getStringExtra("referer"));
            list.addView(iv);
        }
        // 打开时直接定位到点击的那张。
        final HorizontalScrollView scroll = findViewById(R.id.scroll);
        // Posting defers the scroll until after onCreate has returned, and the 60 ms delay adds a
        // short wait before it runs.
        scroll.postDelayed(new Runnable() { @Override public void run() {
            scroll.scrollTo(index * pageWidth, 0);
        }}, 60);
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
                // The counter follows the nearest page: with pageWidth 1080, an offset of 1700
                // gives 1.57, which rounds to page 2.
                int page = Math.round((float) sx / pageWidth);
                // The bounds check drops offsets that round outside the list, and skipping the
                // current page avoids redundant text updates.
                if (page >= 0 && page < urls.size() && page != index) {
                    index = page;
                    tvIndex.setText((index + 1) + " / " + urls.size());
                }
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // With no URLs there is nothing to save, so no dialog or task is created.
            if (urls.isEmpty()) return;
            final SaveProgressDialog dlg = new SaveProgressDialog(this, "正在保存图片");
            final Downloader.Task t = Downloader.saveImages(this, urls, index, new Downloader.Cb() {
                // Progress is always shown as an item count here, unlike the history screen, which
                // switches to bytes for larger totals.
                @Override public void onProgress(long d, long tot) { dlg.counts((int) d, (int) tot); }
                @Override public void onDone(String s) { dlg.close(); Ui.toast(ImageViewerActivity.this, "已保存到相册"); }
                @Override public void onError(String m) { dlg.close(); Ui.toast(ImageViewerActivity.this, m); }
                @Override public void onCancelled() { dlg.close(); Ui.toast(ImageViewerActivity.this, "已取消"); }
            });
            dlg.setOnCancelAction(t::cancel);
            dlg.show();
        });
    }
}
