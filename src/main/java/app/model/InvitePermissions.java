/*
 * Pairs an allowed-access string with the invitation settings that apply to it. Both are read from
 * JSON and written back under the same keys, and equals compares both.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitePermissions {

  public String allowedAccess;
  public InvitationSettings invitationSettings;

  /**
   * Both keys are required. The nested settings are parsed right away, so any error there also
   * fails this constructor.
   */
  public InvitePermissions(JSONObject jsonObject) throws JSONException {
    allowedAccess = jsonObject.getString("allowedAccess");
    invitationSettings = new InvitationSettings(jsonObject.getJSONObject("invitationSettings"));
  }

  public InvitePermissions() {
  }

  public InvitationSettings getInvitationSettings() {
    return invitationSettings;
  }

  /**
   * Both fields must be non-null here and in equals, which dereference them. The no-argument
   * constructor leaves both null.
   */
  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("allowedAccess", allowedAccess)
        .put("invitationSettings", invitationSettings.toJson());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof InvitePermissions)) {
      return false;
    }

    InvitePermissions that = (InvitePermissions) o;

    return allowedAccess.equals(that.allowedAccess)
        && invitationSettings.equals(that.invitationSettings);
  }

}
