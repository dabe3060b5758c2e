/*
 * Shows the menu screen: a list of categories read from the local database and filtered by the
 * shared geolocation's current day, hour, date and VAE flag, under a header that says where and
 * when the order will be served. On resume, when this fragment is the last entry in the activity's
 * fragment history, it reloads the categories and fills the header from the activity's stored
 * cart. It then fetches the customer and cart in the background, and that result decides which
 * one-time blurred tip overlay to show. Cart updates also arrive as EventBus type 1 messages.
 * reloadCart publishes per-product quantities as a type 2 message and pushes the header texts to
 * any open category fragment. The delayed callbacks share the flags blurOverlayVisible and
 * preventInfobulle, so overlays are added one at a time and none appears just after leaving for
 * another screen.
 */
package com.ixdavan.common.fragments.carte;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.batch.android.Batch;
import com.batch.android.BatchMessage;
import com.batch.android.BatchUserDataEditor;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.adapter.carte.SSCategorieAdapter;
import com.ixdavan.common.custom.SSCustomListView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualitesFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSSegmentedView;
import com.ixdavan.common.view.carte.SSByDesireBlurView;
import com.ixdavan.common.view.carte.SSLivraisonBlurView;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * construct binds every view field from getView() and returns early when there is no view yet,
 * leaving all of those fields null for the other methods.
 */
public class SSCarteFragment extends SSFragmentParent {
    private RelativeLayout carteLayout;
    private ImageButton carteBackImageButton;
    private TextView carteLivraisonTitleTextView;
    private TextView carteLivraisonTextView;
    private TextView carteLivraisonDetailsTextView;
    private SSSegmentedView carteByDesireSegmentedView;

    private SSCustomListView categoriesListView;
    private SSCategorieAdapter categoriesAdapter;

    /**
     * The adapter is built on this same list object, so every reload replaces its contents in
     * place with clear and addAll instead of assigning a new list. List row positions equal
     * indexes here because the only extra list view is a footer.
     */
    private final List<SSCategorie> categories = new ArrayList<>();
    /**
     * The category screen opened most recently. reloadCart keeps its header texts and quantities
     * current.
     */
    private SSCategorieFragment categorieFragment;

    /**
     * Maps a product id to the total quantity over all cart lines. It is rebuilt on each
     * reloadCart, and the same instance is handed to the category fragment and posted on the bus.
     */
    private final SparseIntArray produitsCart = new SparseIntArray();

    /**
     * Filter arguments passed to every SSCarteDAO.categories call in this class.
     */
    private JSONArray tags;
    private JSONArray allergenes;

    /**
     * Id of the last tapped category, 0 until a row is tapped or a requested id is found.
     * reloadDatas uses it to restore the scroll position and clickOnHeader uses it to reopen that
     * category.
     */
    private int currentCategoryId = 0;

    /**
     * True from the moment an overlay is added until one of the remove methods takes it away.
     * loadBlur refuses to add a second overlay while it is set.
     */
    private boolean blurOverlayVisible = false;
    private boolean isIdleState = true;
    /**
     * Index of the tip being shown: 1 to 4 for the delivery overlay, 5 for the by-desire overlay,
     * and 0 for one built from an info-bar message. On dismissal it becomes the suffix of the
     * preference key "infobulle<index>_carte".
     */
    private int blurIndex = 0;

    private SSLivraisonBlurView livraisonBlurView = null;
    private SSByDesireBlurView byDesireBlurView = null;
    /**
     * Expected to hold a numeric id, because reloadDatas runs Integer.parseInt on it. Once the
     * matching row is found it is reset to "", so later reloads ignore it.
     */
    private String selectedIdCategory;

    /**
     * While true, no tip overlay is added. Navigating to the category or delivery screen sets it
     * for two seconds.
     */
    private boolean preventInfobulle = false;

    /**
     * One-shot tip index. When it is above 0, LoadCartTask shows that tip instead of running the
     * preference checks, then resets it to 0.
     */
    private int forceInfobulleIndex = 0;

    /**
     * Read only in construct, so it must be set before construct runs to preselect the second
     * segment.
     */
    private boolean byDesire = false;

    public void setSelectedIdCategory(String selectedIdCategory) {
        this.selectedIdCategory = selectedIdCategory;
    }

    public void setForceInfobulleIndex(int i) {
        this.forceInfobulleIndex = i;
    }

    public void setPreventInfobulle(boolean preventInfobulle) {
        this.preventInfobulle = preventInfobulle;
    }

