/*
 * Opens a remote file entry either in the in-app image preview or in another app. openPreview
 * sends images to PreviewActivity with the whole list serialized as JSON, and sends other types to
 * openInApp. openInApp checks that some app can view the file before it downloads anything through
 * downloadAndOpen. downloadAndOpen writes the file under the cache's shared_files directory, using
 * ByteCache bytes when present and otherwise streaming from ApiClient or EncryptedFileAccess
 * behind a cancelable progress dialog, then hands the file to a FileCallback. Every path goes
 * through sharedFile, which yields null for hrefs that would leave that directory.
 */
package app.preview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.ShareActionRegistry;
import app.model.FileEntry;
import app.offline.EncryptedFileAccess;
import app.offline.OfflineCache;
import app.task.MainThread;
import app.toast.CustomToast;
import app.toast.PasscodeBaseActivity;
import app.util.AppUtils;

import com.melterio.preview.PreviewActivity;
import com.melterio.providers.MelterioFileProvider;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.FileLogger;

import org.json.JSONArray;
import org.json.JSONException;

public final class FileOpener {

    /**
     * Receives the written file. Every place that calls it here does so inside MainThread.post.
     */
    public interface FileCallback {
        void onReady(File file);
    }

    public static void openInApp(final PasscodeBaseActivity activity, final FileEntry item, boolean allowWrite) {
        final String href = item.href;
        // "docs/a.pdf" gives "pdf". An href with no dot yields the whole href.
        String extension = href.substring(href.lastIndexOf('.') + 1);
        // Captured by the callback below, and used only to recognise an APK, which gets an install
        // intent instead of a view intent.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // A null result means the href resolves outside shared_files, and the method returns
        // without any message.
        final File file = sharedFile(activity, href);
        if (file == null) {
            return;
        }
        Uri uri = MelterioFileProvider.getFileUri(activity, file);
        // The check runs on a URI for a file that may not exist yet, so the user sees the no-app
        // dialog without waiting for a download.
        boolean canOpenIn = activity.getPackageManager().resolveActivity(AppUtils.createViewIntent(uri, allowWrite), 0) != null;
        if (canOpenIn) {
            // The callback ignores its argument and rebuilds the URI from file. downloadAndOpen
            // calls sharedFile with the same href, so it writes to this same path.
            downloadAndOpen(activity, item, downloadedFile -> {
                if ("application/vnd.android.package-archive".equals(mimeType)) {
                    Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                    intent.setDataAndType(MelterioFileProvider.getFileUri(activity, file), "application/vnd.android.package-archive");
                    // Lets the installer read the provider URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    return;
                }
                activity.startActivity(AppUtils.createViewIntent(MelterioFileProvider.getFileUri(activity, file), allowWrite));
            });
            return;
        }
        // Reached only when no activity resolves the view intent. Nothing is downloaded.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.openInNoAppMessagePart1);
        builder.setMessage(R.string.openInNoAppMessagePart2);
        builder.show();
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    public static void downloadAndOpen(final PasscodeBaseActivity activity, final FileEntry item, final FileCallback callback) {
        String href = item.href;
        String extension = href.substring(href.lastIndexOf('.') + 1);
        final File file = sharedFile(activity, href);
        if (file == null) {
            return;
        }
        // FileOutputStream fails when the directory is missing, so nested href folders are created
        // first.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        byte[] bytes = ByteCache.get(href);
        if (bytes == null) {
            View alertLayout = LayoutInflater.from(activity).inflate(R.layout.open_in_alert, null, false);
            TextView itemName = alertLayout.findViewById(R.id.progressDialogFileName);
            // Only the last path segment is shown, URI-decoded.
            itemName.setText(Uri.decode(href.substring(href.lastIndexOf('/') + 1)));
            final ProgressBar progressBar = alertLayout.findViewById(R.id.progressDialogProgressBar);
            final TextView progressMsg = alertLayout.findViewById(R.id.progressMsg);
            final TextView progressDetails = alertLayout.findViewById(R.id.progressDetails);
            ((ImageView) alertLayout.findViewById(R.id.progressDialogImg)).setImageResource(FileEntry.iconForExtension(extension));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(alertLayout);
            // Every way the dialog closes (cancel, completion in OpenInCompleteRunnable, error)
            // goes through dismiss, so the OpenIn registration for this href is always dropped
            // here.
            builder.setOnDismissListener(dialogInterface -> ShareActionRegistry.unregister(href, ShareActionRegistry.FileAction.OpenIn));
            final AlertDialog dialog = builder.show();
            alertLayout.findViewById(R.id.cancelBtn).setOnClickListener(view -> {
                dialog.dismiss();
                FileLogger.log(getTag(), "open in cancelled");
                ShareActionRegistry.unregister(href, ShareActionRegistry.FileAction.OpenIn);
                // When no other action on this href remains registered, the whole entry is
                // cleared.
                if (ShareActionRegistry.getActions(href).isEmpty()) {
                    ShareActionRegistry.clear(href);
                }
            });
            // the offline copy is used when it is up to date or there is no connection
            final boolean isDecrypting = OfflineCache.isUpToDate(item) || !activity.getConnected();
            // The status, total size and "of" strings are resolved once in the initializer, not on
            // every progress tick.
            ApiClient.ProgressListener progressListener = new ApiClient.ProgressListener() {
                public String sizeText;
                public String statusText;
                public String ofText;

                {
                    this.statusText = isDecrypting ? activity.getString(R.string.decrypting) : activity.getString(R.string.downloading);
                    this.sizeText = AppUtils.formatFileSize(activity, item.size);
                    this.ofText = activity.getString(R.string.of);
                }

                @Override
                public void onDownloaded(InputStream in) {
                    try {
                        // The stream is copied in 32 KB chunks until read reports end of stream,
                        // and the output is closed before the callback is posted.
                        try (OutputStream fileOutputStream = new FileOutputStream(file.getPath())) {
                            byte[] buffer = new byte[32768];
                            while (true) {
                                int read = in.read(buffer);
                                if (read <= 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        }
                    } catch (IOException ex) {
                        // A write failure surfaces as an unchecked exception on whatever thread
                        // calls onDownloaded, and the callback is not posted.
                        throw new RuntimeException(ex);
                    }
                    // After a cancel the file is still written, but it is not opened.
                    if (dialog.isShowing()) {
                        MainThread.post(new OpenInCompleteRunnable(callback, file, dialog));
                    }
                }

                @Override
                @SuppressLint("StringFormatInvalid")
                public void onProgress(final int progress, long bytesDownloaded, long length) {
                    final String downloadedText = AppUtils.formatFileSize(activity, bytesDownloaded);
                    FileLogger.log(FileOpener.getTag(), "open in progress: " + progress);
                    if (dialog.isShowing()) {
                        MainThread.post(() -> {
                            // Below 100 the bar shows the exact percentage. At 100 it turns
                            // indeterminate with the processing text, because data may still be
                            // written or decrypted.
                            if (progress < 100) {
                                progressBar.setIndeterminate(false);
                                progressBar.setProgress(progress);
                                // The text is set only when it differs, so repeated ticks do not
                                // reset an unchanged label.
                                if (!progressMsg.getText().equals(statusText)) {
                                    progressMsg.setText(statusText);
                                }
                                progressDetails.setText(activity.getString(R.string.downloaded, downloadedText, ofText, sizeText, progress));
                                return;
                            }
                            progressBar.setIndeterminate(true);
                            progressMsg.setText(R.string.processing);
                        });
                    }
                }

                @Override
                public void onError(final int messageId) {
                    // The partial file is removed before the toast, so a failed download leaves no
                    // truncated copy behind.
                    file.delete();
                    MainThread.post(() -> {
                        CustomToast.createFromResource(activity, messageId).show();
                        dialog.dismiss();
                    });
                }
            };
            if (isDecrypting) {
                new EncryptedFileAccess(item).submitRequest(item, ShareActionRegistry.FileAction.OpenIn, progressListener);
            } else {
                ApiClient.submitRequest(item, ShareActionRegistry.FileAction.OpenIn, progressListener);
                // A plain download also calls OfflineCache.download for any href that OfflineCache
                // reports as cached.
                if (OfflineCache.isCached(href)) {
                    OfflineCache.download(activity, null, item);
                }
            }
        } else {
            // Cached bytes overwrite any earlier copy. Only the callback is posted, because no
            // dialog exists on this path.
            try (OutputStream outputStream = new FileOutputStream(file.getPath())) {
                outputStream.write(bytes);
                MainThread.post(() -> callback.onReady(file));
            } catch (IOException ex) {
                // As in onDownloaded, a write failure becomes an unchecked exception and the
                // callback never runs.
                throw new RuntimeException(ex);
            }
        }
    }

    public static void openDefault(PasscodeBaseActivity activity, FileEntry item) {
        // Same download path, but the result goes to the share flow instead of a view intent.
        downloadAndOpen(activity, item, file -> AppUtils.shareFile(activity, file));
    }

    public static void openPreview(PasscodeBaseActivity activity, FileEntry item, int position, FileEntry[] items, String passphrase, boolean allowWrite) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
        // The type comes from item.extension, not from the href. Any MIME type containing "image/"
        // opens the pager, and everything else, including an unknown extension, goes to openInApp.
        if (mimeType != null && mimeType.contains("image/")) {
            JSONArray jsonItems = new JSONArray();
            try {
                for (FileEntry fileEntry : items) {
                    // Every entry is serialized so the preview can page through all items. A
                    // serialization failure aborts the whole call.
                    jsonItems.put(fileEntry.toJson());
                }
            } catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
            // extras: "_" page index, "____" items as JSON, "__" passphrase
            activity.startActivity(new Intent(activity, PreviewActivity.class).putExtra("_", position).putExtra("____", jsonItems.toString()).putExtra("__", passphrase));
            return;
        }
        openInApp(activity, item, allowWrite);
    }

    public static String getTag() {
        // Used as the log tag by this class and by the progress listener.
        return "FileOpener";
    }

    private static File sharedFile(PasscodeBaseActivity activity, String href) {
        File base = new File(activity.getCacheDir() + "/shared_files");
        // The href is URI-decoded and appended with no separator, so only an href starting with
        // "/" lands inside the directory. For example, "a.pdf" gives ".../shared_filesa.pdf",
        // fails the check and returns null.
        File file = new File(activity.getCacheDir() + "/shared_files" + Uri.decode(href));
        try {
            // The trailing separator keeps a sibling such as "shared_files2" from passing the
            // prefix test.
            String basePath = base.getCanonicalPath() + File.separator;
            // Canonicalization resolves ".." and symlinks. For example, "/%2E%2E/x" decodes to
            // "/../x", canonicalizes to cacheDir/x, lacks the prefix and yields null.
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException ex) {
            return null;
        }
        return file;
    }
}
