package com.melterio.login;

import android.view.Gravity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.drawerlayout.widget.DrawerLayout;
import app.download.ApiClient;
import app.toast.PasscodeBaseActivity;
import com.melterio.settings.SettingsActivity;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import org.junit.Before;
import pinning.PinningConfig;
import storage.Preferences;

/**
 * Base of the start, sign-in, settings and passcode job tests: each test is a new install in a new process. The
 * app's classes, and their static state, outlive a test in Robolectric, so what a new process would not hold is
 * dropped before the test starts: the preferences of the test before and what the start took from them.
 */
public abstract class NewInstallTest extends PhoneTest {

  @Before
  public void newProcess() {
    Preferences.instance.values.clear();
    ApiClient.username = ApiClient.serverAddress = ApiClient.sessionToken = null;
    ApiClient.serverUrl = ApiClient.deviceUid = ApiClient.sharedSecret = null;
    PinningConfig.pinnedHost = PinningConfig.pinErrorMessage = null;
    PasscodeBaseActivity.passcodeTimerActive = false;
    // Ends a grace timer still running from the test before.
    PasscodeBaseActivity.passcodeTimerRunning = false;
    SettingsActivity.uiModeFlags = 0;
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }

  /** From the browser, the user swipes its drawer open and taps the settings entry. */
  protected static Phone openSettings(Phone phone) {
    ((DrawerLayout) phone.view("drawerLayout")).openDrawer(Gravity.START, false);
    phone.settle();
    phone.click("fileBrowserNavigationSetting");
    if (!(phone.current() instanceof SettingsActivity)) {
      throw new IllegalStateException("no settings:\n" + phone.describe());
    }
    return phone;
  }
}
