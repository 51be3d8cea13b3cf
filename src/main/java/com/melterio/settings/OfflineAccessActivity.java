/*
 * Settings screen for keeping offline files up to date. onCreate loads four preference values into
 * fields and restores the switches and labels, and only then attaches listeners, so the restore
 * itself writes nothing. Each switch and dialog writes its preference at once. The interval,
 * cellular and battery-limit controls also reschedule the periodic OfflineAccessService job (id
 * 1337) through scheduleSync while auto-update is on. Turning auto-update on schedules that job
 * and turning it off cancels it. A clear button empties the offline cache after confirmation.
 */
package com.melterio.settings;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melterio.services.OfflineAccessService;

import storage.StorageArea;
import storage.Preferences;

import app.offline.OfflineCache;

import it.fastcloud.drive.R;

import base.BaseActivity;

import text.TextBuilders;

import app.util.AppUtils;

public class OfflineAccessActivity extends BaseActivity {

    /**
     * Mirrors of the stored preferences. The listeners update them together with the stored
     * values, and scheduleSync reads updateIntervalMinutes from here.
     */
    public boolean autoUpdateEnabled;
    public boolean batteryLimitEnabled;
    public int batteryThreshold;
    public int updateIntervalMinutes;
    /**
     * Set in onCreate; every preference read and write on this screen goes through it.
     */
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_settings);

        prefs = Preferences.instance;
        // Defaults apply when nothing is stored: auto-update off, 60 minutes, battery limit off,
        // threshold 10. The last two keys and defaults are the same ones OfflineAccessService
        // reads.
        autoUpdateEnabled = prefs.getBoolean("__________", false);
        updateIntervalMinutes = prefs.getInt("_________", 60);
        batteryLimitEnabled = prefs.getBoolean("________", false);
        batteryThreshold = prefs.getInt("_______", 10);

        setupToolbar(findViewById(R.id.toolBar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);

        var intervalLayout = findViewById(R.id.updateIntervalLayout);
        var cellularLayout = findViewById(R.id.useCellLayout);
        var batteryLayout = findViewById(R.id.updateBatteryLayout);
        var cellularSwitch = (Switch) findViewById(R.id.cellularNetworkSwitch);
        var autoUpdateSwitch = (Switch) findViewById(R.id.updateOnSwitch);
        var batterySwitch = (Switch) findViewById(R.id.lowBatterySwitch);
        var batteryInfo = (TextView) findViewById(R.id.lowBatteryTxt);
        var intervalInfo = (TextView) findViewById(R.id.updateIntervalTxt);
        var offlineSize = (TextView) findViewById(R.id.offlineQuotaTxt);

        // Tapping the whole row clicks the switch, which toggles it and fires its listener like a
        // direct tap.
        cellularLayout.setOnClickListener(v -> cellularSwitch.performClick());
        // Builds a fresh radio group on each tap. Button ids are the option indexes, so the
        // checked id later indexes options directly. The button whose minutes equal the current
        // interval starts checked; for example, 60 checks index 3.
        intervalLayout.setOnClickListener(v -> {
            var radioGroup = new RadioGroup(this);
            var params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            radioGroup.setLayoutParams(params);
            var spacing = getResources().getDimensionPixelSize(R.dimen.activityHorizontalMargin);
            radioGroup.setPaddingRelative(spacing * 2, spacing, 0, 0);
            var options = getIntervalOptions();
            for (int i = 0; i < options.length; i++) {
                var radioButton = new RadioButton(this);
                radioButton.setLayoutParams(params);
                radioButton.setId(i);
                radioButton.setText(options[i].first);
                radioButton.setTextColor(ContextCompat.getColor(this, resolveThemeColor(R.attr.primaryTextColor)));
                radioGroup.addView(radioButton);
                if (options[i].second == updateIntervalMinutes)
                    radioGroup.check(i);
            }
            // Done stores the chosen minutes and updates the label. While auto-update is on it
            // also reschedules, so the new period takes effect; scheduling under the same job id
            // replaces the old job.
            showDialog(R.string.updateFilesIntervalTitle, radioGroup, (dInterface, which) -> {
                int selected = radioGroup.getCheckedRadioButtonId();
                intervalInfo.setText(options[selected].first);
                updateIntervalMinutes = options[selected].second;
                prefs.edit().putInt("_________", updateIntervalMinutes).apply();
                if (autoUpdateSwitch.isChecked()) {
                    scheduleSync();
                }
            });
        });

        // Same radio-group pattern for the battery threshold, with indexes as ids. Only the
        // preference and the label change. OfflineAccessService reads the threshold when each job
        // starts, so no reschedule is needed.
        batteryLayout.setOnClickListener(v -> {
            var radioGroup = new RadioGroup(this);
            radioGroup.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT));
            var spacing = getResources().getDimensionPixelSize(R.dimen.activityHorizontalMargin);
            radioGroup.setPaddingRelative(spacing * 2, spacing, 0, 0);
            var options = getBatteryOptions();
            for (int i = 0; i < options.length; i++) {
                var radioButton = new RadioButton(this);
                radioButton.setId(i);
                radioButton.setText(options[i].first);
                radioGroup.addView(radioButton);
                if (options[i].second == batteryThreshold)
                    radioGroup.check(i);
            }
            showDialog(R.string.updateFilesBatteryTitle, radioGroup, (dInterface, which) -> {
                int selected = radioGroup.getCheckedRadioButtonId();
                batteryInfo.setText(options[selected].first);
                batteryThreshold = options[selected].second;
                prefs.edit().putInt("_______", batteryThreshold).apply();
            });
        });

        var clearBtn = (TextView) findViewById(R.id.clearOfflineBtn);
        clearBtn.setClipToOutline(true);
        // Sums the stored file length of each offline entry. The clear button starts disabled and
        // greyed when the formatted total equals the zero-bytes text.
        long totalSize = 0;
        for (var entry : OfflineCache.entries.values()) {
            totalSize += StorageArea.files.length(entry.storageKey);
        }
        var formattedSize = AppUtils.formatFileSize(this, totalSize);
        if (formattedSize.equals(getString(R.string.zeroBytes))) {
            clearBtn.setEnabled(false);
            clearBtn.setTextColor(ContextCompat.getColor(this, R.color.textSecondaryColor));
        }
        // After confirmation, clears OfflineCache, saves it, and deletes the "___" storage entry.
        // It then shows zero bytes and disables the button the same way the empty case above does.
        clearBtn.setOnClickListener(v -> {
            var builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.areYouSure);
            builder.setMessage(R.string.deleteAllFilesMessage);
            builder.setNeutralButton(R.string.remove, (dialog, which) -> {
                OfflineCache.clear();
                OfflineCache.save();
                StorageArea.files.delete("___");
                offlineSize.setText(R.string.zeroBytes);
                clearBtn.setEnabled(false);
                clearBtn.setTextColor(ContextCompat.getColor(this, R.color.textSecondaryColor));
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        });

        // These values are restored before the listeners below are set, so these setChecked calls
        // trigger no preference writes or scheduling.
        cellularSwitch.setChecked(prefs.getBoolean("______", false));
        batterySwitch.setChecked(batteryLimitEnabled);
        autoUpdateSwitch.setChecked(autoUpdateEnabled);
        // The state the auto-update listener below gives the controls that depend on it.
        batterySwitch.setEnabled(autoUpdateEnabled);
        batteryLayout.setEnabled(autoUpdateEnabled);
        intervalLayout.setEnabled(autoUpdateEnabled);
        intervalInfo.setAlpha(autoUpdateEnabled ? 1f : 0.6f);
        batteryInfo.setAlpha(autoUpdateEnabled ? 1f : 0.6f);

        offlineSize.setText(formattedSize);

        setLabelForValue(intervalInfo, updateIntervalMinutes, getIntervalOptions());
        setLabelForValue(batteryInfo, batteryThreshold, getBatteryOptions());

        // The network requirement is fixed into the job when it is scheduled, so a change needs a
        // reschedule while auto-update is on.
        cellularSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("______", isChecked).apply();
            if (autoUpdateSwitch.isChecked()) {
                scheduleSync();
            }
        });
        // Enables the dependent controls, or greys them out at alpha 0.6, and stores the flag. It
        // then schedules the job when on, or cancels job 1337 when off.
        autoUpdateSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            batterySwitch.setEnabled(isChecked);
            batteryLayout.setEnabled(isChecked);
            intervalLayout.setEnabled(isChecked);
            intervalInfo.setAlpha(isChecked ? 1f : 0.6f);
            batteryInfo.setAlpha(isChecked ? 1f : 0.6f);
            autoUpdateEnabled = isChecked;
            prefs.edit().putBoolean("__________", autoUpdateEnabled).apply();
            if (isChecked) {
                scheduleSync();
            } else {
                var scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                scheduler.cancel(1337);
            }
        });
        // Only the threshold row and its label follow this switch; the switch itself stays
        // governed by the auto-update switch.
        batterySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            batteryLayout.setEnabled(isChecked);
            batteryInfo.setAlpha(isChecked ? 1f : 0.6f);
            batteryLimitEnabled = isChecked;
            prefs.edit().putBoolean("________", batteryLimitEnabled).apply();
            // As for the other settings, the job is rescheduled only while auto-update is on.
            if (autoUpdateSwitch.isChecked()) {
                scheduleSync();
            }
        });
    }

    /**
     * Shows view as the dialog body. The listener runs only from the done button, so closing the
     * dialog any other way leaves settings unchanged.
     */
    public final void showDialog(int title, View view, DialogInterface.OnClickListener onClickListener) {
        var builder = new AlertDialog.Builder(this);
        // Title plus the custom view, without a layout resource or extra spacing
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(R.string.done, onClickListener);
        builder.show();
    }

    /**
     * Label and percent pairs for the threshold dialog. The values include the default 10, so a
     * fresh install finds a label.
     */
    public final Pair<String, Integer>[] getBatteryOptions() {
        @SuppressWarnings("unchecked") var options = (Pair<String, Integer>[]) new Pair[]{
                new Pair<>("10%", 10),
                new Pair<>("20%", 20),
                new Pair<>("30%", 30),
                new Pair<>("40%", 40),
                new Pair<>("50%", 50)
        };
        return options;
    }

    /**
     * Label and minute pairs for the interval dialog, with labels built from localized strings on
     * each call. The default of 60 maps to the one-hour label.
     */
    public final Pair<String, Integer>[] getIntervalOptions() {
        String units = TextBuilders.newStringBuilder(" ").append(getString(R.string.minutes)).toString();
        String oneHour = getString(R.string.hour);
        String twoHours = TextBuilders.newStringBuilder("2 ").append(getString(R.string.hours)).toString();
        @SuppressWarnings("unchecked") var options = (Pair<String, Integer>[]) new Pair[]{
                new Pair<>("15" + units, 15),
                new Pair<>("30" + units, 30),
                new Pair<>("45" + units, 45),
                new Pair<>(oneHour, 60),
                new Pair<>(twoHours, 120)
        };
        return options;
    }

    /**
     * Builds periodic job 1337 for OfflineAccessService. It may run on any network when the
     * cellular preference is on, and only on unmetered networks otherwise. The period is minutes
     * times 60,000 ms: 15 gives 900,000 ms, the smallest periodic interval JobScheduler accepts,
     * and 120 gives 7,200,000. Scheduling replaces any pending job with that id.
     */
    public final void scheduleSync() {
        boolean allowAnyNetwork = prefs.getBoolean("______", false);
        JobInfo newJob = new JobInfo.Builder(1337, new ComponentName(this, OfflineAccessService.class))
                .setRequiredNetworkType(allowAnyNetwork ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
                .setPeriodic(updateIntervalMinutes * 60 * 1000)
                .build();
        var scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        scheduler.schedule(newJob);
    }

    /**
     * Sets the text of the first option whose value equals currentValue; with no match, the view
     * keeps its current text.
     */
    public final void setLabelForValue(TextView targetView, int currentValue, Pair<String, Integer>[]
            options) {
        for (var option : options) {
            if (option.second == currentValue) {
                targetView.setText(option.first);
                break;
            }
        }
    }

    /**
     * The up arrow goes back; other items return false so the framework keeps handling them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return false;
    }
}
