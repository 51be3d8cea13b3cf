/*
 * Handles the result of restoring a previous version from FileActionMenu. On error it closes the
 * progress dialog and shows the exception's message as a toast. On success it passes the returned
 * task to the browser's followTask and posts a success toast when that task completes.
 */
package filemenu;

import android.util.Pair;

import app.toast.PasscodeBaseActivity;
import app.toast.CustomToast;

import app.task.MainThread;

import it.fastcloud.drive.R;

import app.download.ApiClient;

public class RestoreVersionCallback extends ApiClient.ErrorHandler {

    public final FileActionMenu menu;

    public RestoreVersionCallback(final FileActionMenu menu, PasscodeBaseActivity activity, int progressLabel) {
        super(activity, progressLabel);
        this.menu = menu;
    }

    @Override
    public void onError(Exception reason) {
        dialog.dismiss();
        CustomToast.create(menu.browser, reason.getLocalizedMessage()).show();
    }

    @Override
    public void onSuccess(Object result) {
        Pair<String, ApiClient.TaskResult> res = (Pair<String, ApiClient.TaskResult>)result;
        menu.browser.followTask(res.first, res.second, this, () ->
                MainThread.post(() ->
                        CustomToast.create(menu.browser, R.string.restoreVersionSucceeded).show())
        );
    }
}
