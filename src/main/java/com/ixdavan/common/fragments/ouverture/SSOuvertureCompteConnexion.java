/*
 * Runs the sign-in screen of the opening flow: email and password, Facebook and Google logins,
 * plus buttons to skip, reset a password or go straight to ordering. Each login first asks
 * SSRecaptchaHelper for a token, then a background task calls SSWebServices, loads the customer
 * into the shared customer field, posts it on EventBus with code 3 and hands over to checkRgpd.
 * checkRgpd either shows a mandatory SSRgpdView for missing profile data or consent, or goes on to
 * connexionTerminee, whose CartTask prepares the cart and picks the next screen: a tutorial, a due
 * splashscreen, or SSCarteFragment with an optional deeplink. The signin and customer fields are
 * written on background threads and read on the UI thread once each task posts its result.
 * construct must run before any button action, since it finds the views and builds the Facebook
 * callback manager and the Google client; onResume also checks, on every resume, that the
 * installed version meets the required one stored in setup.
 */
package com.ixdavan.common.fragments.ouverture;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.batch.android.Batch;
import com.batch.android.BatchMessage;
import com.batch.android.BatchUserDataEditor;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.recaptcha.SSRecaptchaHelper;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Modal fragment for the login step. It reports no title, and it inflates the same layout both as
 * modal content and in onCreateView, so the view ids looked up in construct exist whichever path
 * builds the view.
 */
public class SSOuvertureCompteConnexion extends SSFragmentModaleFragment {

    /**
     * Raw JSON of the last email/password sign-in, written in SignInTask.doInBackground and read
     * again in its onPostExecute for the message and error keys; it holds the same object that
     * task passes to onPostExecute.
     */
    private JSONObject signin;
    /**
     * Customer JSON shared by every login path: set from SSWebServices.customer after a successful
     * sign-in, replaced by the RGPD popup's result, and passed to prepareCart by CartTask. It
     * stays null when the user skips login through ignorerAction.
     */
    private JSONObject customer;
    /**
     * Target of the logo sprite animation built in loadDatas.
     */
    private ImageView connexionSpinnerImageView;
    /**
     * May be null when SSUtils.getAnimationDrawable builds nothing, which is why every start and
     * stop call is guarded; it is stopped only after CustomerTask accepts a customer.
     */
    private AnimationDrawable connexionAnimationDrawable;

    private SSEditText emailEditText;
    private SSEditText mdpEditText;
    private LoginButton facebookLoginButton;
    /**
     * The Facebook SDK delivers the LoginButton's result to the callback registered in construct
     * only when activity results are passed to this manager, which is what the public getter makes
     * possible.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Built in construct from the activity's GoogleSignInOptions; googleAction takes its sign-in
     * intent from it.
     */
    private GoogleSignInClient googleSignInClient;