    public void setByDesire(boolean byDesire) {
        this.byDesire = byDesire;
    }

    // --------------------------------------------------
    // Getters
    // --------------------------------------------------

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_carte;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    // --------------------------------------------------
    // Life Cycle
    // --------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment
        // machinery attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_carte, container, false);

        return view;
    }

    @Override
    public void construct(Bundle savedInstanceState) {

        // No view means nothing to bind, so the view fields stay null.
        if (getView() == null) {
            return;
        }

        carteLayout = getView().findViewById(R.id.carteLayout);
        carteBackImageButton = getView().findViewById(R.id.carteBackImageButton);
        carteLivraisonTitleTextView = getView().findViewById(R.id.carteLivraisonTitleTextView);
        carteLivraisonTextView = getView().findViewById(R.id.carteLivraisonTextView);
        carteLivraisonDetailsTextView = getView().findViewById(R.id.carteLivraisonDetailsTextView);
        carteByDesireSegmentedView = getView().findViewById(R.id.carteByDesireSegmentedView);
        categoriesListView = getView().findViewById(R.id.categoriesListView);
        View categoriesHeaderView = getView().findViewById(R.id.categoriesHeaderView);
        LinearLayout carteLivraisonLayout = getView().findViewById(R.id.carteLivraisonLayout);
        ImageButton carteMenuButton = getView().findViewById(R.id.carteMenuButton);

        carteBackImageButton.setOnClickListener(v -> clickOnBack());

        categoriesHeaderView.setOnClickListener(v -> clickOnHeader());

        carteLivraisonLayout.setOnClickListener(v -> clickOnLivraison());

        carteMenuButton.setOnClickListener(v -> clickOnMenu());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Segment 0 is the regular menu and segment 1 is the by-desire list. getSelectedItem() ==
        // 1 is the test for the second one throughout this class.
        carteByDesireSegmentedView.loadWithSegments(getString(R.string.menu).toUpperCase(Locale.getDefault()), getString(R.string.mes_envies).toUpperCase(Locale.getDefault()));
        if (byDesire) {
            carteByDesireSegmentedView.selectItem2();
        }

        // Switching segments reloads the categories with the by-desire flag taken from the new
        // selection. The list keeps its current scroll position.
        carteByDesireSegmentedView.setOnSegmentedViewListener(new SSSegmentedView.OnSegmentedViewListener() {
            @Override
            public void selectItem(SSSegmentedView segmentedView, int item) {
                int idJour = SSGeolocation.shared().currentJour(activity);
                int idHeure = SSGeolocation.shared().currentHeure(activity);
                Date currentDate = SSGeolocation.shared().currentDate(activity);
                boolean isVAE = SSGeolocation.shared().isVae();
                // This local list has the same name as the field, which is why the field is
                // reached through SSCarteFragment.this below.
                final List<SSCategorie> categories = SSCarteDAO.categories(activity, false, carteByDesireSegmentedView.getSelectedItem() == 1, tags, allergenes, idJour, idHeure, currentDate, isVAE);
                SSCarteFragment.this.categories.clear();
                SSCarteFragment.this.categories.addAll(categories);
                categoriesAdapter.notifyDataSetChanged();
                if (carteByDesireSegmentedView.getSelectedItem() == 1) {
                    // The Batch user attribute is written and saved every time the second segment
                    // is chosen.
                    BatchUserDataEditor editor = Batch.User.editor();
                    editor.setAttribute("has_discovered_inspiration", true);
                    editor.save();
                }
            }
        });

        final String isByDesireActive = SSSetupDAO.configuration(activity, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_");
        // The control is shown only when the configuration value is exactly "1". reloadCart
        // applies the same rule again and may hide it for express checkout.
        carteByDesireSegmentedView.setVisibility(isByDesireActive.contentEquals("1") ? View.VISIBLE : View.GONE);

        // An 8 dp spacer is appended below the last category. It is added as non-selectable with
        // null data, so taps on it are not treated as item clicks.
        View listHeaderEmptyView = activity.getLayoutInflater().inflate(R.layout.list_header_empty, categoriesListView, false);
        Space listHeaderEmptySpace = listHeaderEmptyView.findViewById(R.id.listHeaderEmptySpace);
        ViewGroup.LayoutParams layoutParams = listHeaderEmptySpace.getLayoutParams();
        layoutParams.height = SSUtils.getValueInDP(activity, 8);
        // The footer is added before setAdapter, which keeps it valid on older platform versions
        // that did not allow footers after an adapter was set.
        categoriesListView.addFooterView(listHeaderEmptyView, null, false);


        categoriesListView.setOnItemClickListener((parent, view, position, id) -> {
            // Because the spacer is a footer after the rows, position indexes categories directly.
            currentCategoryId = categories.get(position).getIdCategorie();
            showCategorieFragment(position);
        });

        categoriesAdapter = new SSCategorieAdapter(activity, categories);
        categoriesListView.setAdapter(categoriesAdapter);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means bus events are only delivered while
        // the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    protected boolean isRegisterEvent() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turns off Batch's do-not-disturb mode and shows any in-app message that was held back
        // while it was on.
        Batch.Messaging.setDoNotDisturbEnabled(false);

        BatchMessage message = Batch.Messaging.popPendingMessage();
        if (message != null) {
            Batch.Messaging.show(activity, message);
        }

        activity.showNavigationBar(false);
        activity.showFooter(true);

        // The back button is only visible when the activity reports a non-empty cart.
        carteBackImageButton.setVisibility(activity.isCartEmpty() ? View.INVISIBLE : View.VISIBLE);

        // Data is reloaded only when this fragment is on top of the history. The cached mainCart
        // fills the header at once, and LoadCartTask then refreshes it from the network.
        if (activity.historyFragment != null && activity.historyFragment.size() > 0 && activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSCarteFragment) {
            if (BaseActivity.mainCart != null) {
                reloadCart(BaseActivity.mainCart);
            }
            reloadDatas(false);
            LoadCartTask loadCartTask = new LoadCartTask();
            loadCartTask.startTask();
        }

        // The pending external intent is cleared after handling so a later resume does not handle
        // it again.
        if (activity.getExternalIntent() != null) {
            activity.handleIntent(activity.getExternalIntent());
            activity.setExternalIntent(null);
        }

        /* MESSAGE ---------------------------*/

        final List<String> locations = new ArrayList<>();
        locations.add(SSMessage.SSMessageLocationListingTopBanner);
        locations.add(SSMessage.SSMessageLocationHomeTopBanner);
        activity.loadMessage(locations);
        /* -----------------------------------*/

        int idJour = SSGeolocation.shared().currentJour(activity);
        int idHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean isVAE = SSGeolocation.shared().isVae();
        // A message for the info-bar location turns into a tip overlay with index 0. It appears
        // after about 1.2 s: 1000 ms here plus the 200 ms delay inside loadBlur.
        SSMessage message_blur = SSShopDAO.message(activity, Collections.singletonList(SSMessage.SSMessageLocationListingInfoBar), idJour, idHeure, currentDate, isVAE);
        if (message_blur != null && !blurOverlayVisible && !preventInfobulle) {
            Handler handler0 = new Handler(Looper.getMainLooper());
            handler0.postDelayed(() -> {
                // If the view is destroyed, just do nothing
                if (getView() == null) {
                    return;
                }

                // The flags are checked again after the delay, because a tap or another tip may
                // have changed them in the meantime.
                if (!blurOverlayVisible && !preventInfobulle) {
                    loadBlur(0, message_blur);
                }
            }, 1000);
        }

        // Compares the running app version with the required version held in the configuration
        // (see ConfigurationTask).
        ConfigurationTask configurationTask = new ConfigurationTask();
        configurationTask.execute();

        SSTracking.trackScreen(activity, "carte", "catégorie", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the activity's message banner so it does not stay on screen over the next
        // fragment.
        activity.hideMessage();
    }

    /**
     * Records the index at once, then after 200 ms on the main thread does nothing if the view is
     * gone, tips are suppressed or an overlay is already shown. Otherwise it blurs carteLayout
     * (radius 25, sampling 2, 300 ms animation) and adds a full-size overlay on top. Index 5
     * builds the by-desire overlay. Any other index builds the delivery overlay, which copies the
     * header title and text. Its info line comes from the message HTML when a message is given,
     * otherwise from the string for indexes 1 to 4.
     */
    public void loadBlur(final int blurIndex, final SSMessage message) {
        this.blurIndex = blurIndex;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // If the view is destroyed, just do nothing
            if (getView() == null) {
                return;
            }

            if (preventInfobulle || blurOverlayVisible) {
                return;
            }
            // Set again because another loadBlur call may have changed the field before this
            // callback ran.
            SSCarteFragment.this.blurIndex = blurIndex;

            Blurry.with(activity).radius(25).sampling(2).animate(300).onto(carteLayout);

            if (blurIndex == 5) {

                final String url = SSSetupDAO.configuration(activity, "_NAVIGATION_BY_DESIRE_KNOW_MORE_URL_");
                byDesireBlurView = new SSByDesireBlurView(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                byDesireBlurView.setLayoutParams(params);
                byDesireBlurView.setValues(getString(R.string.vous_pouvez_ici_activer_la_navigation_par_envies), url);
                SSTracking.trackScreen(activity, "carte", "mes_envies", true);

                byDesireBlurView.setOnClickListener(view -> removeByDesireBlurView());
                byDesireBlurView.setOnByDesireBlurViewListener(view -> removeByDesireBlurView());

                carteLayout.addView(byDesireBlurView);

            } else {

                livraisonBlurView = new SSLivraisonBlurView(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                livraisonBlurView.setLayoutParams(params);
                livraisonBlurView.setTitle(carteLivraisonTitleTextView.getText().toString());
                livraisonBlurView.setText(carteLivraisonTextView.getText().toString());

                if (message != null) {
                    // The message text is trimmed and parsed as HTML so its markup shows as styled
                    // text.
                    Spanned spannedText = Html.fromHtml(message.getMessage().trim());
                    livraisonBlurView.setInfo(spannedText, true);
                } else if (blurIndex == 1) {
                    SSTracking.trackScreen(activity, "carte", "catégorie/livraison", true);
                    livraisonBlurView.setInfo(getString(R.string.choisissez_entre_livraison_et_emporter));
                } else if (blurIndex == 2) {
                    SSTracking.trackScreen(activity, "carte", "catégorie/adresse", true);
                    livraisonBlurView.setInfo(getString(R.string.s_agit_il_de_votre_adresse_de_livraison));
                } else if (blurIndex == 3) {
                    livraisonBlurView.setInfo(getString(R.string.accedez_au_essentiels_sushi_shop));
                } else if (blurIndex == 4) {
                    livraisonBlurView.setInfo(getString(R.string.s_agit_il_de_votre_adresse_de_livraison_inconnu));
                }

                // A tap anywhere on the overlay dismisses it and marks this index as seen.
                livraisonBlurView.setOnClickListener(view -> removeLivraisonBlurView());

                carteLayout.addView(livraisonBlurView);
            }

            // Set only after the view is added. Because the callbacks run in turn on the main
            // thread, a second pending callback sees it and returns.
            blurOverlayVisible = true;

        }, 200);
    }

    /**
     * Tip without a message: the info text comes from the index.
     */
    public void loadBlur(final int blurIndex){
        loadBlur(blurIndex, null);
    }

    // --------------------------------------------------
    // Datas
    // --------------------------------------------------

    private void reloadDatas(final boolean byDesire) {
        // The loader wraps a synchronous database query that runs on the calling thread.
        activity.showLoader(true);
        final int idJour = SSGeolocation.shared().currentJour(activity);
        final int idHeure = SSGeolocation.shared().currentHeure(activity);
        final Date currentDate = SSGeolocation.shared().currentDate(activity);
        final boolean isVAE = SSGeolocation.shared().isVae();
        // Whether the by-desire list is loaded depends on the segmented control's current
        // selection.
        final List<SSCategorie> categories = SSCarteDAO.categories(activity, false, carteByDesireSegmentedView.getSelectedItem() == 1, tags, allergenes, idJour, idHeure, currentDate, isVAE);
        activity.showLoader(false);
        this.categories.clear();
        this.categories.addAll(categories);
        categoriesAdapter.notifyDataSetChanged();

        int currentCategoryPosition = 0;
        boolean selectedFound = false;
        // Example: rows with ids 10, 20, 30 and selectedIdCategory "20". The loop stops at
        // position 1, sets currentCategoryId to 20 and clears the string. With "99", no row
        // matches and position falls back to 0.
        if (selectedIdCategory != null && selectedIdCategory.length() > 0) {
            for (SSCategorie selectedItemcategorie : this.categories) {
                if (selectedItemcategorie.getIdCategorie() == Integer.parseInt(selectedIdCategory)) {
                    currentCategoryId = Integer.parseInt(selectedIdCategory);
                    selectedIdCategory = "";
                    selectedFound = true;
                    break;
                }
                currentCategoryPosition++;
            }
        }
        if (!selectedFound) {
            currentCategoryPosition = 0;
        }

        // Position 0 means either nothing was requested or the request was the first row. Either
        // way the last tapped id is looked up. If currentCategoryId is still 0 and no row has id
        // 0, the list scrolls to the top.
        if (currentCategoryPosition == 0) {
            int currentItemPosition = 0;
            boolean currentFound = false;
            for (SSCategorie current : this.categories) {
                if (current.getIdCategorie() == currentCategoryId) {
                    currentFound = true;
                    break;
                }
                currentItemPosition++;
            }
            currentCategoryPosition = currentFound ? currentItemPosition : 0;
        }

        // Puts the chosen row at the top edge of the list without animation.
        categoriesListView.setSelectionFromTop(currentCategoryPosition, 0);
    }

    /**
     * Reads the required version in the background and compares it on the main thread with
     * "versionName.versionCode", for example "3.2" and 45 giving "3.2.45". A negative
     * SSUtils.versionCompare result means the app is older than required.
     */
    private class ConfigurationTask extends SSAsyncTask {

        String version;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If the read throws, the error is logged and version keeps its previous value.
                version = SSSetupDAO.configuration(activity, "_APP_ANDROID_REQUIRED_VERSION_");
            } catch (Exception e) {
                SSUtils.log("SSCarteFragment", "Error ConfigurationTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                String appVersion = packageInfo.versionName + "." + packageInfo.versionCode;

                int versionCompare = SSUtils.versionCompare(appVersion, version);

                if (versionCompare < 0) {
                    // The dialog cannot be cancelled, so its only way out is the button, which
                    // opens the store page for this package and finishes the activity.
                    new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.version_obsolete)).setCancelable(false).setMessage(getString(R.string.pour_continuer_d_utiliser_correctement_sushi_shop_android_mandatory)).setPositiveButton(R.string.telecharger_la_mise_a_jour, (dialog, which) -> {
                        String packageName = activity.getPackageName();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        activity.finish();
                    }).show();
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the customer in the background and fetches the cart only when a customer came back.
     * When the cart is null, SSGeolocation.prepareCart is called with the customer. Results are
     * applied on the main thread, and they then pick at most one tip overlay to show.
     */
    private class LoadCartTask extends SSAsyncTask {

        private JSONObject customer;
        private JSONObject cart;

        @Override
        protected Void doInBackground(Void... params) {

            try {

                customer = SSWebServices.customer(activity);
                if (customer != null) {
                    cart = SSWebServices.cart(activity);
                    if (cart == null) {
                        SSGeolocation.shared().prepareCart(activity, customer);
                    }
                }

            } catch (Exception e) {
                // An exception ends the background step early. Whatever was assigned before it
                // stays, so customer may be set while cart is null.
                return super.doInBackground(params);
            }

            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (customer != null) {
                final JSONArray ordering = SSJSONUtils.getJSONArray(customer, "ordering");
                // The order badge shows the length of the "ordering" array, or 0 when the key is
                // missing.
                final int orderingCount = ordering != null ? ordering.length() : 0;
                activity.getNavigationFooterView().setCommandeBadgeValue(orderingCount);
            }

            if (cart != null) {
                reloadCart(cart);
            }

            // Tips are checked in a fixed order and only the first match is shown: forced index,
            // then 1 if unseen, then 2 if far and unseen, then 5 if the segmented control is
            // visible and unseen, then 4 if a location is selected and unseen. Index 3 can only be
            // reached through the forced index.
            if (blurOverlayVisible || preventInfobulle) {
                return;
            }

            if (forceInfobulleIndex > 0) {
                loadBlur(forceInfobulleIndex);
                forceInfobulleIndex = 0;
                return;
            }

            // These "seen" preferences are written by the remove methods when an overlay is
            // dismissed.
            boolean infobulleLivraison = SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle1_carte");
            if (!infobulleLivraison) {
                loadBlur(1);
                return;
            }

            if (SSGeolocation.shared().isFar()) {
                boolean infobulleAdresse = SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle2_carte");
                if (!infobulleAdresse) {
                    loadBlur(2);
                    return;
                }
            }

            // When a cart arrived, reloadCart has just set this visibility above, including the
            // express checkout rule that hides the control.
            if (carteByDesireSegmentedView.getVisibility() == View.VISIBLE) {
                boolean infobulleEnvies = SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle5_carte");
                if (!infobulleEnvies) {
                    loadBlur(5);
                    SSUtils.setSharedPreferenceValue(activity, "infobulle5_display", SystemClock.currentThreadTimeMillis());
                    return;
                }
            }

            if (SSGeolocation.shared().isLocationSelected()) {
                boolean infobulleLocation = SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle4_carte");
                if (!infobulleLocation) {
                    loadBlur(4);
                }
            }

        }
    }

    // --------------------------------------------------
    // Business
    // --------------------------------------------------

    private void removeLivraisonBlurView() {

        // Marks the current tip as seen under "infobulle<blurIndex>_carte", then removes the
        // overlay and the blur. It does nothing when no delivery overlay is shown. Because
        // showCategorieFragment and clickOnLivraison call it, leaving through them also counts as
        // seeing the tip.
        try {
            if (livraisonBlurView != null) {
                SSUtils.setSharedPreferenceValue(activity, "infobulle" + blurIndex + "_carte", true);
                carteLayout.removeView(livraisonBlurView);
                Blurry.delete(carteLayout);
                livraisonBlurView = null;
                blurOverlayVisible = false;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteFragment", "Error removeLivraisonBlurView : " + e.getMessage());
        }
    }

    /**
     * Writes the key for index 5 whatever blurIndex holds, because this overlay is only created
     * for index 5.
     */
    private void removeByDesireBlurView() {

        try {
            if (byDesireBlurView != null) {
                SSUtils.setSharedPreferenceValue(activity, "infobulle" + 5 + "_carte", true);
                carteLayout.removeView(byDesireBlurView);
                Blurry.delete(carteLayout);
                byDesireBlurView = null;
                blurOverlayVisible = false;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteFragment", "Error removeByDesireBlurView : " + e.getMessage());
        }
    }

    /**
     * With EventBus's default posting mode the handler runs on the poster's thread, so the UI
     * update is moved to the main thread. Only type 1 events carrying a JSONObject are handled, so
     * the type 2 event posted by reloadCart does not come back here.
     */
    @Subscribe
    public void onBusEventReceived(SSBusMessage event) {
        if (event != null) {
            if (event.getType() == 1) {
                if (event.getObject() instanceof JSONObject) {
                    final JSONObject cart = (JSONObject) event.getObject();
                    activity.runOnUiThread(() -> reloadCart(cart));
                }
            }
        }
    }

    /**
     * Updates the header from a cart JSON object: the "vae" and "now" flags, the time line, the
     * place line, and the per-product quantities. Any exception is logged and ends the update at
     * that point, which leaves earlier changes in place.
     */
    private void reloadCart(final JSONObject cart) {

        try {

            boolean livraison = SSJSONUtils.getBooleanValue(cart, "vae");
            int isOrderNow = SSJSONUtils.getIntValue(cart, "now");
            JSONArray products = SSJSONUtils.getJSONArray(cart, "products");

            if (products != null && products.length() > 0) {
                int cartSize = 0;
                for (int i = 0; i < products.length(); i++) {
                    JSONObject current = products.getJSONObject(i);
                    int quantity = SSJSONUtils.getIntValue(current, "quantity");
                    cartSize = cartSize + quantity;
                }
            }

            // Visibility is reset from the configuration first, so a control hidden for express
            // checkout shows again once that rule stops matching.
            final String isByDesireActive = SSSetupDAO.configuration(activity, "_IS_NAVIGATION_BY_DESIRE_ACTIVE_");
            carteByDesireSegmentedView.setVisibility(isByDesireActive.contentEquals("1") ? View.VISIBLE : View.GONE);

            boolean is_express_checkout_zone_available = SSJSONUtils.getBooleanValue(cart, "express_checkout_zone_available");
            int expressCheckoutStatus = SSJSONUtils.getIntValue(cart, "express_checkout_status");

            // The control is hidden when "now" is 1, "vae" is false, the express checkout zone is
            // available and its status is 1.
            if (isOrderNow == 1 && !livraison && is_express_checkout_zone_available && expressCheckoutStatus == 1) {
                carteByDesireSegmentedView.setVisibility(View.GONE);
            }

            // Cleared first, so the line stays empty when no branch below produces a text.
            carteLivraisonDetailsTextView.setText("");

            if (isOrderNow == 1) {

                if (livraison) {

                    int delay_min_vae = SSJSONUtils.getIntValue(cart, "delay_min_vae");
                    int delay_max_vae = SSJSONUtils.getIntValue(cart, "delay_max_vae");

                    // Example: min 20 and max 40 replace {{0}} and {{1}} in the "between x and y
                    // min" string. If either value is 0 or missing, the line stays empty.
                    if (delay_min_vae > 0 && delay_max_vae > 0) {
                        carteLivraisonDetailsTextView.setText(getString(R.string.entre_x_et_y_min).replace("{{0}}", String.valueOf(delay_min_vae)).replace("{{1}}", String.valueOf(delay_max_vae)));
                    }
                } else {

                    int delay_min_vad = SSJSONUtils.getIntValue(cart, "delay_min_vad");
                    int delay_max_vad = SSJSONUtils.getIntValue(cart, "delay_max_vad");

                    if (delay_min_vad > 0 && delay_max_vad > 0) {
                        carteLivraisonDetailsTextView.setText(getString(R.string.entre_x_et_y_min).replace("{{0}}", String.valueOf(delay_min_vad)).replace("{{1}}", String.valueOf(delay_max_vad)));
                    }
                }

            } else {

                // Scheduled order: the date and time strings are joined with a space and parsed
                // with the yyyyMMddHHmmss template. If either string is empty or parsing returns
                // null, the line stays empty.
                String order_date = SSJSONUtils.getStringValue(cart, "order_date");
                String order_time = SSJSONUtils.getStringValue(cart, "order_time");

                if (order_date.length() > 0 && order_time.length() > 0) {

                    final String orderTime = order_date + " " + order_time;
                    final Date date = SSFormatters.date(activity, orderTime, SSFormattersTemplate.yyyyMMddHHmmss);

                    if (date != null) {
                        if (isOrderNow == 0) {

                            final String formattedTime = SSFormatters.string(activity, date, SSFormattersTemplate.HHmmss);
                            // An empty formatted time counts as "00:00:00" and so takes the
                            // earlier-than-16:00 branch.
                            String timeToCompare = formattedTime.length() == 0 ? "00:00:00" : formattedTime;

                            // The string comparison runs character by character. For zero-padded
                            // text of the same shape it orders times correctly: "12:30:00" sorts
                            // before "16:00:00" and takes the first template pair, while
                            // "19:00:00" takes the second. Each pair is chosen by the device's 12-
                            // or 24-hour setting.
                            if (timeToCompare.compareTo("16:00:00") < 0) {
                                if (SSFormatters.is12HoursFormat(activity)) {
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.CemidiaHHmma));
                                } else {
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.CemidiaHHhmm));
                                }
                            } else {
                                if (SSFormatters.is12HoursFormat(activity)) {
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.Cesoirahhmma));
                                } else {
                                    carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.CesoiraHHhmm));
                                }
                            }
                        } else if (isOrderNow == -1) {

                            if (SSFormatters.is12HoursFormat(activity)) {
                                carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.LedMMMMahhmma));
                            } else {
                                carteLivraisonDetailsTextView.setText(SSFormatters.string(activity, date, SSFormattersTemplate.LedMMMMaHHhmm));
                            }
                        }
                    }
                }
            }

            // Example: two lines for id_product "12" with quantities 1 and 2 give 12 → 3, because
            // SparseIntArray.get returns 0 for a missing key. A non-numeric id throws, and the
            // catch then skips the rest of the update.
            produitsCart.clear();

            if (products != null && products.length() > 0) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject current = products.getJSONObject(i);

                    String idProductString = SSJSONUtils.getStringValue(current, "id_product");
                    int idProduct = Integer.parseInt(idProductString);
                    int quantity = SSJSONUtils.getIntValue(current, "quantity");

                    int previous = produitsCart.get(idProduct);
                    produitsCart.put(idProduct, previous + quantity);
                }
            }

            // Notify subscribers of the quantities per product in the cart
            EventBus.getDefault().post(new SSBusMessage(2, produitsCart));

            String geolocationText = "";

            // When "vae" is true, the place line is the name of the shop found by "id_store" in
            // the local database. Otherwise it is the description of the shared geolocation's
            // current address.
            if (livraison) {
                String idStore = SSJSONUtils.getStringValue(cart, "id_store");
                if (idStore.length() > 0) {
                    SSShop shop = SSShopDAO.shop(activity, Integer.parseInt(idStore));
                    if (shop != null) {
                        geolocationText = shop.getNom();
                    }
                }
            } else if (SSGeolocation.shared().getCurrentAdresse() != null && SSGeolocation.shared().getCurrentAdresse().has("description")) {
                geolocationText = SSJSONUtils.getStringValue(SSGeolocation.shared().getCurrentAdresse(), "description");
            }

            // A non-empty place line gets a title chosen by "vae". An empty one shows the prompt
            // to enter an address instead.
            if (geolocationText.length() > 0) {
                carteLivraisonTitleTextView.setText(getString(livraison ? R.string.emporter_deux_points : R.string.livraison_deux_points));
            } else {
                carteLivraisonTitleTextView.setText(getString(R.string.saisissez_votre_adresse));
            }

            carteLivraisonTextView.setText(geolocationText);

            // The open category screen gets the same texts and quantities as this header, then
            // reloads its own data.
            if (categorieFragment != null) {
                categorieFragment.setLivraisonTitleString(carteLivraisonTitleTextView.getText().toString());
                categorieFragment.setLivraisonString(carteLivraisonTextView.getText().toString());
                categorieFragment.setLivraisonDetailsString(carteLivraisonDetailsTextView.getText().toString());
                categorieFragment.setProduitsCart(produitsCart);

                categorieFragment.reloadDatas();
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteFragment", "Error SSCarteFragment : " + e.getMessage());
        }
    }

    /**
     * Opens a new category screen at the given row. A negative index is ignored, and an index past
     * the end is clamped. For example, with 3 categories, 5 becomes 2. With an empty list no
     * category is set on the new fragment. The delivery tip is dismissed first and tips stay
     * suppressed for two seconds.
     */
    private void showCategorieFragment(int current) {

        if (current < 0) {
            return;
        }

        removeLivraisonBlurView();

        preventInfobulle = true;
        // Handler() binds to the calling thread's looper, which is the main thread for the click
        // paths that reach this.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // If the view is destroyed, just do nothing
            if (getView() == null) {
                return;
            }

            preventInfobulle = false;
        }, 2000);

        // On an empty list this gives -1, but the isEmpty check below keeps that index from being
        // read.
        if (current >= categories.size()) {
            current = categories.size() - 1;
        }

        categorieFragment = new SSCategorieFragment();
        categorieFragment.setParent(this);
        if (!categories.isEmpty()) {
            categorieFragment.setCurrentCategorie(categories.get(current));
        }

        categorieFragment.setLivraisonTitleString(carteLivraisonTitleTextView.getText().toString());
        categorieFragment.setLivraisonString(carteLivraisonTextView.getText().toString());
        categorieFragment.setLivraisonDetailsString(carteLivraisonDetailsTextView.getText().toString());
        categorieFragment.setProduitsCart(produitsCart);
        // The new screen gets the current segment selection, so it shows the same by-desire mode
        // as this list.
        categorieFragment.setByDesire(carteByDesireSegmentedView.getSelectedItem() == 1);
        activity.addFragmentToBackStack(categorieFragment, true);

        activity.hideMessage();
    }

    // --------------------------------------------------
    // Actions
    // --------------------------------------------------

    public void clickOnBack() {
        // Switches the footer tab and replaces the current fragment with the news screen.
        activity.getNavigationFooterView().selectActualites();
        activity.setFragment(new SSActualitesFragment());
    }

    /**
     * Picks the row whose id equals currentCategoryId, or the last such row if several match, and
     * opens it. When none matches it opens row 0, as on first use when the id is still 0.
     */
    public void clickOnHeader() {
        int currentCategoryPosition = 0;

        int currentItemPosition = 0;
        for (SSCategorie current : categories) {
            if (current.getIdCategorie() == currentCategoryId) {
                currentCategoryPosition = currentItemPosition;
            }
            currentItemPosition++;
        }

        showCategorieFragment(currentCategoryPosition);
    }

    public void clickOnLivraison() {

        removeLivraisonBlurView();

        // When location services are off, any stored user location is cleared before the delivery
        // screen opens.
        if (!SSGeolocation.isLocationActive(activity)) {
            SSGeolocation.shared().setUserLocation(null);
        }

        // Tips stay suppressed for two seconds so none pops up during the move to the delivery
        // screen.
        preventInfobulle = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // If the view is destroyed, just do nothing
            if (getView() == null) {
                return;
            }

            preventInfobulle = false;
        }, 2000);

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        activity.addFragmentToBackStack(livraisonFragment, true, true);

        activity.hideMessage();

        // The third tracking value says whether the geolocation holds a preset address, as "oui"
        // or "non".
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", (SSGeolocation.shared().isPresetAdresse() ? "oui" : "non"), "carte/catégorie");
    }

    public void clickOnMenu() {
        activity.showMenu(true, true);
    }
}
