/*
 * Shows one image page of the preview pager. On start it either shows a stored error, requests the
 * file through ApiClient or EncryptedFileAccess with a PreviewDownloadListener, or redisplays an
 * already decoded bitmap. decodeBitmap buffers the stream into a temp file and reads it three
 * times: once for bounds, once for EXIF rotation and once for a subsampled decode. The listener
 * writes bitmap and errorMessage back into the fragment, and the retained instance keeps them
 * across configuration changes.
 */
package app.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import app.download.ApiClient;
import app.filecache.ShareActionRegistry;
import app.model.FileEntry;
import app.offline.EncryptedFileAccess;
import app.offline.OfflineCache;

import com.melterio.preview.PreviewActivity;

import it.fastcloud.drive.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import storage.StorageArea;

/**
 * Shows one image of the preview pager. The decoded bitmap stays in bitmap, so a later onStart() shows
 * it again without sending another request.
 */
public class PreviewFragment extends Fragment {
    /**
     * Static, so it is filled on the first decode in any instance and then shared by all of them.
     */
    public static DisplayMetrics screenMetrics;
    public Bitmap bitmap;
    public PreviewActivity activity;
    public FileEntry fileItem;
    public ImageView noPreviewImage;
    public TextView previewText;
    public ImageView previewImage;
    public ProgressBar progressBar;
    /**
     * When non-null, onStart shows the no-preview state and sends no request.
     */
    public String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps bitmap and errorMessage across configuration changes, which
        // lets onStart skip the request.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_preview, viewGroup, false);
        this.progressBar = fragmentView.findViewById(R.id.previewProgress);
        this.previewImage = fragmentView.findViewById(R.id.previewImg);
        this.noPreviewImage = fragmentView.findViewById(R.id.noPreviewImg);
        this.previewText = fragmentView.findViewById(R.id.previewTxt);
        // Taps on the image and on empty space both toggle the activity's bars.
        this.previewImage.setOnClickListener(view -> this.activity.toggleBars());
        fragmentView.setOnClickListener(view -> this.activity.toggleBars());
        return fragmentView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a PreviewActivity, or this cast throws.
        this.activity = (PreviewActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The error is checked first, then a missing bitmap triggers a request, and otherwise the
        // stored bitmap is shown again.
        if (this.errorMessage != null) {
            showNoPreview(this);
        } else if (this.bitmap == null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
            this.previewText.setText(R.string.processing);
            // the offline copy is used when it is up to date or there is no connection
            boolean isDecrypting = OfflineCache.isUpToDate(this.fileItem) || !this.activity.getConnected();
            PreviewDownloadListener downloadListener = new PreviewDownloadListener(this, isDecrypting);
            if (isDecrypting) {
                new EncryptedFileAccess(this.fileItem).submitRequest(this.fileItem, ShareActionRegistry.FileAction.Preview, downloadListener);
                return;
            }
            ApiClient.submitRequest(this.fileItem, ShareActionRegistry.FileAction.Preview, downloadListener);
            // As in FileOpener, a plain download also calls OfflineCache.download when
            // OfflineCache reports the href as cached.
            if (OfflineCache.isCached(this.fileItem.href)) {
                OfflineCache.download(this.activity, null, this.fileItem);
            }
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.previewText.setVisibility(View.GONE);
            this.previewImage.setImageBitmap(this.bitmap);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the Preview registration for this href whenever the page stops, whether or not a
        // request is still running.
        ShareActionRegistry.unregister(this.fileItem.href, ShareActionRegistry.FileAction.Preview);
    }

    /**
     * The progress bar is hidden, but previewText stays visible so that it can carry the error
     * message.
     */
    public static void showNoPreview(PreviewFragment fragment) {
        fragment.noPreviewImage.setImageResource(R.drawable.no_preview);
        fragment.previewText.setText(fragment.errorMessage);
        fragment.progressBar.setVisibility(View.GONE);
    }

    public static Bitmap decodeBitmap(PreviewFragment fragment, InputStream stream) {
        return fragment.decodeBitmap(stream);
    }

    /**
     * All three readers are opened before the temp file is deleted, so the deletion does not cut
     * them off. The input is copied in 32 KB chunks before any reader is used.
     */
    public final Bitmap decodeBitmap(InputStream stream) {
        File cacheFile = StorageArea.cache.createTempFile();
        try {
            FileOutputStream cacheOutputStream = new FileOutputStream(cacheFile);
            try {
                FileInputStream cacheBoundsStream = new FileInputStream(cacheFile);
                try {
                    FileInputStream cacheExifStream = new FileInputStream(cacheFile);
                    try {
                        FileInputStream cacheDecodeStream = new FileInputStream(cacheFile);
                        try {
                            // the open streams still reach the data after the file is unlinked
                            cacheFile.delete();
                            byte[] buffer = new byte[32768];
                            while (true) {
                                int bytesRead = stream.read(buffer);
                                if (bytesRead == -1) {
                                    break;
                                }
                                cacheOutputStream.write(buffer, 0, bytesRead);
                            }
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // With inJustDecodeBounds set, only outWidth and outHeight are filled,
                            // and no pixels are allocated.
                            BitmapFactory.decodeStream(cacheBoundsStream, null, options);
                            options.inJustDecodeBounds = false;
                            if (screenMetrics == null) {
                                this.activity.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics = new DisplayMetrics());
                            }
                            DisplayMetrics dm = screenMetrics;
                            // The limits are 1.5 times the screen size. For example, a 1080 by
                            // 1920 screen gives 1620 by 2880.
                            int scaleW = (int) (dm.widthPixels * 1.5d);
                            int scaleH = (int) (dm.heightPixels * 1.5d);
                            boolean needsRotation = false;
                            ExifInterface exif = new ExifInterface(cacheExifStream);
                            Matrix matrix = new Matrix();
                            // A nonzero value from getRotationDegrees() is used. At 90 or
                            // 270 the bounds are swapped, so the limits apply to the displayed
                            // orientation.
                            int degrees = exif.getRotationDegrees();
                            if (degrees != 0) {
                                needsRotation = true;
                                matrix.postRotate(degrees);
                                boolean sideways = degrees % 180 != 0;
                                if (sideways) {
                                    int temp = options.outWidth;
                                    options.outWidth = options.outHeight;
                                    options.outHeight = temp;
                                }
                            }
                            // Example with a 1620 limit: a 4000x3000 image gives inSampleSize
                            // 4000/1620 = 2 and a target of 1620x1215. Equal width and height
                            // take the width branch.
                            if (options.outWidth >= options.outHeight && options.outWidth > scaleW) {
                                // Integer division rounds down, so a 2000-wide image gives
                                // 2000/1620 = 1 and no subsampling. BitmapFactory also rounds
                                // inSampleSize down to a power of two, so 3 acts as 2.
                                options.inSampleSize = options.outWidth / scaleW;
                                double d = options.outHeight;
                                options.outHeight = (int) ((double) scaleW / options.outWidth * d);
                                options.outWidth = scaleW;
                            } else if (options.outHeight > options.outWidth && options.outHeight > scaleH) {
                                // Example for a 2880 height limit: a 3000x4000 image gives
                                // 4000/2880 = 1 and a target width of 2880/4000 * 3000 = 2160.
                                options.inSampleSize = options.outHeight / scaleH;
                                double d = options.outWidth;
                                options.outWidth = (int) ((double) scaleH / options.outHeight * d);
                                options.outHeight = scaleH;
                            }
                            // Stored in bitmap so that onStart() can reuse it. When decoding yields
                            // null, no rotation is attempted.
                            this.bitmap = BitmapFactory.decodeStream(cacheDecodeStream, null, options);
                            if (needsRotation && this.bitmap != null) {
                                // After decoding, BitmapFactory sets outWidth and outHeight to the
                                // decoded bitmap's size, so this call covers the whole bitmap and
                                // only applies the rotation with filtering.
                                this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
                            }
                            Bitmap result = this.bitmap;
                            // On success the streams are closed in reverse order of opening.
                            cacheDecodeStream.close();
                            cacheExifStream.close();
                            cacheBoundsStream.close();
                            cacheOutputStream.close();
                            return result;
                        } catch (Throwable th) {
                            try {
                                cacheDecodeStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    } catch (Throwable th3) {
                        try {
                            cacheExifStream.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                } catch (Throwable th5) {
                    try {
                        cacheBoundsStream.close();
                    } catch (Throwable th6) {
                        th5.addSuppressed(th6);
                    }
                    throw th5;
                }
            } catch (Throwable th7) {
                try {
                    cacheOutputStream.close();
                } catch (Throwable th8) {
                    th7.addSuppressed(th8);
                }
                throw th7;
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
