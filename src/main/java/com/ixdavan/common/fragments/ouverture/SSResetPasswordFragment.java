/*
 * Loads the link given to setLink in a web view with JavaScript and DOM storage turned on.
 * Navigation stays inside the view, and the activity loader shows between page start and page
 * finish. setLink must be called before construct, otherwise the view stays blank.
 */
package com.ixdavan.common.fragments.ouverture;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;

/**
 * Opened by the reset_password deep link: shows the page of the link received by email, where the
 * customer chooses a new password.
 */
public class SSResetPasswordFragment extends SSFragmentParent {

    /**
     * Set by setLink and read only in construct.
     */
    private String link;

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.mot_de_passe_oublie);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        if (getView() == null) {
            return;
        }

        WebView resetPasswordWebView = getView().findViewById(R.id.resetPasswordWebView);

        WebSettings webSettings = resetPasswordWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Pages open inside this view; the loader shows while one loads.
        resetPasswordWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                activity.showLoader(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                activity.showLoader(false);
            }
        });

        // A null or empty link leaves the web view blank.
        if (link != null && link.length() > 0) {
            resetPasswordWebView.loadUrl(link);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.showFooter(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loader shown by onPageStarted is hidden even if the view goes away before the page
        // finishes.
        activity.showLoader(false);
    }
}
