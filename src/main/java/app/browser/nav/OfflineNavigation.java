/*
 * Lists the entries kept in OfflineCache as one flat list in FileBrowserActivity. load runs a
 * background Task that reads the cached entries, sorts them by the user's sort preferences,
 * refreshes their relative times and thumbnails, stores them in items and passes them to
 * SortedItemsListener, which posts them to the list callback. Failures are posted to onError on
 * the main thread. Tapping an entry opens a preview over the stored items, the sort item opens the
 * sort dialog with presenter.refresh as its callback, and an entry's options menu redraws the list
 * when it closes.
 */
package app.browser.nav;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.cache.CacheEntry;
import app.download.ApiClient;
import app.filecache.ThumbnailCache;
import app.filelist.FileListFragment;
import filemenu.FileActionMenu;
import app.model.FileEntry;
import app.offline.OfflineCache;
import app.preview.FileOpener;
import app.task.ConsumerAdapter;
import app.task.MainThread;
import app.task.Task;

import com.melterio.browser.activities.FileBrowserActivity;

import it.fastcloud.drive.R;

import java.util.Arrays;

public class OfflineNavigation implements BrowserMode {
    public FileListFragment presenter;

    public FileBrowserActivity activity;
    /**
     * Last sorted array from load, written on the background thread and handed to the preview so
     * it pages through the same list; null until a load has finished.
     */
    public FileEntry[] items;
    public boolean initialLoad = true;

    public OfflineNavigation(FileBrowserActivity activity) {
        this.activity = activity;
    }


    @Override
    public CharSequence getStatusText(FileEntry entry) {
        // Entries must be CacheEntry instances, as load builds them from OfflineCache; any other
        // FileEntry fails this cast.
        CacheEntry item = (CacheEntry) entry;

        // Checks run in order and the first match wins: a failed entry shows the failure text even
        // if it is also queued, and a queued entry shows the queue text even if inProgress is set.
        if (item.hasWarning)
            return activity.getString(R.string.downloadFailed);

        //queued
        if(item.queued)
            return activity.getString(R.string.uploadingStateInQueue);

        if (item.inProgress)
            return entry.getSizeText(activity) + " • " + activity.getString(R.string.downloading);

        // Position 100 without the in-progress flag shows the size with the encrypting label;
        // every other state falls back to the shared size-and-time label.
        if (item.position == 100)
            return entry.getSizeText(activity) + " • " + activity.getString(R.string.encrypting);

        return BrowserModeDefaults.getStatusText(this, entry);
    }


    @Override
    public void load(boolean refresh, final FileListFragment.ListCallback callback) {
        // onLoadStart runs on the calling thread before the background work is scheduled.
        callback.onLoadStart();
        // Cleared as soon as any load starts, so isRefreshEnabled is true only before the first load.
        initialLoad = false;


        Task<Void, FileEntry[]> thread = Task.create(()-> {
            Thread.sleep(200);

            // The sort key's ordinal indexes OfflineCache.SortOrder.values(), so the two enums
            // must list their constants in the same order; e.g. the third sort key picks the third
            // SortOrder.
            int order = ApiClient.SortPreferences.sortKey.ordinal();
            // The direction goes into a static field on OfflineCache.SortOrder, shared by all its
            // values, rather than into one comparator.
            OfflineCache.SortOrder.ascending = ApiClient.SortPreferences.ascending;

            CacheEntry[] sorted = OfflineCache.getEntries();

            // Sorts in place the array returned by getEntries.
            Arrays.sort(sorted, OfflineCache.SortOrder.values()[order]);

            // Relative times are recomputed on every load before the list shows them.
            for (CacheEntry entry : sorted)
                entry.updatePrettyTime(activity);

            ThumbnailCache.loadItems(sorted);

            items = sorted;
            return sorted;

        }, e -> MainThread.runOnMain(()-> callback.onError(e)), true);

        // A successful result goes to SortedItemsListener, which posts it to the list callback on
        // the UI thread.
        thread.then(new ConsumerAdapter(new SortedItemsListener(callback)), null);
    }


