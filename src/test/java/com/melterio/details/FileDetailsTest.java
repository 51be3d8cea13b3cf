/*
 * Checks what the file details screen shows, using a simulated phone that has signed in and
 * reached the screen from a browser row's info button and then its header. Labels are read by view
 * id and compared. A file shows its name, its folder, the last action with its user, initials,
 * relative time and size. A folder hides the size row and shows the drive root as its parent. A
 * deleted item shows its own action label.
 */
package com.melterio.details;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import org.junit.Test;

public class FileDetailsTest extends PhoneTest {

  /**
   * Casts the view with this id to a TextView, so an id naming another kind of view fails with
   * ClassCastException.
   */
  private static String shown(Phone phone, String id) {
    return ((TextView) phone.view(id)).getText().toString();
  }

  @Test
  public void detailsShowNameFolderLastActionWithUserAndTimeAndSize() throws Exception {
    Path notes = put("Docs/notes.txt", "current text");
    Phone phone = signIn();
    // Setting the modified time to now puts the last action under a minute ago when the screen
    // reads it.
    Files.setLastModifiedTime(notes, FileTime.fromMillis(System.currentTimeMillis()));
    phone.tap("Docs").click("fileBrowserRowInfo").click("headerInfo");
    assertEquals(FileDetailsActivity.class, phone.current().getClass());
    assertEquals("notes.txt", shown(phone, "headerInfo"));
    assertEquals("Docs", shown(phone, "parentFolder"));
    assertEquals("Modified by", shown(phone, "lastAction"));
    assertEquals("Dana Demo", shown(phone, "lastActionUser"));
    assertEquals("DD", shown(phone, "lastActionAvatar"));
    assertEquals("Less than a minute ago", shown(phone, "lastActionDate"));
    // "current text" is 12 characters, hence 12.0 bytes.
    assertEquals("12.0 bytes", shown(phone, "fileSize"));
  }

  @Test
  public void aFolderShowsNoSizeTheDriveRootIsNamedAndADeletedItemSaysSo() throws Exception {
    put("Docs/old.txt", "x");
    Phone phone = signIn();
    phone.click("fileBrowserRowInfo").click("headerInfo");
    assertEquals("Docs", shown(phone, "headerInfo"));
    assertEquals("Cloud Drive", shown(phone, "parentFolder"));
    // The size row is checked by visibility, since a folder has no size text to compare.
    assertEquals(View.GONE, phone.current().findViewById(it.fastcloud.drive.R.id.itemSizeLayout).getVisibility());
    // Opens the menu of the first row inside Docs and confirms the delete in its dialog; the wait
    // after it gives the delete time to reach the portal before deleted items are shown.
    phone.back().tap("Docs").click("fileBrowserRowInfo").tap("Delete").tap("Delete");
    phone.waitFor(1000);
    phone.menu("actionShowDeleted").click("fileBrowserRowInfo").click("headerInfo");
    // The deleted label ends with a space, unlike the modified one.
    assertEquals("Deleted by ", shown(phone, "lastAction"));
    assertEquals("Dana Demo", shown(phone, "lastActionUser"));
  }
}
