/*
 * Tests the previous-versions screen against the portal's store. That store keeps each version
 * under the user's versions folder as content plus info.properties, and folder snapshots under
 * snapshots. notesVersions seeds three versions of Docs/notes.txt and opens their list. listed
 * reads headers and rows by scrolling, handedOn waits for intents passed to other apps, and read
 * fetches a content URI. Tests cover order and grouping, opening read-only or writable, open in,
 * send, restore, copy, a folder snapshot and a failed load.
 */
package com.melterio.previousVersions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;

public class VersionsTest extends PhoneTest {

  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 86_400_000L;

  /** Keeps an earlier content of a drive file in the portal's store, as an overwrite does. */
  private void version(String id, String path, String text, long at) throws Exception {
    Path dir = data.resolve("home").resolve(EMAIL).resolve("versions").resolve(id);
    Files.createDirectories(dir);
    Files.writeString(dir.resolve("content"), text);
    // info.properties holds the path the version belongs to, its modifier and its time in epoch
    // milliseconds; every version written here has the same modifier.
    Files.writeString(dir.resolve("info.properties"), "path=" + path + "\nmodifier=Ann Other\nat=" + at + "\n");
  }

  /** Docs/notes.txt with one version from today and two old ones; the phone shows its versions. */
  private Phone notesVersions() throws Exception {
    put("Docs/notes.txt", "current text");
    // v1 is one second old and falls under Today, while v2 and v3, 400 and 500 days back, fall
    // under Older.
    long now = System.currentTimeMillis();
    version("v1", "Docs/notes.txt", "old text 1", now - 1000);
    version("v2", "Docs/notes.txt", "older text two", now - 400 * DAY);
    version("v3", "Docs/notes.txt", "v0", now - 500 * DAY);
    Phone phone = signIn();
    return phone.tap("Docs").click("fileBrowserRowInfo").click("actionPreviousVersions");
  }

