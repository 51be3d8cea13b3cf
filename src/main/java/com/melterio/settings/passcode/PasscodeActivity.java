package com.melterio.settings.passcode;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import base.BaseActivity;

import it.fastcloud.drive.R;

import logging.FileLogger;

import storage.Preferences;

/**
 * The passcode screen. With a passcode set it asks for it: the right one unlocks the app for the
 * grace time of PasscodeBaseActivity and returns RESULT_OK. Too many wrong ones return 2 (signed out
 * with a notice), and the sign-out button returns 3; PasscodeBaseActivity wipes the data on both.
 * With no passcode set, or with the "_" extra from the passcode settings, it sets a new one:
 * entered twice, of the length in preference "___________________________-" (4 by default).
 */
public class PasscodeActivity extends BaseActivity {

    public static final String TAG = PasscodeActivity.class.getSimpleName();
    /**
     * Wrong passcodes in a row after which the user is signed out.
     */
    public static final int MAX_ATTEMPTS = 10;

    public SharedPreferences prefs;
    public TextView titleView, errorView;
    public EditText passcodeField;
    public boolean creating;
    public int length, attempts;
    /**
     * The new passcode waiting for its confirmation; null while the first entry is asked for.
     */
    public String firstEntry;

    public static boolean isPasscode(String passcode) {
        return passcode.equals(Preferences.instance.getString("------", null));
    }

    public static void removePasscode() {
        Preferences.instance.edit().remove("------").remove("-_____").apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);
        prefs = Preferences.instance;
        creating = !prefs.getBoolean("-_____", false) || getIntent().getBooleanExtra("_", false);
        // A stored passcode keeps its own length even if the configured length changed later.
        length = creating ? prefs.getInt("___________________________-", 4) : prefs.getString("------", "").length();

        titleView = findViewById(R.id.passcodeTitle);
        errorView = findViewById(R.id.passcodeError);
        passcodeField = findViewById(R.id.passcodeTxt);
        findViewById(R.id.passcodeSignOutBtn).setVisibility(creating ? View.GONE : View.VISIBLE);
        showPrompt();

        passcodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        // A full-length entry is submitted at once.
        passcodeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == length) {
                    String entry = s.toString();
                    s.clear();
                    submit(entry);
                }
            }
        });
    }

    public final void showPrompt() {
        if (!creating) {
            titleView.setText(R.string.passcodeEnter);
        } else if (firstEntry == null) {
            titleView.setText(getString(R.string.passcodeCreate, length));
        } else {
            titleView.setText(R.string.passcodeConfirm);
        }
    }

    public final void submit(String entry) {
        if (!creating) {
            if (isPasscode(entry)) {
                unlock();
            } else if (++attempts >= MAX_ATTEMPTS) {
                FileLogger.log(TAG, "too many wrong passcodes");
                setResult(2);
                finish();
            } else {
                errorView.setText(getString(R.string.passcodeWrong, MAX_ATTEMPTS - attempts));
            }
        } else if (firstEntry == null) {
            firstEntry = entry;
            errorView.setText(null);
            showPrompt();
        } else if (firstEntry.equals(entry)) {
            prefs.edit().putString("------", entry).putBoolean("-_____", true).apply();
            FileLogger.log(TAG, "passcode set");
            unlock();
        } else {
            // A mismatch starts the new passcode over.
            firstEntry = null;
            errorView.setText(R.string.passcodeMismatch);
            showPrompt();
        }
    }

    /**
     * The app stays unlocked until runPasscodeTimer ends the grace time.
     */
    public final void unlock() {
        setPasscodeTimerActive(true);
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void signOut(View v) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settingsSignout)
                .setMessage(getString(R.string.signOutMessage, getString(R.string.app_name)))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    setResult(3);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // Setting a passcode can be cancelled; the lock cannot, so back only leaves the app.
        if (creating) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }
}
