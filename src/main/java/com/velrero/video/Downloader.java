/*
 * Saves remote videos and images into the device's shared photo and video collections on
 * background threads, reporting progress and outcome through callbacks posted to the main thread.
 * openSource sniffs the first bytes of a GET response to tell plain media from an HLS playlist;
 * plain bodies are piped through copyStream, while playlists are reduced to one variant and
 * written segment by segment through copyHls and fetchTo. Output goes to a Sink, which on API 29+
 * is a pending MediaStore entry and on older releases is a file in a public directory. The Sink is
 * published only by complete, and abort removes it on cancellation or failure. A shared Task flag
 * is polled between chunks so the caller can stop a transfer.
 */
package com.velrero.video;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stream to MediaStore. Media bytes are streamed, never buffered whole into memory:
 * <ul>
 *   <li>mp4 : copied byte-exact
 *   <li>HLS fmp4 : master -> best variant, init map and segments fetched with GET
 *   <li>plain ts / byte-range segments
 * </ul>
 * AES-128 HLS is not decrypted locally.
 */
public final class Downloader {

    private Downloader() {}

    /**
     * Handle returned to the caller; the flag is volatile so a cancel made on the UI thread is
     * seen by the worker thread between chunks.
     */
    public static final class Task {
        private volatile boolean cancelled;
        public void cancel() { cancelled = true; }
        boolean isCancelled() { return cancelled; }
    }

    /**
     * Every method is invoked on the main looper. Progress units depend on the path: bytes for a
     * plain copy, segment count for HLS, and item count for image batches.
     */
    public interface Cb {
        void onProgress(long done, long total); // total<0 unknown
        void onDone(String where);
        void onError(String message);
        void onCancelled();
    }

    /**
     * Single handler used to move every callback from worker threads onto the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean hasWritePermission(Context ctx) {
        // On API 29+ openSink writes only through MediaStore, so no runtime storage permission is
        // checked.
        if (Build.VERSION.SDK_INT >= 29) return true;
        return ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Produces a short display name, falling back when the title is null or blank. Example:
     * "a/b:c" becomes "a b c".
     */
    public static String safeName(String title, String fallback) {
        String t = title == null ? "" : title.trim();
        if (t.length() == 0) t = fallback;
        // Reserved path characters, control whitespace and '#' become spaces, then runs of
        // whitespace collapse to a single space.
        t = t.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t#]", " ").replaceAll("\\s+", " ").trim();
        // Caps the name at 34 characters; the trim after cutting can leave it empty, which is why
        // the return falls back again.
        if (t.length() > 34) t = t.substring(0, 34).trim();
        return t.length() == 0 ? fallback : t;
    }

    /**
     * Starts one worker thread per call and returns at once; the result arrives only through cb,
     * and a null cb is tolerated.
     */
    public static Task saveVideo(Context ctx, final Media media, final Cb cb) {
        final Task task = new Task();
        final Context app = ctx.getApplicationContext();
        Thread th = new Thread(new Runnable() {
            public void run() {
                Sink sink = null;
                Source s = null;
                try {
                    // The returned Source either carries an open byte stream or, for HLS, the full
                    // playlist text plus its post-redirect URL.
                    s = openSource(media.videoUrl, media.referer);
                    if (s.hls) {
                        String md = s.url;
                        String text = s.text;
                        // A master playlist is swapped for its highest-bandwidth variant, resolved
                        // against the master's URL. A media playlist has no variants, so
                        // bestVariant returns null and the text is used as is.
                        String variant = bestVariant(text);
                        if (variant != null) {
                            md = resolve(md, variant);
                            text = Net.get(md, Net.UA_MOBILE, media.referer);
                        }
                        // Encrypted playlists are rejected before any sink is created, so nothing
                        // is left in the gallery.
                        if (text.contains("EXT-X-KEY") && text.contains("METHOD=AES")) {
                            throw new IOException("encrypted hls");
                        }
                        // The variant URL becomes the base for resolving segment paths; a playlist
                        // without an init map is treated as a transport-stream sequence.
                        s.url = md; s.text = text; s.ts = !text.contains("EXT-X-MAP");
                    }
                    // The extension and MIME type follow the container: transport-stream HLS gives
                    // .ts and everything else .mp4. The epoch-second suffix keeps repeated saves
                    // of the same title apart.
                    String ext = (s.hls && s.ts) ? "ts" : "mp4";
                    String name = safeName(media.title, "video") + "_"
                            + (System.currentTimeMillis() / 1000) + "." + ext;
                    sink = openSink(app, true, name, "ts".equals(ext) ? "video/mp2t" : "video/mp4");
                    if (s.hls) copyHls(s, sink.out, task, cb, media.referer);
                    else copyStream(s.in, s.total, sink.out, task, cb);
                    // A cancel that lands after the last chunk is still honoured, so the pending
                    // entry is deleted instead of published.
                    if (task.isCancelled()) throw new Cancelled();
                    sink.complete(app);
                    final String where = sink.where;
                    MAIN.post(new Runnable() { public void run() {
                        if (cb != null) cb.onDone(where); } });
                } catch (Cancelled e) {
                    // Removes the partial entry or file before reporting cancellation.
                    if (sink != null) sink.abort(app);
                    MAIN.post(new Runnable() { public void run() {
                        if (cb != null) cb.onCancelled(); } });
                } catch (Exception e) {
                    // Failures of any kind collapse into one of two fixed user-facing messages,
                    // chosen by whether the media is HLS.
                    if (sink != null) sink.abort(app);
                    try { if (s != null && s.in != null) s.in.close(); } catch (Exception ignore) {}
                    final boolean hls = media.isHls();
                    MAIN.post(new Runnable() { public void run() {
                        if (cb == null) return;
                        if (hls) cb.onError("这条是切片流，合并失败。可以先用「播放视频」看，或换条链接");
                        else cb.onError("保存失败，检查网络后再试");
                    } });
                }
            }
        });
        th.start();
        return task;
    }

