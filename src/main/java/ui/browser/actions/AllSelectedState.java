/*
 * Decides whether Select All stays visible: it shows while fewer entries are selected than the
 * page has selectable entries.
 */
package ui.browser.actions;

import app.model.FileEntry;

public class AllSelectedState extends SelectionMenuHandler.ActionState {
    public final SelectionMenuHandler owner;
    public int cachedCount = -1;

    public AllSelectedState(SelectionMenuHandler handler) {
        handler.super();
        this.owner = handler;
    }

    @Override
    public boolean isAllMatching() {
        // Count the selectable entries once
        if (cachedCount == -1) {
            cachedCount = 0;
            for (FileEntry fileEntry : SelectionMenuHandler.getPage(owner).items)
                if (SelectionMenuHandler.getPage(owner).isSelectable(fileEntry))
                    cachedCount++;
        }

        // Example: with 5 selectable entries and 3 selected this is true; with 5 of 5 it hides.
        // The match counters are not used.
        return owner.selected.size() < cachedCount;
    }
}
