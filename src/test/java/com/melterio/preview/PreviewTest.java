/*
 * Exercises the image preview pager opened from the browser. JPEGs are built in memory with a
 * chosen EXIF orientation and put into the drive. Checks cover paging past a text file, rotation
 * and downscaling of decoded bitmaps, viewing an offline copy with the portal stopped and the
 * network lost, and deleting. The public link, send and details actions are covered as well, along
 * with a deleted item, an older version and an unreadable file. shown waits for the current page's
 * bitmap and returns the title with its pixel size, which most assertions compare.
 */
package com.melterio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.ViewPager;
import app.offline.OfflineCache;
import app.preview.PreviewFragment;
import app.preview.PreviewPagerAdapter;
import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.details.FileDetailsActivity;
import com.melterio.publicLink.EditPublicLinkActivity;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import org.junit.Test;

public class PreviewTest extends PhoneTest {

  /** Puts a small JPEG, stored width x height, with this EXIF orientation into the user's drive. */
  private void jpeg(String path, int width, int height, int orientation) throws Exception {
    // A solid red bitmap of the stored size is encoded as JPEG at quality 90 into a temporary
    // file, and the orientation tag is then written into that saved file.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    File file = File.createTempFile("image", ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    Path target = drive().resolve(path);
    Files.createDirectories(target.getParent());
    // Files.copy without options fails if the target exists, so a path is put once unless it is
    // deleted first.
    Files.copy(file.toPath(), target);
  }

  /** Pics: a.jpg (40x20), b.jpg (40x20 turned a quarter by EXIF), c.txt and d.jpg (30x10). */
  private Phone pictures() throws Exception {
    jpeg("Pics/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
    jpeg("Pics/b.jpg", 40, 20, ExifInterface.ORIENTATION_ROTATE_90);
    put("Pics/c.txt", "t");
    jpeg("Pics/d.jpg", 30, 10, ExifInterface.ORIENTATION_NORMAL);
    // c.txt sits between b.jpg and d.jpg, so paging shows whether a non-image gets a page.
    return signIn().tap("Pics");
  }

  private static ViewPager pager(Phone phone) {
    return (ViewPager) phone.view("previewPagerView");
  }

  /** The title and the size of the picture shown on the current page, once it has loaded. */
  private static String shown(Phone phone) {
    // Takes the fragment for the pager's current position from the adapter's fragments array.
    PreviewFragment page = (PreviewFragment) ((PreviewPagerAdapter) pager(phone).getAdapter()).fragments[pager(phone).getCurrentItem()];
    // Polls up to 200 × 100 ms, 20 s, for the bitmap; if it never loads, bitmap stays null and
    // getWidth throws NullPointerException.
    for (int i = 0; i < 200 && page.bitmap == null; i++) {
      phone.waitFor(100);
    }
    Bitmap bitmap = page.bitmap;
    assertTrue(page.previewImage.isShown());
    return phone.current().getTitle() + " " + bitmap.getWidth() + "x" + bitmap.getHeight();
  }

  @Test
  public void imagesPageLeftAndRightThroughTheFolderTurnedByTheirExifOrientation() throws Exception {
    Phone phone = pictures();
    phone.tap("b.jpg");
    // b.jpg is stored 40x20 with ROTATE_90, so its decoded bitmap is 20x40.
    assertEquals("b.jpg 20x40", shown(phone));
    // Swiping with true goes to the next page: from b.jpg it reaches d.jpg, so c.txt has no page.
    phone.swipe("previewPagerView", true);
    assertEquals("d.jpg 30x10", shown(phone));
    // Two steps back from d.jpg pass b.jpg and land on a.jpg, giving the order a, b, d.
    phone.swipe("previewPagerView", false).swipe("previewPagerView", false);
    assertEquals("a.jpg 40x20", shown(phone));
  }

  @Test
  public void aSquareImageFarBeyondTheScreenIsDecodedSmaller() throws Exception {
    jpeg("Pics/big.jpg", 2000, 2000, ExifInterface.ORIENTATION_NORMAL);
    Phone phone = signIn().tap("Pics").tap("big.jpg");
    // 2000x2000 is expected at 500x500, each side divided by 4.
    assertEquals("big.jpg 500x500", shown(phone));
  }

  @Test
  public void anOfflineCopyIsDecryptedAndShownWithNoNetwork() throws Exception {
    Phone phone = pictures();
    // Marks the first row, a.jpg, for offline use, then polls up to 10 s until the offline cache
    // holds its webdav path.
    phone.click("fileBrowserRowInfo").tap("Make available offline");
    for (int i = 0; i < 100 && !OfflineCache.isCached("/ServicesPortal/webdav/Pics/a.jpg"); i++) {
      phone.waitFor(100);
    }
    phone.waitFor(1000);
    portal.stop();
    ConnectivityManager manager = phone.app.getSystemService(ConnectivityManager.class);
    // The shadow manager reports no active network and each registered callback gets onLost for
    // the first network; the list is copied first, since callbacks may unregister while it is
    // walked.
    shadowOf(manager).setDefaultNetworkActive(false);
    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
      callback.onLost(manager.getAllNetworks()[0]);
    }
    phone.settle();
    phone.tap("a.jpg");
    // With the portal stopped, the 40x20 bitmap can only come from the offline copy.
    assertEquals("a.jpg 40x20", shown(phone));
  }

