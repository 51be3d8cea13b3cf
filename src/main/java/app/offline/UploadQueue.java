package app.offline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import app.download.ApiClient;
import app.model.FileEntry;
import app.model.FileInfo;
import app.task.MainThread;
import app.toast.CustomToast;

import com.melterio.services.UploadService;

import it.fastcloud.drive.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import logging.FileLogger;
import static logging.FileLogger.log;

import app.cache.CacheEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.StorageArea;

/**
 * Static upload state keyed by path. Every path in uploading or recent needs a CacheEntry in
 * entries, because saveQueue reads each one.
 */
public class UploadQueue {
	private static final String TAG = "UploadQueue";

	public static final ArrayList<UploadListener> listeners = new ArrayList<>();
	public static final ArrayDeque<String> uploading = new ArrayDeque<>();
	public static final ArrayDeque<String> recent = new ArrayDeque<>();
	public static final HashMap<String, ApiClient.UploadTask> activeTasks = new HashMap<>();
	public static final HashMap<String, CacheEntry> entries = new HashMap<>();

	public interface UploadListener {
		void onUploadProgress(String filePath, int percent);

		void onUploadSucceeded(String filePath);

		void onUploadFailed(String filePath);

		void onUploadCancelled(String filePath);
	}

	public static String getTag() {
		return TAG;
	}

	/**
	 * Any failure while loading is swallowed, leaving whatever was loaded before it.
	 */
	public static void restoreQueue() {
		FileLogger.log(TAG, "init");
		try {
			JSONObject jsonObject;
			if (StorageArea.cache.exists("____")) {
				jsonObject = new JSONObject(new String(StorageArea.cache.read("____")));
			} else {
				jsonObject = new JSONObject().put("recent", new JSONArray()).put("uploading", new JSONArray());
			}

			JSONArray recentEntries = jsonObject.getJSONArray("recent");

			for (int i = 0; i < recentEntries.length(); i++) {
				CacheEntry cacheEntry = new CacheEntry(recentEntries.getJSONObject(i));
				String path = cacheEntry.href;
				recent.addFirst(path);
				entries.put(path, cacheEntry);
			}

			JSONArray uploadingEntries = jsonObject.getJSONArray("uploading");

			for (int i = 0; i < uploadingEntries.length(); i++) {
				CacheEntry cacheEntry = new CacheEntry(uploadingEntries.getJSONObject(i));
				String path = cacheEntry.href;
				// A path found in both lists stays only in uploading, with the uploading record
				// winning.
				if (entries.containsKey(path)) {
					recent.remove(path);
				}
				uploading.add(path);
				entries.put(path, cacheEntry);
			}

			// Drops recent paths from the head until at most 5 paths remain in total; uploads are
			// never dropped here. For example, 4 uploading and 3 recent loses 2 recent paths.
			while (!recent.isEmpty() && recent.size() + uploading.size() > 5) {
				String nextPath = recent.remove();
				entries.remove(nextPath);
			}

			// Drops any uploading path without a task in activeTasks, which is every one unless
			// uploads were started earlier in this process.
			removeJunkUploads();
		} catch (Exception ignored) {
		}
	}

	public static void removeJunkUploads() {
		// Under the lock of activeTasks, as an ending upload changes the lists on its thread.
		synchronized (activeTasks) {
			if (uploading.isEmpty()) {
				return;
			}

			// Paths are collected first and removed after the loop, since changing the deque while
			// iterating it would throw.
			ArrayList<String> removed = new ArrayList<>();
			for (String path : uploading) {
				String message;
				if (entries.containsKey(path)) {
					if (!activeTasks.containsKey(path)) {
						message = "found junk upload:" + path;
					} else {
						continue;
					}
				} else {
					message = "removing junk in uploading queue";
				}
				log(TAG, message);

				removed.add(path);
			}

			if (!removed.isEmpty()) {
				for (String path : removed) {
					uploading.remove(path);
					entries.remove(path);
					notifyListeners(listener -> listener.onUploadFailed(path));
				}

				saveQueue();
			}
		}
	}

	public static void uploadFile(Context context, ApiClient.UploadItem uploadItem) {
		log(TAG, "upload single file");
		uploadFiles(context, new ApiClient.UploadItem[]{uploadItem}, null);
	}

	public static synchronized void addListener(UploadListener listener) {
		listeners.add(listener);
	}

	public static synchronized void removeListener(UploadListener listener) {
		listeners.remove(listener);
	}

	public static synchronized void notifyListeners(OfflineCache.ItemConsumer listenerConsumer) {
		for (UploadListener listener : listeners) {
			listenerConsumer.accept(listener);
		}
	}

	/**
	 * Runs on MainThread.serial. If no active task exists for the path, nothing changes and the
	 * callback is never run.
	 */
	public static void cancelUpload(final String uploadPath, final Runnable callback) {
		MainThread.serial.execute(() -> {
			synchronized (activeTasks) {
				ApiClient.UploadTask uploadTask = activeTasks.remove(uploadPath);
				if (uploadTask != null) {
					uploadTask.cancelled = true;
					uploading.remove(uploadPath);
					entries.remove(uploadPath);
					saveQueue();
					notifyListeners(uploadListener -> uploadListener.onUploadCancelled(uploadPath));
					MainThread.post(callback);
				}
			}
		});
	}

