/*
 * Periodic job that refreshes the status of the offline cache entries on MainThread.serial. The
 * run is skipped when the battery-limit preference is on and the charge is below its stored
 * threshold, which defaults to 10 percent.
 */
package com.melterio.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.BatteryManager;

import app.task.MainThread;

import storage.Preferences;

import app.offline.OfflineCache;

public class OfflineAccessService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        if (Preferences.instance.getBoolean("________", false) &&
                ((BatteryManager) getSystemService(Context.BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        < Preferences.instance.getInt("_______", 10)) {
            return false;
        }

        MainThread.serial.execute(() -> OfflineCache.refreshStatus(this, OfflineCache.getEntries(),
                () -> jobFinished(jobParameters, false)));
        // True keeps the job open until the callback calls jobFinished, and that call asks for no
        // reschedule.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