    /**
     * Stays null until construct has run.
     */
    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_ouverture_compte_connexion;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ouverture_compte_connexion, container, false);
    }

    /**
     * Wires the screen after the base modal setup. Every lookup goes through getView(), so without
     * a view the method returns before touching any widget and the screen stays unwired.
     */
    @Override
    public void construct(Bundle savedState) {
        super.construct(savedState);
        if (getView() == null) {
            return;
        }

        final Button ignorerButton = getView().findViewById(R.id.ignorerButton);
        final Button mdpOublieButton = getView().findViewById(R.id.mdpOublieButton);
        final Button connexionButton = getView().findViewById(R.id.connexionButton);
        final Button passerCommandeButton = getView().findViewById(R.id.passerCommandeButton);
        this.connexionSpinnerImageView = getView().findViewById(R.id.connexionSpinnerImageView);

        this.emailEditText = getView().findViewById(R.id.emailEditText);
        this.mdpEditText = getView().findViewById(R.id.mdpEditText);

        this.facebookLoginButton = getView().findViewById(R.id.facebookLoginButton);

        final LinearLayout facebookButtonLayout = getView().findViewById(R.id.facebookButtonLayout);
        final LinearLayout googleButtonLayout = getView().findViewById(R.id.googleButtonLayout);

        // Each button delegates to a public action method, so the same flows can be triggered from
        // code as well as by taps.
        ignorerButton.setOnClickListener(v -> ignorerAction());
        mdpOublieButton.setOnClickListener(v -> mdpOublieAction());
        connexionButton.setOnClickListener(v -> connexionAction());
        passerCommandeButton.setOnClickListener(v -> passerCommandeAction());

        // The Facebook login asks for profile, birthday and email access.
        this.facebookLoginButton.setReadPermissions("public_profile", "user_birthday", "email");
        // Only onSuccess acts. Cancel and error are silent and leave the screen as it was.
        // facebookLogin then reads AccessToken.getCurrentAccessToken() rather than the
        // LoginResult, relying on the SDK having stored the new token by the time onSuccess runs.
        this.facebookCallbackManager = CallbackManager.Factory.create();
        this.facebookLoginButton.registerCallback(this.facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                facebookLogin();
            }

            @Override
            public void onCancel() {}

            @Override
            public void onError(FacebookException error) {}
        });
        this.googleSignInClient = GoogleSignIn.getClient(this.activity, this.activity.getGoogleSignInOptions());

        // Both custom login layouts get a rounded background with a 2dp radius converted to
        // pixels. A separate GradientDrawable is built for the Google layout because a single
        // drawable set on two views would share its colour change between them.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(this.activity, R.color.ss_color_blue_facebook));
        gradientDrawable.setCornerRadius(SSUtils.getValueInDP(this.activity, 2));
        facebookButtonLayout.setBackground(gradientDrawable);
        // The visible layout is the tap target; facebookAction then fires the LoginButton itself
        // through performClick.
        facebookButtonLayout.setOnClickListener(v -> facebookAction());

        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius(SSUtils.getValueInDP(this.activity, 2));
        googleButtonLayout.setBackground(gradientDrawable);
        googleButtonLayout.setOnClickListener(v -> googleAction());

        // Starts the spinner animation once all views are bound.
        this.loadDatas();
    }

    /**
     * Runs on every return to the screen: navigation bar and footer are hidden again, the
     * required-version check is repeated through a new ConfigurationTask, and the screen view is
     * tracked.
     */
    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
        activity.showFooter(false);

        ConfigurationTask configurationTask = new ConfigurationTask();
        configurationTask.execute();

        SSTracking.trackScreen(activity, "connexion", "identification");
    }

    /**
     * Builds the logo animation from the sprite sheet asset with the given numeric arguments and
     * starts it; when no drawable comes back nothing animates and nothing else changes.
     */
    private void loadDatas() {

        this.connexionAnimationDrawable = SSUtils.getAnimationDrawable(this.activity, this.connexionSpinnerImageView, "ss_sprite_logo.png", 70, 80, 80, 28);
        if (this.connexionAnimationDrawable != null) {
            this.connexionAnimationDrawable.start();
        }
    }

    /**
     * Gate between login and the rest of the flow. Names, birthday and phone are trimmed first, so
     * whitespace-only values count as missing, and a birthday of "0000-00-00" counts as missing
     * too. Example: a customer with every field filled but optin false still gets the popup. Only
     * when all five checks pass does the flow go straight to connexionTerminee.
     */
    private void checkRgpd() {
        final String firstname = SSJSONUtils.getStringValue(this.customer, "firstname").trim();
        final String lastname = SSJSONUtils.getStringValue(this.customer, "lastname").trim();
        final String birthday = SSJSONUtils.getStringValue(this.customer, "birthday").trim();
        final String phone = SSJSONUtils.getStringValue(this.customer, "phone").trim();

        final boolean optin = SSJSONUtils.getBooleanValue(this.customer, "optin");

        if (firstname.isEmpty() || lastname.isEmpty() || birthday.isEmpty() || birthday.contentEquals("0000-00-00") || phone.isEmpty() || !optin) {
            // The popup is full width, anchored to the bottom of its RelativeLayout parent, and
            // marked mandatory.
            final SSRgpdView v = new SSRgpdView(this.activity, this.customer);
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            v.setLayoutParams(layoutParams);
            v.setMandatory(true);
            // The popup hands back the customer it edited; storing it in the field before
            // continuing means CartTask's prepareCart sees the updated data. A null customer ends
            // the callback without continuing the flow.
            v.setOnRgpdViewListener((view, customer) -> {
                if (customer != null) {
                    SSOuvertureCompteConnexion.this.customer = customer;
                    SSOuvertureCompteConnexion.this.connexionTerminee(customer);
                }
            });
            this.activity.showPopupView(v);
        } else {
            connexionTerminee(this.customer);
        }
    }

    /**
     * Next step once the customer is logged in and the RGPD check has passed: here CartTask, which
     * picks the next screen of the opening flow. The other login screens go on their own way.
     */
    protected void connexionTerminee(JSONObject customer) {
        final CartTask cartTask = new CartTask();
        cartTask.startTask();
    }

    /**
     * Facebook sign-in against the backend. doInBackground ends with either a customer id or an
     * error message, never both set at once, and onPostExecute picks its branch from whether
     * errorMessage is empty. setFacebookToken, and setReCaptchaToken when reCAPTCHA is active,
     * must be called before startTask.
     */
    private class FacebookLoginTask extends SSAsyncTask {
        /**
         * Filled only after connectionStatus is true and the customer fetch returns an object with
         * a non-empty id_customer.
         */
        private String idCustomer = "";
        private String errorMessage = "";
        private String facebookToken;
        /**
         * Stays empty on the notActive path, which never calls setReCaptchaToken.
         */
        private String reCaptchaToken = "";

        private void setFacebookToken(String facebookToken) {
            this.facebookToken = facebookToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final JSONObject signinFacebook = SSWebServices.signinFacebook(SSOuvertureCompteConnexion.this.activity, this.facebookToken, this.reCaptchaToken);
                if (signinFacebook != null) {
                    final String message = SSJSONUtils.getStringValue(signinFacebook, "message");
                    final String error = SSJSONUtils.getStringValue(signinFacebook, "error");
                    // A missing connectionStatus key reads as false and falls into the error
                    // branch.
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(signinFacebook, "connectionStatus");
                    if (connectionStatus) {
                        // The customer record is fetched in the same background run, so the shared
                        // field is already set when onPostExecute calls checkRgpd.
                        SSOuvertureCompteConnexion.this.customer = SSWebServices.customer(activity);
                        if (SSOuvertureCompteConnexion.this.customer != null) {
                            this.idCustomer = SSJSONUtils.getStringValue(SSOuvertureCompteConnexion.this.customer, "id_customer");
                            if (this.idCustomer.length() > 0) {
                                // The post happens on the background thread; each subscriber
                                // receives it according to its own EventBus thread mode.
                                EventBus.getDefault().post(new SSBusMessage(3, SSOuvertureCompteConnexion.this.customer));
                            }
                        }
                    } else {
                        // A non-empty server message is shown as sent. Otherwise a non-empty error
                        // code is replaced by the generic check-your-credentials text.
                        if (message.length() > 0) {
                            this.errorMessage = message;
                        } else if (error.length() > 0) {
                            this.errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        }
                    }
                } else {
                    // A null response and any exception both map to the try-again-later text.
                    this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Once the view is gone, only the loader is cleared, so no dialog or tracking call
            // runs against a screen that no longer exists.
            if (SSOuvertureCompteConnexion.this.getView() == null) {
                SSOuvertureCompteConnexion.this.activity.showLoader(false);
                return;
            }
            SSOuvertureCompteConnexion.this.activity.showLoader(false);

            // Failures show one OK dialog and track the same text as an "erreur" event for this
            // screen.
            if (this.errorMessage.length() > 0) {
                SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                        getString(R.string.connexion_impossible),
                        this.errorMessage,
                        getString(R.string.ok), null);
                SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                        getString(R.string.connexion_impossible),
                        this.errorMessage,
                        "connexion/identification");
            } else {
                // Two tracking calls: a plain Login event, then a Connection event carrying the
                // account value from the customer's NeolaneParams object when that value is
                // non-empty.
                if (this.idCustomer != null && this.idCustomer.length() > 0) {
                    SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Login", new Bundle(), this.idCustomer);
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSOuvertureCompteConnexion.this.customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String neolaneIdCustomer = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (neolaneIdCustomer.length() > 0) {
                            Bundle eventParameters = new Bundle();
                            eventParameters.putString("user_id_customer_neolane", neolaneIdCustomer);
                            eventParameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Connection", eventParameters, this.idCustomer);
                        }
                    }
                }

                // Success continues into the RGPD check, which leads on to CartTask.
                SSOuvertureCompteConnexion.this.checkRgpd();
            }
        }
    }

    /**
     * Google counterpart of FacebookLoginTask, with the same result and error rules, built on
     * signinGoogle with the account's ID token. setGoogleIdToken must be called before startTask.
     */
    private class GoogleLoginTask extends SSAsyncTask {
        private String idCustomer = "";
        private String errorMessage = "";
        private String googleIdToken;
        /**
         * Left null on the notActive path, where no reCAPTCHA token is produced.
         */
        private String reCaptchaToken;

        private void setGoogleIdToken(String googleIdToken) {
            this.googleIdToken = googleIdToken;
        }

        private void setReCaptchaToken(String reCaptchaToken) {
            this.reCaptchaToken = reCaptchaToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                final JSONObject signinGoogle = SSWebServices.signinGoogle(SSOuvertureCompteConnexion.this.activity, this.googleIdToken, this.reCaptchaToken);
                if (signinGoogle != null) {
                    final String message = SSJSONUtils.getStringValue(signinGoogle, "message");
                    final String error = SSJSONUtils.getStringValue(signinGoogle, "error");
                    final boolean connectionStatus = SSJSONUtils.getBooleanValue(signinGoogle, "connectionStatus");
                    if (connectionStatus) {
                        SSOuvertureCompteConnexion.this.customer = SSWebServices.customer(activity);
                        if (SSOuvertureCompteConnexion.this.customer != null) {
                            this.idCustomer = SSJSONUtils.getStringValue(SSOuvertureCompteConnexion.this.customer, "id_customer");
                            if (this.idCustomer.length() > 0) {
                                EventBus.getDefault().post(new SSBusMessage(3, SSOuvertureCompteConnexion.this.customer));
                            }
                        }
                    } else {
                        if (message.length() > 0) {
                            this.errorMessage = message;
                        } else if (error.length() > 0) {
                            this.errorMessage = getString(R.string.veuillez_verifier_vos_identifiants);
                        }
                    }
                } else {
                    this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                }
            } catch (Exception e) {
                this.errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (SSOuvertureCompteConnexion.this.getView() == null) {
                SSOuvertureCompteConnexion.this.activity.showLoader(false);
                return;
            }
            SSOuvertureCompteConnexion.this.activity.showLoader(false);

            if (this.errorMessage.length() > 0) {
                SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                        getString(R.string.connexion_impossible),
                        this.errorMessage,
                        getString(R.string.ok), null);
                SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "erreur",
                        getString(R.string.connexion_impossible),
                        this.errorMessage,
                        "connexion/identification");
            } else {
                if (this.idCustomer != null && this.idCustomer.length() > 0) {
                    SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Login", new Bundle(), this.idCustomer);
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSOuvertureCompteConnexion.this.customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String neolaneIdCustomer = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (neolaneIdCustomer.length() > 0) {
                            Bundle eventParameters = new Bundle();
                            eventParameters.putString("user_id_customer_neolane", neolaneIdCustomer);
                            eventParameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Connection", eventParameters, this.idCustomer);
                        }
                    }
                }

                SSOuvertureCompteConnexion.this.checkRgpd();
            }
        }
    }

    /**
     * Chooses the screen after login or skip. prepareCart runs off the UI thread; onPostExecute
     * hides the loader and then takes one branch: the tutorial once, else the first splashscreen
     * whose delay has run out, else the map. Only one screen is pushed per run, because the
     * splashscreen loop returns as soon as it pushes one.
     */
    private class CartTask extends SSAsyncTask {

        /**
         * Result of prepareCart. A positive value becomes the map's forced info-bubble index;
         * null, whether returned or caused by an exception, selects the delivery deeplink.
         */
        private Integer resultInt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.resultInt = SSGeolocation.shared().prepareCart(activity, customer);
            } catch (Exception e) {
                // An exception leaves resultInt null, which onPostExecute treats the same as a
                // null result.
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            SSOuvertureCompteConnexion.this.activity.showLoader(false);

            if (this.resultInt == null) {
                // The token is stored on the activity; only the map branch below opens it, and the
                // tutorial and splashscreen branches leave it stored without opening it here.
                SSOuvertureCompteConnexion.this.activity.setDeeplinkToken("ixdavan://livraison");
            }

            // The tutorial shows only when the "tutoriel" preference is still false and the CMS
            // has at least one entry. The flag is written before the fragment is pushed, so
            // leaving the tutorial early does not bring it back on the next run.
            if (!SSUtils.getSharedPreferenceBooleanValue(SSOuvertureCompteConnexion.this.activity, "tutoriel") && SSCmsDAO.tutoriels(SSOuvertureCompteConnexion.this.activity).size() > 0) {
                final SSTutorielsFragment tutorielsFragment = new SSTutorielsFragment();
                tutorielsFragment.setTutoriels(SSCmsDAO.tutoriels(SSOuvertureCompteConnexion.this.activity));
                SSUtils.setSharedPreferenceValue(SSOuvertureCompteConnexion.this.activity, "tutoriel", true);

                SSOuvertureCompteConnexion.this.activity.addFragmentToBackStack(tutorielsFragment, true);
            } else {
                // Splashscreens are checked in the order the DAO returns them, and the first one
                // that is due wins.
                final List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(SSOuvertureCompteConnexion.this.activity);
                final long currentTime = System.currentTimeMillis();
                for (SSSplashscreen splashscreen : splashscreens) {
                    // Last display time in milliseconds, stored per banner id under the
                    // "splascreen_" prefix and read into a double; 0 means never shown.
                    final double time = SSUtils.getSharedPreferenceLongValue(SSOuvertureCompteConnexion.this.activity, "splascreen_" + splashscreen.getIdBanniere());
                    // Due when never shown or when the visibility period has elapsed. Example:
                    // shown at time t with getNbrVisibilityDay() = 2, it is due again once
                    // currentTime exceeds t + 2 × 86,400,000 = t + 172,800,000 ms. The period is
                    // computed in doubles, so a large day count cannot overflow an int.
                    if (time == 0 || time + (splashscreen.getNbrVisibilityDay() * (24 * 60 * 60 * 1000.0)) < currentTime) {
                        final SSSplashscreensFragment splashscreensFragment = new SSSplashscreensFragment();
                        splashscreensFragment.setSplashscreen(splashscreen);
                        // The display time is written before the fragment is pushed, so the same
                        // banner waits a full period even if it is closed at once.
                        SSUtils.setSharedPreferenceValue(SSOuvertureCompteConnexion.this.activity, "splascreen_" + splashscreen.getIdBanniere(), currentTime);
                        SSOuvertureCompteConnexion.this.activity.addFragmentToBackStack(splashscreensFragment, true);
                        return;
                    }
                }

                // The footer is put on its map tab before the map fragment replaces the current
                // one.
                SSOuvertureCompteConnexion.this.activity.getNavigationFooterView().selectCarte();

                final SSCarteFragment carteFragment = new SSCarteFragment();
                if (this.resultInt != null && this.resultInt > 0) {
                    carteFragment.setForceInfobulleIndex(this.resultInt);
                }

                SSOuvertureCompteConnexion.this.activity.setFragment(carteFragment, true);

                // A pending deeplink is opened as an ACTION_VIEW intent. A pending Batch in-app
                // message is popped and shown only in this case, after the deeplink intent has
                // started.
                if (SSOuvertureCompteConnexion.this.activity.getDeeplinkToken().length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(SSOuvertureCompteConnexion.this.activity.getDeeplinkToken()));
                    startActivity(intent);

                    final BatchMessage message = Batch.Messaging.popPendingMessage();
                    if (message != null) {
                        Batch.Messaging.show(activity, message);
                    }
                }
            }
        }
    }

    /**
     * Required-version check. The minimum version is read from local setup storage under
     * "_APP_ANDROID_REQUIRED_VERSION_" off the UI thread; any read error is logged and leaves
     * version unset.
     */
    private class ConfigurationTask extends SSAsyncTask {

        String version;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                this.version = SSSetupDAO.configuration(activity, "_APP_ANDROID_REQUIRED_VERSION_");
            } catch (Exception e) {
                SSUtils.log("SSOuvertureCompteConnexion", "Error ConfigurationTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            PackageInfo packageInfo;
            try {
                packageInfo = SSOuvertureCompteConnexion.this.activity.getPackageManager().getPackageInfo(SSOuvertureCompteConnexion.this.activity.getPackageName(), 0);
                // The installed version is versionName and versionCode joined by a dot, so
                // versionName "3.2" with versionCode 45 is compared as "3.2.45". A negative result
                // means the installed app is older than required.
                int versionCompare = SSUtils.versionCompare(packageInfo.versionName + "." + packageInfo.versionCode, this.version);
                if (versionCompare < 0) {
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(SSOuvertureCompteConnexion.this.activity);
                    dlgAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    dlgAlert.setTitle(getString(R.string.version_obsolete));
                    // The dialog cannot be dismissed with back or an outside tap. Its single
                    // button opens the app's store page and finishes the activity, so an outdated
                    // install cannot get past this screen.
                    dlgAlert.setCancelable(false);
                    dlgAlert.setMessage(getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android_mandatory));
                    dlgAlert .setPositiveButton(R.string.telecharger_la_mise_a_jour, (dialog, i) -> {
                        final String appPackageName = SSOuvertureCompteConnexion.this.activity.getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        SSOuvertureCompteConnexion.this.activity.finish();
                    });
                    dlgAlert .show();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Email/password sign-in. execute takes email, password and reCAPTCHA token in that order. On
     * success it sets a Batch user attribute and chains CustomerTask, leaving the loader visible
     * for it; each failure branch shows a dialog and hides the loader.
     */
    private class SignInTask extends AsyncTask<String, Void, JSONObject> {

        String email;
        String password;
        String reCaptchaToken;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SSOuvertureCompteConnexion.this.activity.showLoader(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            if (params.length >= 2) {
                this.email = params[0];
                this.password = params[1];
                this.reCaptchaToken = params[2];

                // The response is also kept in the signin field, which onPostExecute reads for
                // message and error.
                SSOuvertureCompteConnexion.this.signin = SSWebServices.signin(
                        SSOuvertureCompteConnexion.this.activity,
                        this.email, this.password, this.reCaptchaToken);
                return SSOuvertureCompteConnexion.this.signin;
            } else {
                try {
                    throw new Exception("Two parameters expected, " + params.length + " found.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Once the view is gone the loader is cleared and no dialog is attempted.
            if (SSOuvertureCompteConnexion.this.getView() == null) {
                SSOuvertureCompteConnexion.this.activity.showLoader(false);
                return;
            }
            if (jsonObject != null) {
                if (SSJSONUtils.getBooleanValue(jsonObject, "connectionStatus")) {
                    try {
                        BatchUserDataEditor batchUserDataEditor = Batch.User.editor();
                        // Marks the Batch user with first_connexion = 1; the editor's changes are
                        // applied only by save().
                        batchUserDataEditor.setAttribute("first_connexion", 1L);
                        batchUserDataEditor.save();

                        // The loader stays up; CustomerTask hides it when it finishes.
                        CustomerTask customerTask = new CustomerTask();
                        customerTask.execute();
                    } catch (Exception e) {
                        SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                                getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                                getString(R.string.connexion_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement),
                                "connexion/identification");
                        SSOuvertureCompteConnexion.this.activity.showLoader(false);
                    }
                } else if (SSJSONUtils.getNullableStringValue(SSOuvertureCompteConnexion.this.signin, "message") != null) {
                    if (SSJSONUtils.getStringValue(SSOuvertureCompteConnexion.this.signin, "error").contentEquals("need_reset_password")) {
                        SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                                getResources().getString(R.string.connexion_impossible),
                                SSJSONUtils.getNullableStringValue(SSOuvertureCompteConnexion.this.signin, "message"),
                                getString(R.string.annuler), null,
                                getString(R.string.ok), (dialog, which) -> {
                                    SSOuvertureCompteConnexion.this.activity.showLoader(true);
                                    // Inside the lambda, this is the SignInTask, so this.email is
                                    // the address captured in doInBackground.
                                    new OubliePasswordTask().execute(this.email);
                                });
                    } else {
                        SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                                getResources().getString(R.string.connexion_impossible),
                                SSJSONUtils.getNullableStringValue(SSOuvertureCompteConnexion.this.signin, "message"),
                                getResources().getString(R.string.ok), null);
                    }

                    SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                            getString(R.string.connexion_impossible),
                            SSJSONUtils.getNullableStringValue(SSOuvertureCompteConnexion.this.signin, "message"),
                            "connexion/identification");
                    SSOuvertureCompteConnexion.this.activity.showLoader(false);
                } else {
                    SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                            getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_verifier_vos_identifiants),
                            getResources().getString(R.string.ok), null);
                    SSOuvertureCompteConnexion.this.activity.showLoader(false);
                }
            } else {
                SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                        getResources().getString(R.string.connexion_impossible),
                        getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                        getString(R.string.connexion_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        "connexion/identification");
                SSOuvertureCompteConnexion.this.activity.showLoader(false);
            }
        }
    }

    /**
     * Loads the customer after an email sign-in. The fetched object goes into the shared field.
     * onPostExecute accepts it only when id_customer is non-empty and parses to a positive number;
     * then it tracks the login, posts the customer on EventBus with code 3, runs checkRgpd and
     * stops the spinner.
     */
    private class CustomerTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            SSOuvertureCompteConnexion.this.customer = SSWebServices.customer(SSOuvertureCompteConnexion.this.activity);
            if (SSOuvertureCompteConnexion.this.customer != null) {
                return SSOuvertureCompteConnexion.this.customer;
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            if (SSOuvertureCompteConnexion.this.customer != null) {

                String idCustomer = SSJSONUtils.getStringValue(SSOuvertureCompteConnexion.this.customer, "id_customer");

                // Example: an id_customer of "0" fails the check and shows the
                // check-your-credentials dialog, just like an empty id.
                if (idCustomer.length() > 0 && Integer.parseInt(idCustomer) > 0) {
                    SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Login", new Bundle(), idCustomer);
                    JSONObject neolaneParams = SSJSONUtils.getJSONObject(SSOuvertureCompteConnexion.this.customer, "NeolaneParams");
                    if (neolaneParams != null) {
                        String neolaneIdCustomer = SSJSONUtils.getStringValue(neolaneParams, "account");
                        if (neolaneIdCustomer.length() > 0) {
                            Bundle eventParameters = new Bundle();
                            eventParameters.putString("user_id_customer_neolane", neolaneIdCustomer);
                            eventParameters.putString("ev_connexion_method", "connexion");
                            SSTracking.trackAdjust(SSOuvertureCompteConnexion.this.activity, "Connection", eventParameters, idCustomer);
                        }
                    }

                    EventBus.getDefault().post(new SSBusMessage(3, SSOuvertureCompteConnexion.this.customer));

                    SSOuvertureCompteConnexion.this.checkRgpd();

                    if (SSOuvertureCompteConnexion.this.connexionAnimationDrawable != null) {
                        SSOuvertureCompteConnexion.this.connexionAnimationDrawable.stop();
                    }
                } else {
                    SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                            getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_verifier_vos_identifiants),
                            getResources().getString(R.string.ok), null);
                }
            } else {
                SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                        SSOuvertureCompteConnexion.this.activity.getResources().getString(R.string.recuperation_des_donnees_impossible),
                        SSOuvertureCompteConnexion.this.activity.getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        SSOuvertureCompteConnexion.this.activity.getResources().getString(R.string.ok), null);
            }

            // The loader is hidden at the end of every branch.
            SSOuvertureCompteConnexion.this.activity.showLoader(false);
        }
    }

    /**
     * Password reset request for one email address. Any other number of parameters returns null
     * and ends in the action-impossible dialog.
     */
    private class OubliePasswordTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SSOuvertureCompteConnexion.this.activity.showLoader(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            if (params != null && params.length == 1) {
                final String email = params[0];
                return SSWebServices.resetPassword(SSOuvertureCompteConnexion.this.activity, email);
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // The loader is hidden before the view check, so it is cleared even when the screen
            // has already gone.
            SSOuvertureCompteConnexion.this.activity.showLoader(false);
            if (SSOuvertureCompteConnexion.this.getView() == null) {
                return;
            }

            if (jsonObject != null) {
                // A server message takes precedence and is shown without tracking. A message key
                // holding an empty string shows nothing, and the error key is then not consulted.
                if (SSJSONUtils.getNullableStringValue(jsonObject, "message") != null) {
                    final String message = SSJSONUtils.getStringValue(jsonObject, "message");
                    if (message.length() > 0) {
                        SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                                getResources().getString(R.string.mot_de_passe_oublie),
                                message,
                                getResources().getString(R.string.ok), null);
                    }
                } else if (SSJSONUtils.getNullableStringValue(jsonObject, "error") != null) {
                    final String error = SSJSONUtils.getStringValue(jsonObject, "error");
                    if (error.length() > 0) {
                        SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                                getResources().getString(R.string.mot_de_passe_oublie),
                                error,
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                                getString(R.string.action_impossible),
                                error,
                                "connexion/identification");
                    }
                }
            } else {
                SSOuvertureCompteConnexion.this.activity.showAlertDialog(
                        getResources().getString(R.string.action_impossible),
                        getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                        getString(R.string.action_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        "connexion/identification");
            }
        }
    }

    /**
     * Receives the Google sign-in result. It is public because googleAction launches the intent on
     * the activity with request code 99 rather than on this fragment. getResult throws an
     * ApiException when sign-in failed; that, like a missing or empty ID token, ends with the
     * loader hidden and a try-again-later dialog.
     */
    public void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null && account.getIdToken() != null && account.getIdToken().length() > 0) {
                this.activity.showLoader(true);
                // On success the loader stays visible until GoogleLoginTask posts its result. When
                // reCAPTCHA is not active the login still runs, with no reCAPTCHA token.
                SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.GOOGLE, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                    @Override
                    public void success(String token) {
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.setReCaptchaToken(token);
                        googleLoginTask.startTask();
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);
                        activity.showAlertDialog(
                                getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);
                        GoogleLoginTask googleLoginTask = new GoogleLoginTask();
                        googleLoginTask.setGoogleIdToken(account.getIdToken());
                        googleLoginTask.startTask();
                    }
                });
            } else {
                this.activity.showLoader(false);
                this.activity.showAlertDialog(
                        getString(R.string.connexion_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
        } catch (Exception e) {
            this.activity.showLoader(false);
            this.activity.showAlertDialog(
                    getString(R.string.connexion_impossible),
                    getString(R.string.veuillez_reessayer_ulterieurement),
                    getString(R.string.ok), null);
        }
    }

    /**
     * Shared end of the email flow, used by both the success and the notActive reCAPTCHA
     * callbacks; token is null in the notActive case.
     */
    private void connexionAction(String email, String mdp, String token) {
        this.activity.showLoader(true);
        SignInTask signInTask = new SignInTask();
        signInTask.execute(email, mdp, token);
    }

    /**
     * Skips login. CartTask runs with whatever customer the field holds, which is null when nobody
     * has signed in on this screen.
     */
    public void ignorerAction() {
        SSUtils.hideKeyboard(activity);

        this.activity.showLoader(true);

        CartTask cartTask = new CartTask();
        cartTask.startTask();
    }

    /**
     * The reset is requested for the trimmed email field; an address rejected by
     * SSUtils.isValidEmail gets a format error dialog and a tracked "erreur" event instead.
     */
    public void mdpOublieAction() {
        String email = "";

        if (this.emailEditText.getText() != null) {
            email = this.emailEditText.getText().toString().trim();
        }

        if (SSUtils.isValidEmail(email)) {
            OubliePasswordTask oubliePasswordTask = new OubliePasswordTask();
            oubliePasswordTask.execute(email);
        } else {
            this.activity.showAlertDialog(getResources().getString(R.string.action_impossible),
                    getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                    getString(R.string.action_impossible),
                    getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    "connexion/identification");
        }
    }

    /**
     * Email login entry point. Checks run in order: email format first, then a non-empty password.
     * Both values are trimmed, so a password of only spaces counts as empty and surrounding spaces
     * are never sent.
     */
    public void connexionAction() {
        SSUtils.hideKeyboard(activity);

        SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "compte", "connexion", "Mail", "connexion/identification");

        String email = (emailEditText.getText() != null ? emailEditText.getText().toString().trim() : "");
        String mdp = (mdpEditText.getText() != null ? mdpEditText.getText().toString().trim() : "");

        if (SSUtils.isValidEmail(email)) {
            if (!mdp.isEmpty()) {
                this.activity.showLoader(true);

                // The loader covers the reCAPTCHA step. Each callback hides it first; the success
                // and notActive paths then hand over to connexionAction(email, mdp, token), which
                // shows it again for the network call.
                SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.LOGIN, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                    @Override
                    public void success(String token) {
                        activity.showLoader(false);
                        connexionAction(email, mdp, token);
                    }

                    @Override
                    public void failure() {
                        activity.showLoader(false);
                        activity.showAlertDialog(
                                getResources().getString(R.string.connexion_impossible),
                                getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                                getResources().getString(R.string.ok), null);
                        SSTracking.trackEvent(SSOuvertureCompteConnexion.this.activity, "erreur",
                                getString(R.string.connexion_impossible),
                                getString(R.string.veuillez_reessayer_ulterieurement),
                                "connexion/identification");
                    }

                    @Override
                    public void notActive() {
                        activity.showLoader(false);
                        connexionAction(email, mdp, null);
                    }
                });
            } else {
                this.activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                        getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes),
                        getResources().getString(R.string.ok), null);
                SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "erreur",
                        getString(R.string.connexion_impossible),
                        getString(R.string.tous_les_champs_doivent_etre_renseignes),
                        "connexion/identification");
            }
        } else {
            this.activity.showAlertDialog(getResources().getString(R.string.connexion_impossible),
                    getResources().getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getResources().getString(R.string.ok), null);
            SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "erreur",
                    getString(R.string.connexion_impossible),
                    getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    "connexion/identification");
        }
    }

    /**
     * Goes straight to the map without CartTask, so no cart preparation, tutorial, splashscreen or
     * deeplink handling happens on this path.
     */
    public void passerCommandeAction() {
        this.activity.getNavigationFooterView().selectCarte();

        final SSCarteFragment carteFragment = new SSCarteFragment();
        SSOuvertureCompteConnexion.this.activity.setFragment(carteFragment, true);
    }

    /**
     * Starts the Facebook login through the LoginButton. An unexpired current token is logged out
     * first, because a LoginButton clicked during an active session offers to log out instead of
     * starting a new login.
     */
    public void facebookAction() {
        SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "compte", "connexion", "Facebook", "connexion/identification");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            LoginManager.getInstance().logOut();
        }

        this.activity.saveLastExitAppDate();
        this.facebookLoginButton.performClick();
    }

    /**
     * Starts Google sign-in. The loader shown here is hidden by handleGoogleSignInResult on every
     * failure path.
     */
    public void googleAction() {
        SSTracking.trackEvent( SSOuvertureCompteConnexion.this.activity, "compte", "connexion", "Google", "connexion/identification");
        this.activity.showLoader(true);

        // Signing out the previous Google session lets the account chooser appear again instead of
        // reusing the last account. signOut needs a connected client (not yet, or without Play services).
        if (this.activity.getGoogleApiClient() != null && this.activity.getGoogleApiClient().isConnected()) {
            Auth.GoogleSignInApi.signOut(this.activity.getGoogleApiClient());
        }

        final Intent signInIntent = this.googleSignInClient.getSignInIntent();
        // The result comes back to the activity with request code 99, not to this fragment.
        this.activity.startActivityForResult(signInIntent, 99);
    }

    /**
     * Continues after a successful Facebook login using the token the SDK now holds. Without a
     * current token it only shows the try-again-later dialog. With one it runs reCAPTCHA and
     * starts FacebookLoginTask, with the reCAPTCHA token on success and without it when reCAPTCHA
     * is not active.
     */
    private void facebookLogin() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            this.activity.showLoader(true);
            SSRecaptchaHelper.start(this.activity, SSRecaptchaHelper.RECAPTCHA_TYPE.FACEBOOK, new SSRecaptchaHelper.OnRecaptchaHelperListener() {
                @Override
                public void success(String token) {
                    FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.setReCaptchaToken(token);
                    facebookLoginTask.startTask();
                }

                @Override
                public void failure() {
                    activity.showLoader(false);
                    activity.showAlertDialog(
                            getResources().getString(R.string.connexion_impossible),
                            getResources().getString(R.string.veuillez_reessayer_ulterieurement),
                            getResources().getString(R.string.ok), null);
                }

                @Override
                public void notActive() {
                    activity.showLoader(false);
                    final FacebookLoginTask facebookLoginTask = new FacebookLoginTask();
                    facebookLoginTask.setFacebookToken(accessToken.getToken());
                    facebookLoginTask.startTask();
                }
            });
        } else {
            this.activity.showAlertDialog(
                    getString(R.string.connexion_impossible),
                    getString(R.string.veuillez_reessayer_ulterieurement),
                    getString(R.string.ok), null);
        }
    }

    @Override
    public boolean isChildren() {
        return false;
    }
}
