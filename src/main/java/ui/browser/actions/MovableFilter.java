/*
 * Lets the Move action count only entries not marked deleted, so any deleted entry in the
 * selection hides Move.
 */
package ui.browser.actions;

import app.model.FileEntry;

public final class MovableFilter implements SelectionMenuHandler.SelectionFilter {
  public static final MovableFilter INSTANCE = new MovableFilter();

  private MovableFilter() {
  }

  @Override
  public boolean test(FileEntry fileEntry) {
    return !fileEntry.isDeleted;
  }
}