    @Override
    public void onItemClick(FileEntry entry, FileRowHolder holder, int position) {
        // Entries whose download failed are not opened.
        if (entry.hasWarning)
            return;

        getPassphrase();
        // position indexes into items, the array from the last load that the list shows.
        FileOpener.openPreview(activity, entry, position, items, null, true);
    }

    @Override
    public void navigateUp() {
        // With exactly two back-stack entries, going back leaves one, so the drawer indicator is
        // turned back on before popping.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() == 2)
            activity.updateDrawerIndicator(true);

        activity.goBackDefault();
    }

    @Override
    public boolean isSelectionMode() {
        //we don't need a overflow menu
        return false;
    }

    @Override
    public boolean addMenuItems(Menu menu) {
        MenuItem sort = menu.add(0, R.id.actionSort, 0, R.string.action_sort);
        sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        sort.setIcon(R.drawable.menu_sort);
        return true;
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.actionSort) {
            // presenter.refresh is passed as the callback the sort dialog gets.
            activity.showSortDialog(presenter::refresh);
        }
    }

    @Override
    public void onFabClick(View view) {
        BrowserModeDefaults.onFabClick(this, view);
    }

    @Override
    public void loadMore(FileListFragment.ListCallback listener) {
        BrowserModeDefaults.loadMore(this, listener);
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry entry) {
        // The dismiss listener is attached after show and redraws the adapter's rows when the menu
        // closes.
        FileActionMenu menu = new FileActionMenu(activity, entry, FileActionMenu.Location.Offline);
        menu.show();
        menu.setOnDismissListener(new DialogDismissListener(adapter));
    }

    @Override
    public void bindView(FileRowHolder holder, FileEntry entry, int position) {
        BrowserModeDefaults.bindView(this, holder, entry, position);
    }

    @Override
    public void addRefreshCallback(ActionCallback callback) {
        BrowserModeDefaults.addRefreshCallback(this, callback);
    }

    @Override
    public void onItemLongClick(FileEntry item, FileRowHolder holder) {
    }

    @Override
    public CharSequence getDescription(FileEntry item) {
        return BrowserModeDefaults.getDescription(this, item);
    }

    @Override
    public boolean shouldShowHeader() {
        return BrowserModeDefaults.shouldShowHeader(this);
    }


    @Override
    public int getNavigationId(){
        return R.id.fileBrowserNavigationOffline;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.fileBrowserNavigationAvailableOffline);
    }


    @Override
    public boolean isAvailableOffline(FileEntry item) {
        return false;
    }

    @Override
    public boolean isOpenable(FileEntry item) {
        return true;
    }

    @Override
    public boolean isShareable(FileEntry item) {
        return BrowserModeDefaults.isShareable(this, item);
    }

    @Override
    public boolean hasFab() {
        return BrowserModeDefaults.hasFab(this);
    }

    @Override
    public boolean isRefreshEnabled() {
        return initialLoad;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.available_offline;
    }

    @Override
    public int getEmptyMessageId() {
        return R.string.no_offline_files_available;
    }

    @Override
    public boolean isSelectable(FileEntry item) {
        // Every entry can be selected, unlike the folder picker.
        return true;
    }

    @Override
    public String getSubtitle() {
        return BrowserModeDefaults.getSubtitle(this);
    }

    @Override
    public boolean showsDrawerIndicator() {
        return BrowserModeDefaults.showsDrawerIndicator(this);
    }

    @Override
    public String getPassphrase() {
        return BrowserModeDefaults.getPassphrase(this);
    }

    @Override
    public FileListFragment getPresenter() {
        return presenter;
    }

    @Override
    public void clearRefreshCallbacks() {
        BrowserModeDefaults.clearRefreshCallbacks(this);
    }

    @Override
    public int getMoreIcon() {
        return BrowserModeDefaults.getMoreIcon(this);
    }

    @Override
    public int getFabIcon() {
        return BrowserModeDefaults.getFabIcon(this);
    }

    @Override
    public void setPresenter(FileListFragment presenter) {
        this.presenter = presenter;
    }
}
