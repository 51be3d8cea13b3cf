/*
 * Checks the file provider round trip: another app opened on notes.txt reads its content and
 * writes new text, and that text reaches the portal's drive. Afterwards the uploads folder in the
 * cache directory must be empty.
 */
package com.melterio.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.offline.AppProcess;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class MelterioFileProviderTest extends PhoneTest {


  @Test
  public void anotherAppReadsTheFileAndWhatItWritesIsUploaded() throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    assertEquals("first draft", AppProcess.openIn(phone, "notes.txt").otherAppReads());
    phone.otherAppWrites("second draft");
    // Polls until the portal's copy holds the written text.
    AppProcess.until(phone, () -> Files.readString(drive().resolve("notes.txt")).equals("second draft"));
    phone.settle();
    // An empty array, not null, also needs uploads to exist as a directory, since File.list
    // returns null otherwise.
    assertArrayEquals(new String[0], new File(phone.app.getCacheDir(), "uploads").list());
  }
}
