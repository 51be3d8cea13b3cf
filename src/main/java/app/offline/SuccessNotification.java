/*
 * Tells a listener that an item's upload succeeded by passing its path to onUploadSucceeded, once
 * for each listener it is applied to.
 */
package app.offline;

import app.download.ApiClient;

public final class SuccessNotification implements OfflineCache.ItemConsumer {
    private final ApiClient.UploadItem item;

    public SuccessNotification(ApiClient.UploadItem item) {
        this.item = item;
    }

    @Override
    public final void accept(UploadQueue.UploadListener listener) {
        listener.onUploadSucceeded(item.path);
    }
}
