/*
 * Finishes a leave-shared-items request: on success it removes the entries from the offline cache,
 * closes the progress dialog and runs onDone, which must not be null; on error it closes the
 * dialog and toasts the exception's localized message.
 */
package app.toast;

import android.content.Context;

import app.download.ApiClient;
import app.model.FileEntry;
import app.offline.OfflineCache;

import androidx.appcompat.app.AlertDialog;

public class LeaveItemsCallback extends ApiClient.ApiCallback {

	private final PasscodeBaseActivity owner;
	private final AlertDialog progressDialog;
	private final Runnable onDone;
	private final FileEntry[] entries;

	public LeaveItemsCallback(PasscodeBaseActivity _owner, Context context, FileEntry[] _entries, AlertDialog _progressDialog, Runnable _onDone) {
		super(context);
		owner = _owner;
		entries = _entries;
		progressDialog = _progressDialog;
		onDone = _onDone;
	}


	@Override
	public void onSuccess(Object object) {
		OfflineCache.removeOffline(entries);
		progressDialog.dismiss();
		onDone.run();
	}


	@Override
	public void onError(Exception exc) {
		progressDialog.dismiss();
		CustomToast.create(owner, exc.getLocalizedMessage()).show();
	}
}
