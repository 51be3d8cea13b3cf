/*
 * Passes entries whose own permissions allow leaving the share; the Leave Shared selection action
 * counts with it.
 */
package ui.browser.actions;

import app.model.FileEntry;

public final class SharedFilter implements SelectionMenuHandler.SelectionFilter {
    public static final SharedFilter INSTANCE = new SharedFilter();

    private SharedFilter() {
    }

    @Override
    public boolean test(FileEntry fileEntry) {
        return fileEntry.actionsAllowed.leaveShare;
    }
}