	/**
	 * Paths already uploading are skipped, so only new paths reach the service and get tasks.
	 */
	public static void uploadFiles(Context context, ApiClient.UploadItem[] uploadItems, Runnable callback) {
		MainThread.serial.execute(() -> {
			log(TAG, "uploadFiles");
			JSONArray paths = new JSONArray();
			ArrayList<CacheEntry> cacheEntries = new ArrayList<>(uploadItems.length);
			ArrayList<ApiClient.UploadItem> allItems = new ArrayList<>(uploadItems.length);

			for (ApiClient.UploadItem item : uploadItems) {
				if (uploading.contains(item.path)) {
					continue;
				}

				paths.put(item.path);

				String itemPath = item.path;
				CacheEntry cacheEntry;
				try {
					// The name is the text after the last '/', and the extension is the text after
					// the last '.', or the whole name if there is no dot. For example,
					// "/d/a.tar.gz" gives name "a.tar.gz" and extension "gz".
					String name = itemPath.substring(itemPath.lastIndexOf('/') + 1);
					String extension = name.substring(name.lastIndexOf('.') + 1);

					FileEntry fileEntry = new FileEntry();
					fileEntry.name = Uri.decode(name);
					fileEntry.href = itemPath;
					fileEntry.extension = extension;
					fileEntry.isFolder = false;
					fileEntry.lastActionBy = new FileInfo();

					cacheEntry = new CacheEntry(fileEntry.toJson().put("inQueue", true).put("inProgress", true));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
				cacheEntries.add(cacheEntry);
				allItems.add(item);
			}

			log("e2." + TAG, "adding uploads");

			// The lists change under the lock of activeTasks, as an ending upload changes them on
			// its transfer thread.
			synchronized (activeTasks) {
				// Unlike restoreQueue, this counts only recent paths, keeping at most 5.
				while (recent.size() > 5) {
					entries.remove(recent.remove());
				}

				log("e2." + TAG, "uploading - " + uploading);

				for (CacheEntry entry : cacheEntries) {
					log("e2." + TAG, "adding upload - " + entry.href);
					String href = entry.href;
					recent.remove(href);
					uploading.add(href);
					entries.put(href, entry);
				}

				log("e2." + TAG, "uploading - " + uploading);

				// Saved before the service starts, so the stored queue already lists the new paths.
				saveQueue();
			}

			context.startService(new Intent(context, UploadService.class).putExtra("_", paths.toString()));

			if (callback != null) {
				MainThread.post(callback);
			}

			// With the server down, the new entries stay queued and saved, but no upload task is
			// started.
			if (!ApiClient.isServerAvailable()) {
				MainThread.post(() -> CustomToast.create(context, R.string.serverTempDown).show());
				return;
			}

			log("e2." + TAG, "uploads count: " + allItems.size());

			for (int i = 0; i < allItems.size(); i++) {
				ApiClient.UploadItem uploadItem = allItems.get(i);
				ApiClient.TransferCallback transferCallback = new UploadCallback(cacheEntries, i, uploadItem);
				ApiClient.UploadTask uploadTask = new ApiClient.UploadTask();
				// The same UploadTask object is kept in activeTasks so cancelUpload can flag it. It is
				// put under the lock that the callback's removal takes, so the removal comes after.
				synchronized (activeTasks) {
					MainThread.longTasks.execute(() -> ApiClient.upload(uploadItem, transferCallback, uploadTask));
					activeTasks.put(uploadItem.path, uploadTask);
				}
			}
		});
	}

	/**
	 * JSON errors are rethrown unchecked. The lists are read and written under the lock of
	 * activeTasks.
	 */
	public static void saveQueue() {
		synchronized (activeTasks) {
			try {
				log(TAG, "updateUploadsJson");
				JSONArray recentEntries = new JSONArray();
				JSONArray uploadingEntries = new JSONArray();
				for (String path : recent) {
					recentEntries.put(entries.get(path).toJson());
				}
				for (String path : uploading) {
					uploadingEntries.put(entries.get(path).toJson());
				}
				JSONObject jsonObject = new JSONObject().put("recent", recentEntries).put("uploading", uploadingEntries);
				StorageArea.cache.write("____", jsonObject.toString().getBytes());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A path still uploading keeps uploading under its new name, with its task; any other moves
	 * to recent. The lists change under the lock of activeTasks.
	 */
	@SafeVarargs
	public static void renameEntries(Pair<String, String>... pathPairs) {
		boolean hadChanges = false;
		synchronized (activeTasks) {
			for (Pair<String, String> pathPair : pathPairs) {
				String oldPath = Uri.decode(pathPair.first);
				String newPath = Uri.decode(pathPair.second);
				CacheEntry cacheEntry = entries.remove(oldPath);
				if (cacheEntry != null) {
					cacheEntry.href = newPath;
					cacheEntry.name = newPath.substring(newPath.lastIndexOf('/') + 1);
					recent.remove(oldPath);
					entries.put(newPath, cacheEntry);
					if (uploading.remove(oldPath)) {
						uploading.add(newPath);
						if (activeTasks.containsKey(oldPath)) {
							activeTasks.put(newPath, activeTasks.remove(oldPath));
						}
					} else {
						recent.add(newPath);
					}
					hadChanges = true;
				}
			}
		}
		if (hadChanges) {
			saveQueue();
		}
	}

	/**
	 * Each href is decoded before lookup. The path leaves recent and uploading, under the lock of
	 * activeTasks; an upload still running goes on, and its end leaves the queue as it is.
	 */
	public static void removeEntries(FileEntry... files) {
		boolean hadChanges = false;
		synchronized (activeTasks) {
			for (FileEntry fileEntry : files) {
				String path = Uri.decode(fileEntry.href);
				if (entries.containsKey(path)) {
					entries.remove(path);
					recent.remove(path);
					uploading.remove(path);
					hadChanges = true;
				}
			}
		}
		if (hadChanges) {
			saveQueue();
		}
	}
}
