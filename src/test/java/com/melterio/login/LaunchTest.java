/*
 * Checks what a second start of the app does once a first sign-in has run: it goes straight to the
 * browser, upgrades from legacy platform preferences once and removes their file, keeps the
 * show-deleted choice, and schedules the offline update job. Each test starts as a new install, as
 * NewInstallTest sets up. A restart is made either with home then launch, or with newProcess then
 * Phone.start.
 */
package com.melterio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import app.download.ApiClient;
import app.filecache.FolderCache;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import storage.Preferences;
import storage.StorageArea;

public class LaunchTest extends NewInstallTest {

  @Test
  public void aSecondStartGoesStraightToTheBrowser() throws Exception {
    put("My Files/report.txt", "q3");
    Phone phone = signIn();
    // home then launch reopens the app from the launcher with the session already stored.
    phone.home().launch();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    phone.text("My Files");
  }

  @Test
  public void theUpgradeRunsOnceAndHandsOnToLogin() {
    Context app = RuntimeEnvironment.getApplication();
    // The platform keeps SharedPreferences as an XML file under shared_prefs in the data
    // directory, so the file's absence shows the upgrade removed it.
    File legacy = new File(app.getDataDir(), "shared_prefs/" + UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES + ".xml");
    // What an earlier version of a signed-in device left in the platform's preferences: its session and the key
    // the user accepted.
    signIn().home();
    SharedPreferences.Editor old = app.getSharedPreferences(UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES, Context.MODE_PRIVATE).edit();
    // Copies each current preference value into the legacy preferences as a string, and commit
    // writes them at once so the file exists before the restart.
    Preferences.instance.values.forEach(old::putString);
    old.commit();
    StorageArea.files.delete("______");
    // newProcess followed by Phone.start is a cold start; reaching the browser shows the legacy
    // values were taken over.
    newProcess();
    Phone.start().screen(FileBrowserActivity.class);
    assertFalse(legacy.exists());

    // Only the server address.
    StorageArea.files.delete("______");
    newProcess();
    // The legacy entry is written after newProcess, so the next start finds only this one value
    // and no session.
    app.getSharedPreferences(UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString("-----_", host).commit();
    Phone phone = Phone.start();
    assertFalse(legacy.exists());
    // Without a session the start hands on to the login form, and a second launch lands there
    // again, so the upgrade does not repeat.
    assertEquals(LoginActivity.class, phone.current().getClass());
    phone.view("usernameTxt");
    phone.home().launch();
    phone.view("usernameTxt");
  }

  @Test
  public void theShowDeletedChoiceHoldsAtTheNextStart() throws Exception {
    put("My Files/report.txt", "q3");
    // The portal user's home under the test data; the trash folder and trash.properties seed one
    // deleted item, t1, with its old path, who deleted it and when in epoch milliseconds.
    Path home = data.resolve("home").resolve(EMAIL);
    Files.createDirectories(home.resolve("trash/t1"));
    Files.writeString(home.resolve("trash/t1/old.txt"), "gone");
    Files.writeString(home.resolve("trash.properties"), "t1.path=My Files/old.txt\nt1.by=Dana Demo\nt1.at=1700000000000\n");
    Phone phone = signIn();
    phone.tap("My Files").menu("actionShowDeleted");
    phone.text("old.txt");

    // A new process: the app's memory starts empty, and the start reads the stored choice.
    phone.home();
    // Both in-memory holders are emptied by hand, so only the stored choice can bring old.txt back
    // after the relaunch.
    ApiClient.SortPreferences.showDeleted = false;
    FolderCache.folders.clear();
    phone.launch().tap("My Files");
    phone.text("old.txt");
  }

  @Test
  public void aSecondStartSchedulesTheOfflineUpdateAtTheStoredInterval() {
    Phone phone = openSettings(signIn()).tap("Offline access");
    phone.click("updateOnSwitch");
    phone.home().launch();
    // Expects 60 × 60,000 = 3,600,000 ms, one hour, as the interval of the job pending under id
    // 1337 after the relaunch.
    assertEquals(60 * 60_000L, phone.app.getSystemService(JobScheduler.class).getPendingJob(1337).getIntervalMillis());
  }
}
