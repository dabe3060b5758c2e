/*
 * An in-app browser: it loads the "urlString" intent extra into a WebView and wires five image
 * buttons to methods acting on that same view. The navigation bar buttons close the screen or
 * reload the page. The footer buttons step back or forward through the WebView history or open the
 * current page in an external app. All navigation state lives in the WebView itself; the activity
 * keeps only the starting URL.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.ixdavan.common.R;

public class SSWebActivity extends Activity
{
    private WebView webWebView;

    private String urlString;

    //-----------------------------------------------------
    // Activity
    //-----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        ImageButton webNavigationBarBackButton = findViewById(R.id.webNavigationBarBackButton);
        ImageButton webNavigationBarReloadButton = findViewById(R.id.webNavigationBarReloadButton);
        ImageButton webFooterBarBackButton = findViewById(R.id.webFooterBarBackButton);
        ImageButton webFooterBarForwardButton = findViewById(R.id.webFooterBarForwardButton);
        ImageButton webFooterBarBrowserButton = findViewById(R.id.webFooterBarBrowserButton);
        webWebView = findViewById(R.id.webWebView);

        webNavigationBarBackButton.setOnClickListener((v) -> navigationBarBackAction());
        webNavigationBarReloadButton.setOnClickListener((v) -> navigationBarReloadAction());

        webFooterBarBackButton.setOnClickListener((v) -> footerBarBackAction());
        webFooterBarForwardButton.setOnClickListener((v) -> footerBarForwardAction());
        webFooterBarBrowserButton.setOnClickListener((v) -> footerBarBrowserAction());

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves urlString null, so reloadDatas loads nothing and getUrl later
            // returns null.
            this.urlString = intent.getStringExtra("urlString");
        }

        WebSettings webSettings = webWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // With multiple windows unsupported, links and scripts that ask for a new window load in
        // this same WebView instead.
        webSettings.setSupportMultipleWindows(false);
        // Pages loaded from file URLs may not read other files or other origins.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);

        webWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Installing a WebViewClient, even an empty one, makes clicked links load inside this
        // WebView rather than being passed to another app.
        webWebView.setWebViewClient(new WebViewClient()
        {
        });

        reloadDatas();
    }

    //-----------------------------------------------------
    // Helpers
    //-----------------------------------------------------

    private void reloadDatas()
    {
        if (this.urlString != null && !this.urlString.isEmpty()) {
            webWebView.loadUrl(this.urlString);
        }
    }

    public void navigationBarBackAction()
    {
        // Closes without setting a result, whatever page history the WebView holds.
        finish();
    }

    public void navigationBarReloadAction()
    {
        webWebView.reload();
    }

    public void footerBarBackAction()
    {
        // At the start of the history this does nothing; it does not close the screen.
        if (webWebView.canGoBack()) {
            webWebView.goBack();
        }
    }

    public void footerBarForwardAction()
    {
        if (webWebView.canGoForward()) {
            webWebView.goForward();
        }
    }

    public void footerBarBrowserAction()
    {
        String currentUrl = webWebView.getUrl();
        // getUrl is null before any page has loaded, in which case the button does nothing.
        if (currentUrl == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(currentUrl));
        startActivity(intent);
    }
}
