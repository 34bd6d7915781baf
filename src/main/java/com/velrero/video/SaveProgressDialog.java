/*
 * Wraps a Dialog that a touch outside won't close and that shows a title, a progress bar, a
 * percentage and a done/total line. Callers update it by bytes through progress or by item count
 * through counts. The Cancel button and the back key both run one optional Runnable set with
 * setOnCancelAction.
 */
package com.velrero.video;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/** 保存进度弹窗：百分比 + 已完成 / 总量 + 取消。 */
public class SaveProgressDialog {
    private final Dialog dialog;
    private final ProgressBar pb;
    private final TextView tvPercent, tvBytes;
    private Runnable onCancel;

    public SaveProgressDialog(Activity a, String title) {
        dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_save);
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
        pb = dialog.findViewById(R.id.pb);
        tvPercent = dialog.findViewById(R.id.tvPercent);
        tvBytes = dialog.findViewById(R.id.tvBytes);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> cancel());
        // 返回键同样算取消
        dialog.setOnCancelListener(d -> cancel());
    }

    private void cancel() { if (onCancel != null) onCancel.run(); }

    /** 按字节显示；total < 0 表示总量未知，只显示已下载的量。 */
    public void progress(long done, long total) {
        // The bar is indeterminate when total is 0 or negative; then the percent is cleared and
        // only the done size is shown.
        pb.setIndeterminate(total <= 0);
        if (total > 0) {
            // Multiplying before dividing keeps precision in long arithmetic; e.g. 3,000 of 12,000
            // bytes gives 25. min caps the value at 100 if done overshoots total.
            percent((int) Math.min(100, done * 100 / total));
            tvBytes.setText(Downloader.sizeText(done) + " / " + Downloader.sizeText(total));
        } else {
            tvPercent.setText("");
            tvBytes.setText(Downloader.sizeText(done));
        }
    }

    /** 按个数显示，如图片张数。 */
    public void counts(int done, int total) {
        pb.setIndeterminate(false);
        // Integer division truncates, e.g. 2 of 3 images shows 66%. A total of 0 shows 0% instead
        // of dividing by zero.
        percent(total > 0 ? Math.min(100, done * 100 / total) : 0);
        tvBytes.setText(done + " / " + total);
    }

    private void percent(int p) {
        pb.setProgress(p);
        tvPercent.setText(p + "%");
    }

    public void setOnCancelAction(Runnable r) { onCancel = r; }

    public void show() { dialog.show(); }

    /**
     * The isShowing guard makes closing an already dismissed dialog do nothing.
     */
    public void close() { if (dialog.isShowing()) dialog.dismiss(); }
}
