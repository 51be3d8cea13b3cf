/*
 * Shows the current local version as a list row: it reuses the parent's binding, then hides the
 * info button and swaps in the current-version icon. Tapping the row does not return the usual
 * selection. It finishes the activity with result code 2 and a plain Intent.
 */
package versions.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import it.fastcloud.drive.R;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentLocalVersionItem extends VersionsAdapter.LocalVersionItem {

    /**
     * This activity, not the one passed to the parent, is the one the click listener finishes.
     */
    public final com.melterio.previousVersions.VersionsActivity versionsActivity;

    public CurrentLocalVersionItem(com.melterio.previousVersions.VersionsActivity versionsActivity, com.melterio.previousVersions.VersionsActivity activity, JSONObject json) throws ParseException, JSONException {
        super(activity, json);
        this.versionsActivity = versionsActivity;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        super.bindViewHolder(holder);
        VersionsAdapter.RowHolder rowHolder = (VersionsAdapter.RowHolder) holder;
        rowHolder.name.setText(displayTime);
        rowHolder.infoButton.setVisibility(View.GONE);
        rowHolder.icon.setImageResource(R.drawable.current_version);
        rowHolder.itemView.setOnClickListener(v -> {
            // The "_" extra is url joined to path. A missing path reads as an empty string, so the
            // extra is just url.
            versionsActivity.setResult(2, new Intent().putExtra("_", url + path));
            versionsActivity.finish();
        });
    }
}
