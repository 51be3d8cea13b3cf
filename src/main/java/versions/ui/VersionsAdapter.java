/*
 * Backs the versions list with a fixed array of items. Each item reports its view type: 1 for a
 * header and 2 for a row. The adapter inflates the matching holder and then hands binding back to
 * the item. Server-version and local-version items wire their own click and info handlers when
 * bound, using the activity they hold. Headers only set their title text.
 */
package versions.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FileEntry;
import app.preview.FileOpener;
import app.toast.PasscodeBaseActivity;
import app.util.AppUtils;

import com.melterio.previousVersions.VersionsActivity;

import it.fastcloud.drive.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionsAdapter extends RecyclerView.Adapter {

    public PasscodeBaseActivity activity;
    /**
     * The array is used as given. Its length is the item count, and its order is the display
     * order.
     */
    public VersionItem[] items;

    public VersionsAdapter(PasscodeBaseActivity activity, VersionItem[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public int getItemViewType(int position) {
        return items[position].getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Only type 1 makes a header; any other type makes a browser row.
        return viewType == 1 ? new HeaderHolder(inflater.inflate(R.layout.file_browser_header, parent, false))
                : new RowHolder(inflater.inflate(R.layout.file_browser_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each item casts the holder to the class it expects. Its getViewType must match that
        // class, or binding throws ClassCastException.
        items[position].bindViewHolder(holder);
    }

    /**
     * This holder is an inner class because it reads resources through the adapter's activity.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        public final TextView name;
        public final TextView details; // modifier & size
        public final ImageView icon;
        public final ImageView infoButton;

        public RowHolder(View view) {
            super(view);
            // The row height is 56 times the oneDp dimension. If oneDp resolves to 3 px, rows are
            // 168 px tall.
            int rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.oneDp) * 56;
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            name = view.findViewById(R.id.fileBrowserRowName);
            details = view.findViewById(R.id.fileBrowserRowDetails1);
            icon = view.findViewById(R.id.fileBrowserRowIcon);
            infoButton = view.findViewById(R.id.fileBrowserRowInfo);
            // The row layout is shared with the file browser, so the shared, link and offline
            // badges are hidden here.
            view.findViewById(R.id.fileBrowserRowIsShared).setVisibility(View.GONE);
            view.findViewById(R.id.fileBrowserRowHasLink).setVisibility(View.GONE);
            view.findViewById(R.id.fileBrowserAvailableOffline).setVisibility(View.GONE);
        }
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {

        public final TextView title;

        public HeaderHolder(View view) {
            super(view);
            // The title is taken as the first child, so the header layout's root must be a
            // ViewGroup with a TextView first.
            title = (TextView) ((ViewGroup) view).getChildAt(0);
            title.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        }
    }

    public interface VersionItem {
        long getSortKey();

        void bindViewHolder(RecyclerView.ViewHolder holder);

        int getViewType();
    }

    /**
     * A version stored on the server. Its position is its index in the activity's file list.
     */
    public static class ServerVersionItem implements VersionItem {

        public final int position;
        public final String displayTime;
        public final String fullUrl;
        public final String modifier;
        public final boolean restorable;
        public final long size;
        public final String sizeText;
        public final long relativeTime;
        public final String rawTimestamp;
        public VersionsActivity activity;

        public ServerVersionItem(VersionsActivity activity, int position, JSONObject json) throws JSONException {
            this.activity = activity;
            this.position = position;
            // getString, getBoolean and getLong throw JSONException if a key is missing, so every
            // one of these keys must be present.
            rawTimestamp = json.getString("timestamp");
            // Both display strings are computed once here, not on each bind.
            displayTime = FileEntry.formatRelativeDate(activity, rawTimestamp);
            fullUrl = json.getString("fullUrl");
            modifier = json.getString("modifier");
            restorable = json.getBoolean("restorable");

            json.getBoolean("deleted");
            size = json.getLong("getcontentlength");
            sizeText = AppUtils.formatFileSize(activity, size);
            relativeTime = json.getLong("fileRelativeTime");
        }

        @Override
        public long getSortKey() {
            // Server versions sort by their fileRelativeTime value.
            return relativeTime;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            RowHolder rowHolder = (RowHolder) holder;
            rowHolder.name.setText(displayTime);
            // The details read as modifier, a bullet, then size, for example "editor • 1.2 MB".
            rowHolder.details.setText(modifier + " \u2022 " + sizeText);
            rowHolder.icon.setImageResource(R.drawable.previous_version);
            rowHolder.itemView.setOnClickListener(v -> {
                FileEntry[] files = activity.toFileItems();
                FileOpener.openPreview(activity, files[position], position, files, activity.getPassphrase(), false);
            });
            // The info button opens the server-version menu built from this item.
            rowHolder.infoButton.setOnClickListener(v -> new VersionMenuDialog(activity, this).show());
        }

        @Override
        public int getViewType() {
            return 2;
        }
    }

    /**
     * A version stored on the device, built from a calculatedTimestamp, a url and an optional
     * path.
     */
    public static class LocalVersionItem implements VersionItem {
        public final String url;
        public final String displayTime;

        public final long timestamp;
        public final String path;
        public VersionsActivity activity;

        public LocalVersionItem(VersionsActivity activity, JSONObject json) throws ParseException, JSONException {
            this.activity = activity;
            String rawCalculatedTimestamp = json.getString("calculatedTimestamp");
            displayTime = FileEntry.formatRelativeDate(activity, rawCalculatedTimestamp);
            // The timestamp has no zone, so it is read in the device's default time zone. Text
            // that does not match the pattern throws ParseException.
            timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(rawCalculatedTimestamp).getTime();
            url = json.getString("url");
            // optString returns an empty string when path is absent, so path is never null.
            path = json.optString("path");
            if (path.isEmpty()) {
            }
        }

        @Override
        public long getSortKey() {
            return timestamp;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            RowHolder rowHolder = (RowHolder) holder;
            rowHolder.name.setText(displayTime);
            rowHolder.icon.setImageResource(R.drawable.previous_version);
            // Local rows show no details line.
            if (rowHolder.details.getVisibility() != View.GONE) {
                (rowHolder.details).setVisibility(View.GONE);
            }
            // The shared menu is reduced to the timestamp and the view-files action, and that
            // action returns this version.
            rowHolder.infoButton.setOnClickListener(v -> {
                VersionMenuDialog dialog = new VersionMenuDialog(activity);
                dialog.findViewById(R.id.versionEditor).setVisibility(View.GONE);
                ((TextView) dialog.findViewById(R.id.versionTimeStamp)).setText(displayTime);
                dialog.findViewById(R.id.versionOpenIn).setVisibility(View.GONE);
                dialog.findViewById(R.id.versionSendCopy).setVisibility(View.GONE);
                dialog.findViewById(R.id.versionRestore).setVisibility(View.GONE);
                dialog.findViewById(R.id.versionCopy).setVisibility(View.GONE);
                dialog.findViewById(R.id.versionViewFiles).setOnClickListener(v2 -> VersionMenuDialog.selectVersion(this, v2));
                dialog.show();
            });
            // Tapping the row returns the selection directly, without opening the menu.
            rowHolder.itemView.setOnClickListener(v -> returnSelection());
        }

        @Override
        public int getViewType() {
            return 2;
        }

        public void returnSelection() {
            try {
                // The result carries displayTime as "____", url as "__", path as "___", and the
                // activity's item JSON as "_".
                Intent resultIntent = new Intent().putExtra("____", displayTime).putExtra("__", url).putExtra("___", path).putExtra("_", activity.getItem().toJson().toString());
                activity.setResult(VersionsActivity.RESULT_OK, resultIntent);
                activity.finish();
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so the activity is left unfinished and the
                // app crashes.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A section title row. Its text must be set before it is bound.
     */
    public static class HeaderItem implements VersionItem {
        public String text;

        @Override
        public long getSortKey() {
            return VersionUtils.getSortKey(this);
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder) {
            HeaderHolder header = (HeaderHolder) holder;
            header.title.setText(text);
        }

        @Override
        public int getViewType() {
            // Type 1 makes the adapter create a HeaderHolder for this item.
            return 1;
        }
    }
}
