/*
 * Robolectric tests of the launcher dashboard and the navigation out of and back to it.
 * openFromLauncher clicks a dashboard list position and returns the intent the launcher starts.
 * The tests then build the target activity with that same intent, so it receives whatever the
 * launcher put in it. They check titles, the About texts, and that the Up button finishes the
 * screen and, for an audio screen, starts the launcher again.
 */
package com.velvibex.jekafo.mali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Builds a new dashboard for each call and clicks by position only (no row view). Positions
     * follow the order asserted in the first test: 1 opens Music and 3 opens About.
     */
    private static Intent openFromLauncher(final int position) {
        final MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        final ListView list = (ListView) launcher.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing, so the assertion reports
     * the mismatch.
     */
    private static String toolbarTitle(final Activity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void theAppStartsOnTheLauncher() {
        // The manifest's application class must be the one Robolectric created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        final MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Radio Mix", list.getAdapter().getItem(0));
        assertEquals("Music", list.getAdapter().getItem(1));
        assertEquals("Live Radio", list.getAdapter().getItem(2));
        assertEquals("About Mali", list.getAdapter().getItem(3));
    }

    @Test
    public void aboutShowsTheAppAndItsUpButtonClosesIt() {
        final Intent intent = openFromLauncher(3);
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        final AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About Mali", toolbarTitle(about));
        assertEquals("Version 5.0.9", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Developed by App", ((TextView) about.findViewById(R.id.app_developer)).getText().toString());
        assertEquals("Build 5.0.9/431", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2017", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
        // The About screen handles Up by finishing itself, without starting any activity.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void anAudioScreenShowsItsTitleAndGoesUpToTheLauncher() {
        final Intent intent = openFromLauncher(1);
        assertEquals(Audio198537.class.getName(), intent.getComponent().getClassName());
        // The Host is created before the screen is built so its service is there when the screen
        // binds.
        final Host host = new Host();
        final Audio198537 screen = Robolectric.buildActivity(Audio198537.class, intent).setup().get();
        // The binder holds the service weakly; the host keeps it alive until the screen is bound.
        host.run();
        assertEquals("Music", toolbarTitle(screen));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up on an audio screen explicitly starts the dashboard and also finishes the screen.
        assertEquals(MainDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
