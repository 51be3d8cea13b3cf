package it.fastcloud.drive;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ShareActionRegistry;
import app.filecache.ThumbnailCache;
import app.offline.OfflineCache;
import app.offline.UploadQueue;
import app.toast.PasscodeBaseActivity;
import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.settings.SettingsActivity;
import device.Phone;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import pinning.PinningConfig;
import portal.Portal;
import storage.Preferences;

/**
 * Base of the job tests: a fresh stand-in portal on a free loopback port for each test, with one user, and the
 * app started on the stand-in phone as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

  protected static final String EMAIL = "dana@example.com";
  protected static final String PASSWORD = "pass-1234";
  private static Path certificate;

  protected Path data;
  protected Portal portal;
  protected String host;

  @Before
  public void startPortal() throws Exception {
    newProcess();
    data = Files.createTempDirectory("portal");
    if (certificate != null) {
      Files.copy(certificate, data.resolve("portal.p12"));
    }
    portal = Portal.startLocal(data);
    if (certificate == null) {
      certificate = Files.copy(data.resolve("portal.p12"), Files.createTempFile("portal", ".p12"),
          StandardCopyOption.REPLACE_EXISTING);
    }
    portal.addUser(EMAIL + ":" + PASSWORD + ":Dana:Demo");
    host = "127.0.0.1:" + portal.port();
  }

  @After
  public void stopPortal() {
    portal.stop();
    forgetProcess();
  }

  /**
   * The app as a new process: the JVM keeps the app's statics from one test to the next (stored settings, session,
   * accepted keys, caches and queues), which a new process starts without; the application then starts again on
   * this test's storage.
   */
  public static void newProcess() {
    forgetProcess();
    RuntimeEnvironment.getApplication().onCreate();
  }

  private static void forgetProcess() {
    Preferences.instance.values.clear();
    ApiClient.storedDeviceUid = ApiClient.storedSharedSecret = ApiClient.storedHost = null;
    ApiClient.serverUrl = ApiClient.deviceUid = ApiClient.sharedSecret = null;
    PinningConfig.pinnedHost = PinningConfig.acceptedPins = null;
    PasscodeBaseActivity.passcodeTimerActive = false;
    PasscodeBaseActivity.passcodeTimerRunning = true;
    SettingsActivity.uiModeFlags = 0;
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    // FileProvider keeps the folders of the first process's data directory; each test has another one.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    UploadQueue.listeners.clear();
    UploadQueue.uploading.clear();
    UploadQueue.recent.clear();
    UploadQueue.activeTasks.clear();
    UploadQueue.entries.clear();
    OfflineCache.activePaths.clear();
    OfflineCache.entries.clear();
    OfflineCache.listeners.clear();
    ByteCache.entries.clear();
    ByteCache.lruOrder.clear();
    ByteCache.totalSize = 0;
    FolderCache.folders.clear();
    ThumbnailCache.listeners.clear();
    ShareActionRegistry.handlersByPath.clear();
  }

  /** The user's cloud drive in the portal's store. */
  protected Path drive() {
    return data.resolve("home").resolve(EMAIL).resolve("files");
  }

  /** Puts a file with this text into the user's drive (folders are made as needed). */
  protected Path put(String path, String text) throws IOException {
    Path file = drive().resolve(path);
    Files.createDirectories(file.getParent());
    return Files.writeString(file, text);
  }

  /** Starts the app from its launcher and signs in with e-mail and password; the phone shows the file browser. */
  protected Phone signIn() {
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn").tap("Trust and continue");
    phone.type("usernameTxt", EMAIL).type("passwordTxt", PASSWORD).click("nextBtn");
    phone.screen(FileBrowserActivity.class);
    return phone;
  }
}
