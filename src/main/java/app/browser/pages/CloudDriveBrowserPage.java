/*
 * Cloud drive page that browses the webdav tree from its root. At the root the FAB only creates
 * folders; deeper down it opens the create sheet, which also offers uploads. Only entries whose
 * scope marks them as user folders can be selected or shared, and a long press on one switches the
 * page into a selection handler. Opening a folder picks the child page type from the entry's
 * scope, so shared and users containers open as their own page types.
 */
package app.browser.pages;

import android.view.View;

import com.melterio.browser.activities.FileBrowserActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;

import it.fastcloud.drive.R;

import app.browser.nav.BrowserMode;
import app.model.FileEntry;
import app.download.ApiClient;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

public class CloudDriveBrowserPage extends AbstractBrowserPage {

    public CloudDriveBrowserPage(FileBrowserActivity activity) {
        super(activity, cloudDriveFolder(activity));
    }

    public CloudDriveBrowserPage(FileBrowserActivity activity, FileEntry e) {
        super(activity, e);
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationCloudDrive;
    }

    @Override
    public SelectionMenuHandler createSelectionHandler(FileEntry e) {
        return new CloudDriveSelectionHandler(e);
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new CloudDriveNavigator();
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new CloudDriveSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean refresh) {
        ApiClient.SortPreferences request = new ApiClient.SortPreferences(folder.href);
        // rootOnly follows the refresh flag passed to load; loadMore always passes false.
        request.rootOnly = refresh;
        return request;
    }

    @Override
    public boolean isShareable(FileEntry e) {
        // Both conditions are required: the entry must not be selectable under the current
        // handler, and it must be a user folder.
        return !actions.canSelect(e) && isUserFolder(e);
    }

    public final boolean isUserFolder(FileEntry e) {
        // A case-insensitive match on two scopes. A null scope gives false, because
        // equalsIgnoreCase(null) returns false.
        return "Personal".equalsIgnoreCase(e.scope) || "InsideCloudFolder".equalsIgnoreCase(e.scope);
    }

    @Override
    public void onFabClick(View view) {
        String href = folder.href;
        // At the drive root only a new folder can be made. Inside any other folder the full create
        // sheet is shown.
        if ("/ServicesPortal/webdav".equals(href)) {
            activity.showNewFolderDialog(href);
        } else {
            showCreateMenu();
        }
    }

    @Override
    public boolean showsDrawerIndicator() {
        return "/ServicesPortal/webdav".equals(folder.href);
    }

    private static FileEntry cloudDriveFolder(FileBrowserActivity context) {
        FileEntry e = new FileEntry();
        e.href = "/ServicesPortal/webdav";
        e.name = context.getString(R.string.fileBrowserNavigationCloudDrive);
        return e;
    }

    public class CloudDriveSelectionHandler extends SelectionMenuHandler {

        public CloudDriveSelectionHandler(FileEntry e) {
            super(CloudDriveBrowserPage.this, e);
        }

        @Override
        public boolean canSelect(FileEntry e) {
            // Limits selection to user folders, so shared or users containers in the same list
            // cannot join a selection.
            return CloudDriveBrowserPage.this.isUserFolder(e);
        }
    }

    public class CloudDriveNavigator extends BrowserMenuHandler {

        public CloudDriveNavigator() {
            super(CloudDriveBrowserPage.this, CloudDriveBrowserPage.this.activity);
        }

        @Override
        public void onItemLongClick(FileEntry e, FileRowHolder holder) {
            // A long press on a user folder switches the page into selection. Other long presses
            // are ignored here.
            if (CloudDriveBrowserPage.this.isUserFolder(e)) {
                page.applyState(page.createSelectionHandler(e));
            }
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            // A switch on a String throws NullPointerException when the value is null, so every
            // entry opened here needs a scope.
            switch (e.scope) {
                case "SharedContainer":
                    return new SharedWithMePage(CloudDriveBrowserPage.this.activity, e);
                case "UsersContainer":
                    return new UsersPage(CloudDriveBrowserPage.this.activity, e);
                default:
                    // Any other scope, including Personal and InsideCloudFolder, stays a cloud
                    // drive page.
                    return new CloudDriveBrowserPage(CloudDriveBrowserPage.this.activity, e);
            }
        }
    }

    public class CloudDriveSearchLocation extends SearchMenuHandler {

        public CloudDriveSearchLocation() {
            super(CloudDriveBrowserPage.this);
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
            // Search hits always open as cloud drive pages, whatever their scope.
            return new CloudDriveBrowserPage(CloudDriveBrowserPage.this.activity, e);
        }
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        FileActionMenu actionMenu = new FileActionMenu(activity, e, FileActionMenu.Location.CloudDrive);
        // The open-container action is offered only while the current handler is in search mode.
        actionMenu.showOpenContainer = actions.isSearchMode();
        actionMenu.show();
        // Attached after show. It still fires when the dialog later closes and rebinds the rows.
        actionMenu.setOnDismissListener(new DismissListener(adapter));
    }
}
