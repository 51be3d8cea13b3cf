/*
 * Lets the user manage who a file entry is shared with, starting from the entry's JSON passed in
 * the intent extra "_". The screen switches between a CollaboratorsFragment list and an
 * AddCollaboratorFragment through showFragment, which also sends back presses and options menu
 * building to whichever fragment is showing. New invites go into the newly added adapter's shares
 * array through addCollaborator. Edits made in EditCollaboratorActivity come back through
 * onActivityResult and replace or delete one entry by position. saveChanges sends the array that
 * mainFragment builds to ApiClient and closes the screen when the server accepts it.
 */
package com.melterio.collaboration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import collaboration.AddCollaboratorFragment;
import collaboration.CollaboratorListAdapter;
import collaboration.CollaboratorsFragment;

import app.download.ApiClient;

import it.fastcloud.drive.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.model.FileEntry;
import app.model.InvitationSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.toast.CustomToast;

public class CollaborationActivity extends BaseActivity {

    /**
     * Implemented by each fragment shown here; showFragment casts the fragment to this type, so a
     * fragment that does not implement it throws ClassCastException.
     */
    public interface CollaborationListener {
        void onBackPressed();

        boolean onCreateOptionsMenu(Menu menu);
    }

    public ProgressBar progressBar;
    public CollaboratorsFragment mainFragment;
    public AddCollaboratorFragment addFragment;
    public CollaborationListener callback;
    /**
     * Set by prepareAdd and onCollaboratorAdded; this class reads it only through isBusy.
     */
    public boolean busy;
    /**
     * Only stored and returned here; nothing in this class decides on it.
     */
    public boolean owner;
    public FileEntry collaboration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collaboration);

        try {
            // A malformed extra ends onCreate with a RuntimeException, so the screen never opens
            // without an entry.
            collaboration = new FileEntry(new JSONObject(getIntent().getStringExtra("_")));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        setupActivity();

        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setTitle(collaboration.name);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.collaborationProgress);

        mainFragment = new CollaboratorsFragment();
        addFragment = new AddCollaboratorFragment();

        // Showing a fragment also makes it the CollaborationListener, so back and menu handling are
        // never left unset after onCreate.
        showFragment(mainFragment);
    }

    @Override
    public void onBackPressed() {
        // Back is left entirely to the fragment last given to showFragment or setListener; the
        // default back behavior of the activity is not called here.
        callback.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar Up arrow takes the same path as the system back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.actionAdd:
                showFragment(addFragment);
                break;
            case R.id.actionLeaveShare:
                // Only this entry is passed, and finish is handed over to run once leaving is
                // done.
                confirmLeave(new FileEntry[]{collaboration}, this::finish);
                break;
            case R.id.actionRemoveAll:
                // Remove-all keeps owner rows in both lists, hides the newly added section and
                // saves at once, without a separate Save tap.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.confirmDeleteAllCollaboratorHeader)
                        .setMessage(R.string.confirmDeleteAllCollaboratorMsg)
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.remove, (dialog, which) -> {
                            mainFragment.setChanged(true);
                            mainFragment.sharedWithAdapter.removeNonOwners();
                            mainFragment.newlyAddedAdapter.removeNonOwners();
                            mainFragment.newlyAddedRecycler.setVisibility(View.GONE);
                            mainFragment.newlyAddedLabel.setVisibility(View.GONE);
                            saveChanges();
                        }).show();

                return false;
            case R.id.actionSave:
                saveChanges();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // The menu comes from the current fragment; showFragment calls invalidateOptionsMenu, so
        // this runs again after each switch.
        return callback.onCreateOptionsMenu(menu);
    }

    /**
     * A collaborator counts as present whether the entry is already shared or only pending in the
     * newly added list.
     */
    public boolean containsCollaborator(String collaborator) {
        return mainFragment.sharedWithAdapter.containsCollaborator(collaborator) ||
                mainFragment.newlyAddedAdapter.containsCollaborator(collaborator);
    }

    public void refreshAddList() {
        addFragment.updateVisibility();
    }

    public FileEntry getItem() {
        return collaboration;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * Called before the add request is sent.
     */
    public void prepareAdd() {
        setBusy(true);
    }

    /**
     * The invite is in the newly added list; back to it.
     */
    public void onCollaboratorAdded() {
        setBusy(false);
        showMainFragment();
    }

    /**
     * Shows a horizontal progress dialog while the shares are sent. A true result closes the
     * screen, false keeps it open with a toast, and an error shows its message. A JSONException
     * while building the payload closes the dialog before it is rethrown.
     */
    public final void saveChanges() {
        AlertDialog.Builder dialogBuilder = createProgressDialog(new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal));
        dialogBuilder.setTitle(R.string.savingProgress);
        final AlertDialog dialog = dialogBuilder.show();
        try {
            ApiClient.saveShares(mainFragment.buildSharesJson(), new ApiClient.ApiCallback<Boolean>(CollaborationActivity.this) {
                @Override
                public void onSuccess(Boolean result) {
                    dialog.dismiss();
                    if (result) {
                        finish();
                        CustomToast.create(CollaborationActivity.this, "Changes saved").show();
                    } else
                        CustomToast.create(CollaborationActivity.this, "Unable to Save").show();
                }

                @Override
                public void onError(Exception ex) {
                    dialog.dismiss();
                    CustomToast.create(CollaborationActivity.this, ex.getLocalizedMessage()).show();
                }
            });
        } catch (JSONException e) {
            dialog.dismiss();
            throw new RuntimeException(e);
        }
    }

    public void showMainFragment() {
        showFragment(mainFragment);
    }

    public final void showFragment(Fragment fragment) {
        // The fragment must implement CollaborationListener. Back and menu events go to it from
        // here on.
        callback = (CollaborationListener) fragment;
        // Clears any progress left over from the previous fragment's request.
        showProgress(false);
        invalidateOptionsMenu();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The same fade pair is used for entering, exiting and popping. Because nothing is added
        // to the back stack, system back never pops fragments by itself; it goes through callback
        // instead.
        transaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
        transaction.replace(R.id.container, fragment);
        transaction.commit();
    }

    public void setListener(CollaborationListener callback) {
        this.callback = callback;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void showProgress(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setChanged(boolean changed) {
        mainFragment.setChanged(changed);
    }

    /**
     * Builds a pending share for an invitee. accessMode starts at the policy's maxPermission, and
     * external invitees also get the policy's default protection level. When the maximum validity
     * is positive, the share expires that many days from today: 30 days from the 5th of a 31-day
     * month gives the 4th of the next month, stored as yyyy-MM-dd.
     */
    public void addCollaborator(JSONObject invitee, JSONObject collaborationPolicyData) {
        CollaboratorsFragment fragment = mainFragment;
        fragment.setChanged(true);
        fragment.newlyAddedLabel.setVisibility(View.VISIBLE);
        CollaboratorListAdapter adapter = fragment.newlyAddedAdapter;
        FileEntry entry = fragment.activity.getItem();
        InvitationSettings settings = entry.actionsAllowed.invitePermissions.getInvitationSettings();
        JSONObject share = new JSONObject();
        try {
            share.put("invitee", invitee).put("accessMode", collaborationPolicyData.getString("maxPermission"))
                    .put("collaborationPolicyData", collaborationPolicyData);
            if (invitee.getString("type").equalsIgnoreCase("external")) {
                share.put("protectionLevel", collaborationPolicyData.getString("deafaultProtectionLevel"));
            }
            // default expiration, counted in days from today
            if (settings.getShareMaxValidityDuration() > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DAY_OF_MONTH, settings.getShareMaxValidityDuration());
                share.put("expiration",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime()));
            }
            share.put("isDirectory", entry.isFolder);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The share is only appended locally; the server sees it when saveChanges sends the whole
        // list.
        adapter.shares.put(share);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 14 returns the extras that EditCollaboratorActivity sends back: "__" is the
        // position and "___" tells which list it is in. "_" holds the edited JSON, and its absence
        // means the row was deleted.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            setChanged(true);
            int position = data.getIntExtra("__", -1);
            boolean newlyAdded = data.getBooleanExtra("___", false);
            CollaboratorListAdapter adapter = newlyAdded ? mainFragment.newlyAddedAdapter : mainFragment.sharedWithAdapter;
            String shareJson = data.getStringExtra("_");

            if (shareJson != null) { // handle change
                try {
                    // JSONArray.put with an index replaces the element at that position.
                    adapter.shares.put(position, new JSONObject(shareJson));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else { // handle delete
                // Removing shifts every later entry down by one, so positions held elsewhere for
                // those rows move too.
                adapter.shares.remove(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
