/*
 * Caches the views of the collaborator row layout so both collaborator adapters can set them on
 * each bind without looking them up again.
 */
package collaboration;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fastcloud.drive.R;

public class CollaboratorViewHolder extends RecyclerView.ViewHolder {
    public final TextView avatarText;
    public final ImageView groupAvatar;
    public final TextView nameText;
    public final TextView permissionText;
    public final TextView expirationText;
    public final ImageView arrowImage;
    public final TextView addedByText;

    /**
     * Each field is found once by id in the inflated row; nothing is hidden here, because the
     * adapters decide which views to show.
     */
    public CollaboratorViewHolder(View view) {
        super(view);

        arrowImage = view.findViewById(R.id.rightArrow);
        avatarText = view.findViewById(R.id.collaboratorAvatar);
        groupAvatar = view.findViewById(R.id.groupAvatar);
        nameText = view.findViewById(R.id.collaboratorNameTxt);
        permissionText = view.findViewById(R.id.collaboratorPermissionTxt);
        expirationText = view.findViewById(R.id.collaboratorExpirationTxt);
        addedByText = view.findViewById(R.id.addedByTxt);
    }
}
