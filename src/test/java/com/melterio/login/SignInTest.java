/*
 * Walks the sign-in of a fresh install against the portal. The steps are the address, the
 * untrusted-certificate dialog and the key it pins, then credentials. Tests also cover the
 * portal's wrong-password error, form validation, the forgot-password page and a managed server
 * address. atCredentials is the common way to the credentials form; tests then type into fields by
 * id and check toasts, dialogs and the current activity.
 */
package com.melterio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.RestrictionsManager;
import android.os.Bundle;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Browser;
import device.Phone;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import portal.Portal;

public class SignInTest extends NewInstallTest {

  /** Starts the app and passes the address step, trusting the portal's certificate. */
  private Phone atCredentials() {
    // The certificate dialog appears at the first contact with this portal, and trusting it pins
    // its key for the rest of the test.
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn");
    phone.text("Untrusted certificate");
    return phone.tap("Trust and continue");
  }

  @Test
  public void signInWithEmailAndPasswordShowsTheCloudDrive() throws Exception {
    put("My Files/report.txt", "q3");
    Phone phone = atCredentials();
    phone.type("usernameTxt", EMAIL).type("passwordTxt", PASSWORD).click("nextBtn");
    // The greeting shows before the browser; the 2.5 s wait and settle let the switch to the
    // browser finish.
    phone.text("Welcome");
    phone.text("DANA");
    phone.waitFor(2500);
    phone.settle();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    phone.text("My Files");
    // Finding the e-mail in the portal's devices file shows the sign-in registered this device
    // there.
    assertTrue(Files.readString(data.resolve("meta/devices.properties")).contains(EMAIL));
  }

  @Test
  public void theAcceptedCertificateIsPinnedAndUsedOnTheNextTry() {
    Phone phone = atCredentials();
    // Back to the address step and on again: with the key pinned, no certificate dialog opens and
    // the credentials form comes straight up.
    phone.click("prevBtn").click("nextBtn");
    assertTrue(phone.dialogs().isEmpty());
    phone.view("usernameTxt");
  }

  @Test
  public void aPortalWithAnotherKeyIsRefusedOnceAKeyIsPinned() throws Exception {
    Phone phone = atCredentials();
    // A second local portal on its own temporary directory presents a different key; finally stops
    // it even when an assertion fails.
    Portal other = Portal.startLocal(Files.createTempDirectory("other"));
    try {
      phone.click("prevBtn").type("serverAddressTxt", "127.0.0.1:" + other.port()).click("nextBtn");
      // No dialog offers to trust the new key; the refusal is a toast with publicKeyErrorMessage,
      // and the address step stays open.
      assertTrue(phone.dialogs().isEmpty());
      assertEquals(phone.app.getString(it.fastcloud.drive.R.string.publicKeyErrorMessage), phone.toast());
      phone.view("serverAddressTxt");
    } finally {
      other.stop();
    }
  }

  @Test
  public void aWrongPasswordShowsThePortalsErrorAndStaysOnTheForm() {
    Phone phone = atCredentials();
    phone.type("usernameTxt", EMAIL).type("passwordTxt", "wrong").click("nextBtn");
    // The toast carries the error text the portal sent back.
    assertEquals("Wrong e-mail or password", phone.toast());
    phone.view("usernameTxt");
    assertEquals(LoginActivity.class, phone.current().getClass());
  }

  @Test
  public void anEmptyAddressOrEmailIsRefusedByTheForm() {
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", "");
    assertFalse(phone.view("nextBtn").isEnabled());
    // Trust is tapped here without first checking the dialog title, unlike atCredentials.
    phone.type("serverAddressTxt", host).click("nextBtn").tap("Trust and continue");
    // An e-mail of only spaces keeps next disabled even with a password typed.
    phone.type("usernameTxt", "  ").type("passwordTxt", PASSWORD);
    assertFalse(phone.view("nextBtn").isEnabled());
  }

  @Test
  public void forgotPasswordOpensThePortalsPage() {
    Phone phone = atCredentials();
    phone.click("forgotPassBtn");
    assertEquals(ForgotPasswordActivity.class, phone.current().getClass());
    // Browser.open reads the page this activity shows; the heading shows the portal served its
    // forgot-password page.
    assertTrue(Browser.open(phone).page.contains("<h1>Forgot password</h1>"));
  }

  @Test
  public void anAddressSetByTheDevicesManagementIsFilledInAndSent() {
    Bundle restrictions = new Bundle();
    // serverAddress set on the shadow RestrictionsManager before the start is read at launch. The
    // field is filled and the address sent without a tap on next, so the certificate dialog
    // appears at once.
    restrictions.putString("serverAddress", host);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
        .setApplicationRestrictions(restrictions);
    Phone phone = Phone.start();
    phone.text("Untrusted certificate");
    assertEquals(host, ((android.widget.TextView) phone.view("serverAddressTxt")).getText().toString());
  }
}
