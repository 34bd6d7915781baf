/*
 * Plays one video from the string extra "media", decoded by MediaCodec, in a VideoView with custom
 * controls, and can save the same video through Downloader. The video URL is opened with a
 * User-Agent header and, when present, a Referer header. On prepare, the video is sized to fit
 * videoBox without cropping and starts on its own. A 300 ms main-thread tick keeps the seek line
 * and time labels in step with playback; it is posted in onCreate and removed in onDestroy. The
 * full-screen button flips the requested orientation, and onConfigurationChanged then hides or
 * restores the system bars.
 */
package com.velrero.video;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 自定义控制条 + 自动适应（不全屏也不裁边）+ 横屏全屏后自动隐藏状态栏。
 */
public class PlayerActivity extends Activity {

    private Media media;

    private VideoView video;
    private SeekLine seek;
    private TextView tvCur, tvDur, tvError;
    private ImageView btnPlay;
    private View controls;

    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing;

    /**
     * Reposts itself every 300 ms no matter what happens, so it runs until onDestroy clears the
     * handler. It skips moving the seek line while the user drags it, so the thumb is not pulled
     * back under their finger.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (video != null && video.getDuration() > 0) {
                tvDur.setText(fmt(video.getDuration()));
                if (!seek.isDragging()) {
                    seek.setProgress(video.getCurrentPosition());
                    tvCur.setText(fmt(video.getCurrentPosition()));
                }
            }
            handler.postDelayed(this, 300);
        }
    };

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player);
        Ui.fullscreenWindow(this);
        // 播放页需要常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        media = MediaCodec.decode(getIntent().getStringExtra("media"));

        video = findViewById(R.id.video);
        seek = findViewById(R.id.seek);
        tvCur = findViewById(R.id.tvCur);
        tvDur = findViewById(R.id.tvDur);
        tvError = findViewById(R.id.tvError);
        btnPlay = findViewById(R.id.btnPlay);
        controls = findViewById(R.id.controls);

        ((TextView) findViewById(R.id.tvTitle)).setText(
                media.title == null || media.title.length() == 0 ? "" : media.title);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Without write permission it asks with request code 22, and onRequestPermissionsResult
        // resumes the save once that is granted.
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (!Downloader.hasWritePermission(this))
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
            else saveWithDialog();
        });
        findViewById(R.id.btnFull).setOnClickListener(v -> toggleFull());
        btnPlay.setOnClickListener(v -> togglePlay());

        // 点视频区域：显示 / 隐藏控制条
        video.setOnClickListener(v -> toggleControls());

        // Sets the current-time label at once, so it matches the seek position before the next
        // tick.
        seek.setListener(new SeekLine.Listener() {
            @Override public void onSeek(int ms) {
                video.seekTo(ms); tvCur.setText(fmt(ms));
            }
        });

        // The listeners are registered before setVideoURI below, so prepare and error events from
        // the first load are not missed.
        video.setOnPreparedListener(mp -> {
            tvError.setVisibility(View.GONE);
            fitVideo(mp.getVideoWidth(), mp.getVideoHeight());
            seek.setMax(mp.getDuration());
            seek.setProgress(0);
            tvDur.setText(fmt(mp.getDuration()));
            tvCur.setText("00:00");
            mp.setLooping(false);
            video.start();
            playing = true;
            btnPlay.setImageResource(R.drawable.ic_pause);
        });
        // Rewinds to 0, so pressing play after the end starts again from the beginning.
        video.setOnCompletionListener(mp -> {
            playing = false;
            btnPlay.setImageResource(R.drawable.ic_play);
            video.seekTo(0);
            seek.setProgress(0);
            tvCur.setText("00:00");
        });
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog.
        video.setOnErrorListener((mp, what, extra) -> {
            playing = false;
            btnPlay.setImageResource(R.drawable.ic_play);
            showError("这个地址播不了，可能带防盗链。\n可以点右上角保存，或用浏览器打开。");
            return true;
        });

        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", Net.UA_MOBILE);
        if (media.referer != null && media.referer.length() > 0)
            headers.put("Referer", media.referer);

        // If parsing or opening the URL throws, only the error text is shown; the tick below is
        // still posted.
        try {
            video.setVideoURI(Uri.parse(media.videoUrl), headers);
            video.requestFocus();
        } catch (Exception e) {
            showError("播放地址无效");
        }

        handler.post(tick);
    }

    private void saveWithDialog() {
        // The task is created before the cancel action is set, because the action needs a
        // reference to it. Each of the four callbacks closes the dialog.
        final SaveProgressDialog dlg = new SaveProgressDialog(this, "正在保存视频");
        final Downloader.Task task = Downloader.saveVideo(this, media,
                new Downloader.Cb() {
                    @Override public void onProgress(long done, long total) { dlg.progress(done, total); }
                    @Override public void onDone(String p) { dlg.close(); Ui.toast(PlayerActivity.this, "已保存到相册"); }
                    @Override public void onError(String m) { dlg.close(); Ui.toast(PlayerActivity.this, m); }
                    @Override public void onCancelled() { dlg.close(); Ui.toast(PlayerActivity.this, "已取消"); }
                });
        dlg.setOnCancelAction(new Runnable() {
            @Override public void run() { task.cancel(); }
        });
        dlg.show();
    }

    /** 把视频按等比适应放在视频区域里（不全屏、不裁边、不出黑边以外失真）。 */
    private void fitVideo(int vw, int vh) {
        // Box 1080x1920 with video 1920x1080 gives scale = min(0.5625, 1.78) = 0.5625, so the view
        // becomes 1080x608, centred with bars above and below. If either size is not known yet,
        // for example before layout, the layout is left as it is.
        if (vw <= 0 || vh <= 0) return;
        View box = findViewById(R.id.videoBox);
        int bw = box.getWidth(), bh = box.getHeight();
        if (bw <= 0 || bh <= 0) return;
        float scale = Math.min(bw / (float) vw, bh / (float) vh);
        int w = Math.round(vw * scale), h = Math.round(vh * scale);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = android.view.Gravity.CENTER;
        video.setLayoutParams(lp);
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Only the first result is checked because a single permission is requested; a denial does
        // nothing.
        if (code == 22 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED)
            saveWithDialog();
    }

    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }

    private void togglePlay() {
        if (video.isPlaying()) {
            video.pause(); playing = false;
            btnPlay.setImageResource(R.drawable.ic_play);
        } else {
            // Near the end, a press restarts from zero. With duration 60000 and position 59600,
            // 59600 >= 59500, so playback seeks to 0 first.
            if (video.getDuration() > 0 && video.getCurrentPosition() >= video.getDuration() - 500) {
                video.seekTo(0);
            }
            video.start(); playing = true;
            btnPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    private void toggleControls() {
        controls.setVisibility(controls.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE);
        // The top bar copies the new visibility of the controls, so both are shown or hidden
        // together.
        findViewById(R.id.topBar).setVisibility(controls.getVisibility());
    }

    private void toggleFull() {
        // The choice depends on the current configuration, not on the last requested orientation,
        // so each press switches to the other one.
        int o = getResources().getConfiguration().orientation;
        if (o == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only when the activity handles orientation changes itself; otherwise
        // the activity is recreated and onCreate runs again.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 隐藏状态栏 + 导航栏
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 125400 ms gives s = 125, shown as "02:05". Minutes are not capped at 59, so 3725000 ms shows
     * "62:05". Negative values show as "00:00", and Locale.US keeps the digits ASCII.
     */
    private String fmt(int ms) {
        if (ms < 0) ms = 0;
        int s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    @Override protected void onDestroy() {
        // The tick is cleared before playback stops, so it cannot query the VideoView after it is
        // released.
        handler.removeCallbacksAndMessages(null);
        try { video.stopPlayback(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
