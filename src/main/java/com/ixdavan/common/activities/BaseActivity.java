package com.ixdavan.common.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.blogc.android.views.ExpandableTextView;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdavan.common.R;
import com.ixdavan.common.SSApplication;
import com.ixdavan.common.SSLocaleManager;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.actualites.SSActualitesTableFragment;
import com.ixdavan.common.fragments.actualites.SSInstagramFragment;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.carte.SSCategorieFragment;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.fragments.carte.connexion.SSPanierConnexionFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.commande.SSCommandesFragment;
import com.ixdavan.common.fragments.commande.connexion.SSCommandeConnexionFragment;
import com.ixdavan.common.fragments.compte.SSCompteFragment;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.fragments.compte.connexion.SSComptePasswordFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientDetailFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientFragment;
import com.ixdavan.common.fragments.compte.serviceclient.SSServiceClientSectionFragment;
import com.ixdavan.common.fragments.menu.SSMentionsLegalesFragment;
import com.ixdavan.common.fragments.menu.cgv.SSCgvFragment;
import com.ixdavan.common.fragments.menu.consentement.SSConsentementFragment;
import com.ixdavan.common.fragments.menu.consentement.SSParametreFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageLandingFragment;
import com.ixdavan.common.fragments.menu.recrutement.SSRecrutementFragment;
import com.ixdavan.common.fragments.ouverture.SSBienvenueFragment;
import com.ixdavan.common.fragments.ouverture.SSCountriesFragment;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.fragments.ouverture.SSPaysSwitchFragment;
import com.ixdavan.common.fragments.ouverture.SSResetPasswordFragment;
import com.ixdavan.common.fragments.ouverture.SSSplashscreensFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielFragment;
import com.ixdavan.common.fragments.ouverture.SSTutorielsFragment;
import com.ixdavan.common.fragments.shop.SSShopFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSCache;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSLocalization;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.footer.SSNavigationFooterView;
import com.ixdavan.common.view.menu.SSMenuView;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Throughout this class, the last element of historyFragment is treated as the visible fragment.
 * Many branches read it without checking for an empty list, so they rely on at least one fragment
 * having been set first.
 */
public class BaseActivity extends SSActivity implements Serializable {

    private SSMenuView menuView;
    private SSNavigationBarView navigationBar;
    private boolean isMenuOpened;
    private SSNavigationFooterView navigationFooterView;
    private View menuOpenOverlayView;
    private RelativeLayout cartLayout, mainLayout, messageLayout;
    private LinearLayout mainLinearLayout;
    private TextView cartQuantiteTextView, cartTitleTextView, cartPrixTextView;
    /**
     * storeClosedAlertDialog is created once and reused, so showStoreClosedAlert can tell whether
     * it is already on screen with isShowing.
     */
    private View popupBackgroundView;private AlertDialog storeClosedAlertDialog;
    /**
     * Flipped on every showMenu call, whatever its source. showMenuNavBar passes the current value
     * as the requested open state before the flip happens.
     */
    private boolean show1;
    /**
     * Set and cleared inside the same showMenu call. It only turns away a showMenu call made while
     * that call is still running.
     */
    private boolean isAnimate;
    /**
     * Width of the side menu in pixels. It stays 0 until the menu's onMeasured callback reports
     * it, and every menu translation and margin below is derived from it.
     */
    private int sizeMenu;
    private RelativeLayout popupLayout;
    /**
     * The intent that launched the activity. BackgroundUpdateTask reads its data URI to decide
     * whether to skip the account login screen for a come_in activation link.
     */
    private Intent externalIntent = null;
    private RelativeLayout popupBackgroundLayout;
    private RelativeLayout popupContentLayout;
    /**
     * Static copies of the latest cart and customer JSON, written by reloadCart, reloadCustomer
     * and GetCustomerTask. They outlive the activity instance, and showCompte/showCommandes treat
     * a null mainCustomer as "not loaded yet".
     */
    public static JSONObject mainCart;
    public static JSONObject mainCustomer;
    private JSONObject customer;
    /**
     * cartEmpty chooses between the footer and the cart bar in showFooter. canShowPanier decides
     * in cartAction whether the cart opens directly or the delivery search comes first. Both are
     * recomputed by every reloadCart.
     */
    private boolean cartEmpty = true, canShowPanier = false;
    private SSBienvenueFragment bienvenueFragment;
    private AnimationDrawable loaderAnimationDrawable;
    private LinearLayout loaderAnimationLayout;
    private boolean isLoading;
    /**
     * Minutes of absence after which onResume reloads everything. For example, an exit saved at
     * 10:00 and a resume at 10:25 gives 25 > 20, so it reloads; a resume at 10:15 does not.
     */
    private static final Integer TIMEOUT_APP = 20; // minutes
    /**
     * Set to true when BackgroundUpdateTask starts and reset to false only after it succeeds. A
     * failed or interrupted update therefore forces another reload on the next onResume, whatever
     * the timeout.
     */
    private boolean forceReload = false;
    private ExpandableTextView expandableMessageTextView;
    private ImageButton messageCollapseButton;
    private SSCompteConnexionFragment compteFragment;
    /**
     * BackgroundUpdateTask sets this to the livraison deep link when prepareCart returns null. The
     * stored value is only exposed through the getter.
     */
    private String deeplinkToken = "";
    /**
     * When true, the next showAlertDialog call shows nothing and resets the flag. Exactly one
     * alert is swallowed per set.
     */
    private boolean autoDeconnexion = false;

    public String getDeeplinkToken() {
        return deeplinkToken;
    }

    public void setDeeplinkToken(String deeplinkToken) {
        this.deeplinkToken = deeplinkToken;
    }

    public void setAutoDeconnexion(boolean autoDeconnexion) {
        this.autoDeconnexion = autoDeconnexion;
    }

    // Stockage google api
    private GoogleApiClient googleApiClient;
    private GoogleSignInOptions googleSignInOptions;

    public GoogleSignInOptions getGoogleSignInOptions() {
        return googleSignInOptions;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean isCartEmpty() {
        return cartEmpty;
    }

    public SSMenuView getMenuView() {
        return menuView;
    }

    public void setMenuView(SSMenuView menuView) {
        this.menuView = menuView;
    }

    public SSNavigationBarView getNavigationBar() {
        return navigationBar;
    }

    public SSNavigationFooterView getNavigationFooterView() {
        return navigationFooterView;
    }

    public Intent getExternalIntent() {
        return externalIntent;
    }

    public void setExternalIntent(Intent externalIntent) {
        this.externalIntent = externalIntent;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    // Locations
    private boolean isLocating = false;
    private long lastLocatingTime = 0l;
    /**
     * Kept so initLocation can unregister the previous GNSS callback before registering a new one,
     * and onDestroy can unregister the last one.
     */
    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback;
    private FusedLocationProviderClient locationClient;
    /**
     * locationClient and locationUpdatesCallback are stored as a pair. A repeated initLocation
     * removes the old updates before requesting new ones, and onDestroy removes the last pair.
     */
    private LocationCallback locationUpdatesCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView, so the views inflated next are created
        // after SSLocaleManager has run.
        SSLocaleManager.setLocale(this);
        setContentView(R.layout.activity_main);
        Batch.Messaging.setDoNotDisturbEnabled(true);
        // At this point loaderAnimationDrawable has not been built yet (that happens further
        // down), so showLoader changes neither the loader's visibility nor isLoading.
        showLoader(true);
        // Clears the saved shop-map camera values and lastExitDate at creation; onDestroy clears
        // them again.
        deleteSharedPreferences();

        loaderAnimationLayout = findViewById(R.id.loaderAnimationLayout);
        ImageView loaderImageView = findViewById(R.id.loaderImageView);
        menuOpenOverlayView = findViewById(R.id.menuOpenOverlayView);
        menuView = findViewById(R.id.menuView);
        mainLayout = findViewById(R.id.mainLayout);
        mainLinearLayout = findViewById(R.id.mainLinearLayout);
        messageLayout = findViewById(R.id.messageLayout);
        expandableMessageTextView = findViewById(R.id.expandableMessageTextView);
        messageCollapseButton = findViewById(R.id.messageCollapseButton);
        navigationBar = findViewById(R.id.navigationBar);

        // Installs a process-wide default CookieHandler, which java.net HTTP connections use to
        // store and send cookies across requests.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);

        // Chargement google api
        googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the GoogleApiClient's connection to this activity's lifecycle. The
        // sign-in options built just above are the ones exposed to fragments through
        // getGoogleSignInOptions.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this,null)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions).build();

        expandableMessageTextView.setAnimationDuration(200L);
        messageCollapseButton.setOnClickListener(v -> BaseActivity.this.collapseMessage());

        // The navigation bar's single callback opens the account-switch confirmation in
        // changeAction.
        navigationBar.setOnNavigationBarViewListener(v -> BaseActivity.this.changeAction());

        navigationFooterView = findViewById(R.id.navigationFooterView);
        // Each footer tab does nothing when historyFragment is empty or when the matching fragment
        // is already on top. This prevents the same screen from being pushed twice by a repeated
        // tap.
        navigationFooterView.setOnNavigationFooterViewListener(new SSNavigationFooterView.OnNavigationFooterViewListener() {
            @Override
            public void selectActualites(SSNavigationFooterView view) {
                if (historyFragment != null && historyFragment.size()>0) {
                    if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSActualitesFragment)) {
                        setFragment(new SSActualitesFragment());
                    }
                }
            }

            @Override
            public void selectShop(SSNavigationFooterView view) {
                if (historyFragment != null && historyFragment.size()>0) {
                    if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSShopFragment)) {
                        // Before switching to the shop tab, onDestroyView is called directly on
                        // every fragment still in the history.
                        for (SSFragmentParent fragment : historyFragment) {
                            fragment.onDestroyView();
                        }
                        setFragment(new SSShopFragment());
                    }
                }
            }

