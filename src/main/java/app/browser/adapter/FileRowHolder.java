package app.browser.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.FileRowItem;

import it.fastcloud.drive.R;

/**
 * Views of one file row. The callback is this holder's single thumbnail listener; binding points
 * it at the row now shown, so a late thumbnail for an earlier row is ignored.
 */
public class FileRowHolder extends RecyclerView.ViewHolder {
    public final TextView name;
    public final TextView details;
    public final ImageView icon;
    public final ImageView thumbnail;
    public final CheckBox selectBox;
    public final ImageView infoButton;
    public final View isShared;
    public final View hasLink;
    public final View availableOffline;
    public final FileRowItem.ThumbnailCallback callback = new FileRowItem.ThumbnailCallback(this);

    public FileRowHolder(View view) {
        super(view);
        name = view.findViewById(R.id.fileBrowserRowName);
        details = view.findViewById(R.id.fileBrowserRowDetails1);
        icon = view.findViewById(R.id.fileBrowserRowIcon);
        thumbnail = view.findViewById(R.id.fileBrowserRowThumbnail);
        selectBox = view.findViewById(R.id.fileBrowserRowCheckBox);
        infoButton = view.findViewById(R.id.fileBrowserRowInfo);
        isShared = view.findViewById(R.id.fileBrowserRowIsShared);
        hasLink = view.findViewById(R.id.fileBrowserRowHasLink);
        availableOffline = view.findViewById(R.id.fileBrowserAvailableOffline);
    }
}
