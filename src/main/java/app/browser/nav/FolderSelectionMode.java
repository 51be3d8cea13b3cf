/*
 * Drives a folder picker inside SelectFolderActivity: each instance shows one server folder, where
 * only folders can be opened and nothing can be selected. Opening a subfolder pushes a new
 * instance for that folder onto the activity, and navigateUp steps back or finishes the activity.
 * load fetches the folder through ApiClient and swaps in the returned folder, whose actionsAllowed
 * then decides whether the create-folder menu item shows. The presenter arrives later through
 * setPresenter and is handed out by getPresenter.
 */
package app.browser.nav;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.result.LoadResult;
import app.download.ApiClient;
import app.filelist.FileListFragment;
import app.model.ActionsAllowed;
import app.model.FileEntry;
import app.offline.OfflineCache;

import com.melterio.browser.activities.SelectFolderActivity;

import it.fastcloud.drive.R;

public class FolderSelectionMode implements BrowserMode {
    public FileListFragment presenter;
    public SelectFolderActivity activity;
    public final String folderPath;
    public final String folderTitle;

    public FileEntry folder;


    public FolderSelectionMode(SelectFolderActivity activity, String folderPath, String folderTitle) {
        this.activity = activity;
        this.folderPath = folderPath;

        // A placeholder until the first load replaces folder with the server's folder. It has
        // no actionsAllowed, so create-folder stays hidden until then.
        FileEntry entry = new FileEntry();
        entry.href = folderPath;
        entry.name = folderTitle;
        folder = entry;

        this.folderTitle = folderTitle;
    }


    @Override
    public boolean addMenuItems(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.select_folder_menu, menu);
        ActionsAllowed allowed = folder.actionsAllowed;
        // The first item of the inflated menu is toggled, visible only when actionsAllowed is
        // present and createFolder is true.
        menu.getItem(0).setVisible(allowed != null && allowed.createFolder);
        return true;
    }

    @Override
    public boolean isSelectable(FileEntry item) {
        return false;
    }

    @Override
    public boolean isAvailableOffline(FileEntry item) {
        // Offline state is looked up by href in OfflineCache rather than read from the entry.
        return OfflineCache.isCached(item.href);
    }

    @Override
    public boolean isOpenable(FileEntry item) {
        // Files are listed but only folders open, which matches onItemClick ignoring taps on
        // files.
        return item.isFolder;
    }

    /**
     * open a nested folder
     *
     * @param item
     * @param holder
     */
    @Override
    public void onItemClick(FileEntry item, FileRowHolder holder, int position) {
        //nested folder
        if (item.isFolder)
            activity.showController(new FolderSelectionMode(activity, item.href, item.name), true);
    }

    @Override
    public CharSequence getStatusText(FileEntry entry) {
        return BrowserModeDefaults.getStatusText(this, entry);
    }

    @Override
    public void navigateUp() {
        // More than one back-stack entry steps back through goBackDefault; one or zero finishes
        // the activity, e.g. a count of 2 goes back and a count of 1 finishes.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 1) {
            activity.goBackDefault();
        } else {
            activity.finish();
        }
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
        }else if (item.getItemId() == R.id.createFolder) {
            // The new folder goes into folderPath, the folder being shown, not into any listed
            // item.
            activity.showNewFolderDialog(folderPath);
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
        BrowserModeDefaults.showOptionsDialog(this, adapter, entry);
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
    public void load(boolean refresh, FileListFragment.ListCallback callback) {
        // Sort preferences are built for folderPath, and the anonymous ApiCallback maps onDone,
        // onSuccess and onError onto the list callback.
        ApiClient.fetch(new ApiClient.SortPreferences(folderPath), new ApiClient.ApiCallback<LoadResult>(activity) {
            @Override
            public void onDone() {
                callback.onLoadStart();
            }

            @Override
            public void onSuccess(LoadResult data) {
                // The server's name is replaced by folderTitle, so the title stays the same after
                // loading. folder is swapped so the next menu build uses the loaded folder's
                // permissions.
                data.folder.name = folderTitle;
                folder = data.folder;
                // The items and the hasMore flag are handed on unchanged.
                callback.onEntries(data.items, data.hasMore);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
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
    public boolean isShareable(FileEntry item) {
        return BrowserModeDefaults.isShareable(this, item);
    }

    @Override
    public boolean hasFab() {
        return BrowserModeDefaults.hasFab(this);
    }

    @Override
    public boolean isRefreshEnabled() {
        // Pull to refresh always stays on here, unlike OfflineNavigation, which turns it off once
        // a load has started.
        return true;
    }

    @Override
    public int getNavigationId() {
        // Returns -1 instead of a navigation resource id like the ones the other modes return.
        return -1;
    }


    @Override
    public String getTitle() {
        // Fixed at construction; load forces the same name onto the loaded folder.
        return folderTitle;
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
    public int getEmptyIcon() {
        return R.drawable.empty_folder;
    }

    @Override
    public int getEmptyMessageId() {
        return R.string.fileBrowserEmptyFolder;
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
    public boolean isSelectionMode() {
        return false;
    }

    @Override
    public void setPresenter(FileListFragment presenter) {
        this.presenter = presenter;
    }
}
