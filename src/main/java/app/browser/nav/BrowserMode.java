package app.browser.nav;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.filelist.FileListFragment;
import app.model.FileEntry;

/**
 * One implementation per list screen. The list fragment asks it for data, labels, menus and click
 * handling.
 */
public interface BrowserMode {
    //handlers

    /**
     * Loads the items
     *
     * @param refresh  refresh requested or not
     * @param listener receives the loaded items
     */
    void load(boolean refresh, FileListFragment.ListCallback listener);

    /**
     * Up navigation
     */
    void navigateUp();

    /**
     * Implementations use the presenter for refreshes and context, so it must be set before
     * loading or asking for status text.
     */
    void setPresenter(FileListFragment presenter);

    void onViewAttached(View view);

    void onSetup(FileListFragment.ListCallback listener);

    void onReload();

    /**
     * Displays the options dialog for an item
     */
    void showOptionsDialog(BrowserAdapter adapter, FileEntry entry);

    /**
     * Emitted for row binding
     * @param holder
     * @param entry
     * @param position
     */
    void bindView(FileRowHolder holder, FileEntry entry, int position);

    void setRefreshCallback(ActionCallback callback);

    void onItemBound(FileEntry item, FileRowHolder holder);

    /**
     * handles item clicks
     * @param item
     * @param holder
     */
    void onItemClick(FileEntry item, FileRowHolder holder, int position);

    boolean addMenuItems(Menu menu);

    void onMenuItemClick(MenuItem item);

    // item settings

    boolean isSelectable(FileEntry item);

    boolean isEditable(FileEntry item);

    boolean isOpenable(FileEntry item);

    boolean isShareable(FileEntry item);

    //ui (labels etc..)

    CharSequence getDescription(FileEntry item);

    CharSequence getStatusText(FileEntry item);

    public boolean shouldShowHeader() ;

    int getActionIcon();

    int getEmptyMessageId();

    String getFilterText();

    int getMoreIcon();

    String getDescriptionText();

    String getTitle();

    boolean hasOverflow();

    /**
     * Id of the matching navigation menu item, or -1 for a mode that has none.
     */
    int getNavigationId();

    boolean isRefreshing();

    /**
     * True only until the mode's first load, where the mode tracks it.
     */
    boolean isInitialLoad();

    boolean isVisibleInNavigation();

    FileListFragment getPresenter();

    int getEmptyIcon();

    /**
     * Hook a mode can call to ask for a refresh.
     */
    public interface ActionCallback {
        void onRefresh();
    }
}
