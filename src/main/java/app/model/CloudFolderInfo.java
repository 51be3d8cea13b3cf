/*
 * Carries a folder's identity, owner and sharing flags. The constructor reads them from JSON and
 * toJson writes them back under the same keys, so its output can be passed to the constructor
 * again.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFolderInfo {

  public String uid;
  public String groupUid;
  public boolean isShared;
  public String name;
  public String ownerFriendlyName;
  public String ownerUid;
  public boolean passphraseProtected;
  public String type;

  /**
   * Every key is required. getString and getBoolean throw JSONException when a key is missing or
   * cannot be read as that type, so a partial object fails construction.
   */
  public CloudFolderInfo(JSONObject jsonObject) throws JSONException {
    uid = jsonObject.getString("uid");
    groupUid = jsonObject.getString("groupUid");
    isShared = jsonObject.getBoolean("isShared");
    name = jsonObject.getString("name");
    ownerFriendlyName = jsonObject.getString("ownerFriendlyName");
    ownerUid = jsonObject.getString("ownerUid");
    passphraseProtected = jsonObject.getBoolean("passphraseProtected");
    type = jsonObject.getString("type");
  }

  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("uid", uid)
        .put("groupUid", groupUid)
        .put("isShared", isShared)
        .put("name", name)
        .put("ownerFriendlyName", ownerFriendlyName)
        .put("ownerUid", ownerUid)
        .put("passphraseProtected", passphraseProtected)
        .put("type", type);
  }

}
