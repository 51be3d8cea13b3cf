/*
 * Shared-by-me page: one flat list of everything the user shares, fetched in a single query from
 * the webdav root whichever folder the page holds. Folders in the list are described by the folder
 * that contains them, with that name in bold. Files use the handler's description instead. Opening
 * an entry or a search hit leaves this page type and continues as a cloud drive page.
 */
package app.browser.pages;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.melterio.browser.activities.FileBrowserActivity;

import filemenu.FileActionMenu;

import app.browser.adapter.BrowserAdapter;

import it.fastcloud.drive.R;

import app.browser.nav.BrowserMode;
import app.model.FileEntry;
import app.download.ApiClient;
import text.TextBuilders;
import ui.browser.actions.BrowserMenuHandler;
import ui.browser.actions.SearchMenuHandler;
import ui.browser.actions.SelectionMenuHandler;

public class SharedByMeBrowserPage extends AbstractBrowserPage {
    /**
     * The only constructor. No child page is of this type, because both the navigator and the
     * search handler build CloudDriveBrowserPage.
     */
    public SharedByMeBrowserPage(FileBrowserActivity activity) {
        super(activity, sharedByMeFolder(activity));
    }

    @Override
    public int getNavigationId() {
        return R.id.fileBrowserNavigationSharedByMe;
    }

    @Override
    public SelectionMenuHandler createSelectionHandler(FileEntry e) {
        return new SharedByMeSelectionHandler(e);
    }

    @Override
    public BrowserMenuHandler createNavigator() {
        return new SharedByMeNavigator();
    }

    @Override
    public boolean shouldShowHeader() {
        return true;
    }

    @Override
    public SearchMenuHandler createSearchLocation() {
        return new SharedByMeSearchLocation();
    }

    @Override
    public ApiClient.SortPreferences createRequest(boolean refresh) {
        // Ignores the current folder. It always sends one recursive, unlimited-depth ShareByMe
        // query from the webdav root, so the page is a flat list and showsDrawerIndicator is always true.
        ApiClient.SortPreferences request = new ApiClient.SortPreferences("/ServicesPortal/webdav");
        request.mode = "ShareByMe";
        request.recursive = true;
        request.depth = "Infinity";
        return request;
    }

    @Override
    public CharSequence getDescription(FileEntry e) {
        if (e.isFolder) {
            String parentPath = e.getParentPath();
            final String rootFolderName;
            // Folders sitting directly under the webdav root show the localized root name instead
            // of the last segment of their parent path.
            if ("/ServicesPortal/webdav".equals(parentPath)) {
                rootFolderName = activity.getString(R.string.rootFolderName);
            } else {
                // Otherwise the last segment of the parent path is used. For example,
                // "/ServicesPortal/webdav/Team%20A" gives "Team%20A", which is shown decoded as
                // "Team A".
                int i = parentPath.lastIndexOf('/') + 1;
                rootFolderName = parentPath.substring(i);
            }
            String in = activity.getString(R.string.in) + " ";
            String fullText = TextBuilders.newStringBuilder(in)
                    .append(Uri.decode(rootFolderName))
                    .toString();
            SpannableString res = new SpannableString(fullText);
            // The bold span starts right after the "in" text and its space, so only the folder
            // name is bold. It is exclusive at both ends, so text inserted at either edge is not
            // bolded.
            res.setSpan(new StyleSpan(Typeface.BOLD), in.length(), res.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return res;
        } else {
            // Files keep the description the current handler gives.
            return actions.getDescription(e);
        }
    }

    private static FileEntry sharedByMeFolder(FileBrowserActivity context) {
        FileEntry e = new FileEntry();
        e.href = "/ServicesPortal/webdav";
        e.name = context.getString(R.string.fileBrowserNavigationSharedByMe);
        return e;
    }

    @Override
    public boolean showsDrawerIndicator() {
        return true;
    }

    public class SharedByMeSelectionHandler extends SelectionMenuHandler {
        public SharedByMeSelectionHandler(FileEntry e) {
            super(SharedByMeBrowserPage.this, e);
        }
    }

    public class SharedByMeNavigator extends BrowserMenuHandler {

        public SharedByMeNavigator() {
            super(SharedByMeBrowserPage.this, SharedByMeBrowserPage.this.activity);
        }

        @Override
        public int getEmptyIconRes() {
            // The empty state uses the shared-folder icon and the empty-shared text instead of the
            // navigator defaults.
            return R.drawable.shared_folder;
        }

        @Override
        public int getEmptyTextRes() {
            return R.string.emptySharedItems;
        }

        @Override
        public AbstractBrowserPage getChildModel(FileEntry e) {
            // Opened folders leave the flat list and browse normally as cloud drive pages.
            return new CloudDriveBrowserPage(SharedByMeBrowserPage.this.activity, e);
        }
    }

    public class SharedByMeSearchLocation extends SearchMenuHandler {
        public SharedByMeSearchLocation() {
            super(SharedByMeBrowserPage.this);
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
            return new CloudDriveBrowserPage(SharedByMeBrowserPage.this.activity, e);
        }
    }

    @Override
    public void showOptionsDialog(BrowserAdapter adapter, FileEntry e) {
        // Uses the CloudDrive action menu without setting showOpenContainer and without a dismiss
        // listener, so rows are not rebound afterwards.
        new FileActionMenu(activity, e, FileActionMenu.Location.CloudDrive)
                .show();
    }
}
