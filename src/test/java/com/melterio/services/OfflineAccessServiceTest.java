/*
 * Checks the periodic offline refresh job by running it directly on the phone after changing or
 * deleting the portal's file. Each test first calls offlineWithAutoUpdate, which signs in, stores
 * notes.txt offline as "first draft" and turns the automatic update on. The test then alters the
 * portal's drive, runs the job and checks the stored copy or the cache.
 */
package com.melterio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.offline.AppProcess;
import app.offline.OfflineCache;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import org.junit.Test;
import storage.StorageArea;

/** The periodic refresh of the offline copies (job 1337), as the settings screen schedules it. */
public class OfflineAccessServiceTest extends PhoneTest {

  private static final String HREF = "/ServicesPortal/webdav/notes.txt";


  private static String stored() {
    return AppProcess.stored(HREF);
  }

  /** Signs in, keeps notes.txt offline and turns the automatic update on (and the battery limit, if asked). */
  private Phone offlineWithAutoUpdate(boolean batteryLimit) throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    AppProcess.makeOffline(phone, HREF, "first draft");
    AppProcess.drawer(phone, "fileBrowserNavigationSetting").tap("Offline access").click("updateOnSwitch");
    if (batteryLimit) {
      phone.click("lowBatterySwitch");
    }
    return phone;
  }

  private void changeOnPortal() throws Exception {
    Path file = put("notes.txt", "second draft");
    // Sets the portal file's modification time an hour (3,600,000 ms) past now, so it is later
    // than the offline copy made before it, even when both writes fall in the same clock tick.
    Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
  }

  @Test
  public void theRefreshJobFetchesWhatChangedOnThePortal() throws Exception {
    Phone phone = offlineWithAutoUpdate(false);
    changeOnPortal();
    assertTrue(phone.runJob(1337));
    assertEquals("second draft", stored());
  }

  @Test
  public void underTheBatteryLimitTheJobSkipsItsRun() throws Exception {
    // With the battery limit on and the battery at 5, runJob still returns true but the copy stays
    // "first draft". Only after the battery is raised to 60 does the same job fetch "second
    // draft".
    Phone phone = offlineWithAutoUpdate(true).battery(5);
    changeOnPortal();
    assertTrue(phone.runJob(1337));
    assertEquals("first draft", stored());
    phone.battery(60);
    assertTrue(phone.runJob(1337));
    assertEquals("second draft", stored());
  }

  @Test
  public void aFileGoneFromThePortalLosesItsOfflineCopy() throws Exception {
    Phone phone = offlineWithAutoUpdate(false);
    // The storage key is read before the delete because the cache entry it comes from is expected
    // to be gone afterwards. The key is still needed to check that the stored bytes were removed
    // too.
    String key = OfflineCache.entries.get(HREF).storageKey;
    Files.delete(drive().resolve("notes.txt"));
    assertTrue(phone.runJob(1337));
    assertFalse(OfflineCache.contains(HREF));
    assertFalse(StorageArea.files.exists(key));
  }
}
