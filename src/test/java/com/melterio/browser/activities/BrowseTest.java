/*
 * Drives the file browser against the local portal through BrowserJobs' helpers. The tests cover
 * opening and leaving folders, refreshing with a pull, the no-connection and folder-gone messages,
 * the empty view, paging, sorting, and show-deleted across a relaunch. The paging tests depend on
 * a first page of 200 rows: 230 files need a second request once row 199 scrolls into view, while
 * exactly 200 files must leave the more-items progress bar hidden. Each test fills the portal's
 * folder with put before signing in, then deletes files or stops the portal afterwards to make
 * later requests fail.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import device.Phone;
import java.util.Arrays;
import org.junit.Test;

/** B1 browse and page, B2 sort and show deleted. */
public class BrowseTest extends BrowserJobs {

  @Test
  public void aFolderOpensWithThePortalsContentsAndBackClosesIt() throws Exception {
    put("Docs/report.txt", "q3");
    put("Docs/Old/notes.txt", "n");
    Phone phone = signIn();
    open(phone, "Docs");
    assertEquals(Arrays.asList("Old", "report.txt"), rows(phone));
    assertEquals("Docs", title(phone));
    phone.back();
    assertTrue(rows(phone).contains("Docs"));
    assertEquals("Cloud Drive", title(phone));
    // The folder is added after the list has loaded, so it can only appear once the pull asks the
    // portal again.
    put("Later/new.txt", "n");
    phone.pull("refreshLayout");
    await(phone, () -> rows(phone).contains("Later"));
  }

  @Test
  public void aFolderThatCannotBeReachedShowsNoConnection() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    // The portal is stopped after sign-in, so only the request for the folder fails.
    portal.stop();
    open(phone, "Docs");
    see(phone, "No connection to the server");
  }

  @Test
  public void moreThanOnePageLoadsTheRestOnScroll() throws Exception {
    for (int i = 0; i < 230; i++) {
      // %03d pads the number to three digits, so f000 to f229 also sort in number order and row
      // 229 is f229.txt.
      put(String.format("Many/f%03d.txt", i), "x");
    }
    Phone phone = signIn();
    open(phone, "Many");
    await(phone, () -> rows(phone).size() > 0);
    // The first page stops at 200 rows, and scrolling to its last row loads the remaining 30.
    assertEquals(200, rows(phone).size());
    list(phone).recyclerView.scrollToPosition(199);
    await(phone, () -> rows(phone).size() > 200);
    assertEquals(230, rows(phone).size());
    assertEquals("f229.txt", rows(phone).get(229));
  }

  @Test
  public void anEmptyFolderShowsTheEmptyView() throws Exception {
    java.nio.file.Files.createDirectories(drive().resolve("Empty"));
    Phone phone = signIn();
    open(phone, "Empty");
    assertEquals("This folder is empty", ((TextView) phone.view("fileBrowserEmptyFolderText")).getText().toString());
  }

  @Test
  public void sortingBySizeDescendingReordersTheList() throws Exception {
    put("Sizes/a.txt", "1");
    put("Sizes/b.txt", "333");
    put("Sizes/c.txt", "22");
    Phone phone = signIn();
    open(phone, "Sizes");
    assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), rows(phone));
    pick(phone, "actionSort");
    check(phone, "sortBySize");
    check(phone, "sortDescending");
    phone.tap("Done");
    await(phone, () -> rows(phone).get(0).equals("b.txt"));
    assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), rows(phone));
  }

  @Test
  public void exactlyOnePageAsksForNoMore() throws Exception {
    for (int i = 0; i < 200; i++) {
      put(String.format("Full/f%03d.txt", i), "x");
    }
    Phone phone = signIn();
    open(phone, "Full");
    await(phone, () -> rows(phone).size() > 0);
    list(phone).recyclerView.scrollToPosition(199);
    // No further load is expected, so there is no condition to await, and settle only lets pending
    // work run before the check.
    phone.settle();
    assertEquals(200, rows(phone).size());
    assertEquals(android.view.View.GONE, list(phone).moreItemsProgressBar.getVisibility());
  }

  @Test
  public void aNextPageThatFailsKeepsTheRowsAndStopsTheSpinner() throws Exception {
    for (int i = 0; i < 230; i++) {
      put(String.format("Many/f%03d.txt", i), "x");
    }
    Phone phone = signIn();
    open(phone, "Many");
    await(phone, () -> rows(phone).size() > 0);
    // The first page is already shown, so only the request for the next page meets the stopped
    // portal.
    portal.stop();
    list(phone).recyclerView.scrollToPosition(199);
    // The loading flag clears whether the request worked or failed.
    await(phone, () -> !list(phone).loading);
    assertEquals(200, rows(phone).size());
    assertEquals(android.view.View.GONE, list(phone).moreItemsProgressBar.getVisibility());
  }

  @Test
  public void aFolderGoneFromThePortalTellsWhy() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    // The file goes first because a folder must be empty to be deleted, and the row for Docs stays
    // on screen until it is tapped.
    java.nio.file.Files.delete(drive().resolve("Docs/a.txt"));
    java.nio.file.Files.delete(drive().resolve("Docs"));
    open(phone, "Docs");
    await(phone, () -> phone.toast() != null);
    assertTrue(phone.toast(), phone.toast().contains("Not a folder"));
    assertEquals(0, rows(phone).size());
  }

  @Test
  public void showDeletedIsStillOnAfterTheAppStartsAgainAndKeepsTheSortOrder() throws Exception {
    put("Docs/alpha.txt", "a");
    put("Docs/zeta/x.txt", "x");
    Phone phone = signIn();
    // The toast confirms the option was applied, and the test waits for it before leaving the app.
    pick(open(phone, "Docs"), "actionShowDeleted");
    await(phone, () -> phone.toast() != null);
    phone.home().launch();
    await(phone, () -> phone.current() instanceof FileBrowserActivity && rows(phone).contains("Docs"));
    open(phone, "Docs");
    await(phone, () -> rows(phone).size() == 2);
    // With show-deleted still on after the relaunch, the rows keep name order: alpha.txt, then the
    // folder zeta.
    assertEquals(Arrays.asList("alpha.txt", "zeta"), rows(phone));
  }
}
