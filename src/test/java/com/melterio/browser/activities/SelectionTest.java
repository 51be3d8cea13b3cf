/*
 * Tests selection mode in the browser. A long press on a row starts it, the title counts the
 * selected rows, and the action menu entries copy, move, delete, restore and show deleted items.
 * Results are checked both on screen and with Files.exists on the drive folder.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import device.Phone;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** B4: a selection is copied, moved, deleted and restored on the portal; B2 show deleted. */
public class SelectionTest extends BrowserJobs {

  @Test
  public void aDeletedFileShowsWithShowDeletedAndIsRestored() throws Exception {
    put("Docs/a.txt", "a");
    put("Docs/b.txt", "b");
    Phone phone = signIn();
    open(phone, "Docs");
    // The long press starts selection mode with this one row selected.
    hold(phone, "a.txt");
    assertEquals("1 selected", title(phone));
    // The delete action asks first, and tapping "Delete" confirms it.
    pick(phone, "actionSelectDelete").tap("Delete");
    // Only b.txt is left once the delete has gone through.
    await(phone, () -> rows(phone).equals(Arrays.asList("b.txt")));
    assertFalse(Files.exists(drive().resolve("Docs/a.txt")));

    pick(phone, "actionShowDeleted");
    // With deleted items shown, a.txt comes back as a second row.
    await(phone, () -> rows(phone).size() == 2);
    assertEquals("Deleted items are shown", phone.toast());
    // Selecting the deleted row is what makes the restore action apply to it.
    hold(phone, "a.txt");
    pick(phone, "actionSelectRestore");
    // The restore is done when the file is back on the drive.
    await(phone, () -> Files.exists(drive().resolve("Docs/a.txt")));
    assertTrue(Files.exists(drive().resolve("Docs/a.txt")));
  }

  /** Whether the row showing this name has its check box shown and ticked. */
  private static boolean checked(Phone phone, String name) {
    // The check box is looked up from the row's grandparent, so this depends on the name's
    // TextView sitting two levels below the row.
    android.widget.CheckBox box = ((android.view.View) phone.text(name).getParent().getParent())
        .findViewById(it.fastcloud.drive.R.id.fileBrowserRowCheckBox);
    // A box that is hidden while not selecting counts as unchecked even if its checked state is
    // set.
    return box.isShown() && box.isChecked();
  }

  @Test
  public void aSelectionIsCopiedIntoTheChosenFolder() throws Exception {
    put("Docs/a.txt", "a");
    put("Dest/keep.txt", "k");
    put("Docs/b.txt", "b");
    Phone phone = signIn();
    open(phone, "Docs");
    hold(phone, "a.txt");
    // In selection mode, two taps on b.txt select it and then clear it again, so the count stays
    // at one.
    phone.tap("b.txt").tap("b.txt");
    assertEquals("1 selected", title(phone));
    assertTrue(checked(phone, "a.txt"));
    assertFalse(checked(phone, "b.txt"));
    pick(phone, "actionSelectCopy");
    // The copy action opens the folder picker in place of the browser.
    assertEquals(SelectFolderActivity.class, phone.current().getClass());
    into(phone, "Dest").click("executeBtn");
    await(phone, () -> Files.exists(drive().resolve("Dest/a.txt")));
    // A copy leaves the source where it was.
    assertTrue(Files.exists(drive().resolve("Docs/a.txt")));
    assertEquals("a", Files.readString(drive().resolve("Dest/a.txt")));
    // b.txt was deselected, so it must not be copied.
    assertFalse(Files.exists(drive().resolve("Dest/b.txt")));
  }

  @Test
  public void aSelectionIsMovedAndLeavesTheListing() throws Exception {
    put("Docs/a.txt", "a");
    put("Docs/b.txt", "b");
    put("Dest/keep.txt", "k");
    Phone phone = signIn();
    open(phone, "Docs");
    hold(phone, "a.txt");
    pick(phone, "actionSelectAll");
    // Select all after the long press takes in both files in Docs.
    assertEquals("2 selected", title(phone));
    pick(phone, "actionSelectMove");
    into(phone, "Dest").click("executeBtn");
    // Docs is left empty once both files have moved away.
    await(phone, () -> rows(phone).isEmpty());
    assertTrue(Files.exists(drive().resolve("Dest/a.txt")));
    assertTrue(Files.exists(drive().resolve("Dest/b.txt")));
    assertFalse(Files.exists(drive().resolve("Docs/a.txt")));
  }
}
