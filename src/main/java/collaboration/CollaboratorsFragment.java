/*
 * Hosts the sharing screen for the activity's current item: a list of existing shares, a list of
 * newly added ones and four option switches toggled by tapping their rows. On the first view
 * creation it hides the root, shows progress and loads shares through ShareLoadCallback. That
 * callback fills the adapters and switches, then enables the menu; later view recreations only
 * refresh visibility. Each switch toggle marks the screen changed, which drives the save item's
 * state and the confirmation on back. buildSharesJson gathers the switches and both lists into one
 * request body.
 */
package collaboration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.melterio.collaboration.CollaborationActivity;

import it.fastcloud.drive.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.download.ApiClient;

public class CollaboratorsFragment extends Fragment implements CollaborationActivity.CollaborationListener {

    public CollaborationActivity activity;
    /**
     * Holds the loaded shares plus the owner entry; its canModify is set from the load result.
     */
    public CollaboratorListAdapter sharedWithAdapter = new CollaboratorListAdapter();
    /**
     * Stays false until shares load, so onCreateOptionsMenu adds no items before then.
     */
    public boolean menuReady;
    /**
     * onAttach marks this list as newly added and always editable.
     */
    public CollaboratorListAdapter newlyAddedAdapter = new CollaboratorListAdapter();
    public RecyclerView newlyAddedRecycler;
    public TextView newlyAddedLabel;
    public MenuItem saveMenuItem;

    public Switch teamProjectSwitch;
    public Switch allowReshareSwitch;
    public Switch syncSwitch;
    public Switch winAclSwitch;
    public View teamProjectLayout;
    public View allowReshareLayout;
    public View syncLayout;
    public View winAclLayout;
    public View sharingLayout;

    /**
     * Flag to indicate that data changed and menu should be updated.
     */
    public boolean changed;
    /**
     * Makes shares load only on the first onCreateView; later view recreations reuse the state
     * already loaded into this fragment.
     */
    public boolean firstLoad = true;

    /**
     * Server-provided permissions that updateVisibility uses to choose which option rows an owner
     * sees.
     */
    public boolean allowReshareVisible;
    public boolean canModifyTeamProject;
    public boolean canModifySyncWinNtAcl;
    public boolean canModifyShouldSync;

    @Override
    public void onStart() {
        super.onStart();
        // Registers again on every start, so the activity's listener calls reach this fragment.
        activity.setListener(this);
        // The newly-added list and its label are shown or hidden together, hidden while the list
        // is empty.
        int visibility = newlyAddedAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE;
        newlyAddedRecycler.setVisibility(visibility);
        newlyAddedLabel.setVisibility(visibility);
        activity.getSupportActionBar().setTitle(R.string.collaborators);
    }

