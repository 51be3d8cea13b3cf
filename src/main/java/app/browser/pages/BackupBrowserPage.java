/*
 * Backups page. It starts at the backups root, lists folders with the Backup scope, and asks for a
 * passphrase before opening a protected folder. Passphrases live in a static map keyed by cloud
 * folder uid. That map is shared by every backup page and by AbstractBrowserPage.handleLoadResult,
 * which removes an entry and adds it again when the server rejects it. The navigator checks the
 * map on each click, BackupPassphraseListener hands the typed value back, and openWithPassphrase
 * stores it and replays the click.
 */
package app.browser.pages;

import com.melterio.browser.activities.FileBrowserActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;

import it.fastcloud.drive.R;

import java.util.HashMap;

import app.browser.nav.BrowserMode;
import app.model.CloudFolderInfo;
import app.model.FileEntry;
import app.download.ApiClient;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

public class BackupBrowserPage extends AbstractBrowserPage {
    /**
     * Keyed by CloudFolderInfo.uid. The map is static, so a passphrase entered on one page is
     * reused by every later backup page until a PassphraseRequire result removes it.
     */
    public static final HashMap<String, String> passphrases = new HashMap<>();

    public BackupBrowserPage(FileBrowserActivity activity) {
        super(activity, backupFolder(activity));
    }

    private static FileEntry backupFolder(FileBrowserActivity activity) {
        FileEntry e = new FileEntry();
        e.href = "/ServicesPortal/webdav/backups";
        e.name = activity.getString(R.string.backup_folder_name);
        return e;
    }

    public BackupBrowserPage(FileBrowserActivity activity, FileEntry e) {
        super(activity, e);
    }

    /**
     * Goes through the page rather than the navigator, so whatever actions the page currently holds
     * handle the reopen.
     */
    public static void forwardOpen(BackupBrowserPage page, FileEntry e, FileRowHolder holder, int position) {
        page.onItemClick(e, holder, position);
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationBackups;
    }

    @Override
    public SelectionMenuHandler createSelectionHandler(FileEntry e) {
        return new BackupSelectionHandler(e);
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new BackupNavigator();
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new BackupSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean refresh) {
        ApiClient.SortPreferences request = new ApiClient.SortPreferences(folder.href);
        request.scope = "Backup";
        // rootOnly is true only at the backups root, not in the folders below it.
        request.rootOnly = folder.href.equals("/ServicesPortal/webdav/backups");
        // Attaches the stored passphrase, or null when the folder has no CloudFolderInfo or
        // nothing is stored for its uid.
        request.passphrase = getPassphrase();
        return request;
    }

    @Override
    public boolean showsDrawerIndicator() {
        // The drawer indicator shows only at the backups root.
        return "/ServicesPortal/webdav/backups".equals(folder.href);
    }

    @Override
    public String getPassphrase() {
        CloudFolderInfo info = folder.cloudFolderInfo;
        return info != null ? passphrases.get(info.uid) : null;
    }

    public class BackupSelectionHandler extends SelectionMenuHandler {

        public BackupSelectionHandler(FileEntry e) {
            super(BackupBrowserPage.this, e);
        }
    }

    public class BackupSearchLocation extends SearchMenuHandler {

        public BackupSearchLocation() {
            super(BackupBrowserPage.this);
        }

        @Override
        public BrowserMode getChildModel(FileEntry e) {
            return new BackupBrowserPage(BackupBrowserPage.this.activity, e);
        }

        @Override
        public String getScopeName() {
            return "Backup";
        }

        @Override
        public int getScopeTitleRes() {
            return R.string.searchLocationDevices;
        }

        @Override
        public String getSearchPath() {
            return "/ServicesPortal/webdav/backups";
        }
    }

    public class BackupNavigator extends BrowserMenuHandler {

        public BackupNavigator() {
            super(BackupBrowserPage.this, BackupBrowserPage.this.activity);
        }

        @Override
        public void onItemClick(FileEntry e, FileRowHolder holder, int position) {
            CloudFolderInfo info = e.cloudFolderInfo;
            // Asks only when the folder is protected and no passphrase is stored for its uid.
            // Every clicked entry is expected to carry cloudFolderInfo. When a passphrase is
            // already stored, the click opens directly through the base navigator.
            if (!passphrases.containsKey(info.uid) && info.passphraseProtected) {
                BackupBrowserPage.this.activity.askPassphrase(e.name, new BackupPassphraseListener(this, info, e, holder, position));
            } else {
                super.onItemClick(e, holder, position);
            }
        }

        public void openWithPassphrase(CloudFolderInfo cloudFolderInfo, FileEntry e, FileRowHolder holder, int position, String passphrase) {
            // Storing first matters. forwardOpen re-enters onItemClick, and while this navigator
            // is still the page's handler it now finds the uid and falls through to the base open
            // instead of asking again.
            passphrases.put(cloudFolderInfo.uid, passphrase);
            BackupBrowserPage.forwardOpen(BackupBrowserPage.this, e, holder, position);
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            // Children of backup folders open as backup pages too, so they keep the Backup scope
            // and the passphrase handling.
            return new BackupBrowserPage(BackupBrowserPage.this.activity, e);
        }
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        // Uses the Backups action menu and attaches no dismiss listener, so rows are not rebound
        // when the menu closes.
        new FileActionMenu(activity, e, FileActionMenu.Location.Backups)
                .show();
    }
}
