package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.toast.PasscodeBaseActivity;

/**
 * The screens' base activity: PasscodeBaseActivity plus the toolbar, session and control helpers
 * the screens share.
 */
public abstract class BaseActivity extends PasscodeBaseActivity {

	/**
	 * Logged in means online with the stored session, so the server can be reached.
	 */
	public boolean isLoggedIn() {
		return getConnected();
	}

	public void setupToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	public ActionBar getActionBarCompat() {
		return getSupportActionBar();
	}

	/**
	 * Hook for a screen's own set-up around setContentView; the base screen needs none.
	 */
	public void setupActivity() {
	}

	/**
	 * Hook for a screen's own set-up of its inflated layout; the base screen needs none.
	 */
	public void setupLayout() {
	}

	public void restart() {
		recreate();
	}

	/**
	 * Hook for work deferred from onActivityResult; it runs once fragment transactions are allowed
	 * again.
	 */
	public void runPendingAction() {
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		runPendingAction();
	}

	/**
	 * The screen's controls work only while connected.
	 */
	public boolean areControlsEnabled() {
		return getConnected();
	}

	/**
	 * Hook for subclasses with controls that need the connection.
	 */
	public void setControlsEnabled(boolean enabled) {
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		setControlsEnabled(connected);
	}

	/**
	 * Hook called after the default night mode changed for this screen.
	 */
	public void applyNightMode(int mode) {
	}

	@Override
	protected void onNightModeChanged(int mode) {
		super.onNightModeChanged(mode);
		applyNightMode(mode);
	}
}
