// Stand-in for the shrunk support-library MenuItem helper: b shows the item's action view (the
// refresh progress), a collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    public static boolean b(final MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(final MenuItem item) {
        return item.collapseActionView();
    }
}
