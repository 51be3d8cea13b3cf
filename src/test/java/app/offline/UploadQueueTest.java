/*
 * Exercises UploadQueue through the app: an upload made when another app writes back an opened
 * file, its progress reports, and a rename or delete made while an upload is stalled. The stall
 * comes from a pipe: uploadingSlowly starts an upload whose input blocks until send writes "second
 * draft" and closes the pipe, so the test can act while the href is still in activeTasks. The
 * checks read UploadQueue's static collections uploading, recent, entries and activeTasks
 * directly.
 */
package app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import app.download.ApiClient;
import device.Phone;
import filemenu.ActionPhoneTest;
import it.fastcloud.drive.R;
import it.fastcloud.drive.PhoneTest;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class UploadQueueTest extends PhoneTest {

  private static final String HREF = "/ServicesPortal/webdav/notes.txt";

  /**
   * The portal's current copy of notes.txt, read from the drive folder it serves.
   */
  private String onPortal() throws Exception {
    return Files.readString(drive().resolve("notes.txt"));
  }

  @Test
  public void aSentUploadIsListedAgainAfterARestart() throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    AppProcess.openIn(phone, "notes.txt").otherAppWrites("second draft");
    // The condition waits for both the new text on the portal and an empty uploading set, so the
    // upload has ended and its bytes have not merely arrived.
    AppProcess.until(phone, () -> onPortal().equals("second draft") && UploadQueue.uploading.isEmpty());
    // The row view sits three parents above the name text, and it holds the row's info button.
    View row = (View) AppProcess.drawer(phone, "fileBrowserNavigationUploads").text("notes.txt").getParent().getParent().getParent();
    assertFalse("an ended upload has no cancel button", row.findViewById(R.id.fileBrowserRowInfo).isShown());
    phone = AppProcess.restart(phone);
    // The one finished upload is still in recent after the process was killed, and the Uploads
    // page lists it again.
    assertEquals(1, UploadQueue.recent.size());
    AppProcess.drawer(phone, "fileBrowserNavigationUploads").text("notes.txt");
  }

  @Test
  public void theUploadReportsItsProgress() throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    List<Integer> progress = new ArrayList<>();
    UploadQueue.addListener(new UploadQueue.UploadListener() {
      @Override public void onUploadProgress(String filePath, int percent) { progress.add(percent); }
      @Override public void onUploadSucceeded(String filePath) { progress.add(100); }
      @Override public void onUploadFailed(String filePath) { progress.add(-1); }
      @Override public void onUploadCancelled(String filePath) { progress.add(-1); }
    });
    // Two million characters make an upload long enough to report several progress steps.
    String big = "x".repeat(2_000_000);
    AppProcess.openIn(phone, "notes.txt").otherAppWrites(big);
    AppProcess.until(phone, () -> progress.contains(100));
    List<Integer> sorted = new ArrayList<>(progress);
    sorted.sort(null);
    // More than three reports, the first one under 50, and a list equal to its own sorted copy
    // together mean the percentages never went down.
    assertTrue(progress.toString(), progress.size() > 3 && progress.get(0) < 50 && sorted.equals(progress));
    assertEquals(big, onPortal());
  }

  /** notes.txt is being uploaded again from a picked file whose content comes in only when the test sends it. */
  private Phone uploadingSlowly(PipedOutputStream content) throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    // The length of 12 matches the UTF-8 bytes of "second draft" that send later writes.
    UploadQueue.uploadFile(phone.current(), new ApiClient.UploadItem(HREF, new PipedInputStream(content), 12));
    // The upload now blocks on the empty pipe, so it stays in activeTasks until send is called.
    AppProcess.until(phone, () -> UploadQueue.activeTasks.containsKey(HREF));
    return phone;
  }

  private static void send(PipedOutputStream content) throws Exception {
    content.write("second draft".getBytes(StandardCharsets.UTF_8));
    // Closing the pipe ends the stream, which lets the blocked upload finish.
    content.close();
  }

  @Test
  public void aFileRenamedWhileItUploadsKeepsUploadingUnderItsNewName() throws Exception {
    PipedOutputStream content = new PipedOutputStream();
    Phone phone = uploadingSlowly(content);
    ActionPhoneTest.more(phone, "notes.txt").tap("Rename").type("alertTxt", "summary.txt").tap("OK");
    String renamed = "/ServicesPortal/webdav/summary.txt";
    // The entry moves to the new href while its bytes are still unsent.
    AppProcess.until(phone, () -> UploadQueue.entries.containsKey(renamed) && phone.shows("summary.txt"));
    assertEquals(List.of(renamed), new ArrayList<>(UploadQueue.uploading));
    send(content);
    AppProcess.until(phone, () -> UploadQueue.uploading.isEmpty());
    // Once the stream ends, the upload finishes under the renamed href and is listed in recent
    // under that name.
    assertEquals(List.of(renamed), new ArrayList<>(UploadQueue.recent));
  }

  @Test
  public void aFileDeletedWhileItUploadsLeavesTheQueue() throws Exception {
    PipedOutputStream content = new PipedOutputStream();
    Phone phone = uploadingSlowly(content);
    ActionPhoneTest.more(phone, "notes.txt").tap("Delete").tap("Delete");
    AppProcess.until(phone, () -> !UploadQueue.entries.containsKey(HREF) && !phone.shows("notes.txt"));
    send(content);
    // The task ends once the stream is released, and neither uploading nor recent keeps the
    // deleted file.
    AppProcess.until(phone, () -> UploadQueue.activeTasks.isEmpty());
    assertTrue(UploadQueue.uploading.isEmpty() && UploadQueue.recent.isEmpty());
  }
}
