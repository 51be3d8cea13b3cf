/*
 * Fetches a file's content once per key and fans it out to every listener registered for that key
 * in ShareActionRegistry. submitRequest registers the listener and, only for the first request of
 * a key, starts a background job. That job either replays bytes from ByteCache through readCache
 * or, after initKeys and isVerified, copies openInputStream into a temp file with
 * provideToTempFile. Subclasses supply the stream, length, status and key setup. Finished copies
 * go through saveCache into ByteCache and, for images, ThumbnailCache, and the job clears the
 * key's registrations when it ends, whatever the outcome.
 */
package app.download;

import android.webkit.MimeTypeMap;

import logging.FileLogger;

import app.task.MainThread;

import it.fastcloud.drive.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import app.model.FileEntry;

import org.json.JSONException;

import storage.StorageArea;

import app.filecache.ByteCache;
import app.filecache.ShareActionRegistry;
import app.filecache.ThumbnailCache;

public abstract class CacheProvider {

    /**
     * Hook for where temp-file bytes are written; provideToTempFile calls it, while readCache
     * always writes through a plain FileOutputStream.
     */
    public OutputStream openOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public abstract boolean isVerified() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract void initKeys() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException;

    public abstract int getContentLength();

    public abstract int getStatus() throws IOException;

    /**
     * Copies the subclass stream into outputFile while reporting progress, then gives each
     * listener its own read stream and caches the content. Copying stops early, without serving or
     * caching, once the key's registrations fail the check in the loop.
     */
    public final void provideToTempFile(FileEntry entry, String key, File outputFile) throws IOException, ParseException, JSONException {
        /* Get expected size */
        int contentLength = getContentLength();
        /* TEMP FILE */
        byte[] buffer = new byte[16384];
        // All read streams are opened on the same file before anything is written, each with its
        // own position, so every listener and saveCache read from the start independently.
        // Deleting the path right after leaves these open descriptors working on Android's Linux
        // file system while the file no longer appears in the cache directory.
        try (InputStream input = openInputStream();
             OutputStream outTemp = openOutputStream(outputFile);
             FileInputStream streamTemp0 = new FileInputStream(outputFile);
             FileInputStream streamTemp1 = new FileInputStream(outputFile);
             FileInputStream streamTemp2 = new FileInputStream(outputFile);
             FileInputStream streamTemp3 = new FileInputStream(outputFile)) {

            /* Copy data from the input stream to the temp file */
            outputFile.delete();
            long fileSize = 0;
            int bytesRead;
            while ((bytesRead = input.read(buffer)) >= 0) {
                // Each chunk is written only while the key still has registrations and either its
                // action list is non-empty or handlersByPath holds fewer than five entries;
                // otherwise the key is cleared and the partial file is abandoned.
                if (ShareActionRegistry.hasActions(key) && (!ShareActionRegistry.getActions(key).isEmpty() || ShareActionRegistry.handlersByPath.size() < 5)) {
                    // Progress uses long arithmetic: with contentLength 2000 and fileSize 500 the
                    // listeners get 25. A contentLength of zero makes the division throw
                    // ArithmeticException, which submitRequest's catch reports as an error.
                    outTemp.write(buffer, 0, bytesRead);
                    /* Update total bytes read */
                    fileSize += bytesRead;
                    /* Calculate progress percentage */
                    int percent = (int) ((100 * fileSize) / contentLength);
                    for (ApiClient.ProgressListener callback : ShareActionRegistry.getActions(key)) {
                        callback.onProgress(percent, fileSize, contentLength);
                    }
                } else {
                    ShareActionRegistry.clear(key);
                    FileLogger.log("CacheProvider", "Stop providing: " + entry.name);
                    try {
                        outTemp.close();
                    } catch (Exception ignored) {
                        // a failed close does not matter once providing is stopped
                    }
                    // Returning here still closes every stream through try-with-resources, and
                    // nothing reaches saveCache.
                    return;
                }
            }
            /* Close the output stream */
            outTemp.close();
            /* Hand a stream to each newly registered listener */
            InputStream[] streams = {streamTemp0, streamTemp1, streamTemp2};
            // Listeners may register while earlier ones are being served, so each pass takes a
            // fresh copy of the key's actions and serves only those not yet in served. Example:
            // two actions get streams 0 and 1; if a third registers meanwhile, the next pass gives
            // it stream 2 and the loop ends with i at 3. A pass that finds no more actions than
            // were already served also ends the loop.
            EnumMap<ShareActionRegistry.FileAction, ApiClient.ProgressListener> served = new EnumMap<>(ShareActionRegistry.FileAction.class);
            int i = 0;
            while (i < streams.length) {
                int servedCount = served.size();
                EnumMap<ShareActionRegistry.FileAction, ApiClient.ProgressListener> current = ShareActionRegistry.copyActions(key);
                if (servedCount >= current.size()) {
                    break;
                }
                for (Map.Entry<ShareActionRegistry.FileAction, ApiClient.ProgressListener> actionEntry : current.entrySet()) {
                    if (!served.containsKey(actionEntry.getKey())) {
                        actionEntry.getValue().onDownloaded(streams[i]);
                        i++;
                    }
                }
                served = current;
            }

            // The fourth stream is kept for saveCache, apart from the ones handed to listeners.
            saveCache(entry, key, streamTemp3);
            FileLogger.log("CacheProvider", "done: " + entry.name);
        }
    }


