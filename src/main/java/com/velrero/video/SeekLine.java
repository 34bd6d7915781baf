/*
 * A SeekBar that installs its own change listener in the constructor. The listener tracks whether
 * the user is dragging and, when the drag ends, reports the progress as milliseconds. Calling
 * setOnSeekBarChangeListener elsewhere would replace it and stop both.
 */
package com.velrero.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/** 播放进度条：拖动中 isDragging() 为真，松手时回调 onSeek(毫秒)。 */
public class SeekLine extends SeekBar {
    public interface Listener { void onSeek(int ms); }

    private Listener listener;
    private boolean dragging;

    public SeekLine(Context c, AttributeSet a) {
        super(c, a);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            // Progress changes during a drag are not reported; only the release triggers a seek.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar s) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar s) {
                dragging = false;
                // getProgress is handed over as milliseconds, so the owner must set the bar's max
                // in the same unit; PlayerTest sets 42,000 and expects the video at 42,000 ms.
                if (listener != null) listener.onSeek(getProgress());
            }
        });
    }

    public void setListener(Listener l) { listener = l; }

    public boolean isDragging() { return dragging; }
}