    /**
     * Saves every URL, or only the one at onlyIndex when it is non-negative, each into its own
     * sink. One failed item does not stop the batch.
     */
    public static Task saveImages(Context ctx, final List<String> urls, final int onlyIndex,
                                  final Cb cb) {
        final Task task = new Task();
        final Context app = ctx.getApplicationContext();
        Thread th = new Thread(new Runnable() {
            public void run() {
                // A non-negative onlyIndex reduces the loop to a single pass that targets that
                // index.
                int total = onlyIndex >= 0 ? 1 : urls.size();
                int done = 0;
                for (int k = 0; k < total && !task.isCancelled(); k++) {
                    int idx = onlyIndex >= 0 ? onlyIndex : k;
                    // An out-of-range index is skipped silently and still counts toward progress.
                    if (idx < 0 || idx >= urls.size()) continue;
                    Sink sink = null;
                    try {
                        String url = urls.get(idx);
                        String ext = extOf(url);
                        sink = openSink(app, false,
                                "velrero_" + System.currentTimeMillis() + "_" + idx + "." + ext,
                                mimeOf(ext));
                        copyUrl(url, null, sink.out, task, null);
                        if (task.isCancelled()) throw new Cancelled();
                        sink.complete(app);
                        done++;
                    } catch (Cancelled e) {
                        if (sink != null) sink.abort(app);
                        break;
                    } catch (Exception e) {
                        if (sink != null) sink.abort(app);
                    }
                    // Progress is posted after every item, whether it succeeded, failed or was
                    // skipped. With three URLs the caller sees 1/3, 2/3 and 3/3.
                    if (cb != null) {
                        final int d = k + 1;
                        MAIN.post(new Runnable() { public void run() { cb.onProgress(d, total); } });
                    }
                }
                // The final outcome is resolved in order: cancellation wins, then any saved item
                // means done, otherwise an error.
                final boolean cancelled = task.isCancelled();
                final int ok = done;
                MAIN.post(new Runnable() { public void run() {
                    if (cb == null) return;
                    if (cancelled) cb.onCancelled();
                    else if (ok > 0) cb.onDone("相册");
                    else cb.onError("保存失败，检查网络后再试");
                } });
            }
        });
        th.start();
        return task;
    }

    // ---- sink --------------------------------------------------------

    static final class Sink {
        OutputStream out;
        Uri uri;
        File file;
        boolean video;
        /**
         * Holds a fixed gallery label that onDone reports back; both branches of openSink set it
         * to the same value.
         */
        String where = "相册";

