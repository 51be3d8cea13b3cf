/*
 * Reports one upload's progress by passing the item's path and the progress value fixed at
 * construction to onUploadProgress, once for each listener it is applied to.
 */
package app.offline;

import app.download.ApiClient;

public final class ProgressNotification implements OfflineCache.ItemConsumer {
    private final ApiClient.UploadItem item;
    private final int progress;

    public ProgressNotification(ApiClient.UploadItem item, int progress) {
        this.item = item;
        this.progress = progress;
    }

    @Override
	public final void accept(UploadQueue.UploadListener listener) {
		listener.onUploadProgress(item.path, progress);
	}
}
