/*
 * Lists candidate collaborators (external e-mail addresses, users and groups) held as JSON objects
 * in one array. When a row is tapped, it asks the server to add that entry to the activity's
 * current item. Binding picks one of three layouts from the entry's type field and the list-wide
 * listType value. A tap first notifies the fragment, then checks the activity for a duplicate key.
 * Only then does it mark the screen changed, show progress, call prepareAdd and send the request,
 * whose result comes back through AddCollaboratorCallback.
 */
package collaboration;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.download.ApiClient;
import app.toast.CustomToast;

import com.melterio.collaboration.CollaborationActivity;

import it.fastcloud.drive.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollaboratorAdapter extends RecyclerView.Adapter {
    public CollaboratorAdapter(CollaborationActivity activity, AddCollaboratorFragment callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;

        // A new adapter has no registered observer yet, so the check passes and stable IDs are on
        // before any RecyclerView attaches.
        if (hasObservers()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs "
                    + "while the adapter has registered observers.");
        }
        setHasStableIds(true);
    }

    public CollaborationActivity activity;

    public AddCollaboratorFragment callbacks;
    /**
     * Decides how non-external entries are drawn: "users" shows initials and e-mail, any other
     * value shows the group icon and the name field.
     */
    public String listType = "users";
    /**
     * Each element is one JSON object, and a row position indexes straight into this array.
     */
    public JSONArray collaborators = new JSONArray();

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int holderPosition) {
        CollaboratorViewHolder collaboratorHolder = (CollaboratorViewHolder) holder;
        try {
            final JSONObject jsonObject = collaborators.getJSONObject(holderPosition);
            // External entries are recognised first, whatever listType is; they need email and a
            // boolean frequentlyUsed field, and the permission line is reused as the recently-used
            // marker.
            if (jsonObject.getString("type").equals("external")) {
                String email = jsonObject.getString("email");
                collaboratorHolder.nameText.setText(email);
                collaboratorHolder.groupAvatar.setVisibility(View.VISIBLE);
                collaboratorHolder.groupAvatar.setImageResource(R.drawable.email);
                collaboratorHolder.avatarText.setVisibility(View.GONE);
                collaboratorHolder.permissionText.setVisibility(jsonObject.getBoolean("frequentlyUsed") ? View.VISIBLE : View.GONE);
                collaboratorHolder.permissionText.setText(R.string.recently_used);
            } else if (listType.equals("users")) {
                // getString throws JSONException when a name is absent, and the outer catch turns
                // that into a RuntimeException.
                String firstName = jsonObject.getString("firstName");
                String lastName = jsonObject.getString("lastName");
                // Initials from the first letter of each name; an empty name adds none.
                collaboratorHolder.avatarText.setText((firstName.substring(0, Math.min(1, firstName.length())) + lastName.substring(0, Math.min(1, lastName.length()))).toUpperCase());
                collaboratorHolder.avatarText.setVisibility(View.VISIBLE);
                collaboratorHolder.groupAvatar.setVisibility(View.GONE);
                collaboratorHolder.permissionText.setVisibility(View.VISIBLE);
                collaboratorHolder.permissionText.setText(jsonObject.getString("email"));
                collaboratorHolder.nameText.setText(firstName + " " + lastName);
            } else {
                collaboratorHolder.groupAvatar.setVisibility(View.VISIBLE);
                collaboratorHolder.groupAvatar.setImageResource(R.drawable.users);
                collaboratorHolder.permissionText.setVisibility(View.GONE);
                collaboratorHolder.avatarText.setVisibility(View.GONE);
                collaboratorHolder.nameText.setText(jsonObject.getString("name"));
            }
            // The tap notifies the fragment; the screen counts as changed once the entry is not a
            // duplicate.
            collaboratorHolder.itemView.setOnClickListener(v -> {
                callbacks.onCollaboratorSelected();
                try {
                    String path = activity.getItem().href;
                    // External entries are checked by their e-mail, every other type by uid.
                    String collaboratorKeyToCheck = jsonObject.getString("external".equals(jsonObject.getString("type")) ? "email" : "uid");
                    if (activity.containsCollaborator(collaboratorKeyToCheck)) {
                        CustomToast.create(activity, R.string.collaboratorExists)
                                .show();
                        return;
                    }
                    // The duplicate branch returns before this point, so for an existing
                    // collaborator no changed flag, progress or request happens.
                    activity.setChanged(true);
                    activity.showProgress(true);
                    activity.prepareAdd();
                        // Passing this adapter lets the callback reach the activity when the reply
                        // arrives.
                        ApiClient.addCollaborator(path, jsonObject, new AddCollaboratorCallback(this, activity, jsonObject));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.collaborator_row, parent, false);

        CollaboratorViewHolder viewHolder = new CollaboratorViewHolder(view);
        // The shared row layout's arrow and expiration views are hidden once per holder, since
        // binding here never shows them.
        viewHolder.arrowImage.setVisibility(View.GONE);
        viewHolder.expirationText.setVisibility(View.GONE);

        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return collaborators.length();
    }

    @Override
    public long getItemId(int position) {
        try {
            // IDs come from each element's hashCode, so a row keeps its ID only while that value
            // stays the same.
            return collaborators.get(position).hashCode();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
