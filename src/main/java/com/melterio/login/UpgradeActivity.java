package com.melterio.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.download.ApiClient;

import app.task.MainThread;

import base.BaseActivity;

import it.fastcloud.drive.R;

import java.io.File;
import java.util.Map;
import java.util.Set;

import logging.FileLogger;

import pinning.PinningConfig;

import storage.Preferences;
import storage.StorageArea;

/**
 * Runs one local data upgrade step before any login step. LoginActivity starts it with request
 * code 25 and the step's name in the "_" extra. RESULT_OK makes LoginActivity run a full login, so
 * user info and session are saved again; any failure returns RESULT_CANCELED.
 */
public class UpgradeActivity extends BaseActivity
{
    public static final String TAG = UpgradeActivity.class.getSimpleName();

    /**
     * Upgrade steps in the order LoginActivity checks them. Each one is needed only while the data
     * it upgrades is still on the device, so it runs once.
     */
    public enum UpgradeStep
    {
        /**
         * Values an earlier version kept in the platform's default SharedPreferences file move into
         * the encrypted Preferences under the same keys; the old file is deleted afterwards.
         */
        PREFERENCES;

        public static final String LEGACY_PREFERENCES = "it.fastcloud.drive_preferences";

        public boolean isNeeded()
        {
            // StorageArea.files.directory is the files dir set at start-up; shared_prefs sits next
            // to it in the app's data dir.
            return new File(new File(StorageArea.files.directory).getParentFile(), "shared_prefs/" + LEGACY_PREFERENCES + ".xml").exists();
        }

        @SuppressWarnings("unchecked")
        public void run(Context context)
        {
            final SharedPreferences legacy = context.getSharedPreferences(LEGACY_PREFERENCES, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = Preferences.instance.edit();

            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet())
            {
                // Preferences keeps every value as a string, so one put fits every type but sets.
                if (entry.getValue() instanceof Set)
                    editor.putStringSet(entry.getKey(), (Set<String>) entry.getValue());
                else
                    editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
            editor.apply();
            context.deleteSharedPreferences(LEGACY_PREFERENCES);

            // DriveApplication copied the stored session and accepted pins before these values were
            // moved, so the copy is made again.
            ApiClient.storedDeviceUid = Preferences.instance.getString("---___", null);
            ApiClient.storedSharedSecret = Preferences.instance.getString("----__", null);
            ApiClient.storedHost = Preferences.instance.getString("-----_", null);
            PinningConfig.loadAccepted(Preferences.instance, ApiClient.storedHost);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        final UpgradeStep step = UpgradeStep.valueOf(getIntent().getStringExtra("_"));
        FileLogger.log(TAG, "upgrade " + step.name());

        // The step reads and writes files, so it runs in the background; the result is set on the
        // UI thread.
        MainThread.serial.execute(() ->
        {
            int result = Activity.RESULT_OK;
            try
            {
                step.run(this);
            }
            catch (RuntimeException e)
            {
                FileLogger.log(TAG, "upgrade failed: " + e);
                result = Activity.RESULT_CANCELED;
            }

            final int resultCode = result;
            MainThread.post(() ->
            {
                setResult(resultCode);
                finish();
            });
        });
    }
}
