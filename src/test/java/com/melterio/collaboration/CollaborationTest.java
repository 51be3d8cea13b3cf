/*
 * Tests the collaborators screen of a Docs folder against a local portal that keeps shares as
 * properties keyed by share id, such as "s1.accessMode". Tests seed those files and restart the
 * portal through seed, and they drive the screen through the row's action menu. After saving, they
 * read the portal's files back through meta and shareOf. Because phone.text throws when nothing
 * shows the text, a bare call to it works as an assertion that the text is on screen.
 */
package com.melterio.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import com.melterio.browser.activities.FileBrowserActivity;
import device.Phone;
import it.fastcloud.drive.R;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.Test;

public class CollaborationTest extends SharingBase {

  /**
   * An address that belongs to no portal user, so the portal treats it as external.
   */
  static final String FRED = "fred@outside.test";
  /**
   * Share s1 gives user Erin read-only access to Docs; every key starts with the share id.
   */
  static final String ERIN_SHARE = "s1.owner=" + EMAIL + "\ns1.path=Docs\ns1.createdBy=" + EMAIL
      + "\ns1.invitee.type=user\ns1.invitee.email=" + ERIN + "\ns1.invitee.firstName=Erin\ns1.invitee.lastName=Example"
      + "\ns1.invitee.uid=2\ns1.accessMode=ReadOnly\n";
  /**
   * Share s2 invites the outside address to Docs as an external, read only and verified by e-mail.
   */
  static final String FRED_SHARE = "s2.owner=" + EMAIL + "\ns2.path=Docs\ns2.createdBy=" + EMAIL
      + "\ns2.invitee.type=external\ns2.invitee.email=" + FRED + "\ns2.accessMode=ReadOnly\ns2.protectionLevel=email\n";

  /**
   * Seeds a file in Docs, signs in and opens the collaborators entry from the Docs row's action
   * menu.
   */
  private Phone collaborators() throws Exception {
    put("Docs/plan.txt", "plan");
    return open(signIn(), "Docs", "actionCollaborators");
  }

  /** The id of the portal's share with this invitee (e-mail, or name for a group), or null. */
  private String shareOf(Properties shares, String invitee) {
    // stringPropertyNames has no set order, so if two shares name the same invitee, either id may
    // come back.
    for (String key : shares.stringPropertyNames()) {
      // Users and external addresses are matched on their e-mail key, groups on their name key.
      if ((key.endsWith(".invitee.email") || key.endsWith(".invitee.name")) && invitee.equals(shares.getProperty(key))) {
        // The share id is the key up to its first dot; for example, "s2.invitee.email" gives "s2".
        return key.substring(0, key.indexOf('.'));
      }
    }
    // null means the portal holds no share for this invitee.
    return null;
  }

  @Test
  public void listShowsTheOwnerAndThePortalsShares() throws Exception {
    // The stored date 2099-01-31 should show as "expires 31 Jan 2099".
    seed("meta/shares.properties", ERIN_SHARE + "s1.expiration=2099-01-31\n");
    Phone phone = collaborators();
    phone.text("Dana Demo");
    phone.text("Owner");
    phone.text("Erin Example");
    phone.text("Read only");
    phone.text("expires 31 Jan 2099");
  }

  @Test
  public void addedUserGroupAndExternalAddressAreWhatThePortalHolds() throws Exception {
    // Seeds a group that holds Erin, and an options line that the save must keep as it is.
    seed("groups.txt", "Design Team:" + ERIN + "\n", "meta/options.properties", EMAIL + "|Docs|allowReshare=true\n");
    Phone phone = collaborators();
    phone.menu("actionAdd").type("collaboratorSearchTxt", "erin").tap("Erin Example");
    phone.menu("actionAdd").click("searchGroups").type("collaboratorSearchTxt", "design").tap("Design Team");
    // The outside address is no search result, so its own row is tapped to add it.
    tapIn(phone.menu("actionAdd").type("collaboratorSearchTxt", FRED), "collaboratorsRv", FRED);
    // Entries not yet saved are labelled "Newly added".
    phone.text("Newly added");
    phone.menu("actionSave");
    assertEquals("Changes saved", phone.toast());

    Properties shares = meta("shares");
    String erin = shareOf(shares, ERIN);
    String group = shareOf(shares, "Design Team");
    String fred = shareOf(shares, FRED);
    // Users and groups added here get read-write access.
    assertEquals("ReadWrite", shares.getProperty(erin + ".accessMode"));
    assertEquals("ReadWrite", shares.getProperty(group + ".accessMode"));
    assertEquals("group", shares.getProperty(group + ".invitee.type"));
    // the portal pre-verified the address that is no user's: external, read only, verified by e-mail
    assertEquals("external", shares.getProperty(fred + ".invitee.type"));
    assertEquals("ReadOnly", shares.getProperty(fred + ".accessMode"));
    assertEquals("email", shares.getProperty(fred + ".protectionLevel"));
    // Saving mails the external invitee an invitation that names the folder.
    assertTrue(Files.readString(data.resolve("outbox/" + FRED + ".txt")).contains("\"Docs\""));
    // the options loaded with the list are saved as they were
    assertEquals("true", meta("options").getProperty(EMAIL + "|Docs|allowReshare"));

    // Reopening the screen lists all three saved collaborators.
    open(phone, "Docs", "actionCollaborators");
    phone.text("Erin Example");
    phone.text("Design Team");
    phone.text(FRED);
  }

