/*
 * Main settings screen. onCreate fills in account, server, storage and app-version details,
 * restores the theme radio buttons from preferences and applies the matching night mode, then
 * attaches one listener shared by the three radios. Theme changes are stored and applied at once,
 * and applyNightMode recreates the screen with a fade. Public handlers taking a View send logs,
 * sign out, and open the offline access, passcode and agreement screens. onStart refreshes the
 * passcode label.
 */
package com.melterio.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import logging.FileLogger;

import app.task.Task;

import com.melterio.login.LoginActivity;
import com.melterio.settings.passcode.PasscodeSettingsActivity;

import storage.Preferences;
import storage.StorageArea;

import it.fastcloud.drive.R;

import app.download.ApiClient;

import app.util.AppUtils;

import base.BaseActivity;

public class SettingsActivity extends BaseActivity {

    public static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Night bits of the configuration (UI_MODE_NIGHT_MASK) as of the last onCreate, kept in a
     * static field.
     */
    public static int uiModeFlags;
    public SharedPreferences prefs;
    public TextView passcodeModeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = Preferences.instance;
        setupToolbar(findViewById(R.id.toolBar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        var userNameView = (TextView) findViewById(R.id.settingsUserName);
        userNameView.setText(AppUtils.displayName);
        var emailView = (TextView) findViewById(R.id.settingsEmail);
        emailView.setText(AppUtils.email);
        var serverView = (TextView) findViewById(R.id.settingsServerAddress);
        serverView.setText(prefs.getString("-----_", null));
        var storageInfo = (TextView) findViewById(R.id.settingsStorageInfo);
        // The storage rows show only when a positive quota has been calculated; zero or less hides
        // both the title and the value.
        if (AppUtils.calculatedQuota > 0) {
            storageInfo.setText(AppUtils.getStorageQuotaText(this));
        } else {
            var storageTitle = findViewById(R.id.settingsStorageInfoTitle);
            storageTitle.setVisibility(View.GONE);
            storageInfo.setVisibility(View.GONE);
        }
        var versionView = (TextView) findViewById(R.id.settingsAppVersion);
        versionView.setText("7.0.73");
        passcodeModeText = findViewById(R.id.settingsSecurityPasscodeMode);
        var lightRadio = (RadioButton) findViewById(R.id.themeLightRadio);
        var systemRadio = (RadioButton) findViewById(R.id.themeSystemRadio);
        var darkRadio = (RadioButton) findViewById(R.id.themeDarkRadio);
        String defaultTheme = "system";
        // Before Android 9 (API 28) the follow-system option is hidden and the default theme is
        // light.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            systemRadio.setVisibility(View.GONE);
            defaultTheme = "light";
        }
        var theme = prefs.getString("____________________", defaultTheme);
        // Each case checks its radio and applies a night mode. The "system" case breaks only when
        // its radio is visible, otherwise it falls through to light; for example, a stored
        // "system" on API 27 ends up light. Unknown values also get light. Listeners are attached
        // only afterwards, so nothing is written back here.
        switch (theme) {
            case "dark":
                darkRadio.setChecked(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "system":
                if (systemRadio.getVisibility() != View.GONE) {
                    systemRadio.setChecked(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                }
            case "light":
            default:
                lightRadio.setChecked(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
        // One listener serves all three radios, and only a check event acts, so a button being
        // unchecked does nothing. The theme follows the checked button's id. A hidden system radio
        // and any other id are treated as light.
        CompoundButton.OnCheckedChangeListener changeListener = (buttonView, isChecked) -> {
            if (isChecked) {
                String newTheme;
                int mode;
                int id = buttonView.getId();
                if (id == R.id.themeDarkRadio) {
                    newTheme = "dark";
                    mode = AppCompatDelegate.MODE_NIGHT_YES;
                } else if (id == R.id.themeSystemRadio && systemRadio.getVisibility() != View.GONE) {
                    newTheme = "system";
                    mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
                } else {
                    newTheme = "light";
                    mode = AppCompatDelegate.MODE_NIGHT_NO;
                }
                prefs.edit().putString("____________________", newTheme).apply();
                AppCompatDelegate.setDefaultNightMode(mode);
                FileLogger.log(TAG,"changed theme to - " + newTheme);
            }
        };
        systemRadio.setOnCheckedChangeListener(changeListener);
        lightRadio.setOnCheckedChangeListener(changeListener);
        darkRadio.setOnCheckedChangeListener(changeListener);
        uiModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        var signOutBtn = findViewById(R.id.signOutBtn);
        signOutBtn.setClipToOutline(true);
    }

    /**
     * When the logs folder in the cache area has no entries, shows an explanatory dialog.
     * Otherwise it exports the logs through a Task and passes the resulting file to the share
     * helper.
     */
    public void sendLogs(View view) {
        var logsDir = StorageArea.cache.list("_______");
        if (logsDir.length == 0) {
            var builder = new AlertDialog.Builder(this);
            builder.setTitle("Not enough logs");
            builder.setMessage("please gather some logs before trying to send, just almost any action produce anonymous logs.");
            builder.show();
        } else {
            Task.fromCallable(() -> FileLogger.exportLogs(this))
                    .thenAccept(file -> {
                        AppUtils.shareFile(this, file);
                    }
            );
        }
    }

    /**
     * On confirmation, clears the API session and app data. It then starts LoginActivity with
     * NEW_TASK and CLEAR_TASK, so the existing back stack, this screen included, is discarded.
     */
    public void signOut(View v) {
        var builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settingsSignout);
        String message = getString(R.string.signOutMessage, getString(R.string.app_name));
        builder.setMessage(message);
        builder.setNeutralButton(R.string.yes, (dialog, which) -> {
            ApiClient.clearSession();
            clearAppData();
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void applyNightMode(int mode) {
        super.applyNightMode(mode);
        if (getWindow() != null) {
            getWindow().setWindowAnimations(R.style.windowAnimationFadeInOut);
            recreate();
        }
    }

    public void goToOfflineAccess(View view) {
        startActivity(new Intent(this, OfflineAccessActivity.class));
    }

    public void goToPasscode(View view) {
        startActivity(new Intent(this, PasscodeSettingsActivity.class));
    }

    /**
     * Returns true for every item, so none is passed on; only home navigates back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        passcodeModeText.setText(prefs.getBoolean("-_____", false) ? R.string.on : R.string.off);
    }

    public void showAgreement(View view) {
        var agreementIntent = new Intent(this, UserAgreementActivity.class);
        startActivity(agreementIntent);
    }
}
