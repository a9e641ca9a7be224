// Stand-in for the support library's RecyclerView: a platform ScrollView holding a vertical
// LinearLayout with one row view per adapter item, rebuilt whenever the adapter's data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Empty here, unlike the library, which records the flag to avoid relayout on item changes.
     */
    public void setHasFixedSize(final boolean hasFixedSize) {
    }

    public void setLayoutManager(final LinearLayoutManager layoutManager) {
        // No check that the manager already serves another view, which the library rejects with an
        // exception.
        layoutManager.recyclerView = this;
        this.layoutManager = layoutManager;
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        final int position = layoutManager != null ? layoutManager.pendingPosition : NO_POSITION;
        if (position >= 0 && position < rows.getChildCount()) {
            layoutManager.pendingPosition = NO_POSITION;
            scrollTo(0, rows.getChildAt(position).getTop());
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(final Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        if (adapter != null) {
            for (int position = 0; position < adapter.getItemCount(); position++) {
                // Every item gets a new holder with view type 0, unlike the library, which
                // recycles holders and asks getItemViewType.
                final ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                adapter.onBindViewHolder(holder, position);
                rows.addView(holder.itemView);
            }
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {

        public final android.view.View itemView;

        public ViewHolder(final android.view.View itemView) {
            this.itemView = itemView;
        }

    }
}
