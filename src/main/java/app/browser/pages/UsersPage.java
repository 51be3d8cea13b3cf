package app.browser.pages;

import com.melterio.browser.activities.FileBrowserActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;

import it.fastcloud.drive.R;

import app.model.FileEntry;
import app.util.AppUtils;

/**
 * Lists the users container: the other users' folders this account may browse. It is listed, searched and opened as
 * the shared-with-me container is; its folders open as pages of the same kind, and the file menu opens for the Users
 * location.
 */
public class UsersPage extends SharedWithMePage {

    public UsersPage(FileBrowserActivity activity, FileEntry e) {
        super(activity, e);
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationUsers;
    }

    @Override
    public boolean showsDrawerIndicator() {
        // The container itself is the page's root.
        return folder.href.equals(AppUtils.usersHref);
    }

    @Override
    protected AbstractBrowserPage childPage(FileEntry e) {
        return new UsersPage(activity, e);
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        new FileActionMenu(activity, e, FileActionMenu.Location.Users)
                .show();
    }
}
