package app.cache;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.FileEntry;

/**
 * A file kept by the offline cache or the upload queue. Besides the file's own JSON it stores
 * whether it waits in the queue, whether it is being transferred, the storage key of its
 * encrypted copy, and which of its size and date changed locally.
 */
public class CacheEntry extends FileEntry {

    public boolean queued;
    public boolean inProgress;
    public String storageKey;
    public boolean sizeChanged;
    public boolean lastModifiedChanged;

    public CacheEntry(JSONObject json) throws JSONException {
        super(json);
        queued = json.optBoolean("inQueue");
        inProgress = json.optBoolean("inProgress");
        storageKey = json.optString("storageKey", null);
        sizeChanged = json.optBoolean("sizeChanged");
        lastModifiedChanged = json.optBoolean("lastModifiedChanged");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson()
                .put("inQueue", queued)
                .put("inProgress", inProgress)
                .put("storageKey", storageKey)
                .put("sizeChanged", sizeChanged)
                .put("lastModifiedChanged", lastModifiedChanged);
    }
}
