/*
 * Shows the server's password-reset web page in a full-screen WebView built in code, with
 * JavaScript on. A centered spinner covers it until a page finishes loading. The host is read from
 * the preference key under which LoginActivity saves the server address.
 */
package com.melterio.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import base.BaseActivity;

import storage.Preferences;

public class ForgotPasswordActivity extends BaseActivity
{
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = new FrameLayout(this);
        ProgressBar progressBar = new ProgressBar(this);
        WebView webView = new WebView(this);

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setPaddingRelative(40, 0, 40, 0);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        rootLayout.addView(webView);
        // Added after the WebView so the spinner draws on top in the FrameLayout.
        rootLayout.addView(progressBar);
        setContentView(rootLayout);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // Once hidden, the spinner is never shown again, even for later page loads.
                progressBar.setVisibility(View.GONE);
            }
        });
        // Only the host is stored, so the scheme and portal path are added here.
        String forgotPasswordUrl = "https://" + Preferences.instance.getString("-----_", null) + "/ServicesPortal/login.html?mobileApp=true#/forgot-password";
        webView.loadUrl(forgotPasswordUrl);
    }
}
