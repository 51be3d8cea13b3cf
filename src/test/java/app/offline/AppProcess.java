package app.offline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import storage.StorageArea;

/** What the offline and transfer tests do with the app's process and screens. */
public final class AppProcess {

  /** The system kills the app's process (screens, services, memory) and the user starts the app again. */
  public static Phone restart(Phone phone) {
    phone.home();
    PhoneTest.newProcess();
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
