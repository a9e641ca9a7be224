package com.velvibex.jekafo.mali;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void launcherListsTheScreens() {
        final MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
        final ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Radio Mix", list.getAdapter().getItem(0));
        assertEquals("About Mali", list.getAdapter().getItem(3));
    }
}
