/*
 * Builds the bottom-sheet menu for one version. The base constructor inflates the layout and fills
 * the file name and icon from the activity's item. The server-version constructor adds the editor
 * and time, and hides "view files". It then builds a FileEntry from the version's URL, timestamp
 * and size, and the open-in, send-copy and restore actions act on it. Copy starts a folder picker.
 * Local-version rows use only the base constructor and hide the other actions themselves.
 */
package versions.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.download.ApiClient;
import app.model.FileEntry;
import app.preview.FileOpener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melterio.browser.activities.SelectFolderActivity;
import com.melterio.previousVersions.VersionsActivity;

import it.fastcloud.drive.R;

import org.json.JSONArray;
import org.json.JSONException;

public class VersionMenuDialog extends BottomSheetDialog {

    public VersionMenuDialog(VersionsActivity versionsActivity) {
        super(versionsActivity);
        // The content view is given only as the parent for layout parameters. With attachToRoot
        // false, the sheet is not added to the activity's own views.
        ViewGroup contentView = versionsActivity.findViewById(android.R.id.content);
        setContentView(LayoutInflater.from(versionsActivity).inflate(R.layout.bottom_menu_previous_versions, contentView, false));
        // find the values in item
        FileEntry item = versionsActivity.getItem();
        ((TextView) findViewById(R.id.versionFileName)).setText(item.name);
        ((ImageView) findViewById(R.id.versionFileIcon)).setImageResource(item.getIconResId());
    }

    /**
     * The view argument is ignored. Selecting delegates to the item, which sets the activity
     * result and finishes it.
     */
    public static void selectVersion(VersionsAdapter.LocalVersionItem item, View v) {
        item.returnSelection();
    }

    public VersionMenuDialog(VersionsActivity activity, VersionsAdapter.ServerVersionItem serverVersionItem) {
        // Chaining to the base constructor first inflates the layout, so the findViewById calls
        // below find their views.
        this(activity);
        ((TextView) findViewById(R.id.versionEditor)).setText(serverVersionItem.modifier);
        ((TextView) findViewById(R.id.versionTimeStamp)).setText(serverVersionItem.displayTime);
        findViewById(R.id.versionViewFiles).setVisibility(View.GONE);
        // The entry carries only href, last-modified time and size, taken from the version rather
        // than the current file.
        FileEntry fakeFileEntry = new FileEntry();
        fakeFileEntry.href = serverVersionItem.fullUrl;
        fakeFileEntry.setLastModified(serverVersionItem.rawTimestamp);
        fakeFileEntry.setSize(serverVersionItem.size);
        findViewById(R.id.versionOpenIn).setOnClickListener(v -> FileOpener.openInApp(activity, fakeFileEntry, false));
        findViewById(R.id.versionSendCopy).setOnClickListener(v -> FileOpener.openDefault(activity, fakeFileEntry));
        View versionRestore = findViewById(R.id.versionRestore);
        // Restore is offered only for versions the server marks restorable; otherwise the button
        // is hidden.
        if (serverVersionItem.restorable) {
            versionRestore.
                    setOnClickListener(v -> {
                        // The menu closes before the restore starts. The callback shows progress
                        // with the restoreProgress string.
                        dismiss();
                        ApiClient.restoreVersion(fakeFileEntry, activity.getPassphrase(), new RestoreVersionCallback(this, activity, R.string.restoreProgress, activity));
                    });
        } else {
            versionRestore.setVisibility(View.GONE);
        }
        findViewById(R.id.versionCopy).setOnClickListener(v -> {

            try {
                FileEntry copyItem = new FileEntry();
                copyItem.href = serverVersionItem.fullUrl;
                // The name is the text after the last '/': ".../docs/report.pdf" gives
                // "report.pdf". With no slash, lastIndexOf returns -1, the +1 makes it 0, and the
                // whole URL becomes the name.
                copyItem.name = serverVersionItem.fullUrl.substring(serverVersionItem.fullUrl.lastIndexOf('/') + 1);
                // The folder flag comes from the activity's item, because the version JSON holds
                // none.
                copyItem.isFolder = activity.getItem().isFolder;
                String fileItems = new JSONArray().put(copyItem.toJson()).toString();
                // The picker gets the copy title as "___", the value 1 as "_", and a one-element
                // JSON array of the entry as "__".
                Intent intent = new Intent(activity, SelectFolderActivity.class)
                        .putExtra("___", R.string.copy)
                        .putExtra("_", 1)
                        .putExtra("__", fileItems);
                dismiss();
                // The request code 11 lets the activity recognise the picker's result.
                activity.startActivityForResult(intent, 11);
            } catch (JSONException e) {
                // A JSON failure is rethrown unchecked, so it crashes instead of being shown to
                // the user.
                throw new RuntimeException(e);
            }
        });
    }
}
