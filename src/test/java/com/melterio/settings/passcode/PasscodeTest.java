/*
 * Covers the app passcode. This includes setting it in the settings, the prompt at start and after
 * time in the background, wrong and mismatched entries, removing it, and signing out from the
 * prompt. It also covers a passcode enforced by the device's managed restrictions across an
 * upgrade. withPasscode builds on atPasscodeSettings: it types the code twice, once to enter it
 * and once to confirm it, then returns to the browser. Most tests then restart with
 * home().launch() to meet the prompt.
 */
package com.melterio.settings.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.Checkable;
import android.widget.TextView;
import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.login.LoginActivity;
import com.melterio.login.UpgradeActivity;
import device.Phone;
import com.melterio.login.NewInstallTest;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import storage.Preferences;

public class PasscodeTest extends NewInstallTest {

  /** Signs in and sets a passcode in the passcode settings; the phone is back on the browser. */
  private Phone withPasscode(String code) {
    Phone phone = atPasscodeSettings();
    phone.click("passcodeSwitch").type("passcodeTxt", code).type("passcodeTxt", code);
    assertTrue(((Checkable) phone.view("passcodeSwitch")).isChecked());
    // Two backs leave the passcode settings and then the settings screen.
    phone.back().back();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    return phone;
  }

  private Phone atPasscodeSettings() {
    Phone phone = signIn();
    openSettings(phone).tap("Passcode");
    assertEquals(PasscodeSettingsActivity.class, phone.current().getClass());
    return phone;
  }

  private static String text(Phone phone, String id) {
    return ((TextView) phone.view(id)).getText().toString();
  }

  private static void assertScreen(Phone phone, Class<?> screen) {
    assertEquals(phone.describe(), screen, phone.current().getClass());
  }

  @Test
  public void aPasscodeIsAskedAtTheNextStartAndOnlyTheRightOneLetsIn() {
    Phone phone = withPasscode("1234");
    phone.home().launch();
    assertScreen(phone, PasscodeActivity.class);
    phone.type("passcodeTxt", "0000");
    // One wrong entry leaves 9 attempts, so 10 attempts are allowed in all, matching the ten
    // entries in tenWrongPasscodesSignOutWithANotice.
    assertEquals("Wrong passcode. 9 attempts left.", text(phone, "passcodeError"));
    assertScreen(phone, PasscodeActivity.class);
    phone.type("passcodeTxt", "1234");
    assertScreen(phone, FileBrowserActivity.class);
  }

  @Test
  public void aPasscodeIsAskedAfterSixtySecondsInTheBackground() {
    Phone phone = withPasscode("1234");
    // 2,000 ms in the background is under the sixty-second limit and 61,000 ms is over it, so only
    // the second return shows the prompt.
    phone.background().waitFor(2000);
    phone.foreground();
    assertScreen(phone, FileBrowserActivity.class);
    phone.background().waitFor(61_000);
    phone.foreground();
    assertScreen(phone, PasscodeActivity.class);
    phone.type("passcodeTxt", "1234");
    assertScreen(phone, FileBrowserActivity.class);
  }

  @Test
  public void aMismatchedConfirmationStartsTheNewPasscodeOver() {
    Phone phone = atPasscodeSettings();
    phone.click("passcodeSwitch").type("passcodeTxt", "1234").type("passcodeTxt", "5678");
    assertEquals("The passcodes did not match. Try again.", text(phone, "passcodeError"));
    // After a mismatch the title goes back to asking for a new 4-digit passcode rather than for
    // its confirmation.
    assertEquals("Choose a passcode of 4 digits", text(phone, "passcodeTitle"));
    assertFalse(Preferences.instance.getBoolean("-_____", false));
  }

