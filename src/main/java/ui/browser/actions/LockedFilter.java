package ui.browser.actions;

import app.model.FileEntry;

/**
 * Matches only deleted entries, so Restore appears only when every selected entry is deleted.
 */
public final class LockedFilter implements SelectionMenuHandler.SelectionFilter {
  public static final LockedFilter INSTANCE = new LockedFilter();

  private LockedFilter() {
  }

  @Override
  public boolean test(FileEntry fileEntry) {
    return fileEntry.isDeleted;
  }
}
