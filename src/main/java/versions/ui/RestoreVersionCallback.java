/*
 * Handles the result of a version restore started from the version menu. On failure it dismisses
 * the inherited dialog and shows the error text as a toast. On success it hands the returned task
 * to the activity to follow; when that task ends, it shows a success toast on the main thread and
 * finishes the activity.
 */
package versions.ui;

import android.util.Pair;

import app.download.ApiClient;
import app.task.MainThread;
import app.toast.CustomToast;
import app.toast.PasscodeBaseActivity;

import com.melterio.previousVersions.VersionsActivity;

import it.fastcloud.drive.R;

public class RestoreVersionCallback extends ApiClient.ErrorHandler {
    public final VersionsActivity activity;

    public RestoreVersionCallback(VersionMenuDialog dialog, PasscodeBaseActivity dialogContext,
                                  int progressStringResId,
                                  VersionsActivity activity) {
        super(dialogContext, progressStringResId);
        this.activity = activity;
    }

    @Override
    public void onError(Exception error) {
        dialog.dismiss();
        CustomToast.create(activity, error.getLocalizedMessage()).show();
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a pair of task id and task result; any other type fails this cast.
        Pair<String, ApiClient.TaskResult> taskToWaitFor = (Pair<String, ApiClient.TaskResult>) result;
        // This callback is passed along with the task. The completion block is posted to the main
        // thread because the toast and finish touch the UI.
        activity.followTask(taskToWaitFor.first, taskToWaitFor.second, this, () -> MainThread.run(() -> {
            CustomToast.createFromResource(activity, R.string.restoreVersionSucceeded).show();
            activity.finish();
        }));
    }

}
