/*
 * Login step that asks for a username and password. Next is enabled only while both trimmed fields
 * are non-empty. onNext hands the credentials to the hosting LoginActivity, and onPrevious goes
 * back to the server address step. The activity field is set in onAttach, and every later callback
 * and listener relies on it.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.melterio.login.ForgotPasswordActivity;
import com.melterio.login.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;

import it.fastcloud.drive.R;

public class CredentialsFragment extends Fragment implements LoginActivity.StepNavigator {
    public EditText usernameField;
    public EditText passwordField;
    public TextInputLayout passwordLayout;
    public LoginActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credentials, container, false);
        passwordLayout = view.findViewById(R.id.loginPasswordLayout);
        usernameField = view.findViewById(R.id.usernameTxt);
        passwordField = view.findViewById(R.id.passwordTxt);

        // Next starts disabled and stays that way until the text watcher sees both fields filled.
        activity.setNextEnabled(false);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves both fields, so both are read again on any change. Text made
                // only of spaces trims to empty and keeps Next disabled.
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();
                activity.setNextEnabled(!username.isEmpty() && !password.isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        usernameField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        // The keyboard's action key submits the step. Returning false lets the default handling of
        // the action go on as well.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            CredentialsFragment.this.onNext();
            return false;
        });
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // Turning the visibility toggle off and back on resets it each time the password
                // field loses focus.
                passwordLayout.setPasswordVisibilityToggleEnabled(false);
                passwordLayout.setPasswordVisibilityToggleEnabled(true);
            }
        });

        view.findViewById(R.id.forgotPassBtn).setOnClickListener(v -> activity.startActivity(new Intent(activity, ForgotPasswordActivity.class)));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so activity is set before it is used there. The cast
        // fails if the host is not a LoginActivity.
        activity = (LoginActivity) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setPrevEnabled(true);
        // The password is cleared every time the step starts, including when the user comes back
        // to it.
        passwordField.setText(null);
    }

    @Override
    public void onNext() {
        String username = usernameField.getText().toString().trim();
        // Only the username is trimmed; the password is sent exactly as typed.
        String password = passwordField.getText().toString();
        passwordLayout.setPasswordVisibilityToggleEnabled(false);
        passwordLayout.setPasswordVisibilityToggleEnabled(true);
        activity.loginWithCredentials(username, password, null);

        // Focus is cleared after the credentials are submitted.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
    }

    @Override
    public void onPrevious() {
        activity.showFragment(new ServerAddressFragment());
    }
}
