package app.listing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FileEntry;

/**
 * A folder listing as FolderCache keeps it: the folder's own entry, its items, whether more
 * pages follow, and the portal's error type ("" when none).
 */
public class Folder {

    public FileEntry root;
    public FileEntry[] items;
    public boolean hasMore;
    public String errorType;

    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (FileEntry item : items) {
            array.put(item.toJson());
        }
        return new JSONObject()
                .put("root", root.toJson())
                .put("items", array)
                .put("hasMore", hasMore)
                .put("errorType", errorType);
    }
}
