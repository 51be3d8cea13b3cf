/*
 * Displays the file list of a BrowserMode in a RecyclerView fed by a BrowserAdapter, with
 * pull-to-refresh, scroll-triggered paging and a looping search animation. onAttach creates the
 * adapter, onCreateView wires the views only when mode is set, and onStart registers refresh
 * callbacks on the mode and loads the list; onStop clears those callbacks again. loadItems
 * replaces the rows, while appendItems adds rows after the existing ones. The shared loading and
 * hasMore flags let InfiniteScrollListener and the swipe listener avoid starting a second request.
 * Row views come from a static pool that resetSharedPool creates and the first initView prefills.
 */
package app.filelist;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.browser.adapter.AdapterRefreshListener;
import app.browser.adapter.BrowserAdapter;
import app.browser.nav.BrowserMode;
import app.download.ApiClient;
import app.model.FileEntry;
import app.task.MainThread;
import app.task.Task;
import app.toast.CustomToast;
import app.ui.BaseFileActivity;
import app.ui.FileRowItem;
import it.fastcloud.drive.R;
import logging.FileLogger;

/**
 * Shows a list of files, with pull-to-refresh, loading of more items on scroll
 * and a search progress animation.
 */

public class FileListFragment extends Fragment {

    public static final String TAG = FileListFragment.class.getSimpleName();

    /**
     * Number of row holders placed in the shared pool, and also the pool's scrap limit for view
     * type 0.
     */
    public static int preloadCount = 20;
    /**
     * Static counter that outlives each fragment, so only the first initView to run fills the pool
     * (see the loop there).
     */
    public static int preloadedCount;

    public ViewGroup container;

    public View emptyFolderLayout;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;

    public BaseFileActivity activity;
    public ImageView emptyFolderImage;
    public TextView emptyFolderText;

    public BrowserAdapter adapter;

    public BrowserMode mode;

    /**
     * Shared by every instance; resetSharedPool must have created it before initView, since the
     * preload loop calls putRecycledView on it.
     */
    public static RecyclerView.RecycledViewPool sharedRecycledViewPool;

    /**
     * hasMore comes from the last load result; loading is true while a load or load-more request
     * is in flight, and InfiniteScrollListener reads both before calling appendItems.
     */
    public boolean hasMore;
    public boolean loading;
    public ProgressBar moreItemsProgressBar;

