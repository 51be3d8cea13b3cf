/*
 * Base for the app's activities, combining passcode gating, network tracking and shared dialogs.
 * The static flags passcodeTimerActive and passcodeTimerRunning are shared by all instances and
 * the timer thread. onStart stops any running timer and, if isAuthenticated fails, opens
 * PasscodeActivity with request 19; results 2 or 3 make onActivityResult wipe data through
 * clearAppData and restart at LoginActivity. onCreate registers a network callback that onDestroy
 * removes, and changes reach subclasses through onConnectionChanged on the main thread. Delete and
 * leave confirmations hand off to ApiClient with DeleteItemsCallback or LeaveItemsCallback, and
 * followTask tracks the server task behind a progress dialog.
 */
package app.toast;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.download.ApiClient;
import app.filecache.ByteCache;
import app.filecache.FolderCache;
import app.filecache.ThumbnailCache;
import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.offline.OfflineCache;
import app.offline.UploadQueue;
import app.task.MainThread;

import com.melterio.login.LoginActivity;
import com.melterio.settings.passcode.PasscodeActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import it.fastcloud.drive.R;

import logging.FileLogger;

import app.util.AppUtils;

import storage.Preferences;
import storage.StorageArea;

import java.io.IOException;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PasscodeBaseActivity extends AppCompatActivity {

	public static final String TAG = PasscodeBaseActivity.class.getSimpleName();
	/**
	 * Set while the user counts as authenticated without a new prompt; volatile because the timer
	 * thread clears it while the main thread reads it.
	 */
	public static volatile boolean passcodeTimerActive = false;
	/**
	 * Last connectivity value reported to onConnectionChanged; written on the main thread.
	 */
	public boolean connected;

	/**
	 * Cleared by onStart to stop a running timer thread, and set again before a new timer starts.
	 */
	public static volatile boolean passcodeTimerRunning = true;
	public ConnectivityManager connectivityManager;
	public ConnectivityManager.NetworkCallback networkCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before API 23 the status and navigation bars get a fixed dark grey.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			int color = Color.parseColor("#ff212121");
			getWindow().setStatusBarColor(color);
			getWindow().setNavigationBarColor(color);
		}

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The initial state is read synchronously so ApiClient.online is set before any callback
		// arrives.
		connected = checkNetworkConnected();
		ApiClient.online = connected;

		NetworkRequest.Builder builder = new NetworkRequest.Builder();
		// Built with no extra criteria; both callbacks recompute the state from the active network
		// rather than using the network they receive.
		NetworkRequest networkRequest = builder.build();
		connectivityManager.registerNetworkCallback(networkRequest,
				networkCallback = new ConnectivityManager.NetworkCallback() {

					@Override
					public void onAvailable(Network network) {
						onNetworkChanged();
					}

					@Override
					public void onLost(Network network) {
						onNetworkChanged();
					}

				});
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// 24 is the request code passed by requestStoragePermission. Only the first result is
		// checked because only one permission is requested; an interrupted request delivers none
		// and counts as cancelled.
		if (requestCode == 24) {
			// A denial shows the rationale, where OK asks again; any dismissal, including after
			// either button, finishes the activity.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.storagePermissionNoPermission);
				dialogBuilder.setMessage(R.string.storagePermissionRationale);
				dialogBuilder.setPositiveButton(R.string.ok,
						(dialog, which) -> requestStoragePermission());
				dialogBuilder.setNeutralButton(R.string.cancel, null);
				dialogBuilder.setOnDismissListener(dialog -> finish());
				dialogBuilder.show();
			}
		}
	}


	/**
	 * From API 23 only Wi-Fi or cellular transports count, so an active network with only Ethernet
	 * reports false; earlier versions accept any connected NetworkInfo.
	 */
	public final boolean checkNetworkConnected() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network network = connectivityManager.getActiveNetwork();
			NetworkCapabilities networkCapabilities = connectivityManager
					.getNetworkCapabilities(network);
			return networkCapabilities != null &&
					(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
					networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
		}
		else {
			return connectivityManager.getActiveNetworkInfo() != null &&
					connectivityManager.getActiveNetworkInfo().isConnected();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// PasscodeActivity is exempt so it never launches itself.
		if (!(this instanceof PasscodeActivity)) {
			// Stops a background timer started by onTrimMemory, so returning before its run ends
			// keeps passcodeTimerActive set.
			passcodeTimerRunning = false;
			if (!isAuthenticated()) {
				// Request code 19 routes the result to onActivityResult.
				startActivityForResult(new Intent(this, PasscodeActivity.class), 19);
			}
		}
	}


	/**
	 * Called on the connectivity callback thread: ApiClient.online updates at once, while the
	 * connected field and onConnectionChanged change only on the main thread. The check against
	 * getConnected skips posting when nothing changed.
	 */
	public final void onNetworkChanged() {
		boolean newIsConnected = checkNetworkConnected();
		ApiClient.online = newIsConnected;
		if (newIsConnected != getConnected()) {
			MainThread.post(() -> {
				// An earlier posted task may already have reported this value.
				if (newIsConnected == connected)
					return;
				FileLogger.log(PasscodeBaseActivity.TAG,
						newIsConnected? "connected" : "disconnected");
				connected = newIsConnected;
				onConnectionChanged(newIsConnected);
			});
		}
	}


	public final boolean getConnected() {
		return connected;
	}


	/**
	 * resolveThemeColor yields the colour resource the attribute points to, and getColor turns it
	 * into the value painted on the window root.
	 */
	public void applyThemeBackground() {
		View rootView = findViewById(android.R.id.content).getRootView();
		int value = ContextCompat.getColor(this, resolveThemeColor(R.attr.colorPrimary));
		rootView.setBackgroundColor(value);
	}


	/**
	 * Logs out locally: resets static session fields and memory caches, clears all preferences
	 * except three values carried across, cancels scheduled job 1337, and deletes the cache and
	 * files directories and two AndroidKeyStore entries. It then writes the kept values back;
	 * keystore failures surface as RuntimeException.
	 */
	@SuppressLint("ApplySharedPref")
	public void clearAppData() {
		FileListFragment.resetSharedPool();
		AppUtils.maxInvitationValidity = 0;
		AppUtils.timeOffset = 0;
		AppUtils.usersHref = null;
		AppUtils.sharedWithMeHref = null;
		AppUtils.userRef = null;
		AppUtils.showSharedByMe = false;
		AppUtils.email = null;
		AppUtils.displayName = null;
		AppUtils.lastName = null;
		AppUtils.firstName = null;
		AppUtils.calculatedQuota = 0;
		AppUtils.foldersSize = 0;
		AppUtils.avatarBitmap = null;
		ByteCache.lruOrder.clear();
		ByteCache.entries.clear();
		ThumbnailCache.bitmaps.clear();
		SharedPreferences prefs = Preferences.instance;
		// Kept values are read before the clear; the theme falls back to the same default
		// DriveApplication uses.
		String savedEmail = prefs.getString("-----_", null);
		String savedTheme =
				prefs.getString("____________________",
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.P? "system" : "light");
		boolean desktopLogin = prefs.getBoolean("__________________", false);
		// apply updates the in-memory preferences at once, so the editor below starts from an
		// empty map and its writes are what remain.
		prefs.edit().clear().apply();
		((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE))
				.cancel(1337);
		OfflineCache.entries.clear();
		UploadQueue.entries.clear();
		UploadQueue.uploading.clear();
		UploadQueue.recent.clear();
		StorageArea.cache.delete(StorageArea.cache.directory);
		StorageArea.files.delete(StorageArea.files.directory);
		FolderCache.folders.clear();
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.deleteEntry("__");
			keyStore.deleteEntry("___");
		}
		catch(Exception exc) {
			throw new RuntimeException(exc);
		}

		SharedPreferences.Editor editor = prefs.edit();
		// The first and third kept values are written back only if they were present or true; the
		// theme is always written.
		if (savedEmail != null) {
			editor.putString("-----_", savedEmail);
		}
		if (desktopLogin) {
			editor.putBoolean("__________________", true);
		}

		RestrictionsManager restrictionsManager =
								(RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
		// The managed passcode length is reapplied as at startup: 6 is stored as 6, 20 is capped
		// to 12, and 4 or less stores nothing.
		int passcodeLength = appRestrictions.getInt("passcodeLength", 4);
		if (passcodeLength > 4) {
			int valueToSave = Math.min(passcodeLength, 12);
			editor.putInt("___________________________-", valueToSave);
		}
		editor.putString("____________________", savedTheme).apply();
	}


	/**
	 * Reloads the three ApiClient credentials from preferences. Returns true when any of them is
	 * missing, after showing a dialog whose dismissal finishes the activity; false means all three
	 * are present.
	 */
	public boolean checkLoggedIn() {
		ApiClient.storedHost = Preferences.instance.getString("-----_", null);
		ApiClient.storedSharedSecret = Preferences.instance.getString("----__", null);
		ApiClient.storedDeviceUid = Preferences.instance.getString("---___", null);

		if ((ApiClient.storedHost == null) || (ApiClient.storedSharedSecret == null) || (ApiClient.storedDeviceUid == null)) {
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.notLoggedIn);
			dialogBuilder.setMessage(R.string.pleaseLoginMsg);
			dialogBuilder.setOnDismissListener(dialog -> finish());
			dialogBuilder.setPositiveButton(R.string.ok, null);
			dialogBuilder.show();
			return true;
		}
		return false;
	}


	public void requestNavigationItems() throws IOException, JSONException {
		FileLogger.log(PasscodeBaseActivity.TAG, "requestNavigationItems");
		// The three stored navigation items are removed before fetching, so a failed fetch leaves
		// none behind.
		Preferences.instance.edit()
				.remove("_______________________").remove("______________________").remove("_________________________")
				.apply();

		JSONObject nav = ApiClient.fetchNavigationItems();
		// Hrefs are reset to null so a scope absent from the response leaves no stale value.
		AppUtils.usersHref = null;
		AppUtils.sharedWithMeHref = null;

		SharedPreferences.Editor editor = Preferences.instance.edit();
		JSONArray items = nav.getJSONArray("items");
		for (int i = 0; i < items.length(); ++i) {
			JSONObject item = items.getJSONObject(i);
			String scope = item.getString("scope");
			// Items with other scopes are ignored; a missing items or scope key throws
			// JSONException to the caller.
			switch (scope) {
				case "Personal":
					editor.putString("_________________________", item.toString());
					item.optString("href", null);
					break;
				case "SharedContainer":
					editor.putString("_______________________", item.toString());
					AppUtils.sharedWithMeHref = item.optString("href", null);
					break;
				case "UsersContainer":
					editor.putString("______________________", item.toString());
					AppUtils.usersHref = item.optString("href", null);
					break;
			}
		}
		editor.apply();
	}


	public void confirmDelete(FileEntry[] entries, String passphrase, Runnable onStart, Runnable onDone) {
		// entries must not be empty: with zero entries the single-item branch reads entries[0] and
		// throws.
		int len = entries.length;
		String msg = len > 1? getString(R.string.confirmMultiDeleteMsg, len + "")
			: getString(R.string.confirmDeleteMsg, entries[0].name);
		AlertDialog.Builder
			dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		// DeleteItemsCallback runs onStart once the request succeeds, then posts onDone after the
		// server task completes.
		dialogBuilder.setNeutralButton(R.string.delete, (dialog, which) -> ApiClient.deleteItems(entries, passphrase, new DeleteItemsCallback(this, this, R.string.deleteProgress, onStart, entries, onDone)));
		dialogBuilder.show();
	}


	public void confirmLeave(FileEntry[] entries, Runnable onDone) {
		String title, msg;
		if (entries.length == 1) {
			title = getString(R.string.leaveSharedItemTitle, entries[0].name);
			msg = getString(R.string.leaveSharedItemMessage,
				getString(entries[0].isFolder ? R.string.folder : R.string.file));
		}
		else {
			// Zero entries also land here, with a count of 0.
			title = getString(R.string.leaveMultipleSharedItemTitle, entries.length);
			msg = getString(R.string.leaveSharedMultipleItemsMessage);
		}
		AlertDialog.Builder
			dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setNeutralButton(R.string.leaveButton, (dialog, which) -> {
			ProgressBar progressBar = new ProgressBar(this);
			int padding = this.getResources().getDimensionPixelSize(R.dimen.sideMargin);
			progressBar.setPaddingRelative(padding, padding, padding, padding);
			AlertDialog.Builder progressBuilder = new AlertDialog.Builder(this);
			progressBuilder.setTitle(R.string.savingProgress);
			progressBuilder.setView(progressBar);
			// The progress dialog cannot be cancelled; LeaveItemsCallback dismisses it on success
			// or error.
			progressBuilder.setCancelable(false);
			AlertDialog progressDialog = progressBuilder.show();
			ApiClient.leaveItems(entries, new LeaveItemsCallback(this, this, entries, progressDialog, onDone));
		});
		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.show();
	}


	/**
	 * Returns the builder without showing it; the caller builds and shows the dialog. The progress
	 * bar is the dialog's content.
	 */
	public AlertDialog.Builder createProgressDialog(ProgressBar progressBar) {
		int padding = this.getResources().getDimensionPixelSize(R.dimen.sideMargin);
		progressBar.setPadding(padding, padding, padding, padding);
		progressBar.setIndeterminate(true);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(progressBar);
		dialogBuilder.setCancelable(false);
		return dialogBuilder;
	}


	/**
	 * Hook for subclasses, called on the main thread only when the value differs from the last one
	 * reported.
	 */
	public void onConnectionChanged(boolean _connected) {
	}


	/**
	 * Returns the resource id the theme attribute resolves to after following references, not the
	 * colour value itself.
	 */
	public int resolveThemeColor(int colorId) {
		TypedValue value = new TypedValue();
		Resources.Theme theme = this.getTheme();
		theme.resolveAttribute(colorId, value, true);
		return value.resourceId;
	}


	public void askPassphrase(String title, final PassphraseListener listener) {
		final TextInputLayout textInputLayout = new TextInputLayout(this);
		TextInputEditText passphrase = new TextInputEditText(this);
		String hint = getString(R.string.passphraseRequiredText, title);
		passphrase.setHint(hint);
		passphrase.setInputType(InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// oneDp times 16 gives a 16dp side inset.
		int padding = this.getResources().getDimensionPixelSize(R.dimen.oneDp) * 16;
		textInputLayout.setPaddingRelative(padding, 0, padding, 0);
		textInputLayout.addView(passphrase);
		textInputLayout.setPasswordVisibilityToggleEnabled(true);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.passphrase);
		dialogBuilder.setView(textInputLayout);
		dialogBuilder.setPositiveButton(R.string.ok,
				(dialog, which) -> listener.onSubmit(passphrase.getText().toString()));
		// Closing the dialog with back or by touching outside calls neither listener method.
		dialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> listener.onCancel());
		dialogBuilder.show();
	}


	// After about a minute without an activity starting, the passcode is required again
	public static void runPasscodeTimer() {
		// 120 checks half a second apart; an interrupt or a cleared passcodeTimerRunning ends the
		// loop early and leaves passcodeTimerActive unchanged.
		for (int i = 0; i < 240 / 2; ++i) {
			try {
				Thread.sleep(500);
			}
			catch(InterruptedException exc) {
				return;
			}
			if (!passcodeTimerRunning) {
				FileLogger.log(TAG, "passcode timer stopped");
				return;
			}
		}
		FileLogger.log(TAG, "timer done. passcode is required");
		// Only a full run clears the flag, so the next onStart asks for the passcode if the stored
		// flag requires one.
		passcodeTimerActive = false;
	}


	public void followTask(String sessionKey, ApiClient.TaskResult taskResult, ApiClient.ErrorHandler errorHandler, Runnable onComplete) {
		FileLogger.log(PasscodeBaseActivity.TAG, "followTask");
		// A one-element array lets the task callbacks change a flag that the dismiss listener
		// reads.
		final boolean[] performRunnable = new boolean[] { true };
		// Every dismissal of the handler's dialog runs onComplete on MainThread.serial unless
		// onError cleared the flag first; this listener replaces any earlier one on the dialog.
		errorHandler.dialog.setOnDismissListener(dialog -> {
			if (performRunnable[0]) {
				MainThread.serial.execute(onComplete);
			}
		});
		ApiClient.trackTask(sessionKey, new ApiClient.FollowTaskListener() {
			public void onComplete() {
				errorHandler.dialog.dismiss();
			}
			public void onProgress(int progress) {
				// Values up to 10 keep the bar indeterminate; for example, 35 switches it to a
				// determinate bar at 35.
				if (progress > 10) {
					errorHandler.progressBar.setIndeterminate(false);
					errorHandler.progressBar.setProgress(progress);
				}
			}
			public void onError(String errMsg) {
				// Cleared before dismiss, since dismissing triggers the listener that would
				// otherwise run onComplete.
				performRunnable[0] = false;
				CustomToast.create(PasscodeBaseActivity.this, errMsg).show();
				errorHandler.dialog.dismiss();
			}
		});
	}


	/**
	 * True while passcodeTimerActive is set. Otherwise true unless the stored passcode flag is
	 * true, so a missing flag asks for no passcode.
	 */
	public boolean isAuthenticated() {
		boolean authenticated;
		if (passcodeTimerActive) {
			authenticated = true;
		}
		else {
			authenticated = !Preferences.instance.getBoolean("-_____", false);
		}
		return authenticated;
	}


	/**
	 * Static state: the value applies to every activity and to the timer thread.
	 */
	public final void setPasscodeTimerActive(boolean _value) {
		passcodeTimerActive = _value;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 19 is this screen's own prompt; 20 is the prompt LoginActivity starts itself.
		if (requestCode == 19 || requestCode == 20) {
			// Results 2 and 3 wipe all local data and restart at LoginActivity in a fresh task,
			// and 2 also adds a boolean extra; other results leave everything as it is.
			if ((resultCode == 2) || (resultCode == 3)) {
				clearAppData();
				Intent intent = new Intent(this, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				if (resultCode == 2) {
					intent.putExtra("__", true);
				}
				startActivity(intent);
				finish();
			}
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each instance registered its own callback in onCreate and must remove it here.
		connectivityManager.unregisterNetworkCallback(networkCallback);
	}


	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * onSubmit gets the entered text, possibly empty; onCancel is called only from the Cancel
	 * button.
	 */
	public interface PassphraseListener {
		void onSubmit(String passphrase);
		void onCancel();
	}


	public void requestStoragePermission() {
		// Requests only from API 23, and only when read access is not yet granted; request code 24
		// matches onRequestPermissionsResult.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
				(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE }, 24);
		}
	}
}
