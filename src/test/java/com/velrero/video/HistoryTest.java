/*
 * Exercises the screens that work on stored records. Records come from parsing stub share links
 * and adding them through Store. HistoryActivity is checked for day-grouped rows, tap to open, the
 * long-press menu's open, save and delete, and clear all. AboutActivity is checked for the update
 * check, clearing and the review-mode disclaimer.
 */
package com.velrero.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** History and About, both working on the stored records. */
public class HistoryTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();

    static String text(View row) { return ((TextView) row).getText().toString(); }

    /**
     * A long press opens the item menu as an AlertDialog; the item is clicked by index and idle
     * runs what it posted.
     */
    static void longPressAndPick(View row, int item) {
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test public void historyGroupsByDayOpensSavesDeletesAndClears() throws Exception {
        // The album is added first, so after the clip it sits at index 1 of the newest-first
        // array.
        Store.add(app, Parser.parse(url("/s/album")));
        Store.add(app, Parser.parse(url("/s/clip")));
        // the album's record is moved three days back
        SharedPreferences prefs = app.getSharedPreferences("history", Context.MODE_PRIVATE);
        JSONArray items = new JSONArray(prefs.getString("items", null));
        // 86,400,000 ms is one day, so this moves the album three days back. That gives it its own
        // date group while the clip stays under today.
        long old = items.getJSONObject(1).getLong("ts") - 3 * 86_400_000L;
        items.getJSONObject(1).put("ts", old);
        // commit writes synchronously, so the activity built next reads the edited array.
        prefs.edit().putString("items", items.toString()).commit();

        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        LinearLayout list = h.findViewById(R.id.list);
        // Four children: the today header, the clip row, the dated header and the album row.
        assertEquals(4, list.getChildCount());
        assertEquals("今天", text(list.getChildAt(0)));
        assertEquals(new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date(old)), text(list.getChildAt(2)));
        assertEquals("127.0.0.1 · 3 张图片", text(list.getChildAt(3).findViewById(R.id.tvMeta)));

        list.getChildAt(1).performClick();
        assertEquals(url("/f/clip.mp4"), MediaCodec.decode(shadowOf(h).getNextStartedActivity()
                .getStringExtra("media")).videoUrl);
        // Menu item 0 opens the record; the image count is read from the started intent's media
        // extra.
        longPressAndPick(list.getChildAt(3), 0);
        assertEquals(3, MediaCodec.decode(shadowOf(h).getNextStartedActivity()
                .getStringExtra("media")).images.size());
        // Item 1 saves; three gallery rows means one per image.
        longPressAndPick(list.getChildAt(3), 1);
        await(() -> toast() != null);
        assertEquals("已保存到相册", toast());
        assertEquals(3, Gallery.ROWS.size());
        // Item 2 deletes the record; its row and its date header both go, leaving two children.
        longPressAndPick(list.getChildAt(3), 2);
        assertEquals(2, list.getChildCount());
        assertEquals(1, Store.all(app).size());

        click(h, R.id.btnClear);
        // This confirms the clear dialog, and idle then lets the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, h.findViewById(R.id.tvEmpty).getVisibility());
        assertTrue(Store.all(app).isEmpty());
    }

    @Test public void aboutChecksForUpdatesClearsHistoryAndShowsTheDisclaimer() throws Exception {
        Store.add(app, Parser.parse(url("/s/clip")));
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With the stub's update.json the check ends in the up-to-date toast.
        click(a, R.id.rowUpdate);
        await(() -> toast() != null);
        assertEquals("已是最新版本", toast());

        click(a, R.id.rowClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Store.all(app).isEmpty());

        click(a, R.id.rowDisclaimer);
        // next launches the intent that About started, so the review extra is present.
        DisclaimerActivity d = next(a);
        assertEquals(View.GONE, d.findViewById(R.id.btnDecline).getVisibility());
        click(d, R.id.btnAgree);
        assertTrue(d.isFinishing());
        // In review mode agreeing only finishes and starts no MainActivity.
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}
