/*
 * Drives each entry of a file's action menu against the portal's drive and checks both the screen
 * and the files on disk. Steps poll with until or await because portal calls and listings finish
 * at their own pace. text(Path) returns null instead of throwing, so it can be polled while a file
 * is still missing, and ConflictDialogTest reuses it.
 */
package filemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import app.offline.OfflineCache;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import portal.Portal;

public class FileActionMenuTest extends ActionPhoneTest {

  static final String REPORT = "/ServicesPortal/webdav/Docs/report.txt";

  String read(Phone phone, Uri uri) throws Exception {
    try (InputStream in = phone.app.getContentResolver().openInputStream(uri)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void openContainingFolderOfASearchResultShowsThatFolder() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    // The search runs when the IME search action is sent to the query field, as a keyboard would
    // send it.
    phone.menu("actionSearch").type("search_src_text", "report");
    ((TextView) phone.view("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    more(phone, "report.txt").tap("Open containing folder");
    await(phone, "report.txt");
    assertEquals("Docs", ((FileBrowserActivity) phone.current()).getSupportActionBar().getTitle().toString());
  }

  @Test
  public void openInAnotherAppHandsItTheFileAndUploadsWhatItWritesBack() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Open in another app");
    // The phone's description is the failure message if no external app was started.
    assertTrue(phone.describe(), until(phone, () -> !phone.external.isEmpty()));
    Intent view = phone.external.get(0).intent;
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The viewing app must be granted write access, because the test later writes back through the
    // same URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    assertEquals("q3", read(phone, view.getData()));

    // The other app's write runs on a separate thread and is joined, so it is complete before the
    // test starts polling the portal's copy.
    Thread editor = new Thread(() -> {
      try (OutputStream out = phone.app.getContentResolver().openOutputStream(view.getData(), "w")) {
        out.write("q4".getBytes(StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    editor.start();
    editor.join();
    Path report = drive().resolve("Docs/report.txt");
    // The write reaching the portal's file as "q4" is the evidence that the app uploaded what the
    // other app wrote.
    assertTrue(until(phone, () -> "q4".equals(text(report))));

    // Clearing the recorded intents makes index 0 the second open, which must serve "q4" and not
    // the earlier "q3".
    phone.external.clear();
    more(phone, "report.txt").tap("Open in another app");
    assertTrue(until(phone, () -> !phone.external.isEmpty()));
    assertEquals("q4", read(phone, phone.external.get(0).intent.getData()));
  }

  static String text(Path file) {
    try {
      return Files.readString(file);
    } catch (Exception e) {
      return null;
    }
  }

  @Test
  public void sendACopyHandsTheFileToTheChosenApp() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Send a copy");
    assertTrue(phone.describe(), until(phone, () -> !phone.external.isEmpty()));
    // Send a copy records a chooser, and its EXTRA_INTENT is the ACTION_SEND whose stream holds
    // the file's text.
    Intent send = phone.external.get(0).intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("q3", read(phone, send.getParcelableExtra(Intent.EXTRA_STREAM)));
  }

  @Test
  public void copyPutsACopyInTheChosenFolder() throws Exception {
    put("Docs/report.txt", "q3");
    // Archive is created on the portal beforehand so the select-folder screen can list it.
    Files.createDirectories(drive().resolve("Archive"));
    Phone phone = signIn();
    phone.tap("Docs");
    transfer(phone, "report.txt", "Copy", "Archive");
    Path copy = drive().resolve("Archive/report.txt");
    assertTrue(until(phone, () -> "q3".equals(text(copy))));
    // The source keeps its text: a copy leaves Docs/report.txt in place.
    assertEquals("q3", text(drive().resolve("Docs/report.txt")));
    assertTrue(until(phone, () -> "report.txt was copied to Archive".equals(phone.toast())));
  }

  @Test
  public void moveTakesTheFileToTheChosenFolder() throws Exception {
    put("Docs/report.txt", "q3");
    // A second file keeps Docs non-empty after report.txt leaves it.
    put("Docs/notes.txt", "n");
    Files.createDirectories(drive().resolve("Archive"));
    Phone phone = signIn();
    phone.tap("Docs");
    transfer(phone, "report.txt", "Move", "Archive");
    assertTrue(until(phone, () -> !shows(phone, "report.txt")));
    assertEquals("q3", text(drive().resolve("Archive/report.txt")));
    assertFalse(Files.exists(drive().resolve("Docs/report.txt")));
  }

  @Test
  public void deletedFileShowsWithShowDeletedAndRestoreBringsItBack() throws Exception {
    put("Docs/report.txt", "q3");
    put("Docs/notes.txt", "n");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Delete");
    // The second Delete confirms the dialog that the menu entry opened.
    phone.tap("Delete");
    assertTrue(until(phone, () -> !shows(phone, "report.txt")));
    assertFalse(Files.exists(drive().resolve("Docs/report.txt")));

    // Show deleted lists the removed file again, so its menu can offer Restore.
    phone.menu("actionShowDeleted");
    more(phone, "report.txt").tap("Restore");
    assertTrue(until(phone, () -> "q3".equals(text(drive().resolve("Docs/report.txt")))));
  }

  @Test
  public void renameRenamesTheItemOnThePortalAndInTheListing() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Rename");
    phone.type("alertTxt", "summary.txt").tap("OK");
    await(phone, "summary.txt");
    assertEquals("q3", text(drive().resolve("Docs/summary.txt")));
    assertFalse(Files.exists(drive().resolve("Docs/report.txt")));
  }

  @Test
  public void offlineCopyIsStoredUpdatedAndRemoved() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Make available offline");
    // Being cached is not enough on its own: the wait also requires the path to have left
    // activePaths before the stored bytes are read.
    assertTrue(until(phone, () -> OfflineCache.isCached(REPORT) && !OfflineCache.activePaths.contains(REPORT)));
    assertEquals("q3", offlineText());

    // The portal's text changes to "q4". The offline list, opened from the drawer, then offers
    // Update offline copy for the same file.
    put("Docs/report.txt", "q4");
    ((DrawerLayout) phone.view("drawerLayout")).openDrawer(GravityCompat.START, false);
    phone.settle();
    phone.click("fileBrowserNavigationOffline");
    more(phone, "report.txt").tap("Update offline copy");
    assertTrue(until(phone, () -> "q4".equals(offlineText())));

    more(phone, "report.txt").tap("Remove offline copy");
    // Removal is checked at once, without polling, so it must already be done when the menu action
    // returns.
    assertFalse(OfflineCache.isCached(REPORT));
  }

  static String offlineText() {
    // Reads the offline bytes straight from the storage area under the entry's key and decodes
    // them as UTF-8. It throws if REPORT has no cache entry.
    return new String(storage.StorageArea.files.read(OfflineCache.entries.get(REPORT).storageKey), StandardCharsets.UTF_8);
  }

  @Test
  public void leavingAShareRemovesItFromTheUsersView() throws Exception {
    // Sets up the share as files on disk: another user's Plans folder, and a shares.properties
    // entry s1 that invites this test's user read-write.
    Path plans = data.resolve("home/olga@example.com/files/Plans");
    Files.createDirectories(plans);
    Files.writeString(plans.resolve("q.txt"), "p");
    Files.createDirectories(data.resolve("meta"));
    Files.writeString(data.resolve("meta/shares.properties"), "s1.owner=olga@example.com\ns1.path=Plans\n"
        + "s1.invitee.email=" + EMAIL + "\ns1.accessMode=ReadWrite\n");
    // A new portal is started on the same data, gets both users, and listens on a new port, so
    // host is updated before signIn uses it.
    portal.stop();
    portal = Portal.startLocal(data);
    portal.addUser(EMAIL + ":" + PASSWORD + ":Dana:Demo");
    portal.addUser("olga@example.com:pw:Olga:Owner");
    host = "127.0.0.1:" + portal.port();

    Phone phone = signIn();
    phone.tap("Shared With Me");
    more(phone, "Plans").tap("Leave shared folder");
    phone.tap("Leave");
    assertTrue(until(phone, () -> !shows(phone, "Plans")));
    // Leaving the share must remove every s1 key from the portal's shares file.
    assertFalse(Files.readString(data.resolve("meta/shares.properties")).contains("s1."));
  }

  @Test
  public void renameRefusesAnEmptyNameAndANameInTheFolderAndAsksBeforeAnExtensionChange() throws Exception {
    put("Docs/report.txt", "q3");
    put("Docs/notes.txt", "n");
    Phone phone = signIn();
    phone.tap("Docs");
    more(phone, "report.txt").tap("Rename");
    phone.type("alertTxt", "");
    // An empty name disables OK and shows the message below.
    assertFalse(phone.text("OK").isEnabled());
    phone.text("The name cannot be empty");

    // notes.txt already exists in Docs, so this name is refused.
    phone.type("alertTxt", "notes.txt").tap("OK");
    await(phone, "An item with this name already exists");
    phone.type("alertTxt", "report.md").tap("OK");
    // Cancel on the extension question must leave the file under its old name.
    await(phone, "Change the file extension to \"md\"? The file may no longer open.").tap("Cancel");
    assertTrue(Files.exists(drive().resolve("Docs/report.txt")));

    // The second try confirms the extension change, so report.md appears on the portal with the
    // same text.
    more(phone, "report.txt").tap("Rename");
    phone.type("alertTxt", "report.md").tap("OK");
    await(phone, "Change the file extension to \"md\"? The file may no longer open.").tap("OK");
    assertTrue(until(phone, () -> "q3".equals(text(drive().resolve("Docs/report.md")))));
  }

  @Test
  public void renameOfASearchResultGoesThroughWithoutTheFoldersListing() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.menu("actionSearch").type("search_src_text", "report");
    ((TextView) phone.view("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // From the search results the rename must go through even though the Docs listing was never
    // opened.
    more(phone, "report.txt").tap("Rename");
    phone.type("alertTxt", "summary.txt").tap("OK");
    assertTrue(until(phone, () -> "q3".equals(text(drive().resolve("Docs/summary.txt")))));
  }

  @Test
  public void aFailedTaskShowsThePortalsMessageAndNoSuccess() throws Exception {
    put("Docs/report.txt", "q3");
    Phone phone = signIn();
    phone.tap("Docs");
    // The file is deleted on the portal after the listing shows it, so the app's delete then fails
    // there.
    Files.delete(drive().resolve("Docs/report.txt"));
    more(phone, "report.txt").tap("Delete");
    phone.tap("Delete");
    // String.valueOf turns a missing toast into "null", so startsWith does not throw while
    // polling.
    assertTrue(until(phone, () -> String.valueOf(phone.toast()).startsWith("Not found")));
    // No dialog may stay open after the failure.
    assertEquals(0, phone.dialogs().size());
  }
}
