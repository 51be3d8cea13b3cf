/*
 * Tests the browser's drawer header, the connectivity state, the uploads page and the offline
 * page. Drawer checks read the header views after a restart whose user line carries the names and
 * a quota. Connectivity is faked through Robolectric's ConnectivityManager shadow. The upload test
 * feeds the picked document through a stream that blocks halfway, so the uploads page can be seen
 * at 50% and then cancelled.
 */
package com.melterio.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import device.Phone;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** B12 offline page, B13 uploads page, B14 drawer header, B16 connectivity. */
public class StateTest extends BrowserJobs {

  @Test
  public void theDrawerHeaderShowsInitialsNameEmailAndQuota() throws Exception {
    put("Docs/half.bin", "x".repeat(500));
    // The test expects 50: the seeded 500-byte file against the 1000 at the end of the user line.
    restart(EMAIL + ":" + PASSWORD + ":Dana:Demo:1000\n", "");
    Phone phone = signIn();
    drawer(phone, null);
    // The avatar shows the first letters of the first and last names, "Dana" and "Demo".
    assertEquals("DD", ((TextView) phone.view("drawerAvatar")).getText().toString());
    assertEquals("Dana Demo", ((TextView) phone.view("drawerUsername")).getText().toString());
    assertEquals(EMAIL, ((TextView) phone.view("drawerEmail")).getText().toString());
    assertEquals(50, ((ProgressBar) phone.view("storageQuota")).getProgress());
    assertTrue(((TextView) phone.view("storageQuotaText")).getText().toString().endsWith(" used"));
    // The settings entry in the drawer opens SettingsActivity.
    phone.click("fileBrowserNavigationSetting");
    assertEquals(com.melterio.settings.SettingsActivity.class, phone.current().getClass());
  }

  @Test
  public void anEmptyFirstNameLeavesTheLastNamesInitial() throws Exception {
    // An empty first-name field gives only the last name's initial.
    restart(EMAIL + ":" + PASSWORD + "::Demo\n", "");
    Phone phone = signIn();
    drawer(phone, null);
    assertEquals("D", ((TextView) phone.view("drawerAvatar")).getText().toString());
  }

  @Test
  public void theDrawerHeaderShowsTheAvatar() throws Exception {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // An 8 by 8 PNG is written as the user's avatar on the portal side, before sign-in.
    javax.imageio.ImageIO.write(image, "png", data.resolve("home/" + EMAIL + "/avatar.png").toFile());
    Phone phone = signIn();
    drawer(phone, null);
    await(phone, () -> phone.current().findViewById(it.fastcloud.drive.R.id.drawerAvatarImg).isShown());
    // Once the image shows, the initials view is hidden.
    assertFalse(phone.current().findViewById(it.fastcloud.drive.R.id.drawerAvatar).isShown());
  }

  @Test
  public void goingOfflineShowsTheSnackbarAndHidesTheCreateButton() throws Exception {
    Phone phone = signIn();
    assertTrue(phone.view("fileBrowserFloatingButton").isShown());
    ConnectivityManager connectivity = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = connectivity.getActiveNetwork();
    // The current capabilities are kept so the network can be restored later.
    NetworkCapabilities online = connectivity.getNetworkCapabilities(network);
    // An empty capability set means the active network no longer reports internet access.
    shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
    // Each registered callback is told the network is lost, as the system would do.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onLost(network);
    }
    phone.settle();
    see(phone, "No internet connection");
    assertFalse(phone.current().findViewById(it.fastcloud.drive.R.id.fileBrowserFloatingButton).isShown());

    // Restoring the saved capabilities and calling onAvailable brings the create button back.
    shadowOf(connectivity).setNetworkCapabilities(network, online);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onAvailable(network);
    }
    phone.settle();
    assertTrue(phone.view("fileBrowserFloatingButton").isShown());
  }

  @Test
  public void theUploadsPageShowsProgressAndCancels() throws Exception {
    put("Docs/a.txt", "a");
    Phone phone = signIn();
    open(phone, "Docs");
    phone.click("fileBrowserFloatingButton").click("uploadFile");
    // The document is 200,000 bytes, and the stream registered below serves that many.
    Uri slow = CreateTest.document(phone, "slow.bin", "y".repeat(200_000));
    CountDownLatch rest = new CountDownLatch(1);
    // The stream hands out 100,000 bytes, then blocks until the latch opens or 30 seconds pass,
    // then hands out the other 100,000; this holds the upload at 50%.
    shadowOf(phone.app.getContentResolver()).registerInputStream(slow, new InputStream() {
      int sent;

      @Override
      public int read() throws IOException {
        byte[] one = new byte[1];
        // Single-byte reads go through the array form, so they share the same pause and
        // end-of-data logic.
        return read(one, 0, 1) < 0 ? -1 : one[0];
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        // The pause happens only when exactly 100,000 bytes have gone out, which the cap below
        // makes sure of.
        if (sent == 100_000) {
          try {
            rest.await(30, java.util.concurrent.TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            throw new IOException(e);
          }
        }
        // The limit is 100,000 before the pause and 200,000 after it. For example, with 96,000
        // sent and 8,192 asked for, n is 4,000, so the next call lands on the pause.
        int n = Math.min(length, (sent < 100_000 ? 100_000 : 200_000) - sent);
        java.util.Arrays.fill(buffer, offset, offset + Math.max(n, 0), (byte) 'y');
        sent += Math.max(n, 0);
        // When nothing is left, n is 0 and the stream reports its end with -1.
        return n > 0 ? n : -1;
      }
    });
    // Answering the file picker with the slow document starts the upload into Docs.
    phone.answer(Activity.RESULT_OK, new Intent().setData(slow));
    phone.back();
    drawer(phone, "fileBrowserNavigationUploads");
    // "Uploading 50%" shows while the stream is blocked at its midpoint.
    await(phone, () -> shows(phone, "Uploading 50%"));
    assertEquals("Uploading", rows(phone).get(0));
    ((View) phone.text("slow.bin").getParent().getParent().getParent()).findViewById(
        it.fastcloud.drive.R.id.fileBrowserRowInfo).performClick();
    // The row's info button cancels the upload, after which the list is empty.
    await(phone, () -> rows(phone).isEmpty());
    see(phone, "No uploads");
    // Releasing the stream lets the cancelled upload's thread go on, and the short wait gives it
    // time to reach the drive if it would.
    rest.countDown();
    phone.waitFor(500);
    // The cancelled file must never reach Docs.
    assertFalse(Files.exists(drive().resolve("Docs/slow.bin")));
  }

  @Test
  public void theOfflinePageListsFilesMadeAvailableOffline() throws Exception {
    put("Docs/a.txt", "a");
    put("Docs/b.txt", "b");
    Phone phone = signIn();
    open(phone, "Docs");
    hold(phone, "a.txt");
    // Marks the selected a.txt as available offline.
    pick(phone, "actionSelectOffline");
    phone.back();
    drawer(phone, "fileBrowserNavigationOffline");
    await(phone, () -> rows(phone).contains("a.txt"));
    // b.txt was never marked, so a.txt is the only row.
    assertEquals(1, rows(phone).size());

    open(phone.back(), "Docs");
    hold(phone, "a.txt");
    // Removing a.txt from offline leaves the offline page empty.
    pick(phone, "actionSelectRemoveOffline");
    phone.back();
    drawer(phone, "fileBrowserNavigationOffline");
    see(phone, "No files are available offline");
  }
}
