/*
 * Checks the dialogs that MainActivity shows after its update check; each start() serves a
 * different update.json, which changes the stub's /v1/check answer. start() records the latest
 * dialog before building the activity and waits for a different one. This matters because dialogs
 * from earlier starts in the same test stay the latest until the new answer arrives. The main
 * field holds the activity from the most recent start(), for its finishing and started-intent
 * checks. One test stops the stub to see that a failed check shows nothing, then restarts it on
 * the same port.
 */
package com.velrero.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** The update check that the main screen runs at start, against the update-service stub. */
public class UpdateTest extends AppTest {
    /**
     * Replaced by each start() call, so checks after a later start() apply to that newest
     * activity.
     */
    MainActivity main;

    /** Starts the main screen with these update settings and returns the dialog the check shows. */
    AlertDialog start(String settings) throws Exception {
        write("update.json", settings);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog d) { return shadowOf(d).getTitle().toString(); }

    @Test public void startShowsStopUpdateOrNoticeDialogs() throws Exception {
        // The blocked list is filled with this device's id, computed by the same method the
        // activity uses.
        String device = MainActivity.deviceId(RuntimeEnvironment.getApplication());
        // For an app at version_code 1, latest 1 and lowest 1 make the stub answer needUpdate and
        // isForce false, so only the block applies.
        AlertDialog d = start("{\"latest\": 1, \"lowest\": 1, \"blocked\": [\"" + device + "\"]}");
        assertEquals("服务已停止", title(d));
        // Confirming the stop dialog finishes the main screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        // The stub copies downloadUrl and updateLog unchanged into its answer, so the dialog text
        // and the intent data match these values.
        d = start("{\"latest\": 2, \"lowest\": 1, \"downloadUrl\": \"https://dl.example/app.apk\", \"updateLog\": \"修复了保存失败\"}");
        assertEquals("发现新版本", title(d));
        assertEquals("修复了保存失败", shadowOf(d).getMessage().toString());
        // An optional update can be dismissed, and it offers a later button.
        assertTrue(shadowOf(d).isCancelable());
        assertEquals("稍后", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the update opens the download URL as an intent, and the main screen stays
        // open.
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals("https://dl.example/app.apk", download.getDataString());
        assertFalse(main.isFinishing());

        // Because lowest 2 is above version_code 1, the stub sets isForce, so the dialog cannot be
        // cancelled and hides the later button.
        d = start("{\"latest\": 3, \"lowest\": 2}");
        assertEquals("请先升级到新版本", title(d));
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // With no update due, a non-empty notice turns on isNoticeEnabled, and its text becomes
        // the message.
        d = start("{\"latest\": 1, \"lowest\": 1, \"notice\": \"周末系统维护\"}");
        assertEquals("公告", title(d));
        assertEquals("周末系统维护", shadowOf(d).getMessage().toString());
    }

    @Test public void serverDownShowsNothing() throws Exception {
        // The port is kept so that the same address can be served again afterwards.
        int port = server.port();
        server.stop();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // A real wait gives the failed connection attempt time to finish before the looper is
            // idled.
            Thread.sleep(500);
            idle();
            // A failed check must show no dialog at all.
            assertSame(null, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Restarted on the same port and folder so that later uses of server find it running.
            server = new StubServer(port, folder);
        }
    }
}
