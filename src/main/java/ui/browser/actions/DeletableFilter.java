/*
 * Lets the Delete action count only entries not marked deleted, so any deleted entry in the
 * selection hides Delete.
 */
package ui.browser.actions;

import app.model.FileEntry;

public final class DeletableFilter implements SelectionMenuHandler.SelectionFilter {
    public static final DeletableFilter INSTANCE = new DeletableFilter();

    private DeletableFilter() {
    }

    @Override
    public boolean test(FileEntry fileEntry) {
        return !fileEntry.isDeleted;
    }
}
