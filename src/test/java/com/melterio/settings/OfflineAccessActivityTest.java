/*
 * Checks how the offline-access settings screen drives the scheduler's pending job 1337. The
 * auto-update switch creates and cancels the job, and the other settings change it only while that
 * switch is on.
 */
package com.melterio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import app.offline.AppProcess;
import com.melterio.services.OfflineAccessService;
import device.Phone;
import it.fastcloud.drive.PhoneTest;
import org.junit.Test;

public class OfflineAccessActivityTest extends PhoneTest {

  private JobScheduler scheduler;


  private Phone offlineAccessSettings() {
    Phone phone = signIn();
    scheduler = phone.app.getSystemService(JobScheduler.class);
    return AppProcess.drawer(phone, "fileBrowserNavigationSetting").tap("Offline access");
  }

  @Test
  public void autoUpdateSchedulesAndCancelsTheRefreshJob() {
    Phone phone = offlineAccessSettings().click("updateOnSwitch");
    JobInfo job = scheduler.getPendingJob(1337);
    assertEquals(OfflineAccessService.class.getName(), job.getService().getClassName());
    // 60 * 60_000 ms is the one-hour interval expected when no other interval has been picked.
    assertEquals(60 * 60_000, job.getIntervalMillis());
    assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
    phone.click("updateOnSwitch");
    assertNull(scheduler.getPendingJob(1337));
  }

  @Test
  public void otherSettingsRescheduleTheJobOnlyWhileAutoUpdateIsOn() {
    // Flipping the battery switch while auto-update is off must not create a job.
    Phone phone = offlineAccessSettings().click("lowBatterySwitch");
    assertNull(scheduler.getPendingJob(1337));
    // Turning on the cellular switch widens the required network from unmetered to any, and "2
    // hours" makes the interval 120 * 60_000 ms.
    phone.click("updateOnSwitch").click("cellularNetworkSwitch").click("updateIntervalLayout").tap("2 hours").tap("Done");
    JobInfo job = scheduler.getPendingJob(1337);
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    assertEquals(120 * 60_000, job.getIntervalMillis());
  }
}
