/*
 * Shows the remove-offline action only when every selected entry is kept offline and no selected
 * entry qualifies for making offline.
 */
package ui.browser.actions;

import it.fastcloud.drive.R;

public class RemoveOfflineState extends SelectionMenuHandler.ActionState {
  public final SelectionMenuHandler owner;

  public RemoveOfflineState(SelectionMenuHandler handler, SelectionMenuHandler.SelectionFilter filter) {
    handler.super(filter);
    this.owner = handler;
  }

  @Override
  public boolean isAllMatching() {
    return super.isAllMatching() && owner.actions.get(R.id.actionSelectOffline).matchCount == 0;
  }
}
