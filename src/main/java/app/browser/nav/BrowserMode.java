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

    void onFabClick(View view);

    void loadMore(FileListFragment.ListCallback listener);

    void clearRefreshCallbacks();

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

    void addRefreshCallback(ActionCallback callback);

    void onItemLongClick(FileEntry item, FileRowHolder holder);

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

    boolean isAvailableOffline(FileEntry item);

    boolean isOpenable(FileEntry item);

    boolean isShareable(FileEntry item);

    //ui (labels etc..)

    CharSequence getDescription(FileEntry item);

    CharSequence getStatusText(FileEntry item);

    public boolean shouldShowHeader() ;

    int getFabIcon();

    int getEmptyMessageId();

    String getPassphrase();

    int getMoreIcon();

    String getSubtitle();

    String getTitle();

    boolean isSelectionMode();

    /**
     * Id of the matching navigation menu item, or -1 for a mode that has none.
     */
    int getNavigationId();

    boolean hasFab();

    /**
     * Whether pull to refresh is on and the list shows its spinner while loading.
     */
    boolean isRefreshEnabled();

    boolean showsDrawerIndicator();

    FileListFragment getPresenter();

    int getEmptyIcon();

    /**
     * Hook a mode can call to ask for a refresh.
     */
    public interface ActionCallback {
        void onRefresh();
    }
}
