package versions.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.decoration.DividerDecoration;
import app.download.ApiClient;
import app.task.MainThread;

import com.melterio.previousVersions.VersionsActivity;

import f.k_2;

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
        throw new RuntimeException(error);
    }

    @Override
    public void onSuccess(Object result) {

        JSONArray versions = (JSONArray) result;
        if (versions.length() > 0) {
            VersionsAdapter.VersionItem[] versionItems = activity.loadVersions(activity.item.isFolder, versions);
            MainThread.run(() -> {
                activity.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                RecyclerView lv = activity.findViewById(R.id.versionsList);
                DividerDecoration divider = new DividerDecoration(activity, 1);
                divider.setDrawable(activity.getDrawable(R.drawable.divider_list));
                lv.setAdapter(new VersionsAdapter(activity, versionItems));
            });
        } else {
            // show the no versions are available message
            MainThread.run(() -> {
                k_2.a_2 builder = new k_2.a_2(activity);
                builder.b(R.string.noVersions);
                builder.a(R.string.noVersionsMsg);
                builder.b(R.string.ok, null);
                DialogInterface.OnDismissListener listener = dialog -> activity.finish();
                builder.a.t = listener;
                builder.c();
            });
        }
    }
}
