package app.offline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import androidx.core.content.FileProvider;
import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ShareActionRegistry;
import app.filecache.ThumbnailCache;
import device.Phone;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import pinning.PinningConfig;
import storage.Preferences;
import storage.StorageArea;

/**
 * The app's process as the offline and transfer tests need it: what it holds in memory is that of a new process
 * (the JVM keeps the app's statics from one test to the next: the preferences, the accepted certificate, the
 * provider's folders, the caches and queues), and the system can kill it and the user start it again.
 */
public final class AppProcess extends ExternalResource {

  /** As a rule: each test's app starts as a new process, and leaves nothing in memory for the tests after it. */
  @Override
  protected void before() {
    fresh();
  }

  @Override
  protected void after() {
    clear();
  }

  /** A test's app starts as a new process: with what the JVM kept from the tests before forgotten. */
  public static void fresh() {
    clear();
    RuntimeEnvironment.getApplication().onCreate();
  }

  /** Forgets what a process of the app keeps in memory for these jobs; the application loads it from storage. */
  public static void clear() {
    Preferences.instance.values.clear();
    PinningConfig.pinnedHost = null;
    PinningConfig.pinErrorMessage = null;
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    UploadQueue.listeners.clear();
    UploadQueue.uploading.clear();
    UploadQueue.recent.clear();
    UploadQueue.activeTasks.clear();
    UploadQueue.entries.clear();
    OfflineCache.activePaths.clear();
    OfflineCache.entries.clear();
    OfflineCache.items.clear();
    ByteCache.entries.clear();
    ByteCache.lruOrder.clear();
    ByteCache.totalSize = 0;
    FolderCache.folders.clear();
    ThumbnailCache.listeners.clear();
    ShareActionRegistry.handlersByFolder.clear();
  }

  /** The system kills the app's process (screens, services, memory) and the user starts the app again. */
  public static Phone restart(Phone phone) {
    phone.home();
    fresh();
    return Phone.start();
  }

  /** The user swipes the browser's drawer open and taps this entry of it. */
  public static Phone drawer(Phone phone, String entry) {
    return phone.drawer().click(entry);
  }

  /** The offline copy of this href, decrypted. */
  public static String stored(String href) {
    return new String(StorageArea.files.read(OfflineCache.entries.get(href).storageKey), StandardCharsets.UTF_8);
  }

  /** Keeps the file of the first row offline through its action menu, and waits until its copy is stored. */
  public static void makeOffline(Phone phone, String href, String text) {
    phone.click("fileBrowserRowInfo").click("toggleOfflineTxt");
    until(phone, () -> stored(href).equals(text));
  }

  /** The user taps the file of this name, and the other app is asked to view it. */
  public static Phone openIn(Phone phone, String name) {
    phone.external.clear();
    phone.tap(name);
    until(phone, () -> !phone.external.isEmpty());
    assertEquals(Intent.ACTION_VIEW, phone.external.get(0).intent.getAction());
    return phone;
  }

  /** Lets the phone run until the condition holds (a condition that throws does not hold yet); fails after 20 s. */
  public static void until(Phone phone, Callable<Boolean> condition) {
    long giveUp = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < giveUp) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (Exception notYet) {
        // checked again below
      }
      phone.waitFor(100);
    }
    throw new AssertionError("never came to pass:\n" + phone.describe());
  }
}
