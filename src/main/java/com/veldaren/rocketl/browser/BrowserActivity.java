/*
 * Shows a web page inside the app: onCreate builds a WebView in code, makes it the whole screen
 * and loads the intent's data URI.
 */
package com.veldaren.rocketl.browser;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** The in-app browser: shows the page at the intent's data. */
public class BrowserActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Without data the WebView stays blank, with no page and no error.
        if (getIntent().getData() != null) webView.loadUrl(getIntent().getData().toString());
    }
}
