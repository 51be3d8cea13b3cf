/*
 * Tests the public links of a folder against the portal's links store, meta/links.properties,
 * where each link is a group of keys sharing one id prefix. Store and policy entries are seeded
 * before sign-in. links puts Docs/plan.txt and opens the links screen for Docs, and meta reads the
 * store back after each action. Tests cover listing, creating and sending a link through a
 * chooser, editing access and expiry, deleting, the policy's maximum validity and a refused link.
 */
package com.melterio.publicLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Switch;
import com.melterio.collaboration.SharingBase;
import device.Phone;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import org.junit.Test;

public class PublicLinksTest extends SharingBase {

  /**
   * One link, l1, owned by the test user on Docs with key k1 and read-only access; Properties.load
   * drops the backslashes before the colons in the value.
   */
  static final String LINK = "l1.owner=" + EMAIL + "\nl1.path=Docs\nl1.key=k1\nl1.accessMode=ReadOnly\n"
      + "l1.createDate=2024-01-01T00\\:00\\:00\n";

  private Phone links() throws Exception {
    put("Docs/plan.txt", "plan");
    return open(signIn(), "Docs", "actionPublicLinks");
  }

  private String url(String key) {
    // The link URL as the app shows it: https, the host, the portal's link path and the key.
    return "https://" + host + "/ServicesPortal/link/" + key;
  }

  @Test
  public void listShowsThePortalsLinks() throws Exception {
    seed("meta/links.properties", LINK + "l1.expiration=2099-01-31\n");
    Phone phone = links();
    phone.text(url("k1"));
    // The list line joins the access mode and the expiry, written as day, short month and year.
    phone.text("Read only \u2022 expires 31 Jan 2099");
  }

  @Test
  public void createdLinkIsThePortalsAndGoesToTheSendChooser() throws Exception {
    Phone phone = links();
    // no link yet: the editor for a new one opens at once
    pick(phone, "permissionSpinner", "Read only");
    phone.click("expirationSwitch").click("expirationLayout");
    // DatePicker counts months from 0, so month 0 gives the -01- in the stored expiration.
    datePicker(phone).updateDate(2099, 0, 31);
    phone.tap("OK").menu("saveNewLink");
    Properties links = meta("links");
    // The store holds one link, so the part before the first dot of any key is its id.
    String id = links.stringPropertyNames().iterator().next().split("\\.")[0];
    assertEquals("ReadOnly", links.getProperty(id + ".accessMode"));
    assertEquals("2099-01-31", links.getProperty(id + ".expiration"));

    // Saving first opens a pick-activity chooser; answering it with a component leads to an
    // ACTION_SEND whose text is the new link's URL.
    assertEquals(Intent.ACTION_PICK_ACTIVITY, phone.external.get(phone.external.size() - 1).intent.getAction());
    phone.answer(Activity.RESULT_OK, new Intent().setComponent(new ComponentName("device.otherapp", "device.otherapp.Main")));
    Intent send = phone.external.get(phone.external.size() - 1).intent;
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(url(links.getProperty(id + ".key")), send.getStringExtra(Intent.EXTRA_TEXT));
    phone.answer(Activity.RESULT_OK, null);
    // Answering the send returns to the links list, which now shows the new URL.
    assertEquals(PublicLinksActivity.class, phone.current().getClass());
    phone.text(url(links.getProperty(id + ".key")));
  }

  @Test
  public void editedAccessAndExpiryAreSavedAtOnce() throws Exception {
    seed("meta/links.properties", LINK);
    Phone phone = links();
    phone.tap(url("k1"));
    pick(phone, "permissionSpinner", "Read/Write");
    // Each change is written to the store at once, before the editor is left.
    assertEquals("ReadWrite", meta("links").getProperty("l1.accessMode"));
    phone.click("expirationSwitch");
    // Turning expiry on stores today's date unless another is picked.
    assertEquals(inDays(0, "yyyy-MM-dd"), meta("links").getProperty("l1.expiration"));
    phone.back();
    phone.text("Read/Write \u2022 expires " + inDays(0, "d MMM yyyy"));
  }

  @Test
  public void deletedLinkIsGoneFromThePortal() throws Exception {
    seed("meta/links.properties", LINK);
    Phone phone = links();
    phone.tap(url("k1")).tap("Delete link").tap("Delete");
    assertEquals("The link was deleted", phone.toast());
    assertTrue(meta("links").isEmpty());
    assertEquals(PublicLinksActivity.class, phone.current().getClass());
    assertNotShown(phone, url("k1"));
  }

  @Test
  public void newLinkMustExpireWithinThePolicysMaximum() throws Exception {
    // A policy maximum of 10 days forces an expiry: the switch is on and locked, and the picker
    // stops 10 days from today.
    seed("portal.properties", "invitationMaxValidityDays=10\n");
    Phone phone = links();
    Switch expires = (Switch) phone.view("expirationSwitch");
    assertTrue(expires.isChecked());
    assertFalse(expires.isEnabled());
    phone.click("expirationLayout");
    assertEquals(inDays(10, "yyyy-MM-dd"),
        new SimpleDateFormat("yyyy-MM-dd").format(new Date(datePicker(phone).getMaxDate())));
    // Cancelling the picker keeps the default, so the saved link expires today.
    phone.tap("Cancel").menu("saveNewLink");
    Properties links = meta("links");
    String id = links.stringPropertyNames().iterator().next().split("\\.")[0];
    assertEquals(inDays(0, "yyyy-MM-dd"), links.getProperty(id + ".expiration"));
  }

  @Test
  public void refusedLinkIsReportedAndNothingIsSent() throws Exception {
    Phone phone = links();
    // Docs is deleted on the portal after the editor opened, its file first since Files.delete
    // needs an empty directory, so the portal refuses the new link.
    Files.delete(drive().resolve("Docs/plan.txt"));
    Files.delete(drive().resolve("Docs"));
    phone.menu("saveNewLink");
    assertTrue(phone.toast(), phone.toast().startsWith("You cannot create a link"));
    assertTrue(phone.external.isEmpty());
    assertTrue(meta("links").isEmpty());
    assertEquals(EditPublicLinkActivity.class, phone.current().getClass());
  }
}
