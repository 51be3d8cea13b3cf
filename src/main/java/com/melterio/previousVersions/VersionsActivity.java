/*
 * Shows the stored versions of one file. onCreate reads the file entry from the intent as JSON,
 * shows its name and icon, and asks ApiClient to load its versions with a VersionsLoadCallback
 * built on this activity. loadVersions turns a returned JSON array into version rows and keeps
 * them in the versions field, and groupByDate interleaves date headers for display.
 * getDateGroupResId and weekStart pick each row's date bucket. toFileItems reads the same versions
 * field, so it reflects the latest loadVersions call.
 */
package com.melterio.previousVersions;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import it.fastcloud.drive.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.ApiClient;
import app.model.FileEntry;
import base.BaseActivity;

import versions.ui.CurrentLocalVersionItem;
import versions.ui.CurrentServerVersionItem;
import versions.ui.VersionsAdapter.HeaderItem;
import versions.ui.VersionsAdapter.LocalVersionItem;
import versions.ui.VersionsAdapter.ServerVersionItem;
import versions.ui.VersionsAdapter.VersionItem;
import versions.ui.VersionsLoadCallback;

public class VersionsActivity extends BaseActivity {

  /**
   * The entry whose versions are listed, built in onCreate from the "_" extra and returned by
   * getItem.
   */
  public FileEntry item;
  /**
   * Ungrouped rows from the latest loadVersions call, replaced on each call and null before the
   * first one; row 0 is the current version.
   */
  public ArrayList<VersionItem> versions;

  /**
   * Builds one FileEntry per entry of versions, in list order, reading each entry as a
   * ServerVersionItem. The name is whatever follows the last '/' of fullUrl.
   */
  public FileEntry[] toFileItems() {
    // Sized to versions, so each row becomes an entry, the current version at index 0 included.
    FileEntry[] result = new FileEntry[versions.size()];
    int index = 0;

    for (ServerVersionItem version : (ArrayList<ServerVersionItem>) (ArrayList) versions) {
      String href = version.fullUrl;
      String extension = null;

      // Without a '.' the extension stays null; "report.v2.pdf" gives "pdf" because lastIndexOf
      // finds the final dot.
      if (href.lastIndexOf('.') != -1) {
        extension = href.substring(href.lastIndexOf('.') + 1);
      }

      FileEntry item = new FileEntry();
      item.href = href;
      // With no '/' lastIndexOf gives -1, so the whole href becomes the name.
      item.name = href.substring(href.lastIndexOf('/') + 1);
      item.setLastModified(version.rawTimestamp);
      item.setSize(version.size);
      item.extension = extension;
      result[index++] = item;
    }

    return result;
  }

  // Inserts a header before the current version and before each run of versions in the same date group
  public final VersionItem[] groupByDate(ArrayList<VersionItem> versions) {
    ArrayList<VersionItem> grouped = new ArrayList<>();
    HeaderItem headerItem = new HeaderItem();
    headerItem.text = getString(R.string.currentVersion);
    grouped.add(headerItem);
    // versions must hold at least one row, since get(0) throws on an empty list; row 0 takes the
    // current-version header whatever its date.
    grouped.add(versions.get(0));

    if (versions.size() > 1) {
      // The header is added before its count is known; its text is filled in when the group
      // closes, on a bucket change or after the loop.
      headerItem = new HeaderItem();
      VersionItem currVersion = versions.get(1);
      int itemVersionTitleId = getDateGroupResId(currVersion.getSortKey());
      grouped.add(headerItem);
      grouped.add(currVersion);
      int count = 1;

      for (int i = 2; i < versions.size(); i++) {
        VersionItem version = versions.get(i);
        int versionTitleId = getDateGroupResId(version.getSortKey());

        // Rows [current, A today, B today, C last week] give: current header, current, "today
        // (2)", A, B, "last week (1)", C. count is reset to 0 and then raised, so the new group's
        // first row counts.
        if (itemVersionTitleId != versionTitleId) {
          headerItem.text = getString(itemVersionTitleId) + " (" + count + ")";
          headerItem = new HeaderItem();
          grouped.add(headerItem);
          itemVersionTitleId = versionTitleId;
          count = 0;
        }

        grouped.add(version);
        count++;
      }

      // Closes the last group; with a single row this block is skipped and only the
      // current-version header exists.
      headerItem.text = getString(itemVersionTitleId) + " (" + count + ")";
    }

    return grouped.toArray(new VersionItem[0]);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_versions);

