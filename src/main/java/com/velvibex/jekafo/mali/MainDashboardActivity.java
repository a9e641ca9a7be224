/*
 * Builds the launcher list from four string labels and opens the activity class at the tapped
 * row's position in SCREENS.
 */
package com.velvibex.jekafo.mali;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the three audio screens and About, and opens the one tapped.
 */
public class MainDashboardActivity extends ActionBarListDashboardActivity {

    /**
     * The order must match the labels in setContentView, because row i opens SCREENS[i]; a new
     * screen needs an entry in both places.
     */
    private static final Class<?>[] SCREENS = {
            Audio198536.class, Audio198537.class, Audio200355.class, AndromoAboutActivity.class
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
        final String[] labels = {
                getString(R.string.Audio198536_activity_title),
                getString(R.string.Audio198537_activity_title),
                getString(R.string.Audio200355_activity_title),
                getString(R.string.about_dialog_title, getString(R.string.app_name))
        };
        final ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // position comes from the adapter built on the labels array, so it indexes SCREENS
        // correctly only while both arrays have the same length.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
