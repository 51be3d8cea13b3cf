/*
 * Keeps a map from file href to CacheEntry and saves it as a JSON index under "__" in
 * StorageArea.files; each entry's content is stored under its own storage key. load() fills the
 * map at startup and flags entries that were left queued or in progress. makeOffline() registers
 * entries, and download(), storeEncrypted() or copyToCache() then write their content, with save()
 * rewriting the whole index after changes. refreshStatus() asks the server about files, removes
 * those not reported OK and downloads again those that changed or carry a warning. Download events
 * reach registered listeners through forEach, and activePaths lets a batch's onFinish run once no
 * download remains in flight.
 */
package app.offline;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

import app.toast.CustomToast;

import app.task.MainThread;

import app.task.Task;

import com.melterio.services.DownloadService;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import app.cache.CacheEntry;

import app.model.FileEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.ApiClient;

import app.filecache.ByteCache;
import app.filecache.ShareActionRegistry;
import app.filecache.ThumbnailCache;

import app.util.AppUtils;

import logging.FileLogger;

import storage.StorageArea;

public class OfflineCache {

    /**
     * Hrefs with a download in flight. download() adds them and onDownloaded, onError and
     * removeOffline remove them; cleanupJunk() treats a pending or downloading entry whose href is
     * absent here as interrupted.
     */
    public static final HashSet<String> activePaths = new HashSet<>();
    /**
     * Keyed by href. save() serializes the whole map, and load() adds to whatever it already holds
     * without clearing it first.
     */
    public static final HashMap<String, CacheEntry> entries = new HashMap<>();

    /**
     * Receives each download's progress, success and failure through forEach.
     */
    public static final ArrayList<UploadQueue.UploadListener> listeners = new ArrayList<>();
    public static final String tag = OfflineCache.class.getSimpleName();

    /**
     * Holds the class lock while calling each listener in list order, so two forEach calls never
     * interleave.
     */
    public static synchronized void forEach(ItemConsumer callback) {
        for (UploadQueue.UploadListener listener : listeners) {
            callback.accept(listener);
        }
    }

    /**
     * For each file, drops the in-flight marker and the download action even when no entry exists;
     * stored content is deleted only for a known entry. The index is saved once, synchronously, at
     * the end, even for an empty array.
     */
    public static void removeOffline(FileEntry... files) {
        for (FileEntry file : files) {
            String href = file.href;
            activePaths.remove(href);
            ShareActionRegistry.unregister(href, ShareActionRegistry.FileAction.Download);
            CacheEntry entry = entries.remove(href);
            if (entry != null) {
                StorageArea.files.delete(entry.storageKey);
            }
        }
        save();
    }

