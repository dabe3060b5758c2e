/*
 * Shows an Edenred page from the urlString extra in a WebView and checks every navigation for a
 * success marker. Each URL the WebView is about to load is also fetched separately by GetHtmlTask.
 * When that copy contains the success code element, the task fetches the Edenred data from the web
 * service and finishes with an OK result carrying it as a JSON string. Failures show an alert
 * unless the activity is already finishing.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSEdenredActivity extends Activity {
    /**
     * Start page from the intent; when missing or empty nothing is loaded.
     */
    private String urlString;
    private AnimationDrawable loaderAnimationDrawable;
    /**
     * Read by onBackPressed to ignore Back while set; only showLoader changes it.
     */
    private boolean isLoading;
    private LinearLayout edenredLoaderAnimationLayout;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edenred);
        SSNavigationBarDefaultView edenredNavigationBar = this.findViewById(R.id.edenredNavigationBar);
        WebView edenredWebView = this.findViewById(R.id.edenredWebView);
        this.edenredLoaderAnimationLayout = this.findViewById(R.id.edenredLoaderAnimationLayout);
        ImageView loaderImageView = this.findViewById(R.id.edenredLoaderImageView);
        Intent intent = this.getIntent();
        if (intent != null) {
            this.urlString = intent.getStringExtra("urlString");
        }

        this.loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, loaderImageView, "sprite-spinner.png", 70, 80, 80, 14);

        edenredNavigationBar.setTitle("Edenred");
        edenredNavigationBar.showBack(true);

        WebSettings webSettings = edenredWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        edenredWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        edenredWebView.setWebViewClient(new WebViewClient() {
            // Returns super's value, so the WebView still loads the page while the task fetches
            // its own copy; one task starts per navigation.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                SSEdenredActivity.GetHtmlTask getHtmlTask = new SSEdenredActivity.GetHtmlTask();
                getHtmlTask.setUrl(url);
                getHtmlTask.startTask();
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        if (this.urlString != null && this.urlString.length() > 0) {
            edenredWebView.loadUrl(this.urlString);
        }

    }

    public void onResume() {
        super.onResume();
        // Reported as a screen each time the activity comes to the foreground.
        SSTracking.trackScreen(this, "panier", "paiement/edenred", true);
    }

    public void onBackPressed() {
        if (!this.isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * When the spinner drawable is null this does nothing, leaving isLoading unchanged.
     */
    private void showLoader(boolean show) {
        if (this.loaderAnimationDrawable != null) {
            if (show) {
                this.edenredLoaderAnimationLayout.setVisibility(View.VISIBLE);
                this.loaderAnimationDrawable.start();
                this.isLoading = true;
            } else {
                this.loaderAnimationDrawable.stop();
                this.edenredLoaderAnimationLayout.setVisibility(View.GONE);
                this.isLoading = false;
            }
        }
    }

    private void showAlertDialog(String title, String message, String buttonTitle) {
        (new AlertDialog.Builder(this)).setTitle(title).setCancelable(false).setMessage(message).setPositiveButton(buttonTitle, null).show();
    }

    private class GetHtmlTask extends SSAsyncTask {
        private String url;
        private JSONObject edenred;
        private boolean failed;

        private GetHtmlTask() {
        }

        private void setUrl(String url) {
            this.url = url;
        }

        /**
         * A page without the marker leaves edenred null and failed false, so onPostExecute does
         * nothing and the user stays on the page. A null page throws on contains, which is caught
         * and marks failed.
         */
        protected Void doInBackground(Void... params) {
            try {
                String html = SSWebServices.html(SSEdenredActivity.this, this.url);
                if (html.contains("<code>success</code>")) {
                    this.edenred = SSWebServices.edenred(SSEdenredActivity.this);
                    this.failed = this.edenred == null;
                }
            } catch (Exception e) {
                this.failed = true;
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (this.edenred != null) {
                Intent intent = new Intent();
                intent.putExtra("edenred", this.edenred.toString());
                SSEdenredActivity.this.setResult(RESULT_OK, intent);
                SSEdenredActivity.this.finish();
            } else if (this.failed && !SSEdenredActivity.this.isFinishing()) {
                SSEdenredActivity.this.showAlertDialog(SSEdenredActivity.this.getString(R.string.action_impossible), SSEdenredActivity.this.getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), SSEdenredActivity.this.getString(R.string.ok));
            }

        }
    }
}
