/*
 * A top-level screen base that turns the toolbar on by returning true from the hook.
 */
package com.velvibex.jekafo.mali;

/**
 * Base of the top-level screens, which have no parent screen to go up to.
 */
public class DashboardActivity extends AndromoActivity {

    public DashboardActivity() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
