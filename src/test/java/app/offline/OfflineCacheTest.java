/*
 * Checks that a file kept offline is stored without its plain text on disk, and that it still
 * opens from the drawer's Offline page with the network off.
 */
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import storage.StorageArea;

public class OfflineCacheTest extends PhoneTest {

  private static final String HREF = "/ServicesPortal/webdav/notes.txt";


  @Test
  public void anOfflineCopyIsStoredEncryptedAndOpensWithNoNetwork() throws Exception {
    put("notes.txt", "meeting at noon");
    Phone phone = signIn();
    AppProcess.makeOffline(phone, HREF, "meeting at noon");
    byte[] raw = Files.readAllBytes(new File(StorageArea.files.directory, OfflineCache.entries.get(HREF).storageKey).toPath());
    // The raw file is read without StorageArea's decryption, and ISO-8859-1 maps each byte to one
    // char, so any plain-text run would show up as a substring.
    assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("meeting"));

    AppProcess.drawer(phone.network(false), "fileBrowserNavigationOffline");
    assertEquals("meeting at noon", AppProcess.openIn(phone, "notes.txt").otherAppReads());
  }
}
