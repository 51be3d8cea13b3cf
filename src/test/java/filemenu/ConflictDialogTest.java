/*
 * Checks the dialog shown when a copy lands on a name already present in Archive. archive() lists
 * Archive on the portal's drive as sorted name=text pairs. archiveIs wraps it for polling with
 * until, returning false instead of throwing while the folder is still changing.
 */
package filemenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import device.Phone;
import it.fastcloud.drive.R;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.Test;

public class ConflictDialogTest extends ActionPhoneTest {

  String[] archive() throws Exception {
    try (Stream<Path> files = Files.list(drive().resolve("Archive"))) {
      // Sorting makes the result independent of the directory's listing order. A file that cannot
      // be read shows as name=null, because FileActionMenuTest.text returns null.
      return files.map(f -> f.getFileName() + "=" + FileActionMenuTest.text(f)).sorted().toArray(String[]::new);
    }
  }

  boolean archiveIs(String... expected) {
    try {
      return java.util.Arrays.equals(expected, archive());
    } catch (Exception e) {
      return false;
    }
  }

  @Test
  public void skipKeepBothAndReplaceEachAnswerANameClash() throws Exception {
    put("Docs/report.txt", "new");
    put("Archive/report.txt", "old");
    Phone phone = signIn();
    phone.tap("Docs");

    // The same Docs file is copied three times and each clash is answered differently. Each check
    // includes the earlier results: Skip keeps "old", Keep both adds "report (1).txt", and Replace
    // then overwrites "report.txt".
    transfer(phone, "report.txt", "Copy", "Archive");
    await(phone, "Skip").tap("Skip");
    assertTrue(until(phone, () -> phone.dialogs().isEmpty()));
    assertArrayEquals(new String[] {"report.txt=old"}, archive());

    transfer(phone, "report.txt", "Copy", "Archive");
    await(phone, "Keep both").tap("Keep both");
    assertTrue(until(phone, () -> archiveIs("report (1).txt=new", "report.txt=old")));

    transfer(phone, "report.txt", "Copy", "Archive");
    await(phone, "Replace").tap("Replace");
    assertTrue(until(phone, () -> archiveIs("report (1).txt=new", "report.txt=new")));
  }

  @Test
  public void applyToAllAnswersEveryClashOfTheSelection() throws Exception {
    put("Docs/a.txt", "a2");
    put("Docs/b.txt", "b2");
    put("Archive/a.txt", "a1");
    put("Archive/b.txt", "b1");
    Phone phone = signIn();
    phone.tap("Docs");
    View row = await(phone, "a.txt").text("a.txt");
    while (row.findViewById(R.id.fileBrowserRowInfo) == null) {
      row = (View) row.getParent();
    }
    // A long click on the row starts selection and tapping b.txt adds it, so both files clash in
    // Archive. One Replace with Apply to all must answer both clashes.
    row.performLongClick();
    phone.settle();
    phone.tap("b.txt").menu("actionSelectCopy");
    await(phone, "Archive").tap("Archive");
    until(phone, () -> phone.view("executeBtn").isEnabled());
    phone.click("executeBtn");
    await(phone, "Apply to all").tap("Apply to all").tap("Replace");
    assertTrue(until(phone, () -> archiveIs("a.txt=a2", "b.txt=b2")));
    assertEquals(0, phone.dialogs().size());
  }
}
