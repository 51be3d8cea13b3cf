/*
 * Settings screen that turns the app passcode on or off and starts a change of it. The only state
 * it reads is the stored flag "-_____". refresh copies that flag to the switch and the change
 * button, and it runs on every onStart, so the screen shows whatever PasscodeActivity stored once
 * that activity finishes. Turning the passcode off and changing it both go through askPasscode,
 * which runs its action only when the typed text equals the stored passcode.
 */
package com.melterio.settings.passcode;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import app.toast.CustomToast;

import base.BaseActivity;

import it.fastcloud.drive.R;

import storage.Preferences;

/**
 * Turns the passcode on (PasscodeActivity sets a new one), off, or changes it. Turning it off and
 * changing it first ask for the current passcode.
 */
public class PasscodeSettingsActivity extends BaseActivity {

    public SharedPreferences prefs;
    public Switch passcodeSwitch;
    public View changeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_settings);
        prefs = Preferences.instance;
        setupToolbar(findViewById(R.id.toolBar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        passcodeSwitch = findViewById(R.id.passcodeSwitch);
        changeButton = findViewById(R.id.changePasscodeBtn);
        // The click has already flipped the switch; it shows the stored state until the change is
        // done, and onStart shows the result.
        passcodeSwitch.setOnClickListener(v -> {
            boolean on = prefs.getBoolean("-_____", false);
            passcodeSwitch.setChecked(on);
            // If the passcode is on, it is removed only after the current one is confirmed. If it
            // is off, PasscodeActivity opens without the "_" extra and creates one, because no
            // passcode is set.
            if (on) {
                askPasscode(() -> {
                    PasscodeActivity.removePasscode();
                    // No activity is started on this path, so onStart will not run again; refresh
                    // is called directly to update the switch and the button.
                    refresh();
                });
            } else {
                startActivity(new Intent(this, PasscodeActivity.class));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }

    public final void refresh() {
        boolean on = prefs.getBoolean("-_____", false);
        passcodeSwitch.setChecked(on);
        changeButton.setEnabled(on);
        changeButton.setAlpha(on ? 1f : 0.5f);
    }

    public void changePasscode(View view) {
        // The "_" extra makes PasscodeActivity create a new passcode even though one is already
        // set.
        askPasscode(() -> startActivity(new Intent(this, PasscodeActivity.class).putExtra("_", true)));
    }

    /**
     * Runs onRight after the current passcode is entered; a wrong one is refused with a toast.
     */
    public final void askPasscode(Runnable onRight) {
        var field = new EditText(this);
        field.setId(R.id.passcodeTxt);
        // Shows a numeric keypad and masks the typed characters.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        var container = new FrameLayout(this);
        var padding = getResources().getDimensionPixelSize(R.dimen.activityHorizontalMargin);
        container.setPaddingRelative(padding, padding, padding, 0);
        container.addView(field);
        new AlertDialog.Builder(this)
                .setTitle(R.string.passcodeEnter)
                .setView(container)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // The whole typed text is compared with the stored passcode. Cancel or a wrong
                    // entry leaves the stored settings unchanged.
                    if (PasscodeActivity.isPasscode(field.getText().toString())) {
                        onRight.run();
                    } else {
                        CustomToast.createFromResource(this, R.string.passcodeWrongMessage).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is handled the same way as the back button.
            onBackPressed();
            return true;
        }
        return false;
    }
}
