/*
 * Drives sign-in. onCreate first hands the first needed upgrade step to UpgradeActivity. Then
 * onStart, or the upgrade result, starts the flow. With a stored device UID, shared secret and
 * server address it goes straight to the file browser, via the passcode screen if policy demands
 * it, or runs a full login after a successful upgrade. Otherwise fragment steps collect a server
 * address; its public info picks SSO web login or credentials, and both activate the device, log
 * in fully, fade in a welcome view and open the browser. currentStep, upgradeInProgress and
 * upgradeSucceeded carry state across these callbacks, and request codes 19, 20, 23 and 25 route
 * results back.
 */
package com.melterio.login;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.download.ApiClient;

import app.toast.CustomToast;

import base.BaseActivity;

import com.melterio.browser.activities.FileBrowserActivity;
import com.melterio.services.OfflineAccessService;
import com.melterio.settings.passcode.PasscodeActivity;

import app.login.CredentialsFragment;
import app.login.ServerAddressFragment;

import it.fastcloud.drive.R;

import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import logging.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

import pinning.PinningConfig;

import storage.Preferences;

import app.task.MainThread;

import app.util.AppUtils;

public class LoginActivity extends BaseActivity
{
    public static final String TAG = LoginActivity.class.getSimpleName();

    public SharedPreferences preferences;
    /**
     * Managed app restrictions, read once in onCreate; the keys used are "enforcePasscode" and
     * "serverAddress".
     */
    public Bundle restrictions;
    /**
     * Fragment step shown last; Next, Previous and back go to it. It stays null until
     * showFragment, which onStart uses to avoid rebuilding the flow.
     */
    public StepNavigator currentStep;
    /**
     * Set only when the interactive layout is inflated, and null on the fast path; setLoading and
     * performFullLogin check them for null.
     */
    public View loadingView, welcomeView;
    public Button prevButton, nextButton;

    /**
     * upgradeInProgress holds off the flow and counts as authenticated while UpgradeActivity runs;
     * upgradeSucceeded sends the next flow to a full login instead of the fast path.
     */
    public boolean upgradeInProgress, upgradeSucceeded;
    /**
     * Index from the launching intent's "_" extra, passed unchanged to FileBrowserActivity under
     * the same key.
     */
    public int browserIndex;

    /**
     * An absent restriction key reads as false, so passcode is enforced only when policy sets it.
     */
    public static boolean isPasscodeEnforced(LoginActivity context)
    {
        return context.restrictions.getBoolean("enforcePasscode");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FileLogger.log(TAG, "onCreate");

        this.preferences = Preferences.instance;
        this.restrictions = ((RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();


        // Check if any upgrade needed, this block will block the whole login flow
        UpgradeActivity.UpgradeStep step = null;

        // Picks the first step, in declaration order, whose isNeeded is true; only that step's
        // name goes to UpgradeActivity.
        for (UpgradeActivity.UpgradeStep eachStep : UpgradeActivity.UpgradeStep.values())
        {
            if (eachStep.isNeeded())
            {
                step = eachStep;
                break;
            }
        }

       if (step != null)
        {
            upgradeInProgress = true;
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // The result comes back in onActivityResult under request code 25.
            startActivityForResult(new Intent(this, UpgradeActivity.class).putExtra("_", step.name()), 25);
        }
        else // else check session operations
        {
            final Intent i = getIntent();
            // Read only when no upgrade runs; with an upgrade pending browserIndex keeps 0.
            this.browserIndex = i.getIntExtra("_", 0);

            // When true the dialog only informs; its button has no action and the flow continues
            // as usual.
            final boolean passcodeSessionExpired = i.getBooleanExtra("__", false);

            // Tell the user they were signed out
            if (passcodeSessionExpired)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.passcodeSignedOutDialogHeader);
                builder.setMessage(R.string.passcodeSignedOutDialogMessage);
                builder.setPositiveButton(R.string.passcodeSignedOutDialogButton, null);
                builder.show();
            }
        }
    }

