// Stand-in for the support library's LinearLayoutManager: keeps the asked position until the
// stand-in RecyclerView's rows are laid out, and reports the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;
    int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            final int top = recyclerView.getScrollY();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                final View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= top + recyclerView.getHeight()) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
