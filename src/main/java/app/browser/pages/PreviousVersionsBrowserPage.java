/*
 * Previous-versions page that browses a snapshot tree under rootPath. Each child page is built
 * from the same rootPath, title and locationName, plus the child's path relative to rootPath.
 * Selection is switched off in both the navigator and the search handler, long presses are
 * ignored, and the versions menu action is hidden. The FAB is always offered and launches
 * VersionsActivity for the current folder, and the subtitle shows the title passed in.
 */
package app.browser.pages;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.previousVersions.VersionsActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;

import it.fastcloud.drive.R;

import app.browser.nav.BrowserMode;
import app.model.FileEntry;
import app.download.ApiClient;
import text.TextBuilders;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

import org.json.JSONException;

public final class PreviousVersionsBrowserPage extends AbstractBrowserPage {
    /**
     * These three values are copied unchanged into every child page, so the whole tree shares
     * them.
     */
    public final String title;
    public final String rootPath;
    public final String locationName;

    public PreviousVersionsBrowserPage(FileBrowserActivity activity, String rootPath, String relPath, String title, String locationName) {
        // super runs createNavigator before these fields are set, so VersionsNavigator may read
        // them only when called, never in its constructor.
        super(activity, versionFolder(rootPath, relPath, locationName));
        this.title = title;
        this.rootPath = rootPath;
        this.locationName = locationName;
    }

    public class VersionsSearchLocation extends SearchMenuHandler {

        public VersionsSearchLocation() {
            super(PreviousVersionsBrowserPage.this);
        }

        @Override
        public boolean allowsSelection() {
            return false;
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
            PreviousVersionsBrowserPage page = PreviousVersionsBrowserPage.this;
            // relPath is the hit's href with rootPath's length cut off the front, so every href
            // opened here must start with rootPath.
            return new PreviousVersionsBrowserPage(page.activity, page.rootPath, e.href.substring(page.rootPath.length()), page.title, page.locationName);
        }
    }

    private static FileEntry versionFolder(String rootPath, String relPath, String locationName) {
        FileEntry e = new FileEntry();
        String folderName;
        // For the tree's top folder the name comes from rootPath. After a fixed number of leading
        // characters are cut, the name is the text up to the next slash, and one more leading
        // segment is skipped when locationName is Backup. For example, the remainder "dev/snap/x"
        // gives "dev", or "snap" for Backup.
        if (relPath.isEmpty()) {
            String suffix = rootPath.substring(23);
            if ("Backup".equalsIgnoreCase(locationName)) {
                int i = suffix.indexOf('/') + 1;
                suffix = suffix.substring(i);
            }
            int j = suffix.indexOf('/');
            // rootPath needs a slash after that name, because indexOf returning -1 makes substring
            // throw.
            folderName = suffix.substring(0, j);
        } else {
            // Deeper folders use the last segment of relPath. For example, "/a/b" gives "b", and a
            // relPath without slashes gives itself because k becomes 0.
            int k = relPath.lastIndexOf('/') + 1;
            folderName = relPath.substring(k);
        }
        e.href = TextBuilders.concat(rootPath, relPath);
        // Names are percent-decoded for display, so "My%20Files" becomes "My Files".
        e.name = Uri.decode(folderName);
        e.isFolder = true;
        return e;
    }

    @Override
    public int getNavigationId() {
        return -1;
    }

    @Override
    public boolean showsDrawerIndicator() {
        return false;
    }

    @Override
    public SelectionMenuHandler createSelectionHandler(FileEntry e) {
        // No selection handler here. Both handlers report allowsSelection false.
        return null;
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new VersionsNavigator();
    }

    @Override
    public boolean shouldShowHeader() {
        return false;
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new VersionsSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean refresh) {
        ApiClient.SortPreferences request = new ApiClient.SortPreferences(folder.href);
        // Every request in the tree uses the locationName given to the top page as its scope.
        request.scope = locationName;
        return request;
    }

    @Override
    public void onFabClick(View view) {
        try {
            Intent intent = new Intent(activity, VersionsActivity.class)
                    .putExtra("_", folder.toJson().toString());
            getPassphrase();
            activity.startActivityForResult(intent.putExtra("_____", (String) null), 13);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public class VersionsNavigator extends BrowserMenuHandler {

        public VersionsNavigator() {
            super(PreviousVersionsBrowserPage.this, PreviousVersionsBrowserPage.this.activity);
        }

        @Override
        public boolean onCreateMenu(Menu menu) {
            // The versions action is hidden only when the base handler built the menu; otherwise
            // false is passed through.
            if (super.onCreateMenu(menu)) {
                menu.findItem(R.id.actionVersions).setVisible(false);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean hasFab() {
            // Always true, so the page's hasFab becomes true as soon as the first load succeeds.
            return true;
        }

        @Override
        public boolean allowsSelection() {
            return false;
        }

        @Override
        public void onItemLongClick(FileEntry e, FileRowHolder holder) {
            /*ignore*/
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            PreviousVersionsBrowserPage page = PreviousVersionsBrowserPage.this;
            // For example, rootPath "/r" and href "/r/a/b" give relPath "/a/b", and the child page
            // is named "b".
            String relPath = e.href.substring(page.rootPath.length());
            return new PreviousVersionsBrowserPage(page.activity, page.rootPath, relPath, page.title, page.locationName);
        }
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        new FileActionMenu(activity, e, FileActionMenu.Location.FolderVersion).show();
    }

    @Override
    public int getFabIcon() {
        return R.drawable.previous_version;
    }

    @Override
    public String getSubtitle() {
        // The title given to the top page's constructor, the same at every depth.
        return title;
    }
}
