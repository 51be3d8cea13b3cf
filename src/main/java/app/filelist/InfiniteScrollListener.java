package app.filelist;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Triggers loading the rest of the file list,
 * when the list is scrolled to the bottom.
 */
public class InfiniteScrollListener extends RecyclerView.OnScrollListener {

    public final LinearLayoutManager layoutManager;
    public final FileListFragment fragment;

    public InfiniteScrollListener(FileListFragment fragment, LinearLayoutManager layoutManager) {
        this.fragment = fragment;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only one page load may run at a time, and none after the last page reported no more
        // entries.
        if (fragment.hasMore && !fragment.loading) {
            // Are we near the bottom?
            int first = layoutManager.findFirstVisibleItemPosition();
            int itemCount = layoutManager.getItemCount();
            // True once the last item is on screen, e.g. first visible 40 plus 10 attached
            // children reaches 50 items.
            if (first + layoutManager.getChildCount() >= itemCount) {
                fragment.appendItems();
            }
        }
    }
}
