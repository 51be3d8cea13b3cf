package filemenu;

import android.view.View;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;

/** Job tests of the file actions: the portal and the app answer at their own pace, so steps wait for what they need. */
public abstract class ActionPhoneTest extends PhoneTest {

  /**
   * Each test is a fresh install, but the app's classes (and their static state) outlive a test in Robolectric: what
   * a new process would not hold is dropped here (the stored preferences, caches and queues of the test before).
   */
  @Before
  public void freshInstall() throws ReflectiveOperationException {
    storage.Preferences.instance.values.clear();
    pinning.PinningConfig.pinErrorMessage = null;
    pinning.PinningConfig.pinnedHost = null;
    app.download.ApiClient.sessionToken = null;
    app.download.ApiClient.serverAddress = null;
    app.download.ApiClient.username = null;
    app.offline.OfflineCache.entries.clear();
    app.offline.OfflineCache.activePaths.clear();
    app.offline.UploadQueue.entries.clear();
    app.offline.UploadQueue.uploading.clear();
    app.offline.UploadQueue.recent.clear();
    app.filecache.FolderCache.folders.clear();
    app.filecache.ByteCache.entries.clear();
    app.filecache.ByteCache.lruOrder.clear();
    app.filecache.ByteCache.totalSize = 0;
    if (app.filecache.ShareActionRegistry.handlersByFolder != null) {
      app.filecache.ShareActionRegistry.handlersByFolder.clear();
    }
    // The file provider library keeps the folders it serves (under the last test's data folder) in a static map.
    Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    paths.setAccessible(true);
    ((Map<?, ?>) paths.get(null)).clear();
  }

  /** Lets time pass until done holds (at most about a minute: the first test of a run starts slowly); true when it does. */
  protected static boolean until(Phone phone, BooleanSupplier done) {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      phone.waitFor(200);
    }
    return done.getAsBoolean();
  }

  protected static boolean shows(Phone phone, String text) {
    try {
      phone.text(text);
      return true;
    } catch (IllegalStateException notShown) {
      return false;
    }
  }

  /** Lets time pass until this text shows; fails when it does not. */
  protected static Phone await(Phone phone, String text) {
    until(phone, () -> shows(phone, text));
    phone.text(text);
    return phone;
  }

  @Override
  protected Phone signIn() {
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn");
    until(phone, () -> shows(phone, "Trust and continue") || phone.current().findViewById(R.id.usernameTxt) != null);
    if (shows(phone, "Trust and continue")) {
      phone.tap("Trust and continue");
    }
    until(phone, () -> phone.current().findViewById(R.id.usernameTxt) != null);
    phone.type("usernameTxt", EMAIL).type("passwordTxt", PASSWORD).click("nextBtn");
    until(phone, () -> phone.current() instanceof FileBrowserActivity);
    return await(phone, "Shared With Me");
  }

  /** Taps the "more" button of the listed row with this name, which opens the file action menu. */
  protected static Phone more(Phone phone, String name) {
    View row = await(phone, name).text(name);
    while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
      row = (View) row.getParent();
    }
    row.findViewById(R.id.fileBrowserRowInfo).performClick();
    phone.settle();
    return phone;
  }

  /** Copies or moves (label) the listed item into the top-level folder named dest, through the select-folder screen. */
  protected static Phone transfer(Phone phone, String name, String label, String dest) {
    more(phone, name).tap(label);
    await(phone, dest).tap(dest);
    until(phone, () -> phone.view("executeBtn").isEnabled());
    return phone.click("executeBtn");
  }
}
