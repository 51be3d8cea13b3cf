/*
 * RecyclerView adapter over an array of PublicLinkSettings. Each row shows the link's URL, an icon
 * for its access mode, and a line with the mode's label plus the expiration date when one is set.
 * The links array starts empty and is replaced from outside. Tapping a row passes the entry and
 * the link to EditPublicLinkActivity as JSON strings, with the "_" extra set to false.
 */
package links;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FileEntry;

import com.melterio.publicLink.EditPublicLinkActivity;
import com.melterio.publicLink.PublicLinksActivity;

import it.fastcloud.drive.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

/**
 * Lists an entry's public links: URL, access mode and expiration. A tap opens the link in
 * EditPublicLinkActivity.
 */
public class PublicLinksAdapter extends RecyclerView.Adapter<PublicLinksAdapter.LinkHolder> {
    public final PublicLinksActivity activity;
    public final FileEntry entry;
    /**
     * Starts as an empty array, so getItemCount returns zero before the first list is assigned.
     */
    public PublicLinkSettings[] links = new PublicLinkSettings[0];

    public PublicLinksAdapter(PublicLinksActivity activity, FileEntry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @NonNull
    @Override
    public LinkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LinkHolder(LayoutInflater.from(activity).inflate(R.layout.public_link_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LinkHolder holder, int position) {
        PublicLinkSettings link = links[position];
        holder.url.setText(link.url);
        int label;
        int icon;
        switch (link.accessMode) {
            case ReadWrite:
                label = R.string.accessModeReadWrite;
                icon = R.drawable.editor;
                break;
            case PreviewOnly:
                label = R.string.accessModePreviewOnly;
                icon = R.drawable.preview_only;
                break;
            // Any mode other than ReadWrite and PreviewOnly is shown as read-only.
            default:
                label = R.string.accessModeReadOnly;
                icon = R.drawable.read_only;
        }
        holder.icon.setImageResource(icon);
        String details = activity.getString(label);
        // When an expiration is set, the line becomes the label, a bullet, and the expiration
        // string filled with the date as day, short month and year in the device's locale.
        if (link.expiration != null)
            details += " \u2022 " + activity.getString(R.string.collaboratorExpirationDate,
                    new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(link.expiration));
        holder.details.setText(details);
        holder.itemView.setOnClickListener(v -> {
            try {
                // The entry goes in extra "__" and the link in extra "___", both as JSON text.
                activity.startActivity(new Intent(activity, EditPublicLinkActivity.class)
                        .putExtra("_", false)
                        .putExtra("__", entry.toJson().toString())
                        .putExtra("___", link.toJson().toString()));
            } catch (JSONException e) {
                // A failure to build the JSON is rethrown unchecked, because the click listener
                // cannot throw a checked exception.
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return links.length;
    }

    public static class LinkHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView url;
        public final TextView details;

        public LinkHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.publicLinkIcon);
            url = view.findViewById(R.id.publicLinkUrl);
            details = view.findViewById(R.id.publicLinkDetails);
        }
    }
}
