/*
 * Fallback behaviour shared by the BrowserMode implementations: each static method takes the mode
 * as its first argument, and a mode forwards here the interface methods it does not customise.
 * Most return fixed values (no header, not shareable, drawer indicator shown, no FAB, the more and
 * add drawables, null passphrase, description and subtitle) or do nothing. getStatusText is the
 * one that reads the entry and the mode's presenter.
 */
package app.browser.nav;

import android.content.Context;
import android.view.View;

import app.browser.adapter.BrowserAdapter;
import app.browser.adapter.FileRowHolder;
import app.filelist.FileListFragment;
import app.model.FileEntry;

import it.fastcloud.drive.R;

public final class BrowserModeDefaults {
    public static boolean shouldShowHeader(BrowserMode mode) {
        return false;
    }

    public static boolean isShareable(BrowserMode mode, FileEntry item) {
        return false;
    }

    public static CharSequence getStatusText(BrowserMode mode, FileEntry item) {
        // The context comes from the presenter, so setPresenter must have run before any row is
        // labelled.
        Context context = mode.getPresenter().requireContext();

        // Folders get the shared-folder label when shared or linked; any other folder returns
        // null.
        if (item.isFolder) {
            if (item.isShared || item.hasLinks)
                return context.getString(R.string.sharedFolder);

            return null;
        }

        //file
        String size = item.getSizeText(context);

        //files include modification time as well
        if (item.lastModified != null)
            return size + " • " + item.getPrettyTime(context);

        // With no modification time only the size text is returned; with one, the size, a bullet
        // and the relative time are joined, e.g. size text 4 MB becomes 4 MB • followed by the
        // pretty time.
        return size;
    }

    public static String getPassphrase(BrowserMode mode) {
        return null;
    }


    public static CharSequence getDescription(BrowserMode mode, FileEntry item) {
        return null;
    }

    public static String getSubtitle(BrowserMode mode) {
        return null;
    }

    public static void showOptionsDialog(BrowserMode mode, BrowserAdapter adapter, FileEntry entry) {
    }

    public static boolean showsDrawerIndicator(BrowserMode mode) {
        return true;
    }

    public static boolean hasFab(BrowserMode mode) {
        return false;
    }

    public static void bindView(BrowserMode mode, FileRowHolder holder, FileEntry entry, int position) {
    }

    public static int getMoreIcon(BrowserMode mode) {
        return R.drawable.more;
    }

    public static int getFabIcon(BrowserMode mode) {
        return R.drawable.add;
    }

    public static void addRefreshCallback(BrowserMode mode, BrowserMode.ActionCallback callback) {
    }

    public static void clearRefreshCallbacks(BrowserMode mode) {
    }

    public static void loadMore(BrowserMode mode, FileListFragment.ListCallback callback) {
    }

    public static void onFabClick(BrowserMode mode, View view) {

    }
}
