/*
 * Callbacks that a browser mode answers: building and handling its options menu, clicks, back, and
 * what the list shows. BrowserMenuHandler, SearchMenuHandler and SelectionMenuHandler implement it
 * for browsing, search and selection.
 */
package ui.browser.actions;

import android.view.Menu;
import android.view.MenuItem;

import app.browser.adapter.FileRowHolder;
import app.model.FileEntry;

public interface MenuHandler {
    boolean onCreateMenu(Menu menu);
    void onBackPressed();
    CharSequence getDescription(FileEntry entry);
    void onItemLongClick(FileEntry entry, FileRowHolder holder);
    void onItemClick(FileEntry entry, FileRowHolder holder, int position);
    void onOptionsItemSelected(MenuItem item);
    boolean isRefreshEnabled();
    boolean isSelectionMode();
    boolean showsFolderItems();
    int getEmptyIconRes();
    int getEmptyTextRes();
    boolean hasFab();
    boolean canSelect(FileEntry entry);
    boolean isSearchMode();
}
