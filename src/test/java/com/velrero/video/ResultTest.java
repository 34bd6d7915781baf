/*
 * Drives ResultActivity, the player launch and ImageViewerActivity under Robolectric against the
 * served folder behind url(). Each test opens a result screen from a /s/ share link, checks its
 * text and taps its buttons. result() builds the start Intent the way the main screen does, and
 * save() is the shared step behind every save: it ends only when that save's toast appears and the
 * progress dialog has closed. Tests that add files with write() do so before opening their screen,
 * since the landing page is built per request. Gallery.ROWS is cleared before each later save, so
 * that index 0 always names the newest row.
 */
package com.velrero.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The result screen, saving to the gallery with the progress dialog, and the image viewer. */
public class ResultTest extends AppTest {
    /** The result screen of a share link, opened the way the main screen opens it. */
    static ResultActivity result(String name) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("media", MediaCodec.encode(Parser.parse(url("/s/" + name))));
        // setup() runs create, start and resume, so the views are already filled from the media
        // extra when a test reads them.
        return Robolectric.buildActivity(ResultActivity.class, i).setup().get();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Taps the save button and waits for the toast that ends the save. */
    static Dialog save(Activity a, int id) throws Exception {
        // Without this reset, a toast left from an earlier tap, such as the copy toast, would end
        // the wait at once while the dialog was still showing.
        ShadowToast.reset();
        click(a, id);
        // The dialog is fetched before any waiting, so the tap must show the progress dialog
        // straight away.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        await(() -> toast() != null);
        assertFalse(d.isShowing());
        return d;
    }

