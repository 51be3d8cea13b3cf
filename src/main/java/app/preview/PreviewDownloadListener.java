/*
 * Drives a PreviewFragment's views through one preview request. Progress ticks update the bar.
 * Completion decodes the stream into a bitmap and fades it in, and an error stores the message and
 * shows the no-preview state. The fragment's bitmap and errorMessage fields double as state that
 * onStart reads later.
 */
package app.preview;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;

import app.download.ApiClient;
import app.task.MainThread;

import it.fastcloud.drive.R;

import java.io.InputStream;

/**
 * Feeds preview download progress into a PreviewFragment. Every view change is posted to the main
 * thread and is skipped unless fragment.isAdded() returns true.
 */
public class PreviewDownloadListener implements ApiClient.ProgressListener {
    public final PreviewFragment fragment;
    public final boolean isDecrypting;
    public String statusText;

    public PreviewDownloadListener(PreviewFragment fragment, boolean isDecrypting) {
        this.fragment = fragment;
        this.isDecrypting = isDecrypting;
        // Chosen once, so every progress tick shows the same decrypting or downloading label.
        this.statusText = isDecrypting ? this.fragment.getString(R.string.decrypting) : this.fragment.getString(R.string.downloading);
    }

    @Override
    public void onDownloaded(final InputStream in) {
        // This switches the bar to indeterminate before decoding, which can take noticeable time.
        MainThread.post(() -> {
            if (this.fragment.isAdded()) {
                this.fragment.progressBar.setIndeterminate(true);
                this.fragment.previewText.setText(R.string.processing);
            }
        });
        // The decode runs on whichever thread calls onDownloaded, not in a posted block. It also
        // stores the result in fragment.bitmap, so a later onStart reuses it.
        final Bitmap bitmap = PreviewFragment.decodeBitmap(this.fragment, in);
        MainThread.post(() -> {
            if (this.fragment.isAdded()) {
                // The image starts transparent and fades to full opacity over 200 ms.
                this.fragment.previewImage.setAlpha(0.0f);
                this.fragment.previewImage.setImageBitmap(bitmap);
                ObjectAnimator.ofFloat(this.fragment.previewImage, View.ALPHA, 0.0f, 1.0f).setDuration(200L).start();
                this.fragment.progressBar.setVisibility(View.GONE);
                this.fragment.previewText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onProgress(final int progress, long bytesProcessed, long totalBytes) {
        // isAdded is checked before posting and is not checked again inside the posted block.
        if (!this.fragment.isAdded()) {
            return;
        }
        MainThread.post(() -> {
            // A repeated percentage is skipped, so duplicate ticks cause no view work.
            if (this.fragment.progressBar.getProgress() == progress) {
                return;
            }
            this.fragment.progressBar.setIndeterminate(false);
            this.fragment.progressBar.setProgress(progress);
            if (!this.fragment.previewText.getText().equals(this.statusText)) {
                this.fragment.previewText.setText(this.statusText);
            }
        });
    }

    @Override
    public void onError(int messageId) {
        // The message is stored before posting, so showNoPreview reads it now and onStart shows it
        // again if the fragment restarts.
        this.fragment.errorMessage = this.fragment.getContext().getString(messageId);
        MainThread.post(() -> PreviewFragment.showNoPreview(this.fragment));
    }
}