            @Override
            public void selectCarte(SSNavigationFooterView view) {
                if (historyFragment != null  && historyFragment.size()>0) {
                    if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSCarteFragment)) {
                        setFragment(new SSCarteFragment());
                    }
                }
            }

            @Override
            public void selectCompte(SSNavigationFooterView view) {
                if (historyFragment != null && historyFragment.size()>0) {
                    // Both the connected account fragment and the login fragment count as "account
                    // already shown". Otherwise showCompte picks between them from mainCustomer.
                    if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSCompteFragment) && !(historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment)) {
                        showCompte();
                    }
                }
            }

            @Override
            public void selectCommandes(SSNavigationFooterView view) {
                if (historyFragment != null && historyFragment.size()>0) {
                    if (!(historyFragment.get(historyFragment.size() - 1) instanceof SSCommandesFragment)) {
                        showCommandes();
                    }
                }
            }
        });

        cartLayout = findViewById(R.id.cartLayout);
        cartLayout.setOnClickListener(v -> BaseActivity.this.cartAction());

        cartQuantiteTextView = findViewById(R.id.cartQuantiteTextView);
        cartTitleTextView = findViewById(R.id.cartTitleTextView);

        // The quantity badge gets a dark rounded background with a 16dp corner radius, built in
        // code rather than in the layout.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(ContextCompat.getColor(this, R.color.ss_color_dark));
        gd.setCornerRadius(SSUtils.getValueInDP(this, 16));
        cartQuantiteTextView.setBackground(gd);
        cartPrixTextView = findViewById(R.id.cartPrixTextView);

        popupLayout = findViewById(R.id.popupLayout);
        // A tap anywhere on the popup container closes the popup, the same as pressing back.
        popupLayout.setOnClickListener(v -> hidePopupView());

        popupBackgroundLayout = findViewById(R.id.popupBackgroundLayout);
        popupBackgroundView = findViewById(R.id.popupBackgroundView);
        popupContentLayout = findViewById(R.id.popupContentLayout);

        // The dimmed overlay over the content only shows while the menu is open, and tapping it
        // closes the menu with animation.
        menuOpenOverlayView.setOnClickListener(v -> showMenu(false, true));

        ((SSMenuView)menuView).setOnMeasured(result -> {
            // Once the menu knows its width, that width becomes sizeMenu. The menu is snapped to
            // its current state without animation and pushed off-screen by a negative right margin
            // equal to its width, e.g. a 300px menu gets rightMargin -300.
            menuView.getLayoutParams().width = result;
            sizeMenu = result;
            showMenu(isMenuOpened, false);
            ((RelativeLayout.LayoutParams)menuView.getLayoutParams()).rightMargin = -sizeMenu;
            menuView.requestLayout();
        });
        isMenuOpened = false;

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // Builds the spinner animation from a sprite asset; showLoader has no effect until this
        // drawable exists.
        loaderAnimationDrawable = SSUtils.getAnimationDrawable(this, loaderImageView, "sprite-spinner.png", 70, 80, 80, 14);

        // The launching intent is kept in externalIntent for BackgroundUpdateTask, and its data is
        // reported to Adjust.
        if (getIntent()!=null) {
            this.externalIntent = getIntent();
            Adjust.appWillOpenUrl(getIntent().getData(), getApplicationContext());
        } else {
            this.externalIntent = null;
        }

        // Location setup runs through BaseActivityPermissionsDispatcher with a permission check.
        // Permission results come back through onRequestPermissionsResult below.
        BaseActivityPermissionsDispatcher.initLocationWithPermissionCheck(BaseActivity.this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching the already-running activity is passed to Batch and Adjust first,
        // then routed as a deep link by handleIntent.
        Batch.onNewIntent(this, intent);
        Adjust.appWillOpenUrl(intent.getData(), getApplicationContext());
        handleIntent(intent);
    }

    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getData() == null) {
            return;
        }
        Adjust.appWillOpenUrl(intent.getData(), this);
        Uri uri = intent.getData();
        String absolutePath = uri.toString();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        // A null path is normalised to an empty string so the startsWith checks on path below
        // never see null.
        if (path == null) {
            path = "";
        }

        Log.d("TODO:", "TODO: handleIntent scheme : " + scheme + "   host : " + host + "   path : " + path);

        // ixdavan:// scheme
        if (scheme != null && scheme.contentEquals("ixdavan")) {
            if (host != null && host.length() > 0) {
                // La carte
                if (host.contentEquals("default")) {
                    // The carte switch is posted with a 500 ms delay on a Handler, so it runs
                    // after handleIntent has returned rather than inside it.
                    new Handler().postDelayed(() -> {
                        navigationFooterView.selectCarte();
                        setFragment(new SSCarteFragment(), false);
                    }, 500);

                // Catégorie
                } else if (host.contentEquals("category")) {
                    String idCategorie = uri.getQueryParameter("id_category");
                    String linkRewrite = uri.getQueryParameter("link_rewrite");
                    // A missing id_category is resolved from link_rewrite through SSCarteDAO. If
                    // both are absent, the carte opens with no category selected.
                    if ((idCategorie == null || idCategorie.length() == 0) && (linkRewrite  != null && linkRewrite.length() > 0)) {
                        idCategorie = SSCarteDAO.idCategorie(this, linkRewrite);
                    }
                    String finalIdCategorie = idCategorie;
                    new Handler().postDelayed(() -> {
                        navigationFooterView.selectCarte();
                        boolean byDesire = false;
                        if (finalIdCategorie != null && finalIdCategorie.length() > 0) {
                            // By-desire navigation is only considered when the setup flag equals
                            // "1" and a category id is known. SSCarteDAO then says whether that
                            // category belongs to it.
                            if (SSSetupDAO.configuration(BaseActivity.this, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_").contentEquals("1")) {
                                byDesire = SSCarteDAO.categorieByDesire(this, finalIdCategorie);
                            }
                        }
                        SSCarteFragment carteFragment = new SSCarteFragment();
                        carteFragment.setByDesire(byDesire);
                        if (finalIdCategorie != null && finalIdCategorie.length() > 0) {
                            carteFragment.setSelectedIdCategory(finalIdCategorie);
                        }
                        setFragment(carteFragment, false);
                        if (finalIdCategorie != null && finalIdCategorie.length() > 0) {
                            // The category header is clicked programmatically a further 500 ms
                            // after the carte fragment is set, so the category opens about one
                            // second after the link arrives.
                            new Handler().postDelayed(carteFragment::clickOnHeader, 500);
                        }
                    }, 500);

                // Produit
                } else if (host.contentEquals("product")) {
                    String idProduit = uri.getQueryParameter("id_product");
                    if (idProduit != null && idProduit.length() > 0) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            BaseActivity.this.navigationFooterView.selectCarte();
                            SSCarteFragment carteFragment = new SSCarteFragment();
                            BaseActivity.this.setFragment(carteFragment, false);
                            int jourIndex = SSGeolocation.shared().currentJour(BaseActivity.this);
                            int heureInt = SSGeolocation.shared().currentHeure(BaseActivity.this);
                            Date laDate = SSGeolocation.shared().currentDate(BaseActivity.this);
                            try {
                                // Integer.parseInt throws for a non-numeric id_product. The
                                // exception is caught below and only logged, leaving the plain
                                // carte shown.
                                SSProduit produit = SSCarteDAO.produit(BaseActivity.this, Integer.parseInt(idProduit), jourIndex, heureInt, laDate);
                                if (produit != null) {
                                    // Custom-box products open SSCustomBoxFragment and others open
                                    // SSProduitFragment. An unknown id yields a null produit and
                                    // nothing is pushed over the carte.
                                    if (SSCarteDAO.isCustomBox(BaseActivity.this, produit.getIdProduit())) {
                                        SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                                        customBoxFragment.setProduit(produit);
                                        addFragmentToBackStack(customBoxFragment, true, true);
                                    } else {
                                        SSProduitFragment produitFragment = new SSProduitFragment();
                                        produitFragment.setProduit(produit);
                                        addFragmentToBackStack(produitFragment, true, true);
                                    }
                                }
                            } catch (Exception e) {
                                SSUtils.log("BaseActivity", "Error handleIntent : "+e.getMessage());
                            }
                        }, 500);
                    }

                // Livraison
                } else if (host.contentEquals("livraison")) {
                    new Handler().postDelayed(() -> {
                        navigationFooterView.selectCarte();
                        SSCarteFragment carteFragment = new SSCarteFragment();
                        // Info bubbles on the new carte are held back for 2 s while the delivery
                        // search is pushed on top, then allowed again by the delayed reset.
                        carteFragment.setPreventInfobulle(true);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> carteFragment.setPreventInfobulle(false), 2000);
                        setFragment(carteFragment, false);
                        addFragmentToBackStack(new SSLivraisonFragment(), true, true);
                        SSTracking.trackEvent(BaseActivity.this, "adresse de livraison", "recherche", (SSGeolocation.shared().isPresetAdresse()?"oui":"non"), "carte/catégorie");
                    }, 500);

                // Clic & Collect
                } else if (host.contentEquals("clic_collect")) {
                    // On va derrière
                    backToFragment(SSLivraisonFragment.class.getName(), true);

                    if (historyFragment.size()>0 && historyFragment.get(historyFragment.size() - 1) instanceof SSLivraisonFragment) {
                        SSUtils.hideKeyboard(this);
                        SSLivraisonFragment livraisonFragment = (SSLivraisonFragment) historyFragment.get(historyFragment.size() - 1);
                        livraisonFragment.disableLivraison();
                        livraisonFragment.onClickShop();
                    } else {
                        // If no delivery screen was reached, a carte plus delivery search stack is
                        // built after 3 s, with info bubbles held back for 2 s as in the livraison
                        // branch.
                        new Handler().postDelayed(() -> {
                            navigationFooterView.selectCarte();
                            SSCarteFragment carteFragment = new SSCarteFragment();
                            carteFragment.setPreventInfobulle(true);
                            new Handler(Looper.getMainLooper()).postDelayed(() -> carteFragment.setPreventInfobulle(false), 2000);
                            setFragment(carteFragment, false);
                            addFragmentToBackStack(new SSLivraisonFragment(), true, true);
                        }, 3000);
                    }

                // Actualités
                } else if (host.contentEquals("news")) {
                    // A path starting with /liste opens the news list over the news tab. Any other
                    // path is treated as a single article.
                    if (path.startsWith("/liste")) {
                        navigationFooterView.selectActualites();
                        SSActualitesFragment actualitesFragment = new SSActualitesFragment();
                        actualitesFragment.setFromMenu(true);
                        setFragment(actualitesFragment);
                        addFragmentToBackStack(new SSActualitesTableFragment(), true);
                    } else {
                        String idActualite = uri.getQueryParameter("id_news");
                        if (idActualite == null || idActualite.length() == 0) {
                            String linkRewrite = uri.getQueryParameter("link_rewrite");
                            // With no id_news, the article id is looked up from link_rewrite. A
                            // non-numeric id is logged and leaves only the news tab shown.
                            idActualite = SSCmsDAO.idActualite(this, linkRewrite);
                        }
                        if (idActualite  != null && idActualite.length() > 0) {
                            navigationFooterView.selectActualites();
                            SSActualitesFragment actualitesFragment = new SSActualitesFragment();
                            actualitesFragment.setFromMenu(true);
                            setFragment(actualitesFragment);
                            SSActualite actualite = null;
                            try {
                                actualite = SSCmsDAO.actualite(this, Integer.parseInt(idActualite));
                            } catch (NumberFormatException e) {
                                SSUtils.log("BaseActivity", "Error handleIntent : "+e.getMessage());
                            }
                            if (actualite != null) {
                                SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                                actualiteDetailFragment.setCurrentActualite(actualite);
                                addFragmentToBackStack(actualiteDetailFragment, true);
                            }
                        }
                    }

                // Landing page
                } else if (host.contentEquals("landing")) {
                    String url = uri.getQueryParameter("url");
                    String widgetgroupLinkRewrite = uri.getQueryParameter("widgetgroup_link_rewrite");
                    // When url is missing, it is rebuilt as the app base URL plus "/" plus
                    // widgetgroup_link_rewrite. If neither is given, url stays empty and nothing
                    // opens.
                    if (url == null || url.length() == 0) {
                        url = "";
                        if (widgetgroupLinkRewrite  != null && widgetgroupLinkRewrite.length() > 0) {
                            url = SSUtils.getSSAppBaseUrl(this) + "/" + widgetgroupLinkRewrite;
                        }
                    }
                    if (url.length() > 0 && isAppUrl(url)) {
                        String newUrl = url;
                        if (newUrl.contains("?")) {
                            newUrl += "&plateform=android";
                        } else {
                            newUrl += "?plateform=android";
                        }
                        newUrl += "&app_version=" + SSUtils.getAppVersionString(this);
                        Intent sfullscreen = new Intent(BaseActivity.this, SSWebActivity.class);
                        sfullscreen.putExtra("urlString", newUrl);
                        startActivity(sfullscreen);
                    }

                // Post Instagram
                } else if (host.contentEquals("instagram")) {
                    String idInstagram = uri.getQueryParameter("id_post");
                    if (idInstagram != null && idInstagram.length() > 0) {
                        try {
                            SSInstagram instagram = SSCmsDAO.instagram(this, Integer.parseInt(idInstagram));
                            List<SSInstagram> instagrams = SSCmsDAO.instagrams(this, 0);
                            // The viewer only gets posts that have products attached. The
                            // requested post's position in that filtered list becomes the start
                            // index, and the index stays 0 when the post is not in the filtered
                            // list.
                            List<SSInstagram> instagramsFiltered = new ArrayList<>();
                            for (SSInstagram ins : instagrams) {
                                if (ins.getProduits().length() > 0) {
                                    instagramsFiltered.add(ins);
                                }
                            }
                            int index = 0;
                            for (SSInstagram ins : instagramsFiltered) {
                                if (instagram.getIdPost() == ins.getIdPost()) {
                                    index = instagramsFiltered.indexOf(ins);
                                    break;
                                }
                            }
                            // Exceptions from parsing the id or reading posts are caught below and
                            // only logged, so a bad id_post opens nothing.
                            if (instagram != null) {
                                SSInstagramFragment instagramFragment = new SSInstagramFragment();
                                instagramFragment.setInstagrams(instagramsFiltered);
                                instagramFragment.setIndex(index);
                                addFragmentToBackStack(instagramFragment, true, true);
                            }
                        } catch (Exception e) {
                            SSUtils.log("BaseActivity", "Error handleIntent : "+e.getMessage());
                        }
                    }

                // Compte -- Landing Parrainage
                } else if (host.contentEquals("parrainage-landing")) {
                    addFragmentToBackStack(new SSParrainageLandingFragment(), true, true);

                } else if (host.contentEquals("parrainage")) {
                    // Referral opens over the account screen only for a connected customer. A
                    // disconnected customer gets no screen change at all.
                    if (SSGeolocation.shared().isConnected()) {
                        getNavigationFooterView().selectCompte();
                        setFragment(new SSCompteFragment());
                        addFragmentToBackStack(new SSParrainageFragment(), true, true);
                    }

                } else if (host.contentEquals("login")) {
                    if (!SSGeolocation.shared().isConnected()) {
                        getNavigationFooterView().selectCompte();
                        setFragment(new SSCompteConnexionFragment());
                    }

                // Compte -- Mot de passe oublié
                } else if (host.contentEquals("reset_password")) {
                    if (!SSGeolocation.shared().isConnected()) {
                        getNavigationFooterView().selectCompte();
                        setFragment(new SSCompteConnexionFragment());
                    }
                    // The reset link is pushed over whatever fragment is current: the login screen
                    // when disconnected, or the current screen when connected.
                    String link = uri.getQueryParameter("link");
                    if (link != null && link.length() > 0) {
                        SSResetPasswordFragment resetPasswordFragment = new SSResetPasswordFragment();
                        resetPasswordFragment.setLink(link);
                        addFragmentToBackStack(resetPasswordFragment, false);
                    }

                    // Compte -- Service client
                } else if (host.contentEquals("compte") && path.startsWith("/service_client")) {
                    if (SSGeolocation.shared().isConnected()) {
                        getNavigationFooterView().selectCompte();
                        setFragment(new SSCompteFragment());
                        if (SSSetupDAO.configuration(this, "_USE_ZENDESK_CONTACT_").contentEquals("0")) {
                            String contactCenterURL = SSSetupDAO.configuration(this, "_SUPPORT_CENTER_BASE_URL_");
                            if (contactCenterURL.length() > 0) {
                                String apiLanguage = SSUtils.getSSAppLanguage(this);
                                contactCenterURL = SSUtils.getSSAppBaseUrl(this) + "/" + apiLanguage + "/" + contactCenterURL;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse("ixdavan://landing?url="+contactCenterURL));
                                startActivity(browserIntent);
                            }
                        } else {
                            addFragmentToBackStack(new SSServiceClientFragment(), false);
                            String idCategorie = uri.getQueryParameter("id_category");
                            String idSection = uri.getQueryParameter("id_section");
                            if (idCategorie != null && idCategorie.length() > 0) {
                                for (ZDCategorie categorie : SSZendeskDAO.categories(this)) {
                                    if (categorie.getIdCategorie().contentEquals(idCategorie)) {
                                        ArrayList<ZDSection> sections = SSZendeskDAO.sectionsInCategorie(this, idCategorie);
                                        // A category with exactly one section goes straight to
                                        // that section's detail screen. Zero or several sections
                                        // show the section list. Only the first category whose id
                                        // matches is used.
                                        if (sections.size() == 1) {
                                            ZDSection section = sections.get(0);
                                            SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                                            serviceClientDetailFragment.setSection(section);
                                            addFragmentToBackStack(serviceClientDetailFragment, true);
                                        } else {
                                            SSServiceClientSectionFragment serviceClientSectionFragment = new SSServiceClientSectionFragment();
                                            serviceClientSectionFragment.setCategorie(categorie);
                                            serviceClientSectionFragment.setSections(sections);
                                            addFragmentToBackStack(serviceClientSectionFragment, true);
                                        }
                                        break;
                                    }
                                }
                            } else if (idSection != null && idSection.length() > 0) {
                                ZDSection section = SSZendeskDAO.section(this, idSection);
                                if (section != null) {
                                    SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                                    serviceClientDetailFragment.setSection(section);
                                    addFragmentToBackStack(serviceClientDetailFragment, true);
                                }
                            }
                        }

                    } else {
                        setFragment(new SSCompteConnexionFragment());
                    }

                // Compte -- Le compte client --- Profil
                } else if (host.contentEquals("compte") && path.startsWith("/profile")) {
                    getNavigationFooterView().selectCompte();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCompteFragment());
                        addFragmentToBackStack(new SSProfilFragment(), true);
                    } else {
                        setFragment(new SSCompteConnexionFragment());
                    }

                // Compte -- Le compte client --- Comein
                } else if (host.contentEquals("compte") && path.startsWith("/activation")) {
                    getNavigationFooterView().selectCompte();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCompteFragment());
                        addFragmentToBackStack(new SSComeInFragment(), true);
                    } else {
                        String comeIn = uri.getQueryParameter("come_in");
                        if (comeIn != null && comeIn.length()>0) {
                            setFragment(new SSCompteConnexionFragment());
                        } else {
                            setFragment(new SSCompteConnexionFragment());
                        }
                    }
                } else if (host.contentEquals("compte") && path.startsWith("/come_in")) {
                    getNavigationFooterView().selectCompte();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCompteFragment());
                        addFragmentToBackStack(new SSComeInFragment(), true);
                    } else {
                        setFragment(new SSCompteConnexionFragment());
                    }

                    // Compte -- Le compte client --- Paiement
                } else if (host.contentEquals("compte") && path.startsWith("/payment")) {
                    getNavigationFooterView().selectCompte();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCompteFragment());
                        addFragmentToBackStack(new SSPaiementFragment(), true);
                    } else {
                        setFragment(new SSCompteConnexionFragment());
                    }

                // Commandes
                } else if (host.contentEquals("compte") && path.startsWith("/orders_history")) {
                    getNavigationFooterView().selectCommandes();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCommandesFragment());
                    } else {
                        setFragment(new SSCommandeConnexionFragment());
                    }

                } else if (host.contentEquals("checkout") && path.startsWith("/confirmation")) {
                    getNavigationFooterView().selectCommandes();
                    if (SSGeolocation.shared().isConnected()) {
                        SSCommandesFragment commandesFragment = new SSCommandesFragment();
                        commandesFragment.setShowFirstEncours(true);
                        setFragment(commandesFragment);
                    } else {
                        setFragment(new SSCommandeConnexionFragment());
                    }

                // Le compte client
                } else if (host.contentEquals("compte")) {
                    getNavigationFooterView().selectCompte();
                    if (SSGeolocation.shared().isConnected()) {
                        setFragment(new SSCompteFragment());
                    } else {
                        setFragment(new SSCompteConnexionFragment());
                    }

                // Le recrutement
                } else if (host.contentEquals("recrutement")) {
                    addFragmentToBackStack(new SSRecrutementFragment(), true, true);

                // Les cgv
                } else if (host.contentEquals("cgv")) {
                    addFragmentToBackStack(new SSCgvFragment(), true, true);
                    SSTracking.trackScreen(this, "mentions legales", "cgv");

                // Les mentions légales
                } else if (host.contentEquals("mention")) {
                    addFragmentToBackStack(new SSMentionsLegalesFragment(), true, true);
                    SSTracking.trackScreen(this, "mentions legales", "mentions legales");

                // Le RGPD
                } else if (host.contentEquals("rgpd")) {
                    addFragmentToBackStack(new SSParametreFragment(), true, true);
                }
            }

            // http://  https://  cas d'un lien web.
        } else if (scheme != null && (scheme.contentEquals("http") || scheme.contentEquals("https"))) {
            // Only links whose full text starts with one of the app base URLs are converted. The
            // first universal link returning a non-empty URL is opened as a VIEW intent and the
            // rest are not tried.
            if (absolutePath.startsWith(SSUtils.getSSAppBaseUrl(this)) || absolutePath.startsWith(getString(R.string.base_url)) || absolutePath.startsWith("https://www.store.example")) {
                for (SSUniversalLink universalLink : SSSetupDAO.universalLinks(this)) {
                    String newUrl = universalLink.matchAndConvert(absolutePath);
                    if (newUrl != null && newUrl.length()>0) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(newUrl));
                        startActivity(browserIntent);
                        break;
                    }
                }
            }
        }
    }

    private boolean isAppUrl(String url) {
        Uri target = Uri.parse(url);
        String targetScheme = target.getScheme();
        String targetHost = target.getHost();
        if (targetHost == null || targetScheme == null || !(targetScheme.equalsIgnoreCase("https") || targetScheme.equalsIgnoreCase("http"))) {
            return false;
        }
        for (String base : new String[]{SSUtils.getSSAppBaseUrl(this), getString(R.string.base_url), "https://www.store.example"}) {
            String baseHost = base != null ? Uri.parse(base).getHost() : null;
            if (baseHost != null && baseHost.equalsIgnoreCase(targetHost)) {
                return true;
            }
        }
        return false;
    }

    // Méthodes
    @Override
    public void onBackPressed() {
        // Back presses are ignored while the loader is up. An open popup is closed first. The
        // account-opening login screen handles back through its own ignorerAction instead of being
        // popped.
        if (isLoading)
            return;
        if (popupBackgroundView.getVisibility()==View.VISIBLE) {
            hidePopupView();
        } else {
            if (historyFragment.size()>0) {
                if (historyFragment.get(historyFragment.size()-1) instanceof SSOuvertureCompteConnexion) {
                    ((SSOuvertureCompteConnexion) historyFragment.get(historyFragment.size()-1)).ignorerAction();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("MissingPermission")
    public void initLocation() {
        // Without fine location permission the method returns before registering anything, leaving
        // the user location as it was.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (gnssMeasurementsCallback != null) {
                locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
            }
            // A fresh GNSS measurements callback replaces any previous one. It only passes events
            // to the superclass.
            gnssMeasurementsCallback = new GnssMeasurementsEvent.Callback() {
                @Override
                public void onGnssMeasurementsReceived(GnssMeasurementsEvent eventArgs) {
                    super.onGnssMeasurementsReceived(eventArgs);
                }
            };
            locationManager.registerGnssMeasurementsCallback(gnssMeasurementsCallback);
        }

        if (SSGeolocation.isLocationActive(this)) {
            float latitude = SSUtils.getSharedPreferenceFloatValue(this, "default_user_location_latitude");
            float longitude = SSUtils.getSharedPreferenceFloatValue(this, "default_user_location_longitude");
            // The last stored position seeds the user location at once, before the first fix
            // arrives. A stored 0 for either latitude or longitude is taken as "nothing stored".
            if (latitude != 0 && longitude != 0) {
                Location location = new Location("LOCATION");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                SSGeolocation.shared().setUserLocation(location);
            }
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            // High-accuracy updates are requested every 10 s, with no faster delivery than 10 s.
            // Any previously requested updates are removed first so only one callback is ever
            // active.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(10000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            this.isLocating = true;
            if (locationClient != null && locationUpdatesCallback != null) {
                locationClient.removeLocationUpdates(locationUpdatesCallback);
            }
            locationClient = fusedLocationProviderClient;
            locationUpdatesCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    BaseActivity.this.isLocating = false;
                    if (locationResult.getLastLocation()!=null) {
                        // Each fix is stored as floats in shared preferences, so it seeds the next
                        // initLocation. It is also published to SSGeolocation and Batch, and an
                        // address is preloaded only when none is set.
                        SSUtils.setSharedPreferenceValue(BaseActivity.this, "default_user_location_latitude", (float) locationResult.getLastLocation().getLatitude());
                        SSUtils.setSharedPreferenceValue(BaseActivity.this, "default_user_location_longitude", (float) locationResult.getLastLocation().getLongitude());
                        SSGeolocation.shared().setUserLocation(locationResult.getLastLocation());
                        Batch.User.trackLocation(locationResult.getLastLocation());
                        if (SSGeolocation.shared().getCurrentAdresse() == null) {
                            SSGeolocation.shared().preloadLocation(BaseActivity.this);
                        }
                    } else {
                        // A result without a location clears both the user location and the
                        // current address, then re-runs onResume on a visible carte or category so
                        // it can react.
                        SSGeolocation.shared().setUserLocation(null);
                        SSGeolocation.shared().setCurrentAdresse(null);
                        resumeFragmentForLocation();
                    }
                }
            };
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationUpdatesCallback, Looper.myLooper());

        } else {
            // With location inactive, the same clearing and resume happen at once, without
            // requesting updates.
            SSGeolocation.shared().setUserLocation(null);
            SSGeolocation.shared().setCurrentAdresse(null);
            resumeFragmentForLocation();
        }
    }

    /**
     * Only SSCarteFragment and SSCategorieFragment are refreshed, by calling their onResume
     * directly; other top fragments are left alone.
     */
    private void resumeFragmentForLocation() {
        if (historyFragment!=null && historyFragment.size()>0) {
            if (historyFragment.get(historyFragment.size()-1) instanceof SSCarteFragment) {
                ((SSCarteFragment)historyFragment.get(historyFragment.size()-1)).onResume();
            } else if (historyFragment.get(historyFragment.size()-1) instanceof SSCategorieFragment) {
                ((SSCategorieFragment)historyFragment.get(historyFragment.size()-1)).onResume();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded to BaseActivityPermissionsDispatcher, which pairs with the
        // initLocationWithPermissionCheck call made in onCreate.
        BaseActivityPermissionsDispatcher.onRequestPermissionsResult(BaseActivity.this, requestCode, grantResults);
    }

    /**
     * Re-applies translated text to the cart bar title and footer after BackgroundUpdateTask has
     * refreshed the localisation.
     */
    private void updateLanguage() {
        cartTitleTextView.setText(getString(R.string.voir_le_panier));
        navigationFooterView.updateLanguage();
    }

    public void loadMessage(List<String> ids) {
        // SSShopDAO picks the message for the given ids, the current day, hour, date and vae mode.
        // A null result hides the banner.
        SSMessage message = SSShopDAO.message(BaseActivity.this, ids, SSGeolocation.shared().currentJour(BaseActivity.this), SSGeolocation.shared().currentHeure(BaseActivity.this), SSGeolocation.shared().currentDate(BaseActivity.this), SSGeolocation.shared().isVae());
        if (message != null) {
            messageLayout.setVisibility(View.VISIBLE);
            expandableMessageTextView.setText(Html.fromHtml(message.getMessage()));
            expandableMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            if (message.getLien().length()>0) {
                expandableMessageTextView.setOnClickListener(v -> {
                    String url = message.getLien();
                    if (url.startsWith(SSUtils.getSSAppBaseUrl(this)) || url.startsWith("https://www.store.example")) {
                        for (SSUniversalLink universalLink : SSSetupDAO.universalLinks(this)) {
                            String newUrl = universalLink.matchAndConvert(url);
                            if (newUrl != null && newUrl.length()>0) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(newUrl));
                                startActivity(browserIntent);
                                break;
                            }
                        }
                    } else if (url.startsWith("ixdavan://")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                    }
                });
            } else {
                expandableMessageTextView.setOnClickListener(null);
            }
        } else {
            messageLayout.setVisibility(View.GONE);
        }
    }

    public void collapseMessage() {
        expandableMessageTextView.toggle();
        // The collapse arrow is rotated 180 degrees while the text is expanded and back to 0 when
        // collapsed.
        messageCollapseButton.setRotation(expandableMessageTextView.isExpanded()?180:0);
    }

    public void hideMessage() {
        messageLayout.setVisibility(View.GONE);
    }

    private void changeAction() {
        String message = "";
        String idCustomer = "";
        // The dialog title is the customer's first and last name only when id_customer is a
        // positive number. Otherwise the title is empty.
        if (customer!=null) idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
        if (idCustomer.length()>0 && Integer.parseInt(idCustomer)>0) {
            message = SSJSONUtils.getStringValue(customer, "firstname") + " " + SSJSONUtils.getStringValue(customer, "lastname");
        }
        AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).create();
        alertDialog.setTitle(message);
        alertDialog.setMessage(getResources().getString(R.string.etes_vous_sur_de_vouloir_changer_de_compte));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {

        });
        // Confirming shows the loader and signs out through ChangeTask. ChangeTask hides the
        // loader and opens the cart login screen.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.changer), (dialog, which) -> {
            BaseActivity.this.showLoader(true);
            new ChangeTask().startTask();
        });
        alertDialog.show();
    }

    public void showStoreClosedAlert() {
        boolean canShow = true;
        if (historyFragment != null && historyFragment.size() > 0) {
            // No alert appears over the opening screens: account-opening login, welcome,
            // tutorials, splashscreen or password reset.
            if (historyFragment.get(historyFragment.size() - 1) instanceof SSOuvertureCompteConnexion || historyFragment.get(historyFragment.size() - 1) instanceof SSBienvenueFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSTutorielsFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSTutorielFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSSplashscreensFragment || historyFragment.get(historyFragment.size() - 1) instanceof SSResetPasswordFragment) {
                canShow = false;
            }
        }
        if (!canShow) {
            return;
        }
        if (storeClosedAlertDialog != null && storeClosedAlertDialog.isShowing()) {
            return;
        }
        // Throttled through shared preferences to one alert per 10 s. For example, shown at t, a
        // call at t+4000 ms returns, and a call at t+12000 ms shows it again and stores the new
        // time.
        long lastShowing = SSUtils.getSharedPreferenceLongValue(this, "store_closed_last_time");
        if (lastShowing==0 || System.currentTimeMillis()-lastShowing > 10000) {
            SSUtils.setSharedPreferenceValue(this, "store_closed_last_time", System.currentTimeMillis());
        } else {
            return;
        }
        if (storeClosedAlertDialog == null) {
            storeClosedAlertDialog = new AlertDialog.Builder(BaseActivity.this).create();
        }
        storeClosedAlertDialog.setCancelable(false);
        storeClosedAlertDialog.setMessage(getString(R.string.cher_client_malheureusement_votre_shop_a_ferme));
        storeClosedAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.annuler), (dialog, which) -> {

        });
        storeClosedAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.passer_une_commande_differee), (dialog, which) -> {
            if (historyFragment != null && historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSLivraisonFragment) {
                SSLivraisonFragment livraisonFragment = (SSLivraisonFragment) historyFragment.get(historyFragment.size() - 1);
                livraisonFragment.onClickHoraire();
            } else {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("ixdavan://livraison"));
                startActivity(browserIntent);
            }
        });
        storeClosedAlertDialog.show();
    }

    public void showCompte() {
        // With a loaded customer, a valid customer id picks the account screen and anything else
        // picks login. With no customer yet, it is fetched in GetCustomerTask behind the loader,
        // and that task makes the same choice.
        if (mainCustomer != null) {
            String idCustomer = SSJSONUtils.getStringValue(mainCustomer, "id_customer");
            if (SSGeolocation.isCustomerId(idCustomer)) {
                setFragment(new SSCompteFragment(), false);
            } else {
                compteFragment = new SSCompteConnexionFragment();
                setFragment(compteFragment, false);
            }
        } else {
            showLoader(true);
            new GetCustomerTask().startTask();
        }
    }

    /**
     * Unlike showCompte, no fetch is done when mainCustomer is null; the orders list is shown
     * directly.
     */
    public void showCommandes() {
        if (mainCustomer != null) {
            String idCustomer = SSJSONUtils.getStringValue(mainCustomer, "id_customer");
            if (SSGeolocation.isCustomerId(idCustomer)) {
                setFragment(new SSCommandesFragment());
            } else {
                setFragment(new SSCommandeConnexionFragment());
            }
        } else {
            setFragment(new SSCommandesFragment());
        }
    }

    public void showLoader(boolean _isLoading) {
         // Does nothing until onCreate has built loaderAnimationDrawable. After that, isLoading
         // mirrors the loader's visibility and blocks onBackPressed.
         if (loaderAnimationDrawable!=null) {
             if (_isLoading) {
                 loaderAnimationLayout.setVisibility(View.VISIBLE);
                 loaderAnimationDrawable.start();
                 this.isLoading = true;
             } else {
                 loaderAnimationDrawable.stop();
                 loaderAnimationLayout.setVisibility(View.GONE);
                 this.isLoading = false;
             }
         }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission with the caller's requestCode and returns false; the outcome arrives later in
     * onRequestPermissionsResult.
     */
    public boolean manageLocationPermission(int requestCode) {
        boolean hasToRequest = true;
        int permissionCheck = ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            hasToRequest = false;
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(BaseActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                }
            }
        }
        return hasToRequest;
    }

    // Récupération des valeurs de langue par défaut
    private void getDefaultLanguageValues(Context context) {
        String language = SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey));
        if (SSUtils.isNullOrEmpty(language)) {
            SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey), "fr");
        }
        String country = SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSCountryKey));
        if (SSUtils.isNullOrEmpty(country)) {
            SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCountryKey), "fr");
        }
        String currency = SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey));
        if (SSUtils.isNullOrEmpty(currency)) {
            SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey), "EUR");
        }
        String baseUrl = SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey));
        if (SSUtils.isNullOrEmpty(baseUrl)) {
            baseUrl = getString(R.string.base_url);
            SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey), baseUrl);
        }
    }

    /**
     * The current activity finishes first, and a new BaseActivity is started 500 ms later through
     * a Handler.
     */
    public void restart() {
        this.finish();
        new Handler().postDelayed(() -> {
            startActivity(new Intent(BaseActivity.this, BaseActivity.class));
        }, 500);
    }

    // Classe privées
    private class FillCacheTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                File cacheDir = new File(getCacheDir(), "image_manager_disk_cache");
                // Bundled assets under "cache" are copied into the image disk cache only when the
                // directory did not exist and mkdirs created it. An existing cache is left
                // untouched, and SSCache.fillCache still runs either way.
                if (!cacheDir.exists()) {
                    if (cacheDir.mkdirs()) {
                        AssetManager asset = getAssets();
                        String list[] = asset.list("cache");
                        if (list != null) {
                            for (String filename : list) {
                                InputStream is = null;
                                OutputStream os = null;
                                try {
                                    is = asset.open("cache/"+filename);

                                    File outFile = new File(cacheDir, filename);

                                    // Transfer bytes from in to out
                                    byte[] buf = new byte[1024];
                                    int len;
                                    os = new FileOutputStream(outFile);
                                    // Copies in 1 KB chunks until read returns -1. An IOException
                                    // on one file is logged and the loop moves on to the next
                                    // file.
                                    while ((len = is.read(buf)) != -1) {
                                        os.write(buf, 0, len);
                                    }

                                    // Close the streams
                                    is.close();
                                    os.flush();
                                    os.close();
                                } catch (IOException e) {
                                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                                }
                            }
                        }
                    }
                }
                SSCache.fillCache(BaseActivity.this);
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error FillCacheTask : "+e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Adjust.onResume();
        long nowDate = Calendar.getInstance().getTimeInMillis();
        long lastExitDate = SSUtils.getSharedPreferenceLongValue(this, "lastExitDate");
        // A reload happens when forceReload is set, when no exit time is stored, or when the
        // absence exceeds TIMEOUT_APP. Otherwise the current screens are kept, and only
        // loadLibraries runs.
        if (forceReload || lastExitDate == 0 || (nowDate - lastExitDate) > TimeUnit.MINUTES.toMillis(TIMEOUT_APP)) {
            // An empty app base URL means no country is chosen yet, so the country picker is shown
            // instead of the welcome flow.
            if (SSUtils.getSSAppBaseUrl(this).length()==0) {
                setFragment(new SSCountriesFragment(), false);
                SSApplication.loadLibraries(this);
            } else {
                showBienvenue();

                // Nettoyage de la valeur de l'infobulle 2 pour réaffichage dans la carte
                SSUtils.deleteSharedPreferenceValue(this, "infobulle2_carte");

                // Nettoyage de la valeur de l'infobulle 4 pour réaffichage dans la carte
                SSUtils.deleteSharedPreferenceValue(this, "infobulle4_carte");

                // Nettoyage de la valeur de l'infobulle 5 pour réaffichage dans la carte
                long lastInfobulle5Display = SSUtils.getSharedPreferenceLongValue(this, "infobulle5_display");
                // The fifth info bubble is reset when it was never shown or was last shown more
                // than 30 days ago, e.g. shown 31 days earlier.
                if (lastInfobulle5Display==0L || (nowDate-lastInfobulle5Display)>TimeUnit.DAYS.toMillis(30)) {
                    SSUtils.deleteSharedPreferenceValue(this, "infobulle5_display");
                    SSUtils.deleteSharedPreferenceValue(this, "infobulle5_carte");
                }
                updateBackgroundDatas();
            }
        }
        SSApplication.loadLibraries(this);
    }

    public void showBienvenue() {
        bienvenueFragment = new SSBienvenueFragment();
        setFragment(bienvenueFragment, false);
    }

    public void updateBackgroundDatas() {
        new BackgroundUpdateTask().startTask();
    }

    /**
     * Runs the startup refresh off the UI thread and builds the chosen first fragment. The
     * fragment is only pushed in onPostExecute, on the UI thread. errorMessage non-empty marks
     * failure.
     */
    private class BackgroundUpdateTask extends SSAsyncTask {

        private String errorMessage = "";
        private Integer resultInt;
        private SSFragmentParent fragment = null;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                forceReload = true;
                JSONObject fullCustomer = SSWebServices.customer(BaseActivity.this);
                // A null customer is reported as no internet, and a failed setup update as a data
                // error. Both stop the task early with forceReload still true.
                if (fullCustomer != null) {
                    if (SSSetupDAO.updateSetup(BaseActivity.this)) {

                        // Rafraichissement des devises
                        SSFormatters.refreshDevise(BaseActivity.this);

                        // Mise à jour des messages
                        SSShopDAO.updateMessages(BaseActivity.this);

                        // Lancer si besoin la page compte
                        boolean showCompte = false;
                        String idCustomer = SSJSONUtils.getStringValue(fullCustomer, "id_customer");
                        // 3 : données client rafraîchies
                        EventBus.getDefault().post(new SSBusMessage(3, fullCustomer));

                        resultInt = SSGeolocation.shared().prepareCart(BaseActivity.this, fullCustomer);
                        // A null result from prepareCart stores the livraison deep link token. A
                        // positive result is later used as the carte's forced info-bubble index.
                        if (resultInt == null) {
                            setDeeplinkToken("ixdavan://livraison");
                        }
                        String link = "";
                        if (externalIntent!=null && externalIntent.getData()!=null) {
                            link = externalIntent.getData().toString();
                        }

                        // A missing or zero customer id leads to the account-opening login, except
                        // when the launch link is a come_in activation link, which is handled by
                        // its own route.
                        if (idCustomer.length()==0 || Integer.parseInt(idCustomer)==0) {
                            if ((externalIntent == null || externalIntent.getData() == null) || !link.startsWith("ixdavan://compte/activation?come_in="))
                                showCompte = true;
                        }

                        if (showCompte) {
                            if (fragment == null) {
                                fragment = new SSOuvertureCompteConnexion();
                            }
                        }

                        // Tutoriel et splashscreen seulement si la page compte n'est pas affichée
                        boolean showSplashscreen = !showCompte;

                        // Le tutoriel
                        boolean tutorielAlreadySeen = SSUtils.getSharedPreferenceBooleanValue(BaseActivity.this, "tutoriel");
                        // The tutorial is chosen only when the login is not needed, it was never
                        // seen, and tutorials exist. It is marked as seen at the moment it is
                        // chosen, and it suppresses the splashscreen.
                        if (!showCompte && (!tutorielAlreadySeen)) {
                            List<?> tutoriels = SSCmsDAO.tutoriels(BaseActivity.this);
                            if (tutoriels.size()>0) {
                                fragment = new SSTutorielsFragment();
                                SSUtils.setSharedPreferenceValue(BaseActivity.this, "tutoriel", true);
                                ((SSTutorielsFragment)fragment).setTutoriels(SSCmsDAO.tutoriels(BaseActivity.this));
                                showSplashscreen = false;
                            }
                        }

                        // Affichage du splashscreen
                        if (showSplashscreen) {
                            List<SSSplashscreen> splashscreens = SSCmsDAO.splashscreens(BaseActivity.this);
                            long date = System.currentTimeMillis();
                            for (SSSplashscreen splashscreen : splashscreens) {

                                double lastShowing = SSUtils.getSharedPreferenceLongValue(BaseActivity.this, "splascreen_" + splashscreen.getIdBanniere());
                                if (lastShowing != 0) {
                                    // Déjà affiché et encore dans la période de visibilité (8.64E07 ms = 1 jour)
                                    if (!(lastShowing + splashscreen.getNbrVisibilityDay() * 8.64E07 < date)) {
                                        continue;
                                    }
                                }

                                fragment = new SSSplashscreensFragment();
                                ((SSSplashscreensFragment)fragment).setSplashscreen(splashscreen);
                                SSUtils.setSharedPreferenceValue(BaseActivity.this, "splascreen_" + splashscreen.getIdBanniere(), date);
                                break;
                            }
                        }

                        // Traductions
                        String langue = "";
                        langue = SSUtils.getSSAppLanguage(BaseActivity.this);
                        // The localisation file for the current app language is downloaded and
                        // loaded only when a non-empty file name comes back.
                        String fileName = SSWebServices.localization(BaseActivity.this, langue);
                        if (fileName!=null && fileName.length()>0) {
                            SSLocalization.refresh(fileName);
                        }

                    } else {
                        errorMessage = getString(R.string.nous_n_avons_pas_reussi_a_recuperer_les_donnees_de_l_application);
                        return null;
                    }
                } else {
                    errorMessage = getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner);
                    return null;
                }
            } catch (Exception e) {
                errorMessage = getString(R.string.nous_n_avons_pas_reussi_a_recuperer_les_donnees_de_l_application);
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (errorMessage.length() > 0) {
                    // On failure the alert's only button restarts a fresh BackgroundUpdateTask, so
                    // the app keeps retrying until the data loads.
                    showAlertDialog(getString(R.string.app_name), errorMessage, getString(R.string.ok), (dialog, which) -> new BackgroundUpdateTask().startTask());
                    SSTracking.trackEvent(BaseActivity.this, "erreur", "Demo Store", getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner), "connexion/bienvenue");
                } else {
                    if (fragment != null) {
                        // The chosen fragment is only pushed when the welcome fragment is still on
                        // top, so navigation done during the update is not covered.
                        bienvenueFragment.showContent(false);

                        if (fragment instanceof SSPaysSwitchFragment) {
                            addFragmentToBackStackAndRemoveOther(fragment, true);
                        } else {
                            if (historyFragment.size() > 0 && historyFragment.get(historyFragment.size() - 1) instanceof SSBienvenueFragment) {
                                addFragmentToBackStack(fragment, true);
                            }
                        }

                        // The consent screen is stacked on top while the PRIVACY_ASK preference is
                        // not set.
                        if (!SSUtils.getSharedPreferenceBooleanValue(BaseActivity.this, "PRIVACY_ASK")) {
                            SSConsentementFragment consentementFragment = new SSConsentementFragment();
                            addFragmentToBackStack(consentementFragment, false);
                        }
                    } else {
                        // With no special first screen, the carte tab is selected and the carte is
                        // set as the root.
                        navigationFooterView.selectCarte();
                        SSCarteFragment carteFragment = new SSCarteFragment();
                        if (resultInt != null && resultInt > 0) {
                            carteFragment.setForceInfobulleIndex(resultInt);
                        }
                        setFragment(carteFragment, true);
                    }
                    updateLanguage();

                    // Reset only on success. Zendesk data and blurred news backgrounds are then
                    // refreshed in their own background tasks.
                    forceReload = false;

                    new UpdateZendeskTask().startTask();
                    new LoadActualitesBackgroundsTask().startTask();
                }
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error BackgroundUpdateTask : "+e.getMessage());
            }
        }
    }

    private class LoadActualitesBackgroundsTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<SSActualite> actualites = SSCmsDAO.actualitesInHome(BaseActivity.this);
                if (actualites.size()>0) {
                    for (SSActualite actualite : actualites) {
                        // Each home news item gets a blurred JPEG cached as
                        // actualite_blur_image_<id>.jpg at quality 80. Items whose file already
                        // exists, or whose image cannot be downloaded, are skipped.
                        File cachedImageFile = new File (getCacheDir(), "actualite_blur_image_"+actualite.getIdActualite()+".jpg");
                        if (!cachedImageFile.exists()) {
                            Bitmap image = SSUtils.getBitmapFromURL(actualite.picture2URL(BaseActivity.this, SSPictureType.actualiteBackground));
                            if (image != null) {
                                Bitmap bluredBitmap = SSUtils.fastblur(image, 1.0f, 5);
                                if (bluredBitmap != null) {
                                    try (FileOutputStream out = new FileOutputStream(cachedImageFile)) {
                                        bluredBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                    } catch (Exception e) {
                                        SSUtils.log("BaseActivity", "Error LoadActualitesBackgroundsTask : " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error LoadActualitesBackgroundsTask : "+e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class GetCustomerTask extends SSAsyncTask {

        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                customer = SSWebServices.customer(BaseActivity.this);
                // The fetched customer also replaces the static mainCustomer, so later showCompte
                // calls skip the fetch.
                mainCustomer = customer;
            } catch (Exception e) {
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            String idCustomer = "";
            if (customer!=null) idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
            if (SSGeolocation.isCustomerId(idCustomer)) {
                SSCompteFragment compteFragment = new SSCompteFragment();
                setFragment(compteFragment, false);
            } else {
                compteFragment = new SSCompteConnexionFragment();
                setFragment(compteFragment, false);
            }
        }
    }

    private class UpdateZendeskTask extends SSAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSZendeskDAO.updateZendesk(BaseActivity.this);
            } catch (Exception e) {
                SSUtils.log("BaseActivity", "Error UpdateZendeskTask : "+e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class ChangeTask extends SSAsyncTask {

        private JSONObject customer, cart;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject signoutJson = SSWebServices.signout(BaseActivity.this);
                if (signoutJson != null) {
                    String status = SSJSONUtils.getStringValue(signoutJson, "status");
                    // The customer and cart are refetched only after a signout whose status is
                    // "success". Otherwise both stay null and no bus messages are sent.
                    if (status.contentEquals("success")) {
                        SSWebServices.customerConnected = false;
                        customer = SSWebServices.customer(BaseActivity.this);
                        if (customer!=null)
                            cart = SSWebServices.cart(BaseActivity.this);
                    }
                }
            } catch (Exception e) {
                return super.doInBackground(params);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            BaseActivity.this.showLoader(false);
            // Posting messages 3 and 1 reloads the menu, account state and cart bar through
            // onBusEventReceived. The cart login screen is pushed whatever the signout result.
            if (customer != null) {
                EventBus.getDefault().post(new SSBusMessage(3, customer));
            }
            if (cart != null) {
                EventBus.getDefault().post(new SSBusMessage(1, cart));
            }
            SSPanierConnexionFragment panierConnexionFragment = new SSPanierConnexionFragment();
            panierConnexionFragment.setFromCart(true);
            addFragmentToBackStack(panierConnexionFragment, true, true);
        }
    }

    public boolean isMenuOpened() {return isMenuOpened;}
    /**
     * Clears the shop map camera position and lastExitDate. It is called in onCreate and
     * onDestroy.
     */
    private void deleteSharedPreferences() {
        SSUtils.deleteSharedPreferenceValue(this, "latitudeShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "longitudeShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "zoomShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "tiltShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "bearingShopFragment");
        SSUtils.deleteSharedPreferenceValue(this, "lastExitDate");
    }
    /**
     * Called from onPause; the stored time is what onResume compares against TIMEOUT_APP.
     */
    public void saveLastExitAppDate() {
        SSUtils.setSharedPreferenceValue(this, "lastExitDate", Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The activity only receives bus messages between onStart and onStop; messages posted
        // while it is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Adjust.onPause();
        this.overridePendingTransition(0, 0);
        saveLastExitAppDate();
    }

    // Types de message : 1 = panier, 3 = client
    @Subscribe
    public void onBusEventReceived(SSBusMessage message) {
        if (message != null) {
            // Types other than 1 and 3, and payloads that are not JSONObject, are ignored. The
            // reload is moved to the UI thread because messages may be posted from background
            // tasks, such as BackgroundUpdateTask.
            if (message.getType()==1 || message.getType()==3) {
                if (message.getObject() instanceof JSONObject) {
                    if (message.getType()==1) {
                        final JSONObject cart = (JSONObject)message.getObject();
                        BaseActivity.this.runOnUiThread(() -> reloadCart(cart));
                    } else {
                        final JSONObject c = (JSONObject)message.getObject();
                        BaseActivity.this.runOnUiThread(() -> reloadCustomer(c));
                    }
                }
            }
        }
    }

    private void reloadCart(JSONObject cart) {
        mainCart = cart;
        SSTracking.refreshCartDatas(BaseActivity.this, cart);
        try {
            canShowPanier = false;
            if (cart!=null) {
                String total = SSJSONUtils.getStringValue(cart, "total_price_ttc");
                JSONArray products = SSJSONUtils.getJSONArray(cart, "products");
                if (products == null) products = new JSONArray();
                JSONObject product;
                int quantite = 0;
                // The badge shows the sum of all product quantities, e.g. quantities 2 and 3 give
                // "5". The price is total_price_ttc parsed as a double and formatted. Any
                // exception while reading marks the cart empty.
                for (int i=0; i<products.length(); i++) {
                    product = products.getJSONObject(i);
                    quantite += SSJSONUtils.getIntValue(product, "quantity");
                }
                if (products.length()>0) {
                    cartEmpty = false;
                    cartQuantiteTextView.setText(String.valueOf(quantite));
                    cartPrixTextView.setText(SSFormatters.prix(Double.parseDouble(total)));
                } else {
                    cartEmpty = true;
                }
                // In vae mode the cart can open directly only with a positive id_store. Otherwise
                // a delivery address with a non-empty description is required.
                if (SSJSONUtils.getBooleanValue(cart, "vae")) {
                    String idStore = SSJSONUtils.getStringValue(cart, "id_store");
                    if (idStore.length()>0 && Integer.parseInt(idStore)>0) {
                        canShowPanier = true;
                    }
                    // Si pas de vae, on vérifie qu'on a une adresse de livraison
                } else {
                    JSONObject deliveryAdresse = SSGeolocation.shared().getCurrentAdresse();
                    if (deliveryAdresse!=null) {
                        String description = SSJSONUtils.getStringValue(deliveryAdresse, "description");
                        if (description.length()>0) {
                            canShowPanier = true;
                        }
                    }
                }
            } else {
                cartEmpty = true;
            }
        } catch (Exception e) {
            cartEmpty = true;
        }
        // An empty cart shows the footer only over the carte, category and account screens. A
        // non-empty cart replaces the footer with the cart bar on the carte and category screens,
        // and hides the cart bar elsewhere.
        if (cartEmpty) {
            if (historyFragment.get(historyFragment.size()-1) instanceof SSCarteFragment || historyFragment.get(historyFragment.size()-1) instanceof SSCategorieFragment || historyFragment.get(historyFragment.size()-1) instanceof SSCompteFragment) {
                showFooter(true);
            } else {
                showFooter(false);
            }
            showCart(false);
        } else {
            if (historyFragment.get(historyFragment.size()-1) instanceof SSCarteFragment || historyFragment.get(historyFragment.size()-1) instanceof SSCategorieFragment) {
                showFooter(false);
                showCart(true);
            } else {
                showCart(false);
            }
        }
    }

    public void reloadCustomer(JSONObject customer) {
        mainCustomer = customer;
        this.customer = customer;

        // Activation COMEIN
        menuView.setComein(SSJSONUtils.getBooleanValue(customer, "comein"));

        // Chargement des données dans le menu
        menuView.reloadCustomer(this.customer);
        SSTracking.refreshCustomerDatas(BaseActivity.this, customer);

        // Mise à jour des groupes
        SSGeolocation.shared().updateGroupes(this.customer);

        // Cagnotte
        SSGeolocation.shared().updateCagnotte(this.customer);

        // Statut de connexion
        String idCustomer = SSJSONUtils.getStringValue(this.customer, "id_customer");
        // Connected means a non-empty id_customer other than "0". Groups and cagnotte are updated
        // before the screen is re-chosen.
        SSGeolocation.shared().setConnected(SSGeolocation.isCustomerId(idCustomer));

        // After the connection state is set, a visible account or orders screen is re-chosen, so
        // login and logged-in screens swap as soon as the customer changes.
        menuView.reloadCustomer(customer);

        // Changement de page
        if (historyFragment.get(historyFragment.size()-1) instanceof SSCompteFragment || historyFragment.get(historyFragment.size()-1) instanceof SSCompteConnexionFragment) {
            showCompte();
        } else if (historyFragment.get(historyFragment.size()-1) instanceof SSCommandesFragment || historyFragment.get(historyFragment.size()-1) instanceof SSCommandeConnexionFragment) {
            showCommandes();
        }
    }

    /**
     * Any shown message banner is hidden first. When canShowPanier is set, the cart opens with the
     * top fragment's parent as its parent, or the top fragment itself if that parent is null.
     * Otherwise the delivery search opens first, with the cart token set.
     */
    public void cartAction() {
        hideMessage();
        SSFragmentParent lastFragment = historyFragment.get(historyFragment.size() - 1);
        if (canShowPanier) {
            SSPanierFragment panierFragment = new SSPanierFragment();
            panierFragment.setParent(lastFragment.getParent(this));
            if (panierFragment.getParent(this)==null) {
                panierFragment.setParent(lastFragment);
            }
            addFragmentToBackStack(panierFragment, true, true);
        } else {
            if (!SSGeolocation.isLocationActive(this)) {
                SSGeolocation.shared().setUserLocation(null);
            }
            SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
            livraisonFragment.setCartToken(true);
            addFragmentToBackStack(livraisonFragment, true, true);
            SSTracking.trackEvent(BaseActivity.this, "adresse de livraison", "recherche", (SSGeolocation.shared().isPresetAdresse() ? "oui" : "non"), "carte/catégorie");
        }
    }

    public void showNavigationBar(boolean show) {
        if (show) {
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            navigationBar.setVisibility(View.GONE);
        }
    }

    public void showMenuNavBar() {
        showMenu(show1, true);
    }
    public void showMenu(boolean b, boolean animate) {
        show1 = !show1;
        if (isAnimate) return;
        isAnimate = true;
        // Animated moves take 300 ms; the instant snap from onMeasured uses 0 ms. Opening slides
        // the menu from sizeMenu to 0 and closing from 0 to sizeMenu.
        int offset = animate?300:0;
        int from = b?sizeMenu:0;
        int to = b?0:sizeMenu;
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, from, to);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(menuView, pvhX);
        objectAnimator.setDuration(offset);
        objectAnimator.start();
        this.isMenuOpened = b;
        // Closing hides the overlay, pushes the menu margin back off-screen, and returns the
        // content from its shifted, scaled position. An empty click listener replaces the one that
        // closed the menu.
        if (!b) {
            menuOpenOverlayView.setVisibility(View.GONE);
            menuView.post(() -> {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                layoutParams.rightMargin = -sizeMenu;
            });
            PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -(sizeMenu * 0.87f), 0f);
            PropertyValuesHolder pvhY2 = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float)0.8f, (float)1f);
            PropertyValuesHolder pvhZ2 = PropertyValuesHolder.ofFloat(View.SCALE_X, (float)0.8f, (float)1f);
            PropertyValuesHolder pvhZ4 = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (float)(0.3f), (float)(1f));
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(mainLinearLayout, pvhX2, pvhY2, pvhZ2, pvhZ4);
            objectAnimator2.setDuration(offset);
            objectAnimator2.start();
            mainLinearLayout.setOnClickListener(v -> {

            });
        } else {
            menuOpenOverlayView.setVisibility(View.VISIBLE);
            menuView.reloadLangues();
            menuView.reloadDatas();
            menuView.post(() -> {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                layoutParams.rightMargin = 0;
                menuView.requestLayout();
            });
            // Opening shifts the content left by 87% of the menu width and scales it to 0.8; e.g.
            // a 300px menu moves the content to -261px. Tapping the content then closes the menu.
            PropertyValuesHolder pvhX3 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, (float)0f, (float)-(sizeMenu * 0.87f));
            PropertyValuesHolder pvhZ5 = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, (float)0f, (float)0.3f);
            PropertyValuesHolder pvhY3 = PropertyValuesHolder.ofFloat(View.SCALE_Y, (float)0.8f);
            PropertyValuesHolder pvhZ3 = PropertyValuesHolder.ofFloat(View.SCALE_X, (float)0.8f);
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(mainLinearLayout, pvhX3, pvhY3, pvhZ3, pvhZ5);
            objectAnimator2.setDuration(offset);
            objectAnimator2.start();
            mainLinearLayout.setOnClickListener(v -> {
                showMenu(false, true);
            });

            menuView.startAnim();
        }
        menuView.getLayoutParams();
        this.isMenuOpened = b;
        isAnimate = false;
    }

    // footer
    public void showFooter(boolean show, boolean forceFooter) {
        // When shown, forceFooter or an empty cart gives the footer and a non-empty cart gives the
        // cart bar. The two are never visible together.
        if (show) {
            if (cartEmpty || forceFooter) {
                navigationFooterView.setVisibility(View.VISIBLE);
                cartLayout.setVisibility(View.GONE);
            } else {
                navigationFooterView.setVisibility(View.GONE);
                cartLayout.setVisibility(View.VISIBLE);
            }
        } else {
            navigationFooterView.setVisibility(View.GONE);
            cartLayout.setVisibility(View.GONE);
        }
    }
    public void showFooter(boolean show) {showFooter(show, false);}
    public void showCart(boolean show) {
        if (show) {
            cartLayout.setVisibility(View.VISIBLE);
        } else {
            cartLayout.setVisibility(View.GONE);
        }
    }
    public int getNavigationFooterHeight() {
        return navigationFooterView.getHeight();
    }
    /**
     * The popup holds one view at a time; the previous content is removed before the new view is
     * added. The background fades in and the content slides in over 200 ms each.
     */
    public void showPopupView(View view) {
        popupLayout.setVisibility(View.VISIBLE);

        popupContentLayout.removeAllViews();
        popupContentLayout.addView(view);

        Fade fade = new Fade();
        fade.setDuration(200);
        TransitionManager.beginDelayedTransition(popupBackgroundLayout, fade);
        popupBackgroundView.setVisibility(View.VISIBLE);

        Slide slide = new Slide();
        slide.setDuration(200);
        TransitionManager.beginDelayedTransition(popupContentLayout, slide);
        popupContentLayout.setVisibility(View.VISIBLE);
    }
    public void hidePopupView() {
        // The window is returned to pan mode for the soft keyboard, and the keyboard is hidden
        // before the popup closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        SSUtils.hideKeyboard(this);

        Fade fade2 = new Fade();
        fade2.setDuration(200);
        TransitionManager.beginDelayedTransition(popupBackgroundLayout, fade2);
        popupBackgroundView.setVisibility(View.INVISIBLE);

        Slide slide2 = new Slide();
        slide2.setDuration(200);
        TransitionManager.beginDelayedTransition(popupContentLayout, slide2);
        popupContentLayout.setVisibility(View.INVISIBLE);

        // The outer popup layout is hidden only after the 200 ms transitions finish, so the fade
        // and slide stay visible. onBackPressed checks popupBackgroundView, which turns invisible
        // at once.
        new Handler().postDelayed(() -> {
            popupLayout.setVisibility(View.INVISIBLE);
        }, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates and GNSS callback registered by initLocation are released here so
        // they do not outlive the activity.
        if (locationClient != null && locationUpdatesCallback != null) {
            locationClient.removeLocationUpdates(locationUpdatesCallback);
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && gnssMeasurementsCallback != null) {
            locationManager.unregisterGnssMeasurementsCallback(gnssMeasurementsCallback);
        }
        deleteSharedPreferences();
    }

    /**
     * Shows a non-cancelable alert with one button, unless autoDeconnexion consumes it. The second
     * overload adds a negative button and follows the same rule.
     */
    public void showAlertDialog(String title, String message, String cancelTitle, DialogInterface.OnClickListener onCancelClick) {
        if (autoDeconnexion) {
            autoDeconnexion = false;
            return;
        }
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(cancelTitle, onCancelClick)
                .show();
    }

    public void showAlertDialog(String title, String message, String cancelTitle, DialogInterface.OnClickListener onCancelClick, String okTitle, DialogInterface.OnClickListener onOkClick) {
        if (autoDeconnexion) {
            autoDeconnexion = false;
            return;
        }
        new AlertDialog.Builder(BaseActivity.this)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(cancelTitle, onCancelClick)
                .setPositiveButton(okTitle, onOkClick)
                .show();
    }

    public void startSplashscreensFragment(SSSplashscreen splashscreen) {
        if (splashscreen!=null) {
            SSSplashscreensFragment splashscreensFragment = new SSSplashscreensFragment();
            splashscreensFragment.setSplashscreen(splashscreen);
            // Records the display under a "splashscreen_" key as a boolean before stacking the
            // splashscreen over the current fragment.
            SSUtils.setSharedPreferenceValue(BaseActivity.this, "splashscreen_" + splashscreen.getIdBanniere(), true);
            addFragmentToBackStack(splashscreensFragment, false);
        }
    }

    private void startCropImageActivity(Uri imageUri) {
        // Starts the cropper on a fixed square aspect, with guidelines and output resized to fit
        // inside 500x500 as JPEG at quality 80. The result comes back in onActivityResult under
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .setOutputCompressQuality(80)
                .setFixAspectRatio(true)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setCropMenuCropButtonTitle(getString(R.string.explorer_les_documents))
                .start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A photo picked for the service-client form is sent to the cropper first. The cropped URI
        // is delivered only if the detail fragment is still on top when the crop returns.
        if (requestCode == SSServiceClientDetailFragment.REQUEST_PHOTO && resultCode == RESULT_OK)  {
            // handle choosing an image
            startCropImageActivity(CropImage.getPickImageResultUri(this, data));
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (historyFragment.size()>0) {
                    if (historyFragment.get(historyFragment.size()-1) instanceof SSServiceClientDetailFragment) {
                        SSServiceClientDetailFragment fragment = (SSServiceClientDetailFragment) historyFragment.get(historyFragment.size()-1);
                        fragment.loadPhotoUri(result.getUri());
                    }
                }
            }
        } else if (requestCode == SSRecrutementFragment.REQUEST_CV) {
            // A chosen CV file goes to the recruitment fragment only if it is still the top
            // fragment.
            if (resultCode == RESULT_OK) {
                if (historyFragment.get(historyFragment.size() - 1) instanceof SSRecrutementFragment) {
                    Uri fileUri = data.getData();
                    SSRecrutementFragment fragment = (SSRecrutementFragment) historyFragment.get(historyFragment.size() - 1);
                    fragment.loadFileUri(fileUri);
                }
            }

        } else if (requestCode == 99) {
            // Request code 99 carries a Google sign-in result. It is handed to whichever of the
            // five login fragments is on top; any other top fragment drops it.
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (historyFragment.get(historyFragment.size()-1) instanceof SSOuvertureCompteConnexion) {
                ((SSOuvertureCompteConnexion)historyFragment.get(historyFragment.size()-1)).handleGoogleSignInResult(result);
            } else if (historyFragment.get(historyFragment.size()-1) instanceof SSComptePasswordFragment) {
                ((SSComptePasswordFragment)historyFragment.get(historyFragment.size()-1)).handleGoogleSignInResult(result);
            } else if (historyFragment.get(historyFragment.size()-1) instanceof SSCompteConnexionFragment) {
                ((SSCompteConnexionFragment)historyFragment.get(historyFragment.size()-1)).handleGoogleSignInResult(result);
            } else if (historyFragment.get(historyFragment.size()-1) instanceof SSPanierConnexionFragment) {
                ((SSPanierConnexionFragment)historyFragment.get(historyFragment.size()-1)).handleGoogleSignInResult(result);
            } else if (historyFragment.get(historyFragment.size()-1) instanceof SSCommandeConnexionFragment) {
                ((SSCommandeConnexionFragment)historyFragment.get(historyFragment.size()-1)).handleGoogleSignInResult(result);
            }
        } else {
            // Every other request code is forwarded to the callback manager of the login fragment
            // on top, which covers social sign-in results not matched above.
            if (historyFragment!=null && historyFragment.size()>0) {
                if (historyFragment.get(historyFragment.size() - 1) instanceof SSOuvertureCompteConnexion) {
                    ((SSOuvertureCompteConnexion) historyFragment.get(historyFragment.size() - 1)).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSComptePasswordFragment) {
                    ((SSComptePasswordFragment) historyFragment.get(historyFragment.size() - 1)).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCompteConnexionFragment) {
                    ((SSCompteConnexionFragment) historyFragment.get(historyFragment.size() - 1)).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSPanierConnexionFragment) {
                    ((SSPanierConnexionFragment) historyFragment.get(historyFragment.size() - 1)).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                } else if (historyFragment.get(historyFragment.size() - 1) instanceof SSCommandeConnexionFragment) {
                    ((SSCommandeConnexionFragment) historyFragment.get(historyFragment.size() - 1)).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
