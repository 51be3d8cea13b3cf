package app.browser.adapter;

import app.browser.nav.BrowserMode;

/**
 * Rebinds every row when the mode changes state, so selection check boxes appear and go.
 */
public final class AdapterRefreshListener implements BrowserMode.ActionCallback {
    private final BrowserAdapter adapter;

    public AdapterRefreshListener(BrowserAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onRefresh() {
        adapter.notifyDataSetChanged();
    }
}