    @Test public void videoResultCopiesOpensPlaysAndSaves() throws Exception {
        ResultActivity r = result("clip");
        // The title holds an &, which the stub page writes as &amp;, so this also checks that the
        // entity is decoded.
        assertEquals("海边的日落 & 晚风", text(r, R.id.tvTitle));
        assertEquals("小林", text(r, R.id.tvAuthor));
        // The platform line names the host the link came from, here the local stub address.
        assertEquals("127.0.0.1 · 视频", text(r, R.id.tvPlatform));
        assertEquals("保存视频", text(r, R.id.btnPrimary));

        click(r, R.id.btnCopy);
        // Copy takes the direct file URL from og:video, not the share link or the landing link.
        assertEquals(url("/f/clip.mp4"), ((ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("直链已复制", toast());
        click(r, R.id.btnBrowser);
        Intent view = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser gets the landing page that the /s/ redirect led to, not the share link
        // itself.
        assertEquals(url("/v/clip"), view.getDataString());
        click(r, R.id.btnSecondary);
        Intent play = shadowOf(r).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player receives the media in the same MediaCodec form, carrying the direct file URL
        // as videoUrl.
        assertEquals(url("/f/clip.mp4"), MediaCodec.decode(play.getStringExtra("media")).videoUrl);

        Dialog d = save(r, R.id.btnPrimary);
        assertEquals("已保存到相册", toast());
        byte[] clip = served("clip.mp4");
        // The saved bytes must match the served file exactly, and Gallery.bytes(0) is the only row
        // written so far.
        assertArrayEquals(clip, Gallery.bytes(0));
        assertEquals("video/mp4", Gallery.ROWS.values().iterator().next().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // An IS_PENDING of 0 means the row was completed after writing, not left pending.
        assertEquals(0, (int) Gallery.ROWS.values().iterator().next().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("100%", ((TextView) d.findViewById(R.id.tvPercent)).getText().toString());
        // The progress dialog is left at its final state, with the done and total sizes both equal
        // to the file length.
        assertEquals(Downloader.sizeText(clip.length) + " / " + Downloader.sizeText(clip.length),
                ((TextView) d.findViewById(R.id.tvBytes)).getText().toString());
    }

    @Test public void hlsSavesTheBestVariantAndRefusesEncryption() throws Exception {
        ResultActivity r = result("hls");
        // An HLS result explains that the stream is an m3u8 before anything is saved.
        assertTrue(text(r, R.id.tvHint).contains("m3u8"));
        save(r, R.id.btnPrimary);
        assertEquals("已保存到相册", toast());
        // init map and the three byte ranges cover high.mp4 from start to end, in order
        assertArrayEquals(served("high.mp4"), Gallery.bytes(0));

        // a sub-range with a length alone follows the one before it, the first starting at 0
        write("ranges.txt", "分段的流\n");
        // The byte ranges are 636 bytes and then 10848 bytes, so the second spans 636 to 11483,
        // and together they must make up all 11484 bytes of high.mp4 for the comparison below to
        // hold.
        write("ranges.m3u8", "#EXTM3U\n#EXT-X-BYTERANGE:636\nhigh.mp4\n#EXT-X-BYTERANGE:10848\nhigh.mp4\n#EXT-X-ENDLIST\n");
        // Clearing here lets index 0 refer to this save's row.
        Gallery.ROWS.clear();
        save(result("ranges"), R.id.btnPrimary);
        assertArrayEquals(served("high.mp4"), Gallery.bytes(0));

        write("locked.txt", "加密的流\n");
        // An AES-128 key line marks the playlist as encrypted, and the save must fail instead of
        // merging segments.
        write("locked.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:4.0,\nlow.ts\n#EXT-X-ENDLIST\n");
        Gallery.ROWS.clear();
        save(result("locked"), R.id.btnPrimary);
        // Only the start of the failure toast is fixed; the rest of the message may add detail.
        assertTrue(toast().startsWith("这条是切片流，合并失败"));
        // A refused stream must leave no gallery row behind, not even an empty or pending one.
        assertTrue(Gallery.ROWS.isEmpty());
    }

    @Test public void albumSavesAllAndViewerSavesTheCurrentImage() throws Exception {
        ResultActivity r = result("album");
        assertEquals("共 3 张", text(r, R.id.tvCount));
        assertEquals("127.0.0.1 · 图集", text(r, R.id.tvPlatform));
        LinearLayout thumbs = r.findViewById(R.id.listImages);
        // There is one thumbnail per image in the album folder, and the stub lists them in sorted
        // name order.
        assertEquals(3, thumbs.getChildCount());
        assertEquals("保存全部", text(r, R.id.btnPrimary));
        save(r, R.id.btnPrimary);
        assertEquals("已保存到相册", toast());
        assertEquals(3, Gallery.ROWS.size());
        // Saved rows follow that sorted order, so row i holds image i + 1.
        for (int i = 0; i < 3; i++) assertArrayEquals(served("album/" + (i + 1) + ".png"), Gallery.bytes(i));

        // Tapping the second thumbnail opens the viewer at index 1, which it displays as 2 / 3.
        thumbs.getChildAt(1).performClick();
        ImageViewerActivity v = next(r);
        // The main looper is advanced 100 ms so that work the viewer schedules on start has run
        // before the index is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("2 / 3", text(v, R.id.tvIndex));
        HorizontalScrollView scroll = v.findViewById(R.id.scroll);
        // Each page is one screen width wide, so page index 1 sits at scrollX equal to
        // widthPixels.
        assertEquals(v.getResources().getDisplayMetrics().widthPixels, scroll.getScrollX());
        // Doubling the offset moves to page index 2, and the index text must follow the scroll
        // position alone, with no tap.
        scroll.scrollTo(scroll.getScrollX() * 2, 0);
        assertEquals("3 / 3", text(v, R.id.tvIndex));
        Gallery.ROWS.clear();
        // The viewer saves only the page in view, so exactly one row is written, holding 3.png.
        save(v, R.id.btnSave);
        assertEquals(1, Gallery.ROWS.size());
        assertArrayEquals(served("album/3.png"), Gallery.bytes(0));
    }

    @Test public void cancellingASaveLeavesNothingInTheGallery() throws Exception {
        write("big.txt", "大文件\n");
        // 8 << 20 is 8,388,608 zero bytes, large enough that the save is still running when cancel
        // is tapped.
        java.nio.file.Files.write(folder.toPath().resolve("big.mp4"), new byte[8 << 20]);
        ResultActivity r = result("big");
        click(r, R.id.btnPrimary);
        // Cancel is tapped straight after the tap that opened the dialog, before the looper or the
        // download has moved on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        await(() -> toast() != null);
        assertEquals("已取消", toast());
        // A cancelled save must leave no row at all, partial or pending.
        assertTrue(Gallery.ROWS.isEmpty());
    }
}
