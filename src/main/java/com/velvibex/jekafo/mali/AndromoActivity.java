/*
 * Base screen whose onCreate runs the subclass's setContentView() hook before it looks up
 * R.id.toolbar, so the toolbar must exist by then. onPostCreate later reports the theme's
 * colorPrimary through onToolbarSwatchReady. Every feature hangs on overridable switches:
 * isToolbarEnabled() and isParentReachable() return false here, so the base class sets no action
 * bar and ignores the up button until a subclass turns them on. The up target is the class named
 * by the first entry of getParentClassNamesArray(), loaded by name.
 */
package com.velvibex.jekafo.mali;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * layout's toolbar in place as the action bar, and leads the up button to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether the first class named by getParentClassNamesArray() exists in this app.
     */
    public static class ParentChecker {
        /**
         * Ignores style and returns true only when getParentClass() resolves, which also needs a
         * non-empty getParentClassNamesArray().
         */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            return activity.getParentClass() != null;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup so the subclass's layout, and with it R.id.toolbar, is in
        // place; a layout without that id skips the whole action-bar setup.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // The up arrow follows isParentReachable(), so it stays off unless a subclass
                    // overrides that method.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is known once the subclass has built its views.
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(final int stringRes) {
        setTitle(stringRes);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /** Shows the menu the screen has inflated. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home (up) item is handled here, and only when the parent is reachable; every
        // other item falls through to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent(this, getParentClass());
            // CLEAR_TOP closes the screens above the parent when it is already in the task, and
            // finish() removes this screen, so going up does not leave it on the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first name is tried; a null array, an empty one or an unknown class name all give
     * null.
     */
    private Class<?> getParentClass() {
        final String[] parents = getParentClassNamesArray();
        if (parents != null && parents.length > 0) {
            try {
                return Class.forName(parents[0]);
            } catch (final ClassNotFoundException e) {
                return null;
            }
        }
        return null;
    }

    /** The content view, set from onCreate. */
    protected void setContentView() {
    }

    /** Called with the toolbar's colour, or -1 for none; the second colour -1 means the theme's. */
    protected void onToolbarSwatchReady(final int color, final int hexColor) {
    }

    /** Label of this screen for analytics; there is no analytics service. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Type of this screen for analytics; there is no analytics service. */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }
}
