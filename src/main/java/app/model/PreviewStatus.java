/*
 * Records whether a preview is available, along with a failure text. Both are read from and
 * written to JSON under the same two keys.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewStatus {

  public PreviewStatus() {
  }

  public String failure;
  public boolean preview;

  /**
   * preview is required. failure becomes the empty string when absent, so parsed instances never
   * hold null there.
   */
  public PreviewStatus(JSONObject object) throws JSONException {
    failure = object.optString("failure");
    preview = object.getBoolean("preview");
  }

  public JSONObject toJson() throws JSONException {
    return new JSONObject()
        .put("failure", failure)
        .put("preview", preview);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof PreviewStatus)) {
      return false;
    }

    PreviewStatus that = (PreviewStatus) o;

    // failure must be non-null on this side.
    return preview == that.preview && failure.equals(that.failure);
  }

}
