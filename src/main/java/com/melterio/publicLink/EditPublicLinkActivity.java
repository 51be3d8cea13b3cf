/*
 * Edits one public link of a file entry, or builds a new one, and sends the settings through
 * ApiClient. onCreate reads the entry, and for an existing link its settings, from intent extras.
 * It then fills an access-mode spinner and an expiration switch and date row. In edit mode every
 * change writes into the shared settings object and calls autoSave, which sends it at once; a new
 * link is only sent from the save menu item. shareLink first asks the user to pick an app (request
 * 16), then sends the URL as plain text to that app's package (request 17), and the activity
 * finishes when either request ends.
 */
package com.melterio.publicLink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.toast.CustomToast;

import app.model.ActionsAllowed;
import app.model.FileEntry;
import app.model.SharePermission;

import app.download.ApiClient;

import app.util.AppUtils;

import base.BaseActivity;

import links.AccessModeAdapter;
import links.PublicLinkSettings;
import links.SaveLinkCallback;

import it.fastcloud.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPublicLinkActivity extends BaseActivity {

    /**
     * Set from the "_" extra; true means creation mode: a close icon, the save menu item, hidden
     * edit buttons and no auto-save.
     */
    public boolean isNew;
    public TextView expirationDateView;
    /**
     * The single link state that the spinner, date picker and switch write into, and that the
     * create and update calls send.
     */
    public PublicLinkSettings settings;
    public FileEntry entry;
    /**
     * Pairs of string resource and icon resource in spinner order, so spinner position i is
     * accessOptions[i]; the string id identifies the mode.
     */
    public Pair<Integer, Integer>[] accessOptions;

    /*
     * Latest allowed expiration date, or null when no maximum validity is set
     */
    public final Date getMaxExpirationDate() {
        // The validity is counted in days from now, time of day included; for example 30 gives the
        // current moment plus 30 days.
        if (AppUtils.maxInvitationValidity > 0) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, AppUtils.maxInvitationValidity);
            return c.getTime();
        }
        return null;
    }

    /**
     * Options come in a fixed order (ReadWrite, ReadOnly, PreviewOnly), and ReadOnly is always
     * added, so the array is never empty and index 0 is safe; allowedAccess "readwrite" is
     * accepted because case is ignored, and with preview enabled that gives three entries.
     */
    public Pair<Integer, Integer>[] getAccessModeOptions() {
        List<Pair<Integer,Integer>> options = new ArrayList<>();
        // Items from versions or the preview may come without actionsAllowed or its parts; they
        // get ReadOnly alone.
        ActionsAllowed allowed = entry.actionsAllowed;
        if (allowed != null && allowed.invitePermissions != null && "ReadWrite".equalsIgnoreCase(allowed.invitePermissions.allowedAccess))
            options.add(new Pair<>(R.string.accessModeReadWrite, R.drawable.editor));
        options.add(new Pair<>(R.string.accessModeReadOnly, R.drawable.read_only));
        if (allowed != null && allowed.previewStatus != null && allowed.previewStatus.preview)
            options.add(new Pair<>(R.string.accessModePreviewOnly, R.drawable.preview_only));
        return options.toArray(new Pair[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 returns the activity chosen in shareLink; its package is used to target the
        // real send intent, so no second chooser appears.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .setPackage(data.getComponent().getPackageName())
                        .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.publicLinkEmailSubject, AppUtils.displayName))
                        .putExtra(Intent.EXTRA_TEXT, settings.url);
                // Request 17 finishes the editor once the send app returns, whatever its result.
                startActivityForResult(shareIntent, 17);
            } else {
                // Cancelling the chooser also closes the editor.
                finish();
            }
        }
        if (requestCode == 17) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // PublicLinksActivity treats any result other than RESULT_OK for its first-link request as
        // an aborted creation and finishes too; a link already created keeps SaveLinkCallback's OK.
        if (settings.url == null)
            setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_public_link);

        Intent intent = getIntent();

        // Extras: "_" holds the creation flag, "__" the entry JSON, and "___" the link settings
        // JSON, which is read only in edit mode.
        isNew = intent.getBooleanExtra("_", false);

        try {
            entry = new FileEntry(new JSONObject(intent.getStringExtra("__")));
        } catch (JSONException ex) {
            // Malformed entry JSON ends the activity with a RuntimeException.
            throw new RuntimeException(ex);
        }

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(entry.name);

        if (isNew) {
            // In creation mode the back arrow becomes a close icon, tinted with the theme's menu
            // icon color.
            Drawable icon = getDrawable(R.drawable.close);
            icon.setTint(ContextCompat.getColor(this, resolveThemeColor(R.attr.menuIconColor)));
            bar.setHomeAsUpIndicator(icon);
        }

        expirationDateView = findViewById(R.id.expirationDateTxt);
        Spinner accessModeSpinner = findViewById(R.id.permissionSpinner);
        TextView publicLinkInfo = findViewById(R.id.publicLinkInformation);
        View expirationDateTitle = findViewById(R.id.expirationDateTitle);
        View expirationDateRow = findViewById(R.id.expirationLayout);
        Switch expirationSwitch = findViewById(R.id.expirationSwitch);

        /*
         * If we are in creation, fill the structure with the minimum info
         */
        if (isNew) {
            // Only isFolder and href are copied from the entry; access mode and expiration are
            // filled in further down.
            settings = new PublicLinkSettings();
            settings.isFolder = entry.isFolder;
            settings.href = entry.href;
            findViewById(R.id.editButtons).setVisibility(View.GONE);
            String objectType = getString(settings.isFolder ? R.string.folder : R.string.file);
            // The warning string takes the object type twice, for example "folder" for both
            // placeholders.
            publicLinkInfo.setText(getString(R.string.publicLinkWarning, objectType, objectType));
        }
        else { // Changing some details of a public link entry
            try {
                // Either a JSON error or a parse error in the stored settings ends the activity.
                settings = new PublicLinkSettings(new JSONObject(intent.getStringExtra("___")));
            } catch (JSONException | ParseException ex) {
                throw new RuntimeException(ex);
            }
            publicLinkInfo.setVisibility(View.GONE);
        }

        accessOptions = getAccessModeOptions();

        AccessModeAdapter accessModeAdapter = new AccessModeAdapter(this, accessOptions);
        accessModeSpinner.setAdapter(accessModeAdapter);
        // A new link starts with the first available access mode
        if (isNew)
            settings.accessMode = switch (accessOptions[0].first) {
                // In creation mode the first option becomes the starting mode; an entry allowed
                // ReadWrite therefore starts as ReadWrite, otherwise ReadOnly.
                case R.string.accessModePreviewOnly -> SharePermission.PreviewOnly;
                case R.string.accessModeReadWrite -> SharePermission.ReadWrite;
                default -> SharePermission.ReadOnly;
            };
        accessModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The initial setSelection also fires this callback; skipping it keeps opening the
                // editor from triggering a save.
                if (skipNextSelection) {
                    skipNextSelection = false;
                    return;
                }
                // The three switches map each option id the same way; they differ only in which id
                // falls to the default branch.
                SharePermission permission = switch (accessOptions[i].first) {
                    case R.string.accessModeReadOnly -> SharePermission.ReadOnly;
                    case R.string.accessModeReadWrite -> SharePermission.ReadWrite;
                    default -> SharePermission.PreviewOnly;
                };
                settings.accessMode = permission;
                autoSave();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Determine the access mode of this link
        int selection = 0;
        SharePermission currentMode = settings.accessMode;
        // If the stored mode is not offered, for example ReadWrite when the entry no longer allows
        // it, the selection stays at position 0.
        for (int i = 0; i < accessOptions.length; ++i) {
            SharePermission accessMode = switch (accessOptions[i].first) {
                case R.string.accessModePreviewOnly -> SharePermission.PreviewOnly;
                case R.string.accessModeReadWrite -> SharePermission.ReadWrite;
                default -> SharePermission.ReadOnly;
            };
            if (accessMode == currentMode) {
                selection = i;
                break;
            }
        }

        accessModeSpinner.setSelection(selection);

        boolean hasExpiration = settings.expiration != null;
        // A link without expiration shows today's date, which the switch and forced-expiration
        // code later parse back.
        Date expirationDate = hasExpiration ? settings.expiration : new Date();

        // Initialize UI with link's expiration date
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        expirationDateView.setText(displayFormat.format(expirationDate));

        /*
         * Clicking on the expiration date button should pop a calendar widget
         */
        expirationDateRow.setOnClickListener((v) -> {
            DatePicker datePicker = new DatePicker(this);
            Calendar calendar = Calendar.getInstance();
            // The minimum is the current moment, so past days can't be picked; the picker opens on
            // the stored expiration or today.
            datePicker.setMinDate(calendar.getTimeInMillis());
            calendar.setTime(settings.expiration == null ? new Date() : settings.expiration);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            datePicker.updateDate(year, month, day);
            Date maxDate = getMaxExpirationDate();
            if (maxDate != null)
                datePicker.setMaxDate(maxDate.getTime());

            AlertDialog.Builder picker = new AlertDialog.Builder(this);
            picker.setView(datePicker);
            picker.setNegativeButton(R.string.cancel, null);
            picker.setPositiveButton(R.string.ok, (dialog,btnId) -> {
                // day, month and year were captured when the dialog opened, so pressing OK on an
                // unchanged date saves nothing.
                if ((day != datePicker.getDayOfMonth()) ||
                        (month != datePicker.getMonth()) ||
                        (year != datePicker.getYear())) {
                    // The calendar starts at the current moment, so the new expiration keeps the
                    // current time of day on the picked date.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.DATE, datePicker.getDayOfMonth());
                    c.set(Calendar.MONTH, datePicker.getMonth());
                    c.set(Calendar.YEAR, datePicker.getYear());
                    settings.expiration = c.getTime();
                    expirationDateView.setText(displayFormat.format(settings.expiration));
                    autoSave();
                }
            });
            picker.show();
        });

        Date maxExpirationDate = getMaxExpirationDate();

        /*
         * When a maximum validity is set, expiration is mandatory and a link
         * without an expiration date gets the displayed date.
         */
        if (maxExpirationDate != null) {
            // The switch stays on and locked, so expiration can't be removed while a maximum
            // validity applies.
            expirationSwitch.setEnabled(false); // Force automatic expiration
            expirationSwitch.setChecked(true);
            if (!hasExpiration) {
                try {
                    // The displayed date is parsed back, giving midnight of that day; it is not
                    // saved here but goes out with the next create or save.
                    settings.expiration = displayFormat.parse(expirationDateView.getText().toString());
                } catch (ParseException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } else // Otherwise the user chooses whether the link expires
            expirationSwitch.setChecked(hasExpiration);
        // The date row is clickable only while expiration is on; otherwise the date and title are
        // dimmed to 60% opacity.
        boolean on = expirationSwitch.isChecked();
        expirationDateRow.setEnabled(on);
        expirationDateView.setAlpha(on ? 1.0f : 0.6f);
        expirationDateTitle.setAlpha(on ? 1.0f : 0.6f);

        /*
         * Auto save new expiration date each time entry is changed
         */
        expirationSwitch.setOnCheckedChangeListener((button,isChecked) -> {
            expirationDateRow.setEnabled(isChecked);
            expirationDateView.setAlpha(isChecked ? 1.0f : 0.6f);
            expirationDateTitle.setAlpha(isChecked ? 1.0f : 0.6f);
            if (isChecked) {
                try {
                    // Turning expiration on takes the displayed date as local midnight; turning it
                    // off clears it, and either change is auto-saved.
                    settings.expiration = displayFormat.parse(expirationDateView.getText().toString());
                } catch (ParseException ex) {
                    throw new RuntimeException(ex);
                }
            }
            else settings.expiration = null;
            autoSave();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.saveNewLink) {
            // The progress dialog is handed to SaveLinkCallback together with this activity.
            AlertDialog.Builder builder = createProgressDialog(new ProgressBar(this));
            builder.setTitle(R.string.generatingLink);
            AlertDialog dialog = builder.show();
            ApiClient.createPublicLink(settings, new SaveLinkCallback(this, this, dialog));
            return true;
        }
        return false;
    }

    /**
     * ACTION_PICK_ACTIVITY only returns the chosen component; the send itself happens in
     * onActivityResult under request 16.
     */
    public final void shareLink() {
        // Let the user pick the app that receives the link
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY)
                .putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_SEND).setType("text/plain"))
                .putExtra(Intent.EXTRA_TITLE, getString(R.string.publicLinkSendLink));

        // With no app able to handle a plain-text send, a toast is shown and the editor stays
        // open.
        if (pick.resolveActivity(getPackageManager()) != null)
            startActivityForResult(pick, 16);
        else
            CustomToast.createFromResource(this, R.string.publicLinkCreatedNoApp).show();
    }

    /**
     * In creation mode nothing is sent; changes wait in settings for the save menu item.
     */
    public final void autoSave() {
        // Don't save settings when the link is still being created
        if (!isNew) saveOrDeleteLink(false);
    }

    /**
     * Shows a progress dialog while the change is sent; delete true removes the link, false sends
     * the current settings.
     */
    public final void saveOrDeleteLink(boolean delete) {
        AlertDialog.Builder builder = createProgressDialog(new ProgressBar(this));
        builder.setTitle(delete ? R.string.deleting : R.string.savingProgress);
        final var dialog = builder.show();
        ApiClient.updatePublicLink(settings, delete, new ApiClient.ApiCallback<Void>(this) {
            @Override
            public void onSuccess(Void result) {
                dialog.dismiss();
                // A successful save only dismisses the dialog; a delete shows a toast, sets
                // RESULT_CANCELED and closes the editor.
                if (delete) {
                    CustomToast.createFromResource(EditPublicLinkActivity.this, R.string.linkDeletedMsg).show();
                    EditPublicLinkActivity.this.setResult(Activity.RESULT_CANCELED);
                    EditPublicLinkActivity.this.finish();
                }
            }
            @Override
            public void onError(final Exception err) {
                dialog.dismiss();
                // The error's localized message comes first, followed by a line naming the failed
                // action.
                String errMsg = err.getLocalizedMessage() + "\nUnable to " + (delete ? "delete public link" : "save changes");
                CustomToast.create(EditPublicLinkActivity.this, errMsg).show();
                // After a failure the editor is left through onBackPressed, which sets
                // RESULT_CANCELED while there is no link URL.
                EditPublicLinkActivity.this.onBackPressed();
            }
        });
    }

    /*
     * Delete this link after the user confirms.
     */
    public void deleteLink(View view) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.confirmDeleteLinkTitle);
        dialog.setMessage(R.string.confirmDeleteLinkMsg);
        dialog.setNegativeButton(R.string.cancel, null);
        // Delete sits on the neutral button; only it calls saveOrDeleteLink(true), and cancel just
        // closes the dialog.
        dialog.setNeutralButton(R.string.delete,
                (DialogInterface v, int btn) -> saveOrDeleteLink(true));
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item exists only in creation mode; its icon follows the layout direction so it
        // mirrors in right-to-left layouts.
        if (isNew) {
            getMenuInflater().inflate(R.menu.new_public_link, menu);
            Drawable drawable = menu.findItem(R.id.saveNewLink).getIcon();
            DrawableCompat.setLayoutDirection(drawable, getResources().getConfiguration().getLayoutDirection());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ignores the view and runs the same share flow as after creation.
     */
    public void reShareLink(View view) {
        shareLink();
    }

    // Ignores the first selection callback, fired by the initial spinner selection
    public boolean skipNextSelection = true;
}