  @Test
  public void editedAccessExpiryAndVerificationAreSaved() throws Exception {
    seed("meta/shares.properties", ERIN_SHARE + FRED_SHARE);
    Phone phone = collaborators();
    phone.tap("Erin Example");
    // The screen's "Read/Write" label is stored as ReadWrite.
    pick(phone, "permissionSpinner", "Read/Write");
    phone.click("expirationSwitch");
    // DatePicker months start at zero, so 0 is January.
    datePicker(phone).updateDate(2099, 0, 31);
    phone.tap("OK").back();
    phone.text("Read/Write");
    phone.text("expires 31 Jan 2099");

    phone.tap(FRED);
    pick(phone, "authSpinner", "Verify by SMS");
    // SMS verification needs a phone number before OK is accepted.
    phone.type("enterPhoneNumberTxt", "+15550100").tap("OK").back();
    phone.menu("actionSave");
    // If the toast is wrong, describe() puts the screen contents in the failure message.
    assertEquals(phone.describe(), "Changes saved", phone.toast());

    Properties shares = meta("shares");
    assertEquals("ReadWrite", shares.getProperty("s1.accessMode"));
    assertEquals("2099-01-31", shares.getProperty("s1.expiration"));
    // "Verify by SMS" is stored as the protection level textMessage.
    assertEquals("textMessage", shares.getProperty("s2.protectionLevel"));
    assertEquals("+15550100", shares.getProperty("s2.phoneNumber"));
    // The edited expiry still shows after the screen is opened again.
    open(phone, "Docs", "actionCollaborators").text("expires 31 Jan 2099");
  }

  @Test
  public void removedCollaboratorsAreGoneFromThePortal() throws Exception {
    seed("meta/shares.properties", ERIN_SHARE + FRED_SHARE);
    Phone phone = collaborators();
    // Removing asks first, and "Yes" confirms it.
    phone.tap("Erin Example").click("removeCollaboratorBtn").tap("Yes");
    assertNotShown(phone, "Erin Example");
    phone.menu("actionSave");
    assertNull(shareOf(meta("shares"), ERIN));
    // Removing Erin leaves the other share, s2, in place.
    assertEquals("s2", shareOf(meta("shares"), FRED));

    // The remove-all entry shows a dialog, so it is clicked through the shadow, and "Remove"
    // confirms it.
    menuWithDialog(open(phone, "Docs", "actionCollaborators"), R.id.actionRemoveAll).tap("Remove");
    assertEquals("Changes saved", phone.toast());
    // Removing everyone empties the shares file.
    assertTrue(meta("shares").isEmpty());
    open(phone, "Docs", "actionCollaborators");
    assertNotShown(phone, FRED);
  }

  @Test
  public void resentInvitationIsMailedAgain() throws Exception {
    seed("meta/shares.properties", FRED_SHARE);
    Phone phone = collaborators();
    // Resending shows "Success" and writes the invitation to the outbox again.
    phone.tap(FRED).click("resendInvite");
    assertEquals("Success", phone.toast());
    assertTrue(Files.readString(data.resolve("outbox/" + FRED + ".txt")).contains("\"Docs\""));
  }

  @Test
  public void shareOptionsAreSavedAndBackAsksBeforeDiscarding() throws Exception {
    Phone phone = collaborators();
    // Toggling an option and pressing back asks before throwing the change away.
    phone.click("allowReshareLayout").back();
    phone.text("Your changes are not saved. Leave anyway?");
    // Cancel keeps the screen open so the change can be saved.
    phone.tap("Cancel").menu("actionSave");
    assertEquals("true", meta("options").getProperty(EMAIL + "|Docs|allowReshare"));

    open(phone, "Docs", "actionCollaborators");
    // The saved option comes back as a checked switch.
    assertTrue(((Switch) phone.view("allReshareSwitch")).isChecked());
    // Here back is confirmed with Yes, which leaves without saving.
    phone.click("teamProjectLayout").back().tap("Yes");
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    // The discarded toggle leaves the value written by the earlier save.
    assertEquals("false", meta("options").getProperty(EMAIL + "|Docs|teamProject"));
  }

  @Test
  public void collaboratorExpiryStopsAtThePolicysMaximum() throws Exception {
    // The portal policy caps invitations at 10 days.
    seed("portal.properties", "invitationMaxValidityDays=10\n");
    Phone phone = collaborators();
    tapIn(phone.menu("actionAdd").type("collaboratorSearchTxt", FRED), "collaboratorsRv", FRED);
    // A new external invitee is given the longest allowed expiry by default.
    phone.text("expires " + inDays(10, "d MMM yyyy"));
    phone.tap(FRED).click("expirationLayout");
    // The picker's latest selectable day is the same 10-day limit.
    assertEquals(inDays(10, "yyyy-MM-dd"), new java.text.SimpleDateFormat("yyyy-MM-dd")
        .format(new java.util.Date(datePicker(phone).getMaxDate())));
  }

