package app.model;

import java.util.Objects;

/**
 * The last action on an entry and the user who did it.
 */
public class FileInfo {

  public String user;
  public String action;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof FileInfo)) {
      return false;
    }

    FileInfo that = (FileInfo) o;

    return Objects.equals(user, that.user) && Objects.equals(action, that.action);
  }

}