    /**
     * An existing entry keeps its storage key, so new content overwrites the old copy in place; it
     * is reset to queued and in progress with its warning cleared. The save is posted to the
     * serial executor, so the map changes at once but the index is written later.
     */
    public static void makeOffline(FileEntry... files) {
        try {
            for (FileEntry file : files) {
                CacheEntry entry = entries.get(file.href);
                if (entry == null) {
                    entries.put(file.href, entry = new CacheEntry(file.toJson()));
                    entry.queued = true;
                    // cached content lives under a random key in the "___" area
                    entry.storageKey = "___/" + UUID.randomUUID().toString();
                } else {
                    entry.queued = true;
                    entry.inProgress = true;
                    entry.setHasWarning(false);
                }
            }
            MainThread.serial.execute(OfflineCache::save);
        } catch (JSONException e) {
            // Entries added before toJson failed stay in the map.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only sets the warning; nothing is deleted or saved here, so the flag reaches the index at
     * the next save().
     */
    public static void cleanupJunk() {
        for (CacheEntry entry : entries.values()) {
            String href = entry.href;
            final boolean notInFlight = !OfflineCache.activePaths.contains(href);
            if (notInFlight && (entry.queued || entry.inProgress)) {
                FileLogger.log(OfflineCache.tag, "found junk offline:" + href);
                entry.setHasWarning(true);
            }
        }
    }

    public static void storeEncrypted(FileEntry file, InputStream src, Cipher encryptor) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        makeOffline(file);
        // makeOffline() has just run for this href, so the entry exists with a storage key; queued
        // is cleared because the content is written right here.
        CacheEntry entry = entries.get(file.href);
        entry.queued = false;
        final byte[] buff = new byte[8192];
        int bytesRead;
        // Resources close in reverse order: the cipher stream closes first and writes its final
        // block, then the underlying output closes.
        try (OutputStream output = StorageArea.files.openWrite(entry.storageKey);
             CipherOutputStream wrapped = new CipherOutputStream(output, encryptor)) {
            while ((bytesRead = src.read(buff)) != -1) {
                wrapped.write(buff, 0, bytesRead);
            }
        }
        save();
        // With no dot, lastIndexOf gives -1, so the whole name is used as the extension:
        // "photo.png" gives "png", while "README" gives "README".
        String ext = file.name.substring(file.name.lastIndexOf('.') + 1);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Thumbnails are made only for image types whose listed size is under 30 * 1024 * 1024 =
        // 31,457,280 bytes.
        if (mimetype != null && mimetype.contains("image/") && file.size < 30 * 1024 * 1024) {
            // The whole stored copy is read into memory, up to about 30 MiB.
            byte[] data = StorageArea.files.read(entry.storageKey);
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
            try {
                SimpleDateFormat isoParser = new SimpleDateFormat(dateFormat, Locale.getDefault());
                // Parsed in the default zone; parse(String) ignores trailing text such as a zone
                // suffix. A missing or malformed date, or any failure in the thumbnail store, is
                // only logged.
                long modified = isoParser.parse(file.lastModified).getTime();
                ThumbnailCache.store(file.href, modified, data);
            } catch (Exception pe) {
                FileLogger.log(tag, "Could not create thumbnail for: " + file.href);
            }
        }
    }

    public static void download(Context context, Runnable onFinish, FileEntry... files) {
        // Runs first so each entry exists with a storage key before the listeners below look it
        // up.
        makeOffline(files);
        if (context != null) {
            JSONArray array = new JSONArray();
            for (FileEntry f : files) array.put(f.href);
            // With a null context no service is started, but the downloads below still run; so
            // they do when the app is in the background (the refresh job), where Android 8 and
            // later refuse to start the service.
            try {
                context.startService(new Intent(context, DownloadService.class)
                        .putExtra("_", array.toString()));
            } catch (IllegalStateException e) {
                FileLogger.log(tag, "download service not started: " + e.getMessage());
            }
        }
        // All paths are added before any download starts, so onFinish cannot fire while later
        // files are still queued.
        for (FileEntry f : files) activePaths.add(f.href);
        for (FileEntry file : files) {
            final String path = file.href;
            ApiClient.submitRequest(file, ShareActionRegistry.FileAction.Download, new ApiClient.ProgressListener() {

                // Looked up once when the listener is built. If removeOffline drops the href
                // meanwhile, the callbacks keep updating this detached object and save() no longer
                // writes it.
                public CacheEntry entry = entries.get(path);

                @Override
                public void onError(int errno) {
                    // Listeners are told before the flags change, and onFinish may run before the
                    // reset and save below.
                    forEach(listener -> listener.onUploadFailed(entry.href));
                    activePaths.remove(path);
                    if (onFinish != null && activePaths.isEmpty()) {
                        onFinish.run();
                    }
                    // The flag reset runs as a Task with save chained after it, so the warning
                    // reaches the index.
                    Task.create(() -> {
                        entry.queued = false;
                        entry.inProgress = false;
                        entry.setHasWarning(true);
                        return entry;
                    }, null, true).thenRun(OfflineCache::save);
                }

                @Override
                public void onDownloaded(InputStream src) {
                    long size = 0;
                    try (OutputStream output = StorageArea.files.openWrite(entry.storageKey)) {
                        int read;
                        // 1024 << 4 = 16,384-byte buffer; the loop stops at the first read that
                        // returns 0 or -1.
                        byte[] data = new byte[1024 << 4];
                        while ((read = src.read(data)) > 0) {
                            output.write(data, 0, read);
                            size += read;
                        }
                    } catch (IOException | GeneralSecurityException ex) {
                        throw new RuntimeException(ex);
                    }
                    // Only a copy written whole is marked complete and leaves the in-flight set, so
                    // an index saved meanwhile still lists it as downloading; a failed write goes
                    // to onError. The flags change on the main thread, after the progress posted
                    // there.
                    MainThread.post(() -> {
                        entry.inProgress = false;
                        entry.queued = false;
                        entry.setPosition(100);
                    });
                    // Leaves the set on this thread at once, while the flag change above is only
                    // posted, so the set can be empty before the flags are updated.
                    activePaths.remove(path);
                    // A refreshed copy may differ in size from the one listed before.
                    entry.size = size;
                    // The index is saved only after the content is fully written, on the main
                    // thread after the flags above, where the entries also change.
                    MainThread.post(OfflineCache::save);
                    forEach(listener -> listener.onUploadSucceeded(entry.href));
                    // Posted after the flag update and the save, so the 100 set there is seen
                    // first and then cleared to -1.
                    MainThread.post(() -> entry.setPosition(-1));
                    // onFinish runs on this callback thread and may run before the posted flag
                    // changes and save have executed.
                    if (onFinish != null && activePaths.isEmpty()) {
                        onFinish.run();
                    }
                }

                @Override
                public void onProgress(int percent, long bytesReceived, long length) {
                    MainThread.post(() -> {
                        // State changes only when the percent differs from the stored position, so
                        // repeated values do not call the position listener again; the registered
                        // listeners are still told on every call. The first progress call moves
                        // the entry from queued to in progress.
                        if (entry.position != percent) {
                            entry.queued = false;
                            entry.inProgress = true;
                            entry.setHasWarning(false);
                            // Assigned directly instead of through setPosition, with the listener
                            // called by hand just below.
                            entry.position = percent;
                            FileEntry.PositionListener positionListener = entry.positionListener;
                            if (positionListener != null) {
                                positionListener.onPositionChanged(percent);
                            }
                        }
                        forEach(listener -> listener.onUploadProgress(entry.href, percent));
                    });
                }
            });
        }
    }

    /**
     * True only when an entry exists and its content is stored, so an entry registered but not yet
     * written gives false.
     */
    public static boolean isCached(String path) {
        CacheEntry entry = entries.get(path);
        return entry != null && StorageArea.files.exists(entry.storageKey);
    }

    public static boolean isUpToDate(FileEntry file) {
        CacheEntry entry = entries.get(file.href);
        // The timestamps are compared as exact strings, so the same instant written in another
        // format counts as out of date.
        return entry != null && isCached(file.href) && entry.lastModified.equals(file.lastModified);
    }

    /**
     * Changes state only; the caller must save() for it to reach the index.
     */
    public static void markComplete(CacheEntry entry) {
        entry.inProgress = false;
        entry.queued = false;
        entry.setHasWarning(false);
        entry.setPosition(100);
    }

    /**
     * Updates size and modification time, marks both as changed, and calls the size listener on
     * the calling thread. It does not save, and it returns the same object it was given.
     */
    public static FileEntry updateEntry(CacheEntry cached, long size, String lastmod) {
        cached.size = size;
        cached.sizeChanged = true;
        FileEntry.SizeListener sizeListener = cached.sizeListener;
        if (sizeListener != null) {
            sizeListener.onSizeChanged(size);
        }
        cached.lastModified = lastmod;
        cached.lastModifiedChanged = true;
        cached.setPosition(-1);
        return cached;
    }

    /**
     * size is taken as given, not counted from the bytes copied.
     */
    public static void copyToCache(File srcFile, CacheEntry dst, long size) {
        try (InputStream src = new FileInputStream(srcFile);
             OutputStream output = StorageArea.files.openWrite(dst.storageKey)) {
            int bytesRead;
            byte[] buff = new byte[1024 << 4];
            while ((bytesRead = src.read(buff)) != -1) {
                output.write(buff, 0, bytesRead);
            }
        } catch (IOException | GeneralSecurityException ex) {
            // On a read or write failure, the entry is flagged on the main thread and the method
            // returns without touching metadata or the index.
            MainThread.post(() -> {
                dst.setPosition(-1);
                dst.setHasWarning(true);
            });
            return;
        }
        Date date = new Date();
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // offset is the local zone's offset at this moment; for UTC+2 it is 7,200,000 ms, and with
        // AppUtils.timeOffset at 3,600,000 the date moves back 3,600,000 ms, one hour.
        int offset = tz.getOffset(date.getTime());
        // move the current time from the local zone to the server's time offset
        date.setTime(date.getTime() - (offset - AppUtils.timeOffset));
        String iso8601 = "yyyy-MM-dd'T'HH:mm:ss";
        // Formatted with no zone suffix, in the pattern storeEncrypted parses.
        String strTime = new SimpleDateFormat(iso8601, Locale.getDefault()).format(date);
        // The metadata update runs as a Task with save chained after it.
        Task.create(new EntryUpdateTask(dst, size, strTime), null, true).thenRun(OfflineCache::save);
    }

    /**
     * onFinish runs once per call: after the downloads it starts, directly when nothing needs
     * downloading, or on error. When downloads start, it waits until activePaths is empty, which
     * includes downloads started elsewhere.
     */
    public static void refreshStatus(Context context, FileEntry[] files, Runnable onFinish) {
        ApiClient.checkStatus(AppUtils.userRef, files, new ApiClient.ApiCallback<String>(context) {
            @Override
            public void onSuccess(String res) throws JSONException {
                ArrayList<FileEntry> down = new ArrayList<>();
                ArrayList<FileEntry> del = new ArrayList<>();
                JSONArray array = new JSONArray(res);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jo = array.getJSONObject(i);
                    CacheEntry entry = entries.get(jo.getString("path"));
                    // An unknown path is skipped; any status other than "OK" queues the entry for
                    // removal.
                    if (entry == null || !jo.getString("status").equals("OK")) {
                        if (entry != null) {
                            del.add(entry);
                        }
                        continue;
                    }
                    String lastModified = jo.getString("lastModified");
                    // The new timestamp is set before the download finishes, so the entry lists
                    // the new time while it still holds the old content.
                    if (entry.hasWarning || !lastModified.equals(entry.lastModified)) {
                        entry.setLastModified(lastModified);
                        down.add(entry);
                    }
                }
                if (!del.isEmpty()) {
                    // Each removal also deletes the stored content and saves the index.
                    removeOffline(del.toArray(new FileEntry[0]));
                }

                if (!down.isEmpty()) {
                    for (FileEntry file : down) {
                        // Removes any bytes ByteCache still holds for these hrefs before the new
                        // download starts.
                        ByteCache.remove(file.href);
                    }
                    download(context, onFinish, down.toArray(new FileEntry[0]));
                } else if (onFinish != null) {
                    onFinish.run();
                }
            }

            @Override
            public void onError(Exception ex) {
                if (context != null) {
                    CustomToast.create(context, ex.getLocalizedMessage()).show();
                }
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
    }

    /**
     * A missing index is created as "{}" and the map is left unchanged. A malformed index or
     * failed read is logged and shown as a toast; entries parsed before the failure stay, and
     * cleanupJunk is skipped.
     */
    public static void load(Context context) {
        try {
            // the index of offline entries is stored under "__"
            if (!StorageArea.files.exists("__")) {
                StorageArea.files.write("__", "{}".getBytes());
            } else {
                JSONObject index = new JSONObject(new String(StorageArea.files.read("__")));
                for (Iterator<String> it = index.keys(); it.hasNext(); ) {
                    String key = it.next();
                    CacheEntry e = new CacheEntry(index.getJSONObject(key));
                    entries.put(key, e);
                }
                cleanupJunk();
            }
        } catch (Exception e) {
            FileLogger.log(tag, "Init exception: " + e.getMessage());
            CustomToast.createFromResource(context, R.string.offlineInitError).show();
        }
    }

    public static void clear() {
        // Only the map is cleared; stored content and the index stay until the next save(), which
        // then writes "{}".
        entries.clear();
    }

    public static boolean contains(String href) {
        // Checks only the map, so unlike isCached it is true before any content is written.
        return entries.containsKey(href);
    }

    /**
     * Snapshot in HashMap iteration order, which follows no particular order; SortOrder can sort
     * it.
     */
    public static CacheEntry[] getEntries() {
        CacheEntry[] result = new CacheEntry[entries.size()];
        Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator();
        int i = 0;
        while (it.hasNext()) {
            result[i] = it.next().getValue();
            i++;
        }
        return result;
    }

    /**
     * Rewrites the whole index from the map every time; it is called both directly and through
     * posted tasks, and the write that runs last is what stays stored.
     */
    public static void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                json.put(entry.getKey(), entry.getValue().toJson());
            }
            StorageArea.files.write("__", json.toString().getBytes());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lambda target for forEach.
     */
    public interface ItemConsumer {
        void accept(UploadQueue.UploadListener listener);
    }

    /**
     * All three orders share the static ascending flag, so flipping it reverses every one of them
     * at once. Name uses case-sensitive String.compareTo, which puts "Zeta" before "alpha".
     * LastModified compares strings, which matches time order only when both use the same
     * fixed-width format.
     */
    public enum SortOrder implements Comparator<FileEntry> {
        Name() {
            @Override
            public int compare(FileEntry o1, FileEntry o2) {
                int direction = getDirection();
                return o1.name.compareTo(o2.name) * direction;
            }
        },
        Size() {
            @Override
            public int compare(FileEntry o1, FileEntry o2) {
                int direction = getDirection();
                return Long.compare(o1.size, o2.size) * direction;
            }
        },
        LastModified() {
            @Override
            public int compare(FileEntry o1, FileEntry o2) {
                int direction = getDirection();
                return o1.lastModified.compareTo(o2.lastModified) * direction;
            }
        };

        /**
         * Global, shared by all callers; no setter or lock guards it.
         */
        public static boolean ascending = true;

        public static int getDirection() {
            // When descending, a raw result of -1, as for names "a" and "b", becomes 1 and the
            // order flips.
            return ascending ? 1 : -1;
        }

    }
}
