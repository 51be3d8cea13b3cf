package links;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.download.ApiClient;
import app.toast.CustomToast;

import com.melterio.publicLink.EditPublicLinkActivity;

import it.fastcloud.drive.R;

/**
 * Result of creating a public link: the created link replaces the editor's settings, the editor
 * turns to editing it, reports RESULT_OK and offers to send the link.
 */
public class SaveLinkCallback extends ApiClient.ApiCallback<PublicLinkSettings> {
    public final EditPublicLinkActivity activity;
    public final AlertDialog progressDialog;

    public SaveLinkCallback(EditPublicLinkActivity activity, Context context, AlertDialog progressDialog) {
        super(context);
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onSuccess(PublicLinkSettings link) {
        progressDialog.dismiss();
        activity.settings = link;
        // From here on the editor edits the created link: its changes are saved, and delete and
        // send show.
        activity.isNew = false;
        activity.findViewById(R.id.editButtons).setVisibility(View.VISIBLE);
        activity.invalidateOptionsMenu();
        activity.setResult(Activity.RESULT_OK);
        activity.shareLink();
    }

    @Override
    public void onError(Exception e) {
        progressDialog.dismiss();
        CustomToast.create(activity, e.getLocalizedMessage()).show();
    }
}
