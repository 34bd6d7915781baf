/*
 * ImageView that draws its content center-cropped and clipped to a rounded rectangle, with a 12dp
 * corner radius until setRadiusDp changes it.
 */
package com.velrero.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** 圆角图片，用 clipPath 自己裁圆角。 */
public class RoundImage extends ImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();
    private float radiusPx;

    public RoundImage(Context c) { super(c); init(); }
    public RoundImage(Context c, AttributeSet a) { super(c, a); init(); }
    public RoundImage(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
        // 不用轮廓裁剪，在 onDraw 里用 clipPath 裁圆角
        setClipToOutline(false);
        // The radius is stored in pixels: 12dp at density 3.0 gives 36px.
        radiusPx = 12 * getResources().getDisplayMetrics().density;
    }

    public void setRadiusDp(float dp) {
        radiusPx = dp * getResources().getDisplayMetrics().density;
        // Redraws so the new radius applies immediately.
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // A zero radius or a view not yet laid out draws unclipped.
        if (radiusPx <= 0 || getWidth() == 0) {
            super.onDraw(canvas);
            return;
        }
        // Save and restore confine the clip to this draw; path and rect are reused fields, rebuilt
        // each frame from the current size.
        int save = canvas.save();
        path.reset();
        rect.set(0, 0, getWidth(), getHeight());
        path.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
