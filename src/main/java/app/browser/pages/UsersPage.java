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
 * Lists the users container: the other users' folders this account may browse. Its folders open as pages of the same kind, and the file menu opens for the Users location.
 */
public class UsersPage extends AbstractBrowserPage {

    public UsersPage(FileBrowserActivity activity, FileEntry e) {
        super(activity, e);
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationUsers;
    }

    @Override
    public SelectionMenuHandler createItemHolder(FileEntry e) {
        return new UsersItemHolder(e);
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new UsersPageFactory();
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new UsersSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean b) {
        return new ApiClient.SortPreferences(folder.href);
    }

    @Override
    public boolean isVisibleInNavigation() {
        // The container itself is the page's root.
        return folder.href.equals(AppUtils.usersHref);
    }

    public class UsersItemHolder extends SelectionMenuHandler {
        public UsersItemHolder(FileEntry e) {
            super(UsersPage.this, e);
        }
    }

    public class UsersPageFactory extends BrowserMenuHandler {

        public UsersPageFactory() {
            super(UsersPage.this, UsersPage.this.activity);
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            return new UsersPage(UsersPage.this.activity, e);
        }
    }

    public class UsersSearchLocation extends SearchMenuHandler {

        public UsersSearchLocation() {
            super(UsersPage.this);
        }

        @Override
        public int getScopeTitleRes() {
            return R.string.searchLocationCloudDrive;
        }

        @Override
        public String getSearchPath() {
            return "/ServicesPortal/webdav";
        }

        @Override
        public BrowserMode getChildModel(FileEntry e) {
            return new UsersPage(UsersPage.this.activity, e);
        }
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        new FileActionMenu(activity, e, FileActionMenu.Location.Users)
                .show();
    }
}
