/*
 * Launches the app through the manifest's launcher entry and follows which activity each screen
 * starts. SplashActivity hands over to DisclaimerActivity until the user agrees, and to
 * MainActivity after that. launch() resolves the launcher component through the package manager
 * instead of naming SplashActivity, so the manifest entry is tested too. Within a test, agreeing
 * carries over to the next launch, while declining does not.
 */
package com.velrero.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the launcher, the first-run disclaimer, and later runs. */
public class StartTest extends AppTest {
    /** Starts the manifest's launcher activity as the home screen would. */
    static Activity launch() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // This resolves the activity that matches MAIN and LAUNCHER within this package, so a
        // manifest without a launcher entry fails here.
        i.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(i, 0).activityInfo.getComponentName());
        // Class.forName returns Class<?>, and buildActivity needs the Activity type, hence the
        // unchecked cast.
        @SuppressWarnings("unchecked")
        Class<Activity> c = (Class<Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test public void firstRunAgreesThenLaterRunsSkipTheDisclaimer() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        // The splash screen finishes as soon as it has started the next screen.
        assertTrue(splash.isFinishing());
        Activity disclaimer = next(splash);
        assertTrue(disclaimer instanceof DisclaimerActivity);
        assertEquals(View.VISIBLE, disclaimer.findViewById(R.id.btnDecline).getVisibility());

        click(disclaimer, R.id.btnAgree);
        assertTrue(disclaimer.isFinishing());
        assertTrue(next(disclaimer) instanceof MainActivity);

        Activity again = launch();
        // On a later launch, the splash screen starts MainActivity directly, with no disclaimer in
        // between.
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void decliningLeavesTheApp() throws Exception {
        Activity disclaimer = next(launch());
        click(disclaimer, R.id.btnDecline);
        assertTrue(disclaimer.isFinishing());
        // Declining finishes the disclaimer without starting any other screen.
        assertNull(shadowOf(disclaimer).getNextStartedActivity());
        // Declining is not stored as agreement, so the next launch shows the disclaimer again.
        assertTrue(next(launch()) instanceof DisclaimerActivity);
    }
}
