/*
 * Matches entries whose href is in the offline cache. The remove-offline action uses its counts,
 * and the make-offline check reads them too.
 */
package ui.browser.actions;

import app.model.FileEntry;
import app.offline.OfflineCache;

public final class OfflineFilter implements SelectionMenuHandler.SelectionFilter {
  public static final OfflineFilter INSTANCE = new OfflineFilter();

  private OfflineFilter() {
  }

  @Override
  public boolean test(FileEntry fileEntry) {
    return OfflineCache.contains(fileEntry.href);
  }
}
