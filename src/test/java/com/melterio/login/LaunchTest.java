package com.melterio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import java.io.File;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends NewInstallTest {

  @Test
  public void aSecondStartGoesStraightToTheBrowser() throws Exception {
    put("My Files/report.txt", "q3");
    Phone phone = signIn();
    phone.home().launch();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    phone.text("My Files");
  }

  @Test
  public void theUpgradeRunsOnceAndHandsOnToLogin() {
    Context app = RuntimeEnvironment.getApplication();
    // What an earlier version of the app left in the platform's preferences: the server address.
    app.getSharedPreferences(UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString("-----_", host).commit();
    File legacy = new File(app.getDataDir(), "shared_prefs/" + UpgradeActivity.UpgradeStep.LEGACY_PREFERENCES + ".xml");

    Phone phone = Phone.start();
    assertFalse(legacy.exists());
    assertEquals(LoginActivity.class, phone.current().getClass());
    phone.view("usernameTxt");
    phone.home().launch();
    phone.view("usernameTxt");
  }
}
