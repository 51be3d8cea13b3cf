/*
 * Matches only entries marked deleted, so Restore shows only when every selected entry is deleted.
 */
package ui.browser.actions;

import app.model.FileEntry;

public final class DeletedFilter implements SelectionMenuHandler.SelectionFilter {
  public static final DeletedFilter INSTANCE = new DeletedFilter();

  private DeletedFilter() {
  }

  @Override
  public boolean test(FileEntry fileEntry) {
    return fileEntry.isDeleted;
  }
}
