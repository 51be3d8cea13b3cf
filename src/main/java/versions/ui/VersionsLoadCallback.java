/*
 * Receives the list of versions for the activity's item. On error it shows the message on the main
 * thread and closes the activity. A non-empty list is converted to adapter items by the activity,
 * and the main thread then hides the spinner, adds a divider and sets the adapter. An empty list
 * shows a dialog, and closing it finishes the activity.
 */
package versions.ui;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import app.download.ApiClient;
import app.task.MainThread;
import app.toast.CustomToast;

import com.melterio.previousVersions.VersionsActivity;

import it.fastcloud.drive.R;

import org.json.JSONArray;

public class VersionsLoadCallback extends ApiClient.ApiCallback {
    public final VersionsActivity activity;

    public VersionsLoadCallback(VersionsActivity activity, Context context)
    {
        super(context);
        this.activity = activity;
    }


    @Override
    public void onError(Exception error) {
        MainThread.run(() -> {
            CustomToast.create(activity, error.getLocalizedMessage()).show();
            activity.finish();
        });
    }

    @Override
    public void onSuccess(Object result) {

        JSONArray versions = (JSONArray) result;
        if (versions.length() > 0) {
            // The conversion runs on the calling thread. Only the view changes are posted to the
            // main thread.
            VersionsAdapter.VersionItem[] versionItems = activity.loadVersions(activity.item.isFolder, versions);
            MainThread.run(() -> {
                activity.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                RecyclerView lv = activity.findViewById(R.id.versionsList);
                DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                divider.setDrawable(activity.getDrawable(R.drawable.divider_list));
                lv.addItemDecoration(divider);
                lv.setAdapter(new VersionsAdapter(activity, versionItems));
            });
        } else {
            // show the no versions are available message
            MainThread.run(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.noVersions);
                builder.setMessage(R.string.noVersionsMsg);
                builder.setNegativeButton(R.string.ok, null);
                // The dismiss listener fires for the OK button and for any other way the dialog
                // closes, so each path finishes the activity.
                builder.setOnDismissListener(dialog -> activity.finish());
                builder.show();
            });
        }
    }
}
