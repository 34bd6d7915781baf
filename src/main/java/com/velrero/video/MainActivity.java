/*
 * Main screen that takes a pasted share link, parses it off the main thread and lists a few saved
 * results. A tap on Parse checks the input, marks a parse as running and runs Parser.parse on a
 * new thread. The outcome comes back through runOnUiThread: a success is saved with Store.add and
 * opened in ResultActivity as a MediaCodec string, and a failure becomes a toast. The recent list
 * is rebuilt from Store on every onResume, and a long press on a row deletes it by its timestamp.
 */
package com.velrero.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 主页：解析入口 + 最近记录。 */
public class MainActivity extends Activity {

    private EditText etUrl;
    private TextView btnParse, btnClear, tvEmpty;
    private LinearLayout listRecent;
    /**
     * True from the moment a parse thread is started until endParse runs on the UI thread, so
     * repeated taps cannot start a second parse.
     */
    private boolean parsing;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        Ui.lightStatusBar(this, true);
        Ui.statusBarPadding(this, findViewById(R.id.brandRow));

        etUrl = findViewById(R.id.etUrl);
        btnParse = findViewById(R.id.btnParse);
        btnClear = findViewById(R.id.btnClear);
        listRecent = findViewById(R.id.listRecent);
        tvEmpty = findViewById(R.id.tvEmpty);

