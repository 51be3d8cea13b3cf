/*
 * Base screen for browsing files. It holds the current BrowserMode, which builds the menu, handles
 * item and menu clicks, and holds the FileListFragment shown in R.id.fileListContainer.
 * showController binds a mode to a new fragment and swaps that fragment in. getFileList,
 * createFolder and followTask then refresh the list through that mode. Name input goes through
 * showTextInputDialog, and getNameError both shows the error and decides whether the OK button and
 * the keyboard action go through. Subclasses supply refreshContent.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.browser.nav.BrowserMode;
import app.download.ApiClient;
import app.filelist.FileListFragment;
import app.model.FileEntry;
import app.task.MainThread;
import app.toast.CustomToast;

import com.google.android.material.textfield.TextInputLayout;

import logging.FileLogger;

import it.fastcloud.drive.R;

import base.BaseActivity;

public abstract class BaseFileActivity extends BaseActivity {
	/**
	 * Null until showController or setController runs. getFileList, the menu callbacks and
	 * createFolder's success path all dereference it.
	 */
	public BrowserMode controller;

	public BrowserMode getController() {
		return controller;
	}

	public void showController(BrowserMode mode, boolean animate) {
		// Stored before the transaction because commit runs later, so the mode is already current
		// when anything calls getFileList.
		this.controller = mode;

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// add to the back stack without a name
		fragmentTransaction.addToBackStack(null);

		if (animate) {
			// The same fade pair covers enter, exit and both pop animations, so going back fades
			// as well.
			fragmentTransaction.setCustomAnimations(R.animator.fade_in, R.animator.fade_out, R.animator.fade_in, R.animator.fade_out);
		}

		FileListFragment fileListFragment = new FileListFragment();
		FileLogger.log(FileListFragment.TAG, "setBehavior");
		// The mode is bound to the new fragment before commit, so getFileList() refers to this
		// fragment from now on.
		fileListFragment.mode = mode;
		fileListFragment.mode.setPresenter(fileListFragment);

		fragmentTransaction.replace(R.id.fileListContainer, fileListFragment);
		fragmentTransaction.commit();
	}

	public abstract void refreshContent();

	/**
	 * Returns the fragment that showController handed to the mode through setPresenter.
	 */
	public FileListFragment getFileList() {
		return controller.getPresenter();
	}

	public void reload() {
		restart();
	}

	public void goBackDefault() {
		super.onBackPressed();
	}

	public void setController(BrowserMode controller) {
		this.controller = controller;
	}

	/**
	 * Lets the outgoing mode drop its listeners before a starting list sets its own mode.
	 */
	public void resetController() {
		if (controller != null) {
			controller.clearRefreshCallbacks();
		}
	}

	/**
	 * Pull to refresh calls this first. This screen has no session data to refresh.
	 */
	public void refreshSession() {
	}

	public void setToolbarTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	public void showNewFolderDialog(final String folderPath) {
		showTextInputDialog(R.string.newFolderDialog, R.string.newFolderHint, new NameInputCallback() {
			@Override
			public void onConfirm(EditText editText) {
				createFolder(folderPath, editText.getText().toString());
			}

			@Override
			public void onShown(TextInputLayout inputLayout, EditText editText) {
				// Fills in the default name and selects all of it, so typing replaces it. The
				// watcher is already attached, so this text is checked straight away.
				editText.setText(R.string.newFolderDefaultName);
				editText.setSelection(0, editText.length());
			}
		});
	}

	public final void createFolder(final String parentPath, final String name) {
		// Shows a horizontal progress bar in a dialog. Both the success and the error callbacks
		// dismiss it.
		ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		AlertDialog.Builder builder = createProgressDialog(progressBar);
		builder.setTitle(R.string.newFolderDialog);
		final AlertDialog dialog = builder.show();

		ApiClient.createFolder(parentPath, name, new ApiClient.ApiCallback<ApiClient.Request>(this) {
			@Override
			public void onSuccess(ApiClient.Request request) {
				// Refreshes the current list, then opens the new folder through the mode as if its
				// item had been clicked, with no view and position -1.
				getFileList().refresh();
				dialog.dismiss();

				FileEntry fileEntry = new FileEntry();
				fileEntry.isFolder = true;
				// The URL-encoded name is appended to the parent path, while name keeps the raw
				// text. For example, parent "/p" and name "a b" give href "/p/a%20b".
				fileEntry.href = parentPath + "/" + Uri.encode(name);
				fileEntry.setScope("Personal");
				fileEntry.name = name;

				controller.onItemClick(fileEntry, null, -1);
			}

			@Override
			public void onError(Exception exception) {
				dialog.dismiss();
				CustomToast.create(BaseFileActivity.this, exception.getLocalizedMessage()).show();
			}
		});
	}

	public final String getNameError(String text) {
		// Returns null for an acceptable name and otherwise the message to show. Input made only
		// of whitespace is empty after the trim.
		String trimmed = text.trim();
		if (trimmed.length() == 0) {
			return getString(R.string.emptyFileName);
		}

		// matches() must cover the whole string, so (.*) on each side lets one of \ * < > / : | "
		// ? appear anywhere. For example, "a:b" is rejected and "a.b" passes.
		if (trimmed.matches("(.*)[\\\\*<>/:|\"\\?](.*)")) {
			return getString(R.string.illegalName);
		}

		return null;
	}

	public void showTextInputDialog(int titleId, int hintId, final NameInputCallback callback) {
		final TextInputLayout inputLayout = new TextInputLayout(this);
		final int sideMargin = getResources().getDimensionPixelSize(R.dimen.sideMargin);
		// Horizontal padding is twice the side margin, and there is no bottom padding.
		inputLayout.setPaddingRelative(2 * sideMargin, sideMargin, 2 * sideMargin, 0);

		final EditText editText = new EditText(this);
		editText.setId(R.id.alertTxt);
		editText.setMaxLines(1);
		editText.setHorizontallyScrolling(true);
		editText.setHint(hintId);
		editText.setFocusable(true);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputLayout.addView(editText);
		inputLayout.setErrorEnabled(true);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setView(inputLayout);
		// OK passes the field to the callback without checking the name again. Only the text
		// watcher below disables the button.
		builder.setPositiveButton(R.string.ok, (dialog, which) -> callback.onConfirm(editText));
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.show();

		editText.addTextChangedListener(new TextWatcher() {
			// The positive button is looked up once, when the watcher is created after
			// builder.show().
			public Button btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String error = getNameError(s.toString());
				inputLayout.setError(error);
				// Colour and enabled state follow the same check: accent colour and enabled when
				// the name is valid, secondary text colour and disabled otherwise.
				btnOk.setTextColor(ContextCompat.getColor(BaseFileActivity.this,
					error == null ? R.color.accentColor : R.color.textSecondaryColor));
				btnOk.setEnabled(error == null);
			}
		});

		editText.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} else {
				imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		});

		editText.setOnEditorActionListener((v, actionId, event) -> {
			// The keyboard action checks the name again. Returning true on an error consumes the
			// action, so the dialog stays open. A valid name dismisses the dialog before onConfirm
			// runs.
			String error = getNameError(editText.getText().toString());
			if (error != null) {
				return true;
			}

			dialog.dismiss();

			callback.onConfirm(editText);

			return false;
		});

		// Runs after the watcher is attached, so any text the callback sets is validated.
		callback.onShown(inputLayout, editText);

		Runnable showKeyboard = editText::requestFocus;
		// Focus is requested after 100 ms. Gaining focus triggers the listener above, which shows
		// the soft keyboard.
		MainThread.handler.postDelayed(showKeyboard, 100L);
	}

	@Override
	public void followTask(String sessionKey, ApiClient.TaskResult taskResult, ApiClient.ErrorHandler errorHandler, Runnable onFinish) {
		// Wraps onFinish so the file list refreshes after it, with the refresh posted to the main
		// thread.
		super.followTask(sessionKey, taskResult, errorHandler, () -> {
			onFinish.run();
			MainThread.post(() -> getFileList().refresh());
		});
	}

	@Override
	public void onConnectionChanged(boolean goingOnline) {
		// Passes the current mode to setController again, which in this class only stores it.
		setController(controller);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets FileListFragment's shared pool on each creation of the activity, after the
		// parent's onCreate.
		FileListFragment.resetSharedPool();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu comes from the current mode, so controller must already be set.
		return controller.addMenuItems(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		controller.onMenuItemClick(item);
		// Every item is reported as handled, whatever the mode does with it.
		return true;
	}

	public interface NameInputCallback {
		/**
		 * onShown runs once, after the dialog is shown and the watcher is attached. onConfirm can
		 * come from the OK button or from the keyboard action.
		 */
		void onConfirm(EditText editText);
		void onShown(TextInputLayout inputLayout, EditText editText);
	}
}
