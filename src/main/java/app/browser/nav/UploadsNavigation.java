/*
 * Shows the upload queue in FileBrowserActivity as up to two groups, in-progress and recent
 * uploads, rebuilt from UploadQueue on each load. Each row's status comes from its CacheEntry
 * flags and position, and its more button shows a close icon whose action cancels that upload.
 * Tapping a finished upload opens its parent folder in a CloudDriveBrowserPage. Cancelling and
 * binding a row at position -1 call presenter.refresh, so setPresenter must run before either.
 */
package app.browser.nav;

import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.browser.pages.CloudDriveBrowserPage;
import app.cache.CacheEntry;
import app.filecache.FolderCache;
import app.filecache.ThumbnailCache;
import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.offline.UploadQueue;
import app.task.MainThread;
import app.task.Task;
import app.util.AppUtils;

import com.melterio.browser.activities.FileBrowserActivity;

import it.fastcloud.drive.R;

import java.util.ArrayList;

public class UploadsNavigation implements BrowserMode {
    public FileBrowserActivity activity;
    public FileListFragment presenter;

    public UploadsNavigation(FileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public CharSequence getStatusText(FileEntry entry) {
        // Entries must be CacheEntry instances or this cast fails; the flags are tested in order,
        // so a failed upload shows the failure text even if it is still queued or in progress.
        CacheEntry uploadingItem = (CacheEntry) entry;

        if (uploadingItem.hasWarning)
            return activity.getString(R.string.notifUploadFailed);

        if(uploadingItem.queued)
            return activity.getString(R.string.uploadingStateInQueue);

        // position is the format argument of the progress string, e.g. a position of 40 fills in
        // 40.
        if (uploadingItem.inProgress)
            return activity.getString(R.string.uploadingProgress, entry.position);

        // Position 100 without the in-progress flag shows the processing text; anything else gets
        // the label from AppUtils.buildLocationLabel.
        if (entry.position == 100)
            return activity.getString(R.string.processing);

        return AppUtils.buildLocationLabel(activity, entry);
    }


    @Override
    public boolean isSelectable(FileEntry item) {
        // Positions -1 and 100 exclude an entry from selection; e.g. 0 or 40 can be selected.
        return item.position != -1 && item.position != 100;
    }


    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry entry) {
       // No dialog is shown here: the upload keyed by href is cancelled and the list is refreshed
       // from the completion callback.
       UploadQueue.cancelUpload(entry.href, () -> presenter.refresh());
    }


    @Override
    public void onItemClick(FileEntry item, FileRowHolder holder, int position) {
        // Only finished uploads open; failed, queued, in-progress and position-100 entries are
        // ignored.
        if (item.hasWarning || ((CacheEntry) item).queued || ((CacheEntry) item).inProgress || item.position == 100 )
            return;

        String path = item.getParentPath();

        FileEntry destination;
        // A cached folder is reused as the destination; otherwise a folder entry is built from the
        // path alone.
        if (FolderCache.hasFolder(path)) {
            destination = FolderCache.getFolder(path).root;
        } else {
            // The webdav root gets the drive's display name; other paths use their last segment,
            // URL-decoded below, e.g. /ServicesPortal/webdav/Docs/My%20Files gives My Files.
            String name = path.equals("/ServicesPortal/webdav")
                    ? activity.getString(R.string.fileBrowserNavigationCloudDrive) :
                    path.substring(path.lastIndexOf('/') + 1);

            FileEntry parentFolder = new FileEntry();
            parentFolder.isFolder = true;
            parentFolder.href = path;
            parentFolder.name = Uri.decode(name);
            destination = parentFolder;
        }

        activity.showController(new CloudDriveBrowserPage(activity, destination), true);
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
        // No items are added, and false is returned.
        return false;
    }

    @Override
    public void onMenuItemClick(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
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
    public void addRefreshCallback(ActionCallback callback) {
        BrowserModeDefaults.addRefreshCallback(this, callback);
    }

    @Override
    public void onItemLongClick(FileEntry item, FileRowHolder holder) {
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationUploads;
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.title_activity_upload_manager);
    }



    @Override
    public void bindView(FileRowHolder holder, FileEntry entry, int position) {
        // The row's position argument is compared: -1 hides the info button and reloads the list,
        // 100 only hides the button, and any other value shows it.
        boolean error = position == -1;

        holder.infoButton.setVisibility(error || position == 100 ? View.GONE : View.VISIBLE);

        //reload the list
        if (error)
            presenter.refresh();
    }

    @Override
    public void load(boolean refreshed, FileListFragment.ListCallback callback) {
            // The result goes to onGroups, and no error handler is passed.
            Task.fromCallable(()-> {
                // Leftover uploads are removed from the queue before the groups are read.
                UploadQueue.removeJunkUploads();

                ArrayList<FileListFragment.ItemGroup> groups = new ArrayList<>();
                // One list serves both groups; it is cleared after the in-progress group is copied
                // out.
                ArrayList<FileEntry> items = new ArrayList<>();

                //uploads in progress
                for (String key : UploadQueue.uploading)
                    items.add(UploadQueue.entries.get(key));


                // Empty groups are left out, so the result holds zero, one or two groups,
                // in-progress first.
                if (!items.isEmpty()) {
                    FileEntry[] data = items.toArray(new FileEntry[0]);

                    FileListFragment.ItemGroup group = new FileListFragment.ItemGroup(activity.getString(R.string.uploading), data);
                    groups.add(group);

                    items.clear();
                }

                //recent uploads
                for (String key : UploadQueue.recent)
                    items.add(UploadQueue.entries.get(key));

                if (!items.isEmpty()) {
                    FileEntry[] data = items.toArray(new FileEntry[0]);

                    FileListFragment.ItemGroup group = new FileListFragment.ItemGroup(activity.getString(R.string.recentUploads), data);
                    groups.add(group);
                }

                // No uploads give a zero-length array, which onGroups receives like any other
                // result; thumbnails then load only for the last group, the recent uploads when
                // present, otherwise the in-progress group.
                FileListFragment.ItemGroup[] output = groups.isEmpty() ? new FileListFragment.ItemGroup[0] : groups.toArray(new FileListFragment.ItemGroup[0]);

                //load thumbnails for the last group
                if (output.length > 0)
                    ThumbnailCache.loadItems(output[output.length - 1].items);

                return output;

            }).onResult(groups -> MainThread.post(() -> callback.onGroups(groups)));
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
    public boolean isRefreshEnabled() {
        // Pull to refresh is off; the list reloads through presenter.refresh after a cancel or
        // when a row is bound at position -1.
        return false;
    }

    @Override
    public int getEmptyIcon() {
        return R.drawable.uploads;
    }

    @Override
    public int getEmptyMessageId() {
        return R.string.noUploadsInProgress;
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
    public boolean isAvailableOffline(FileEntry item) {
        return false;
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
    public void setPresenter(FileListFragment presenter) {
        this.presenter = presenter;
    }


    @Override
    public int getMoreIcon() {
        // The close icon on each row's more button goes with showOptionsDialog, which cancels the
        // upload.
        return R.drawable.close;
    }

    @Override
    public int getFabIcon() {
        return BrowserModeDefaults.getFabIcon(this);
    }
}
