/*
 * Drives ApiClient against a running portal the way the app does, then checks both what the portal
 * stored on disk and what ApiClient returned. Each test starts with session(), which activates the
 * device through the same public-info and activation calls the login screen uses, and pins the
 * portal's certificate first. Most ApiClient calls report back on the main looper, so the helpers
 * wrap every call in a Result or Task callback and pump() the looper until it is done. resetClient
 * and forgetClient reset ApiClient's static sort, online and credential state on both sides of
 * each test, so no test sees another's leftovers.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.Pair;
import app.browser.pages.BackupBrowserPage;
import app.filecache.ShareActionRegistry;
import app.model.FileEntry;
import app.model.SharePermission;
import app.result.LoadResult;
import app.search.SearchResult;
import app.toast.DeleteItemsCallback;
import app.toast.LeaveItemsCallback;
import app.util.AppUtils;
import com.melterio.settings.UserAgreementActivity;
import filemenu.ConflictDialog;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLException;
import links.PublicLinkSettings;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import pinning.PinningConfig;

/**
 * ApiClient against the running stand-in portal: each operation is sent as the app sends it, after the device was
 * activated as the app activates it, and checked on the portal's store and on what ApiClient hands back.
 */
public class ApiClientTest extends PhoneTest {

  /**
   * Root of the user's drive on the portal; every listing path in these tests starts here, and
   * navigation's first item must point at it.
   */
  private static final String WEBDAV = "/ServicesPortal/webdav";
  private UserAgreementActivity activity;
  /**
   * JUnit 4 builds a new instance for each test, so this starts false in every test and only the
   * first session() call of a test takes the pinning path.
   */
  private boolean pinned;

  @Before
  public void resetClient() {
    // ApiClient's settings are static and outlive a test, so they are put back here: online, and
    // sorted by name, ascending, folders mixed in, deleted items hidden, which the name-order
    // assertions below rely on.
    ApiClient.online = true;
    ApiClient.SortPreferences.sortKey = ApiClient.SortPreferences.SortKey.Name;
    ApiClient.SortPreferences.ascending = true;
    ApiClient.SortPreferences.foldersFirst = false;
    ApiClient.SortPreferences.showDeleted = false;
    // The activity gives the callbacks, Task's progress dialog and the conflict dialogs a real
    // context to show in.
    activity = Robolectric.buildActivity(UserAgreementActivity.class).setup().get();
  }

  /** The next test's app starts as a freshly installed one. */
  @After
  public void forgetClient() {
    ApiClient.online = true;
    // Clearing the credentials and pins makes the next test's session() start from an unactivated,
    // unpinned client.
    ApiClient.serverUrl = ApiClient.deviceUid = ApiClient.sharedSecret = null;
    PinningConfig.acceptedPins = null;
  }

  // ------------------------------------------------------------------------------------------
  // Sign-in, session and the portal's web pages

