/*
 * Describes one remote entry, built either from a Document or from a JSON object, and toJson
 * writes it back under the keys the JSON constructor reads. Display text is cached: getSizeText
 * and getPrettyTime rebuild their strings only when the matching stale flag is set, and setSize
 * and setLastModified set those flags. Changes should therefore go through the setters rather than
 * the fields. setPosition, setSize and setHasWarning notify an optional listener on each call.
 * Equality and hashing start from href, so href must be non-null before an entry is compared or
 * put in a hash collection.
 */
package app.model;

import android.content.Context;

import it.fastcloud.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import model.Document;

/**
 * This class represents a generic file or folder in the remote file system.
 */
public class FileEntry {

  public String name;
  public String lastModified;
  public String href;
  public String extension;
  public boolean isFolder;
  public boolean isShared;
  public boolean isDeleted;
  public SharePermission permission;
  public boolean hasLinks;
  public String scope;
  public boolean isSelected;
  /**
   * Byte count. The JSON constructor reads it only for files, so a folder parsed from JSON keeps
   * 0.
   */
  public long size;
  /**
   * Cached relative-time label for lastModified, refreshed by getPrettyTime while prettyTimeStale
   * is set.
   */
  public String prettyTime;

  public ActionsAllowed actionsAllowed;
  public CloudFolderInfo cloudFolderInfo;
  public String sizeText;
  public FileInfo lastActionBy;
  public PositionListener positionListener;
  public SizeListener sizeListener;
  public WarningListener warningListener;
  /**
   * Stays -1 until setPosition is called.
   */
  public int position = -1;
  public boolean hasWarning;
  /**
   * Both stale flags start true, so the first getter call computes its text.
   */
  public boolean prettyTimeStale = true;
  public boolean sizeTextStale = true;
  /**
   * Keys are lower-case extensions without a dot. Both lookups lower-case their input first, so
   * "JPG" resolves like "jpg", and unlisted extensions fall back to file_generic.
   */
  public static final HashMap<String, Integer> iconByExtension;

  static {
    iconByExtension = new HashMap<>();
    iconByExtension.put("jpg", R.drawable.file_image);
    iconByExtension.put("jpeg", R.drawable.file_image);
    iconByExtension.put("png", R.drawable.file_image);
    iconByExtension.put("bmp", R.drawable.file_image);
    iconByExtension.put("doc", R.drawable.file_word);
    iconByExtension.put("docx", R.drawable.file_word);
    iconByExtension.put("xls", R.drawable.file_excel);
    iconByExtension.put("xlsx", R.drawable.file_excel);
    iconByExtension.put("ppt", R.drawable.file_power_point);
    iconByExtension.put("pptx", R.drawable.file_power_point);
    iconByExtension.put("pdf", R.drawable.file_pdf);
    iconByExtension.put("xml", R.drawable.file_code);
    iconByExtension.put("html", R.drawable.file_code);
    iconByExtension.put("mp4", R.drawable.file_video);
    iconByExtension.put("mkv", R.drawable.file_video);
    iconByExtension.put("wma", R.drawable.file_music);
    iconByExtension.put("mov", R.drawable.file_video);
    iconByExtension.put("zip", R.drawable.file_archive);
    iconByExtension.put("rar", R.drawable.file_archive);
    iconByExtension.put("mp3", R.drawable.file_music);
    iconByExtension.put("db", R.drawable.file_db);
    iconByExtension.put("one", R.drawable.file_one_note);
    iconByExtension.put("vsdx", R.drawable.file_visio);
    iconByExtension.put("vsd", R.drawable.file_visio);
    iconByExtension.put("mpp", R.drawable.file_project);
    iconByExtension.put("pub", R.drawable.file_publisher);
    iconByExtension.put("mdb", R.drawable.file_access);
    iconByExtension.put("pst", R.drawable.email);
    iconByExtension.put("msg", R.drawable.email);
    iconByExtension.put("eml", R.drawable.email);
    iconByExtension.put("xsn", R.drawable.file_info_path);
    iconByExtension.put("apk", R.drawable.file_apk);
  }