    public final void startLoginFlow()
    {
        FileLogger.log(TAG, "init");
        // onStart and onActivityResult both start the flow, in either order; once the fast path
        // has finished the activity, the browser is not started a second time.
        if (isFinishing())
            return;
        // The fast path needs device UID, shared secret and server address, the keys written by
        // loginWithCredentials and requestPublicInfo.
        final boolean hasDeviceUIDSharedKey = preferences.contains("---___") && preferences.contains("----__") && preferences.contains("-----_");

        if (hasDeviceUIDSharedKey)
        {
            // let's check the succeeded upgrades
            if (upgradeSucceeded)
            {
                // After an upgrade, user info and session are fetched and saved again through a
                // full login rather than reused from storage.
                performFullLogin();
            }
            else // let's boot up
            {
                FileLogger.log(TAG, "fast login");

                // check for passcode
                if (restrictions.getBoolean("enforcePasscode") && !preferences.getBoolean("-_____", false))
                {
                    // A successful result (code 20) runs startLoginFlow again.
                    Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
                    startActivityForResult(passcodeIntent, 20);
                }
                else
                {
                    // Offline scheduling is queued on MainThread.serial; the browser is started
                    // without waiting for it.
                    MainThread.serial.execute(this::scheduleOfflineAccess);
                    startActivity(new Intent(this, FileBrowserActivity.class).putExtra("_", browserIndex));
                    finish();
                }
            }
        }
        else
        {
            FileLogger.log(TAG, "Preparing views");
            // The layout must be set and set up before any of the views below can be found.
            setContentView(R.layout.activity_login);
            setupLayout();

            findViewById(R.id.loginRoot).setVisibility(View.VISIBLE);
            prevButton = findViewById(R.id.prevBtn);
            nextButton = findViewById(R.id.nextBtn);
            loadingView = findViewById(R.id.loading);
            welcomeView = findViewById(R.id.welcomeLayout);

            // start the initial step
            if (preferences.contains("-----_"))
            {
                // The stored address becomes ApiClient's server before any step fragment makes
                // requests.
                ApiClient.serverUrl = preferences.getString("-----_", null);
                // SSO flag saved from "hasWebSSO" by requestPublicInfo; when true the address step
                // sits behind the web login, which opens at once with result code 23.
                boolean isSSO = preferences.getBoolean("__________________", false);

                if (isSSO)
                {
                    showFragment(new ServerAddressFragment());
                    startSsoLogin(ApiClient.serverUrl);
                }
                else
                {
                    // Address known without SSO, so the flow starts at credentials.
                    showFragment(new CredentialsFragment());
                }
            }
            else
            {
                // we need to enter the url
                ServerAddressFragment fragment = new ServerAddressFragment();
                // The transaction commits asynchronously, so managedAddress is assigned below
                // before the fragment is attached.
                showFragment(fragment);

                if (restrictions.containsKey("serverAddress"))
                    fragment.managedAddress = restrictions.getString("serverAddress");
            }
        }

        // always update the sorting preferences
        MainThread.serial.execute(() ->
        {
            ApiClient.SortPreferences.ascending = preferences.getBoolean("____________", true);
            // The stored int is an ordinal into SortKey.values(); the default 0 picks the first
            // constant, 2 the third.
            ApiClient.SortPreferences.sortKey = ApiClient.SortPreferences.SortKey.values()[preferences.getInt("_____________", 0)];
            ApiClient.SortPreferences.showDeleted = preferences.getBoolean("___________", false);
        });
    }

