/*
 * Caches folder listings by URL in memory and saves all of them as one JSON object under the key
 * "_" in the cache storage area. loadFromStorage rebuilds the map from that object. putFolder
 * updates the map and queues a write of a copy of it on MainThread.serial, so writes run in the
 * order they were queued and the last queued snapshot is what stays on disk. Each stored value
 * holds root, items, hasMore and errorType.
 */
package app.filecache;

import app.model.FileEntry;

import storage.StorageArea;

import app.task.MainThread;

import logging.FileLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.listing.Folder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FolderCache {

    public static final HashMap<String, Folder> folders;
    public static final StorageArea storage;

    static {
        storage = StorageArea.cache;
        folders = new HashMap<>();
    }

    public static boolean hasFolder(String folderUrl) {
        return folders.containsKey(folderUrl);
    }

    public static Folder getFolder(String folderUrl) {
        return folders.get(folderUrl);
    }

    public static void loadFromStorage() {
        if(storage.exists("_")) {
            JSONObject rootObject;
            try {
                rootObject = new JSONObject(new String(storage.read("_")));
                Iterator<String> keys = rootObject.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Each value needs a root object and an items array, and a missing one throws
                    // and ends the load; folders parsed before the failure stay in the map.
                    JSONObject obj = rootObject.getJSONObject(key);

                    FileEntry root = new FileEntry(obj.getJSONObject("root"));
                    JSONArray itemsObj = obj.getJSONArray("items");
                    FileEntry[] items = new FileEntry[itemsObj.length()];
                    for(int i = 0; i < items.length; i ++) {
                        items[i] = new FileEntry(itemsObj.getJSONObject(i));
                    }

                    Folder f = new Folder();
                    f.root = root;
                    f.items = items;
                    // optBoolean and optString return defaults instead of throwing when the key is
                    // absent, so these two fields may be left out of the JSON.
                    f.hasMore = obj.optBoolean("hasMore");
                    f.errorType = obj.optString("errorType");

                    folders.put(key, f);
                }
            } catch(Exception e) {
                FileLogger.log("FolderCache", "folder cache failed to load, " + e.getMessage());
                // Any parse failure is logged and rethrown unchecked, so a corrupt file stops the
                // caller instead of giving an empty cache.
                throw new RuntimeException(e);
            }
        }
    }

    public static void putFolder(String path, Folder folder) {
        folders.put(path, folder);
        // The copy is shallow: the set of keys is fixed for the write, but the Folder objects are
        // the same ones held by the live map.
        HashMap<String, Folder> snapshot = new HashMap<>(folders);
        MainThread.serial.execute(() -> writeSnapshot(snapshot));
    }

    public static void writeSnapshot(HashMap<String, Folder> foldersSnapshot) {
        JSONObject foldersJSON = new JSONObject();
        try {
            for (Map.Entry<String, Folder> entry : foldersSnapshot.entrySet()) {
                // A null folder is logged and left out of the JSON, so it drops off disk while it
                // stays in memory.
                if (entry.getValue() != null) {
                    foldersJSON.put(entry.getKey(), entry.getValue().toJson());
                } else {
                    FileLogger.log("FolderCache", "folder \"" + entry.getKey() + "\" is null in cache, removing...");
                }
            }
        } catch(JSONException e) {
            throw new RuntimeException(e);
        }
        storage.write("_", foldersJSON.toString().getBytes());
    }
}
