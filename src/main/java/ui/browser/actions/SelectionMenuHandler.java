/*
 * Runs the multi-select mode. The selected list holds the chosen entries, and actions maps each
 * menu item id to an ActionState that counts how many selected entries pass or fail that action's
 * filter. onCreateMenu recounts from scratch, onItemClick adjusts the counts one entry at a time,
 * and updateMenu then shows each action only when its state reports all matching. Chosen actions
 * hand a snapshot of the selection to the activity and mostly end the mode through onBackPressed.
 */
package ui.browser.actions;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import app.browser.nav.BrowserModeDefaults;
import app.browser.pages.AbstractBrowserPage;
import app.browser.adapter.FileRowHolder;
import app.model.FileEntry;
import app.offline.OfflineCache;
import app.task.Task;
import app.task.VoidSupplier;
import app.toast.CustomToast;

import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.browser.activities.SelectFolderActivity;

import it.fastcloud.drive.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SelectionMenuHandler implements MenuHandler {
    public final FileBrowserActivity activity;
    public AbstractBrowserPage page;
    /**
     * Holds entries in the order they were chosen. Each entry here also has isSelected set, which
     * onItemClick uses to decide between adding and removing.
     */
    public ArrayList<FileEntry> selected;
    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, ActionState> actions;
    /**
     * Set by onCreateMenu and used by the updateMenu calls in onItemClick.
     */
    public Menu menu;

    public SelectionMenuHandler(AbstractBrowserPage page, FileEntry selectedItem) {
        selected = new ArrayList<>();
        actions = new HashMap<>();

        this.page = page;
        this.activity = page.activity;
        // Stays locked for the whole mode; onBackPressed unlocks it.
        activity.setDrawerIndicatorLocked(true);

        // Copy has no filter, so every selected entry matches it while logged in.
        actions.put(R.id.actionSelectCopy, new ActionState());
        actions.put(R.id.actionSelectDelete, new ActionState(DeletableFilter.INSTANCE));
        actions.put(R.id.actionSelectMove, new ActionState(MovableFilter.INSTANCE));
        actions.put(R.id.actionSelectLeaveShared, new ActionState(SharedFilter.INSTANCE));
        actions.put(R.id.actionSelectRestore, new ActionState(DeletedFilter.INSTANCE));
        actions.put(R.id.actionSelectAll, new AllSelectedState(this));
        actions.put(
                R.id.actionSelectOffline,
                new OfflineSelectionState(this, fileEntry ->
                        !fileEntry.isFolder &&
                        !OfflineCache.contains(fileEntry.href) &&
                        fileEntry.size < 104857600L));
        actions.put(
                R.id.actionSelectRemoveOffline,
                new RemoveOfflineState(this, OfflineFilter.INSTANCE));

        // A long-clicked entry starts the selection with one item, and null starts it empty. The
        // counts for that item come from onCreateMenu.
        if (selectedItem != null) {
            selected.add(selectedItem);
            selectedItem.isSelected = true;
        }
    }

    /**
     * Static accessor that AllSelectedState uses to reach the page.
     */
    public static AbstractBrowserPage getPage(SelectionMenuHandler handler) {
        return handler.page;
    }

    @Override
    public final boolean onCreateMenu(Menu menu) {
        this.menu = menu;
        activity.getMenuInflater().inflate(R.menu.select_menu, menu);
        // Counters are rebuilt from the whole list on every menu build. Select all fills selected
        // without touching the counters and relies on invalidateOptionsMenu to reach this recount.
        for (ActionState action : actions.values()) {
            action.matchCount = 0;
            action.mismatchCount = 0;
        }

        for (ActionState action : actions.values())
            for (FileEntry entry : selected)
                if (action.matches(entry))
                    action.matchCount += 1;
                else action.mismatchCount += 1;

        updateMenu(menu);
        updateTitle();
        return true;
    }

    public final void updateMenu(Menu menu) {
        // Every item starts hidden, so an empty selection leaves nothing visible.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(false);

        if (selected.isEmpty())
            return;

        // The loop below also covers actionSelectAll, so its final visibility comes from
        // AllSelectedState.isAllMatching and overrides this line.
        menu.findItem(R.id.actionSelectAll).setVisible(true);
        for (Map.Entry<Integer, ActionState> entry : actions.entrySet())
            menu.findItem(entry.getKey()).setVisible(entry.getValue().isAllMatching());
    }

    @Override
    public final void onItemLongClick(FileEntry entry, FileRowHolder holder) {
        // A long click toggles the entry like a tap; onItemClick does not use the position.
        onItemClick(entry, holder, -1);
    }

    @Override
    public CharSequence getDescription(FileEntry entry) {
        return BrowserModeDefaults.getDescription(page, entry);
    }

    @Override
    public final void onItemClick(FileEntry entry, FileRowHolder holder, int position) {
        if (!canSelect(entry))
            return;

        // The old isSelected value decides the direction. Removal undoes the counts the entry
        // added, and adding raises them.
        if (entry.isSelected) {
            selected.remove(entry);
            // Deselecting the last entry leaves selection mode instead of showing an empty menu.
            if (selected.isEmpty())
                onBackPressed();
            else {
                for (ActionState action : actions.values())
                    if (action.matches(entry))
                        action.matchCount -= 1;
                    else action.mismatchCount -= 1;
                updateTitle();
                updateMenu(menu);
            }
        } else {
            selected.add(entry);
            for (ActionState action : actions.values())
                if (action.matches(entry))
                    action.countMatch();
                else action.countMismatch();
            updateTitle();
            updateMenu(menu);
        }
        // The checkbox and the flag flip only after the bookkeeping above, which read the old
        // flag. Example: removing a selected entry unchecks its box and sets its flag to false.
        holder.selectBox.setChecked(!entry.isSelected);
        entry.isSelected = !entry.isSelected;
    }

    @Override
    public boolean canSelect(FileEntry entry) {
        return true;
    }

    @Override
    public boolean hasFab() {
        return MenuDefaults.hasFab(this);
    }

    @Override
    public final boolean isRefreshEnabled() {
        return false;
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
        return true;
    }

    @Override
    public final boolean showsFolderItems() {
        return true;
    }

    @Override
    public final boolean isSearchMode() {
        return false;
    }

    @Override
    public final void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSelectAll:
                // The list is rebuilt from page.items rather than added to, so entries chosen
                // earlier are not listed twice. The counters stay stale until
                // invalidateOptionsMenu leads to onCreateMenu.
                selected.clear();
                for (FileEntry entry : page.items) {
                    if (canSelect(entry)) {
                        selected.add(entry);
                        entry.isSelected = true;
                    }
                }
                activity.invalidateOptionsMenu();
                // Redraws the rows so their checkboxes show the new flags.
                page.loader.adapter.notifyDataSetChanged();
                break;
            case R.id.actionSelectCopy:
                startFolderPicker(R.string.copy);
                break;
            case R.id.actionSelectMove:
                startFolderPicker(R.string.move);
                break;
            case R.id.actionSelectDelete:
                // The selection is copied to an array, and onBackPressed is passed as the
                // completion callback.
                FileEntry[] copy = selected.toArray(new FileEntry[0]);
                activity.confirmDelete(copy, page.getPassphrase(), this::onBackPressed, null);
                break;
            case R.id.actionSelectRestore:
                FileEntry[] restore = selected.toArray(new FileEntry[0]);
                // Restore ends the mode at once without waiting for any result.
                activity.restoreItems(restore);
                onBackPressed();
                break;
            case R.id.actionSelectLeaveShared:
                FileEntry[] shares = selected.toArray(new FileEntry[0]);
                // After the shares are left, the mode ends and the list is reloaded.
                activity.confirmLeave(shares, () -> {
                    onBackPressed();
                    page.loader.refresh();
                });
                break;
            case R.id.actionSelectOffline:
                FileEntry[] files = selected.toArray(new FileEntry[0]);
                // The download starts, a toast reports it, and the mode ends without waiting.
                OfflineCache.download(activity, null, files);
                CustomToast.createFromResource(activity, R.string.downloading).show();
                onBackPressed();
                break;
            case R.id.actionSelectRemoveOffline:
                // The array is built inside the task, when it runs. thenRun ends the mode only
                // after removal; onBackPressed clears the flags but not the list.
                Task.create(
                        new VoidSupplier(() -> OfflineCache.removeOffline(selected.toArray(new FileEntry[0]))),
                        null,
                        false).thenRun(this::onBackPressed);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Undoes the constructor: unlocks the drawer, restores the folder name as the title and
        // clears the flag on each selected entry.
        activity.setDrawerIndicatorLocked(false);
        activity.setTitle(page.folder.name);
        for (FileEntry entry : selected) entry.isSelected = false;
        page.applyState(page.createNavigator());
    }

    public final void startFolderPicker(int titleRes) {
        try {
            JSONArray array = new JSONArray();
            // Each entry is sent as JSON, together with the count and the title resource. The
            // picker's answer returns to the activity under request code 11.
            for (FileEntry fileEntry : selected)
                array.put(fileEntry.toJson());

            Intent intent = new Intent(activity, SelectFolderActivity.class)
                    .putExtra("___", titleRes)
                    .putExtra("_", selected.size())
                    .putExtra("__", array.toString());
            activity.startActivityForResult(intent, 11);
            // Selection mode ends as soon as the picker is launched.
            onBackPressed();
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked rather than ignored.
            throw new RuntimeException(e);
        }
    }

    public final void updateTitle() {
        // Fills the current count into the template, so three selected entries give the template
        // with 3.
        activity.setTitle(
                activity.getString(R.string.selectedTitleTemplate, selected.size()));
    }

    public interface SelectionFilter {
        boolean test(FileEntry value);
    }

    /**
     * An inner class, so that matches can read the activity's login state. Subclasses such as
     * AllSelectedState are created through handler.super(...).
     */
    public class ActionState {
        public int matchCount = 0;
        public int mismatchCount = 0;
        public SelectionFilter filter;

        public ActionState() {
        }

        public ActionState(SelectionFilter filter) {
            this.filter = filter;
        }

        /**
         * Returns the count before incrementing; the callers ignore the return value.
         */
        public int countMatch() {
            return matchCount++;
        }

        public int countMismatch() {
            return mismatchCount++;
        }

        public boolean matches(FileEntry entry) {
            // While logged out every entry mismatches, so every state that relies on these counts
            // reports not all matching. With no filter, every entry matches while logged in.
            return activity.isLoggedIn() && (filter == null || filter.test(entry));
        }

        public boolean isAllMatching() {
            // Example: with 3 selected and 2 of them deleted, Restore has 2 matches and 1 mismatch
            // and stays hidden; Delete has 1 match and 2 mismatches.
            return matchCount > 0 && mismatchCount == 0;
        }
    }
}
