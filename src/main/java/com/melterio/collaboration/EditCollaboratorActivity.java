/*
 * Edits one collaborator share passed as JSON in the extra "_", together with its list position
 * "__" and its newly added flag "___". onCreate keeps a deep copy as original and builds
 * permission options capped at the policy's maxPermission. populateViews then fills the views and
 * attaches listeners that write each change straight into current. onBackPressed returns RESULT_OK
 * with the updated JSON only if expiration, access mode, protection level or phone number differ
 * from original. removeCollaborator returns RESULT_OK without JSON, and the caller treats that as
 * a delete; resendInvitation sends current to the server at once.
 */
package com.melterio.collaboration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import links.AccessModeAdapter;

import base.BaseActivity;

import com.google.android.material.textfield.TextInputLayout;

import app.download.ApiClient;

import it.fastcloud.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.SharePermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.toast.CustomToast;
import app.util.AppUtils;

public class EditCollaboratorActivity extends BaseActivity {

    /**
     * current takes every edit in place; original stays as loaded and is read only for the
     * comparison in onBackPressed.
     */
    public JSONObject current, original;
    public TextView nameView;
    public int position;
    public boolean newlyAdded;
    /**
     * Each pair is a string resource id and a drawable id; the string id is also what identifies
     * the option when selections are mapped to stored values.
     */
    public Pair<Integer, Integer>[] permissions;