    /**
     * searchProgressInflated records whether search_progress was already added into
     * searchProgressLayout; searchAnimatorSet is built on the first call to
     * setSearchAnimationVisible and dropped in onStop.
     */
    public boolean searchProgressInflated;
    public ViewGroup searchProgressLayout;
    public AnimatorSet searchAnimatorSet;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseFileActivity, or this cast fails; the adapter is made here,
        // before onCreateView, so initView can attach it.
        activity = (BaseFileActivity) context;
        adapter = new BrowserAdapter(activity, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        FileLogger.log(TAG, "onStart");

        // Replaces whatever controller the activity held with this fragment's mode.
        activity.resetController();
        activity.setController(mode);

        adapter.mode = mode;
        // Both callbacks run on each mode refresh: one updates the adapter, the other turns on
        // motion-event splitting only in selection mode and enables pull-to-refresh to match the
        // mode.
        mode.addRefreshCallback(new AdapterRefreshListener(adapter));

        mode.addRefreshCallback(() -> {
            recyclerView.setMotionEventSplittingEnabled(mode.isSelectionMode());
            swipeRefreshLayout.setEnabled(mode.isRefreshEnabled());
        });

        activity.refreshContent();
        // Forced load on each start, so returning to the fragment reloads the list.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        FileLogger.log(TAG, "onStop");
        // Dropping the set makes the next setSearchAnimationVisible rebuild it and read the view
        // widths again; clearing the callbacks keeps onStart from registering them twice.
        searchAnimatorSet = null;
        mode.clearRefreshCallbacks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_list, container, false);
        this.container = container;
        // mode must be assigned before this. Without it no view is wired up, yet onStart
        // still uses mode.
        if (mode != null) {
            initView(v);
        }
        return v;
    }

    private void initView(@NonNull View rootView) {

        FileLogger.log(TAG, "initView");

        emptyFolderLayout = rootView.findViewById(R.id.emptyFolderLayoutMsg);
        emptyFolderImage = rootView.findViewById(R.id.fileBrowserEmptyFolderImage);
        emptyFolderText = rootView.findViewById(R.id.fileBrowserEmptyFolderText);

        recyclerView = rootView.findViewById(R.id.filesList);

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRecycledViewPool(sharedRecycledViewPool);
        // Calls appendItems once the last item is visible and more pages exist.
        recyclerView.addOnScrollListener(new InfiniteScrollListener(this, layoutManager));

        swipeRefreshLayout = rootView.findViewById(R.id.refreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {

            // refresh session on pull down
            activity.refreshSession();

            // Pull-to-refresh uses a non-forced load, unlike refresh in onStart.
            if (!loading) {
                loadItems(false /* don't force */, null);
            } else {
                // We were already loading - skipping load, so stop the indicator here.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        moreItemsProgressBar = rootView.findViewById(R.id.moreItemsProgressBar);

        // The spinner scales in and travels from -30 to 100 px from the top.
        swipeRefreshLayout.setProgressViewOffset(true, -30, 100);

        swipeRefreshLayout.setEnabled(mode.isRefreshEnabled());
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity, R.color.accentColor));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, activity.resolveThemeColor(R.attr.secondaryColor)));

        searchProgressInflated = false;
        searchProgressLayout = rootView.findViewById(R.id.searchProgressLayout);


        // With preloadCount 20 and the counter at 0, the loop creates 20 view-type-0 holders and
        // leaves the counter at 21, because the post-increment also runs on the failing check;
        // later calls only bump the counter and create none.
        while (preloadedCount++ < preloadCount) {
            sharedRecycledViewPool.putRecycledView(adapter.onCreateViewHolder(recyclerView, 0));
        }

    }

    /**
     * Forced reload with no completion action, run on each onStart.
     */
    public void refresh() {
        loadItems(true /* force */, null);
    }

    /**
     * Receives results from the mode's load or loadMore: a flat list plus a more-pages flag via
     * onEntries, titled sections via onGroups, the start of work via onLoadStart, or a failure via
     * onError.
     */
    public interface ListCallback {
        void onEntries(FileEntry[] entries, boolean hasMore);
        void onGroups(ItemGroup[] entries);
        void onLoadStart();
        void onError(Exception e);
    }

    /**
     * A titled section of entries, passed to the adapter's setSections.
     */
    public static class ItemGroup {
        public String title;
        public FileEntry[] items;
        public ItemGroup(String title, FileEntry[] items) {
            this.title = title;
            this.items = items;
        }
    }

    public final void appendItems() {
        FileLogger.log(TAG, "appendItems");
        // Set before the request so InfiniteScrollListener does not start a second load-more while
        // this one runs.
        loading = true;
        mode.loadMore(new ListCallback() {

            @Override
            public void onLoadStart() {
                moreItemsProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEntries(FileEntry[] entries, boolean hasMore) {
                loading = false;
                FileListFragment.this.hasMore = hasMore;
                moreItemsProgressBar.setVisibility(View.GONE);
                // Append rows for the new entries after the existing ones
                FileRowItem[] oldRows = adapter.rows;
                // Example: 10 existing rows and 5 entries give a 15-slot array; positions 10 to 14
                // get rows built from entries[0] to entries[4], and the insert notice covers those
                // same 5 positions.
                FileRowItem[] newRows = new FileRowItem[oldRows.length + entries.length];
                System.arraycopy(oldRows, 0, newRows, 0, oldRows.length);
                int i = 0;
                for (int position = adapter.rows.length; position < newRows.length; position++) {
                    newRows[position] = adapter.createRow(entries[i], position);
                    i++;
                }
                int oldLength = adapter.rows.length;
                adapter.rows = newRows;
                adapter.notifyItemRangeInserted(oldLength, entries.length);
            }

            // Grouped results are ignored on load-more.
            @Override
            public void onGroups(ItemGroup[] entries) {}

            @Override
            public void onError(Exception e) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                moreItemsProgressBar.setVisibility(View.GONE);

                // A connectivity failure shows the offline message only if no rows are displayed;
                // any other failure shows a toast and keeps the current rows.
                if (e instanceof ApiClient.ConnectivityException) {
                    if (adapter.rows.length == 0) {
                        showNoConnectivity(FileListFragment.this);
                    }
                } else {
                    CustomToast.create(activity, e.getLocalizedMessage()).show();
                }
            }

        });
    }

    /**
     * force is passed through to mode.load; whenDone runs only after entries or groups arrive,
     * never after onError.
     */
    public final void loadItems(boolean force, Runnable whenDone) {
        FileLogger.log(TAG, "loadItems");
        loading = true;
        mode.load(force, new ListCallback() {

            @Override
            public void onLoadStart() {
                // The spinner shows only where the mode allows refresh.
                swipeRefreshLayout.setRefreshing(mode.isRefreshEnabled());
            }

            @Override
            public void onEntries(FileEntry[] entries, boolean hasMore) {
                FileListFragment.this.hasMore = hasMore;
                // Rows are replaced rather than appended, so the whole list is invalidated.
                adapter.setRows(entries);
                adapter.notifyDataSetChanged();
                finishLoading(entries.length, whenDone);
            }

            @Override
            public void onGroups(ItemGroup[] groups) {
                adapter.setSections(groups);
                // count here is the number of groups, so an empty group array shows the empty
                // state.
                finishLoading(groups.length, whenDone);
            }

            @Override
            public void onError(Exception e) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);

                if (e instanceof ApiClient.ConnectivityException) {
                    if (adapter.rows.length == 0) {
                        showNoConnectivity(FileListFragment.this);
                    }
                } else {
                    CustomToast.create(activity, e.getLocalizedMessage()).show();
                }
            }

            // Shared end of both success paths; whenDone runs last, after the empty view has been
            // switched.
            public final void finishLoading(int count, Runnable whenDone) {
                loading = false;
                activity.reload();
                swipeRefreshLayout.setRefreshing(false);
                if (count == 0) {
                    showEmptyState();
                } else {
                    hideEmptyView();
                }
                if (whenDone != null) {
                    whenDone.run();
                }
            }
        });
    }

    /**
     * Static so that SearchCallback can show the offline message on a given fragment.
     */
    public static void showNoConnectivity(FileListFragment fragment) {

        fragment.emptyFolderLayout.setVisibility(View.VISIBLE);
        fragment.emptyFolderText.setText(R.string.noConnectivityErrorMessage);
        fragment.emptyFolderImage.setImageResource(R.drawable.no_connection);

    }

    public void showEmptyState() {
        emptyFolderLayout.setVisibility(View.VISIBLE);
        // Message and icon come from the mode, so each mode has its own empty screen.
        emptyFolderText.setText(mode.getEmptyMessageId());
        emptyFolderImage.setImageResource(mode.getEmptyIcon());
    }

    public void showEmptySearchState() {
        // If the adapter has recent searches to show, the empty screen is left unchanged;
        // otherwise a search icon with blank text is shown.
        boolean recentsLoaded = adapter.reloadRecentSearches();

        if (!recentsLoaded) {
            emptyFolderLayout.setVisibility(View.VISIBLE);
            emptyFolderImage.setImageResource(R.drawable.search);
            emptyFolderText.setText("");
        }
    }

    public void hideEmptyView() {
        emptyFolderLayout.setVisibility(View.GONE);
    }

    public boolean isRefreshIdle() {
        // True when the pull-to-refresh spinner is not showing.
        return !swipeRefreshLayout.isRefreshing();
    }

    /**
     * Fades the search progress layout in or out over 100 ms. After a further 100 ms it starts,
     * resumes or pauses the looping search animation. The first call inflates the layout and runs
     * the rest once it is added.
     */
    public void setSearchAnimationVisible(boolean visible) {

        FileLogger.log(TAG, "setSearchAnimationVisible");

        // Fade the search progress layout
        Runnable init = () -> {
            // Showing fades from 0 to 1, hiding fades from 1 to 0.
            float startAlpha = visible ? 0 : 1;
            ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(searchProgressLayout, View.ALPHA, startAlpha, 1 - startAlpha)
                    .setDuration(100);
            fadeAnim.start();

            // Posted 100 ms after the fade starts, matching its duration, so it begins once the
            // fade has ended.
            Runnable beginAnimation = () -> {

                if (searchAnimatorSet == null) {
                    View circleMask = searchProgressLayout.findViewById(R.id.circleMask);
                    View bigFile1 = searchProgressLayout.findViewById(R.id.bigFile1);
                    circleMask.setClipToOutline(true);
                    int maskWidth = circleMask.getWidth();
                    int bigFileWidth = bigFile1.getWidth();
                    // Example: a 100 px mask and a 40 px file give 70, so bigFile1 slides from 0
                    // to 70 while bigFile2 comes in from -70 to 0 over 600 ms; if the views have
                    // not been laid out, the widths are 0 and nothing moves.
                    float offset = (maskWidth + bigFileWidth) / 2f;
                    View leftSide = searchProgressLayout.findViewById(R.id.leftSide);
                    View bigFile2 = searchProgressLayout.findViewById(R.id.bigFile2);
                    View rightSide = searchProgressLayout.findViewById(R.id.rightSide);
                    View doc0 = searchProgressLayout.findViewById(R.id.doc0);
                    // Distance both sides shift to the right.
                    float fadeOffset = doc0.getWidth();
                    int duration = 600;
                    ObjectAnimator bigFile1Animator = ObjectAnimator.ofFloat(bigFile1, View.TRANSLATION_X, 0, offset)
                            .setDuration(duration);
                    ObjectAnimator bigFile2Animator = ObjectAnimator.ofFloat(bigFile2, View.TRANSLATION_X, -offset, 0)
                            .setDuration(duration);

                    // Slide the left and right sides
                    ObjectAnimator fadeLeftAnim = ObjectAnimator.ofFloat(leftSide, View.TRANSLATION_X, 0, fadeOffset)
                            .setDuration(duration);
                    ObjectAnimator fadeRightAnim = ObjectAnimator.ofFloat(rightSide, View.TRANSLATION_X, 0, fadeOffset)
                            .setDuration(duration);
                    AnimatorSet set = new AnimatorSet();
                    set.play(bigFile1Animator)
                            .with(bigFile2Animator)
                            .with(fadeLeftAnim)
                            .with(fadeRightAnim);

                    // The listener restarts the set each time it ends and adds a 200 ms start
                    // delay from the second run on, so the search keeps looping until it is
                    // paused.
                    set.addListener(new EndDelayListener(this, set));
                    searchAnimatorSet = set;
                }
                if (visible) {
                    // A paused set continues where it stopped; otherwise it starts from the
                    // beginning.
                    if (searchAnimatorSet.isPaused()) {
                        searchAnimatorSet.resume();
                    } else {
                        searchAnimatorSet.start();
                    }
                } else {
                    // Pausing keeps the set, so the next visible call resumes it.
                    searchAnimatorSet.pause();
                }

            };

            MainThread.handler.postDelayed(beginAnimation, 100);
        };

        // search_progress is inflated and added only on the first call; both branches then run
        // init.
        if (!searchProgressInflated) {
            searchProgressInflated = true;
            searchProgressLayout.addView(LayoutInflater.from(activity).inflate(R.layout.search_progress, container, false));
            init.run();
        } else {
            init.run();
        }

    }


    /**
     * Must run before any initView, since the preload loop needs the pool.
     */
    public static void resetSharedPool() {
        sharedRecycledViewPool = new RecyclerView.RecycledViewPool();
        // Make max scrap bigger so the prepared views are all immediately available.
        sharedRecycledViewPool.setMaxRecycledViews(0, preloadCount);
    }

    /**
     * Receives the search hits, or null when the search fails (see SearchCallback.onError).
     */
    public interface ResultCallback {
        void onResult(FileEntry[] result);
    }
}
