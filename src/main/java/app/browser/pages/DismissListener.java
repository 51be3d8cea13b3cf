package app.browser.pages;

import android.content.DialogInterface;

import app.browser.adapter.BrowserAdapter;

/**
 * Rebinds the adapter's rows whenever the file action dialog closes.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    private final BrowserAdapter adapter;

    public DismissListener(BrowserAdapter browserAdapter) {
        adapter = browserAdapter;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        adapter.notifyDataSetChanged();
    }
}