    @Override
    public boolean isAuthenticated()
    {
        FileLogger.log(TAG, "isAuthenticated");
        // Counts as authenticated during an upgrade; onStart and onActivityResult call the super
        // version directly, so this does not bypass their checks.
        return super.isAuthenticated() || upgradeInProgress;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        FileLogger.log(TAG, "onStart");

        // After the first showFragment currentStep is non-null, so a later onStart, such as on
        // return from SsoLoginActivity, does not rebuild the steps.
        if (super.isAuthenticated() && !upgradeInProgress && currentStep == null)
            startLoginFlow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case 19:
                case 20:
                    startLoginFlow();
                    break;

                case 23: // sso login
                    // SsoLoginActivity returns the activation code under "_"; activation goes
                    // ahead with no email or password.
                    final String connectionCode = data.getStringExtra("_");
                    loginWithCredentials(null, null, connectionCode);
                    break;
            }
        }

        // The upgrade result is handled whatever the result code; a failed or cancelled upgrade
        // leaves upgradeSucceeded false, so the flow takes the normal paths.
        switch (requestCode)
        {
            case 25: // Upgrade
                upgradeInProgress = false;
                upgradeSucceeded = resultCode == Activity.RESULT_OK;
                // onStart skipped the flow while the upgrade ran; when it has already passed, the
                // flow starts here.
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && super.isAuthenticated() && currentStep == null)
                    startLoginFlow();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back steps to the previous fragment; with no step shown it goes to LoginBackHandler
        // instead.
        if (currentStep != null)
            currentStep.onPrevious();
        else
            LoginBackHandler.handleBack();
    }

    public void performFullLogin()
    {
        FileLogger.log(TAG, "full login");
        ApiClient.login(new ApiClient.TaskListener()
        {
            @Override
            public void onSuccess()
            {
                FileLogger.log(TAG, "logged in done. ");
                // Saves user info, avatar and session in that order, then schedules offline access
                // only after those saves; a JSON failure is rethrown unchecked.
                MainThread.serial.execute(() ->
                {
                    try
                    {
                        AppUtils.saveUserInfo(preferences);
                        AppUtils.saveAvatar();
                        AppUtils.saveSession(preferences);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }

                    scheduleOfflineAccess();
                });

               if (upgradeSucceeded) // refresh view, because upgrade executed
                    setContentView(R.layout.activity_login);

                // update and fill the welcome info
                TextView avatarTextView = findViewById(R.id.loginAvatar);
                ImageView avatarImageView = findViewById(R.id.loginAvatarImg);

                // Without an avatar bitmap the initials text is shown; with one, the image is
                // clipped to the view's outline.
                if (AppUtils.avatarBitmap == null)
                    avatarTextView.setText(AppUtils.getInitials());
                else
                {
                    avatarImageView.setClipToOutline(true);
                    avatarImageView.setImageBitmap(AppUtils.avatarBitmap);
                }

                ((TextView) findViewById(R.id.loginWelcomeName)).setText(AppUtils.firstName.toUpperCase());

                if (upgradeSucceeded) // fade in the freshly set layout
                {
                    final View rootView = findViewById(R.id.loginRoot);
                    // The local welcomeView hides the field, which was not set on this path.
                    final View welcomeView = findViewById(R.id.welcomeLayout);
                    welcomeView.setVisibility(View.VISIBLE);
                    welcomeView.setAlpha(1f);
                    ObjectAnimator rootAnimator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f, 1f);
                    rootAnimator.setDuration(300);
                    rootAnimator.start();
                    rootView.setVisibility(View.VISIBLE);
                    // The upgrade is done with; a later pass through the flow takes the fast path.
                    upgradeSucceeded = false;
                }
                else
                {
                    // fade the welcome view in over the loading view
                    if (welcomeView != null)
                    {
                        // Crossfade over 300 ms: the welcome view rises from 0 to 1 alpha while
                        // the loading view falls from 1 to 0.
                        welcomeView.setVisibility(View.VISIBLE);
                        ObjectAnimator welcomeAnimator = ObjectAnimator.ofFloat(welcomeView, View.ALPHA, 0.f, 1.f);
                        welcomeAnimator.setDuration(300);
                        welcomeAnimator.start();
                        ObjectAnimator loadingAnimator = ObjectAnimator.ofFloat(loadingView, View.ALPHA, 1.f, 0.f);
                        loadingAnimator.setDuration(300);
                        loadingAnimator.start();
                    }
                }

                MainThread.serial.execute(() ->
                {
                    try
                    {
                        final long time = System.currentTimeMillis();
                        requestNavigationItems();
                        // Waits out the rest of 2000 ms after requestNavigationItems. A 600 ms fetch
                        // leaves a 1400 ms delay; a fetch over 2 s leaves none.
                        long diff = 2000L - (System.currentTimeMillis() - time);

                        Runnable task = () ->
                        {
                            // Passcode policy is checked after the delay; a successful passcode
                            // (code 20) reruns startLoginFlow, which with the keys stored and
                            // upgradeSucceeded false takes the fast path.
                            if (isPasscodeEnforced(LoginActivity.this))
                            {
                                startActivityForResult(new Intent(LoginActivity.this, PasscodeActivity.class), 20);
                            }
                            else
                            {
                                final Intent i = new Intent(LoginActivity.this, FileBrowserActivity.class).putExtra("_", browserIndex);
                                startActivity(i);
                                finish();
                            }
                        };
                        // A fetch longer than 2 s gives a negative diff, clamped to 0 so the task
                        // posts at once.
                        if (diff <= 0)
                            diff = 0;
                        // Posted to the main handler, so the next screen starts on the main thread
                        // after diff ms.
                        MainThread.handler.postDelayed(task, diff);
                    }
                    catch (IOException | JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void onError(String message)
            {
                // Runs on the main thread to hide the loading view and show the server's message.
                MainThread.runOnMain(() ->
                {
                    setLoading(false);
                    CustomToast.create(LoginActivity.this, message).show();
                });
            }
        });
    }

    public final void scheduleOfflineAccess()
    {
        // Offline access runs only when its preference is on; "______" true allows any network,
        // otherwise unmetered only.
        if (preferences.getBoolean("__________", false))
        {
            boolean allowAnyNetwork = preferences.getBoolean("______", false);

            // Fixed job id 1337, so scheduling again replaces the earlier job instead of adding
            // one.
            JobInfo.Builder jobBuilder = new JobInfo.Builder(1337, new ComponentName(this, OfflineAccessService.class))
                    .setRequiredNetworkType(allowAnyNetwork ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED);
            // The interval is stored in minutes: the default 60 gives 60 × 60 × 1000 = 3,600,000
            // ms.
            jobBuilder.setPeriodic(preferences.getInt("_________", 60) * 60 * 1000);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobBuilder.build());
        }
    }

    /**
     * Contract for each login step fragment: showFragment casts every shown fragment to it, and
     * the Next and Previous buttons and back call these methods.
     */
    public interface StepNavigator
    {
        void onNext();
        void onPrevious();
    }

    public void showFragment(Fragment newFragment)
    {
        // Every fragment passed in must implement StepNavigator, or this cast throws.
        currentStep = (StepNavigator) newFragment;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fade applies to enter, exit and the matching pop animations.
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
        // The transaction is not added to the back stack; going back is handled through
        // currentStep in onBackPressed.
        transaction.replace(R.id.loginFragmentContainer, newFragment);
        transaction.commit();
    }

    public final void showCertificateError(Runnable onAccept)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(R.string.certificateErrorTitle);
        builder.setMessage(R.string.certificateErrorMessage);
        builder.setPositiveButton(R.string.certificateErrorActionText, (dialog, which) ->
        {
            // Accepting records the trust decision first, then retries the current step with
            // onNext.
            onAccept.run();
            currentStep.onNext();
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public void startSsoLogin(String url)
    {
        // url is the bare host; SsoLoginActivity builds the https address, and its result returns
        // as request code 23.
        startActivityForResult(new Intent(this, SsoLoginActivity.class).putExtra("_", url), 23);
    }

    public void loginWithCredentials(String email, String password, String activationCode)
    {
        setLoading(true);
        ApiClient.activateDevice(email, password, activationCode, new ApiClient.ApiCallback(this)
        {
            @Override
            public void onSuccess(Object t) throws JSONException
            {
                final JSONObject result = (JSONObject) t;
                // Both values are stored, completing the keys the fast path needs on later starts,
                // and set on ApiClient for the full login that follows.
                final String current = result.getString("deviceUID"), shared = result.getString("sharedSecret");
                Preferences.instance.edit()
                        .putString("---___", current)
                        .putString("----__", shared)
                        .apply();
                ApiClient.deviceUid = current;
                ApiClient.sharedSecret = shared;
                performFullLogin();
            }

            @Override
            public void onError(Exception e)
            {
                setLoading(false);
                CustomToast.create(LoginActivity.this, e.getLocalizedMessage()).show();
            }
        });
    }

    public void requestPublicInfo(String url)
    {
        FileLogger.log(TAG, "requestPublicInfo");
        ApiClient.fetchPublicInfo(url, new ApiClient.ApiCallback(this)
        {
            @Override
            public void onError(Exception e)
            {
                FileLogger.log(TAG, "publicInfo Error");
                setLoading(false);

                // An unverified peer offers to trust and pin the host; a certificate failure
                // offers to accept pins only when pinning is unconfigured, else shows a public-key
                // error; any other error toasts no-network or the message.
                if (e instanceof SSLPeerUnverifiedException)
                {
                    FileLogger.log(TAG, e.getMessage());
                    showCertificateError(() ->
                    {
                        PinningConfig.pinnedHost = url;
                        preferences.edit().putBoolean("_________________", true).apply();
                    });
                }
                else if (e instanceof SSLException && e.getCause() instanceof CertificateException)
                {
                    if (!PinningConfig.isConfigured())
                        showCertificateError(() ->
                        {
                            // The cause's message text becomes the accepted pins, kept in memory
                            // and persisted.
                            PinningConfig.acceptedPins = e.getCause().getMessage();
                            preferences.edit().putString("_________________________---", PinningConfig.acceptedPins).apply();
                        });
                    else
                        CustomToast.createFromResource(LoginActivity.this, R.string.publicKeyErrorMessage).show();
                }
                else
                    CustomToast.create(LoginActivity.this, e instanceof ApiClient.NoNetworkException ? LoginActivity.this.getString(R.string.no_internet_connection_title) : e.getLocalizedMessage()).show();
            }

            @Override
            public void onSuccess(Object t)
            {
                // optBoolean gives false when the key is missing, which leads to the credentials
                // step.
                final boolean hasWebSSO = ((JSONObject) t).optBoolean("hasWebSSO");
                // Address and SSO flag are persisted so the next startLoginFlow can skip the
                // address step.
                preferences.edit()
                        .putString("-----_", url)
                        .putBoolean("__________________", hasWebSSO)
                        .apply();
                setLoading(false);

                if (hasWebSSO)
                    startSsoLogin(url);
                else
                    showFragment(new CredentialsFragment());
            }
        });
    }

    public void setNextEnabled(boolean enabled)
    {
        if (nextButton != null)
        {
            nextButton.setEnabled(enabled);
            // Disabled buttons are dimmed to half opacity as well as made unclickable.
            nextButton.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void setPrevEnabled(boolean enabled)
    {
        if (prevButton != null)
        {
            prevButton.setEnabled(enabled);
            prevButton.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    public void setLoading(boolean loading)
    {
        // Before the login layout is inflated loadingView is null, and this does nothing.
        if (loadingView != null)
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void onNextClick(View v)
    {
        // hide keyboard if opened
        hideKeyboard(getCurrentFocus() != null ? getCurrentFocus() : v);
        // invoke the next
        currentStep.onNext();
    }

    public void onPrevClick(View v)
    {
        currentStep.onPrevious();
    }
}