        findViewById(R.id.btnPaste).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { paste(); }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { etUrl.setText(""); refreshClearButton(); }
        });
        btnParse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startParse(); }
        });
        findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, HistoryActivity.class)); }
        });
        findViewById(R.id.btnDisclaimer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DisclaimerActivity.class).putExtra("review", true));
            }
        });
        findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, AboutActivity.class)); }
        });

        // Keeps the clear button in step with the field after every edit, including the setText
        // calls made by paste and the clear button itself.
        etUrl.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
            public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { refreshClearButton(); }
        });

        // 检查更新
        SanjinUpdateManager.check(this, deviceId(this), getPackageName(), versionCode(this), null);
    }

    /**
     * Rebuilding here rather than in onCreate means records added after a parse or deleted in
     * HistoryActivity show up when the user comes back to this screen.
     */
    @Override protected void onResume() { super.onResume(); refreshRecent(); }

    private void refreshClearButton() {
        btnClear.setVisibility(TextUtils.isEmpty(etUrl.getText()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Each empty case (no clipboard service, no clip, no items, empty text) stops with the same
     * toast and leaves the field as it was.
     */
    private void paste() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) { Ui.toast(this, "剪贴板是空的"); return; }
        ClipData cd = cm.getPrimaryClip();
        if (cd == null || cd.getItemCount() == 0) { Ui.toast(this, "剪贴板是空的"); return; }
        CharSequence t = cd.getItemAt(0).coerceToText(this);
        if (t == null || t.length() == 0) { Ui.toast(this, "剪贴板是空的"); return; }
        // If a link can be pulled out of the shared text, only the link goes into the field;
        // otherwise the whole clipboard text is kept so the user can see what was pasted.
        String url = Parser.extractUrl(t.toString());
        etUrl.setText(url != null ? url : t.toString());
        etUrl.setSelection(etUrl.getText().length());
        refreshClearButton();
    }

    private void startParse() {
        // A second tap while a parse is running is ignored rather than queued.
        if (parsing) return;
        String input = etUrl.getText() == null ? "" : etUrl.getText().toString().trim();
        if (input.length() == 0) { Ui.toast(this, "先粘贴一条分享链接"); return; }
        // A link is extracted here only as a check; the full trimmed input is still what gets
        // passed to the parser.
        if (Parser.extractUrl(input) == null) {
            Ui.toast(this, "没有识别到链接，请粘贴完整分享内容"); return;
        }
        parsing = true;
        btnParse.setEnabled(false);
        btnParse.setText("解析中…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Parser.parse does the network work on this background thread; any exception
                    // it throws goes to the catch below.
                    final Media m = Parser.parse(input);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // endParse runs first so the button is usable again even if saving or
                            // starting the result screen throws.
                            endParse();
                            Store.add(MainActivity.this, m);
                            startActivity(new Intent(MainActivity.this, ResultActivity.class)
                                    .putExtra("media", MediaCodec.encode(m)));
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            endParse();
                            String msg = e.getMessage();
                            // The parser's own message is shown only if it contains a CJK
                            // ideograph; an empty, null or English message is replaced by the
                            // generic hint.
                            if (msg == null || msg.length() == 0 || !hasChinese(msg))
                                msg = "解析失败，换条链接或稍后再试";
                            Ui.toast(MainActivity.this, msg);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Scans for any char in U+4E00 to U+9FFF, the main CJK ideograph block; for example "HTTP 404"
     * returns false and "链接失效" returns true.
     */
    private boolean hasChinese(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    private void endParse() {
        parsing = false;
        btnParse.setEnabled(true);
        btnParse.setText("开始解析");
    }

    /**
     * Rows are removed and inflated again on each call, so calling it after a delete is enough to
     * refresh the screen.
     */
    private void refreshRecent() {
        final List<Store.Item> all = Store.all(this);
        listRecent.removeAllViews();
        if (all.isEmpty()) { tvEmpty.setVisibility(View.VISIBLE); return; }
        tvEmpty.setVisibility(View.GONE);
        // At most the first three stored items are shown; the full list is reached through the
        // history button.
        int n = Math.min(3, all.size());
        for (int i = 0; i < n; i++) {
            final Store.Item it = all.get(i);
            View row = LayoutInflater.from(this).inflate(R.layout.item_recent, listRecent, false);
            RoundImage img = row.findViewById(R.id.imgThumb);
            img.setRadiusDp(9);
            ImageLoader.load(it.cover, img);
            String title = (it.title != null && it.title.length() != 0) ? it.title : "无标题";
            ((TextView) row.findViewById(R.id.tvTitle)).setText(title);
            // The meta line reads as platform, then video or image count, then relative time,
            // joined by " · ".
            String kind = it.video ? "视频" : (it.images.size() + " 张图片");
            ((TextView) row.findViewById(R.id.tvMeta)).setText(it.platform + " · " + kind + " · " + timeAgo(it.ts));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, ResultActivity.class)
                            .putExtra("media", MediaCodec.encode(it.toMedia())));
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { confirmDelete(it); return true; }
            });
            listRecent.addView(row);
        }
    }

    private void confirmDelete(final Store.Item it) {
        new AlertDialog.Builder(this).setMessage("删除这条记录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    // Removes the record whose ts matches, so the timestamp acts as the record
                    // key, then redraws the list.
                    public void onClick(DialogInterface d, int which) { Store.remove(MainActivity.this, it.ts); refreshRecent(); }
                }).show();
    }

    /**
     * Elapsed times under one minute, one hour and one day use whole-unit floors; for example
     * 150000 ms gives 150000 / 60000 = 2 minutes. From one day on it shows the month and day of ts
     * instead.
     */
    static String timeAgo(long ts) {
        long d = System.currentTimeMillis() - ts;
        if (d < 60_000) return "刚刚";
        if (d < 3_600_000) return (d / 60_000) + " 分钟前";
        if (d < 86_400_000) return (d / 3_600_000) + " 小时前";
        return new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(ts));
    }

    /**
     * Falls back to "unknown" both when the setting is null and when the lookup throws.
     */
    static String deviceId(Context c) {
        try {
            String id = Settings.Secure.getString(c.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id != null ? id : "unknown";
        } catch (Exception e) { return "unknown"; }
    }

    static int versionCode(Context c) {
        try {
            PackageInfo p = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int; older releases use the
            // int field. Any failure reports 1.
            if (Build.VERSION.SDK_INT >= 28) return (int) p.getLongVersionCode();
            return p.versionCode;
        } catch (Exception e) { return 1; }
    }
}