    @SuppressLint("SetTextI18n")
    public final void populateViews() throws JSONException {
        findViewById(R.id.rightArrow).setVisibility(View.GONE);
        findViewById(R.id.collaboratorExpirationTxt).setVisibility(View.GONE);

        ImageView group = findViewById(R.id.groupAvatar);
        nameView = findViewById(R.id.collaboratorNameTxt);
        TextView userAvatar = findViewById(R.id.collaboratorAvatar);
        TextView email = findViewById(R.id.collaboratorPermissionTxt);
        Spinner authSpinner = findViewById(R.id.authSpinner);
        Button resendInvitation = findViewById(R.id.resendInvite);
        Button removeBtn = findViewById(R.id.removeCollaboratorBtn);

        // The invitee's type chooses the layout: external invitees get verification controls,
        // while users and groups get name and avatar only.
        JSONObject invitee = current.getJSONObject("invitee");
        TextView authPhoneNumber = findViewById(R.id.authPhoneNumberTxt);


        final Pair<Integer, Integer>[] levelOptions;

        if ("external".equals(invitee.getString("type"))) {

            group.setVisibility(View.VISIBLE);
            group.setImageResource(R.drawable.email);
            nameView.setText(invitee.getString("email"));
            email.setVisibility(View.GONE);

            // Resend is hidden while the entry is only pending in the newly added list.
            if (newlyAdded) {
                resendInvitation.setVisibility(View.GONE);
            }

            // Unknown level strings are skipped, so they never become options:
            // ["email","other","textMessage"] yields email at index 0 and SMS at index 1.
            JSONArray policies = current.getJSONObject("collaborationPolicyData").getJSONArray("protectionLevels");
            List<Pair<Integer, Integer>> levelList = new ArrayList<>();

            for (int i = 0; i < policies.length(); i++) {
                Pair<Integer, Integer> option;
                switch (policies.optString(i)) {
                    case "publicLink":
                        option = new Pair<>(R.string.noVerification, R.drawable.unlock);
                        break;
                    case "email":
                        option = new Pair<>(R.string.verifyByEmail, R.drawable.lock);
                        break;
                    case "textMessage":
                        option = new Pair<>(R.string.verifyBySMS, R.drawable.lock);
                        break;
                    default:
                        continue;
                }
                levelList.add(option);
            }
            levelOptions = levelList.toArray(new Pair[0]);

            authSpinner.setAdapter(new AccessModeAdapter(this, levelOptions));

            // Maps the stored level to its label id to find its spinner index; if the stored level
            // is not offered, the loop sets nothing and the spinner keeps its first item.
            Map<String, Integer> dictionary = new HashMap<>();
            dictionary.put("publicLink", R.string.noVerification);
            dictionary.put("email", R.string.verifyByEmail);
            dictionary.put("textMessage", R.string.verifyBySMS);

            for (int i = 0; i < levelOptions.length; i++)
                if (levelOptions[i].first.equals(dictionary.get(current.getString("protectionLevel")))) {
                    authSpinner.setSelection(i);
                    break;
                }

            // Tapping the shown number opens the prompt again, and cancelling returns the spinner
            // to its current position.
            authPhoneNumber.setOnClickListener(view -> askPhoneNumber(authSpinner, authPhoneNumber, authSpinner.getSelectedItemPosition()));
            authSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Tracks the last position at which a non-SMS level was taken, so a cancelled SMS
                // prompt can go back to it.
                int restorePosition = authSpinner.getSelectedItemPosition();
                // The spinner reports its initial selection too; that one must not write a level.
                boolean initialSelection = true;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    boolean picked = !initialSelection;
                    initialSelection = false;
                    int label = levelOptions[i].first;
                    if (label == R.string.verifyBySMS) {
                        // optJSONObject gives null when the key is absent or not an object.
                        @Nullable JSONObject phone = current.optJSONObject("phoneNumber");
                        // With no stored number the prompt opens; cancelling it restores
                        // restorePosition. With one, a pick stores the SMS level at once.
                        if (phone == null)
                            askPhoneNumber(authSpinner, authPhoneNumber, restorePosition);
                        else {
                            authPhoneNumber.setVisibility(View.VISIBLE);
                            authPhoneNumber.setText(getString(R.string.currentVerPhone, phone.optString("phoneNumber", "invalid value")));
                            try {
                                if (picked)
                                    current.put("protectionLevel", "textMessage");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } else {
                        try {
                            if (picked)
                                current.put("protectionLevel", label == R.string.noVerification ? "publicLink" : "email");
                            // The phone line matters only for SMS, so any other level hides it.
                            authPhoneNumber.setVisibility(View.GONE);
                            restorePosition = authSpinner.getSelectedItemPosition();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            authPhoneNumber.setVisibility(View.GONE);
            findViewById(R.id.verificationHeader).setVisibility(View.GONE);
            resendInvitation.setVisibility(View.GONE);
            authSpinner.setVisibility(View.GONE);

            // Any type containing "user", in any case, is shown by first and last name; every
            // other non-external type is shown by "name" as a group.
            if (invitee.getString("type").toLowerCase().contains("user")) {
                nameView.setText(invitee.getString("firstName") + " " + invitee.getString("lastName"));
                email.setText(invitee.getString("email"));
                group.setVisibility(View.GONE);
                userAvatar.setVisibility(View.VISIBLE);
                // Initials take the first letter of each name; an empty name adds none.
                String firstName = invitee.getString("firstName"), lastName = invitee.getString("lastName");
                // For example, "ada" and "" give "A", and "ada" and "lovelace" give "AL".
                userAvatar.setText((firstName.substring(0, Math.min(1, firstName.length())) + lastName.substring(0, Math.min(1, lastName.length()))).toUpperCase());
            } else {
                nameView.setText(invitee.getString("name"));
                email.setVisibility(View.GONE);
                group.setVisibility(View.VISIBLE);
                userAvatar.setVisibility(View.GONE);
            }
        }

        Spinner permissionSpinner = findViewById(R.id.permissionSpinner);
        AccessModeAdapter adapter = new AccessModeAdapter(this, permissions);
        permissionSpinner.setAdapter(adapter);

        int permissionId = 0;
        // valueOf throws IllegalArgumentException when accessMode is not a SharePermission
        // constant name.
        switch (SharePermission.valueOf(current.getString("accessMode"))) {
            case ReadOnly:
                permissionId = R.string.accessModeReadOnly;
                break;
            case ReadWrite:
                permissionId = R.string.accessModeReadWrite;
                break;
            case None:
                permissionId = R.string.accessModeNoAccess;
                break;
            case PreviewOnly:
                permissionId = R.string.accessModePreviewOnly;
                break;
        }

        // Options are matched by string resource id; with no match the first option, the highest
        // allowed, is shown but not written until the user picks it.
        for (int i = 0; i < adapter.options.length; i++)
            if (permissionId == adapter.getItemId(i))
                permissionSpinner.setSelection(i);

        permissionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Ignores the first selection callback, fired by the initial spinner selection
            boolean skipNextSelection = true;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (skipNextSelection) {
                    skipNextSelection = false;
                    return;
                }
                String accessMode;
                // Labels map back to the stored names; anything else, No Access included, is
                // stored as "None".
                switch (permissions[i].first) {
                    case R.string.accessModeReadOnly:
                        accessMode = "ReadOnly";
                        break;
                    case R.string.accessModePreviewOnly:
                        accessMode = "PreviewOnly";
                        break;
                    case R.string.accessModeReadWrite:
                        accessMode = "ReadWrite";
                        break;
                    default:
                        accessMode = "None";
                }
                try {
                    current.put("accessMode", accessMode);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Switch enableExpiration = findViewById(R.id.expirationSwitch);
        View expirationLayout = findViewById(R.id.expirationLayout);
        TextView expirationTitle = findViewById(R.id.expirationDateTitle);
        TextView expirationDateTxt = findViewById(R.id.expirationDateTxt);

        // Dates show as "d MMM yyyy" but are stored as "yyyy-MM-dd", with Latin digits whatever the
        // locale, so every read and write converts between the two.
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Turning the switch on opens the date picker at once through callOnClick. Turning it off
        // drops the expiration from current, so the share never expires.
        enableExpiration.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            expirationTitle.setAlpha(isChecked ? 1 : 0.6f);
            expirationLayout.setEnabled(isChecked);

            if (isChecked)
                expirationLayout.callOnClick();
            else {
                expirationDateTxt.setVisibility(View.GONE);
                current.remove("expiration");
            }
        });

        // optString gives "" for an absent key, which is read as no expiration.
        String expirationDate = current.optString("expiration");
        if (!expirationDate.isEmpty()) { // if expiration
            try {
                expirationDateTxt.setText(displayFormat.format(storedFormat.parse(expirationDate)));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else { // never expires
            // The listener is already attached, so this runs it too; it hides the date and removes
            // a key that is already absent.
            enableExpiration.setChecked(false);
            expirationDateTxt.setVisibility(View.GONE);
        }

        expirationLayout.setOnClickListener(view -> {
            DatePicker datePicker = new DatePicker(this);
            Calendar cal = Calendar.getInstance();

            datePicker.setMinDate(cal.getTimeInMillis());  // not allow previous dates

            // The picker starts at the expiration read when the views were filled, or today when
            // there was none.
            if (!expirationDate.isEmpty()) {
                try {
                    cal.setTime(storedFormat.parse(expirationDate));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // No date past the policy's maximum validity can be picked, as for public links.
            if (AppUtils.maxInvitationValidity > 0) {
                Calendar max = Calendar.getInstance();
                max.add(Calendar.DATE, AppUtils.maxInvitationValidity);
                datePicker.setMaxDate(max.getTimeInMillis());
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(EditCollaboratorActivity.this);
            builder.setView(datePicker);
            builder.setNegativeButton(R.string.cancel, null);
            // After either button, the switch follows whether a date is shown. Cancelling right
            // after enabling leaves the date hidden, so the switch turns off again and its
            // listener drops the expiration.
            DialogInterface.OnDismissListener onDismiss = dialogInterface -> enableExpiration.setChecked(expirationDateTxt.getVisibility() != View.GONE);
            builder.setOnDismissListener(onDismiss);
            // Only the day, month and year are copied from the picker, and only the yyyy-MM-dd
            // form is stored, so the time of day has no effect.
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                expirationDateTxt.setVisibility(View.VISIBLE);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                c.set(Calendar.MONTH, datePicker.getMonth());
                c.set(Calendar.YEAR, datePicker.getYear());
                try {
                    current.put("expiration", storedFormat.format(c.getTime()));
                    expirationDateTxt.setText(displayFormat.format(c.getTime()));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }).show();
        });

        // Groups get a label of their own on the remove button.
        if (invitee.getString("type").toLowerCase().contains("group"))
            removeBtn.setText(R.string.removeCollaboratorGroup);
    }

    /**
     * Keys that are absent compare as "", and expiration is compared case-insensitively.
     * phoneNumber is compared by the text of its nested object. For example, changing only
     * accessMode from ReadOnly to ReadWrite returns RESULT_OK with the full edited JSON.
     */
    public void onBackPressed() {
        String originalExpiration = original.optString("expiration");
        String newExpiration = current.optString("expiration");

        String originalAccessMode = original.optString("accessMode");
        String newAccessMode = current.optString("accessMode");

        String originalProtectionLevel = original.optString("protectionLevel");
        String newProtectionLevel = current.optString("protectionLevel");

        String originalPhone = original.optString("phoneNumber");
        String newPhone = current.optString("phoneNumber");

        if (newExpiration.equalsIgnoreCase(originalExpiration) && newAccessMode.equals(originalAccessMode)
                && newProtectionLevel.equals(originalProtectionLevel) && newPhone.equals(originalPhone))
            setResult(Activity.RESULT_CANCELED);
        else
            setResult(Activity.RESULT_OK, new Intent().putExtra("__", position).putExtra("___", newlyAdded).putExtra("_", current.toString()));
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActivity();
        setContentView(R.layout.activity_edit_collaborator);

        try {
            Intent intent = getIntent();
            position = intent.getIntExtra("__", -1);
            newlyAdded = intent.getBooleanExtra("___", false);
            current = new JSONObject(intent.getStringExtra("_"));
            // Copying through a string makes a deep copy, so edits to nested objects in current
            // never reach original.
            original = new JSONObject(current.toString());

            // The policy's maxPermission caps the options; an unknown name throws
            // IllegalArgumentException from valueOf.
            permissions = buildPermissionOptions(SharePermission.valueOf(current.getJSONObject("collaborationPolicyData").getString("maxPermission")));
            populateViews();

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void removeCollaborator(View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.areYouSure);
        dialogBuilder.setMessage(getString(R.string.confirmDeleteCollaboratorMsg, nameView.getText()));
        dialogBuilder.setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.yes, (dialog, which) -> {
                    // No "_" extra is set, which the caller reads as a delete of this position.
                    setResult(Activity.RESULT_OK, new Intent().putExtra("__", position).putExtra("___", newlyAdded));
                    finish();
                })
                .show();
    }

    /**
     * Asks for the SMS verification number. OK with text stores the SMS level and the number; OK
     * with no text, or Cancel, moves the spinner back to restorePosition. The only check on the
     * input is that it is not empty.
     */
    public final void askPhoneNumber(Spinner authSpinner, TextView authPhoneNumber, int restorePosition) {
        TextInputLayout inputLayout = new TextInputLayout(this);
        // The dialog content is inset by twice the side margin on both sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.sideMargin) * 2;
        inputLayout.setPaddingRelative(padding, 0, padding, 0);
        EditText enterPhoneNumber = new EditText(this);
        enterPhoneNumber.setId(R.id.enterPhoneNumberTxt);
        enterPhoneNumber.setHint(R.string.verPhoneNumberHint);
        enterPhoneNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        inputLayout.addView(enterPhoneNumber);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VerPhoneNumberTtl)
                .setMessage(R.string.verPhoneNumberMsg);
        builder.setView(inputLayout);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (enterPhoneNumber.getText().length() > 0) { // if phone number not empty
                        authPhoneNumber.setVisibility(View.VISIBLE);
                        String num = enterPhoneNumber.getText().toString();
                        authPhoneNumber.setText(getString(R.string.currentVerPhone, num));
                        try {
                            // The number is stored as a nested object under "phoneNumber", which
                            // is the shape the spinner listener reads with optJSONObject.
                            current.put("protectionLevel", "textMessage").put("phoneNumber", new JSONObject().put("phoneNumber", num));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        CustomToast.create(this, "Phone number must not be empty").show();
                        // As on cancel, the spinner goes back to the level still stored.
                        authSpinner.setSelection(restorePosition, true);
                    }
                }
        )
                .setNegativeButton(R.string.cancel, (dialog, which) -> authSpinner.setSelection(restorePosition, true));
        // Without back or outside-touch dismissal, the dialog closes only through OK or Cancel,
        // and both settle the spinner.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Cases fall through on purpose, so each level also offers every lower one. PreviewOnly gives
     * PreviewOnly and No Access, and None gives only No Access.
     */
    public Pair<Integer, Integer>[] buildPermissionOptions(SharePermission permission) {
        List<Pair<Integer, Integer>> options = new ArrayList<>();

        // each permission level also offers all lower levels
        switch (permission) {
            // Options run from highest to lowest; ReadWrite, for example, yields ReadWrite,
            // ReadOnly, optional PreviewOnly and No Access.
            case ReadWrite:
                options.add(new Pair<>(R.string.accessModeReadWrite, R.drawable.editor));
            case ReadOnly:
                options.add(new Pair<>(R.string.accessModeReadOnly, R.drawable.read_only));
            case PreviewOnly:
                // Below PreviewOnly itself, it is offered only when the caller sets the "_____" extra.
                if (permission == SharePermission.PreviewOnly || getIntent().getBooleanExtra("_____", false))
                    options.add(new Pair<>(R.string.accessModePreviewOnly, R.drawable.preview_only));

            // Every level ends with No Access.
            case None:
                options.add(new Pair<>(R.string.accessModeNoAccess, R.drawable.no_access));
        }
        return options.toArray(new Pair[0]);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Returns true for every item, and only Up leads to onBackPressed.
        if (id == android.R.id.home)
            onBackPressed();
        return true;
    }

    /**
     * Sends current as it stands, unsaved edits included, with an indeterminate progress dialog
     * shown until the callback dismisses it.
     */
    public void resendInvitation(View view) {
        AlertDialog.Builder builder = createProgressDialog(new ProgressBar(this));
        builder.setTitle(R.string.processing);
        final AlertDialog dialog = builder.show();

        ApiClient.resendInvitation(current, new ApiClient.ApiCallback<ApiClient.ActionResult>(EditCollaboratorActivity.this) {

            @Override
            public void onSuccess(ApiClient.ActionResult result) {
                dialog.dismiss();
                CustomToast.create(EditCollaboratorActivity.this, "Success").show();
            }

            @Override
            public void onError(Exception ex) {
                dialog.dismiss();
                CustomToast.create(EditCollaboratorActivity.this, ex.getLocalizedMessage()).show();
            }
        });
    }
}
