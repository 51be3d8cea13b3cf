package versions.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.preview.FileOpener;
import app.model.FileEntry;

import it.fastcloud.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentServerVersionItem extends VersionsAdapter.ServerVersionItem {

    public final com.melterio.previousVersions.VersionsActivity activity2;

    public CurrentServerVersionItem(com.melterio.previousVersions.VersionsActivity activity2, com.melterio.previousVersions.VersionsActivity previousVersions, int position, JSONObject json) throws JSONException {
        super(previousVersions, position, json);
        this.activity2 = activity2;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        super.bindViewHolder(holder);
        VersionsAdapter.RowHolder rowHolder = (VersionsAdapter.RowHolder) holder;
        rowHolder.infoButton.setVisibility(View.GONE);
        rowHolder.icon.setImageResource(R.drawable.current_version);
        rowHolder.itemView.setOnClickListener(v -> {
            FileEntry[] files = activity2.toFileItems();
            FileOpener.openPreview(activity2, files[position], position, files, activity2.getExtraValue(), true);
        });
    }
}
