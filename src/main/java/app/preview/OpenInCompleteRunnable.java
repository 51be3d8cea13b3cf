/*
 * Posted once an open-in download has been written, to pass the file to the callback and then
 * dismiss the progress dialog. Dismissing second means that any unregistering done by the dismiss
 * listener follows the callback.
 */
package app.preview;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

public final class OpenInCompleteRunnable implements Runnable {
    private final FileOpener.FileCallback callback;
    private final File file;
    private final AlertDialog dialog;

    public OpenInCompleteRunnable(FileOpener.FileCallback callback, File file, AlertDialog dialog) {
        this.callback = callback;
        this.file = file;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.callback.onReady(this.file);
        this.dialog.dismiss();
    }
}
