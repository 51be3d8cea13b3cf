/*
 * Holds one public link share and converts it from and to the JSON that the share requests use.
 * The JSON constructor requires isDirectory, href and accessMode, and throws if any is missing or
 * if the mode is not a SharePermission name. Every other key falls back to an empty string, to no
 * expiration, or to the default protection level. toJson writes the same keys back and leaves out
 * expiration when there is none.
 */
package links;

import app.model.SharePermission;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One public link of an entry. The JSON keys are those of the share that AppUtils'
 * updateShare/deleteShare and createShare requests read; the expiration is "yyyy-MM-dd".
 */
public class PublicLinkSettings {
    public boolean isFolder;
    public String href;
    public SharePermission accessMode;
    public Date expiration;
    public String url;
    public String createDate;
    public String id;
    public String key;
    public String protectionLevel = "publicLink";
    public String resourceName;

    public PublicLinkSettings() {
    }

    public PublicLinkSettings(JSONObject json) throws JSONException, ParseException {
        isFolder = json.getBoolean("isDirectory");
        href = json.getString("href");
        accessMode = SharePermission.valueOf(json.getString("accessMode"));
        String date = json.optString("expiration");
        // A missing or empty expiration becomes null, meaning no expiry. A yyyy-MM-dd value parses
        // to midnight of that day in the default time zone.
        expiration = date.isEmpty() ? null : dateFormat().parse(date);
        url = json.optString("publicLink");
        createDate = json.optString("createDate");
        id = json.optString("id");
        key = json.optString("key");
        protectionLevel = json.optString("protectionLevel", protectionLevel);
        resourceName = json.optString("resourceName");
    }

    public static SimpleDateFormat dateFormat() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits and pattern independent of the user's locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("isDirectory", isFolder)
                .put("href", href)
                .put("accessMode", accessMode)
                .put("publicLink", url)
                .put("createDate", createDate)
                .put("id", id)
                .put("key", key)
                .put("protectionLevel", protectionLevel)
                .put("resourceName", resourceName);
        // With no expiration the key is left out entirely rather than written as an empty value.
        if (expiration != null)
            json.put("expiration", dateFormat().format(expiration));
        return json;
    }
}
