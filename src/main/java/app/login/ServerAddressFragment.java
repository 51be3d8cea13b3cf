/*
 * First login step, which asks for a server address. Next is enabled while the field has any text.
 * onNext turns on the activity's loading state and requests public info for the typed address.
 * Previous is disabled here, and onPrevious closes the whole activity. The shared preferences come
 * from Preferences.instance in onCreate, so onStart depends on onCreate having run first.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melterio.login.LoginActivity;
import com.google.android.material.textfield.TextInputEditText;

import androidx.appcompat.app.AlertDialog;

import it.fastcloud.drive.R;
import storage.Preferences;

public class ServerAddressFragment extends Fragment implements LoginActivity.StepNavigator {
    public TextInputEditText serverAddressField;
    public SharedPreferences preferences;
    public LoginActivity loginActivity;
    /**
     * Set from outside before onStart. It must not be null, because onStart calls isEmpty on it.
     */
    public String managedAddress = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_address, container, false);
        serverAddressField = view.findViewById(R.id.serverAddressTxt);
        serverAddressField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // length counts every character, so a single space is enough to enable Next.
                loginActivity.setNextEnabled(serverAddressField.length() != 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        view.findViewById(R.id.loginAddressHelp).setOnClickListener(v ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
            builder.setMessage(R.string.loginAddressHelpMessage);
            // With a null listener, OK just closes the dialog.
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        });
        serverAddressField.setOnEditorActionListener((v, actionId, event) ->
        {
            ServerAddressFragment.this.onNext();
            // Returning false lets the default handling of the editor action continue.
            return false;
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails if the host is not a LoginActivity. Both the listeners and onStart use
        // this field.
        loginActivity = (LoginActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart reads preferences, so it stays null until onCreate has run.
        preferences = Preferences.instance;
    }

    @Override
    public void onStart() {
        super.onStart();
        loginActivity.setPrevEnabled(false);
        // A stored address takes priority and is only filled in. managedAddress is used only when
        // nothing is stored, and it is filled in and submitted at once. With neither, the field is
        // left as it is.
        if (preferences.contains("-----_")) {
            // setText fires the text watcher, so a non-empty stored address also enables Next.
            serverAddressField.setText(preferences.getString("-----_", ""));
        } else if (!managedAddress.isEmpty()) {
            serverAddressField.setText(managedAddress);
            // setText has already updated Next through the watcher before the address is
            // submitted.
            onNext();
        }
    }

    @Override
    public void onNext() {
        loginActivity.setLoading(true);
        // The address is passed exactly as typed, without trimming.
        loginActivity.requestPublicInfo(serverAddressField.getText().toString());
    }

    @Override
    public void onPrevious() {
        // This is the first step, so going back leaves the login activity.
        loginActivity.finish();
    }
}
