/*
 * Opens the drawer's pages against a portal restarted with prepared users and shares. The pages
 * are shared by me, shared with me (including leaving a share), the users list for an
 * administrator, a passphrase-protected backup, and a folder's earlier versions. Setup writes
 * straight into the portal's data folder: user lines, share records as properties, and home,
 * backups and snapshots folders laid out for each account. Each test then signs in, opens a page
 * with BrowserJobs.drawer and checks the rows shown.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.melterio.previousVersions.VersionsActivity;
import device.Phone;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** B7 shared by me, B8 shared with me (and leaving it), B9 users, B10 backups, B11 previous versions. */
public class DrawerPagesTest extends BrowserJobs {

  /**
   * Two users in the colon-separated form that restart writes to users.txt: the signed-in account
   * first, then a second account that owns or receives the shares.
   */
  private static final String USERS = EMAIL + ":" + PASSWORD + ":Dana:Demo\nolga@example.com:pw:Olga:Orr\n";

  @Test
  public void sharedByMeListsWhatIShare() throws Exception {
    put("Docs/a.txt", "a");
    put("Other/b.txt", "b");
    // Only Docs is shared, so Other must not appear on the page.
    restart(USERS, "s1.owner=" + EMAIL + "\ns1.path=Docs\ns1.invitee.email=olga@example.com\ns1.accessMode=ReadOnly\n");
    Phone phone = signIn();
    drawer(phone, "fileBrowserNavigationSharedByMe");
    await(phone, () -> "Shared by me".equals(title(phone)) && !rows(phone).contains("Other"));
    assertEquals(Arrays.asList("Docs"), rows(phone));
    open(phone, "Docs");
    await(phone, () -> rows(phone).contains("a.txt"));
  }

  @Test
  public void sharedWithMeListsOthersSharesAndASelectionIsLeft() throws Exception {
    Files.createDirectories(data.resolve("home/olga@example.com/files/Team"));
    Files.writeString(data.resolve("home/olga@example.com/files/Team/plan.txt"), "p");
    // The share is owned by the second account and grants the signed-in account read-write access
    // to Team.
    restart(USERS, "s1.owner=olga@example.com\ns1.path=Team\ns1.invitee.email=" + EMAIL + "\ns1.accessMode=ReadWrite\n");
    Phone phone = signIn();
    drawer(phone, "fileBrowserNavigationSharedWithMe");
    await(phone, () -> rows(phone).contains("Team"));
    open(phone, "Team");
    await(phone, () -> rows(phone).contains("plan.txt"));
    phone.back();
    hold(phone, "Team");
    pick(phone, "actionSelectLeaveShared").tap("Leave");
    await(phone, () -> rows(phone).isEmpty());
    // Leaving the share removes its record from the portal's shares.properties.
    assertFalse(Files.readString(data.resolve("meta/shares.properties")).contains("s1.owner"));
  }

  @Test
  public void usersListsTheAccountsForAnAdministrator() throws Exception {
    Files.createDirectories(data.resolve("home/olga@example.com/files/Team"));
    // The extra fields ending in admin make the signed-in account an administrator, and no shares
    // are given.
    restart(EMAIL + ":" + PASSWORD + ":Dana:Demo::admin\nolga@example.com:pw:Olga:Orr\n", "");
    Phone phone = signIn();
    drawer(phone, "fileBrowserNavigationUsers");
    await(phone, () -> rows(phone).contains("olga@example.com"));
    open(phone, "olga@example.com");
    await(phone, () -> rows(phone).contains("Team"));
  }

  @Test
  public void aProtectedBackupRefusesAWrongPassphraseAndOpensWithTheRightOne() throws Exception {
    Files.createDirectories(data.resolve("home/" + EMAIL + "/backups/Laptop/photos"));
    // The passphrase file lies beside the backup folder of the same name, and the test uses it to
    // protect that backup.
    Files.writeString(data.resolve("home/" + EMAIL + "/backups/Laptop.passphrase"), "secret");
    Phone phone = signIn();
    drawer(phone, "fileBrowserNavigationBackups");
    await(phone, () -> rows(phone).contains("Laptop"));
    phone.tap("Laptop");
    passphrase(phone, "wrong");
    // A wrong passphrase brings the prompt back and opens nothing.
    see(phone, "Passphrase");
    assertEquals(0, rows(phone).size());
    passphrase(phone, "secret");
    await(phone, () -> rows(phone).contains("photos"));
    assertEquals("Laptop", title(phone));
  }

  /** Types into the passphrase prompt and presses OK. */
  private static void passphrase(Phone phone, String text) {
    see(phone, "Passphrase");
    // The field is found by its type, not by an id: the newest dialog's views are searched breadth
    // first for the first EditText.
    android.view.View root = phone.dialogs().get(phone.dialogs().size() - 1).getWindow().getDecorView();
    java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(root));
    while (!(views.peek() instanceof EditText)) {
      android.view.View view = views.pop();
      if (view instanceof android.view.ViewGroup) {
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
          views.add(((android.view.ViewGroup) view).getChildAt(i));
        }
      }
    }
    ((EditText) views.peek()).setText(text);
    phone.tap("OK");
  }

  @Test
  public void aFoldersSnapshotIsBrowsedFromItsVersions() throws Exception {
    put("Docs/now.txt", "n");
    // A snapshot folder of Docs holds a file and a subfolder that the folder's current content
    // lacks.
    Files.createDirectories(data.resolve("home/" + EMAIL + "/snapshots/Docs/20260101T100000-0000001"));
    Files.writeString(data.resolve("home/" + EMAIL + "/snapshots/Docs/20260101T100000-0000001/then.txt"), "t");
    Files.createDirectories(data.resolve("home/" + EMAIL + "/snapshots/Docs/20260101T100000-0000001/Old"));
    Files.writeString(data.resolve("home/" + EMAIL + "/snapshots/Docs/20260101T100000-0000001/Old/deep.txt"), "d");
    Phone phone = signIn();
    pick(open(phone, "Docs"), "actionVersions");
    await(phone, () -> phone.current() instanceof VersionsActivity
        && ((RecyclerView) phone.view("versionsList")).getChildCount() > 1);
    RecyclerView versions = (RecyclerView) phone.view("versionsList");
    // Tapping the last version row opens that snapshot's content in the browser.
    versions.getChildAt(versions.getChildCount() - 1).performClick();
    await(phone, () -> phone.current() instanceof FileBrowserActivity && rows(phone).contains("then.txt"));
    // The snapshot's rows are listed, not the current now.txt.
    assertEquals(Arrays.asList("Old", "then.txt"), rows(phone));
    pick(phone, "actionSearch");
    // The search is made from inside the snapshot, and opening Old from its results lists only the
    // snapshot's deeper file.
    SearchTest.search(phone, "ol");
    open(phone, "Old");
    assertEquals(Arrays.asList("deep.txt"), rows(phone));
  }
}