  @Test
  public void deletingFromThePreviewRemovesTheImageOnThePortalAndItsPage() throws Exception {
    Phone phone = pictures();
    phone.tap("b.jpg").click("previewDelete").tap("Delete");
    phone.waitFor(1000);
    assertFalse(Files.exists(drive().resolve("Pics/b.jpg")));
    assertEquals("file b.jpg was deleted", phone.toast());
    // Three images less b.jpg leave 2 pages, and the pager moves on to d.jpg.
    assertEquals(2, pager(phone).getAdapter().getCount());
    assertEquals("d.jpg 30x10", shown(phone));
  }

  @Test
  public void thePreviewOpensPublicLinksSendsACopyAndShowsTheDetails() throws Exception {
    Phone phone = pictures();
    phone.tap("d.jpg").click("previewLink");
    assertEquals(EditPublicLinkActivity.class, phone.current().getClass());
    phone.back();
    assertEquals(PreviewActivity.class, phone.current().getClass());
    phone.click("previewSendCopy");
    // Polls up to 10 s until an intent has been handed to another app.
    for (int i = 0; i < 100 && phone.external.isEmpty(); i++) {
      phone.waitFor(100);
    }
    // The recorded intent wraps the send in EXTRA_INTENT, and that send carries the file in
    // EXTRA_STREAM.
    Intent send = phone.external.get(0).intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    phone.menu("actionInfo");
    assertEquals(FileDetailsActivity.class, phone.current().getClass());
    phone.text("d.jpg");
  }

  @Test
  public void theFirstPageOfADeletedImageShowsNoActions() throws Exception {
    jpeg("Pics/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
    Phone phone = signIn().tap("Pics");
    // Deletes a.jpg through its row menu; with deleted items shown, its preview still opens.
    phone.click("fileBrowserRowInfo").tap("Delete").tap("Delete");
    phone.waitFor(1000);
    phone.menu("actionShowDeleted").tap("a.jpg");
    assertEquals(PreviewActivity.class, phone.current().getClass());
    assertEquals(View.GONE, phone.current().findViewById(it.fastcloud.drive.R.id.previewBottomBar).getVisibility());
  }

  @Test
  public void anOlderVersionOfAnImageIsPreviewedWithItsOwnPicture() throws Exception {
    jpeg("Pics/a.jpg", 30, 10, ExifInterface.ORIENTATION_NORMAL);
    // The 30x10 picture becomes version v1's content before a.jpg is replaced by a 40x20 one;
    // info.properties ties v1 to Pics/a.jpg with its modifier and time.
    Path version = data.resolve("home").resolve(EMAIL).resolve("versions/v1");
    Files.createDirectories(version);
    Files.copy(drive().resolve("Pics/a.jpg"), version.resolve("content"));
    Files.delete(drive().resolve("Pics/a.jpg"));
    jpeg("Pics/a.jpg", 40, 20, ExifInterface.ORIENTATION_NORMAL);
    Files.writeString(version.resolve("info.properties"), "path=Pics/a.jpg\nmodifier=Ann Other\nat=1000\n");
    Phone phone = signIn().tap("Pics");
    // A version row reads modifier, bullet and size with ".0 bytes", so the label is built from
    // the content file's real size.
    phone.click("fileBrowserRowInfo").click("actionPreviousVersions").tap("Ann Other \u2022 " + Files.size(version.resolve("content")) + ".0 bytes");
    // 30x10 rather than the current 40x20 shows the preview decoded the version's own bytes.
    assertEquals("a.jpg 30x10", shown(phone));
  }

  @Test
  public void anImageThatCannotBeLoadedShowsNoPreviewAndWhy() throws Exception {
    Phone phone = pictures();
    // a.jpg is deleted on the portal after the folder was listed, so its row is still there but
    // loading it fails.
    Files.delete(drive().resolve("Pics/a.jpg"));
    phone.tap("a.jpg");
    phone.text("The file could not be read");
    phone.view("noPreviewImg");
  }
}