        /**
         * Closes the stream, then makes the item visible. On API 29+ that means clearing
         * IS_PENDING on the entry; on older releases it asks the media scanner to index the
         * written file.
         */
        void complete(Context ctx) throws IOException {
            if (out != null) { out.flush(); out.close(); out = null; }
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    ctx.getContentResolver().update(uri, cv, null, null);
                }
            } else if (file != null) {
                MediaScannerConnection.scanFile(ctx,
                        new String[]{file.getAbsolutePath()},
                        new String[]{video ? "video/mp4" : "image/jpeg"}, null);
            }
        }

        /**
         * Best-effort cleanup that never throws: it closes the stream, then deletes the MediaStore
         * row or the file.
         */
        void abort(Context ctx) {
            try { if (out != null) out.close(); } catch (Exception ignore) {}
            try {
                if (uri != null) ctx.getContentResolver().delete(uri, null, null);
                else if (file != null) file.delete();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Video goes under DCIM and images under Pictures in both the MediaStore and the direct-file
     * branch.
     */
    static Sink openSink(Context ctx, boolean video, String name, String mime)
            throws IOException {
        Sink s = new Sink();
        s.video = video;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    video ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES);
            // The entry is inserted as pending so galleries hide it until complete clears the
            // flag.
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri coll = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            s.uri = ctx.getContentResolver().insert(coll, cv);
            if (s.uri == null) throw new IOException("create failed");
            s.out = ctx.getContentResolver().openOutputStream(s.uri);
            if (s.out == null) throw new IOException("open failed");
            s.where = "相册";
        } else {
            @SuppressWarnings("deprecation")
            File dir = Environment.getExternalStoragePublicDirectory(
                    video ? Environment.DIRECTORY_DCIM : Environment.DIRECTORY_PICTURES);
            // A missing directory is created first; failing to create it fails the whole save.
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("mkdir failed");
            s.file = new File(dir, name);
            s.out = new FileOutputStream(s.file);
            s.where = "相册";
        }
        return s;
    }

    // ---- copy --------------------------------------------------------

    static void copyStream(InputStream in, long total, OutputStream out, Task task, Cb cb)
            throws IOException, Cancelled {
        // Streams in 64 KiB chunks until end of input, so memory use stays flat. The input is
        // always closed here, while the output is left to the caller.
        byte[] buf = new byte[65536];
        long done = 0;
        long last = 0;
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                if (task.isCancelled()) throw new Cancelled();
                out.write(buf, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // Progress is throttled to one post every 120 ms. Because last starts at 0, the
                // first chunk always posts, and reaching the known total forces a final post.
                if (cb != null && (now - last > 120 || (total > 0 && done >= total))) {
                    last = now;
                    postProgress(cb, done, total);
                }
            }
        } finally {
            try { in.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Used for images, where a playlist response is treated as an error.
     */
    static void copyUrl(String url, String referer, OutputStream out, Task task, Cb cb)
            throws IOException, Cancelled {
        Source s = openSource(url, referer);
        if (s.hls) throw new IOException("unexpected hls");
        copyStream(s.in, s.total, out, task, cb);
    }

    /**
     * Posts a snapshot of the counters so the main thread never reads values the worker is still
     * changing.
     */
    static void postProgress(final Cb cb, final long done, final long total) {
        MAIN.post(new Runnable() { public void run() { cb.onProgress(done, total); } });
    }

    // ---- source: open a GET, decide mp4 vs m3u8 by magic --------------

    static final class Source {
        InputStream in;
        String url;       // m3u8 base
        String text;      // m3u8 text
        boolean hls;
        boolean ts;
        /**
         * -1 means the length is unknown, as with chunked responses, and also for playlists.
         */
        long total = -1;
    }

    /**
     * Opens one GET with the mobile user agent and an optional referer, and classifies the body by
     * its first bytes. HTTP 400 and above fails at once.
     */
    static Source openSource(String url, String referer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("User-Agent", Net.UA_MOBILE);
        if (referer != null && referer.length() > 0) c.setRequestProperty("Referer", referer);
        int code = c.getResponseCode();
        if (code >= 400) { c.disconnect(); throw new IOException("HTTP " + code); }
        long total = c.getContentLength();
        InputStream in = c.getInputStream();

        // Reads up to 8 bytes, looping because a single read may return fewer. A body shorter than
        // 8 bytes just leaves got smaller.
        byte[] head = new byte[8];
        int got = 0;
        while (got < 8) {
            int n = in.read(head, got, 8 - got);
            if (n <= 0) break;
            got += n;
        }
        Source s = new Source();
        // Stored after redirects, so relative playlist entries resolve against where the playlist
        // actually came from.
        s.url = c.getURL().toString();
        String mag = got > 0 ? new String(head, 0, got, StandardCharsets.UTF_8).trim() : "";
        // A body starting with '<' (after trimming) is an HTML page rather than media, so the
        // connection is dropped and the save fails.
        if (mag.startsWith("<")) {
            in.close(); c.disconnect();
            throw new IOException("html instead of media");
        }
        // The whole playlist is read into memory and the connection closed; playlists are small
        // text, unlike media bodies.
        if (mag.startsWith("#EXTM3U")) {
            StringBuilder sb = new StringBuilder(new String(head, 0, got, StandardCharsets.UTF_8));
            byte[] tmp = new byte[8192];
            int n;
            while ((n = in.read(tmp)) > 0) sb.append(new String(tmp, 0, n, StandardCharsets.UTF_8));
            in.close(); c.disconnect();
            s.hls = true; s.text = sb.toString();
            return s;
        }
        s.total = total;
        // The sniffed bytes are put back in front of the live stream, so the copy is byte-exact
        // from offset 0.
        s.in = new SequenceInputStream(
                new ByteArrayInputStream(head, 0, got), in);
        return s;
    }

    // ---- hls playlist parsing -----------------------------------------

    static String bestVariant(String text) {
        // Without a STREAM-INF tag the text is already a media playlist.
        if (text == null || !text.contains("EXT-X-STREAM-INF")) return null;
        String best = null;
        long bw = 0, bestBw = -1;
        for (String ln : text.split("\r?\n")) {
            ln = ln.trim();
            if (ln.startsWith("#EXT-X-STREAM-INF")) {
                bw = 0;
                int i = ln.indexOf("BANDWIDTH=");
                if (i >= 0) {
                    int j = i + 10;
                    while (j < ln.length() && Character.isDigit(ln.charAt(j))) j++;
                    try { bw = Long.parseLong(ln.substring(i + 10, j)); } catch (Exception ignore) {}
                }
            } else if (ln.length() > 0 && !ln.startsWith("#")) {
                // Each URI line takes the BANDWIDTH of the STREAM-INF line before it, defaulting
                // to 0. The first URI always wins initially, and ties keep the earlier entry.
                // Example: 800000 then 2000000 picks the second.
                if (best == null || bw > bestBw) { best = ln; bestBw = bw; }
            }
        }
        return best;
    }

    /**
     * Resolves relative paths against the playlist URL; if either cannot be parsed, ref is
     * returned as given.
     */
    static String resolve(String base, String ref) {
        try { return new URL(new URL(base), ref).toString(); }
        catch (Exception e) { return ref; }
    }

    /**
     * Offset and length of -1 mean "whole resource", which makes fetchTo send no Range header.
     */
    static final class Segment { String uri; long off = -1, len = -1; }

    /**
     * Only the first EXT-X-MAP tag is read, up to the end of its line. A tag without a quoted URI
     * yields no init section.
     */
    static Segment mapSeg(String text) {
        int m = text.indexOf("EXT-X-MAP:");
        if (m < 0) return null;
        int e = text.indexOf('\n', m);
        String tag = text.substring(m, e < 0 ? text.length() : e);
        Segment s = new Segment();
        s.uri = attr(tag, "URI=\"", "\"");
        if (s.uri == null) return null;
        String br = attr(tag, "BYTERANGE=\"", "\"");
        if (br != null) applyRange(s, br);
        return s;
    }

    /**
     * Parses "len@off" or just "len". Example: "1000@200" gives len 1000 and off 200. Bad numbers
     * leave the preceding values unchanged.
     */
    static void applyRange(Segment s, String br) {
        try {
            int at = br.indexOf('@');
            if (at > 0) {
                s.len = Long.parseLong(br.substring(0, at).trim());
                s.off = Long.parseLong(br.substring(at + 1).trim());
            } else {
                s.len = Long.parseLong(br.trim());
            }
        } catch (Exception ignore) {}
    }

    /**
     * Returns the text between key and the next end marker after it, or null when either is
     * absent.
     */
    static String attr(String tag, String key, String end) {
        int i = tag.indexOf(key);
        if (i < 0) return null;
        int j = tag.indexOf(end, i + key.length());
        return j < 0 ? null : tag.substring(i + key.length(), j);
    }

    /**
     * Turns every non-tag, non-blank line into a segment in playlist order, attaching a preceding
     * EXT-X-BYTERANGE if there is one.
     */
    static List<Segment> segments(String text) {
        List<Segment> list = new ArrayList<>();
        String pending = null;
        String last = null;
        long lastOff = 0;
        for (String ln : text.split("\r?\n")) {
            ln = ln.trim();
            // The range is held until the next URI line, since the tag precedes the segment it
            // applies to.
            if (ln.startsWith("#EXT-X-BYTERANGE:")) {
                pending = ln.substring(17).trim();
            } else if (ln.length() == 0 || ln.startsWith("#")) {
                // skip other tags, keep pending
            } else {
                Segment s = new Segment();
                s.uri = ln;
                if (pending != null) {
                    boolean hadOff = pending.contains("@");
                    applyRange(s, pending);
                    // A range without an offset continues right after the previous range of the
                    // same URI. Example: 1000@0 on a.mp4, then 500 on a.mp4, gives offset 1000.
                    if (!hadOff && last != null && last.equals(ln)) s.off = lastOff;
                    pending = null;
                }
                // Records where this range ends for the next segment; segments without a length
                // reset it to 0.
                lastOff = s.len > 0 ? Math.max(s.off, 0) + s.len : 0;
                last = ln;
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Writes the init section, if any, then every segment into one output in playlist order, so
     * the file is their plain concatenation.
     */
    static void copyHls(Source s, OutputStream out, Task task, Cb cb, String referer)
            throws IOException, Cancelled {
        Segment map = mapSeg(s.text);
        List<Segment> segs = segments(s.text);
        // The total counts requests rather than bytes. Four segments plus a map gives 5.
        int total = segs.size() + (map != null ? 1 : 0);
        int done = 0;
        // The init section goes first because fmp4 media segments depend on it.
        if (map != null) {
            if (cb != null) postProgress(cb, 0, total);
            fetchTo(resolve(s.url, map.uri), map.off, map.len, referer, out, task);
            done++;
            if (cb != null) postProgress(cb, done, total);
        }
        for (Segment seg : segs) {
            if (task.isCancelled()) throw new Cancelled();
            fetchTo(resolve(s.url, seg.uri), seg.off, seg.len, referer, out, task);
            done++;
            if (cb != null) postProgress(cb, done, total);
        }
    }

    /**
     * Convenience form that fetches a whole resource with no byte range.
     */
    static void fetchTo(String url, String referer, OutputStream out, Task task)
            throws IOException, Cancelled {
        fetchTo(url, -1, -1, referer, out, task);
    }

    /**
     * Copies one resource, or one byte range of it, into out, and disconnects even on failure.
     */
    static void fetchTo(String url, long off, long len, String referer,
                        OutputStream out, Task task) throws IOException, Cancelled {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setInstanceFollowRedirects(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", Net.UA_MOBILE);
            if (referer != null && referer.length() > 0) {
                c.setRequestProperty("Referer", referer);
            }
            // The header range is inclusive. Example: off 200 and len 1000 send "bytes=200-1199".
            if (off >= 0 && len > 0) {
                c.setRequestProperty("Range", "bytes=" + off + "-" + (off + len - 1));
            }
            int code = c.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            // server ignored Range -> skip to offset
            if (off > 0 && code != 206) {
                // When a full body comes back instead of 206, the bytes before the range are
                // skipped locally. When skip makes no progress, one byte is read so the loop still
                // advances.
                long skipped = 0;
                while (skipped < off) {
                    long k = in.skip(off - skipped);
                    if (k <= 0) { in.read(); k = 1; }
                    skipped += k;
                }
            }
            byte[] buf = new byte[65536];
            // Without a length the read runs to end of stream; with one it stops exactly after len
            // bytes, even if the server sent the full body.
            long remain = len > 0 ? len : Long.MAX_VALUE;
            int n;
            while (remain > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, remain))) > 0) {
                if (task.isCancelled()) throw new Cancelled();
                out.write(buf, 0, n);
                remain -= n;
            }
            in.close();
        } finally {
            try { c.disconnect(); } catch (Exception ignore) {}
        }
    }

    /**
     * Checked exception that unwinds the copy loops up to the save threads, which abort the sink.
     */
    static final class Cancelled extends Exception {}

    // ---- misc --------------------------------------------------------

    static String extOf(String url) {
        // Anything unrecognised, including null, is saved as jpg.
        if (url == null) return "jpg";
        String u = url.toLowerCase(Locale.US);
        int q = u.indexOf('?');
        // The query string is cut first, so "a.PNG?w=1" yields "png".
        if (q > 0) u = u.substring(0, q);
        if (u.endsWith(".png")) return "png";
        if (u.endsWith(".webp")) return "webp";
        if (u.endsWith(".gif")) return "gif";
        if (u.endsWith(".heic")) return "heic";
        return "jpg";
    }

    /**
     * Mirrors extOf, with jpeg as the default.
     */
    static String mimeOf(String ext) {
        if ("png".equals(ext)) return "image/png";
        if ("webp".equals(ext)) return "image/webp";
        if ("gif".equals(ext)) return "image/gif";
        if ("heic".equals(ext)) return "image/heic";
        return "image/jpeg";
    }

    /**
     * Uses 1024-based units. Example: 1536 gives "2 KB" and 1572864 gives "1.5 MB". Zero and
     * negative values show as "0 B".
     */
    public static String sizeText(long bytes) {
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024f);
        return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f));
    }
}