    Toolbar toolbar = findViewById(R.id.toolBar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    try {
      final String itemJson = getIntent().getStringExtra("_");
      // A malformed extra is rethrown unchecked, so the activity fails at creation instead of
      // showing an empty list.
      item = new FileEntry(new JSONObject(itemJson));
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

    View mainLayout = findViewById(R.id.contentLayout);
    mainLayout.setVisibility(View.VISIBLE);
    // The callback receives this activity for both of its constructor arguments.
    ApiClient.loadVersions(item, new VersionsLoadCallback(this, this));

    TextView itemNameTextView = findViewById(R.id.itemHeaderTxt);
    itemNameTextView.setText(item.name);
    itemNameTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  /**
   * isLocal picks the JSON shape: server arrays hold the current version last and need a "deleted"
   * key on the others, while local arrays keep array order and mark the current entry with an
   * optional "current" flag. An empty server array or a missing "deleted" key throws, rethrown
   * unchecked by the catch below.
   */
  public final VersionItem[] loadVersions(boolean isLocal, JSONArray versionsArray) {
    try {
      this.versions = new ArrayList<>();

      if (!isLocal) {
        // The last array entry is the current version; the rest are read from newest to oldest
        versions.add(new CurrentServerVersionItem(this, this, 0, versionsArray.getJSONObject(versionsArray.length() - 1)));
        JSONObject versionJson;
        boolean isDeleted;

        // i counts back from the end. With 4 entries, i = 1..3 reads indexes 2, 1, 0. The position
        // passed on is the row's index in versions, which toFileItems follows.
        for (int i = 1; i < versionsArray.length(); i++) {
          versionJson = versionsArray.getJSONObject(versionsArray.length() - i - 1);
          isDeleted = versionJson.getBoolean("deleted");

          if (!isDeleted) {
            // versions.size() is read before the add, so it is the new row's index; deleted
            // entries take no position. With 4 entries and index 1 deleted, index 2 gets position
            // 1 and index 0 position 2.
            versions.add(new ServerVersionItem(this, versions.size(), versionJson));
          }
        }
      } else {
        // groupByDate labels row 0 as the current version whether or not that entry had "current"
        // set.
        for (int i = 0; i < versionsArray.length(); i++) {
          if (versionsArray.getJSONObject(i).optBoolean("current")) {
            versions.add(new CurrentLocalVersionItem(this, this, versionsArray.getJSONObject(i)));
          } else {
            versions.add(new LocalVersionItem(this, versionsArray.getJSONObject(i)));
          }
        }
      }

      return groupByDate(versions);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public FileEntry getItem() {
    return item;
  }

  public String getPassphrase() {
    // Read from the intent on each call; null when the "_____" extra is absent.
    return getIntent().getStringExtra("_____");
  }

  @StringRes
  public final int getDateGroupResId(long date) {
    // Returns the first matching bucket, most specific first, measured by the device clock and
    // default calendar. Weeks and months are counted across year ends: a version in week 10 seen in
    // week 12 gives twoWeeksAgo, and one from the last days of December seen in the first week of
    // January gives lastWeek.
    Calendar currentCalendar = Calendar.getInstance();
    Calendar versionCalendar = Calendar.getInstance();
    versionCalendar.setTime(new Date(date));
    // Rounding keeps the week count whole when a daylight-saving change makes two week starts
    // differ by an hour more or less than whole weeks.
    long weeksAgo = Math.round((weekStart(currentCalendar) - weekStart(versionCalendar)) / (7 * 86400000d));
    // Month constants start at 0, so a December version seen in February of the next year gives 1
    // * 12 + 1 - 11 = 2.
    int monthsAgo = (currentCalendar.get(Calendar.YEAR) - versionCalendar.get(Calendar.YEAR)) * 12
        + currentCalendar.get(Calendar.MONTH) - versionCalendar.get(Calendar.MONTH);

    // Day of year alone would match the same date in an earlier year, so the year is compared too.
    if (currentCalendar.get(Calendar.DAY_OF_YEAR) == versionCalendar.get(Calendar.DAY_OF_YEAR)
        && currentCalendar.get(Calendar.YEAR) == versionCalendar.get(Calendar.YEAR)) {
      return R.string.today;
    } else if (weeksAgo == 0) {
      return R.string.thisWeek;
    } else if (weeksAgo == 1) {
      return R.string.lastWeek;
    } else if (weeksAgo == 2) {
      return R.string.twoWeeksAgo;
    } else if (weeksAgo == 3) {
      return R.string.threeWeeksAgo;
    } else if (monthsAgo == 0) {
      return R.string.thisMonth;
    } else if (monthsAgo == 1) {
      return R.string.lastMonth;
    } else {
      return R.string.older;
    }
  }

  /** The start of the calendar week that holds this day, in milliseconds. */
  private static long weekStart(Calendar day) {
    // Cloned so the caller's calendar stays unchanged; currentCalendar is read again for YEAR and
    // MONTH after this call.
    Calendar start = (Calendar) day.clone();
    start.set(Calendar.HOUR_OF_DAY, 0);
    start.set(Calendar.MINUTE, 0);
    start.set(Calendar.SECOND, 0);
    start.set(Calendar.MILLISECOND, 0);
    // Steps back to the first day of the week: with Monday first (2) a Thursday (5) goes back (5 -
    // 2 + 7) % 7 = 3 days; the +7 keeps a Sunday (1) non-negative, giving 6.
    start.add(Calendar.DAY_OF_MONTH, -((start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7));
    return start.getTimeInMillis();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // When request 11 returns OK, the data is passed to this activity's caller with result code 3
    // and the activity closes; other results only reach the base class.
    if (requestCode == 11
        && resultCode == RESULT_OK) {
      setResult(3, data);
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow acts as back, and the event still goes on to the base class.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }

    return super.onOptionsItemSelected(item);
  }
}
