/*
 * Shows the shares of an item, including one entry flagged as owner; the fragment uses one
 * instance for existing shares and one for newly added ones. The owner row is drawn plainly. Every
 * other row is drawn from its invitee object, with an access-mode label, an optional expiration
 * and an added-by line when the creator is not the owner. When canModify is set, tapping a
 * non-owner row opens EditCollaboratorActivity for a result, with the share as JSON text and its
 * row position. containsCollaborator and removeNonOwners read and trim the same shares array.
 */
package collaboration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melterio.collaboration.CollaborationActivity;
import com.melterio.collaboration.EditCollaboratorActivity;

import it.fastcloud.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.model.ActionsAllowed;
import app.model.InvitationSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollaboratorListAdapter extends RecyclerView.Adapter {
    public CollaborationActivity activity;
    /**
     * Controls both the arrow icon and the tap handler of non-owner rows; it is read at bind time,
     * so a change shows only after rebinding.
     */
    public boolean canModify;
    /**
     * Binding does not use this flag; it is only forwarded to the edit screen as an extra.
     */
    public boolean newlyAdded;
    /**
     * Elements carry either an owner key with name and uid fields, or an invitee object with
     * accessMode and optional expiration and createdBy.
     */
    public JSONArray shares = new JSONArray();
    /**
     * Zero counts as unknown and hides every added-by line.
     */
    public int ownerUid;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int holderPosition) {
        CollaboratorViewHolder collaboratorHolder = (CollaboratorViewHolder) holder;
        try {
            final JSONObject jsonObject = shares.getJSONObject(holderPosition);
            // Owner rows are recognised by the presence of the owner key, whatever its value.
            if (jsonObject.has("owner")) {
                collaboratorHolder.arrowImage.setVisibility(View.GONE);
                collaboratorHolder.avatarText.setVisibility(View.VISIBLE);
                collaboratorHolder.groupAvatar.setVisibility(View.GONE);
                collaboratorHolder.permissionText.setText(R.string.share_owner);
                // Holders are recycled, so each view that the other branch may set is reset here.
                collaboratorHolder.expirationText.setText(null);
                collaboratorHolder.addedByText.setVisibility(View.GONE);

                String lastName = jsonObject.getString("lastName");
                String firstName = jsonObject.getString("firstName");

                collaboratorHolder.avatarText.setText((firstName.substring(0, Math.min(1, firstName.length())) + lastName.substring(0, Math.min(1, lastName.length()))).toUpperCase());
                collaboratorHolder.nameText.setText(firstName + " " + lastName);
                // Clearing the listener keeps a recycled holder from carrying an edit handler over
                // from a non-owner row.
                collaboratorHolder.itemView.setOnClickListener(null);
            } else {
                JSONObject invitee = jsonObject.getJSONObject("invitee");

                // Invitee types are lower-cased first, so "External" and "external" take the same
                // branch.
                if ("external".equals(invitee.getString("type").toLowerCase())) {
                    collaboratorHolder.nameText.setText(invitee.getString("email"));
                    collaboratorHolder.avatarText.setVisibility(View.GONE);
                    collaboratorHolder.groupAvatar.setImageResource(R.drawable.email);
                    collaboratorHolder.groupAvatar.setVisibility(View.VISIBLE);
                } else if (invitee.getString("type").toLowerCase().contains("user")) {
                    String firstName = invitee.getString("firstName");
                    String lastName = invitee.getString("lastName");
                    collaboratorHolder.nameText.setText(firstName + " " + lastName);
                    collaboratorHolder.avatarText.setVisibility(View.VISIBLE);
                    collaboratorHolder.groupAvatar.setVisibility(View.GONE);
                    collaboratorHolder.avatarText.setText((firstName.substring(0, Math.min(1, firstName.length())) + lastName.substring(0, Math.min(1, lastName.length()))).toUpperCase());
                } else {
                    collaboratorHolder.nameText.setText(invitee.getString("name"));
                    collaboratorHolder.avatarText.setVisibility(View.GONE);
                    collaboratorHolder.groupAvatar.setVisibility(View.VISIBLE);
                    collaboratorHolder.groupAvatar.setImageResource(R.drawable.users);
                }
                // Unknown access modes map to the no-access label instead of failing.
                collaboratorHolder.permissionText.setText(
                        accessModeLabelRes(jsonObject.getString("accessMode"))
                );

                // Clearing the text when there is no expiration stops a recycled holder from
                // showing the previous row's date.
                if (jsonObject.has("expiration")) {
                    collaboratorHolder.expirationText.setText(formatExpiration(jsonObject.getString("expiration")));
                } else {
                    collaboratorHolder.expirationText.setText(null);
                }

                collaboratorHolder.arrowImage.setVisibility(canModify ? View.VISIBLE : View.GONE);
                if (canModify) {
                    collaboratorHolder.itemView.setOnClickListener(v -> {
                        // Supported levels and preview status are read when the row is tapped,
                        // from the activity's current item at that moment.
                        final ActionsAllowed actionsAllowed = activity.getItem().actionsAllowed;
                        InvitationSettings.ProtectionLevel[] protectionLevels =
                                actionsAllowed.invitePermissions.invitationSettings.protectionLevels;
                        // Converts the enum array to its names in the same order; three levels
                        // give a three-element String array.
                        String[] supportedLevels = new String[protectionLevels.length];
                        for (int i = 0; i < supportedLevels.length; i++) {
                            supportedLevels[i] = protectionLevels[i].name();
                        }
                        String previewFailure = actionsAllowed.previewStatus.failure;
                        // True only when the preview failure is "None" or "NotAFile", ignoring
                        // case.
                        boolean offerPreviewOnly =
                                previewFailure.equalsIgnoreCase("None") ||
                                        previewFailure.equalsIgnoreCase("NotAFile");
                        // Extras carry the row position, the newly-added flag, the level names, the
                        // preview-only flag and the share as JSON text.
                        Intent intent = new Intent(activity, EditCollaboratorActivity.class)
                                .putExtra("__", holderPosition)
                                .putExtra("___", newlyAdded)
                                .putExtra("____", supportedLevels)
                                .putExtra("_____", offerPreviewOnly)
                                .putExtra("_", jsonObject.toString());
                        // Request code 14 marks this launch; the holderPosition captured at bind
                        // time tells the edit screen which row it came from.
                        activity.startActivityForResult(intent, 14);
                    });
                }

                // optJSONObject gives null for an absent or non-object createdBy, and null hides
                // the added-by line.
                final JSONObject createdBy = jsonObject.optJSONObject("createdBy");
                // The line shows only when a nonzero owner uid differs from the creator's uid.
                // With ownerUid 7, creator uid 9 shows it and creator uid 7 hides it.
                if (createdBy != null && ownerUid != 0 && createdBy.getInt("uid") != ownerUid) {
                    collaboratorHolder.addedByText
                            .setText(activity.getString(R.string.shareAddedBy, createdBy.getString("name")));
                    collaboratorHolder.addedByText.setVisibility(View.VISIBLE);
                }
                else {
                    collaboratorHolder.addedByText.setVisibility(View.GONE);
                }
            }
        } catch (JSONException | ParseException e) {
            // A malformed expiration date is rethrown unchecked along with JSON errors, so binding
            // stops there.
            throw new RuntimeException(e);
        }
    }

    public void removeNonOwners() {
        try {
            // Walks backwards so that removing index i does not shift the entries still to be
            // visited; only owner entries remain.
            for (int i = shares.length() - 1; i >= 0; i--) {
                if (!shares.getJSONObject(i).has("owner")) {
                    shares.remove(i);
                }
            }
            // A full refresh is needed because any number of rows may have been removed.
            this.notifyDataSetChanged();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.collaborator_row, parent, false);
        return new CollaboratorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return shares.length();
    }

    /**
     * Parses the stored year-month-day text and reformats it as day, short month name and year in
     * the default locale, inside the expiration string resource.
     */
    public final String formatExpiration(String expirationDate) throws ParseException {
        SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        // parse throws ParseException when the text does not begin with the stored pattern.
        Date date = storedFormat.parse(expirationDate);

        return activity.getString(R.string.collaboratorExpirationDate, displayFormat.format(date));
    }

    public CollaboratorListAdapter setCanModify(boolean canModify) {
        this.canModify = canModify;
        // Returns this so the call can be chained.
        return this;
    }

    public final int accessModeLabelRes(String accessMode) {
        // Matching ignores case, so "ReadOnly" and "readonly" give the same label; any value not
        // listed gets the no-access label.
        switch (accessMode.toLowerCase()) {
            case "readwrite":
                return R.string.accessModeReadWrite;
            case "readonly":
                return R.string.accessModeReadOnly;
            case "previewonly":
                return R.string.accessModePreviewOnly;
            default:
                return R.string.accessModeNoAccess;
        }
    }

    /**
     * Owner entries compare their uid; invitees compare their e-mail when external, otherwise
     * their uid. The first match returns true, and an empty list returns false.
     */
    public boolean containsCollaborator(String value) {
        try {
            for (int i = 0; i < shares.length(); i++) {
                JSONObject share = shares.getJSONObject(i);
                if (share.has("owner")) {
                    if (share.getString("uid").equals(value)) {
                        return true;
                    }
                } else {
                    JSONObject invitee = share.getJSONObject("invitee");
                    // optString tolerates a missing type, and this comparison is case-sensitive,
                    // unlike the lower-cased check during binding.
                    if ("external".equals(invitee.optString("type"))) {
                        if (invitee.getString("email").equals(value)) {
                            return true;
                        }
                    } else if (invitee.getString("uid").equals(value)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
