package id.pritevio.listener;

/** Asked for the next page when a list is scrolled to its end. */
public interface LoadMoreListener {
    /**
     * Called when the list's end is reached; fetching the page is up to the implementer.
     */
    void onLoadMore();
}
