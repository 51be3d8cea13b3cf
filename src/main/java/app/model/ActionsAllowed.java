/*
 * Holds the flags for what may be done with an entry, each false by default, plus optional invite
 * and preview details. toJson writes every flag and adds the two nested objects only when they are
 * set. equals compares every field, and uses Objects.equals so that a null nested object matches
 * only null.
 */
package app.model;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionsAllowed {

  /**
   * Serialized under the key "_delete", not "delete". FileEntry's JSON constructor reads it back
   * from that same key.
   */
  public boolean delete = false;
  public boolean copy = false;
  public boolean move = false;
  public boolean createFile = false;
  public boolean createFolder = false;
  public boolean download = false;
  public boolean allowShowDeleted = false;
  public boolean manageSharing = false;
  public boolean leaveShare = false;
  public boolean versioning = false;
  public boolean undelete = false;
  public boolean createPublicLink = false;

  /**
   * Both nested objects stay null unless assigned, and toJson then leaves their keys out.
   */
  public InvitePermissions invitePermissions;
  public PreviewStatus previewStatus;

  public JSONObject toJson() throws JSONException {
    JSONObject actions = new JSONObject()
        .put("allowShowDeleted", allowShowDeleted)
        .put("copy", copy)
        .put("createFile", createFile)
        .put("createFolder", createFolder)
        .put("_delete", delete)
        .put("undelete", undelete)
        .put("download", download)
        .put("manageSharing", manageSharing)
        .put("leaveShare", leaveShare)
        .put("move", move)
        .put("versioning", versioning)
        .put("createPublicLink", createPublicLink);
    if (invitePermissions != null) {
      actions.put("invitePermissions", invitePermissions.toJson());
    }
    if (previewStatus != null) {
      actions.put("previewStatus", previewStatus.toJson());
    }
    return actions;
  }

  /**
   * Compares all twelve flags and both nested objects. The nested comparisons delegate to each
   * class's own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof ActionsAllowed)) {
      return false;
    }

    ActionsAllowed that = (ActionsAllowed) o;

    return delete == that.delete
        && copy == that.copy
        && move == that.move
        && createFile == that.createFile
        && createFolder == that.createFolder
        && createPublicLink == that.createPublicLink
        && manageSharing == that.manageSharing
        && leaveShare == that.leaveShare
        && download == that.download
        && allowShowDeleted == that.allowShowDeleted
        && versioning == that.versioning
        && undelete == that.undelete
        && Objects.equals(invitePermissions, that.invitePermissions)
        && Objects.equals(previewStatus, that.previewStatus)
    ;
  }

}
