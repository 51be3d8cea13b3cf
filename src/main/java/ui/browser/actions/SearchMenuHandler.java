/*
 * Runs the browser's search mode. The options menu holds an always-expanded SearchView along with
 * scope, sort, deleted-files and voice items, and a submitted query starts a remote search through
 * ApiClient.startSearch. Each search gets its own UploadTask, kept in searchTask so that
 * collapsing the view can cancel it; delivered items are stored in results for previews. The
 * query, scope and pending flags live in fields, so they survive menu rebuilds. Collapsing the
 * view puts the page's items back and returns the page to its navigator state.
 */
package ui.browser.actions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;

import app.browser.nav.BrowserMode;
import app.browser.pages.AbstractBrowserPage;
import app.browser.adapter.FileRowHolder;
import app.download.ApiClient;
import app.filecache.FolderCache;
import app.filelist.FileListFragment;
import app.filelist.SearchCallback;
import app.model.FileEntry;
import app.preview.FileOpener;
import app.toast.CustomToast;
import app.util.AppUtils;

import com.melterio.browser.activities.FileBrowserActivity;

import it.fastcloud.drive.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import storage.Preferences;

public abstract class SearchMenuHandler implements MenuHandler {
    public final FileBrowserActivity activity;
    public final FileListFragment fileList;
    public AbstractBrowserPage page;
    /**
     * True when searches start from getSearchPath() rather than from the current folder.
     */
    public boolean searchEverywhere;
    /**
     * The latest search's task. It is null before the first search and after the latest search
     * delivers its callback.
     */
    public ApiClient.UploadTask searchTask;
    /**
     * The last delivered items; onItemClick previews from this array, not from page.items.
     */
    public FileEntry[] results;
    public SearchView searchView;
    public String query = "";
    /**
     * Cleared after the first onCreateMenu, so later rebuilds expand the search view without
     * giving it focus.
     */
    public boolean firstMenu = true;
    /**
     * Set by every text change and cleared when a search starts, so a submit searches only if the
     * text changed since the last search.
     */
    public boolean searchPending = false;

    public abstract String getSearchPath();

    public abstract BrowserMode getChildModel(FileEntry folder);

    public abstract int getScopeTitleRes();

    public String getScopeName() {
        return "Personal";
    }

    public SearchMenuHandler(AbstractBrowserPage page) {
        this.page = page;
        // True when the current folder's href occurs within the search root path; in that case the
        // search already covers the whole scope.
        this.searchEverywhere = getSearchPath().contains(page.folder.href);
        this.activity = page.activity;
        this.fileList = page.loader;
        // Shows the empty search view straight away, before any search has run.
        fileList.showEmptySearchState();
    }

    @Override
    public boolean onCreateMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem deletedItem = menu.findItem(R.id.actionShowDeleted);
        SharedPreferences prefs = Preferences.instance;
        // Reads the deleted-files preference shared with BrowserMenuHandler, so the toggle shows
        // the current setting.
        boolean showDeleted = prefs.getBoolean("___________", false);
        deletedItem.setChecked(showDeleted);
        deletedItem.setIcon(
                showDeleted ? R.drawable.hide_deleted_white : R.drawable.menu_show_deleted);

        MenuItem searchEverywhere = menu.findItem(R.id.actionSearchEverywhere);
        // The title is the "search in" string followed by the subclass's scope title, joined by a
        // space.
        String scopeTitle = String.format(
                "%s %s",
                activity.getString(R.string.searchIn),
                activity.getString(getScopeTitleRes()));
        searchEverywhere.setTitle(scopeTitle);
        // When searches already start from the root, the scope item is checked and disabled, so it
        // cannot be toggled.
        if (this.searchEverywhere) {
            searchEverywhere.setEnabled(false);
            searchEverywhere.setChecked(true);
        }