    /**
     * Replays content already held in ByteCache under entry.href: writes those bytes into
     * outputFile, gives each registered listener one of three independent read streams on it, then
     * clears the key. The path is deleted once the streams are open, as in provideToTempFile.
     */
    public final void readCache(FileEntry entry, String key, File outputFile) throws IOException {
        try (OutputStream outTemp = new FileOutputStream(outputFile);
             FileInputStream streamCache = new FileInputStream(outputFile);
             FileInputStream fileCache1 = new FileInputStream(outputFile);
             FileInputStream fileCache2 = new FileInputStream(outputFile)) {

            /* read bytes from ByteCache and copy them to the file */
            outputFile.delete();
            outTemp.write(ByteCache.get(entry.href));
            FileLogger.log("CacheProvider", "done loading cache: " + entry.name);
            /* Hand a stream to each listener */
            InputStream[] fileCaches = {streamCache, fileCache1, fileCache2};
            int i = 0;
            // Listeners get streams in the order getActions returns them.
            for (ApiClient.ProgressListener callback : ShareActionRegistry.getActions(key)) {
                callback.onDownloaded(fileCaches[i++]);
            }
            ShareActionRegistry.clear(key);
        }
    }


    public final void submitRequest(FileEntry entry, ShareActionRegistry.FileAction action, ApiClient.ProgressListener callback) {
        //Assign variables
        String key = entry.href;
        // This is checked before registering. Only the first request for a key starts work, and
        // later ones join it and are served by that job. Both happen under the registry's lock,
        // so a job clearing the key meanwhile comes before the check or after the register.
        boolean hasActions;
        synchronized (ShareActionRegistry.class) {
            hasActions = ShareActionRegistry.hasActions(key);
            //Add callback
            ShareActionRegistry.register(key, action, callback);
        }
        //Check if there is a pending transaction
        if (!hasActions) {
            // The job runs on MainThread.longTasks; the clear after the try runs whether loading,
            // verification or an exception ended the work, so the next request for the key starts
            // a fresh job.
            MainThread.longTasks.execute(() -> {
                try {
                    FileLogger.log("CacheProvider", "Started: " + entry.name);
                    //Get new files
                    File outputFile = StorageArea.cache.createTempFile();
                    //Check if it already exists in the cache
                    if (ByteCache.entries.containsKey(entry.href)) {
                        FileLogger.log("CacheProvider", "loading cache: " + entry.name);
                        readCache(entry, key, outputFile);
                    } else {
                        initKeys();
                        //Check Verification
                        if (isVerified()) {
                            FileLogger.log("CacheProvider", "providing to temp file: " + entry.name);
                            //Make saving into ByteCache
                            provideToTempFile(entry, key, outputFile);
                        } else {
                            FileLogger.log("CacheProvider", "request is not verified: " + entry.name);
                            // Listeners receive the code from getStatus when verification fails,
                            // but the resource id R.string.error when any exception is thrown.
                            int status = getStatus();
                            /* Report the status to the listeners */
                            for (ApiClient.ProgressListener listener : ShareActionRegistry.getActions(key)) {
                                listener.onError(status);
                            }
                        }
                    }
                } catch (Exception e) {
                    FileLogger.log("CacheProvider", "error: " + (entry.name) + ". " + e.getMessage());
                    //Add feedback to the user
                    for (ApiClient.ProgressListener listener : ShareActionRegistry.getActions(key)) {
                        listener.onError(R.string.error);
                    }
                }
                //Clear the request
                ShareActionRegistry.clear(key);
            });
        } else {
            FileLogger.log("CacheProvider", "request to '" + key + "' of type '" + action + "' already exists");
        }
    }

    /**
     * Buffers the content into ByteCache only when entry.size is under 50 MiB (52,428,800 bytes),
     * and may also store it in ThumbnailCache; larger entries are not cached, and their stream is
     * left for the caller's try-with-resources to close.
     */
    public final void saveCache(FileEntry entry, String key, FileInputStream prefetchCacheStream) throws IOException, ParseException, JSONException {
        FileLogger.log("CacheProvider", "saveCache");
        if (entry.size < 50 * 1024 * 1024) {
            /* IF < 50MB -> cache in RAM */
            try {
                //Read the bytes from the steam, all of them: the entry's size may be older than
                // the content
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int read;
                while ((read = prefetchCacheStream.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                }
                byte[] fileBytes = stream.toByteArray();
                ByteCache.put(entry.href, fileBytes, entry.lastModified);
                //IF IMAGE AND NOT IN THUMBNAILSTORE WITH THE SAME TIMESTAMP -> CACHE IN STORAGE
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(key.substring(key.lastIndexOf('.') + 1));
                // lastModified is parsed with no zone suffix, in the default locale and time zone;
                // text that does not match throws ParseException to the caller.
                long timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(entry.lastModified).getTime();
                // A thumbnail is stored only for image MIME types when no bitmap is held for the
                // key or the index's timestamp differs from this one.
                if (mimeType != null && mimeType.contains("image/") && (!ThumbnailCache.bitmaps.containsKey(key) || ThumbnailCache.index.getJSONObject(key).getLong("timestamp") != timestamp)) {
                    ThumbnailCache.store(key, timestamp, fileBytes);
                }
            } finally {
                prefetchCacheStream.close();
            }
        }
    }

}