    /**
     * The result holds path, the four switch states and shares. Owner entries are skipped and new
     * shares follow existing ones: an owner, two existing shares and one new share give three
     * shares.
     */
    public JSONObject buildSharesJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("path", activity.getItem().href)
                .put("shouldSync", syncSwitch.isChecked())
                .put("winAcl", winAclSwitch.isChecked())
                .put("allowReshare", allowReshareSwitch.isChecked())
                .put("teamProject", teamProjectSwitch.isChecked());
        JSONArray currentCollaborators = sharedWithAdapter.shares;
        JSONArray newCollaborators = newlyAddedAdapter.shares;
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < currentCollaborators.length(); i++) {
            JSONObject share = currentCollaborators.getJSONObject(i);
            if (!share.has("owner")) {
                resultArray.put(share);
            }
        }
        for (int i = 0; i < newCollaborators.length(); i++) {
            resultArray.put(newCollaborators.getJSONObject(i));
        }
        result.put("shares", resultArray);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if hosted by another activity type; both adapters receive the
        // activity before any view is created.
        activity = (CollaborationActivity) context;
        sharedWithAdapter.activity = activity;
        newlyAddedAdapter.activity = activity;
        newlyAddedAdapter.newlyAdded = true;
        newlyAddedAdapter.canModify = true;
    }

    @Override
    public void onBackPressed() {
        // With no changes the activity closes at once; otherwise a dialog asks first, and cancel
        // leaves the screen open.
        if (changed) {
            // Alert the user for possible data loss.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.areYouSure);
            builder.setMessage(R.string.confirmExitWithoutSaveMsg);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> activity.finish());
            builder.show();
        } else {
            activity.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false before shares load shows no menu; the load callback invalidates the menu
        // so this runs again with menuReady true.
        if (menuReady) {
            activity.getMenuInflater().inflate(R.menu.collaboration_menu, menu);
            saveMenuItem = menu.findItem(R.id.actionSave);
            // Reapplies the stored flag to the newly found save item so its enabled state and icon
            // alpha match it.
            setChanged(changed);
            // Remove-all needs ownership and at least one non-owner share: more than one existing
            // row, since the owner fills one, or any newly added row.
            menu.findItem(R.id.actionRemoveAll).setVisible(activity.isOwner() && (sharedWithAdapter.getItemCount() > 1 || newlyAddedAdapter.getItemCount() > 0));

            final MenuItem leaveItem = menu.findItem(R.id.actionLeaveShare);
            // Leaving is offered only to non-owners whose item allows it, worded for a folder or a
            // file.
            if (!activity.isOwner() && activity.getItem().actionsAllowed.leaveShare) {
                leaveItem.setVisible(true);
                leaveItem.setTitle(activity.getItem().isFolder ? R.string.leaveSharedFolderAction : R.string.leaveSharedFileAction);
            } else {
                leaveItem.setVisible(false);
            }

            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_collaborators, container, false);
        newlyAddedLabel = root.findViewById(R.id.newlyAddedTxt);
        RecyclerView collaboratorsRecycler = root.findViewById(R.id.sharedWithRv);
        newlyAddedRecycler = root.findViewById(R.id.newlyAddedRv);
        // One decoration instance is added to both lists.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(activity.getDrawable(R.drawable.divider));
        collaboratorsRecycler.addItemDecoration(itemDecoration);
        newlyAddedRecycler.addItemDecoration(itemDecoration);
        collaboratorsRecycler.setAdapter(sharedWithAdapter);
        newlyAddedRecycler.setAdapter(newlyAddedAdapter);

        // The folder or file word is inserted into the reshare and sync descriptions.
        final String shareItemType = getString(activity.getItem().isFolder ? R.string.folder : R.string.file);

        sharingLayout = root.findViewById(R.id.sharingLayout);

        allowReshareLayout = root.findViewById(R.id.allowReshareLayout);
        allowReshareSwitch = root.findViewById(R.id.allReshareSwitch);
        // Tapping anywhere on the row flips the switch and marks the screen changed; the other
        // three rows follow the same pattern.
        allowReshareLayout.setOnClickListener(v -> {
            boolean isChecked = !allowReshareSwitch.isChecked();
            allowReshareSwitch.setChecked(isChecked);
            setChanged(true);
        });
        TextView allowReshareDesc = root.findViewById(R.id.allowReshareTxt);
        allowReshareDesc.setText(getString(R.string.allow_reshare_details, shareItemType));

        teamProjectLayout = root.findViewById(R.id.teamProjectLayout);
        teamProjectSwitch = root.findViewById(R.id.teamProjectSwitch);
        teamProjectLayout.setOnClickListener(v -> {
            boolean isChecked = !teamProjectSwitch.isChecked();
            teamProjectSwitch.setChecked(isChecked);
            setChanged(true);
        });

        syncLayout = root.findViewById(R.id.syncLayout);
        syncSwitch = root.findViewById(R.id.syncSwitch);
        syncLayout.setOnClickListener(v -> {
            boolean isChecked = !syncSwitch.isChecked();
            syncSwitch.setChecked(isChecked);
            setChanged(true);
        });
        TextView allowSyncDesc = root.findViewById(R.id.syncTxt);
        allowSyncDesc.setText(getString(R.string.allow_sync_details, shareItemType));


        winAclLayout = root.findViewById(R.id.winAclLayout);
        winAclSwitch = root.findViewById(R.id.winAclSwitch);
        winAclLayout.setOnClickListener(v -> {
            boolean isChecked = !winAclSwitch.isChecked();
            winAclSwitch.setChecked(isChecked);
            setChanged(true);
        });

        if (firstLoad) {
            activity.showProgress(true);
            // The root stays hidden until ShareLoadCallback shows it, so switches are not seen
            // before their loaded values are set.
            root.setVisibility(View.GONE);
            ApiClient.loadShares(activity.getItem().href, new ShareLoadCallback(this, activity, root));
            // Cleared as soon as the request starts, so a later view recreation calls
            // updateVisibility instead of loading again.
            firstLoad = false;
        } else {
            updateVisibility();
        }
        return root;
    }

    public final void updateVisibility() {
        boolean isOwner = activity.isOwner();
        // Non-owners see no sharing options at all, so the child rows are left as they are in that
        // case.
        sharingLayout.setVisibility(isOwner ? View.VISIBLE : View.GONE);

        if (isOwner) {
            teamProjectLayout.setVisibility(canModifyTeamProject ? View.VISIBLE : View.GONE);
            allowReshareLayout.setVisibility(allowReshareVisible ? View.VISIBLE : View.GONE);
            syncLayout.setVisibility(canModifyShouldSync ? View.VISIBLE : View.GONE);
            winAclLayout.setVisibility(canModifySyncWinNtAcl ? View.VISIBLE : View.GONE);
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
        // saveMenuItem is null until the menu is built; it is touched only when its enabled state
        // differs, and its icon dims to alpha 50 of 255 when disabled.
        if (saveMenuItem != null && saveMenuItem.isEnabled() != changed) {
            saveMenuItem.setEnabled(changed);
            saveMenuItem.getIcon().setAlpha(changed ? 255 : 50);
        }
    }
}