  @Test
  public void ownerAddressIsRefusedByThePortalAndACollaboratorIsNotAddedTwice() throws Exception {
    seed("meta/shares.properties", ERIN_SHARE);
    Phone phone = collaborators();
    tapIn(phone.menu("actionAdd").type("collaboratorSearchTxt", EMAIL), "collaboratorsRv", EMAIL);
    // The portal refuses the owner's own address.
    assertEquals("The owner cannot be invited", phone.toast());
    phone.type("collaboratorSearchTxt", "erin").tap("Erin Example");
    // Erin is already shared with, so adding her again is refused.
    assertEquals("This collaborator is already in the list", phone.toast());
    phone.back();
    // Neither refused entry was added to the list.
    assertNotShown(phone, "Newly added");
  }

  @Test
  public void failedSaveKeepsTheChangesOnScreen() throws Exception {
    Phone phone = collaborators();
    phone.menu("actionAdd").type("collaboratorSearchTxt", "erin").tap("Erin Example");
    try (Stream<Path> files = Files.walk(drive().resolve("Docs"))) {
      // Deleting in reverse order removes children before their folders, so the whole Docs tree
      // goes.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
    phone.menu("actionSave");
    // The save fails because the folder is gone, and the toast begins with "Not found".
    assertTrue(phone.toast(), phone.toast().startsWith("Not found"));
    assertEquals(CollaborationActivity.class, phone.current().getClass());
    // The unsaved addition stays on screen after the failed save.
    phone.text("Erin Example");
  }

  @Test
  public void openingAShareAtALevelNotOfferedChangesNothing() throws Exception {
    // PreviewOnly is a level the edit screen does not offer.
    seed("meta/shares.properties", ERIN_SHARE.replace("ReadOnly", "PreviewOnly"));
    Phone phone = collaborators();
    phone.tap("Erin Example").back();
    phone.text("Preview only");
    phone.back();
    assertEquals(FileBrowserActivity.class, phone.current().getClass());
    // Opening the share and backing out must not turn it into ReadWrite.
    assertFalse(meta("shares").getProperty("s1.accessMode").equals("ReadWrite"));
  }

  @Test
  public void smsVerificationWithAStoredNumberIsSaved() throws Exception {
    // The number is already stored, so choosing SMS needs no new number.
    seed("meta/shares.properties", FRED_SHARE + "s2.phoneNumber=+15550100\n");
    Phone phone = collaborators();
    phone.tap(FRED);
    pick(phone, "authSpinner", "Verify by SMS");
    phone.back().menu("actionSave");
    assertEquals("textMessage", meta("shares").getProperty("s2.protectionLevel"));
  }

  @Test
  public void expiryDatesAreSavedWithLatinDigitsWhateverTheLocale() throws Exception {
    seed("meta/shares.properties", ERIN_SHARE, "portal.properties", "invitationMaxValidityDays=10\n");
    // The expected dates are built under the original default locale, before it is switched.
    String inTen = inDays(10, "yyyy-MM-dd");
    String inFive = inDays(5, "yyyy-MM-dd");
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, 5);
    Phone phone = collaborators();
    Locale locale = Locale.getDefault();
    // a device whose language writes numbers with its own digits
    Locale.setDefault(Locale.forLanguageTag("ar-EG"));
    try {
      tapIn(phone.menu("actionAdd").type("collaboratorSearchTxt", FRED), "collaboratorsRv", FRED);
      phone.tap("Erin Example").click("expirationSwitch");
      // Calendar and DatePicker both count months from zero, so the values pass straight through.
      datePicker(phone).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
      phone.tap("OK").back().menu("actionSave");
    } finally {
      // Restoring the default keeps the locale change from reaching later tests.
      Locale.setDefault(locale);
    }
    Properties shares = meta("shares");
    assertEquals(inFive, shares.getProperty("s1.expiration"));
    // The external invitee added here keeps the 10-day default expiry.
    assertEquals(inTen, shares.getProperty(shareOf(shares, FRED) + ".expiration"));
  }

  @Test
  public void aUserWithNoLastNameIsFoundListedAndOpened() throws Exception {
    // The last-name field is empty.
    portal.addUser("cher@example.com:cher-pass:Cher:");
    Phone phone = collaborators();
    tapIn(phone.menu("actionAdd").type("collaboratorSearchTxt", "cher"), "collaboratorsRv", "cher@example.com");
    // The shown name is the first name, a space and the empty last name.
    phone.tap("Cher ");
    assertEquals(EditCollaboratorActivity.class, phone.current().getClass());
    phone.text("cher@example.com");
  }
}
