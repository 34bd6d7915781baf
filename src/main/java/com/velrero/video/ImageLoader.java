/*
 * Loads images from URLs into ImageViews off the main thread and keeps decoded bitmaps in one
 * shared memory cache keyed by URL. Each view's tag holds the URL last requested for it. A slow
 * result is applied, or reported through onFail, only if that tag still matches, so a view reused
 * for another URL never shows a stale image. Downloads run on a pool of three threads, and results
 * are posted back to the main looper.
 */
package com.velrero.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 极简图片加载：异步拉取 + 内存 LRU（零三方依赖）。 */
public final class ImageLoader {
    /**
     * The 12 MiB budget is measured in bitmap bytes; for example, one 1080x1920 ARGB_8888 bitmap
     * takes 8,294,400 of the 12,582,912 bytes.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024 * 1024) {
                @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
            };
    /**
     * At most three downloads run at once; further requests wait in the pool's queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {}

    public static void load(String url, final ImageView view) {
        load(url, view, null);
    }

    public static void load(String url, final ImageView view, final String referer) {
        load(url, view, referer, null);
    }

    /** 加载失败时调用 onFail（可为空），需要替补图标时由调用方传入。 */
    public static void load(String url, final ImageView view, final String referer, final Runnable onFail) {
        if (view == null) return;
        // Clearing the tag here also makes any load still running for this view drop its result.
        if (url == null || url.length() == 0) {
            view.setTag(null);
            view.setImageDrawable(null);
            if (onFail != null) onFail.run();
            return;
        }
        // The tag is set before the cache lookup so that every path, including a cache hit, marks
        // the view with its current URL.
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // The old bitmap is removed while loading so a reused view does not show the previous
        // image.
        view.setImageDrawable(null);
        POOL.execute(new Runnable() { @Override public void run() {
            Bitmap bm = null;
            try {
                // Any exception while fetching or decoding leaves bm null, and that is reported as
                // a failure.
                byte[] bytes = Net.bytesFlexible(url, referer);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so the full-size image is never
                // decoded.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                // 宽度超过 1800 时按 2 的幂降采样
                int sample = 1;
                while (bounds.outWidth / sample > 1800) sample *= 2;
                // Example: a width of 4000 exceeds 1800 at sample 1 and at sample 2, so sample
                // ends at 4 and the decoded width is about 1000.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                // 过窄的图片视为加载失败
                if (bm != null && bm.getWidth() < 200) bm = null;
                // Only bitmaps that pass the width check are cached, so a failed URL is fetched
                // again on the next request.
                if (bm != null) CACHE.put(url, bm);
            } catch (Exception ignored) {}
            final Bitmap result = bm;
            MAIN.post(new Runnable() { @Override public void run() {
                // Runs on the main thread and acts only if the view's tag still equals this url.
                if (view.getTag() != null && view.getTag().equals(url) && result != null) view.setImageBitmap(result);
                else if (result == null && onFail != null && url.equals(view.getTag())) onFail.run();
            }});
        }});
    }
}
