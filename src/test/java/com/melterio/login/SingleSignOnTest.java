/*
 * Restarts the shared portal with single sign-on on, then checks that the address step opens
 * SsoLoginActivity. Submitting the e-mail and password on its page activates the device and opens
 * the browser.
 */
package com.melterio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melterio.browser.activities.FileBrowserActivity;
import device.Browser;
import device.Phone;
import java.nio.file.Files;
import org.junit.Test;
import portal.Portal;

public class SingleSignOnTest extends NewInstallTest {

  @Test
  public void thePortalsSignOnPageGivesTheCodeThatActivatesTheDevice() throws Exception {
    // The new portal starts on the same data directory so it reads the sso setting; its user must
    // be added again, and host must point at its port.
    portal.stop();
    Files.writeString(data.resolve("portal.properties"), "sso=true\n");
    portal = Portal.startLocal(data);
    portal.addUser(EMAIL + ":" + PASSWORD + ":Dana:Demo");
    host = "127.0.0.1:" + portal.port();
    put("My Files/report.txt", "q3");

    Phone phone = Phone.start();
    phone.type("serverAddressTxt", host).click("nextBtn").tap("Trust and continue");
    assertEquals(SsoLoginActivity.class, phone.current().getClass());
    Browser page = Browser.open(phone);
    assertTrue(page.page.contains("<h1>Sign in</h1>"));
    page.submit("email", EMAIL, "password", PASSWORD);
    phone.waitFor(2500);
    phone.settle();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    phone.text("My Files");
  }
}
