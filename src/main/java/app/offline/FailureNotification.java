/*
 * Tells a listener that an item's upload failed by passing the item's path.
 * UploadQueue.notifyListeners applies it to each listener.
 */
package app.offline;

import app.download.ApiClient;

public final class FailureNotification implements OfflineCache.ItemConsumer {
    private final ApiClient.UploadItem item;

    public FailureNotification(ApiClient.UploadItem item) {
        this.item = item;
    }

    @Override
	public final void accept(UploadQueue.UploadListener listener) {
		listener.onUploadFailed(item.path);
	}
}
