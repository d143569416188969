// Stand-in for the support library's RecyclerView (not served here): a vertical scrolling list with
// one row per adapter item, rebuilt on each notify call and, as the real one lays its rows out from
// the adapter, at a layout that finds the item count changed. Scrolls are reported to the listeners, and
// so is a layout that changes the last visible row, as the real one does.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private Adapter adapter;
    private int lastReportedPosition = -1;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        layoutManager.recyclerView = this;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /**
     * Creates and binds a holder for every item with no recycling, so each notify rebuilds all
     * rows. The library binds only the rows on screen and reuses their holders.
     */
    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null && rows.getChildCount() != adapter.getItemCount()) {
            rebuild();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int findLastVisibleItemPosition() {
        int bottom = getScrollY() + getHeight();
        int last = -1;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).getTop() < bottom) {
                last = i;
            }
        }
        return last;
    }

    private void dispatchScrolled(int dx, int dy) {
        lastReportedPosition = findLastVisibleItemPosition();
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrolled(l - oldl, t - oldt);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (findLastVisibleItemPosition() != lastReportedPosition) {
            post(new Runnable() {
                @Override
                public void run() {
                    dispatchScrolled(0, 0);
                }
            });
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }

        /**
         * A single insert or removal rebuilds the whole list here, where the library updates and
         * animates just that position.
         */
        public void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * The library's OnScrollListener also has onScrollStateChanged, which this stub lacks.
     */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
