/*
 * Keeps 200 by 200 thumbnails of files, keyed by href, in memory and in the cache storage area,
 * and fades them into file rows. store decodes an image, applies its EXIF rotation and crops it,
 * shows it in a waiting row, then writes it as PNG under a random name in the "________/" folder
 * and records that name with a timestamp in the index, saved at "________/_". loadIndex resets
 * both maps and rereads the index. loadItems then fills bitmaps from disk, or drops thumbnails
 * whose timestamp no longer matches the file. renamePrefix and renameKeys move entries when hrefs
 * change.
 */
package app.filecache;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Pair;
import android.view.View;

import app.task.MainThread;

import storage.StorageArea;

import app.ui.FileRowItem;

import app.model.FileEntry;

import androidx.exifinterface.media.ExifInterface;

import logging.FileLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class ThumbnailCache {

    /**
     * Maps each href to an object with "filename", the storage name of its PNG, and "timestamp";
     * it lists every stored thumbnail, whether loaded or not.
     */
    public static JSONObject index;
    /**
     * Only loadIndex creates this map, so loadIndex must run before store, loadItems or renameKeys
     * use it.
     */
    public static HashMap<String, Bitmap> bitmaps;

    /**
     * Each listener is cast to FileRowItem.ThumbnailCallback when a thumbnail arrives or goes, so
     * any other type would fail that cast.
     */
    public static HashMap<String, ThumbnailListener> listeners;

    public static StorageArea storage;

    static {
        listeners = new HashMap<>();
        storage = StorageArea.cache;
    }

    /**
     * Any exception, such as a missing index entry or an unreadable file, is logged and gives
     * null; bytes that decodeByteArray can't decode also give null, with no log line.
     */
    public static Bitmap load(String item) {
        JSONObject entry;
        String filename;
        byte[] bitmapBytes;

        try {
            entry = index.getJSONObject(item);
            filename = entry.getString("filename");

            bitmapBytes = storage.read(filename);
            return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
        } catch(Exception e) {
            FileLogger.log("ThumbnailCache", "failed to load thumbnail at: " + item);
            FileLogger.log("ThumbnailCache", "message: " + e.getMessage());
            return null;
        }
    }

    /**
     * The timestamp is stored as given; loadItems later compares it with the file's modification
     * time and treats -1 as not yet known.
     */
    public static void store(String item, long timestamp, byte[] bitmapBytes) throws IOException, JSONException {
        Bitmap originalBitmap;
        Bitmap thumbnail;
        ExifInterface exif;
        Matrix m;

        JSONObject entry;
        String filename;

        originalBitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);

        exif = new ExifInterface(new ByteArrayInputStream(bitmapBytes));
        // getRotationDegrees gives 0, 90, 180 or 270; for 90 the bitmap is redrawn through a
        // matrix turned a quarter turn, so the thumbnail shows upright.
        if(exif.getRotationDegrees() != 0) {
            m = new Matrix();
            m.postRotate(exif.getRotationDegrees());

            originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,originalBitmap.getWidth(),
                    originalBitmap.getHeight(), m, true);
        }
        // extractThumbnail scales the image so its shorter side is 200, then keeps the centred 200
        // by 200 square. A 4000 by 3000 photo becomes about 267 by 200, with about 33 pixels cut
        // from each side. OPTIONS_RECYCLE_INPUT frees the source bitmap.
        thumbnail = ThumbnailUtils.extractThumbnail(originalBitmap, 200, 200,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // The in-memory map gets the thumbnail before it is written, so loadItems finds it without
        // reading disk.
        bitmaps.put(item, thumbnail);

        {
            ThumbnailListener listener = listeners.get(item);
            if (listener != null) {
                // fade the row's icon out and the new thumbnail in
                MainThread.runOnUi(() -> {
                    FileRowItem.ThumbnailCallback callback = (FileRowItem.ThumbnailCallback) listener;
                    // The row may have been reused for another file by the time this runs, so the
                    // fade only happens if its host is active and the row still shows this href.
                    if (FileRowItem.getHost(callback.row).isActive()
                            && item.equals(FileRowItem.getEntry(callback.row).href)) {
                        callback.holder.thumbnail.setAlpha(0.0F);
                        callback.holder.thumbnail.setImageBitmap(thumbnail);
                        ObjectAnimator.ofFloat(callback.holder.icon, View.ALPHA, 1.0F, 0.0F).start();
                        ObjectAnimator.ofFloat(callback.holder.thumbnail, View.ALPHA, 0.0F, 1.0F).start();
                    }
                });
            }
        }

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.PNG, 100, boas);

        bitmapBytes = boas.toByteArray();

        // An href stored before keeps its filename, so the new PNG overwrites the old file instead
        // of leaving it behind.
        if(index.has(item)) {
            filename = index.getJSONObject(item).getString("filename");
        } else {
            filename = "________/" + UUID.randomUUID().toString();
        }

        entry = new JSONObject();
        index.put(item, entry.put("filename", filename).put("timestamp", timestamp));

        // The PNG is written before the index is saved, so the saved index names this file only
        // after the file exists.
        storage.write(filename, bitmapBytes);
        storage.write("________/_", index.toString().getBytes());
    }

    public static void loadIndex() {
        // Both maps are replaced synchronously, but the file is read on MainThread.serial. Until
        // that read finishes, index is empty and every lookup misses.
        bitmaps = new HashMap<>(); //clear bitmaps
        index = new JSONObject(); //clear index

        // Without an index file both maps stay empty and nothing is scheduled.
        if(storage.exists("________/_")) {
            MainThread.serial.execute(() -> {
                try {
                    index = new JSONObject(new String(storage.read("________/_")));

                    // Keys are collected first and removed after the loop, because removing from
                    // the object while its keys are iterated would break the iteration.
                    ArrayList<String> toDelete = new ArrayList<>();
                    Iterator<String> keys = index.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String filename = index.getJSONObject(key).getString("filename");
                        if(!storage.exists(filename)) {
                            toDelete.add(key);
                        }
                    }
                    // The pruned index changes only in memory here; it reaches disk with the next
                    // index write.
                    if(!toDelete.isEmpty()) {
                        FileLogger.log("ThumbnailCache", "removing junk thumbnails");
                        for(String s : toDelete) {
                            index.remove(s);
                        }
                    }
                } catch(Exception e) {
                    // If parsing fails, index keeps the empty object set above.
                    FileLogger.log("ThumbnailCache", "failed to load thumbnails JSON, " + e.getMessage());
                }
            });
        } else {
            index = new JSONObject();
        }
    }

    /**
     * Collects the renames first and applies them in one renameKeys call, so the index is not
     * changed while its keys are iterated and is saved only once.
     */
    public static void renamePrefix(String oldPrefix, String newPrefix) {
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        String newKey;
        // The index lists every stored thumbnail, also those not loaded into bitmaps yet.
        for(Iterator<String> keys = index.keys(); keys.hasNext(); ) {
            String oldKey = keys.next();
            if(oldKey.startsWith(oldPrefix)) {
                // Only the leading prefix is replaced: with oldPrefix "/a" and newPrefix "/x",
                // "/a/b/a" becomes "/x/b/a".
                newKey = newPrefix + oldKey.substring(oldPrefix.length());

                pairs.add(Pair.create(oldKey, newKey));
            }
        }
        if(!pairs.isEmpty()) {
            renameKeys(pairs.toArray(new Pair[]{}));
        }
    }

    @SafeVarargs
    public static void renameKeys(Pair<String, String>... renames) {
        String key;
        String newKey;
        boolean changed;

        changed = false;
        for(Pair<String, String> rename : renames) {
            // Keys are hrefs as given, so both names are taken as they are.
            key = rename.first;
            newKey = rename.second;

            // An indexed thumbnail moves even when it is not loaded into bitmaps yet.
            if(index.has(key)) {
                if(bitmaps.containsKey(key)) {
                    bitmaps.put(newKey, bitmaps.remove(key));
                }
                try {
                    index.put(newKey, index.remove(key));
                    changed = true;
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if(changed) {
            storage.write("________/_", index.toString().getBytes());
        }
    }


    /**
     * Runs on MainThread.serial. Folders and hrefs missing from the index are skipped.
     */
    public static void loadItems(FileEntry... items) {
        FileLogger.log("ThumbnailCache", "loadItems");
        MainThread.serial.execute(() -> {
            JSONObject entry;
            String filename;
            Bitmap bitmap;
            long timestamp;
            long modifiedTime;
            String lastModified;

            for(FileEntry item : items) {
                if(item.isFolder) {
                    continue;
                }

                String href = item.href;
                try {
                    if (!index.has(href)) {
                        continue;
                    }

                    // An href not yet in memory is read from disk. One already in memory is
                    // instead checked against the file's modification time, so each item gets one
                    // of the two per call.
                    if (!bitmaps.containsKey(href)) {
                        bitmap = load(href);
                        if (bitmap != null) {
                            bitmaps.put(href, bitmap);

                            ThumbnailListener listener = listeners.get(href);
                            if (listener != null) {
                                Bitmap finalBitmap = bitmap;
                                MainThread.runOnUi(() -> {
                                    FileRowItem.ThumbnailCallback callback = (FileRowItem.ThumbnailCallback) listener;
                                    if (FileRowItem.getHost(callback.row).isActive()
                                            && href.equals(FileRowItem.getEntry(callback.row).href)) {
                                        callback.holder.thumbnail.setAlpha(0.0F);
                                        callback.holder.thumbnail.setImageBitmap(finalBitmap);
                                        ObjectAnimator.ofFloat(callback.holder.icon, View.ALPHA, 1.0F, 0.0F).start();
                                        ObjectAnimator.ofFloat(callback.holder.thumbnail, View.ALPHA, 0.0F, 1.0F).start();
                                    }
                                });
                            }
                        } else {
                            // Only the index entry is dropped for a thumbnail that can't be
                            // loaded; its stored file is not deleted here.
                            index.remove(href);
                        }
                    } else {
                        lastModified = item.lastModified;
                        // With no modification time there is nothing to compare, so the cached
                        // thumbnail stays.
                        if (lastModified == null) {
                            continue;
                        }

                        // The text is read in the device's default time zone and must start in
                        // this pattern, or parse throws; the catch below logs that and moves on to
                        // the next item.
                        modifiedTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                Locale.getDefault()).parse(lastModified).getTime();
                        timestamp = index.getJSONObject(href).getLong("timestamp");

                        // Equal times keep the thumbnail, and -1 is replaced by the file's time.
                        // Any other difference means the file changed, so the bitmap, the stored
                        // file and the index entry are all removed.
                        if (timestamp != modifiedTime) {
                            if (timestamp == -1) {
                                index.getJSONObject(href).put("timestamp", modifiedTime);
                            } else {
                                //remove
                                bitmaps.remove(href);
                                filename = index.getJSONObject(href).getString("filename");
                                storage.delete(filename);
                                index.remove(href);

                                ThumbnailListener listener = listeners.get(href);
                                if (listener != null) {
                                    // fade the thumbnail out and the row's icon back in
                                    MainThread.runOnUi(() -> {
                                        FileRowItem.ThumbnailCallback callback = (FileRowItem.ThumbnailCallback) listener;
                                        // Only a fully shown thumbnail fades out, and this check
                                        // compares the row's href after Uri.decode, unlike the
                                        // fade-in checks.
                                        if (FileRowItem.getHost(callback.row).isActive()
                                                && callback.holder.thumbnail.getAlpha() == 1.0F
                                                && href.equals(Uri.decode(FileRowItem.getEntry(callback.row).href))) {
                                            callback.holder.icon.setAlpha(0.0F);
                                            ObjectAnimator.ofFloat(callback.holder.icon, View.ALPHA, 0.0F, 1.0F).start();
                                            ObjectAnimator.ofFloat(callback.holder.thumbnail, View.ALPHA, 1.0F, 0.0F).start();
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    FileLogger.log("ThumbnailCache", "Failed to load thumbnail at: " + href);
                    FileLogger.log("ThumbnailCache", "message: " + e.getMessage());
                }
            }

            // The index is saved once after all items, whether or not any entry changed.
            storage.write("________/_", index.toString().getBytes());
        });
    }


    public interface ThumbnailListener {
    }
}