  /** The headers and the rows' "modifier \u2022 size" lines of the versions list, top to bottom, scrolling through it. */
  private static List<String> listed(Phone phone) {
    RecyclerView list = (RecyclerView) phone.view("versionsList");
    // Keying by adapter position keeps rows in list order and merges a row seen in more than one
    // pass.
    Map<Integer, String> lines = new TreeMap<>();
    // Each of three passes reads the bound children, then scrolls half the list height, reaching
    // rows the RecyclerView binds only once they scroll into view.
    for (int pass = 0; pass < 3; pass++) {
      for (int i = 0; i < list.getChildCount(); i++) {
        View row = list.getChildAt(i);
        TextView details = row.findViewById(R.id.fileBrowserRowDetails1);
        // A row with fileBrowserRowDetails1 is a version and gives that line; any other row is a
        // header whose first child holds its title.
        lines.put(list.getChildAdapterPosition(row), details != null ? details.getText().toString()
            : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
      }
      list.scrollBy(0, list.getHeight() / 2);
      phone.settle();
    }
    return new ArrayList<>(lines.values());
  }

  private static String read(Phone phone, Uri uri) throws Exception {
    try (InputStream in = phone.app.getContentResolver().openInputStream(uri)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The intent handed to another app last, once the download has finished. */
  private static Intent handedOn(Phone phone, int count) {
    // Waits up to 10 s in 100 ms steps for count intents; the assertion message is
    // phone.describe() if the count differs, and the last intent is returned.
    for (int i = 0; i < 100 && phone.external.size() < count; i++) {
      phone.waitFor(100);
    }
    assertEquals(phone.describe(), count, phone.external.size());
    return phone.external.get(count - 1).intent;
  }

  @Test
  public void theVersionsListedAreThePortalsNewestFirstGroupedByDate() throws Exception {
    Phone phone = notesVersions();
    // Current version comes first with the drive file, 12 bytes for "current text"; Today (1)
    // holds v1 at 10 bytes and Older (2) holds v2 at 14 and v3 at 2, newest first.
    assertEquals(List.of("Current version", "Dana Demo \u2022 12.0 bytes", "Today (1)", "Ann Other \u2022 10.0 bytes",
        "Older (2)", "Ann Other \u2022 14.0 bytes", "Ann Other \u2022 2.0 bytes"), listed(phone));
  }

  @Test
  public void anOlderVersionOpensWithItsOwnContentReadOnlyAndTheCurrentOneWritable() throws Exception {
    Phone phone = notesVersions();
    phone.tap("Ann Other \u2022 14.0 bytes");
    Intent view = handedOn(phone, 1);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("older text two", read(phone, view.getData()));
    // No write grant on an older version, so the other app only reads it; the current row's intent
    // carries FLAG_GRANT_WRITE_URI_PERMISSION.
    assertEquals(0, view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    phone.tap("Dana Demo \u2022 12.0 bytes");
    Intent current = handedOn(phone, 2);
    assertEquals("current text", read(phone, current.getData()));
    assertTrue((current.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
  }

  @Test
  public void theVersionMenuOpensItInAnotherAppAndSendsACopy() throws Exception {
    Phone phone = notesVersions();
    // The first info button in the list belongs to v1, as the content read back shows.
    phone.click("fileBrowserRowInfo").tap("Open in\u2026");
    Intent view = handedOn(phone, 1);
    assertEquals("old text 1", read(phone, view.getData()));
    assertEquals(0, view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    phone.back().click("fileBrowserRowInfo").tap("Send a copy");
    // The send comes wrapped in EXTRA_INTENT; the inner ACTION_SEND carries the version's content
    // URI in EXTRA_STREAM.
    Intent send = handedOn(phone, 2).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("old text 1", read(phone, send.getParcelableExtra(Intent.EXTRA_STREAM)));
  }

  @Test
  public void restoringAVersionMakesItTheCurrentContentOnThePortal() throws Exception {
    Phone phone = notesVersions();
    // Restoring v1 writes its content over Docs/notes.txt and returns to the browser, whose row
    // then starts with 10.0 bytes.
    phone.click("fileBrowserRowInfo").tap("Restore to its place");
    phone.waitFor(1000);
    assertEquals("The version was restored", phone.toast());
    assertEquals("old text 1", Files.readString(drive().resolve("Docs/notes.txt")));
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    assertTrue(((TextView) phone.view("fileBrowserRowDetails1")).getText().toString().startsWith("10.0 bytes"));
  }

  @Test
  public void aVersionGoneFromThePortalIsNotRestoredAndTheErrorIsShown() throws Exception {
    Phone phone = notesVersions();
    // v1 is removed from the store after the list loaded, so the restore asks the portal for an id
    // it no longer has.
    Path gone = data.resolve("home").resolve(EMAIL).resolve("versions/v1");
    Files.delete(gone.resolve("content"));
    Files.delete(gone.resolve("info.properties"));
    // Files.delete refuses a non-empty directory, so both files go first.
    Files.delete(gone);
    phone.click("fileBrowserRowInfo").tap("Restore to its place");
    phone.waitFor(1000);
    assertEquals("No such version: v1", phone.toast());
    assertEquals("current text", Files.readString(drive().resolve("Docs/notes.txt")));
    assertEquals(VersionsActivity.class, phone.current().getClass());
  }

  @Test
  public void copyingAVersionPutsItInTheChosenFolder() throws Exception {
    Files.createDirectories(drive().resolve("Archive"));
    Phone phone = notesVersions();
    // Copy to a folder opens a folder picker; Archive is chosen and executeBtn confirms.
    phone.click("fileBrowserRowInfo").tap("Copy to a folder");
    phone.tap("Archive").click("executeBtn");
    phone.waitFor(1000);
    assertEquals("old text 1", Files.readString(drive().resolve("Archive/notes.txt")));
    assertEquals("current text", Files.readString(drive().resolve("Docs/notes.txt")));
    assertEquals("notes.txt was copied to Archive", phone.toast());
  }

  @Test
  public void aFolderSnapshotOpensAsAFolderAndTheCurrentRowGoesToTheLiveFolder() throws Exception {
    put("Docs/Sub/now.txt", "now");
    // A snapshot of Docs kept under snapshots/Docs holds a Sub with then.txt, while the live Sub
    // has now.txt.
    Path snapshot = data.resolve("home").resolve(EMAIL).resolve("snapshots/Docs/20240105T101500-0000001/Sub");
    Files.createDirectories(snapshot);
    Files.writeString(snapshot.resolve("then.txt"), "then");
    Phone phone = signIn();
    phone.tap("Docs").tap("Sub").menu("actionVersions");
    ViewGroup list = (ViewGroup) phone.view("versionsList");
    // The last row of the list is the snapshot; opening it shows its folder.
    list.getChildAt(list.getChildCount() - 1).performClick();
    phone.settle();
    phone.text("then.txt");
    phone.click("fileBrowserFloatingButton");
    ((ViewGroup) phone.view("versionsList")).getChildAt(1).performClick();
    phone.settle();
    phone.text("now.txt");
    assertEquals("Sub", ((FileBrowserActivity) phone.current()).getSupportActionBar().getTitle().toString());
  }

  @Test
  public void aFailedLoadShowsThePortalsErrorAndClosesTheVersions() throws Exception {
    put("Docs/notes.txt", "current text");
    Phone phone = signIn();
    phone.tap("Docs");
    // The file is deleted on the portal after the listing, so loading its versions fails with the
    // portal's not-found message and the screen closes back to the browser.
    Files.delete(drive().resolve("Docs/notes.txt"));
    phone.click("fileBrowserRowInfo").click("actionPreviousVersions");
    assertEquals("Not found: /ServicesPortal/webdav/Docs/notes.txt", phone.toast());
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
  }
}
