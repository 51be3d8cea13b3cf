/*
 * Serves app files through the support FileProvider, but for mode "w" hands the client a pipe
 * instead of a file. A background step spools the piped bytes into a staging file in the cache,
 * deletes the temporary file the URI names, and then either refreshes the offline cache entry for
 * "open_files" URIs or gives other URIs a timestamped .jpg name. Last, it queues the staging file
 * for upload. The URI's first path segment picks the root and the rest is the remote item path.
 */
package com.melterio.providers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import logging.FileLogger;

import app.toast.CustomToast;

import app.task.ActionSupplier;
import app.task.MainThread;
import app.task.Task;

import app.offline.OfflineCache;
import app.offline.UploadQueue;

import app.download.ApiClient;

import app.filecache.ByteCache;
import app.filecache.ShareActionRegistry;

import app.cache.CacheEntry;

import androidx.core.content.FileProvider;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public final class MelterioFileProvider extends FileProvider {
    /**
     * Tag passed to FileLogger for every message here.
     */
    public static final String TAG = MelterioFileProvider.class.getSimpleName();

    public static Uri getFileUri(Context context, File file) {
        // The authority must match this app's declared provider.
        return FileProvider.getUriForFile(context, "it.fastcloud.drive.fileProvider", file);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        FileLogger.log(TAG, "mode: " + mode);

        // Only the exact mode "w" is piped; "rw", "wt" and read modes go to FileProvider
        // unchanged.
        if ("w".equals(mode)) {
            try {
                // pipe[0] is read here and pipe[1] goes to the client. The copy loop below ends only
                // when the client closes its end.
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

                Task.Action showUploadStarted = () -> CustomToast.createFromResource
                        (getContext(), R.string.uploadWasStartedMessage).show();

                // The toast is shown on the main thread; then a background step reads what the
                // client writes into the pipe and uploads it once the stream is closed
                Task.create(new ActionSupplier(showUploadStarted), null, false).thenRunSilently(() -> {
                    FileLogger.log(TAG, "writing into: " + uri);
                    // An "open_files" first segment marks a file opened from the app's own items;
                    // any other root is handled as a capture.
                    boolean fromInternal = "open_files".equals(uri.getPathSegments().get(0));
                    // For "/open_files/docs/a.txt" this gives "open_files/docs/a.txt", so
                    // updatedItemPath is "/docs/a.txt", still in encoded form.
                    final String encodedPath = uri.getEncodedPath().substring(1);
                    String updatedItemPath = encodedPath.substring(encodedPath.indexOf('/'));

                    FileLogger.log(TAG, "updating item: " + updatedItemPath);

                    // Each write gets a staging file of its own.
                    final File updatedFile = new File(getContext().getCacheDir(), "uploads/" + UUID.randomUUID());

                    FileLogger.log(TAG, "making directories, result: " + updatedFile.getParentFile().mkdirs());

                    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);
                         OutputStream out = new FileOutputStream(updatedFile)) {
                        int read;
                        byte[] buffer = new byte[16384];

                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                        // The decoded path gives the local file: the same URI yields relativePath
                        // "docs/a.txt" under the chosen base directory.
                        final String path = uri.getPath().substring(1);
                        String relativePath = path.substring(path.indexOf('/') + 1);
                        File removeBase = new File(getContext().getCacheDir()
                                + (fromInternal ? "/shared_files" : "/images"));
                        File fileToRemove = new File(removeBase, relativePath);
                        // isInside runs first, so a relative path that resolves outside the base,
                        // for example through "..", is never deleted.
                        boolean deleteSuccess = isInside(removeBase, fileToRemove) && fileToRemove.delete();
                        FileLogger.log(TAG, "deleting temp file in file provider, result: " + deleteSuccess);

                        // Removes emptied parent directories up to the cache directory
                        while (deleteSuccess) {
                            fileToRemove = fileToRemove.getParentFile();

                            // delete() fails on a directory that still has entries, so climbing
                            // stops at the first non-empty parent or at the cache directory
                            // itself.
                            if (fileToRemove.equals(getContext().getCacheDir()) || !fileToRemove.delete()) {
                                break;
                            }
                        }
                    } catch (IOException e) {
                        // A failed copy rethrows here, so neither the cache update nor the upload
                        // below runs.
                        throw new RuntimeException(e);
                    }

                    if (fromInternal) {
                        OfflineCache.activePaths.remove(updatedItemPath);
                        ShareActionRegistry.unregister(updatedItemPath, ShareActionRegistry.FileAction.Download);
                        // The content changed: the bytes kept in memory would be served next time.
                        ByteCache.remove(updatedItemPath);
                        final CacheEntry entry = OfflineCache.entries.get(updatedItemPath);

                        // The cached copy is refreshed only when the path is both tracked in
                        // entries and reported as cached.
                        if (entry != null && OfflineCache.isCached(updatedItemPath)) {
                            MainThread.post(() -> OfflineCache.markComplete(entry));

                            // Copied here, on this background step, before the staging file
                            // goes.
                            OfflineCache.copyToCache(updatedFile, entry, updatedFile.length());
                        }
                    } else {
                        FileLogger.log(TAG, "preparing capture file name");
                        final String dateFormat = "dd-MM-yyyy HH-mm-ss";
                        @SuppressLint("SimpleDateFormat") final SimpleDateFormat sdf =
                            new SimpleDateFormat(dateFormat, Locale.getDefault());
                        // The pattern has a space, which Uri.encode turns into "%20", matching the
                        // encoded form of updatedItemPath.
                        String lastFileName = Uri.encode(sdf.format(new Date())) + ".jpg";
                        // Only the last segment is replaced: "/photos/x.jpg" becomes "/photos/"
                        // plus the timestamped name.
                        updatedItemPath = updatedItemPath.substring(0, updatedItemPath.lastIndexOf('/') + 1) + lastFileName;
                        FileLogger.log(TAG, "capture name: " + updatedItemPath);
                    }

                    // The queue keeps its own copy of the staging file, which is deleted then.
                    ApiClient.UploadItem uploadItem = new ApiClient.UploadItem(updatedItemPath,
                            new FileInputStream(updatedFile),
                            updatedFile.length());
                    UploadQueue.uploadFiles(getContext(), new ApiClient.UploadItem[]{uploadItem}, updatedFile::delete);
                });

                // The write end is returned at once; the client writes into it while the
                // background step reads the other end.
                return pipe[1];
            } catch (IOException e) {
                // A failure to create the pipe is logged and then rethrown unchecked.
                FileLogger.log(TAG, e.getMessage());
                throw new RuntimeException(e);
            }
        } else {
            return super.openFile(uri, mode);
        }
    }

    private static boolean isInside(File base, File file) throws IOException {
        // The trailing separator makes "/cache/images2/x" not count as inside "/cache/images", and
        // the base itself not count as inside.
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
