/*
 * Calls notifyDataSetChanged on the adapter when the attached dialog is dismissed, so the rows
 * rebind and show what the dialog changed.
 */
package app.browser.nav;

import android.content.DialogInterface;

import app.browser.adapter.BrowserAdapter;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    private final BrowserAdapter adapter;

    public DialogDismissListener(BrowserAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }
}
