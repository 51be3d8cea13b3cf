/*
 * Shows the current server version as a list row: it reuses the parent's binding, then hides the
 * info button and swaps in the current-version icon. A tap opens the preview with true as the
 * final argument, where a previous-version row passes false. The preview opens over the activity's
 * file list.
 */
package versions.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.preview.FileOpener;
import app.model.FileEntry;

import it.fastcloud.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentServerVersionItem extends VersionsAdapter.ServerVersionItem {

    public final com.melterio.previousVersions.VersionsActivity versionsActivity;

    public CurrentServerVersionItem(com.melterio.previousVersions.VersionsActivity versionsActivity, com.melterio.previousVersions.VersionsActivity activity, int position, JSONObject json) throws JSONException {
        super(activity, position, json);
        this.versionsActivity = versionsActivity;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        super.bindViewHolder(holder);
        VersionsAdapter.RowHolder rowHolder = (VersionsAdapter.RowHolder) holder;
        rowHolder.infoButton.setVisibility(View.GONE);
        rowHolder.icon.setImageResource(R.drawable.current_version);
        // The file list is rebuilt on every tap, and position must be a valid index into it.
        rowHolder.itemView.setOnClickListener(v -> {
            FileEntry[] files = versionsActivity.toFileItems();
            FileOpener.openPreview(versionsActivity, files[position], position, files, versionsActivity.getPassphrase(), true);
        });
    }
}