        MenuItem searchItem = menu.findItem(R.id.actionSearch);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // If no text has changed since the last search, submitting does nothing.
                if (searchPending) {
                    query = text;
                    runSearch();
                    searchPending = false;
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling, and no
                // search runs per keystroke. Changed text makes the next submit run a search.
                searchPending = true;
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
                // Cancel a running search before restoring the folder contents
                if (searchTask != null) {
                    searchTask.cancelled = true;
                    fileList.setSearchAnimationVisible(false);
                }
                // Puts the page's own items back into the adapter, then hands control back to the
                // navigator state.
                FileEntry[] items = page.items;

                fileList.adapter.setItems(items);
                page.applyState(page.createNavigator());
                // An empty folder gets the normal empty state rather than the search one.
                if (items.length > 0)
                    fileList.hideEmptyView();
                else fileList.showEmptyState();
                return true;
            }
        });
        // The search view is expanded on every menu build, so search mode always shows the field.
        searchItem.expandActionView();
        // Only the first build lets the field keep focus; rebuilds clear focus so the field does
        // not take it again.
        if (!firstMenu) {
            searchView.setFocusable(false);
            searchView.clearFocus();
        }
        firstMenu = false;

        // Restores the last query text without submitting it, because the second argument is
        // false.
        searchView.setQuery(query, false);

        return true;
    }

    @Override
    public final void onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionSearchEverywhere:
                // Flipping the scope reruns the current query in the new scope. With an empty
                // query only the checkmark changes.
                searchEverywhere = !searchEverywhere;
                item.setChecked(searchEverywhere);

                if (query.isEmpty())
                    return;
                break;
            case R.id.actionSort:
                // The sort dialog calls runSearch as its callback, so the search runs again after
                // the sort choice.
                activity.showSortDialog(this::runSearch);
                return;
            case R.id.actionShowDeleted:
                boolean show = !item.isChecked();

                item.setChecked(show);
                item.setIcon(
                        show ? R.drawable.hide_deleted_white : R.drawable.menu_show_deleted);

                SharedPreferences prefs = Preferences.instance;
                prefs.edit().putBoolean("___________", show).apply();

                // Clears cached folder listings as BrowserMenuHandler does. A non-empty query then
                // reaches runSearch, so the search runs again under the new setting.
                FolderCache.folders.clear();
                int resID =
                        show ? R.string.action_show_deleted : R.string.action_hide_deleted;
                CustomToast.createFromResource(activity, resID).show();

                if (query.isEmpty())
                    return;
                break;
            case R.id.audioSearch:
                // Starts free-form speech recognition in US English with request code 22. The
                // result goes back to the activity, and no search runs here.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(
                        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toLanguageTag());
                activity.startActivityForResult(intent, 22);
                return;
            default:
                return;
        }

        // Reached only through a break: a scope change or a deleted-files toggle while the query
        // is non-empty.
        runSearch();
    }

    public void runSearch() {
        // Starts from the root path when searchEverywhere is set, otherwise from the current
        // folder. The depth is set to "Infinity" and the scope comes from getScopeName.
        String path = searchEverywhere ? getSearchPath() : page.folder.href;
        ApiClient.SortPreferences prefs = new ApiClient.SortPreferences(path);
        prefs.query = query;
        prefs.depth = "Infinity";
        prefs.scope = getScopeName();

        // Because the flag is cleared here, resubmitting unchanged text will not repeat this
        // search.
        searchPending = false;

        FileListFragment fileList = page.loader;
        // A new task for each call lets the callback tell whether its own search was cancelled.
        ApiClient.UploadTask task = new ApiClient.UploadTask();
        FileListFragment.ResultCallback callback = items -> {
            // Each search checks its own task; a newer search keeps the field.
            if (task.cancelled)
                return;

            if (searchTask == task)
                searchTask = null;

            if (items != null) {
                // When items is null, nothing is stored and the history is left unchanged.
                results = items;
                // Remember the query in the search history
                SharedPreferences preferences = Preferences.instance;
                // The returned set is copied before adding, because Android forbids modifying the
                // instance returned by getStringSet. Being a set, it gains no duplicate when a
                // query repeats. The query field is read when the callback runs, not when the
                // search started.
                Set<String> history =
                        new HashSet<>(preferences.getStringSet("________________", new HashSet<>()));
                history.add(query);
                preferences.edit().putStringSet("________________", history).apply();
            }
        };

        SearchCallback handler =
                new SearchCallback(fileList, fileList.activity, task, callback);
        ApiClient.startSearch(prefs, handler);
        // Stored after startSearch, so onMenuItemActionCollapse can cancel this search.
        searchTask = task;
    }

    @Override
    public final void onItemClick(FileEntry entry, FileRowHolder holder, int position) {
        // Previews receive the search results as their list, and the tapped position refers to
        // that array.
        if (entry.isFolder)
            activity.showController(getChildModel(entry), true);
        else FileOpener.openPreview(
                activity,
                entry,
                position,
                results,
                page.getPassphrase(),
                allowsSelection());
    }

    public boolean allowsSelection() {
        return true;
    }

    @Override
    public CharSequence getDescription(FileEntry entry) {
        // Results can come from different folders, so each row is described by its location.
        return AppUtils.buildLocationLabel(activity, entry);
    }

    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onItemLongClick(FileEntry entry, FileRowHolder holder) {
    }

    @Override
    public final boolean isRefreshEnabled() {
        return false;
    }

    @Override
    public boolean isSelectionMode() {
        return MenuDefaults.isSelectionMode(this);
    }

    @Override
    public final boolean showsFolderItems() {
        return false;
    }

    @Override
    public final int getEmptyIconRes() {
        return R.drawable.search;
    }

    @Override
    public final int getEmptyTextRes() {
        // The empty text depends on whether the search starts from the root or only from the
        // current folder.
        return searchEverywhere
               ? R.string.searchEmptyResultsCloudDrive
               : R.string.searchEmptyResultsCurrentFolder;
    }

    @Override
    public final boolean isSearchMode() {
        return true;
    }

    @Override
    public boolean hasFab() {
        return MenuDefaults.hasFab(this);
    }

    @Override
    public final boolean canSelect(FileEntry entry) {
        return false;
    }
}
