/*
 * Exercises the settings screen after a sign-in: the account details it shows, the theme choice
 * and whether it survives a simulated restart, sending logs through the file provider, signing
 * out, and the user agreement page. settings() signs in, opens the screen and asserts it landed
 * there, and every test starts from it.
 */
package com.melterio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import app.task.MainThread;
import com.melterio.login.LoginActivity;
import device.Phone;
import com.melterio.login.NewInstallTest;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import logging.FileLogger;
import org.junit.Test;
import storage.Preferences;

public class SettingsTest extends NewInstallTest {

  private Phone settings() {
    Phone phone = signIn();
    openSettings(phone);
    assertEquals(SettingsActivity.class, phone.current().getClass());
    return phone;
  }

  private static String text(Phone phone, String id) {
    return ((TextView) phone.view(id)).getText().toString();
  }

  @Test
  public void theAccountViewShowsThePortalsNameEmailAndServer() {
    Phone phone = settings();
    assertEquals("Dana Demo", text(phone, "settingsUserName"));
    assertEquals(EMAIL, text(phone, "settingsEmail"));
    assertEquals(host, text(phone, "settingsServerAddress"));
  }

  @Test
  public void theThemeChoiceChangesTheNightModeAndSurvivesARestart() {
    Phone phone = settings();
    phone.tap("Dark");
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    assertEquals(Configuration.UI_MODE_NIGHT_YES,
        phone.current().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);

    // A restart: a new process reads the stored preferences and starts the application again.
    phone.home();
    // Setting MODE_NIGHT_NO first means that any MODE_NIGHT_YES seen at the end must come from the
    // restart, not from the earlier tap.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    // Only the in-memory values are cleared, so onCreate starts without them, as a fresh process
    // would.
    Preferences.instance.values.clear();
    phone.app.onCreate();
    openSettings(phone.launch());
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    assertTrue(((android.widget.RadioButton) phone.view("themeDarkRadio")).isChecked());
  }

  @Test
  public void sendLogsHandsTheLogFileToTheChooserThroughTheFileProvider() throws Exception {
    Phone phone = settings();
    phone.tap("Send logs");
    // The chooser is the last external intent the phone recorded. Its EXTRA_INTENT carries the
    // real ACTION_SEND, and that intent's stream extra is the log's content URI.
    Intent chooser = phone.external.get(phone.external.size() - 1).intent;
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("it.fastcloud.drive.fileProvider", log.getAuthority());
    try (InputStream in = phone.app.getContentResolver().openInputStream(log)) {
      // Reading through the content resolver shows the URI can be served. The expected text is a
      // line tagged LoginActivity, in the same tag-comma-message form that FileLogger.log produces
      // later in this file.
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("LoginActivity, onCreate"));
    }
  }

  /** The log file that the last "Send logs" handed to the chooser. */
  private static String sentLog(Phone phone) throws Exception {
    Intent send = phone.external.get(phone.external.size() - 1).intent.getParcelableExtra(Intent.EXTRA_INTENT);
    try (InputStream in = phone.app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void aLineLoggedWhileTheLogsAreSentIsKept() throws Exception {
    Phone phone = settings();
    // the log thread is still busy when the line is logged and the logs are sent
    CountDownLatch busy = new CountDownLatch(1);
    // This task blocks MainThread.low until the latch opens, so the line below is logged and the
    // logs are sent while that executor is still occupied.
    MainThread.low.execute(() -> {
      try {
        busy.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    FileLogger.log("SettingsTest", "logged while sending");
    phone.tap("Send logs");
    busy.countDown();
    // After the blocker is released, a second task with its own latch is queued and awaited. This
    // gives the work queued before it its turn on low before the second send.
    CountDownLatch written = new CountDownLatch(1);
    MainThread.low.execute(written::countDown);
    written.await();
    // Only the file from this second send is read, so the test expects the line to have been kept
    // and written by then, not necessarily in the first file.
    phone.tap("Send logs");
    assertTrue(sentLog(phone).contains("SettingsTest, logged while sending"));
  }

  @Test
  public void signOutEndsTheSessionOnThePortalWipesAndReturnsToLogin() throws Exception {
    Phone phone = settings();
    // The value stored under this preference key must be listed in the portal's devices file
    // before sign-out, and be gone from both the file and the preferences afterwards.
    String device = Preferences.instance.getString("---___", null);
    assertTrue(Files.readString(data.resolve("meta/devices.properties")).contains(device));
    phone.tap("Sign out").tap("Yes");
    assertEquals(LoginActivity.class, phone.current().getClass());
    assertFalse(Files.readString(data.resolve("meta/devices.properties")).contains(device));
    assertFalse(Preferences.instance.contains("---___"));
    // The server is kept: the sign-in form shows, and Back leads to the address step, not to the settings.
    phone.view("usernameTxt");
    // Back from the sign-in form must land on the server address step with the same host still
    // filled in.
    phone.back();
    assertEquals(host, text(phone, "serverAddressTxt"));
  }

  @Test
  public void theAgreementShowsEulaHtml() throws Exception {
    Phone phone = settings();
    phone.tap("User agreement");
    assertEquals(UserAgreementActivity.class, phone.current().getClass());
    WebView view = ((UserAgreementActivity) phone.current()).agreementView;
    try (InputStream in = phone.app.getAssets().open("eula.html")) {
      // The WebView must receive the asset's exact text through loadDataWithBaseURL, which
      // Robolectric's WebView shadow records.
      assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
          shadowOf(view).getLastLoadDataWithBaseURL().data);
    }
  }
}
