package it.fastcloud.drive;

import static org.junit.Assert.assertEquals;

import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portal.Portal;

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
    // The app's preferences live in a static map: a new phone starts without the last test's.
    storage.Preferences.instance.values.clear();
    pinning.PinningConfig.pinErrorMessage = null;
    pinning.PinningConfig.pinnedHost = null;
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
    phone.waitFor(2500);
    phone.settle();
    assertEquals(phone.describe(), FileBrowserActivity.class, phone.current().getClass());
    return phone;
  }
}
