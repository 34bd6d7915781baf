/*
 * Drives MainActivity against the stub server. Pasting from the clipboard keeps only the link.
 * Parsing starts ResultActivity with the encoded Media and stores a record, which shows in the
 * recent list after a resume. Failures show a toast and start nothing. Parser is also tested
 * directly: for where a link is cut, and for reading tags whatever the attribute order, quoting or
 * entity use.
 */
package com.velrero.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen: paste, parse a share link, the recent list. */
public class ParseTest extends AppTest {
    ActivityController<MainActivity> main;
    MainActivity a;

    /**
     * Each test gets a fresh MainActivity after AppTest has set up the stubs; the controller is
     * kept so a test can pause and resume it.
     */
    @Before public void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        a = main.get();
    }

    void clip(String text) {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("share", text));
    }

    /** Parses the text and waits for its outcome: a started activity or a toast. */
    Intent parse(String text) throws InterruptedException {
        ((EditText) a.findViewById(R.id.etUrl)).setText(text);
        // The button being enabled again is taken as the end of a parse. The returned intent is
        // null when nothing was started.
        click(a, R.id.btnParse);
        await(() -> ((TextView) a.findViewById(R.id.btnParse)).isEnabled());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test public void pastedShareLinkIsParsedStoredAndListed() throws Exception {
        // The share text wraps the link in Chinese text; pasting should keep only the URL.
        clip("海边的日落 " + url("/s/clip") + " 复制此链接，打开看看！");
        click(a, R.id.btnPaste);
        EditText et = a.findViewById(R.id.etUrl);
        assertEquals(url("/s/clip"), et.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnClear).getVisibility());

        click(a, R.id.btnParse);
        // Parsing runs off the main thread, so the test waits until an activity start is recorded.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), i.getComponent().getClassName());
        Media m = MediaCodec.decode(i.getStringExtra("media"));
        assertEquals(url("/f/clip.mp4"), m.videoUrl);
        // The cover is the first og:image of the stub page, resolved to an absolute URL.
        assertEquals(url("/f/clip.png"), m.cover);
        assertEquals("海边的日落 & 晚风", m.title);
        assertEquals("小林", m.author);
        // referer is the landing page reached from the /s link, not the pasted link itself.
        assertEquals(url("/v/clip"), m.referer);
        assertEquals(url("/f/clip.mp4"), Store.all(a).get(0).toMedia().videoUrl);

        // The recent list is built when the activity resumes, so pause and resume pick up the new
        // record.
        main.pause().resume();
        LinearLayout list = a.findViewById(R.id.listRecent);
        assertEquals(1, list.getChildCount());
        assertEquals("海边的日落 & 晚风", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText());
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());

        list.getChildAt(0).performClick();
        assertEquals(m.videoUrl, MediaCodec.decode(shadowOf(a).getNextStartedActivity()
                .getStringExtra("media")).videoUrl);
        // A long press asks whether to delete; the positive button confirms.
        list.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Store.all(a).isEmpty());
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());

        // Here btnClear empties the input field, not the history.
        click(a, R.id.btnClear);
        assertEquals("", et.getText().toString());
    }

    @Test public void failuresToastAndStartNothing() throws Exception {
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        click(a, R.id.btnPaste);
        assertEquals("剪贴板是空的", toast());
        // Whitespace-only input counts as empty.
        assertNull(parse("  "));
        assertEquals("先粘贴一条分享链接", toast());
        assertNull(parse("这段文字里没有链接"));
        assertEquals("没有识别到链接，请粘贴完整分享内容", toast());
        // This stub page has text but no tags, so parsing finds neither video nor images.
        write("empty.txt", "只有标题\n");
        assertNull(parse(url("/s/empty")));
        assertEquals("没有找到视频或图片", toast());
        // No stub file exists for this link, so the fetch fails and the generic failure toast
        // shows.
        assertNull(parse(url("/s/missing")));
        assertEquals("解析失败，换条链接或稍后再试", toast());
        // None of the failures wrote a record.
        assertTrue(Store.all(a).isEmpty());
    }

    @Test public void linkIsCutWhereTheShareTextGoesOn() {
        // The space and the following Chinese text end the link because they fall outside the
        // allowed ASCII set.
        assertEquals("https://v.example.com/AbC12/", Parser.extractUrl("3.8 复制打开 https://v.example.com/AbC12/ 看作品"));
        // The full-width comma stops the link, while '?' and '&' are kept.
        assertEquals("http://x.example/p?id=7&s=1", Parser.extractUrl("【标题】http://x.example/p?id=7&s=1，快来看"));
        assertEquals("https://a.example/v", Parser.extractUrl("看看https://a.example/v😀好玩"));
        // Without a scheme there is no link.
        assertNull(Parser.extractUrl("没有链接 www.example.com"));
    }

    @Test public void pageMetadataIsReadInAnyAttributeOrder() throws Exception {
        // This page has unquoted, single-quoted and double-quoted values, content before name, an
        // entity in the title and a decimal entity. It also has a relative src inside a source
        // tag.
        write("page.html", "<html><head><title>标题 &amp; 副标题</title>"
                + "<meta content='作者&#20013;' name=author>"
                + "<meta content=\"/img/a.jpg\" property=\"og:image\"><meta property=og:image content=b.jpg>"
                + "</head><body><video poster=x.jpg><source type=video/mp4 src=\"v/1.mp4?a=1&amp;b=2\"></video>");
        Media m = Parser.parse("看 " + url("/f/page.html") + " 吧");
        assertEquals("标题 & 副标题", m.title);
        assertEquals("作者中", m.author);
        assertEquals(url("/img/a.jpg"), m.cover);
        // b.jpg is relative to /f/page.html, so it resolves to /f/b.jpg, while /img/a.jpg is
        // relative to the host.
        assertEquals(url("/f/b.jpg"), m.images.get(1));
        // The &amp; in the src is unescaped before the URL is resolved.
        assertEquals(url("/f/v/1.mp4?a=1&b=2"), m.videoUrl);
        assertEquals("127.0.0.1", m.platform);

        // og:video comes first in the page, yet secure_url wins by priority.
        write("page.html", "<meta property='og:video' content='/f/clip.mp4'>"
                + "<meta property='og:video:secure_url' content='https://cdn.example/best.mp4'>");
        assertEquals("https://cdn.example/best.mp4", Parser.parse(url("/f/page.html")).videoUrl);

        // og:title beats the title tag, and a quoted '>' inside a value doesn't end the tag.
        write("page.html", "<meta property=\"og:title\" content=\"山间徒步 &lt;第一天> &amp; 云海\">"
                + "<meta content='a > b' name=author><meta property=og:image content=c.jpg>");
        m = Parser.parse(url("/f/page.html"));
        assertEquals("山间徒步 <第一天> & 云海", m.title);
        assertEquals("a > b", m.author);
    }
}
