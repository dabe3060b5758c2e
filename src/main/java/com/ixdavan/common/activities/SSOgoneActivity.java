/*
 * Shows a payment validation page in a WebView and ends the screen with a result once the page
 * reaches a known outcome URL. onCreate reads a JSON "form", a plain "url" and an SSPaiement from
 * the launching intent; if no SSPaiement is passed, it uses the single "OgoneProvider" payment
 * entry from SSSetupDAO. reloadDatas then either posts the form's fields to its action or loads
 * the url. The WebViewClient compares each navigation with the paiement's confirmation, error and
 * cancellation prefixes. It sets RESULT_OK or RESULT_CANCELED and closes, and it hands a fixed set
 * of custom schemes to external apps. The paiement field is shared by onCreate and the client, so
 * it is resolved before any page is loaded.
 */
package com.ixdavan.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SSOgoneActivity extends Activity
{
    private SSNavigationBarDefaultView ogoneNavigationBar;
    private WebView ogoneWebView;

    private JSONObject form;
    private String url;
    private SSPaiement paiement;

    //-----------------------------------------------------
    // Activity
    //-----------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ogone);

        this.ogoneNavigationBar = findViewById(R.id.ogoneNavigationBar);
        this.ogoneWebView = findViewById(R.id.ogoneWebView);

        Intent intent = getIntent();
        if (intent != null) {
            String strForm = intent.getStringExtra("form");
            if (strForm != null && strForm.length() > 0) {
                try {
                    // A malformed JSON string leaves form null, so reloadDatas falls back to
                    // loading the url extra instead.
                    this.form = new JSONObject(strForm);
                } catch (Exception e) {
                    this.form = null;
                }
            }
            this.url = intent.getStringExtra("url");
            this.paiement = intent.getParcelableExtra("paiement");
        }
        if (this.paiement == null) {
            List<String> providers = new ArrayList<>();
            providers.add("OgoneProvider");
            List<SSPaiement> paiements = SSSetupDAO.paiements(this, providers, null);
            // The fallback is used only when exactly one entry matches. With zero or several
            // matches paiement stays null, and the client then skips every outcome check and lets
            // all pages load.
            if (paiements.size() == 1) {
                this.paiement = paiements.get(0);
            }
        }

        this.ogoneNavigationBar.setTitle(getString(R.string.validation_de_paiement));
        this.ogoneNavigationBar.showBack(true);

        WebSettings websettings = this.ogoneWebView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setDomStorageEnabled(true);

        this.ogoneWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        this.ogoneWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The scheme checks run first and are case-sensitive prefix matches. Such URLs are
                // never loaded in the WebView; they are offered to any installed app through
                // ACTION_VIEW.
                if (url.startsWith("BEP://") ||
                        url.startsWith("BEPbcmc://") ||
                        url.startsWith("bepgenapp11://") ||
                        url.startsWith("bepbcmc11://") ||
                        url.startsWith("bpcmobile://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app handles this scheme; stay on the current page.
                    }
                    // Returns true even when no app could open the link, so the WebView stays on
                    // the current page.
                    return true;
                }
                else if (url.contains("test_3D_ACS.asp") || url.contains("ThreeDSecure/Process")) {
                    //Le bouton retour est accessible ici
                    ogoneNavigationBar.hideClose();
                }
                else if(paiement != null && url.startsWith(paiement.getConfirmation())){
                    // The confirmation prefix is tested before the error and cancellation
                    // prefixes, so if two prefixes overlapped, the earlier branch would win.
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                    return true;
                }
                else if (paiement != null && url.startsWith(paiement.getErreur())) {
                    // The error branch does not close at once. The dialog cannot be cancelled, and
                    // the screen only finishes when its button is tapped; the result set just
                    // below is what the caller then receives.
                    showAlertDialog(getString(R.string.action_impossible), getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    SSTracking.trackEvent(SSOgoneActivity.this, "erreur", getString(R.string.action_impossible), getString(R.string.erreur_lors_de_la_validation_de_votre_paiement),"panier/paiement/3dsecure");
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);

                    return true;
                }
                else if (paiement != null && url.startsWith(paiement.getAnnulation())) {
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();

                    return true;
                }
                // Any other URL, including the secure-authentication pages matched above, is left
                // to the default handling and loads in the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        SSTracking.trackScreen(this, "panier", "paiement/ogone", true);

        // Runs after both clients are installed, so redirects that follow the first load already
        // pass through the outcome checks.
        reloadDatas();
    }

    //-----------------------------------------------------
    // Data
    //-----------------------------------------------------

    private void showAlertDialog(String title, String message, String positiveString, DialogInterface.OnClickListener positiveListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        // Because the dialog is not cancellable, back and outside taps are ignored and the
        // positive button is the only way to dismiss it.
        dialogBuilder.setCancelable(false);

        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(positiveString, positiveListener);
        dialogBuilder.show();
    }

    //-----------------------------------------------------
    // Helpers
    //-----------------------------------------------------

    private void reloadDatas()
    {
        // When form is present, the url extra is never used. If action, method or vars is missing,
        // nothing is loaded at all.
        if (this.form != null) {
            String action = SSJSONUtils.getStringValue(this.form, "action");
            String method = SSJSONUtils.getStringValue(this.form, "method");
            JSONObject vars = SSJSONUtils.getJSONObject(this.form, "vars");

            if (action.length() > 0 && method.length() > 0 && vars != null) {
                StringBuilder formData = new StringBuilder();

                // Builds an application/x-www-form-urlencoded body in the order vars.keys()
                // yields. For example, vars {"a":"1 2","b":"x&y"} becomes "a=1+2&b=x%26y". Values
                // are encoded; keys are appended as they are.
                Iterator<String> keys = vars.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (formData.length() > 0)
                        formData.append("&");
                    formData.append(key);
                    formData.append("=");
                    String value = SSJSONUtils.getStringValue(vars, key);
                    try {
                        formData.append(URLEncoder.encode(value, "utf-8"));
                    } catch (Exception e) {
                        formData.append("");
                    }
                }

                // The body is sent as a POST to the form's action URL. After encoding, the values
                // are ASCII, so only raw keys depend on the default charset used by getBytes.
                this.ogoneWebView.postUrl(action, formData.toString().getBytes());
            }
        } else if (this.url != null && this.url.length() > 0) {
            // Used only when there is no parsed form; an absent or empty url leaves the WebView
            // blank.
            this.ogoneWebView.loadUrl(this.url);
        }
    }
}