  @Test
  public void activatesByPasswordAndLoadsSessionAndNavigation() throws Exception {
    session(EMAIL, PASSWORD);
    // A wrong password must be refused with the portal's message, while the device activated by
    // session() stays recorded.
    Exception refused = failure(activate(EMAIL, "wrong"));
    assertTrue(refused.getMessage(), refused.getMessage().contains("Wrong e-mail or password"));
    String devices = Files.readString(data.resolve("meta/devices.properties"));
    // The portal keeps one "<uid>.secret=<secret>" line per device, so this shows the credentials
    // session() stored are the ones the portal issued.
    assertTrue(devices.contains(ApiClient.deviceUid + ".secret=" + ApiClient.sharedSecret));

    put("Docs/a.txt", "12345");
    // Writes these bytes beside the drive root as the avatar file, which login must load as an
    // image one pixel wide.
    Files.write(drive().resolveSibling("avatar.png"), java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    // One-element arrays let the anonymous listeners set a value that the lambda given to pump()
    // can still read.
    boolean[] loggedIn = new boolean[1];
    ApiClient.login(new ApiClient.TaskListener() {
      public void onSuccess() {
        loggedIn[0] = true;
      }

      public void onError(String message) {
        fail(message);
      }
    });
    // login finishes through the main looper, so nothing is filled in until pump() runs it.
    pump(() -> loggedIn[0]);
    assertEquals(EMAIL, AppUtils.email);
    assertEquals("Dana", AppUtils.firstName);
    assertEquals(5, AppUtils.foldersSize);
    // 10L << 30 is 10 × 1,073,741,824 = 10,737,418,240 bytes.
    assertEquals(10L << 30, AppUtils.calculatedQuota);
    assertEquals(1, AppUtils.avatarBitmap.getWidth());

    JSONArray items = ApiClient.fetchNavigationItems().getJSONArray("items");
    assertEquals(WEBDAV, items.getJSONObject(0).getString("href"));
    assertEquals("SharedContainer", items.getJSONObject(1).getString("scope"));
    assertTrue(ApiClient.isServerAvailable());

    ApiClient.clearSession();
    // The portal drops the device's secret line after clearSession, not at once, so the test waits
    // for it; read() returns "" for a missing file, which also ends the wait.
    pump(() -> !read(data.resolve("meta/devices.properties")).contains(".secret="));
  }

  @Test
  public void ssoPageHandsBackACodeThatActivatesOnceAndForgotPasswordResets() throws Exception {
    session(EMAIL, PASSWORD);
    // Reading the response code sends the form; a valid sign-in answers 302 with the activation
    // code in Location's query.
    HttpConnection page = form("/ServicesPortal/activate", "scheme=fastcloud&email=dana%40example.com&password=" + PASSWORD);
    assertEquals(302, page.getResponseCode());
    String location = page.connection.getHeaderField("Location");
    assertTrue(location, location.startsWith("fastcloud://activate?ActivationCode="));
    // The first '=' in the Location ends the query key, so everything after it is the code.
    String code = location.substring(location.indexOf('=') + 1);
    Result<JSONObject> device = new Result<>();
    ApiClient.activateDevice(null, null, code, device);
    String uid = get(device).getString("deviceUID");
    assertTrue(read(data.resolve("meta/devices.properties")).contains(uid + ".email=" + EMAIL));
    // Activating a second time with the same code must fail: a code works once.
    device = new Result<>();
    ApiClient.activateDevice(null, null, code, device);
    failure(device);

    // The login page opened with mobileApp=true must carry the forgot-password form that the next
    // request posts to.
    String forgot = new String(new HttpConnection("https://" + host + "/ServicesPortal/login.html?mobileApp=true")
        .readResponseBody(), StandardCharsets.UTF_8);
    assertTrue(forgot, forgot.contains("action=\"/ServicesPortal/forgot-password\""));
    assertEquals(200, form("/ServicesPortal/forgot-password", "email=dana%40example.com").getResponseCode());
    // The reset mail lands in the user's outbox file; its hex token is posted back with a new
    // password.
    Matcher link = Pattern.compile("token=([0-9a-f]+)").matcher(read(data.resolve("outbox/" + EMAIL + ".txt")));
    assertTrue(link.find());
    assertEquals(200, form("/ServicesPortal/reset", "token=" + link.group(1) + "&password=new-secret").getResponseCode());
    // After the reset only the new password activates.
    failure(activate(EMAIL, PASSWORD));
    get(activate(EMAIL, "new-secret"));
  }

  // ------------------------------------------------------------------------------------------
  // Listing, search, offline

  @Test
  public void listsInPagesOf200SortedAndServesTheCachedPageOffline() throws Exception {
    session(EMAIL, PASSWORD);
    for (int i = 0; i < 205; i++) {
      // %03d zero-pads to three digits, so name order equals number order and f204.txt is the
      // 205th and last entry.
      put(String.format("Big/f%03d.txt", i), "");
    }
    // Pages hold 200 entries: offset 0 gives 200 with hasMore, offset 200 the last 5 without it.
    LoadResult first = fetch(WEBDAV + "/Big", 0);
    assertEquals(200, first.items.length);
    assertTrue(first.hasMore);
    assertEquals("Big", first.folder.name);
    LoadResult second = fetch(WEBDAV + "/Big", 200);
    assertEquals(5, second.items.length);
    assertFalse(second.hasMore);
    assertEquals("f204.txt", second.items[4].name);

    put("Sort/b.txt", "bb");
    put("Sort/c.txt", "ccc");
    put("Sort/Folder/a.txt", "a");
    // By size descending c.txt (3 bytes) comes before b.txt (2 bytes) and the folder last;
    // foldersFirst then moves the folder to the front whatever its size.
    ApiClient.SortPreferences.sortKey = ApiClient.SortPreferences.SortKey.Size;
    ApiClient.SortPreferences.ascending = false;
    assertEquals(List.of("c.txt", "b.txt", "Folder"), names(fetch(WEBDAV + "/Sort", 0).items));
    ApiClient.SortPreferences.foldersFirst = true;
    assertEquals(List.of("Folder", "c.txt", "b.txt"), names(fetch(WEBDAV + "/Sort", 0).items));

    // Offline, the Sort listing just loaded online with these same settings is returned, while the
    // Big page at offset 200 fails with NoNetworkException.
    ApiClient.online = false;
    assertEquals(List.of("Folder", "c.txt", "b.txt"), names(fetch(WEBDAV + "/Sort", 0).items));
    ApiClient.SortPreferences page = new ApiClient.SortPreferences(WEBDAV + "/Big");
    page.offset = 200;
    Result<LoadResult> next = new Result<>();
    ApiClient.fetch(page, next);
    assertTrue(failure(next) instanceof ApiClient.NoNetworkException);
    assertFalse(ApiClient.isServerAvailable());
  }

  @Test
  public void searchesBelowAFolderAndChecksOfflineStatus() throws Exception {
    session(EMAIL, PASSWORD);
    put("Deep/deeper/needle-1.txt", "n");
    put("Other/Needle-2.md", "n");
    put("Other/hay.txt", "h");
    ApiClient.SortPreferences request = new ApiClient.SortPreferences(WEBDAV);
    request.query = "needle";
    // Depth "Infinity" reaches Deep/deeper, and "needle" also matches "Needle-2.md", so matching
    // ignores case; hay.txt is left out.
    request.depth = "Infinity";
    Object[] found = new Object[1];
    ApiClient.startSearch(request, new ApiClient.Callback(activity) {
      @Override
      public void onSuccess(Object result) {
        found[0] = result;
      }
    });
    pump(() -> found[0] != null);
    assertEquals(List.of("needle-1.txt", "Needle-2.md"), names(((SearchResult) found[0]).entries));

    FileEntry[] other = fetch(WEBDAV + "/Other", 0).items;
    Result<String> status = new Result<>();
    // checkStatus answers one JSON object per entry, in order, with "OK" and the server's
    // lastModified while the file is unchanged.
    ApiClient.checkStatus(AppUtils.userRef, other, status);
    JSONArray checked = new JSONArray(get(status));
    assertEquals("OK", checked.getJSONObject(0).getString("status"));
    assertEquals(other[0].lastModified, checked.getJSONObject(0).getString("lastModified"));
    Files.delete(drive().resolve("Other/hay.txt"));
    status = new Result<>();
    ApiClient.checkStatus(AppUtils.userRef, other, status);
    // Deleting hay.txt on disk turns the first entry to "NotFound", so hay.txt is the first entry
    // of the Other listing.
    assertEquals("NotFound", new JSONArray(get(status)).getJSONObject(0).getString("status"));
  }

  // ------------------------------------------------------------------------------------------
  // Contents

  @Test
  public void downloadsAndUploadsContent() throws Exception {
    session(EMAIL, PASSWORD);
    put("Down/notes one.txt", "downloaded text");
    FileEntry entry = fetch(WEBDAV + "/Down", 0).items[0];
    // Spaces in the name must survive the href the listing hands back.
    assertEquals("downloaded text", download(entry));

    byte[] bytes = "uploaded & kept".getBytes(StandardCharsets.UTF_8);
    List<String> events = new ArrayList<>();
    // The events are checked right after this call with no pump(), so upload runs on the calling
    // thread and fires onComplete then onDone(true) before it returns.
    ApiClient.upload(new ApiClient.UploadItem(WEBDAV + "/Down/new one.txt", new ByteArrayInputStream(bytes), bytes.length),
        new ApiClient.TransferCallback() {
          public void onComplete() {
            events.add("sent");
          }

          public void onDone(boolean success) {
            events.add("done " + success);
          }

          public void onError() {
            events.add("error");
          }
        }, new ApiClient.UploadTask());
    assertEquals(List.of("sent", "done true"), events);
    assertArrayEquals(bytes, Files.readAllBytes(drive().resolve("Down/new one.txt")));
  }

  // ------------------------------------------------------------------------------------------
  // Folders and server tasks

  @Test
  public void createsRenamesCopiesAndMovesAnsweringNameClashes() throws Exception {
    session(EMAIL, PASSWORD);
    put("Src/a.txt", "new a");
    put("Src/b.txt", "new b");
    put("Src/c.txt", "new c");
    put("Dst/a.txt", "old a");
    put("Dst/b.txt", "old b");
    put("Dst/c.txt", "old c");
    Result<ApiClient.Request> created = new Result<>();
    ApiClient.createFolder(WEBDAV, "New & Folder", created);
    get(created);
    assertTrue(Files.isDirectory(drive().resolve("New & Folder")));
    created = new Result<>();
    // The name with '&' and a space is created as given, and creating it again fails with "already
    // exists".
    ApiClient.createFolder(WEBDAV, "New & Folder", created);
    assertTrue(failure(created).getMessage().contains("already exists"));

    // Listed by name, src is a.txt, b.txt, c.txt, so src[2] is c.txt.
    FileEntry[] src = fetch(WEBDAV + "/Src", 0).items;
    Task rename = new Task();
    ApiClient.rename(src[2], "c 2.txt", "Personal", rename);
    rename.await();
    assertEquals("new c", read(drive().resolve("Src/c 2.txt")));
    assertFalse(Files.exists(drive().resolve("Src/c.txt")));

    Task copy = new Task();
    // Copying a.txt into Dst clashes with Dst/a.txt; answering Rename stores the copy as "a
    // (1).txt", keeps both old files and leaves the source.
    ApiClient.copyOrMove(true, new FileEntry[] {src[0]}, WEBDAV + "/Dst", "Personal", copy);
    answer(ConflictDialog.ConflictAction.Rename, false);
    copy.await();
    assertEquals("new a", read(drive().resolve("Dst/a (1).txt")));
    assertEquals("old a", read(drive().resolve("Dst/a.txt")));
    assertEquals("new a", read(drive().resolve("Src/a.txt")));

    Task skip = new Task();
    // A move answered with Skip changes nothing: Dst keeps the old file and Src/a.txt stays.
    ApiClient.copyOrMove(false, new FileEntry[] {src[0]}, WEBDAV + "/Dst", "Personal", skip);
    answer(ConflictDialog.ConflictAction.Skip, false);
    skip.await();
    assertEquals("old a", read(drive().resolve("Dst/a.txt")));
    assertTrue(Files.exists(drive().resolve("Src/a.txt")));

    Task move = new Task();
    // Src/a.txt is still there after the skip, so both entries clash; Override applied to all
    // answers both with one dialog and the task reports 2 files processed.
    ApiClient.copyOrMove(false, new FileEntry[] {src[0], src[1]}, WEBDAV + "/Dst", "Personal", move);
    answer(ConflictDialog.ConflictAction.Override, true);
    move.await();
    assertEquals("new a", read(drive().resolve("Dst/a.txt")));
    assertEquals("new b", read(drive().resolve("Dst/b.txt")));
    assertFalse(Files.exists(drive().resolve("Src/a.txt")));
    assertEquals(2, move.result.status.getInt("filesProcessed"));
  }

  @Test
  public void deletesAndRestoresDeletedItemsShownWithShowDeleted() throws Exception {
    session(EMAIL, PASSWORD);
    put("Bin/keep.txt", "k");
    put("Bin/gone.txt", "g");
    FileEntry[] items = fetch(WEBDAV + "/Bin", 0).items;
    boolean[] done = new boolean[1];
    // items[0] is gone.txt, which sorts before keep.txt by name.
    FileEntry[] gone = {items[0]};
    ApiClient.deleteItems(gone, WEBDAV + "/Bin",
        new DeleteItemsCallback(activity, activity, R.string.deleteProgress, null, gone, () -> done[0] = true));
    pump(() -> done[0]);
    assertFalse(Files.exists(drive().resolve("Bin/gone.txt")));
    assertEquals(List.of("keep.txt"), names(fetch(WEBDAV + "/Bin", 0).items));

    // With showDeleted the listing also returns deleted entries, marked isDeleted and sorted in by
    // name.
    ApiClient.SortPreferences.showDeleted = true;
    FileEntry[] shown = fetch(WEBDAV + "/Bin", 0).items;
    assertEquals(List.of("gone.txt", "keep.txt"), names(shown));
    assertTrue(shown[0].isDeleted);
    Task restore = new Task();
    ApiClient.restore(new FileEntry[] {shown[0]}, "Personal", restore);
    restore.await();
    assertEquals("g", read(drive().resolve("Bin/gone.txt")));
    // After restore the file is back with its bytes and the first entry is no longer marked
    // deleted.
    assertFalse(fetch(WEBDAV + "/Bin", 0).items[0].isDeleted);
  }

  // ------------------------------------------------------------------------------------------
  // Versions and snapshots

  @Test
  public void restoresAFileVersionAndAFolderSnapshot() throws Exception {
    session(EMAIL, PASSWORD);
    put("Team/plan.txt", "v1");
    put("Team/old.txt", "old");
    byte[] v2 = "v2".getBytes(StandardCharsets.UTF_8);
    // Uploading over plan.txt keeps "v1" as an older version; transfer() fails the test unless the
    // upload succeeds.
    ApiClient.upload(new ApiClient.UploadItem(WEBDAV + "/Team/plan.txt", new ByteArrayInputStream(v2), 2), transfer(),
        new ApiClient.UploadTask());
    // items[1] is plan.txt, after old.txt by name.
    FileEntry plan = fetch(WEBDAV + "/Team", 0).items[1];
    Result<JSONArray> versions = new Result<>();
    ApiClient.loadVersions(plan, versions);
    JSONArray list = get(versions);
    // Two versions are listed, the older first: its fullUrl still downloads "v1".
    assertEquals(2, list.length());
    // An entry with only href and name is enough to download a version and to restore it.
    FileEntry older = new FileEntry();
    older.href = list.getJSONObject(0).getString("fullUrl");
    older.name = "plan.txt";
    assertEquals("v1", download(older));
    Task restoreVersion = new Task();
    ApiClient.restoreVersion(older, "Personal", restoreVersion);
    restoreVersion.await();
    assertEquals("v1", read(drive().resolve("Team/plan.txt")));

    FileEntry team = fetch(WEBDAV, 0).items[1];
    assertEquals("Team", team.name);
    Result<JSONArray> snapshots = new Result<>();
    ApiClient.loadVersions(team, snapshots);
    JSONArray taken = get(snapshots);
    // For a folder, loadVersions lists snapshots with the current state first; the next one's url
    // lists the folder as it was, so old.txt is still there after it is deleted on disk.
    assertTrue(taken.getJSONObject(0).getBoolean("current"));
    String snapshot = taken.getJSONObject(1).getString("url");
    Files.delete(drive().resolve("Team/old.txt"));
    FileEntry[] inSnapshot = fetch(snapshot, 0).items;
    assertEquals("old.txt", inSnapshot[0].name);
    Task restoreSnapshot = new Task();
    ApiClient.restoreVersion(inSnapshot[0], "Personal", restoreSnapshot);
    restoreSnapshot.await();
    assertEquals("old", read(drive().resolve("Team/old.txt")));
  }

  // ------------------------------------------------------------------------------------------
  // Sharing

  @Test
  public void managesCollaboratorsAndTheInviteeLeaves() throws Exception {
    // Adds a second portal account that the test later signs in as with "eve-pass".
    portal.addUser("eve@example.com:eve-pass:Eve:Extra");
    session(EMAIL, PASSWORD);
    put("Shared/doc.txt", "d");
    String path = WEBDAV + "/Shared";
    Result<JSONArray> users = new Result<>();
    ApiClient.searchCollaborators("eve", "users", users);
    JSONObject eve = get(users).getJSONObject(0);
    assertEquals("eve@example.com", eve.getString("email"));
    Result<JSONObject> policy = new Result<>();
    ApiClient.addCollaborator(path, eve, policy);
    // Adding a collaborator answers the collaboration policy whose maxPermission is ReadWrite; an
    // external invitee whose e-mail is not an address is refused.
    assertEquals("ReadWrite", get(policy).getString("maxPermission"));
    Result<JSONObject> external = new Result<>();
    ApiClient.addCollaborator(path, new JSONObject().put("type", "external").put("email", "no-address"), external);
    failure(external);

    // A share is saved as the invitee, access mode, policy and directory flag together.
    JSONObject share = new JSONObject().put("invitee", eve).put("accessMode", "ReadWrite")
        .put("collaborationPolicyData", get(policy)).put("isDirectory", true);
    save(new JSONObject().put("path", path).put("shares", new JSONArray().put(share)).put("allowReshare", true));
    JSONObject loaded = shares(path);
    JSONObject saved = loaded.getJSONArray("shares").getJSONObject(0);
    assertEquals("ReadWrite", saved.getString("accessMode"));
    assertTrue(loaded.getBoolean("allowReshare"));
    // The invitee's outbox gains one line per invitation mail.
    assertEquals(1, lines(data.resolve("outbox/eve@example.com.txt")));

    // Changing only the access mode sends no mail: the count reaches 2 only with the explicit
    // resend.
    save(new JSONObject().put("path", path).put("shares", new JSONArray().put(saved.put("accessMode", "ReadOnly"))));
    assertEquals("ReadOnly", shares(path).getJSONArray("shares").getJSONObject(0).getString("accessMode"));
    Result<ApiClient.ActionResult> resent = new Result<>();
    ApiClient.resendInvitation(saved, resent);
    get(resent);
    assertEquals(2, lines(data.resolve("outbox/eve@example.com.txt")));

    session("eve@example.com", "eve-pass");
    // The invitee sees the folder under the encoded "Shared With Me" path.
    FileEntry[] withMe = fetch(WEBDAV + "/Shared%20With%20Me", 0).items;
    assertEquals(List.of("Shared"), names(withMe));
    boolean[] left = new boolean[1];
    // LeaveItemsCallback is handed a progress dialog that is already showing.
    ApiClient.leaveItems(withMe, new LeaveItemsCallback(activity, activity, withMe,
        activity.createProgressDialog(new android.widget.ProgressBar(activity)).show(), () -> left[0] = true));
    pump(() -> left[0]);
    assertEquals(0, fetch(WEBDAV + "/Shared%20With%20Me", 0).items.length);

    session(EMAIL, PASSWORD);
    // Back as the owner, the invitee's leave has emptied the share list.
    assertEquals(0, shares(path).getJSONArray("shares").length());
    save(new JSONObject().put("path", path).put("shares", new JSONArray().put(share)));
    save(new JSONObject().put("path", path).put("shares", new JSONArray()));
    // Saving an empty list after a share removes the invitee from the portal's share store.
    assertFalse(read(data.resolve("meta/shares.properties")).contains("eve@example.com"));
  }

  @Test
  public void createsUpdatesAndDeletesPublicLinks() throws Exception {
    session(EMAIL, PASSWORD);
    put("Pub/photo.txt", "public bytes");
    String href = WEBDAV + "/Pub/photo.txt";
    PublicLinkSettings settings = new PublicLinkSettings();
    settings.href = href;
    settings.accessMode = SharePermission.ReadOnly;
    Result<PublicLinkSettings> created = new Result<>();
    ApiClient.createPublicLink(settings, created);
    PublicLinkSettings link = get(created);
    HttpConnection open = new HttpConnection(link.url);
    // The new link's url serves the file's bytes.
    assertEquals("public bytes", new String(open.readResponseBody(), StandardCharsets.UTF_8));
    assertEquals(1, links(href).length);

    link.accessMode = SharePermission.None;
    // Access None with an expiration date is stored as given, and the link's url then answers 404.
    link.expiration = PublicLinkSettings.dateFormat().parse("2031-02-03");
    Result<Void> updated = new Result<>();
    ApiClient.updatePublicLink(link, false, updated);
    get(updated);
    PublicLinkSettings changed = links(href)[0];
    assertEquals(SharePermission.None, changed.accessMode);
    assertEquals(link.expiration, changed.expiration);
    assertEquals(404, new HttpConnection(link.url).getResponseCode());

    Result<Void> deleted = new Result<>();
    // Passing true deletes the link, leaving none for the file.
    ApiClient.updatePublicLink(changed, true, deleted);
    get(deleted);
    assertEquals(0, links(href).length);
  }

  // ------------------------------------------------------------------------------------------
  // Backups

  @Test
  public void backupsNeedTheirPassphrase() throws Exception {
    session(EMAIL, PASSWORD);
    // A backup is a folder under the user's backups directory; the passphrase sits in a file named
    // after the folder beside it.
    Path backups = data.resolve("home").resolve(EMAIL).resolve("backups");
    Files.createDirectories(backups.resolve("Laptop"));
    Files.writeString(backups.resolve("Laptop/cv.txt"), "cv");
    Files.writeString(backups.resolve("Laptop.passphrase"), "open sesame");
    ApiClient.SortPreferences request = new ApiClient.SortPreferences(WEBDAV + "/backups/Laptop");
    request.scope = "Backup";
    // With the wrong passphrase the listing answers status "PassphraseRequire" and no items; with
    // the right one the status is empty.
    request.passphrase = "wrong";
    LoadResult refused = load(request);
    assertEquals("PassphraseRequire", refused.status);
    assertEquals(0, refused.items.length);
    request.passphrase = "open sesame";
    LoadResult opened = load(request);
    assertEquals("", opened.status);

    FileEntry[] cv = opened.items;
    // copyOrMove out of a backup reads the passphrase from BackupBrowserPage.passphrases by the
    // folder's uid, not from the listing request.
    BackupBrowserPage.passphrases.put(cv[0].cloudFolderInfo.uid, "wrong");
    Task wrong = new Task();
    ApiClient.copyOrMove(true, cv, WEBDAV, "Backup", wrong);
    // Task.await() returns the task's error text, which mentions the passphrase, and null once the
    // copy succeeds.
    assertTrue(wrong.await().contains("passphrase"));
    BackupBrowserPage.passphrases.put(cv[0].cloudFolderInfo.uid, "open sesame");
    Task copy = new Task();
    ApiClient.copyOrMove(true, cv, WEBDAV, "Backup", copy);
    assertEquals(null, copy.await());
    assertEquals("cv", read(drive().resolve("cv.txt")));
  }

  // ------------------------------------------------------------------------------------------
  // Helpers

  /** A callback that keeps what it got. */
  static final class Result<T> extends ApiClient.ApiCallback<T> {
    /**
     * done is set on both success and failure; get() and failure() pump until it is set and then
     * look at error.
     */
    T value;
    Exception error;
    boolean done;

    Result() {
      // ApiCallback needs a context; the application serves when no screen is involved.
      super(org.robolectric.RuntimeEnvironment.getApplication());
    }

    @Override
    public void onSuccess(T result) {
      value = result;
      done = true;
    }

    @Override
    public void onError(Exception e) {
      error = e;
      done = true;
    }
  }

  /** A server task's handler that follows the task as the app does; await() gives its error, or null. */
  final class Task extends ApiClient.ErrorHandler {
    /**
     * The TaskResult handed back when the server task started; it holds the status read after the
     * task ends.
     */
    ApiClient.TaskResult result;
    String error;
    boolean done;

    Task() {
      // ErrorHandler is built with the activity and a progress text; await() dismisses its dialog.
      super(ApiClientTest.this.activity, R.string.copyProgress);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object started) {
      // Starting a server task answers a pair: the string is handed to trackTask, which reports
      // completion or the task's error message.
      Pair<String, ApiClient.TaskResult> pair = (Pair<String, ApiClient.TaskResult>) started;
      result = pair.second;
      ApiClient.trackTask(pair.first, new ApiClient.FollowTaskListener() {
        public void onComplete() {
          done = true;
        }

        public void onProgress(int percent) {
        }

        public void onError(String message) {
          error = message;
          done = true;
        }
      });
    }

    @Override
    public void onError(Exception e) {
      error = e.getMessage();
      done = true;
    }

    /**
     * Waits for the task's end, dismisses the progress dialog, and returns null on success or the
     * error message.
     */
    String await() {
      pump(() -> done);
      dialog.dismiss();
      return error;
    }
  }

  /** Answers the conflict dialog that the running task opens. */
  private void answer(ConflictDialog.ConflictAction action, boolean applyToAll) {
    // The conflict dialog opens while the task runs on the portal, so the test waits until it is
    // the latest dialog and showing.
    pump(() -> ShadowDialog.getLatestDialog() instanceof ConflictDialog && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (applyToAll) {
      // The apply-to-all option is clicked before the answer so that one answer covers every
      // clash.
      dialog.findViewById(R.id.multipleActionLayout).performClick();
    }
    // Rename and Override pick their rows; any other action clicks Skip.
    int row = action == ConflictDialog.ConflictAction.Rename ? R.id.renameLayout
        : action == ConflictDialog.ConflictAction.Override ? R.id.replaceLayout : R.id.skipLayout;
    dialog.findViewById(row).performClick();
  }

  /** Activates this device as LoginActivity does; the first time, the portal's certificate pin is accepted. */
  private void session(String email, String password) throws Exception {
    // Clearing the stored device values makes activation run as on a freshly installed app.
    ApiClient.storedDeviceUid = ApiClient.storedSharedSecret = ApiClient.storedHost = null;
    if (!pinned) {
      // Without accepted pins the first fetchPublicInfo fails with an SSLException caused by a
      // CertificateException; that cause's message is stored as the accepted pins, so later calls
      // pass.
      PinningConfig.acceptedPins = null;
      Result<JSONObject> untrusted = new Result<>();
      ApiClient.fetchPublicInfo(host, untrusted);
      Exception refused = failure(untrusted);
      assertTrue(refused.toString(), refused instanceof SSLException && refused.getCause() instanceof CertificateException);
      PinningConfig.acceptedPins = refused.getCause().getMessage();
      pinned = true;
    }
    Result<JSONObject> info = new Result<>();
    ApiClient.fetchPublicInfo(host, info);
    // hasWebSSO false keeps the sign-in on e-mail and password.
    assertFalse(get(info).getBoolean("hasWebSSO"));
    JSONObject device = get(activate(email, password));
    // Later calls sign with these values, so every operation after session() runs as this user.
    ApiClient.deviceUid = device.getString("deviceUID");
    ApiClient.sharedSecret = device.getString("sharedSecret");
  }

  private static Result<JSONObject> activate(String email, String password) {
    Result<JSONObject> device = new Result<>();
    ApiClient.activateDevice(email, password, null, device);
    return device;
  }

  /** Runs the main looper until the condition holds. */
  static void pump(BooleanSupplier condition) {
    // Fails the test after 60 seconds instead of hanging.
    long giveUp = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > giveUp) {
        fail("timed out");
      }
      // Runs main-looper work due within the next 10 ms of the shadow clock, then sleeps so
      // background threads can post more.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static <T> T get(Result<T> result) {
    pump(() -> result.done);
    if (result.error != null) {
      // Any error turns into an assertion failure carrying the exception.
      throw new AssertionError(result.error);
    }
    return result.value;
  }

  static Exception failure(Result<?> result) {
    pump(() -> result.done);
    assertNotNull("expected a failure", result.error);
    return result.error;
  }

  private static LoadResult fetch(String path, int offset) {
    // Apart from the offset, the request uses the static sort settings the test has set.
    ApiClient.SortPreferences request = new ApiClient.SortPreferences(path);
    request.offset = offset;
    return load(request);
  }

  private static LoadResult load(ApiClient.SortPreferences request) {
    Result<LoadResult> result = new Result<>();
    ApiClient.fetch(request, result);
    return get(result);
  }

  private static List<String> names(FileEntry[] entries) {
    List<String> names = new ArrayList<>();
    for (FileEntry entry : entries) {
      names.add(entry.name);
    }
    return names;
  }

  /**
   * Returns the body as text, "error " and a resource id on failure, or the read exception's text,
   * so the wait always ends.
   */
  private static String download(FileEntry entry) {
    String[] text = new String[1];
    ApiClient.submitRequest(entry, ShareActionRegistry.FileAction.Preview, new ApiClient.ProgressListener() {
      public void onProgress(int percent, long done, long total) {
      }

      public void onDownloaded(InputStream in) {
        try {
          text[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
          text[0] = e.toString();
        }
      }

      public void onError(int messageRes) {
        text[0] = "error " + messageRes;
      }
    });
    pump(() -> text[0] != null);
    return text[0];
  }

  /**
   * A transfer callback that fails the test unless the upload succeeds.
   */
  private static ApiClient.TransferCallback transfer() {
    return new ApiClient.TransferCallback() {
      public void onComplete() {
      }

      public void onDone(boolean success) {
        assertTrue(success);
      }

      public void onError() {
        fail("upload failed");
      }
    };
  }

  private JSONObject shares(String path) {
    Result<JSONObject> shares = new Result<>();
    ApiClient.loadShares(path, shares);
    return get(shares);
  }

  private void save(JSONObject shares) {
    Result<Boolean> saved = new Result<>();
    ApiClient.saveShares(shares, saved);
    // saveShares must answer true.
    assertTrue(get(saved));
  }

  private PublicLinkSettings[] links(String href) {
    Result<PublicLinkSettings[]> links = new Result<>();
    ApiClient.getPublicLinks(href, links);
    return get(links);
  }

  /** Posts a form to one of the portal's web pages, as its browser page does. */
  private HttpConnection form(String path, String body) throws IOException {
    // Content-Type and method are set, and the body is written and closed, before the response is
    // read.
    HttpConnection page = new HttpConnection("https://" + host + path);
    page.setHeaders("Content-Type:application/x-www-form-urlencoded");
    page.setMethod(HttpConnection.HttpMethod.POST);
    page.requestBody.write(body.getBytes(StandardCharsets.UTF_8));
    page.requestBody.close();
    return page;
  }

  private static String read(Path file) {
    try {
      // A missing file reads as "", so tests can wait for a line to disappear even if the file
      // goes too.
      return Files.exists(file) ? Files.readString(file) : "";
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private static int lines(Path file) throws IOException {
    return Files.readAllLines(file).size();
  }
}
