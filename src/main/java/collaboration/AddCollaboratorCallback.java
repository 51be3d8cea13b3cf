/*
 * Handles the reply to an add-collaborator request started from a CollaboratorAdapter row tap. A
 * failure shows a toast, and a success hands the picked entry and the server reply back to the
 * activity.
 */
package collaboration;

import android.content.Context;

import app.download.ApiClient;
import app.toast.CustomToast;

import org.json.JSONObject;

public class AddCollaboratorCallback extends ApiClient.ApiCallback {
    public final CollaboratorAdapter adapter;
    public final JSONObject collaborator;


    public AddCollaboratorCallback(CollaboratorAdapter adapter, Context context, JSONObject collaborator) {
        super(context);
        this.adapter = adapter;
        this.collaborator = collaborator;
    }

    @Override
    public void onError(Exception e) {
        CustomToast.create(adapter.activity, e.getLocalizedMessage()).show();
        // Clears the progress indicator that the row tap turned on, so the screen does not stay
        // busy after a failure.
        adapter.activity.showProgress(false);
    }

    @Override
    public void onSuccess(Object response)  {
        // The reply is cast to JSONObject, so any other reply type throws ClassCastException here.
        adapter.activity.addCollaborator(collaborator, (JSONObject) response);
        adapter.activity.onCollaboratorAdded();

    }
}
