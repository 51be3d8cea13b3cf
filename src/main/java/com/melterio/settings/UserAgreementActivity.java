/*
 * Shows the bundled eula.html asset in a WebView under a toolbar with an up button; any menu item
 * closes the screen.
 */
package com.melterio.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;


import it.fastcloud.drive.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import base.BaseActivity;

public class UserAgreementActivity extends BaseActivity {

    public WebView agreementView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        agreementView = findViewById(R.id.userAgreementWebView);
        setupToolbar(findViewById(R.id.toolBar));
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        // The bundled asset is read to the end as UTF-8 text, one char at a time, and closed.
        try (var inputStream = new InputStreamReader(this.getAssets().open("eula.html"), StandardCharsets.UTF_8)) {
            int c;
            StringBuilder buffer = new StringBuilder();
            while ((c = inputStream.read()) != -1) {
                buffer.append((char) c);
            }
            // A null base URL loads the page as about:blank, so relative links in the HTML do not
            // resolve to app files.
            agreementView.loadDataWithBaseURL(null, buffer.toString(), "text/html", "utf-8", null);
        } catch (IOException e) {
            // A read failure is rethrown unchecked, ending creation of the screen.
            throw new RuntimeException(e);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }
}
