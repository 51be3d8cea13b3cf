/*
 * Shows the make-offline action only when every selected entry passes its filter and the
 * remove-offline counter finds no selected entry already kept offline.
 */
package ui.browser.actions;

import it.fastcloud.drive.R;

public class OfflineSelectionState extends SelectionMenuHandler.ActionState {
    public final SelectionMenuHandler owner;

    public OfflineSelectionState(SelectionMenuHandler handler, SelectionMenuHandler.SelectionFilter filter) {
        handler.super(filter);
        this.owner = handler;
    }

    @Override
    public boolean isAllMatching() {
        return super.isAllMatching() && owner.actions.get(R.id.actionSelectRemoveOffline).matchCount == 0;
    }
}
