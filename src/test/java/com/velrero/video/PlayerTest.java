/*
 * Opens a parsed clip's result, launches the player from it and drives the VideoView through
 * Robolectric shadows. It checks the source and request headers and the duration shown after
 * prepare. It then drags the seek bar, toggles play, hides the controls by tapping, goes
 * landscape, shows an error and saves the video into the test gallery.
 */
package com.velrero.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The player opened from a video result. */
public class PlayerTest extends AppTest {
    static int icon(ImageView v) { return shadowOf(v.getDrawable()).getCreatedFromResId(); }

    @Test public void playerPlaysSeeksTogglesAndSaves() throws Exception {
        // ResultTest.result builds a ResultActivity for the named stub, and its secondary button
        // starts the player.
        ResultActivity r = ResultTest.result("clip");
        click(r, R.id.btnSecondary);
        PlayerActivity p = next(r);
        String src = url("/f/clip.mp4");
        VideoView video = p.findViewById(R.id.video);
        // Reads VideoView's private fields, since no public getter returns the uri or the headers.
        assertEquals(Uri.parse(src), ReflectionHelpers.getField(video, "mUri"));
        Map<String, String> headers = ReflectionHelpers.getField(video, "mHeaders");
        assertEquals(url("/v/clip"), headers.get("Referer"));
        // The player sends the same mobile user agent that parsing uses.
        assertTrue(headers.get("User-Agent").contains("Mobile"));

        // the device prepares the source and hands the player to the listener
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(65_000, 0));
        // The media info registered above gives a 65,000 ms duration, which the player shows as
        // 01:05.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(src);
        mp.prepare();
        // Fires the listener the player installed, as the device would once the source is
        // prepared.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        assertEquals("01:05", ResultTest.text(p, R.id.tvDur));
        ImageView play = p.findViewById(R.id.btnPlay);
        assertEquals(R.drawable.ic_pause, icon(play));
        assertTrue(video.isPlaying());

        SeekLine seek = p.findViewById(R.id.seek);
        // The listener installed by SeekLine's constructor is fetched reflectively to simulate the
        // touch starting and stopping.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(seek);
        assertTrue(seek.isDragging());
        // The bar works in milliseconds, so 42,000 seeks to 00:42.
        seek.setProgress(42_000);
        drag.onStopTrackingTouch(seek);
        assertEquals(42_000, video.getCurrentPosition());
        assertEquals("00:42", ResultTest.text(p, R.id.tvCur));

        click(p, R.id.btnPlay);
        assertEquals(R.drawable.ic_play, icon(play));
        click(p, R.id.btnPlay);
        assertEquals(R.drawable.ic_pause, icon(play));

        // Tapping the video toggles the controls and the top bar together.
        video.performClick();
        assertEquals(View.GONE, p.findViewById(R.id.controls).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.topBar).getVisibility());
        video.performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.topBar).getVisibility());

        click(p, R.id.btnFull);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());

        // An error shows the message and resets the play icon.
        shadowOf(video).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, p.findViewById(R.id.tvError).getVisibility());
        assertTrue(ResultTest.text(p, R.id.tvError).startsWith("这个地址播不了"));
        assertEquals(R.drawable.ic_play, icon(play));

        // Saving downloads the served clip.mp4 into the gallery, and the stored bytes must match
        // the file exactly.
        ResultTest.save(p, R.id.btnSave);
        assertEquals("已保存到相册", toast());
        assertArrayEquals(served("clip.mp4"), Gallery.bytes(0));
    }
}
