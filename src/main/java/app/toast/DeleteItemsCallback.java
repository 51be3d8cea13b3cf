/*
 * Completes a multi-item delete: once the request succeeds it runs onStart and has the owning
 * activity follow the server task. When that task finishes, it shows the processed count and
 * purges the deleted entries from the offline cache, upload queue, byte cache and thumbnail memory
 * and disk caches, then posts onDone. A request error closes the progress dialog and shows a
 * failure toast.
 */
package app.toast;

import android.util.Pair;

import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.ThumbnailCache;
import app.model.FileEntry;
import app.offline.OfflineCache;
import app.offline.UploadQueue;
import app.task.MainThread;

import it.fastcloud.drive.R;

import org.json.JSONException;

public class DeleteItemsCallback extends ApiClient.ErrorHandler {

	private final PasscodeBaseActivity owner;
	private final Runnable onStart;
	private final FileEntry[] entries;
	private final Runnable onDone;

	public DeleteItemsCallback(PasscodeBaseActivity _owner, PasscodeBaseActivity context, int resourceId, Runnable _onStart, FileEntry[] _entries, Runnable _onDone) {
		super(context, resourceId);
		owner = _owner;
		onStart = _onStart;
		entries = _entries;
		onDone = _onDone;
	}


	@Override
	public void onSuccess(Object result) {
		// The result is the task's session key paired with its TaskResult, whose status supplies
		// filesProcessed for the toast.
		Pair<String, ApiClient.TaskResult> pair = (Pair<String, ApiClient.TaskResult>) result;
		if (onStart != null) {
			onStart.run();
		}
		// This block runs on MainThread.serial only if followTask's dialog is dismissed without a
		// task error, which is why the toast and onDone are posted to the main thread.
		owner.followTask(pair.first, pair.second, this, () -> {
			try {
				int count = pair.second.status.getInt("filesProcessed");
				String msg = owner.getString(R.string.deleteMultipleItems, count);
				MainThread.post(() -> CustomToast.create(owner, msg).show());
			}
			catch(JSONException exc) {
				throw new RuntimeException(exc);
			}
			OfflineCache.removeOffline(entries);
			UploadQueue.removeEntries(entries);
			for (FileEntry entry: entries) {
				ByteCache.remove(entry.href);
				ThumbnailCache.bitmaps.remove(entry.href);
				if (ThumbnailCache.index.has(entry.href)) {
					try {
						ThumbnailCache.storage.delete(ThumbnailCache.index.getString(entry.href));
						ThumbnailCache.index.remove(entry.href);
					}
					catch(JSONException exc) {
						throw new RuntimeException(exc);
					}
					// The index is written back after each removal, so earlier removals are
					// already saved if a later entry throws.
					ThumbnailCache.storage.write("________/_", ThumbnailCache.index.toString().getBytes());
				}
			}
			if (onDone != null) {
				MainThread.post(onDone);
			}
		});
	}


	@Override
	public void onError(Exception exc) {
		dialog.dismiss();
		CustomToast.createFromResource(owner, R.string.deleteFailedTitle).show();
	}
}
