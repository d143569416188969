// Stand-in for the support library's LinearLayoutManager (not served here): answers for the
// vertical list of the RecyclerView stand-in that it is set on.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int getItemCount() {
        return recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount();
    }

    public int findLastVisibleItemPosition() {
        return recyclerView.findLastVisibleItemPosition();
    }
}
