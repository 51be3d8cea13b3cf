package app.offline;

import static logging.FileLogger.log;

import app.download.ApiClient;
import app.task.ActionSupplier;
import app.task.MainThread;
import app.task.Task;

import app.cache.CacheEntry;

import java.util.ArrayList;

/**
 * Reports the result of one upload started by uploadFiles. The entry is the cacheEntries item at
 * the same index as the upload item.
 */
public class UploadCallback implements ApiClient.TransferCallback {
	public CacheEntry entry;
	public final ArrayList<CacheEntry> cacheEntries;
	public final int index;
	public final ApiClient.UploadItem item;

	public UploadCallback(ArrayList<CacheEntry> cacheEntries, int index, ApiClient.UploadItem item) {
		this.cacheEntries = cacheEntries;
		this.index = index;
		this.item = item;
		entry = cacheEntries.get(index);
	}

	/**
	 * The queue moves and is saved at once, under the lock of activeTasks, and listeners are told
	 * on the calling thread. A path no longer uploading (cancelled or removed meanwhile) is not
	 * moved to recent, as it has no entry. The entry flags and the activeTasks removal happen in a
	 * Task, then the queue is saved again so the warning is stored.
	 */
	public void onError() {
		log(UploadQueue.getTag(), "upload error");
		synchronized (UploadQueue.activeTasks) {
			String path = entry.href;
			if (UploadQueue.uploading.remove(path)) {
				UploadQueue.recent.addFirst(path);
			}
			UploadQueue.saveQueue();
		}
		UploadQueue.notifyListeners(new FailureNotification(item));

		Task.Action action = () -> {
			entry.inProgress = false;
			entry.setHasWarning(true);
			entry.setPosition(-1);
			synchronized (UploadQueue.activeTasks) {
				UploadQueue.activeTasks.remove(entry.href);
			}
		};
		Task.create(new ActionSupplier(action), null, true).thenRun(UploadQueue::saveQueue);
	}

	/**
	 * The task is removed first, so cancelUpload no longer finds it; the queue moves and is saved
	 * under the same lock, and a path no longer uploading is not moved to recent. Position and
	 * warning are updated on the main thread.
	 */
	public void onDone(boolean success) {
		log(UploadQueue.getTag(), "upload done for: " + entry.name + ", result: " + (success ? "success" : "failure"));
		synchronized (UploadQueue.activeTasks) {
			UploadQueue.activeTasks.remove(entry.href);
			entry.queued = false;
			entry.inProgress = false;
			String path = entry.href;
			if (UploadQueue.uploading.remove(path)) {
				UploadQueue.recent.addFirst(path);
			}
			UploadQueue.saveQueue();
		}

		MainThread.post(() -> {
			entry.setPosition(-1);
			entry.setHasWarning(!success);
			UploadQueue.notifyListeners(success ? new SuccessNotification(item) : new FailureNotification(item));
		});
	}

	public void onComplete() {
		// Marks the entry as complete. onDone or onError later sets the position to -1.
		entry.setPosition(100);
	}
}
