// Stand-in for the support library's MenuItemCompat: expandActionView shows the item's action view
// (the refresh progress), collapseActionView collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static boolean expandActionView(final MenuItem item) {
        return item.expandActionView();
    }

    public static boolean collapseActionView(final MenuItem item) {
        return item.collapseActionView();
    }
}
