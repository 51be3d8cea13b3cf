package ui.browser.actions;

import android.view.Menu;
import android.view.MenuItem;

import app.browser.adapter.FileRowHolder;
import app.model.FileEntry;

/**
 * Implemented by BrowserMenuHandler, SearchMenuHandler and SelectionMenuHandler. Each one answers
 * menu, click, selection and empty-view questions for one mode.
 */
public interface MenuHandler {
    boolean onCreateMenu(Menu menu);
    void onBackPressed();
    CharSequence getTitle(FileEntry entry);
    void onItemClick(FileEntry entry, FileRowHolder holder);
    void onItemSelected(FileEntry entry, FileRowHolder holder, int position);
    void onOptionsItemSelected(MenuItem item);
    boolean isMultiSelect();
    boolean isSearchable();
    boolean canSort();
    int getIconRes();
    int getEmptyTextRes();
    boolean hasFab();
    boolean canSelect(FileEntry entry);
    boolean isSearchMode();
}
