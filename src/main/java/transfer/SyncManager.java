package transfer;

import android.app.Service;

import app.offline.OfflineCache;
import app.offline.UploadQueue;
import app.task.MainThread;

import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

import logging.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The transfers a service was started for. The bytes move in the app's own process (UploadQueue
 * for uploads, OfflineCache for offline downloads); the manager follows them through the
 * listeners those classes notify, drops each path once its transfer ends, and stops its service
 * when no path is left.
 */
public class SyncManager implements UploadQueue.UploadListener {

    public static final String TAG = SyncManager.class.getSimpleName();

    public enum SyncType {
        Upload,
        Download
    }

    private static final AtomicInteger lastSyncId = new AtomicInteger();

    public final Service service;
    public final SyncType type;
    public final int syncId;
    public final Worker worker;
    /**
     * Paths still transferring, in the order they were handed in.
     */
    public final LinkedHashSet<String> paths = new LinkedHashSet<>();

    public SyncManager(Service service, SyncType type) {
        this.service = service;
        this.type = type;
        syncId = lastSyncId.incrementAndGet();
        worker = new Worker();
        worker.start();
    }

    /**
     * Takes a JSON array of paths. A path whose transfer has already ended is not kept.
     */
    public synchronized void enqueue(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            String path = array.getString(i);
            if (isTransferring(path)) {
                paths.add(path);
            }
        }
        FileLogger.log(TAG, type + " sync " + syncId + ": " + paths);
        stopIfDone();
    }

    public boolean isTransferring(String path) {
        return type == SyncType.Upload
                ? UploadQueue.uploading.contains(path)
                : OfflineCache.activePaths.contains(path);
    }

    @Override
    public void onUploadProgress(String filePath, int percent) {
    }

    @Override
    public void onUploadSucceeded(String filePath) {
        finished(filePath);
    }

    @Override
    public void onUploadFailed(String filePath) {
        finished(filePath);
    }

    @Override
    public void onUploadCancelled(String filePath) {
        finished(filePath);
    }

    public synchronized void finished(String path) {
        if (paths.remove(path)) {
            stopIfDone();
        }
    }

    /**
     * The stop is posted to the main thread and checked again there, since a new start may have
     * handed in more paths meanwhile.
     */
    private void stopIfDone() {
        if (paths.isEmpty()) {
            MainThread.post(() -> {
                synchronized (this) {
                    if (paths.isEmpty()) {
                        FileLogger.log(TAG, type + " sync " + syncId + " done");
                        service.stopSelf();
                    }
                }
            });
        }
    }

    /**
     * Registers the manager with the class its transfers report to: UploadQueue's listeners for
     * uploads, OfflineCache.listeners for downloads.
     */
    public class Worker {

        public void start() {
            if (type == SyncType.Upload) {
                UploadQueue.addListener(SyncManager.this);
            } else {
                synchronized (OfflineCache.class) {
                    OfflineCache.listeners.add(SyncManager.this);
                }
            }
        }

        public void stop(int id) {
            FileLogger.log(TAG, "stopping " + type + " sync " + id);
            if (type == SyncType.Upload) {
                UploadQueue.removeListener(SyncManager.this);
            } else {
                synchronized (OfflineCache.class) {
                    OfflineCache.listeners.remove(SyncManager.this);
                }
            }
            synchronized (SyncManager.this) {
                paths.clear();
            }
        }
    }
}
