/*
 * Builds its selection, navigation and search handlers as inner classes bound to this page, and
 * always shows a header. Navigation and search both open child folders through childPage, so a
 * subclass that overrides only childPage changes the page kind for both paths. Listing uses a
 * request that carries only the folder's href.
 */
package app.browser.pages;

import com.melterio.browser.activities.FileBrowserActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;

import it.fastcloud.drive.R;

import app.browser.nav.BrowserMode;
import app.model.FileEntry;
import app.download.ApiClient;
import app.util.AppUtils;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

/**
 * Lists the shared-with-me container: the folders other users share with this account. Its folders open as pages of the same kind, and the file menu opens for the SharedWithMe location.
 */
public class SharedWithMePage extends AbstractBrowserPage {

    public SharedWithMePage(FileBrowserActivity activity, FileEntry e) {
        super(activity, e);
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationSharedWithMe;
    }

    @Override
    public SelectionMenuHandler createSelectionHandler(FileEntry e) {
        return new SharedWithMeSelectionHandler(e);
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new SharedWithMeNavigator();
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new SharedWithMeSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean refresh) {
        // The refresh flag is ignored. With offset 0 and no query or mode, ApiClient.fetch treats
        // this as a cacheable first page, so it can be served from FolderCache when offline.
        return new ApiClient.SortPreferences(folder.href);
    }

    @Override
    public boolean showsDrawerIndicator() {
        // The container itself is the page's root.
        return folder.href.equals(AppUtils.sharedWithMeHref);
    }

    public class SharedWithMeSelectionHandler extends SelectionMenuHandler {
        public SharedWithMeSelectionHandler(FileEntry e) {
            super(SharedWithMePage.this, e);
        }
    }

    public class SharedWithMeNavigator extends BrowserMenuHandler {

        public SharedWithMeNavigator() {
            // The outer page serves both as the mode and, through its activity, as the host of the
            // menu handler.
            super(SharedWithMePage.this, SharedWithMePage.this.activity);
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            // Delegating to childPage lets a subclass such as UsersPage decide the kind of page a
            // tapped folder opens.
            return childPage(e);
        }
    }

    public class SharedWithMeSearchLocation extends SearchMenuHandler {

        public SharedWithMeSearchLocation() {
            super(SharedWithMePage.this);
        }

        @Override
        public int getScopeTitleRes() {
            return R.string.searchLocationCloudDrive;
        }

        @Override
        public String getSearchPath() {
            // The search path is the same fixed path whatever folder this page shows.
            return "/ServicesPortal/webdav";
        }

        @Override
        public BrowserMode getChildModel(FileEntry e) {
            // Search results open through the same childPage as navigation, so both give pages of
            // the same kind.
            return childPage(e);
        }
    }

    /** A folder of this page opens as a page of the same kind. */
    protected AbstractBrowserPage childPage(FileEntry e) {
        return new SharedWithMePage(activity, e);
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        new FileActionMenu(activity, e, FileActionMenu.Location.SharedWithMe)
                .show();
    }
}
