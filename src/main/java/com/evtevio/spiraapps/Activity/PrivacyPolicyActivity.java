/*
 * Loads the privacy policy address from Constants into a full-screen WebView built in code, with
 * no layout resource.
 */
package com.evtevio.spiraapps.Activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.spiraapps.utils.Constants;

/**
 * Shows the privacy policy page in a WebView; links open inside it.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A bare WebViewClient is enough, because its defaults let the WebView load each clicked
        // page itself instead of handing it to a system intent.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(Constants.privacy_link);
    }
}
