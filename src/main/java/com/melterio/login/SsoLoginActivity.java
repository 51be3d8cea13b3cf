/*
 * Runs web single sign-on in a WebView. Each start makes a random 8-letter token and opens the
 * server's activate page with it as the scheme. Navigations are then checked: a URL beginning with
 * the token and carrying "?ActivationCode=" returns the code to the caller under "_" with
 * RESULT_OK and finishes the activity. Any other URL loads normally, with a spinner shown until a
 * page finishes.
 */
package com.melterio.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import base.BaseActivity;

import it.fastcloud.drive.R;

import java.security.SecureRandom;

public class SsoLoginActivity extends BaseActivity
{
    public ProgressBar loadingBar;
    public WebView webView;
    /**
     * Regenerated on every onStart; navigations are matched against the latest value.
     */
    public String activationToken;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        setupLayout();

        webView = findViewById(R.id.webView);
        loadingBar = findViewById(R.id.webLoginProgress);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            public final boolean handleActivationUrl(String url)
            {
                // activation token check
                if (url.startsWith(activationToken))
                {
                    final String[] params = url.split("\\?ActivationCode=");

                    String activationCode = null;

                    // Without the marker there is no code; the method returns false and the URL is
                    // left to the WebView.
                    if (params.length >= 2)
                        activationCode = params[1];

                    if (activationCode != null)
                    {
                        setResult(Activity.RESULT_OK, new Intent().putExtra("_", activationCode));
                        finish();
                        return true;
                    }
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
               super.onPageFinished(view, url);
               loadingBar.setVisibility(View.GONE);
               // The WebView is revealed and the spinner hidden once a page finishes.
               webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Both overloads route to the same check: this one receives a WebResourceRequest,
                // the other a plain URL string.
                if (handleActivationUrl(request.getUrl().toString()))
                    return true;
                else
                    return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (handleActivationUrl(url))
                    return true;
                else
                    return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final String serverUrl = getIntent().getStringExtra("_");

        // random lowercase token used as the callback scheme
        final StringBuilder tokenBuilder = new StringBuilder();
        final SecureRandom rand = new SecureRandom();

        // Eight letters from 26 give 26^8 = 208,827,064,576 possible tokens.
        for (int i=0; i<8; i++)
            tokenBuilder.append((char) (rand.nextInt(26) + 'a')); // append any a-z letter

        activationToken = tokenBuilder.toString();

        loadingBar.setVisibility(View.VISIBLE);
        // The extra holds only the host, so the scheme and portal path are added here.
        webView.loadUrl("https://" + serverUrl + "/ServicesPortal/activate?scheme=" + activationToken);
    }
}
