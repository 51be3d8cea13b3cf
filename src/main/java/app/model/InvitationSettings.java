/*
 * Holds sharing-invite limits: lifetimes, whether collaborators may reshare, and the allowed and
 * default protection levels. The constructor reads a JSON object and toJson writes the same keys
 * back, storing levels as their enum names. equals compares every field, and uses Arrays.equals so
 * the level lists must match in order.
 */
package app.model;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationSettings {

  public boolean allowCollaboratorsToReshareContent;
  public int shareMaxValidityDuration;
  public long inviteLifetime;
  public long allowedFrequentContactsTime;
  public ProtectionLevel defaultProtectionLevel;
  public ProtectionLevel[] protectionLevels;

  /**
   * Every key except shareMaxValidityDuration is required, and shareMaxValidityDuration defaults
   * to 0. A missing key throws JSONException, and a level name with no ProtectionLevel constant
   * throws IllegalArgumentException.
   */
  public InvitationSettings(JSONObject jsonObject) throws JSONException {
    allowCollaboratorsToReshareContent = jsonObject.getBoolean(
        "allowCollaboratorsToReshareContent");
    shareMaxValidityDuration = jsonObject.optInt("shareMaxValidityDuration");
    inviteLifetime = jsonObject.getLong("inviteLifetime");
    allowedFrequentContactsTime = jsonObject.getLong("allowedFrequentContactsTime");
    // The single default level lives under the plural key "defaultProtectionLevels", and toJson
    // writes it under that same key.
    defaultProtectionLevel = ProtectionLevel.valueOf(jsonObject.getString("defaultProtectionLevels"));
    JSONArray jsonArray = jsonObject.getJSONArray("protectionLevels");
    protectionLevels = new ProtectionLevel[jsonArray.length()];
    for (int i = 0; i < protectionLevels.length; i++) {
      protectionLevels[i] = ProtectionLevel.valueOf(jsonArray.getString(i));
    }
  }

  public InvitationSettings() {
  }

  public int getShareMaxValidityDuration() {
    return shareMaxValidityDuration;
  }

  /**
   * protectionLevels must be non-null here, so an instance made with the no-argument constructor
   * needs it assigned first.
   */
  public JSONObject toJson() throws JSONException {
    JSONArray jsonLevels = new JSONArray();
    for (ProtectionLevel level: protectionLevels) {
      jsonLevels.put(level.toString());
    }
    return new JSONObject()
        .put("allowCollaboratorsToReshareContent", allowCollaboratorsToReshareContent)
        .put("shareMaxValidityDuration", shareMaxValidityDuration)
        .put("inviteLifetime", inviteLifetime)
        .put("allowedFrequentContactsTime", allowedFrequentContactsTime)
        .put("defaultProtectionLevels", defaultProtectionLevel)
        .put("protectionLevels", jsonLevels);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof InvitationSettings)) {
      return false;
    }

    InvitationSettings that = (InvitationSettings) o;

    return allowCollaboratorsToReshareContent == that.allowCollaboratorsToReshareContent
        && shareMaxValidityDuration == that.shareMaxValidityDuration
        && inviteLifetime == that.inviteLifetime
        && allowedFrequentContactsTime == that.allowedFrequentContactsTime
        && defaultProtectionLevel == that.defaultProtectionLevel
        && Arrays.equals(protectionLevels, that.protectionLevels);
  }

  /**
   * Constant names are the exact strings that appear in JSON, so renaming one breaks parsing of
   * that value.
   */
  public enum ProtectionLevel {
    publicLink,
    textMessage,
    email,
  }

}
