package com.melterio.login;

import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import app.toast.PasscodeBaseActivity;
import com.melterio.settings.SettingsActivity;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import org.junit.Before;

/** Base of the start, sign-in, settings and passcode job tests: each test is a new install in a new process. */
public abstract class NewInstallTest extends PhoneTest {

  @Before
  public void noGraceTimer() {
    // Ends a grace timer still running from the test before.
    PasscodeBaseActivity.passcodeTimerRunning = false;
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
