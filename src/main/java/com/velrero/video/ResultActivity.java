/*
 * Shows one parsed media item, either a video or an image set, decoded from the "media" intent
 * extra in onCreate and kept in m for every later handler. onCreate fills the header, cover,
 * action buttons and thumbnail strip, branching throughout on m.isVideo(). Playback and the
 * full-size viewer are separate activities reached through play and openViewer. Saving goes
 * through Downloader, with a SaveProgressDialog whose cancel action cancels the returned task.
 * When storage permission is missing, the save methods request it and onRequestPermissionsResult
 * resumes the matching save.
 */
package com.velrero.video;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** 结果页：视频 / 图集 两种形态 */
public class ResultActivity extends Activity {

    /**
     * Request code shared by both save paths, so the result handler decides between video and
     * images from m.isVideo() rather than from the code.
     */
    private static final int REQ_WRITE = 21;
    private Media m;
    /**
     * Image save target remembered across the permission request; pendingAll is set when the index
     * is negative (save all) and then takes precedence over pendingIndex on resume.
     */
    private int pendingIndex = 0;
    private boolean pendingAll;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_result);
        Ui.lightStatusBar(this, true);
        Ui.statusBarPadding(this, findViewById(R.id.topBar));
        // Every handler below reads m, so it must be set before any listener is attached; play()
        // re-encodes it with MediaCodec.encode for the player.
        m = MediaCodec.decode(getIntent().getStringExtra("media"));

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        RoundImage cover = findViewById(R.id.imgCover);
        cover.setRadiusDp(18);
        loadCover(cover);

        boolean video = m.isVideo();
        findViewById(R.id.btnPlayIcon).setVisibility(video ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.tvTitle)).setText(
                m.title == null || m.title.length() == 0 ? "无标题" : m.title);

        TextView tvAuthor = findViewById(R.id.tvAuthor);
        if (m.author != null && m.author.length() > 0) {
            tvAuthor.setText(m.author);
        } else {
            tvAuthor.setVisibility(View.GONE);
            findViewById(R.id.dotDivider).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tvPlatform)).setText(
                m.platform + (video ? " · 视频" : " · 图集"));

        TextView tvCount = findViewById(R.id.tvCount);
        // The count badge is shown only for an image set with at least one image.
        if (!video && m.images.size() > 0) {
            tvCount.setVisibility(View.VISIBLE);
            tvCount.setText("共 " + m.images.size() + " 张");
        }

        TextView primary = findViewById(R.id.btnPrimary);
        TextView secondary = findViewById(R.id.btnSecondary);

        if (video) {
            primary.setText("保存视频");
            secondary.setText("播放视频");
        } else {
            // The label follows the image count: 1 image gives "保存这张", 5 give "保存全部". Either way
            // the click saves with index -1.
            primary.setText(m.images.size() > 1 ? "保存全部" : "保存这张");
            secondary.setText("查看大图");
        }

        primary.setOnClickListener(v -> {
            if (video) saveVideo();
            else saveImages(-1);
        });
        secondary.setOnClickListener(v -> {
            if (video) play();
            else openViewer(0);
        });

        findViewById(R.id.btnCopy).setOnClickListener(v -> {
            // A video copies videoUrl and an image set copies its first image; with no images the
            // link is empty and the click does nothing, not even a toast.
            String link = video ? m.videoUrl
                    : (!m.images.isEmpty() ? m.images.get(0) : "");
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null && link.length() > 0) {
                cm.setPrimaryClip(ClipData.newPlainText("link", link));
                Ui.toast(this, "直链已复制");
            }
        });

        findViewById(R.id.btnBrowser).setOnClickListener(v -> {
            // pageUrl wins when non-empty, otherwise the same fallback as the copy button is used;
            // any exception from startActivity, such as no app for the URL, becomes a toast.
            String url = (m.pageUrl != null && m.pageUrl.length() > 0)
                    ? m.pageUrl
                    : (video ? m.videoUrl : (!m.images.isEmpty() ? m.images.get(0) : ""));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Ui.toast(this, "没有可用的浏览器");
            }
        });

        TextView tvUrl = findViewById(R.id.tvUrl);
        if (video) tvUrl.setText(shortUrl(m.videoUrl));
        else tvUrl.setText(m.images.size() + " 张图片 · 可单张保存或全部保存");

        TextView tvHint = findViewById(R.id.tvHint);
        // tvHint is null-checked, and the hint text is only replaced for HLS streams.
        if (m.isHls() && tvHint != null) {
            tvHint.setText("这条是切片流（m3u8），保存时会自动合并成一个完整视频，耗时略长。");
        }

        findViewById(R.id.coverBox).setOnClickListener(v -> {
            if (video) play();
            else if (!m.images.isEmpty()) openViewer(0);
        });

        buildGallery();
    }

    /**
     * Prefers m.cover, then the first image; when neither exists it goes straight to frameCover,
     * otherwise it passes frameCover as the callback of ImageLoader.load.
     */
    private void loadCover(RoundImage cover) {
        String src = m.cover;
        if (src == null || src.length() == 0) {
            if (!m.images.isEmpty()) src = m.images.get(0);
        }
        if (src == null || src.length() == 0) {
            frameCover(cover);
            return;
        }
        ImageLoader.load(src, cover, m.referer, () -> frameCover(cover));
    }

    /**
     * 抽视频帧做封面。
     * 切片流（m3u8）不处理。
     */
    private void frameCover(RoundImage cover) {
        // Without a video URL there is no source to read a frame from.
        if (m.videoUrl == null || m.videoUrl.length() == 0) return;
        if (m.isHls()) return;
        // Frame retrieval does network I/O, so it runs on a new thread, and the bitmap is handed
        // back with runOnUiThread because views may only be touched on the main thread.
        new Thread(() -> {
            android.media.MediaMetadataRetriever r = new android.media.MediaMetadataRetriever();
            android.graphics.Bitmap frame = null;
            try {
                // The mobile User-Agent and, when present, the Referer are sent with the request
                // for the video.
                java.util.Map<String, String> h = new java.util.HashMap<>();
                h.put("User-Agent", Net.UA_MOBILE);
                if (m.referer != null && m.referer.length() > 0) h.put("Referer", m.referer);
                r.setDataSource(m.videoUrl, h);
                // -1：由系统挑选一帧代表帧
                frame = r.getFrameAtTime(-1, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (Exception ignored) {
            } finally {
                // Released in finally so the retriever is freed even when setDataSource or frame
                // extraction throws.
                try { r.release(); } catch (Exception ignored) {}
            }
            if (frame == null) return;
            // Copied to an effectively final local so the lambda can capture it.
            android.graphics.Bitmap bm = frame;
            runOnUiThread(() -> cover.setImageBitmap(bm));
        }).start();
    }

    /**
     * Strings up to 96 chars are returned whole; longer ones keep the first 60 and last 24 chars
     * around an ellipsis, so a 150-char URL becomes 85 chars.
     */
    private String shortUrl(String u) {
        if (u == null) return "";
        if (u.length() <= 96) return u;
        return u.substring(0, 60) + "…" + u.substring(u.length() - 24);
    }

    private void buildGallery() {
        LinearLayout box = findViewById(R.id.galleryBox);
        LinearLayout list = findViewById(R.id.listImages);
        // Hidden when there are no images, and for a video with only one image; a video with three
        // images still shows the strip.
        boolean show = !m.images.isEmpty() && (!m.isVideo() || m.images.size() > 1);
        if (!show) {
            box.setVisibility(View.GONE);
            return;
        }
        box.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvGalleryLabel)).setText(
                "图集 · " + m.images.size() + " 张");
        int w = Ui.dp(this, 104), h = Ui.dp(this, 146);
        for (int i = 0; i < m.images.size(); i++) {
            RoundImage iv = new RoundImage(this);
            iv.setRadiusDp(12);
            iv.setBackgroundResource(R.drawable.bg_thumb);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
            // Spacing goes only between thumbnails, so the first sits flush at the start.
            if (i > 0) lp.setMarginStart(Ui.dp(this, 10));
            iv.setLayoutParams(lp);
            ImageLoader.load(m.images.get(i), iv, m.referer);
            // Final copy for the lambda, so each thumbnail opens the viewer at its own position.
            final int idx = i;
            iv.setOnClickListener(v -> openViewer(idx));
            list.addView(iv);
        }
    }

    private void openViewer(int index) {
        try {
            // The image list travels as a JSON array string with the start index and referer;
            // failure to build the array or start the viewer becomes a toast.
            JSONArray arr = new JSONArray(m.images);
            startActivity(new Intent(this, ImageViewerActivity.class)
                    .putExtra("images", arr.toString())
                    .putExtra("index", index)
                    .putExtra("referer", m.referer));
        } catch (Exception e) { Ui.toast(this, "打不开图集"); }
    }

    private void play() {
        // 把 media 原样带给播放页
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("media", MediaCodec.encode(m)));
    }

    private void saveVideo() {
        if (!Downloader.hasWritePermission(this)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
            return;
        }
        doSaveVideo();
    }
    private void doSaveVideo() {
        final SaveProgressDialog dlg = new SaveProgressDialog(this, "正在保存视频");
        // The dialog exists before the task so the callbacks can reach it; each terminal callback
        // closes it and shows a toast.
        Downloader.Task task = Downloader.saveVideo(this, m, new Downloader.Cb() {
            @Override public void onProgress(long cur, long total) { dlg.progress(cur, total); }
            @Override public void onDone(String uri) { dlg.close(); Ui.toast(ResultActivity.this, "已保存到相册"); }
            @Override public void onError(String msg) { dlg.close(); Ui.toast(ResultActivity.this, msg); }
            @Override public void onCancelled() { dlg.close(); Ui.toast(ResultActivity.this, "已取消"); }
        });
        // The cancel action is bound only after saveVideo returns the task.
        dlg.setOnCancelAction(task::cancel);
        dlg.show();
    }

    private void saveImages(int index) {
        if (m.images.isEmpty()) { Ui.toast(this, "没有可保存的图片"); return; }
        if (!Downloader.hasWritePermission(this)) {
            pendingIndex = index;
            pendingAll = index < 0;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
            return;
        }
        doSaveImages(index);
    }
    private void doSaveImages(int index) {
        final SaveProgressDialog dlg = new SaveProgressDialog(this,
                index >= 0 ? "正在保存图片" : "正在保存 " + m.images.size() + " 张图片");
        Downloader.Task task = Downloader.saveImages(this, m.images, index, new Downloader.Cb() {
            // Image progress is reported as item counts, narrowed to int for the dialog.
            @Override public void onProgress(long cur, long total) { dlg.counts((int) cur, (int) total); }
            @Override public void onDone(String uri) { dlg.close(); Ui.toast(ResultActivity.this, "已保存到相册"); }
            @Override public void onError(String msg) { dlg.close(); Ui.toast(ResultActivity.this, msg); }
            @Override public void onCancelled() { dlg.close(); Ui.toast(ResultActivity.this, "已取消"); }
        });
        dlg.setOnCancelAction(task::cancel);
        dlg.show();
    }

    @Override public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        super.onRequestPermissionsResult(req, p, r);
        if (req != REQ_WRITE) return;
        // Only the first result is checked, since only one permission is requested; images resume
        // with -1 when pendingAll was set.
        if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) {
            if (m.isVideo()) doSaveVideo();
            else doSaveImages(pendingAll ? -1 : pendingIndex);
        } else {
            Ui.toast(this, "没有存储权限，无法保存");
        }
    }
}
