/*
 * Tests the file browser's search on a Phone test device. Each test seeds files, signs in and
 * opens search from the toolbar. It then submits a query to the SearchView, which is found by
 * walking the toolbar's view tree, and waits until the listing rows show the expected result.
 * search() both submits and waits for the "Search results" header row, so any query expected to
 * find nothing has to be submitted without it.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.SearchView;
import device.Phone;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

/** B3: search by text, in the folder or everywhere, again from the recent searches, by voice. */
public class SearchTest extends BrowserJobs {

  /**
   * Walks the view tree depth first and returns the first SearchView in child order, or null if
   * there is none; callers dereference the result directly, so it must run while the search field
   * is expanded.
   */
  static SearchView searchField(View view) {
    if (view instanceof SearchView) {
      return (SearchView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        SearchView found = searchField(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Types the text into the search field and presses the search key. */
  static void search(Phone phone, String text) {
    // Passing true submits the query as the search key does, rather than only filling in the text.
    searchField(phone.view("toolBar")).setQuery(text, true);
    // Waiting for the header row makes the caller's next assertions see a finished result list.
    await(phone, () -> rows(phone).contains("Search results"));
  }

  @Test
  public void aSearchFindsThePortalsMatchesAndIsKeptAsARecentSearch() throws Exception {
    put("Docs/report.txt", "r");
    put("Docs/Old/report-2019.txt", "r");
    put("Docs/notes.txt", "n");
    Phone phone = signIn();
    pick(phone, "actionSearch");
    search(phone, "report");
    // report-2019.txt sits in Docs/Old, so the match reaches subfolders; notes.txt is absent
    // because it does not contain "report".
    assertEquals(Arrays.asList("Search results", "report-2019.txt", "report.txt"), rows(phone));

    ((androidx.appcompat.widget.Toolbar) phone.view("toolBar")).collapseActionView();
    // settle lets the listing go back to the root before its two top entries are checked.
    phone.settle();
    assertEquals(Arrays.asList("Docs", "Shared With Me"), rows(phone));
    pick(phone, "actionSearch");
    // With no query typed, the reopened search lists the earlier query as its only row.
    assertEquals(Arrays.asList("report"), rows(phone));
    phone.tap("report");
    // Tapping the recent query runs it again, so its match shows up once more.
    await(phone, () -> rows(phone).contains("report.txt"));
  }

  @Test
  public void aSearchInAFolderWidensToTheWholeDrive() throws Exception {
    put("Docs/plan-a.txt", "a");
    put("Other/plan-b.txt", "b");
    Phone phone = signIn();
    pick(open(phone, "Docs"), "actionSearch");
    // This does not call search() because a query that matches nothing in the folder shows the
    // folder message rather than the "Search results" header that search() waits for.
    searchField(phone.view("toolBar")).setQuery("nothing", true);
    see(phone, "Nothing found in this folder");
    search(phone, "plan");
    assertEquals(Arrays.asList("Search results", "plan-a.txt"), rows(phone));
    pick(phone, "actionSearchEverywhere");
    await(phone, () -> rows(phone).contains("plan-b.txt"));
    // Three rows means the header plus plan-a.txt and plan-b.txt.
    assertEquals(3, rows(phone).size());
    searchField(phone.view("toolBar")).setQuery("PLAN", true);
    search(phone, "plan");
    // The widened scope holds for later queries, so the new "plan" search still gives the header
    // plus both files.
    assertEquals(3, rows(phone).size());
  }

  @Test
  public void theFolderLoadedWhileSearchingIsRefreshedAfterIt() throws Exception {
    put("Docs/photo.jpg", "p");
    Phone phone = signIn();
    pick(phone, "actionSearch");
    search(phone, "photo");
    // Opening a result and coming back leaves the search list in place until the action view is
    // collapsed.
    phone.tap("photo.jpg").back();
    ((androidx.appcompat.widget.Toolbar) phone.view("toolBar")).collapseActionView();
    // The folder is added only after search has closed, so the refresh alone can bring "New" into
    // the listing.
    put("New/x.txt", "x");
    phone.pull("refreshLayout");
    await(phone, () -> rows(phone).contains("New"));
  }

  @Test
  public void aSpokenQueryIsSearched() throws Exception {
    put("Docs/budget.xlsx", "b");
    Phone phone = signIn();
    pick(pick(phone, "actionSearch"), "audioSearch");
    // The first intent sent outside the app has to be a speech recognition request.
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, phone.external.get(0).intent.getAction());
    ArrayList<String> heard = new ArrayList<>(Arrays.asList("budget", "budgie"));
    // Only the first candidate, "budget", matches the seeded file, so budget.xlsx showing up
    // proves the spoken text reached the search.
    phone.answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
    await(phone, () -> rows(phone).contains("budget.xlsx"));
  }
}
