package transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.offline.AppProcess;
import com.melterio.services.DownloadService;
import com.melterio.services.UploadService;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import java.util.List;
import org.junit.Test;

/** The download service stops when its transfers end; the upload service holds the upload handed to it until it is dropped. */
public class SyncManagerTest extends PhoneTest {

  private static final String HREF = "/ServicesPortal/webdav/notes.txt";

  @Test
  public void theServicesCarryTheirTransfersAndStopWhenTheyEnd() throws Exception {
    put("notes.txt", "first draft");
    Phone phone = signIn();
    AppProcess.makeOffline(phone, HREF, "first draft");
    phone.settle();
    assertNull(phone.service(DownloadService.class));

    AppProcess.drawer(phone.network(false), "fileBrowserNavigationOffline");
    AppProcess.openIn(phone, "notes.txt").otherAppWrites("written offline");
    assertEquals(List.of(HREF), List.copyOf(phone.service(UploadService.class).manager.paths));

    // The uploads page drops the queued upload that no task sends; the service ends with it.
    AppProcess.drawer(phone, "fileBrowserNavigationUploads");
    assertNull(phone.service(UploadService.class));
  }
}
