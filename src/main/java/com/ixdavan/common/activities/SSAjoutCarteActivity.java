/*
 * Lets the user add a payment card for the brand and payment passed in the launching intent, and
 * on success returns the card and the refreshed customer to the caller. For a brand with a direct
 * link, MarqueTask asks the web service for a hosted card-entry page and loads it in the WebView.
 * The WebView client watches navigations, and a validation URL hands off to ValidationTask, which
 * reads the card fields from that page. For other brands only a confirmation button shows, and
 * ConfirmerTask builds the card from the brand data alone. Both finishing tasks update the shared
 * session card list, fetch the customer, and set an OK result holding both as JSON strings.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.navigationbar.SSNavigationBarDefaultView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SSAjoutCarteActivity extends Activity {
    /**
     * Shop id from the idShop extra, 0 when absent; MarqueTask sends it as id_store.
     */
    private int idStore;
    /**
     * Controls whether the save-card toggle row is visible; read from the intent and false by
     * default.
     */
    private boolean showSavePreference = false;
    private SSPaiement paiement = null;
    /**
     * Whether the card is stored permanently, sent as storepermently Y or N; starts true and is
     * flipped by saveAction.
     */
    private boolean saveSelected = true;
    private SSMarque marque = null;
    private AnimationDrawable loaderAnimationDrawable;
    /**
     * Set only by showLoader; while true, onBackPressed ignores Back so the activity stays open
     * during a request.
     */
    private boolean isLoading;
    private LinearLayout loaderAnimationLayout;
    private LinearLayout ajoutSaveLayout;
    private ImageView ajoutSaveImageView;
    private WebView ajoutWebView;
    private Button ajoutConfirmationButton;

    /**
     * The extras are read before reloadDatas runs, because reloadDatas ends in marqueAction, which
     * needs marque, paiement and idStore already set.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajout_cb);

        SSNavigationBarDefaultView ajoutNavigationBar = this.findViewById(R.id.ajoutNavigationBar);
        this.ajoutSaveLayout = this.findViewById(R.id.ajoutSaveLayout);
        this.ajoutSaveImageView = this.findViewById(R.id.ajoutSaveImageView);
        this.ajoutWebView = this.findViewById(R.id.ajoutWebView);
        this.ajoutConfirmationButton = this.findViewById(R.id.ajoutConfirmationButton);
        this.loaderAnimationLayout = this.findViewById(R.id.loaderAnimationLayout);
        ImageView loaderImageView = this.findViewById(R.id.loaderImageView);

        Intent intent = this.getIntent();
        if (intent != null) {
            this.idStore = intent.getIntExtra("idShop", 0);
            this.showSavePreference = intent.getBooleanExtra("showSavePreference", false);
            // Both tasks dereference paiement and marque, so the caller has to supply these
            // extras.
            this.paiement = intent.getParcelableExtra("paiement");
            this.marque = intent.getParcelableExtra("marque");
        }

        this.loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, loaderImageView, "sprite-spinner.png", 70, 80, 80, 14);

        ajoutNavigationBar.setTitle(this.getString(R.string.ajouter_une_nouvelle_carte));
        ajoutNavigationBar.showBack(true);

        this.ajoutSaveLayout.setOnClickListener(v -> {
            SSAjoutCarteActivity.this.saveAction();
        });
        this.ajoutConfirmationButton.setOnClickListener(v -> {
            SSAjoutCarteActivity.this.confirmationAction();
        });

        this.reloadDatas();
    }

    public void onBackPressed() {
        if (!this.isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * When the spinner drawable could not be built this does nothing at all, so isLoading stays
     * false and Back keeps working.
     */
    private void showLoader(boolean show) {
        if (this.loaderAnimationDrawable != null) {
            if (show) {
                this.loaderAnimationLayout.setVisibility(View.VISIBLE);
                this.loaderAnimationDrawable.start();
                this.isLoading = true;
            } else {
                this.loaderAnimationDrawable.stop();
                this.loaderAnimationLayout.setVisibility(View.GONE);
                this.isLoading = false;
            }
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside; the null listener means the single button
     * only dismisses it.
     */
    private void showAlertDialog(String title, String message, String buttonTitle) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(buttonTitle, null)
                .show();
    }

    /**
     * Configures the WebView once, then starts the first card-page request through marqueAction.
     */
    private void reloadDatas() {
        this.ajoutSaveLayout.setVisibility(this.showSavePreference ? View.VISIBLE : View.GONE);

        WebSettings webSettings = this.ajoutWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        this.ajoutWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        this.ajoutWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The no-validation test must come first, since that URL also contains
                // validationCB.php; for example a URL ending in novalidationCB.php matches here
                // and never reaches the validation branch. URLs containing HostedPage skip both
                // branches and load normally.
                if (url.contains("novalidationCB.php") && !url.contains("HostedPage")) {
                    SSAjoutCarteActivity.this.showAlertDialog(SSAjoutCarteActivity.this.getString(R.string.action_impossible), SSAjoutCarteActivity.this.getString(R.string.veuillez_verifier_les_informations_saisies), SSAjoutCarteActivity.this.getString(R.string.ok));
                } else if (url.contains("validationCB.php") && !url.contains("HostedPage")) {
                    SSAjoutCarteActivity.this.showLoader(true);

                    SSAjoutCarteActivity.ValidationTask validationTask = new SSAjoutCarteActivity.ValidationTask();
                    validationTask.setUrlString(url);
                    validationTask.startTask();
                    // Returning true stops the WebView from loading the validation page itself;
                    // ValidationTask fetches it instead. The no-validation branch falls through to
                    // super, so that page still loads behind the alert.
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        this.marqueAction();
    }

    /**
     * Does nothing without a brand. Each tap flips saveSelected, swaps the checkbox image, and
     * reruns marqueAction, so a direct-link brand requests a fresh card page carrying the new
     * storepermently value.
     */
    public void saveAction() {
        if (this.marque == null) {
            return;
        }

        this.saveSelected = !this.saveSelected;
        this.ajoutSaveImageView.setImageResource(this.saveSelected ? R.drawable.ss_navigation_checkbox_on : R.drawable.ss_navigation_checkbox_off);
        this.marqueAction();
    }

    /**
     * Chooses between the hosted-page flow and the confirmation-button flow from isDirectlink, and
     * sets the visibility of the save row, WebView and button to match.
     */
    private void marqueAction() {
        if (this.marque.isDirectlink()) {
            this.showLoader(true);

            this.ajoutSaveLayout.setVisibility(this.showSavePreference ? View.VISIBLE : View.GONE);
            this.ajoutWebView.setVisibility(View.VISIBLE);
            this.ajoutConfirmationButton.setVisibility(View.GONE);

            SSAjoutCarteActivity.MarqueTask marqueTask = new SSAjoutCarteActivity.MarqueTask();
            marqueTask.startTask();
        } else {
            this.ajoutSaveLayout.setVisibility(View.GONE);
            this.ajoutWebView.setVisibility(View.GONE);
            this.ajoutConfirmationButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loader first so Back is blocked until ConfirmerTask's onPostExecute hides it
     * again.
     */
    public void confirmationAction() {
        this.showLoader(true);

        SSAjoutCarteActivity.ConfirmerTask confirmerTask = new SSAjoutCarteActivity.ConfirmerTask();
        confirmerTask.startTask();
    }

    /**
     * Requests a card-entry page URL from cbAdd; on success the URL is loaded in the WebView,
     * otherwise an error dialog is shown and tracked.
     */
    private class MarqueTask extends SSAsyncTask {
        private String errorTitle = "";
        private String errorMessage = "";
        private String urlString;

        private MarqueTask() {
        }

        protected Void doInBackground(Void... params) {
            try {
                JSONObject params0 = new JSONObject();
                params0.put("id_payment_method", String.valueOf(paiement.getIdPaiement()));
                params0.put("id_payment_mode", String.valueOf(paiement.getIdPaiement()));
                params0.put("cbBrand", marque.getBrand());
                params0.put("id_store", String.valueOf(idStore));
                params0.put("attach_to_cart", "true");
                params0.put("storepermently", saveSelected ? "Y" : "N");

                JSONObject cbAddJSONObject = SSWebServices.cbAdd(SSAjoutCarteActivity.this, params0);
                if (cbAddJSONObject != null) {
                    this.urlString = SSJSONUtils.getStringValue(cbAddJSONObject, "url");
                    // Only a non-empty url ends the task without an error; a null response or an
                    // empty url both fall through to the retrieval error strings.
                    if (this.urlString.length() > 0) {
                        return null;
                    }
                }

                this.errorTitle = SSAjoutCarteActivity.this.getString(R.string.recuperation_des_donnees_impossible);
                this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement);
            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
                this.errorTitle = SSAjoutCarteActivity.this.getString(R.string.recuperation_des_donnees_impossible);
                this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SSAjoutCarteActivity.this.showLoader(false);
            // An error takes priority over the URL, and the loader is hidden in both cases so Back
            // works again.
            if (this.errorMessage.length() > 0) {
                SSAjoutCarteActivity.this.showAlertDialog(this.errorTitle, this.errorMessage, SSAjoutCarteActivity.this.getString(R.string.ok));

                SSTracking.trackEvent(SSAjoutCarteActivity.this, "erreur", SSAjoutCarteActivity.this.getString(R.string.recuperation_des_donnees_impossible), SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/paiement/valider");
            } else if (this.urlString.length() > 0) {
                ajoutWebView.loadUrl(this.urlString);
            }
        }
    }

    /**
     * Fetches the validation page as text, pulls the card fields out of it, updates the session
     * card list, refreshes the customer, and finishes the activity with the result.
     */
    private class ValidationTask extends SSAsyncTask {
        private String urlString;
        private String errorMessage = "";
        private JSONObject customer;
        private JSONObject carte;

        private ValidationTask() {
        }

        private void setUrlString(String urlString) {
            this.urlString = urlString;
        }

        protected Void doInBackground(Void... params) {
            try {
                String html = SSWebServices.html(SSAjoutCarteActivity.this, this.urlString);
                // A null or empty page is treated as an input error, not a network error.
                if (html != null && html.length() > 0) {
                    this.carte = new JSONObject();

                    boolean storing = false;
                    // The response is read line by line as "key: value" pairs
                    String[] result = html.split(Pattern.quote("\n"));
                    for (String aResult : result) {
                        // Only lines with exactly one colon are used; a line such as cardNum:
                        // "1234", gives key cardNum and raw value "1234", while a value containing
                        // a colon splits into three parts and is skipped.
                        String[] couple = aResult.split(Pattern.quote(":"));
                        if (couple.length == 2) {
                            // Keys are only trimmed, not unquoted, so a key written with quotes
                            // never matches.
                            if (couple[0].trim().contentEquals("status")) {
                                // Quotes and commas are stripped before trimming, so "failure",
                                // becomes failure; a failure status returns at once, skipping the
                                // session list, customer lookup and brand fields.
                                String status = couple[1].replace("\"", "").replace(",", "").trim();
                                if (status.contentEquals("failure")) {
                                    this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_verifier_les_informations_saisies);
                                    return null;
                                }
                            } else if (couple[0].trim().contentEquals("cardNum")) {
                                SSJSONUtils.setValue(this.carte, "cardNum", couple[1].replace("\"", "").replace(",", "").trim());
                            } else if (couple[0].trim().contentEquals("brand")) {
                                SSJSONUtils.setValue(this.carte, "brand", couple[1].replace("\"", "").replace(",", "").trim());
                            } else if (couple[0].trim().contentEquals("id_card")) {
                                SSJSONUtils.setValue(this.carte, "id_card", couple[1].replace("\"", "").replace(",", "").trim());
                            } else if (couple[0].trim().contentEquals("storing")) {
                                String storingString = couple[1].replace("\"", "").replace(",", "").trim();
                                // Only the exact value 1 counts as storing; any other value or a
                                // missing storing line leaves it false.
                                storing = storingString.contentEquals("1");
                            }
                        }
                    }

                    // A stored card empties the session list; an unstored card is appended to it.
                    if (storing) {
                        SSGeolocation.shared().getSessionCartes().clear();
                    } else {
                        SSGeolocation.shared().getSessionCartes().add(this.carte);
                    }

                    this.customer = SSWebServices.customer(SSAjoutCarteActivity.this);
                    if (this.customer != null) {
                        // Subscribers receive the refreshed customer before the activity finishes.
                        EventBus.getDefault().post(new SSBusMessage(3, this.customer));
                    }

                    String marquePictureUrl = marque.pictureURL(SSAjoutCarteActivity.this, SSPictureType.paiement);

                    SSJSONUtils.setValue(this.carte, "marque_id", marque.getIdMarque());
                    SSJSONUtils.setValue(this.carte, "marque_id_paiement", marque.getIdPaiement());
                    SSJSONUtils.setValue(this.carte, "marque_image_url", marquePictureUrl);
                    SSJSONUtils.setValue(this.carte, "marque_nom", marque.getNom());
                    SSJSONUtils.setValue(this.carte, "id_payment_mode", paiement.getIdPaiement());
                    SSJSONUtils.setValue(this.carte, "id_payment_method_brand", marque.getIdMarque());
                    // This brand value replaces any brand read from the page above.
                    SSJSONUtils.setValue(this.carte, "brand", marque.getBrand());
                } else {
                    this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_verifier_les_informations_saisies);
                }
            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
                this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SSAjoutCarteActivity.this.showLoader(false);
            // Errors keep the activity open with the loader hidden so the user can retry in the
            // WebView.
            if (this.errorMessage.length() > 0) {
                SSAjoutCarteActivity.this.showAlertDialog(SSAjoutCarteActivity.this.getString(R.string.action_impossible), this.errorMessage, SSAjoutCarteActivity.this.getString(R.string.ok));

                SSTracking.trackEvent(SSAjoutCarteActivity.this, "erreur", SSAjoutCarteActivity.this.getString(R.string.action_impossible), this.errorMessage, "compte/profil/paiement/valider");
            } else {
                // With no customer the activity still finishes, but without setting a result.
                if (this.customer != null) {
                    Intent intent = new Intent();
                    intent.putExtra("customer", this.customer.toString());
                    intent.putExtra("carte", this.carte.toString());
                    SSAjoutCarteActivity.this.setResult(RESULT_OK, intent);
                }

                SSAjoutCarteActivity.this.finish();
            }

        }
    }

    /**
     * Builds the card purely from the brand and payment data, without any page, makes it the only
     * session card, and refreshes the customer.
     */
    private class ConfirmerTask extends SSAsyncTask {
        private String errorTitle = "";
        private String errorMessage = "";
        private JSONObject customer;
        private JSONObject carte;

        private ConfirmerTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                this.carte = new JSONObject();
                String marquePictureUrl = marque.pictureURL(SSAjoutCarteActivity.this, SSPictureType.paiement);

                SSJSONUtils.setValue(this.carte, "marque_id", marque.getIdMarque());
                SSJSONUtils.setValue(this.carte, "marque_id_paiement", marque.getIdPaiement());
                SSJSONUtils.setValue(this.carte, "marque_image_url", marquePictureUrl);
                SSJSONUtils.setValue(this.carte, "marque_nom", marque.getNom());
                SSJSONUtils.setValue(this.carte, "id_payment_mode", paiement.getIdPaiement());
                SSJSONUtils.setValue(this.carte, "id_payment_method_brand", marque.getIdMarque());
                SSJSONUtils.setValue(this.carte, "brand", marque.getBrand());

                // Unlike ValidationTask, the session list is always reset to just this card.
                SSGeolocation.shared().getSessionCartes().clear();
                SSGeolocation.shared().getSessionCartes().add(this.carte);

                this.customer = SSWebServices.customer(SSAjoutCarteActivity.this);
                // A missing customer is treated as an error, so the activity stays open instead of
                // finishing.
                if (this.customer == null) {
                    this.errorTitle = SSAjoutCarteActivity.this.getString(R.string.action_impossible);
                    this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                SSUtils.log("SSAjoutCarteFragment", "Error MarqueTask : " + e.getMessage());
                this.errorTitle = SSAjoutCarteActivity.this.getString(R.string.action_impossible);
                this.errorMessage = SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            SSAjoutCarteActivity.this.showLoader(false);
            if (this.errorMessage.length() > 0) {
                SSAjoutCarteActivity.this.showAlertDialog(this.errorTitle, this.errorMessage, SSAjoutCarteActivity.this.getString(R.string.ok));

                // The tracked event always uses the data-retrieval strings, whatever title the
                // dialog showed.
                SSTracking.trackEvent(SSAjoutCarteActivity.this, "erreur", SSAjoutCarteActivity.this.getString(R.string.recuperation_des_donnees_impossible), SSAjoutCarteActivity.this.getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/paiement/valider");
            } else {
                if (this.customer != null) {
                    Intent intent = new Intent();
                    intent.putExtra("customer", this.customer.toString());
                    intent.putExtra("carte", this.carte.toString());
                    SSAjoutCarteActivity.this.setResult(RESULT_OK, intent);
                }

                SSAjoutCarteActivity.this.finish();
            }

        }
    }
}
