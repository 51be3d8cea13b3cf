/*
 * Tests three caches of the app: the 200-pixel-wide thumbnail made for an image once it is kept
 * offline, reopening a file from memory with the network off, and the size-bounded
 * least-recently-used eviction of ByteCache. The phone tests first write files into the drive
 * folder that the local portal serves, then sign in through PhoneTest and poll the screen with
 * AppProcess.until. The thumbnail helper climbs from a row's name text up to the ancestor that
 * holds the row's thumbnail view.
 */
package app.filecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import app.offline.AppProcess;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import it.fastcloud.drive.R;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Thumbnails of images, the in-memory byte cache and the folder listings kept for use with no network. */
public class CachesTest extends PhoneTest {

  private static final String PHOTO = "/ServicesPortal/webdav/photo.png";


  /** The thumbnail that the row of this file shows, or null. */
  private static BitmapDrawable thumbnail(Phone phone, String name) {
    View row = phone.text(name);
    // The name text sits below the row, so parents are climbed until one of them contains the
    // thumbnail view.
    while (row.findViewById(R.id.fileBrowserRowThumbnail) == null) {
      row = (View) row.getParent();
    }
    ImageView thumbnail = row.findViewById(R.id.fileBrowserRowThumbnail);
    // A thumbnail view that is not fully opaque counts as not shown, so null comes back until its
    // alpha reaches 1.
    return thumbnail.getAlpha() == 1f ? (BitmapDrawable) thumbnail.getDrawable() : null;
  }

  @Test
  public void aThumbnailIsMadeOnceAndShownAgainAfterARestartWithNoNetwork() throws Exception {
    BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    image.getGraphics().setColor(Color.ORANGE);
    image.getGraphics().fillRect(0, 0, 640, 480);
    Files.createDirectories(drive());
    ImageIO.write(image, "png", drive().resolve("photo.png").toFile());
    Phone phone = signIn();
    // No thumbnail is shown before the file is kept offline.
    assertNull(thumbnail(phone, "photo.png"));
    phone.click("fileBrowserRowInfo").click("toggleOfflineTxt");
    // Keeping the file offline is what starts the thumbnail, and the 640x480 source comes back 200
    // pixels wide.
    AppProcess.until(phone, () -> thumbnail(phone, "photo.png") != null);
    assertEquals(200, thumbnail(phone, "photo.png").getBitmap().getWidth());

    // The restart drops the process's memory, so a thumbnail seen afterwards with the network off
    // must come from what was stored.
    Phone again = AppProcess.restart(phone.network(false));
    AppProcess.until(again, () -> thumbnail(again, "photo.png") != null);
  }

  @Test
  public void aFileOpenedOnceOpensAgainFromMemoryWithNoNetwork() throws Exception {
    put("notes.txt", "meeting at noon");
    Phone phone = signIn();
    assertEquals("meeting at noon", AppProcess.openIn(phone, "notes.txt").otherAppReads());
    // This second open runs with the network off, so the text must come from what the first open
    // left behind.
    assertEquals("meeting at noon", AppProcess.openIn(phone.network(false), "notes.txt").otherAppReads());
  }

  @Test
  public void theByteCacheDropsTheLeastRecentlyUsedPastThirtyMebibytes() {
    // 10 << 20 is 10 MiB, so three entries reach the 30 MiB bound.
    byte[] tenMiB = new byte[10 << 20];
    ByteCache.put("a", tenMiB, null);
    ByteCache.put("b", tenMiB, null);
    // Putting a again replaces its entry instead of adding one, which leaves the order b, a and
    // the total at 20 MiB.
    ByteCache.put("a", tenMiB, null);
    ByteCache.put("c", tenMiB, null);
    // After c fills the cache to 30 MiB, reading b makes it the most recent, giving the order a,
    // c, b, so adding d evicts a.
    ByteCache.get("b");
    ByteCache.put("d", tenMiB, null);
    assertNull(ByteCache.get("a"));
    assertNotNull(ByteCache.get("b"));
    // The entries b, c and d remain, 10 MiB each.
    assertEquals(30 << 20, ByteCache.totalSize);
    ByteCache.remove("b");
    // Removing b subtracts its 10 MiB from totalSize.
    assertEquals(20 << 20, ByteCache.totalSize);
  }
}
