/*
 * Handles the plain folder view. It builds the options menu from the folder's permissions, opens
 * folders or previews files on click, and moves the page into the selection or search state
 * through page.applyState. Subclasses supply getChildModel, which gives the page shown when a
 * folder entry is tapped. Entries cannot be selected in this mode, and refresh is always enabled.
 * Toggling deleted files writes the same preference that onCreateMenu reads, so the checked state
 * survives menu rebuilds.
 */
package ui.browser.actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import app.browser.nav.BrowserModeDefaults;
import app.browser.pages.AbstractBrowserPage;
import app.browser.adapter.FileRowHolder;
import app.download.ApiClient;
import app.filecache.FolderCache;
import app.model.ActionsAllowed;
import app.model.FileEntry;
import app.preview.FileOpener;
import app.toast.CustomToast;

import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.previousVersions.VersionsActivity;

import it.fastcloud.drive.R;

import org.json.JSONException;

import storage.Preferences;

public abstract class BrowserMenuHandler implements MenuHandler {
    public final AbstractBrowserPage page;
    public final FileBrowserActivity activity;

    public BrowserMenuHandler(AbstractBrowserPage page, FileBrowserActivity activity) {
        this.page = page;
        this.activity = activity;
    }

    /**
     * Builds the page that onItemClick passes to activity.showController when a folder entry is
     * tapped.
     */
    public abstract AbstractBrowserPage getChildModel(FileEntry folder);

    @Override
    public boolean onCreateMenu(Menu menu) {
        // Returning false while logged out leaves the screen with no options menu.
        if (!activity.isLoggedIn())
            return false;

        activity.getMenuInflater().inflate(R.menu.browser_menu, menu);

        SharedPreferences prefs = Preferences.instance;
        final boolean showDeleted = prefs.getBoolean("___________", false);

        MenuItem deletedItem = menu.findItem(R.id.actionShowDeleted);
        // A folder with null actionsAllowed hides the deleted-files toggle, the leave-share item
        // and the versions item.
        ActionsAllowed permissions = page.folder.actionsAllowed;
        if (permissions != null && permissions.allowShowDeleted) {
            deletedItem.setChecked(showDeleted);
            deletedItem.setIcon(
                    showDeleted ? R.drawable.hide_deleted_white : R.drawable.menu_show_deleted);
        } else deletedItem.setVisible(false);

        MenuItem leaveShared = menu.findItem(R.id.actionLeaveShared);
        leaveShared.setVisible(permissions != null && permissions.leaveShare);

        MenuItem versions = menu.findItem(R.id.actionVersions);
        versions.setVisible(permissions != null && permissions.versioning);

        return true;
    }

    @Override
    public CharSequence getDescription(FileEntry entry) {
        return BrowserModeDefaults.getDescription(page, entry);
    }

    @Override
    public void onBackPressed() {
        // With one or no entries on the back stack there is nothing to pop, so the activity
        // closes.
        if (activity.getSupportFragmentManager().getBackStackEntryCount() <= 1)
            activity.finish();
        else activity.goBackDefault();
    }

    @Override
    public void onItemLongClick(FileEntry entry, FileRowHolder holder) {
        // Applies the state the page builds for this entry. Opening the entry happens in
        // onItemClick.
        page.applyState(page.createSelectionHandler(entry));
    }

    @Override
    public final boolean canSelect(FileEntry entry) {
        return false;
    }

    @Override
    public boolean hasFab() {
        ActionsAllowed actions = page.folder.actionsAllowed;
        // The floating button shows when the folder allows creating either a folder or a file;
        // null permissions hide it.
        return actions != null && (actions.createFolder || actions.createFile);
    }

    @Override
    public void onItemClick(FileEntry entry, FileRowHolder holder, int position) {
        // Files open in the preview, which is given page.items and the tapped position within that
        // array.
        if (entry.isFolder)
            activity.showController(getChildModel(entry), true);
        else FileOpener.openPreview(
                activity,
                entry,
                position,
                page.items,
                page.getPassphrase(),
                allowsSelection());
    }

    @Override
    public final boolean isRefreshEnabled() {
        return true;
    }

    /**
     * Passed to the file preview as its last argument; subclasses may override it to return false.
     */
    public boolean allowsSelection() {
        return true;
    }

    @Override
    public final void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSort:
                // Passing page.loader::refresh as the callback reloads the list after a sort
                // choice.
                activity.showSortDialog(page.loader::refresh);
                break;

            case R.id.actionShowDeleted:
                // The new state is the inverse of the current check. For example, an unchecked
                // item gives show = true and the hide icon.
                boolean show = !item.isChecked();

                item.setChecked(show);
                item.setIcon(
                        show ? R.drawable.hide_deleted_white : R.drawable.menu_show_deleted);

                SharedPreferences prefs = Preferences.instance;
                prefs.edit().putBoolean("___________", show).apply();

                // The static flag and the cleared folder cache are set before loadItems(true, ...)
                // runs, so the reload does not reuse listings cached under the old setting. The
                // toast is passed as the load callback.
                ApiClient.SortPreferences.showDeleted = show;
                FolderCache.folders.clear();

                page.loader.loadItems(true, () ->
                        CustomToast.createFromResource(
                                activity,
                                show
                                ? R.string.deletedFilesShown
                                : R.string.deletedFilesHidden).show());
                break;

            case R.id.actionSearch:
                page.applyState(page.createSearchLocation());
                break;

            case R.id.actionVersions:
                try {
                    // The folder goes as JSON text together with the passphrase. Request code 13
                    // tags the result that comes back to the activity.
                    Intent intent = new Intent(activity, VersionsActivity.class)
                            .putExtra("_", page.folder.toJson().toString())
                            .putExtra("_____", page.getPassphrase());
                    activity.startActivityForResult(intent, 13);
                } catch (JSONException e) {
                    // A JSON failure is rethrown unchecked rather than ignored.
                    throw new RuntimeException(e);
                }
                break;

            case R.id.actionLeaveShared:
                // Leaves the share for the current folder itself; the completion callback then
                // steps back out through onBackPressed.
                activity.confirmLeave(new FileEntry[]{page.folder}, this::onBackPressed);
                break;

            default:
                break;
        }
    }

    @Override
    public int getEmptyIconRes() {
        return MenuDefaults.getEmptyIcon(this);
    }

    @Override
    public int getEmptyTextRes() {
        return MenuDefaults.getEmptyText(this);
    }

    @Override
    public boolean isSelectionMode() {
        // MenuDefaults.isSelectionMode returns false, so this always returns false.
        return MenuDefaults.isSelectionMode(this);
    }

    @Override
    public final boolean showsFolderItems() {
        return true;
    }

    @Override
    public final boolean isSearchMode() {
        return false;
    }
}
