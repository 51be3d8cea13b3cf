/*
 * Applies the loaded shares of an item to CollaboratorsFragment and appends the owner as a flagged
 * entry at the end of the shares list. It decides ownership by comparing the owner's e-mail with
 * the signed-in e-mail, then sets the permissions and the four switch states. Last, it refreshes
 * visibility, rebuilds the menu and reveals the root view hidden during loading.
 */
package collaboration;

import android.content.Context;
import android.view.View;

import app.download.ApiClient;
import app.toast.CustomToast;
import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareLoadCallback extends ApiClient.ApiCallback {
    public final CollaboratorsFragment fragment;
    public final View rootView;

    public ShareLoadCallback(CollaboratorsFragment fragment, Context context, View rootView) {
        super(context);
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    public void onError(Exception e) {
        // A failure leaves the root view hidden and menuReady false; only the progress indicator
        // is cleared.
        fragment.activity.showProgress(false);
        CustomToast.create(fragment.activity, e.getLocalizedMessage()).show();
    }

    @Override
    public void onSuccess(Object response) throws JSONException {
        fragment.activity.showProgress(false);
        fragment.menuReady = true;
        JSONArray json = ((JSONObject) response).getJSONArray("shares");

        JSONObject ownerJson = ((JSONObject) response).getJSONObject("owner");
        // The owner key is what both adapters and buildSharesJson use to tell the owner row apart.
        ownerJson.put("owner", true);
        boolean canModify = ownerJson.getString("email").equals(AppUtils.email);

        fragment.activity.setOwner(canModify);
        // JSONArray.put returns the same array, so the owner becomes its last row.
        fragment.sharedWithAdapter.shares = json.put(ownerJson);
        fragment.sharedWithAdapter.notifyDataSetChanged();
        fragment.sharedWithAdapter.setCanModify(canModify);
        fragment.sharedWithAdapter.ownerUid = ownerJson.getInt("uid");

        fragment.canModifyTeamProject = ((JSONObject) response).getBoolean("canModifyTeamProject");
        fragment.allowReshareVisible = ((JSONObject) response).getBoolean("showAllowReshare");
        fragment.canModifyShouldSync =  ((JSONObject) response).getBoolean("canModifyShouldSync");
        fragment.canModifySyncWinNtAcl =  ((JSONObject) response).getBoolean("canModifySyncWinNtAcl");

        // setChecked here does not call setChanged, so loading the values does not mark the screen
        // changed.
        fragment.teamProjectSwitch.setChecked(((JSONObject) response).getBoolean("teamProject"));
        fragment.allowReshareSwitch.setChecked(((JSONObject) response).getBoolean("allowReshare"));
        fragment.syncSwitch.setChecked(((JSONObject) response).getBoolean("shouldSync"));
        fragment.winAclSwitch.setChecked(((JSONObject) response).getBoolean("enableSyncWinNtExtendedAttributes"));
        fragment.updateVisibility();
        // Invalidating the menu reruns onCreateOptionsMenu, now with menuReady true.
        fragment.activity.invalidateOptionsMenu();
        rootView.setVisibility(View.VISIBLE);
    }
}
