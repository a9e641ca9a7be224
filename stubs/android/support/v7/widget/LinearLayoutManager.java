// Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView's
// rows and reports the first row shown whole.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(final Context context) {
    }

    public void scrollToPosition(final int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.rows.getChildCount()) {
            recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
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
