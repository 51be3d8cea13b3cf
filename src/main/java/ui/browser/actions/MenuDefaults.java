/*
 * Shared fallback answers for MenuHandler implementations. Each method ignores its argument and
 * returns a fixed value: not selecting, no floating button, and the empty-folder text and icon.
 */
package ui.browser.actions;

import it.fastcloud.drive.R;

public final class MenuDefaults {
    public static boolean isSelectionMode(MenuHandler ignored) {
        return false;
    }

    public static int getEmptyText(MenuHandler ignored) {
        return R.string.fileBrowserEmptyFolder;
    }

    public static int getEmptyIcon(MenuHandler ignored) {
        return R.drawable.empty_folder;
    }

    public static boolean hasFab(MenuHandler ignored) {
        return false;
    }
}