  @Test
  public void removingThePasscodeNeedsTheRightOneAndStopsThePrompt() {
    Phone phone = withPasscode("1234");
    openSettings(phone).tap("Passcode");
    // Turning the switch off asks for the current passcode. A wrong one only shows a toast and
    // leaves the switch checked.
    phone.click("passcodeSwitch").type("passcodeTxt", "0000").tap("OK");
    assertEquals("Wrong passcode", phone.toast());
    assertTrue(((Checkable) phone.view("passcodeSwitch")).isChecked());
    phone.click("passcodeSwitch").type("passcodeTxt", "1234").tap("OK");
    assertFalse(((Checkable) phone.view("passcodeSwitch")).isChecked());
    // Once the passcode is removed, a restart goes straight to the browser with no prompt.
    phone.home().launch();
    assertScreen(phone, FileBrowserActivity.class);
  }

  @Test
  public void signingOutOnThePasscodeScreenWipesAndReturnsToLogin() {
    Phone phone = withPasscode("1234");
    phone.home().launch();
    phone.tap("Sign out").tap("Yes");
    assertScreen(phone, LoginActivity.class);
    phone.view("usernameTxt");
    assertFalse(Preferences.instance.contains("---___"));
  }

  @Test
  public void tenWrongPasscodesSignOutWithANotice() {
    Phone phone = withPasscode("1234");
    phone.home().launch();
    // The tenth wrong entry uses up the last attempt. The phone must then be on the login screen
    // with a "Signed out" text shown and the preference key cleared.
    for (int i = 0; i < 10; i++) {
      phone.type("passcodeTxt", "0000");
    }
    assertScreen(phone, LoginActivity.class);
    phone.text("Signed out");
    assertFalse(Preferences.instance.contains("---___"));
  }

  /**
   * With the passcode enforced by the device's managed configuration, signs in and sets the passcode the app asks
   * for; then, back within the grace time, an upgrade runs at the next start, whose full login asks for the
   * passcode once more.
   */
  private Phone upgradedWithEnforcedPasscode() {
    // Robolectric's RestrictionsManager shadow returns this bundle as the app's managed
    // configuration, with enforcePasscode on before the phone starts.
    Bundle restrictions = new Bundle();
    restrictions.putBoolean("enforcePasscode", true);
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(RestrictionsManager.class))
        .setApplicationRestrictions(restrictions);
    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn").tap("Trust and continue");
    phone.type("usernameTxt", EMAIL).type("passwordTxt", PASSWORD).click("nextBtn");
    // The fixed 2,500 ms wait and settle give the sign-in time to finish before the passcode
    // screen is expected.
    phone.waitFor(2500);
    phone.settle();
    assertScreen(phone, PasscodeActivity.class);
    phone.type("passcodeTxt", "1234").type("passcodeTxt", "1234");
    assertScreen(phone, FileBrowserActivity.class);

    phone.home();
    // Writes the host into the file named by UpgradeStep.LEGACY_PREFERENCES, preparing the upgrade
    // that runs at the next launch. commit() writes it synchronously, so it is on disk before the
    // launch.
    phone.app.getSharedPreferences(UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString("-----_", host).commit();
    phone.launch().waitFor(2500);
    phone.settle();
    assertScreen(phone, PasscodeActivity.class);
    return phone;
  }

  @Test
  public void afterAnUpgradeTheEnforcedPasscodeIsAskedOnceAndLetsIn() {
    Phone phone = upgradedWithEnforcedPasscode();
    // A single entry of the 1234 set earlier must carry the upgraded login through to the browser,
    // with no second confirmation.
    phone.type("passcodeTxt", "1234");
    phone.waitFor(2500);
    phone.settle();
    assertScreen(phone, FileBrowserActivity.class);
  }

  @Test
  public void signingOutOnThePasscodeScreenLoginOpenedWipesAndReturnsToLogin() {
    Phone phone = upgradedWithEnforcedPasscode();
    // Sign-out from the prompt opened by the upgrade's login must still clear the preference key
    // and show the sign-in form.
    phone.tap("Sign out").tap("Yes");
    assertScreen(phone, LoginActivity.class);
    phone.view("usernameTxt");
    assertFalse(Preferences.instance.contains("---___"));
  }
}