  /**
   * Copies Document fields one by one into this entry and always sets lastActionBy. Construction
   * fails with NullPointerException when attachment or owner is set, so only documents with both
   * null convert.
   */
  public FileEntry(Document document) {
    name = document.title;
    isFolder = document.starred;
    isDeleted = document.locked;
    // Uses the default locale and the same pattern that formatRelativeDate parses, with no zone
    // suffix.
    lastModified = new SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss",
        Locale.getDefault()).format(document.modified);
    href = document.mimeType;
    extension = document.path;
    isShared = document.pinned;
    hasLinks = document.archived;
    size = document.sizeBytes;
    scope = document.thumbnail;
    // Maps the access constant by name. A name with no SharePermission constant throws
    // IllegalArgumentException.
    permission = SharePermission.valueOf(document.access.name());
    if (document.attachment != null) {
      throw new NullPointerException();
    }
    if (document.owner != null) {
      throw new NullPointerException();
    }
    FileInfo holder = new FileInfo();
    holder.action = document.author;
    holder.user = document.description;
    lastActionBy = holder;
  }

  /**
   * Turns a yyyy-MM-dd'T'HH:mm:ss timestamp into one of these labels: under a minute, one minute,
   * N minutes within the last hour, today at HH:mm, yesterday at HH:mm, or otherwise "d MMM
   * HH:mm". A string that does not parse is rethrown as RuntimeException wrapping the
   * ParseException.
   */
  public static String formatRelativeDate(Context context, String date) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    Date datetime;
    Calendar fileCalendar = Calendar.getInstance();
    try {
      datetime = sdf.parse(date);
      // The parsed time is shifted by the device zone's current offset minus AppUtils.timeOffset,
      // so timeOffset is in milliseconds. For example, a local offset of 3,600,000 with timeOffset
      // 0 turns 10:00 into 11:00.
      int localOffset = fileCalendar.getTimeZone().getOffset((new Date()).getTime());
      datetime.setTime(datetime.getTime() + localOffset - AppUtils.timeOffset);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
    fileCalendar.setTime(datetime);
    Calendar today = Calendar.getInstance();
    boolean sameDay = fileCalendar.get(Calendar.ERA) == today.get(Calendar.ERA)
        && fileCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        && fileCalendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    if (sameDay) {
      // A same-day time later than now gives a negative count, which falls into the under-a-minute
      // label.
      long seconds = (Calendar.getInstance().getTimeInMillis() - fileCalendar.getTimeInMillis())
          / 1000;
      // For example, 150 seconds passes both inner checks and yields minutesAgo with 150 / 60 = 2,
      // using integer division.
      if (seconds < 60 * 60) {
        if (seconds < 60) {
          return context.getString(R.string.lessThanMinuteAgo);
        } else if (seconds < 2 * 60) {
          return context.getString(R.string.oneMinuteAgo);
        } else {
          return context.getString(R.string.minutesAgo, seconds / 60);
        }
      } else {
        return context.getString(R.string.todayAt, clockFormat.format(datetime));
      }
    }
    today = Calendar.getInstance();
    // Adding one to the day of year only works inside a single year. The 31 Dec to 1 Jan case is
    // caught by endOfYear below.
    boolean yesterday = fileCalendar.get(Calendar.ERA) == today.get(Calendar.ERA)
        && fileCalendar.get(Calendar.DAY_OF_YEAR) + 1 == today.get(Calendar.DAY_OF_YEAR)
        && fileCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR);
    // Last day of the previous year, leap years included.
    boolean endOfYear = fileCalendar.get(Calendar.DAY_OF_YEAR)
            == fileCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)
        && today.get(Calendar.DAY_OF_YEAR) == 1
        && fileCalendar.get(Calendar.YEAR) + 1 == today.get(Calendar.YEAR);
    yesterday = yesterday || endOfYear;
    if (yesterday) {
      return context.getString(R.string.yesterdayAt, clockFormat.format(datetime));
    } else {
      // Older dates, and dates on any later day, get an absolute day, month and time.
      return (new SimpleDateFormat("d MMM HH:mm", Locale.getDefault())).format(datetime);
    }
  }

  /**
   * Writes scalars under the keys the JSON constructor reads; note that "lastmodified" is all
   * lower case. A put with a null value drops the key, so a null prettyTime or href is omitted.
   * isSelected is written but the JSON constructor does not read it back, and sizeText and
   * position are not written at all.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject feJson = new JSONObject()
        .put("name", name)
        .put("isFolder", isFolder)
        .put("isDeleted", isDeleted)
        .put("lastmodified", lastModified)
        .put("href", href)
        .put("extension", extension)
        .put("isShared", isShared)
        .put("hasWarning", hasWarning)
        .put("isSelected", isSelected) // Whether the FileEntry is currently selected.
        .put("hasLinks", hasLinks)
        .put("size", size)
        .put("scope", scope)
        .put("permission", permission)
        .put("prettyTime", prettyTime);
    if (actionsAllowed != null) {
      feJson.put("actionsAllowed", actionsAllowed.toJson());
    }
    if (cloudFolderInfo != null) {
      feJson.put("cloudFolderInfo", cloudFolderInfo.toJson());
    }
    if (lastActionBy != null) {
      feJson.put("lastActionBy", new JSONObject()
          .put("user", lastActionBy.user)
          .put("action", lastActionBy.action));
    }
    return feJson;
  }

  /**
   * isFolder and hasLinks are required, and most other keys fall back to defaults. The constructor
   * goes through setHasWarning, setSize and setLastModified so the stale flags get set. The
   * listeners are still null at this point, so no callbacks fire.
   */
  public FileEntry(JSONObject jsonObject) throws JSONException {
    boolean isFolder = jsonObject.getBoolean("isFolder");
    name = jsonObject.optString("name");
    this.isFolder = isFolder;
    isShared = jsonObject.optBoolean("isShared");
    isDeleted = jsonObject.optBoolean("isDeleted");
    href = jsonObject.optString("href");
    // A missing permission defaults to None. An unknown name throws IllegalArgumentException.
    permission = SharePermission.valueOf(jsonObject.optString("permission", "None"));
    hasLinks = jsonObject.getBoolean("hasLinks");
    setHasWarning(jsonObject.optBoolean("hasWarning"));
    scope = jsonObject.optString("scope");
    if (jsonObject.has("cloudFolderInfo")) {
      cloudFolderInfo = new CloudFolderInfo(jsonObject.getJSONObject("cloudFolderInfo"));
    }
    if (!isFolder) {
      setSize(jsonObject.optLong("size"));
      extension = jsonObject.optString("extension");
    }
    setLastModified(jsonObject.optString("lastmodified", null));
    // Read after setLastModified, so a stored label is kept but stays marked stale and is
    // recomputed on the first getPrettyTime call.
    prettyTime = jsonObject.optString("prettyTime", null);
    if (jsonObject.has("lastActionBy")) {
      JSONObject jsonActionBy = jsonObject.getJSONObject("lastActionBy");
      FileInfo holder = new FileInfo();
      holder.action = jsonActionBy.optString("action");
      holder.user = jsonActionBy.optString("user");
      lastActionBy = holder;
    }

    // Inside actionsAllowed every flag except createPublicLink is required. createPublicLink
    // defaults to false when absent.
    if (jsonObject.has("actionsAllowed")) {
      JSONObject jsonActionsAllowed = jsonObject.getJSONObject("actionsAllowed");
      ActionsAllowed actionsAllowed = new ActionsAllowed();
      actionsAllowed.allowShowDeleted = jsonActionsAllowed.getBoolean("allowShowDeleted");
      actionsAllowed.undelete = jsonActionsAllowed.getBoolean("undelete");
      actionsAllowed.copy = jsonActionsAllowed.getBoolean("copy");
      actionsAllowed.createFile = jsonActionsAllowed.getBoolean("createFile");
      actionsAllowed.createFolder = jsonActionsAllowed.getBoolean("createFolder");
      actionsAllowed.delete = jsonActionsAllowed.getBoolean("_delete");
      actionsAllowed.download = jsonActionsAllowed.getBoolean("download");
      actionsAllowed.manageSharing = jsonActionsAllowed.getBoolean("manageSharing");
      actionsAllowed.leaveShare = jsonActionsAllowed.getBoolean("leaveShare");
      actionsAllowed.move = jsonActionsAllowed.getBoolean("move");
      actionsAllowed.versioning = jsonActionsAllowed.getBoolean("versioning");
      actionsAllowed.createPublicLink = jsonActionsAllowed.optBoolean("createPublicLink");
      this.actionsAllowed = actionsAllowed;
      if (jsonActionsAllowed.has("previewStatus")) {
        this.actionsAllowed.previewStatus = new PreviewStatus(
            jsonActionsAllowed.getJSONObject("previewStatus"));
      }
      if (jsonActionsAllowed.has("invitePermissions")) {
        this.actionsAllowed.invitePermissions = new InvitePermissions(
            jsonActionsAllowed.getJSONObject("invitePermissions"));
      }
    }
  }

  public FileEntry() {
  }

  /**
   * Unlike getIconResId, this throws NullPointerException when extension is null.
   */
  public static int iconForExtension(String extension) {
    Integer icon = iconByExtension.get(extension.toLowerCase());
    return icon == null ? R.drawable.file_generic : icon;
  }

  /**
   * Folders choose an icon from scope, compared case-insensitively, so scope must be non-null for
   * folders. Files use the extension table and fall back to file_generic for a null or unknown
   * extension.
   */
  public int getIconResId() {
    if (isFolder) {
      switch (scope.toLowerCase()) {
        case "backup":
          return R.drawable.backup;
        case "userscontainer":
          return R.drawable.users;
        case "usersfolderscontainer":
          return R.drawable.user;
        default:
          // For any other scope, a folder that is shared or has links gets the shared-folder icon.
          return hasLinks || isShared ? R.drawable.shared_folder : R.drawable.folder;
      }
    } else {
      int icon = R.drawable.file_generic;
      if (extension != null && iconByExtension.containsKey(extension.toLowerCase())) {
        icon = iconByExtension.get(extension.toLowerCase());
      }
      return icon;
    }
  }

  /**
   * Formats the size only when no text is cached or setSize has marked it stale.
   */
  public String getSizeText(Context context) {
    if (sizeText == null || sizeTextStale) {
      sizeText = AppUtils.formatFileSize(context, size);
      sizeTextStale = false;
    }
    return sizeText;
  }

  /**
   * Setters return this so calls can be chained. The listener fires on every call, even when the
   * value is unchanged.
   */
  public FileEntry setPosition(int position) {
    this.position = position;
    if (positionListener != null) {
      positionListener.onPositionChanged(position);
    }
    return this;
  }

  /**
   * Marks sizeText stale before notifying, so a listener that calls getSizeText receives the new
   * text.
   */
  public FileEntry setSize(long size) {
    this.size = size;
    sizeTextStale = true;
    if (sizeListener != null) {
      sizeListener.onSizeChanged(size);
    }
    return this;
  }

  /**
   * Only marks the label stale and has no listener. The new label is built on the next
   * getPrettyTime call.
   */
  public FileEntry setLastModified(String date) {
    lastModified = date;
    prettyTimeStale = true;
    return this;
  }

  public FileEntry setHasWarning(boolean hasWarning) {
    this.hasWarning = hasWarning;
    if (warningListener != null) {
      warningListener.onWarningChanged(hasWarning);
    }
    return this;
  }

  /**
   * When lastModified is null, the stored prettyTime, possibly null, is returned unchanged.
   */
  public String getPrettyTime(Context context) {
    if (lastModified != null && (prettyTime == null || prettyTimeStale)) {
      updatePrettyTime(context);
    }
    return prettyTime;
  }

  public FileEntry setScope(String scope) {
    this.scope = scope;
    return this;
  }

  public FileInfo getLastActionBy() {
    return lastActionBy;
  }

  /**
   * For example, href "/a/b/c.txt" gives "/a/b". An href with no slash makes lastIndexOf return
   * -1, and substring then throws.
   */
  public String getParentPath() {
    return href.substring(0, href.lastIndexOf('/'));
  }

  public void updatePrettyTime(Context context) {
    if (lastModified != null) {
      prettyTime = formatRelativeDate(context, lastModified);
      prettyTimeStale = false;
    }
  }

  /**
   * Compares href, size, sharing, links, deletion, lastModified, lastActionBy, permission and
   * actionsAllowed. name, isFolder, scope, extension and the display caches are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof FileEntry)) {
      return false;
    }

    FileEntry that = (FileEntry) o;

    return ((href.equals(that.href))
        && size == that.size
        && isShared == that.isShared
        && hasLinks == that.hasLinks
        && isDeleted == that.isDeleted
        && Objects.equals(lastModified, that.lastModified)
        && Objects.equals(lastActionBy, that.lastActionBy)
        && permission == that.permission
        && Objects.equals(actionsAllowed, that.actionsAllowed)
    );
  }

  @Override
  public int hashCode() {
    // Equal entries have equal hrefs.
    return href.hashCode();
  }

  /**
   * Each of the three listeners is called synchronously from its setter with the new value.
   */
  public interface SizeListener {
    void onSizeChanged(long size);
  }

  public interface WarningListener {
    void onWarningChanged(boolean hasWarning);
  }

  public interface PositionListener {
    void onPositionChanged(int position);
  }

}
