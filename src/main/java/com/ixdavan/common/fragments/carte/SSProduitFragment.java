/*
 * Shows the detail screen of one menu product inside the parent fragment framework. construct
 * binds the views, builds the information tabs in initInfosViewPager and fills photos, price,
 * quantity and accompaniments through reloadDatas, which onResume runs again. The add button calls
 * addAction, which applies the same ordered availability rules that refreshAjouterButton uses for
 * its label. It then pushes SSProduitAccompagnementFragment, shows a boost popup, starts a
 * preorder through SSLivraisonFragment, or posts the product to the cart in AjoutTask. Cart
 * selections given to setSelectedAccompagnements are replayed onto the accompaniment list by
 * loadFromCart. The header buttons, the infos pager and two touch overlays share
 * currentHeaderPosition, which setSelectedPage and the pager listener keep in step.
 */
package com.ixdavan.common.fragments.carte;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSPhotoPagerAdapter;
import com.ixdavan.common.custom.OnSimpleSwipeTouchListener;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.custom.SSCustomTypefaceSpan;
import com.ixdavan.common.custom.SSZoomImageView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldButton;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueBoldTextView;
import com.ixdavan.common.custom.fonts.SSHelveticaNeueLightTextView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.actualites.SSActualiteDetailFragment;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.CustomViewPager;
import com.ixdavan.common.view.carte.SSActualiteProduitView;
import com.ixdavan.common.view.carte.SSAllergenesView;
import com.ixdavan.common.view.carte.SSAvisView;
import com.ixdavan.common.view.carte.SSBoostView;
import com.ixdavan.common.view.carte.SSDescriptionView;
import com.ixdavan.common.view.carte.SSFilArianeView;
import com.ixdavan.common.view.carte.SSIngredientView;
import com.ixdavan.common.view.carte.SSNutritionnelleView;
import com.ixdavan.common.view.carte.SSPageControlItemView;
import com.ixdavan.common.view.carte.SSRecoView;
import com.ixdavan.common.view.carte.SSReseauSocialView;
import com.ixdavan.common.view.navigationbar.SSNavigationBarView;
import com.ixdavan.common.webservices.SSWebServices;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers set the product before the view is built, and may also set the category, cart-edit data
 * and boost step fields before the fragment is added.
 */
public class SSProduitFragment extends SSFragmentParent {

    /**
     * Product shown on this screen. initInfosViewPager uses it with no null check, so it must be
     * set before construct runs; reloadDatas returns early when it is null. onResume may replace
     * it after a preorder.
     */
    private SSProduit produit;
    /**
     * Optional. It gives the navigation bar title and is passed on to accompaniment fragments and
     * to cart tracking.
     */
    private SSCategorie categorie;

    /**
     * Cart entry being edited. Together with selectedAccompagnements, and when fromBoost is false,
     * it turns the button label into the edit label; it is also passed to the accompaniment
     * fragment.
     */
    private JSONObject produitToDelete;
    /**
     * JSON entries read through the id_cross_selling, id_product and quantity keys. When this is
     * non-null, each reloadDatas replays them onto accompagnements through loadFromCart.
     */
    private JSONArray selectedAccompagnements;

    public void setProduitToDelete(JSONObject produitToDelete) {
        this.produitToDelete = produitToDelete;
    }

    public void setSelectedAccompagnements(JSONArray selectedAccompagnements) {
        this.selectedAccompagnements = selectedAccompagnements;
    }

    /**
     * Top-level accompaniment groups of the product, cleared and refilled by every reloadDatas.
     * This same list instance is handed to the accompaniment fragments, so they see the selections
     * that loadFromCart writes into it.
     */
    private final List<SSAccompagnement> accompagnements = new ArrayList<>();

    private SSPhotoPagerAdapter photosAdapter;
    /**
     * Photo ids of the product. The list is given to photosAdapter at construction, and
     * reloadDatas clears and refills it in place, then notifies the adapter.
     */
    private final List<Integer> photos = new ArrayList<>();
    /**
     * Page last selected in the photo pager; reloadPageControl marks the dot at this index.
     */
    private int currentPhotoIndex = 0;

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.carte);
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_produit;
    }

    public void setCategorie(SSCategorie categorie) {
        this.categorie = categorie;
    }

    public void setProduit(SSProduit produit) {
        this.produit = produit;
    }

    @Override
    public boolean isChildren() { return true; }

    @Override
    public boolean isModale() { return true; }

    /**
     * Returns the listener on the header overlay, which initInfosViewPager creates; it is null
     * until construct has run. The next accessor does the same for the content overlay.
     */
    public OnSwipeTouchListener getOnSwipeTouchListener() {
        return onSwipeTouchListener;
    }

    public OnSwipeTouchListener getOnSwipe2TouchListener() { return onSwipe2TouchListener; }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout that getViewLayout names.
        return inflater.inflate(R.layout.fragment_produit, container, false);
    }

    // Construct
    private SSNavigationBarView produitNavigationBar;
    private ScrollView produitScrollView;

    private SSFilArianeView produitFilArianeView;

    private CustomViewPager produitPhotosViewPager;
    private LinearLayout produitPhotosPageControlLayout;

    private SSHelveticaNeueLightTextView produitTitleTextView;
    private SSHelveticaNeueBoldTextView produitQuantiteTextView;

    private SSAvisView produitAvisView;

    private SSHelveticaNeueLightTextView produitPriceTextView;

    private HorizontalScrollView produitInfosHeaderScrollView;
    private LinearLayout produitInfosHeaderLayout;

    /**
     * Touch overlay above the tab header; clickedOnHeader turns taps here into a tab by their x
     * position.
     */
    private View produitInfosSwipeOverlayView;
    private CustomViewPager produitInfosViewPager;
    /**
     * Touch overlay above the tab content; its height is kept at no less than 150 dp.
     */
    private View produitInfosSwipeOverlay2View;

    private SSDescriptionView descriptionView;

    /**
     * Background dimmed behind the zoomed photo; its alpha is animated between 0 and 0.8.
     */
    private View produitZoomBackgroundImageView;
    private SSZoomImageView produitZoomImageView;

    private TextView produitAddButton;

    private OnSwipeTouchListener onSwipeTouchListener;
    private OnSwipeTouchListener onSwipe2TouchListener;

    /**
     * Set by preorderAction. The next onResume clears it and reads the product again before
     * redrawing.
     */
    private boolean mustReloadAfterPreorder = false;

    /**
     * Set once the user skips a boost popup, so later adds from this fragment go straight to the
     * cart.
     */
    private boolean skipBoost = false;

    /**
     * Number of accompaniment steps to push automatically when this fragment is opened from a
     * boost; boostSelect sets it to 1 or 2.
     */
    private int stepDestination = 0;
    public void setStepDestination(int stepDestination) {
        this.stepDestination = stepDestination;
    }
    /**
     * When true, construct calls addAction right after the data is loaded, as if the add button
     * had been pressed.
     */
    private boolean mustoGoToStep2 = false;
    public void setMustoGoToStep2(boolean mustoGoToStep2) { this.mustoGoToStep2 = mustoGoToStep2;}
    /**
     * Marks an instance opened by boostSelect. It stops the add label from becoming the edit label
     * and turns on the automatic step pushes in construct.
     */
    private boolean fromBoost = false;

    public void setFromBoost(boolean fromBoost) {
        this.fromBoost = fromBoost;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a root view nothing can be bound, so construct stops here; every later step
        // assumes the views found below are non-null.
        if (getView() == null) return;
        produitNavigationBar = getView().findViewById(R.id.produitNavigationBar);
        produitScrollView = getView().findViewById(R.id.produitScrollView);
        produitFilArianeView = getView().findViewById(R.id.produitFilArianeView);
        produitPhotosViewPager = getView().findViewById(R.id.produitPhotosViewPager);
        produitPhotosPageControlLayout = getView().findViewById(R.id.produitPhotosPageControlLayout);
        produitTitleTextView = getView().findViewById(R.id.produitTitleTextView);
        produitQuantiteTextView = getView().findViewById(R.id.produitQuantiteTextView);
        produitAvisView = getView().findViewById(R.id.produitAvisView);
        produitPriceTextView = getView().findViewById(R.id.produitPriceTextView);
        produitInfosHeaderScrollView = getView().findViewById(R.id.produitInfosHeaderScrollView);
        produitInfosHeaderLayout = getView().findViewById(R.id.produitInfosHeaderLayout);
        produitInfosSwipeOverlayView = getView().findViewById(R.id.produitInfosSwipeOverlayView);
        produitInfosViewPager = getView().findViewById(R.id.produitInfosViewPager);
        produitInfosSwipeOverlay2View = getView().findViewById(R.id.produitInfosSwipeOverlay2View);
        produitZoomBackgroundImageView = getView().findViewById(R.id.produitZoomBackgroundImageView);
        produitZoomImageView = getView().findViewById(R.id.produitZoomImageView);
        produitAddButton = getView().findViewById(R.id.produitAddButton);

        produitNavigationBar.showClose();
        produitNavigationBar.hideMenu();

        // The adapter shares the photos list that reloadDatas refills.
        photosAdapter = new SSPhotoPagerAdapter(activity, produit, photos);
        produitPhotosViewPager.setAdapter(photosAdapter);
        produitPhotosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change records the new index and rebuilds the dots, so the dot row
                // follows the pager.
                currentPhotoIndex = position;
                reloadPageControl();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Tabs are built before reloadDatas because addAction, which may run at the end of
        // construct, reads infosTitles and currentHeaderPosition for tracking.
        initInfosViewPager();
        produitAddButton.setOnClickListener((View.OnClickListener) view -> addAction());
        // Loads the accompaniments and, for cart or boost entries, replays the selections through
        // loadFromCart. The step fragments pushed below receive this same list.
        reloadDatas();

        // A request to go straight to step two runs the normal add flow, including all of its
        // availability checks.
        if (mustoGoToStep2) {
            addAction();
        }else if (fromBoost && stepDestination > 1) {
            for (int i = 0; i < stepDestination; i++) {
                SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
                produitAccompagnementFragment.setProduit(produit);
                produitAccompagnementFragment.setCategorie(categorie);
                produitAccompagnementFragment.setAccompagnements(accompagnements);
                produitAccompagnementFragment.setStep(i);
                activity.addFragmentToBackStack(produitAccompagnementFragment, (i == stepDestination - 1));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The screen is modal, so the activity's own navigation bar, footer and cart are hidden
        // every time it comes back to the front.
        activity.showNavigationBar(false);
        activity.showFooter(false);
        activity.showCart(false);
        activity.hideMessage();

        // The category name is used as the title; when there is only a product, the title is
        // cleared.
        if (categorie != null) {
            produitNavigationBar.setTitle(categorie.getNom());
        } else if (produit != null) {
            produitNavigationBar.setTitle("");
        }

        // After the user returns from the delivery screen that preorderAction opened, the product
        // is fetched again for the current day, hour and date, so the availability checks below
        // use fresh values.
        if (mustReloadAfterPreorder) {
            mustReloadAfterPreorder= false;

            int currentJour = SSGeolocation.shared().currentJour(activity);
            int currentHeure = SSGeolocation.shared().currentHeure(activity);
            Date currentDate = SSGeolocation.shared().currentDate(activity);

            this.produit = SSCarteDAO.produit(activity, produit.getIdProduit(), currentJour, currentHeure, currentDate);
        }

        // Runs on every resume, after the reload in construct, so accompaniments, photos, price
        // and the button label are recomputed each time the screen is shown.
        reloadDatas();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Infos ViewPager
    ///////////////////////////////////////////////////////////////////////////////////////////
    private List<String> infosTitles = new ArrayList<>();
    /**
     * News items linked to the product, loaded by initInfosViewPager. clickedOnHeader maps a
     * tapped row to this list by index.
     */
    private final List<SSActualite> actualites = new ArrayList<>();
    /**
     * Social posts linked to the product. They are shown on their tab and used to build the post
     * id list sent when a post is opened.
     */
    private final List<SSInstagram> instagrams = new ArrayList<>();

    /**
     * Pager adapter that picks each page by its title. Titles are added in the same order as
     * infosTitles, so a pager position, a header button tag and an index into infosTitles all
     * refer to the same tab.
     */
    public class CustomPagerAdapter extends PagerAdapter {

        private final List<String> titles;

        public CustomPagerAdapter() {
            titles = new ArrayList<>();
        }

        public void addView(String title) {
            titles.add(title);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            View view;

            // The page type is chosen by matching the title against the localized resource
            // strings; a title that matches none of them falls back to the composition view.
            String title = titles.get(position);

            if (title.contentEquals(getResources().getString(R.string.composition))) {
                SSIngredientView ingredientView = new SSIngredientView(activity);
                ingredientView.setIdProduit(produit.getIdProduit(), produit.getIngredient1(), produit.getIngredient2());
                view = ingredientView;
            } else if (title.contentEquals(getResources().getString(R.string.description))) {
                // Stored on the fragment so that clickedOnHeader can forward taps to the most
                // recent description page the adapter built.
                descriptionView = new SSDescriptionView(activity, produit.getDescription());
                view = descriptionView;
            } else if (title.contentEquals(getResources().getString(R.string.allergenes))) {
                SSAllergenesView allergenesView = new SSAllergenesView(activity, produit.getIdProduit());
                view = allergenesView;
            } else if (title.contentEquals(getResources().getString(R.string.reco_produits))) {
                SSRecoView recoView = new SSRecoView(activity);
                recoView.setIdProduit(produit.getIdProduit());
                view = recoView;
            } else if (title.contentEquals(getResources().getString(R.string.actus_associees))) {
                SSActualiteProduitView actualiteProduitView = new SSActualiteProduitView(activity, actualites);
                // Tapping a news item pushes its detail screen with the footer hidden.
                actualiteProduitView.setOnActualiteProduitViewListener((view1, actualite) -> {
                    SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                    actualiteDetailFragment.setCurrentActualite(actualite);
                    actualiteDetailFragment.setShowFooter(false);
                    activity.addFragmentToBackStack(actualiteDetailFragment, true);
                });

                view = actualiteProduitView;
            } else if (title.contentEquals(getResources().getString(R.string.reseaux_sociaux))) {
                SSReseauSocialView reseauSocialView = new SSReseauSocialView(activity, instagrams);
                reseauSocialView.setOnReseauSocialViewListener((view1, instagram) -> {

                    // Builds a comma-separated list of every post id; for example, posts 11, 12
                    // and 15 give "11,12,15". The list is sent with the tapped id in an app-scheme
                    // URI.
                    StringBuilder idsString = new StringBuilder();
                    for (SSInstagram instagram2 : instagrams) {
                        if (idsString.length() > 0) idsString.append(",");

                        idsString.append(instagram2.getIdPost());
                    }

                    Intent openInstagramDetail = new Intent(Intent.ACTION_VIEW);
                    openInstagramDetail.setData(Uri.parse("ixdavan://instagram?id_post=" + instagram.getIdPost() + "&all_posts=" + idsString.toString()));
                    activity.startActivity(openInstagramDetail);
                });
                view = reseauSocialView;
            } else if (title.contentEquals(getResources().getString(R.string.informations_nutritionnelles))) {
                SSNutritionnelleView nutritionnelleView = new SSNutritionnelleView(activity, produit);
                view = nutritionnelleView;
            } else {
                SSIngredientView ingredientView = new SSIngredientView(activity);
                ingredientView.setIdProduit(produit.getIdProduit(), produit.getIngredient1(), produit.getIngredient2());
                view = ingredientView;
            }

            // The pager needs the view added to the container and returned as the page key;
            // isViewFromObject then compares the two by identity.
            collection.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object o) {
            collection.removeView((View) o);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Decides which tabs exist and in what order, builds one header button per tab, wires the
     * pager, both swipe overlays and the zoom listeners, and logs the first tab. When their data
     * exists, tabs come in this order: composition, description, allergens, related news, social
     * posts, nutrition.
     */
    private void initInfosViewPager() {
        if (infosTitles == null)
            infosTitles = new ArrayList<>();

        infosTitles.clear();

        CustomPagerAdapter adapter = new CustomPagerAdapter();

        // The composition tab appears when either ingredient group, index 0 or index 1, is
        // non-empty.
        List<SSIngredient> ings1 = SSCarteDAO.ingredientsInProduit(activity,produit.getIdProduit(), 0);
        List<SSIngredient> ings2 = SSCarteDAO.ingredientsInProduit(activity,produit.getIdProduit(), 1);

        if (ings1.size() > 0 || ings2.size() > 0) {
            infosTitles.add(getResources().getString(R.string.composition));
            adapter.addView(getResources().getString(R.string.composition));
        }

        // The description tab needs a description of at least one character.
        if (produit.getDescription().length() > 0) {
            infosTitles.add(getResources().getString(R.string.description));
            adapter.addView(getResources().getString(R.string.description));
        }

        String useAllergenesString = SSSetupDAO.configuration(activity, "_USE_ALLERGENS_");
        // Allergens are shown when the setting is missing, empty or true according to
        // SSUtils.getBooleanValue, and the product has at least one allergen. A setting that reads
        // as false hides the tab.
        if ((useAllergenesString == null || useAllergenesString.length() == 0 || SSUtils.getBooleanValue(useAllergenesString))
                && SSCarteDAO.allergenes(activity, produit.getIdProduit()).size() > 0) {
            infosTitles.add(getResources().getString(R.string.allergenes));
            adapter.addView(getResources().getString(R.string.allergenes));
        }

        // Load actualites + Instagram
        actualites.clear();
        actualites.addAll(SSCmsDAO.actualites(activity, produit.getIdProduit()));

        if (actualites.size() > 0) {
            infosTitles.add(getResources().getString(R.string.actus_associees));
            adapter.addView(getResources().getString(R.string.actus_associees));
        }

        instagrams.clear();
        instagrams.addAll(SSCmsDAO.instagrams(activity, produit.getIdProduit()));

        if (instagrams.size() > 0) {
            infosTitles.add(getString(R.string.reseaux_sociaux));
            adapter.addView(getString(R.string.reseaux_sociaux));
        }

        // The nutrition tab appears only when the kilojoule value is positive.
        if (produit.getKilojoules() > 0) {
            infosTitles.add(getString(R.string.informations_nutritionnelles));
            adapter.addView(getString(R.string.informations_nutritionnelles));
        }

        produitInfosViewPager.setAdapter(adapter);
        produitInfosViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // When setSelectedPage started the change, it has already recoloured and scrolled
                // the header, so this block only runs for swipes on the pager itself. The flag is
                // then reset, so the next swipe is handled here.
                if (!isHeaderScrolling) {
                    currentHeaderPosition = position;

                    onSwipeTouchListener.setCurrentPosition(currentHeaderPosition);
                    onSwipe2TouchListener.setCurrentPosition(currentHeaderPosition);

                    // Reload item colors
                    for (int i = 0; i < headerButtons.size(); i++) {
                        headerButtons.get(i).setTextColor(ContextCompat.getColor(activity, ((i == currentHeaderPosition) ? R.color.ss_color_light : R.color.ss_mid_gray)));
                    }

                    // Scroll to currentHeaderPosition
                    produitInfosHeaderScrollView.smoothScrollTo((int)headerButtons.get(currentHeaderPosition).getX() - SSUtils.getValueInDP(activity, 15), 0);
                }

                isHeaderScrolling = false;

                // Posted so that the height is read after the new page has been laid out. The
                // overlay is never shorter than 150 dp.
                produitInfosViewPager.post(() -> {
                    // Adjust produitInfosSwipeOverlay2View
                    produitInfosSwipeOverlay2View.getLayoutParams().height = Math.max(produitInfosViewPager.getHeight(), SSUtils.getValueInDP(activity, 150));
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Adjust produitInfosSwipeOverlay2View
        produitInfosSwipeOverlay2View.getLayoutParams().height = Math.max(produitInfosViewPager.getHeight(), SSUtils.getValueInDP(activity, 150));

        // Reload header layout
        headerButtons.clear();
        produitInfosHeaderLayout.removeAllViews();

        // Each button stores its tab index as its tag, and the click handler passes that tag to
        // setSelectedPage.
        View.OnClickListener clickListener = v -> setSelectedPage((int)v.getTag());

        for (int i = 0; i < infosTitles.size(); i++) {
            String title = infosTitles.get(i);
            SSHelveticaNeueBoldButton button = new SSHelveticaNeueBoldButton(activity);
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The first button gets a 15 dp left margin and the last a 2000 dp right margin. The
            // wide trailing margin gives the scroll view room to bring even the last buttons to
            // the 15 dp offset, because a horizontal scroll view cannot scroll past its content.
            buttonLayout.setMargins((i == 0)?SSUtils.getValueInDP(activity,15):0, 0, (i == (infosTitles.size() - 1))?SSUtils.getValueInDP(activity,2000):0, 0);
            button.setLayoutParams(buttonLayout);
            button.setTag(i);
            button.setPadding(SSUtils.getValueInDP(activity,20), 0, 0, 0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Tab 0 starts highlighted, matching the pager's first page.
            button.setTextColor(ContextCompat.getColor(activity, ((i == 0) ? R.color.ss_color_light : R.color.ss_mid_gray)));
            button.setAllCaps(true);
            button.setText(title);
            button.setOnClickListener(clickListener);
            produitInfosHeaderLayout.addView(button);
            headerButtons.add(button);
        }

        // onSwipeTouchListener
        onSwipeTouchListener = new OnSwipeTouchListener(activity, this, currentHeaderPosition);
        onSwipeTouchListener.setParentView(produitInfosSwipeOverlayView);
        produitInfosSwipeOverlayView.setOnTouchListener(onSwipeTouchListener);

        // onSwipe2TouchListener
        onSwipe2TouchListener = new OnSwipeTouchListener(activity, this, currentHeaderPosition);
        onSwipe2TouchListener.setParentView(produitInfosSwipeOverlay2View);
        produitInfosSwipeOverlay2View.setOnTouchListener(onSwipe2TouchListener);

        // Log first page
        if (infosTitles.size() > 0) {
            if (infosTitles.get(0).contentEquals(getResources().getString(R.string.composition))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/composition", "", true);
            } else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.description))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/description", "", true);
            } else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.allergenes))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/allergène", "", true);
            } else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.reco_produits))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/reco", "", true);
            } else if (infosTitles.get(0).contentEquals(getResources().getString(R.string.actus_associees))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/actu", "", true);
            }
        }

        // Zoom need listener
        OnSimpleSwipeTouchListener simpleSwipeListener = new OnSimpleSwipeTouchListener(activity);
        simpleSwipeListener.setOnSimpleSwipeListener(new OnSimpleSwipeTouchListener.OnSimpleSwipeListener() {
            @Override
            public void swipeLeft(OnSimpleSwipeTouchListener onSimpleSwipeTouchListener) {
                // produitPhotosViewPager
                int position = produitPhotosViewPager.getCurrentItem();

                // A left swipe goes back one photo; from index 0 the position stays at 0.
                position--;
                if (position < 0)
                    position = 0;

                produitPhotosViewPager.setCurrentItem(position, true);
            }

            @Override
            public void swipeRight(OnSimpleSwipeTouchListener onSimpleSwipeTouchListener) {
                // produitPhotosViewPager
                int position = produitPhotosViewPager.getCurrentItem();

                position++;
                // A right swipe goes forward one photo; with 3 photos, index 2 stays at 2.
                if (position > photos.size() - 1)
                    position = photos.size() - 1;

                produitPhotosViewPager.setCurrentItem(position, true);
            }
        });
        produitZoomImageView.setOnTouchListener(simpleSwipeListener);
        produitZoomImageView.setOnZoomImageViewListener(new SSZoomImageView.OnZoomImageViewListener() {
            @Override
            public void startZooming(SSZoomImageView imageView) {
                // Adjust size
                RelativeLayout.LayoutParams zoomImageViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, produitPhotosViewPager.getHeight());
                zoomImageViewLayout.setMargins(SSUtils.getValueInDP(activity, 60), (int) produitPhotosViewPager.getY() + SSUtils.getValueInDP(activity, 20) - produitScrollView.getScrollY(), SSUtils.getValueInDP(activity, 60), 0);
                produitZoomImageView.setLayoutParams(zoomImageViewLayout);
                // Load image
                int position = produitPhotosViewPager.getCurrentItem();

                // Loads the current photo only when the pager index is inside the photo list;
                // otherwise the image is cleared.
                if (position >= 0 && position < photos.size()) {
                    String url = produit.pictureURL(activity, SSPictureType.produitFiche, photos.get(position));
                    Glide
                            .with(activity)
                            .load(url)
                            .fitCenter()
                            .into(produitZoomImageView);
                } else {
                    produitZoomImageView.setImageBitmap(null);
                }

                // Hide produitPhotosViewPager
                produitPhotosViewPager.setVisibility(View.INVISIBLE);

                // Start zooming
                ObjectAnimator zoomBackgroundAnimator = ObjectAnimator.ofFloat(produitZoomBackgroundImageView, "alpha", 0f, 0.8f);
                zoomBackgroundAnimator.setDuration(300);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(zoomBackgroundAnimator);
                animatorSet.start();
            }

            @Override
            public void endZooming(SSZoomImageView imageView) {
                // Show produitPhotosViewPager
                produitPhotosViewPager.setVisibility(View.VISIBLE);

                // End zooming
                ObjectAnimator zoomBackgroundAnimator = ObjectAnimator.ofFloat(produitZoomBackgroundImageView, "alpha", 0.8f, 0f);
                // If the background is already transparent, the fade runs instantly.
                zoomBackgroundAnimator.setDuration(produitZoomBackgroundImageView.getAlpha() > 0 ? 300 : 0);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(zoomBackgroundAnimator);
                animatorSet.start();

                // Delay remove image
                Handler handler = new Handler(Looper.getMainLooper());
                // Clears the image 300 ms later, the length of the fade, so it does not disappear
                // before the background has faded out.
                handler.postDelayed(() -> produitZoomImageView.setImageBitmap(null), 300);
            }
        });
    }

    // Load from panier
    public void loadFromCart(){
        if (selectedAccompagnements == null)
            return;

        try {
            for (int i = 0; i < selectedAccompagnements.length(); i++) {
                JSONObject selectedAccompagnement = selectedAccompagnements.getJSONObject(i);

                int idCrossSelling = SSJSONUtils.getIntValue(selectedAccompagnement, "id_cross_selling");
                if (idCrossSelling > 0) {
                    accompagnementsLoop:
                    for (SSAccompagnement accompagnement : accompagnements) {
                        // Children of a grouped list are loaded on demand: an empty child list is
                        // filled from the DAO, using the group's id as parent, for the current
                        // day, hour, date and mode.
                        if (accompagnement.getTemplate().contentEquals("grouped_list") && accompagnement.getFils().size() == 0) {
                            // Dynamic load fils
                            int currentJour = SSGeolocation.shared().currentJour(activity);
                            int currentHeure = SSGeolocation.shared().currentHeure(activity);
                            Date currentDate = SSGeolocation.shared().currentDate(activity);
                            boolean currentVae = SSGeolocation.shared().isVae();

                            accompagnement.setFils(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), accompagnement.getIdAccompagnement(), currentJour, currentHeure, currentDate, currentVae));
                        }

                        // In grouped lists the selection is matched against a child group's id; in
                        // other templates it is matched against the group's own id.
                        if (accompagnement.getTemplate().contentEquals("grouped_list")) {
                            for (SSAccompagnement fils : accompagnement.getFils()) {

                                if (fils.getIdAccompagnement() == idCrossSelling) {
                                    int idProduit = SSJSONUtils.getIntValue(selectedAccompagnement, "id_product");
                                    int quantity = SSJSONUtils.getIntValue(selectedAccompagnement, "quantity");

                                    // For grouped children, id_product must be positive. The
                                    // product's position is recorded; for example, a match at
                                    // position 2 adds 2 to addedIndex.
                                    if (idProduit > 0) {
                                        for (int j = 0; j < fils.getProduits().size(); j++) {
                                            SSProduit aProduct = fils.getProduits().get(j);
                                            if (aProduct.getIdProduit() == idProduit) {
                                                fils.getAddedIndex().add(j);

                                                if (fils.isMultipleByProduct()) {
                                                    aProduct.setQuantity(quantity);
                                                }

                                                break accompagnementsLoop;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (accompagnement.getIdAccompagnement() == idCrossSelling) {
                                int idProduit = SSJSONUtils.getIntValue(selectedAccompagnement, "id_product");

                                // Here id_product is not checked for a positive value, so 0 only
                                // matches a product whose id is 0.
                                for (int j = 0; j < accompagnement.getProduits().size(); j++) {
                                    SSProduit aProduct = accompagnement.getProduits().get(j);
                                    if (aProduct.getIdProduit() == idProduit) {
                                        int quantity = SSJSONUtils.getIntValue(selectedAccompagnement, "quantity");
                                        if (accompagnement.isMultipleByProduct()) {
                                            aProduct.setQuantity(quantity);
                                        }

                                        accompagnement.getAddedIndex().add(j);

                                        break accompagnementsLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSProduitFragment", "Error loadFromCart : " + e.getMessage());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Actions
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void refreshAjouterButton() {
        // Load availiblity product
        //      — Show Pre-order button if we are not in (dateFrom -> dateTo) or (heureFrom -> heureTo)
        //      — Set message and disable button if product is not available in vad or vae
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);

        produitAddButton.setBackgroundColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
        produitAddButton.setText(getString(R.string.ajouter_au_panier));

        // Editing a cart line only changes the label and skips every availability check. This
        // needs selections and an entry to delete, and the fragment must not have been opened from
        // a boost.
        if (selectedAccompagnements != null  && produitToDelete != null && !fromBoost){
            produitAddButton.setText(getString(R.string.modifier).toUpperCase(Locale.getDefault()));
        } else if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            produitAddButton.setText(getString(R.string.victime_de_son_succes));
            produitAddButton.setBackgroundColor(Color.BLACK);
        }else if (currentDate.getTime() < produit.getDateFrom().getTime() || currentDate.getTime() > produit.getDateTo().getTime()) {
            if (currentDate.getTime() >= produit.getDateFrom().getTime() || produit.getPreorderType() == SSProduit.SSPreorderType.NONE) {
                // Produit non disponible
                produitAddButton.setText(getString(R.string.ce_produit_n_est_pas_disponible_actuellement));
                produitAddButton.setBackgroundColor(Color.BLACK);
            } else {
                // Précommander
                produitAddButton.setText(getString(R.string.precommander));
            }
        } else if (currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()){
            if (produit.getPreorderType() == SSProduit.SSPreorderType.NONE) {
                // Produit non disponible
                produitAddButton.setText((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement):produit.getVisibiliteMessage());
                produitAddButton.setBackgroundColor(Color.BLACK);
            } else {
                // Précommander
                produitAddButton.setText(getString(R.string.precommander));
            }
        } else if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                // Précommander
                produitAddButton.setText(getString(R.string.precommander));
            } else {
                // Produit non disponible
                produitAddButton.setText((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement):produit.getVisibiliteMessage());
                produitAddButton.setBackgroundColor(Color.BLACK);
            }
        } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                // Précommander
                produitAddButton.setText(getString(R.string.precommander));
            } else {
                // Produit non disponible
                produitAddButton.setText((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement):produit.getVisibiliteMessage());
                produitAddButton.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Marks the product to be read again on resume, opens the delivery fragment with this product
     * to preorder, and logs whether an address was preset.
     */
    private void preorderAction() {
        mustReloadAfterPreorder = true;

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        livraisonFragment.setPreorderProduit(produit);
        activity.addFragmentToBackStack(livraisonFragment, true, true);

        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", SSGeolocation.shared().isPresetAdresse() ? "oui":"non", "fiche/description");
    }

    /**
     * Index of the selected tab. It is shared by the header buttons, the pager, both swipe
     * listeners, and the tracking in addAction and AjoutTask.
     */
    private int currentHeaderPosition = 0;
    private final List<Button> headerButtons = new ArrayList<>();
    /**
     * True while a page change started by setSelectedPage is in progress, so onPageSelected does
     * not repeat the header work.
     */
    private boolean isHeaderScrolling = false;
    /**
     * Turns a raw tap on an overlay into an action. On the header overlay, the tap's x is shifted
     * by the header scroll offset and matched to a button: for example, scroll 120 plus tap 40
     * gives 160, which falls inside a button at x 150 with width 80. On the content overlay, the
     * tap acts on the current tab's content.
     */
    public void clickedOnHeader(View view, int clickedX, int clickedY) {
        if (getView() == null) return;

        // Look which page is selected
        if (view == produitInfosSwipeOverlayView) {
            int x = produitInfosHeaderScrollView.getScrollX() + clickedX;

            for (Button button : headerButtons) {
                if (x > (int)button.getX() && x < (int)(button.getX() + button.getWidth())) {
                    setSelectedPage((int)button.getTag());
                    break;
                }
            }

        } else if (view == produitInfosSwipeOverlay2View) {
            // Find what use want
            int actualitePos = infosTitles.indexOf(getString(R.string.actus_associees));
            if (actualitePos >= 0 && produitInfosViewPager.getCurrentItem() == actualitePos) {

                // News rows are treated as 140 dp high, so the row is y divided by that height
                // with integer division; if 140 dp converts to 420 px, y = 900 gives row 2. A row
                // past the end of the list does nothing.
                int actuPosition = clickedY / SSUtils.getValueInDP(activity, 140);

                if (actuPosition < actualites.size()) {

                    SSActualiteDetailFragment actualiteDetailFragment = new SSActualiteDetailFragment();
                    actualiteDetailFragment.setCurrentActualite(actualites.get(actuPosition));
                    actualiteDetailFragment.setShowFooter(false);
                    activity.addFragmentToBackStack(actualiteDetailFragment, true);
                }
            }

            int instaPos = infosTitles.indexOf(getString(R.string.reseaux_sociaux));
            if (instaPos >= 0 && produitInfosViewPager.getCurrentItem() == instaPos) {
                // The same row calculation is used for social posts. The tapped post and the full
                // comma-separated id list go into the app-scheme URI.
                int instaPosition = clickedY / SSUtils.getValueInDP(activity, 140);

                if (instaPosition < instagrams.size()) {
                    SSInstagram clickedInsta = instagrams.get(instaPosition);

                    StringBuilder idsString = new StringBuilder();
                    for (SSInstagram instagram2 : instagrams) {
                        if (idsString.length() > 0) idsString.append(",");

                        idsString.append(instagram2.getIdPost());
                    }

                    Intent openInstagramDetail = new Intent(Intent.ACTION_VIEW);
                    openInstagramDetail.setData(Uri.parse("ixdavan://instagram?id_post=" + clickedInsta.getIdPost() + "&all_posts=" + idsString.toString()));
                    activity.startActivity(openInstagramDetail);
                }
            }

            // On the description tab, the tap is passed to the last description view the adapter
            // built, if there is one.
            int productPos = infosTitles.indexOf(getString(R.string.description));
            if (productPos >= 0 && produitInfosViewPager.getCurrentItem() == productPos) {
                if (descriptionView != null) {
                    descriptionView.clickAction();
                }
            }
        }
    }

    /**
     * Selects a tab by index. The index is clamped to the button range; for example, with 4
     * buttons, 7 becomes 3 and -1 becomes 0. Then both listeners, the button colours, the header
     * scroll and the pager are updated, and the screen is logged.
     */
    public void setSelectedPage(int position) {
        isHeaderScrolling = true;

        currentHeaderPosition = position;

        if (currentHeaderPosition < 0)
            currentHeaderPosition = 0;
        else if (currentHeaderPosition > headerButtons.size() - 1)
            currentHeaderPosition = headerButtons.size() - 1;

        onSwipeTouchListener.setCurrentPosition(currentHeaderPosition);
        onSwipe2TouchListener.setCurrentPosition(currentHeaderPosition);

        // Reload item colors
        for (int i = 0; i < headerButtons.size(); i++) {
            headerButtons.get(i).setTextColor(ContextCompat.getColor(activity, ((i == currentHeaderPosition) ? R.color.ss_color_light : R.color.ss_mid_gray)));
        }

        // Scroll to currentHeaderPosition
        Button button = headerButtons.get(currentHeaderPosition);
        produitInfosHeaderScrollView.smoothScrollTo((int)button.getX() - SSUtils.getValueInDP(activity, 15), 0);

        // ViewPager. Selecting the page already shown fires no page change, so the flag is kept
        // only when the pager will actually move.
        isHeaderScrolling = produitInfosViewPager.getCurrentItem() != currentHeaderPosition;
        produitInfosViewPager.setCurrentItem(currentHeaderPosition, true);

        // Screen names exist only for composition, description, allergens, recommendations and
        // news; any other tab logs nothing.
        if (currentHeaderPosition < infosTitles.size()) {
            if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/composition", "", true);
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/description", "", true);
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/allergène", "", true);
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/reco", "", true);
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees))) {
                SSTracking.trackScreen(activity, "carte", "fiche produit", "fiche/actu", "", true);
            }
        }
    }

    /**
     * Redraws the product from the database and configuration: photo height, accompaniments and
     * breadcrumb, photos and dots, title, price, quantity, ratings, replayed cart selections, and
     * finally the button label. A null product leaves the screen unchanged.
     */
    private void reloadDatas() {
        if (produit == null) return;

        // Load photosAdapter
        int photoHeightMin = 0;
        int photoHeightMax = 0;

        // Both limits come from configuration as dp values. A missing or non-numeric value leaves
        // that limit at 0, and the photo height is only changed when both limits are positive.
        try {
            String minProductDimens = SSSetupDAO.configuration(activity, "_APPV2_PRODUCT_PICTURE_SIZE_MIN_");
            if (minProductDimens.length() > 0) {
                photoHeightMin = SSUtils.getValueInDP(activity, Integer.parseInt(minProductDimens));
            }

            String maxProductDimens = SSSetupDAO.configuration(activity, "_APPV2_PRODUCT_PICTURE_SIZE_MAX_");
            if (maxProductDimens.length() > 0) {
                photoHeightMax = SSUtils.getValueInDP(activity, Integer.parseInt(maxProductDimens));
            }
        } catch (Exception e) {}

        if (photoHeightMin > 0 && photoHeightMax > 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Starts from the full screen height in pixels and subtracts five fixed blocks of 20,
            // 49, 50, 50 and 80 dp, 249 dp in all. For example, a 1800 px screen where those
            // blocks convert to 747 px leaves 1053 px, which is then raised to the minimum or
            // lowered to the maximum if it falls outside them.
            int heightPhoto = Resources.getSystem().getDisplayMetrics().heightPixels;

            heightPhoto = heightPhoto - SSUtils.getValueInDP(activity, 20) - SSUtils.getValueInDP(activity, 49);
            heightPhoto = heightPhoto - SSUtils.getValueInDP(activity, 50) - SSUtils.getValueInDP(activity, 50) - SSUtils.getValueInDP(activity, 80);

            // Clamp between min and max
            if (heightPhoto < photoHeightMin) {
                heightPhoto = photoHeightMin;
            } else if (heightPhoto > photoHeightMax) {
                heightPhoto = photoHeightMax;
            }

            photosAdapter.setImageHeight(heightPhoto);
            photosAdapter.notifyDataSetChanged();
        }

        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean currentVae = SSGeolocation.shared().isVae();

        // Load accompagnements
        accompagnements.clear();
        // Top-level groups, with parent 0, for the current day, hour, date and mode. The list is
        // cleared first so repeated reloads do not add the same groups twice.
        accompagnements.addAll(SSCarteDAO.accompagnements(activity, produit.getIdProduit(), 0, currentJour, currentHeure, currentDate, currentVae));

        if (accompagnements.size() > 0) {
            produitFilArianeView.setVisibility(View.VISIBLE);
            // The breadcrumb gets the product name and a count of the groups plus one, starting at
            // index 0.
            produitFilArianeView.load(produit.getNom(), accompagnements.size() + 1, 0);

            // Outside the date window the breadcrumb is made clickable; outside the hours it is
            // made non-clickable. Otherwise its previous state is left unchanged.
            if (currentDate.getTime() < produit.getDateFrom().getTime() || currentDate.getTime() > produit.getDateTo().getTime()) {
                produitFilArianeView.setClickable(true);
                produitFilArianeView.setFocusable(true);
            }
            else if (currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()){
                produitFilArianeView.setClickable(false);
                produitFilArianeView.setFocusable(false);
            }
        } else {
            produitFilArianeView.setVisibility(View.GONE);
        }

        // List Photo products
        photos.clear();
        // The photo list is refilled in place, then the adapter and the dots are refreshed to
        // match.
        photos.addAll(SSCarteDAO.photos(activity, produit.getIdProduit()));
        photosAdapter.notifyDataSetChanged();
        reloadPageControl();

        // Show produit
        produitTitleTextView.setText(produit.getNom());

        if (produit.getDeposit() > 0) {
            // With a deposit, the text is the price, a space, "+ " and the deposit, split at the
            // length up to and including the first space. For example, "5.00 + 0.10" splits at 5,
            // so "5.00 " is white light text at full size and "+ 0.10" is bold gray at 60%.
            String priceString = SSFormatters.prix(produit.prix()) + " ";
            int priceSeparatorIndex = priceString.length();
            priceString = priceString + "+ ";
            priceString = priceString + SSFormatters.prix(produit.getDeposit());

            SpannableStringBuilder wordtoSpan = new SpannableStringBuilder(priceString);
            // Price in light
            wordtoSpan.setSpan(new SSCustomTypefaceSpan("", SSFonts.getHelveticaneueLight(activity)), 0, priceSeparatorIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            wordtoSpan.setSpan(new RelativeSizeSpan(1f), 0, priceSeparatorIndex, 0);
            wordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, priceSeparatorIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            // Deposit in bold
            wordtoSpan.setSpan(new SSCustomTypefaceSpan("", SSFonts.getHelveticaneueBold(activity)), priceSeparatorIndex, priceString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            wordtoSpan.setSpan(new RelativeSizeSpan(0.6f), priceSeparatorIndex, priceString.length(), 0);
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.ss_color_half_gray)), priceSeparatorIndex, priceString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            produitPriceTextView.setText(wordtoSpan);
        } else {
            // Without a deposit, the price uses view-level styling: white, light typeface, 20 sp.
            produitPriceTextView.setTextColor(Color.WHITE);
            produitPriceTextView.setTypeface(SSFonts.getHelveticaneueLight(activity));
            produitPriceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            produitPriceTextView.setText(SSFormatters.prix(produit.prix()));
        }

        // A quantity of 1 gives the single-piece string; larger counts replace {{0}} in the plural
        // string, so 6 puts 6 there. Zero or a negative value clears the text.
        if (produit.getQuantity() == 1) {
            produitQuantiteTextView.setText(activity.getResources().getString(R.string.une_piece));
        } else if (produit.getQuantity() > 1) {
            produitQuantiteTextView.setText(activity.getResources().getString(R.string.n_pieces).replace("{{0}}", "" + produit.getQuantity()));
        } else {
            produitQuantiteTextView.setText("");
        }

        // Ratings
        produitAvisView.load(produit, true);
        // Tapping the ratings opens the configured reviews URL, URL-encoded in UTF-8, through the
        // app's landing URI. An empty setting does nothing, and an encoding or launch error is
        // only logged.
        produitAvisView.setOnAvisViewListener(view -> {
            String avisVerifiesUrl = SSSetupDAO.configuration(activity, "_URL_AVIS_VERIFIE_SITE_");
            if (avisVerifiesUrl.length() > 0) {
                try {
                    Intent openLanding = new Intent(Intent.ACTION_VIEW);
                    openLanding.setData(Uri.parse("ixdavan://landing?url=" + URLEncoder.encode(avisVerifiesUrl, "utf-8")));
                    startActivity(openLanding);
                } catch (Exception e) {
                    SSUtils.log("SSProduitFragment", "Error clickOnAvis : " + e.getMessage());
                }
            }
        });

        // The replay runs after accompagnements has been refilled above, because it marks entries
        // of that list.
        if (selectedAccompagnements != null) {
            loadFromCart();
        }

        // The button label is refreshed last, so it reflects the current product and edit state.
        refreshAjouterButton();
    }

    /**
     * Rebuilds the dot row. There are no dots for zero or one photo; otherwise there is one dot
     * per photo, each with a 2 dp left margin, and the current index is selected.
     */
    private void reloadPageControl() {
        produitPhotosPageControlLayout.removeAllViews();

        if (photos.size() > 1) {
            for (int i = 0; i < photos.size(); i++) {
                SSPageControlItemView pageControlItemView = new SSPageControlItemView(activity);

                LinearLayout.LayoutParams pageControlLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                pageControlLp.setMargins(SSUtils.getValueInDP(activity, 2), 0, 0, 0);
                pageControlItemView.setLayoutParams(pageControlLp);

                pageControlItemView.setTag(i);
                pageControlItemView.setSelected(currentPhotoIndex == i);

                produitPhotosPageControlLayout.addView(pageControlItemView);
            }
        }
    }

    /**
     * Shows the loader, which AjoutTask hides in onPostExecute, then starts the cart request.
     */
    private void performAjouterAction() {
        activity.showLoader(true);

        new AjoutTask().startTask();
    }

    /**
     * Handles the add button. It logs the add with the current tab, then applies the same ordered
     * availability rules as refreshAjouterButton, either showing an alert and logging an error or
     * starting a preorder. When every rule passes, a product with accompaniments goes to step 0 of
     * SSProduitAccompagnementFragment; otherwise a boost popup may appear before the cart request.
     */
    public void addAction() {
        String trackingAction = "";

        // Logs tracking action
        if (currentHeaderPosition < infosTitles.size()) {
            if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition))) {
                trackingAction = "carte/fiche/composition";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description))) {
                trackingAction = "carte/fiche/description";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes))) {
                trackingAction = "carte/fiche/allergène";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits))) {
                trackingAction = "carte/fiche/reco";
            } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees))) {
                trackingAction = "carte/fiche/actu";
            }

            SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), trackingAction);
        }

        // Load availiblity product
        //      — Pre-order if we are not in (dateFrom -> dateTo) or (heureFrom -> heureTo) and a preorder type is set
        //      — Show message if product is not available in vad or vae
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);

        // There is no edit-mode shortcut here, so a product in the unavailable list always raises
        // the alert.
        if (SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit())) {
            activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.ce_produit_n_est_pas_disponible_actuellement), trackingAction);
        } else if (currentDate.getTime() < produit.getDateFrom().getTime() || currentDate.getTime() > produit.getDateTo().getTime()) {
            // Same date rule as refreshAjouterButton, but the alert text is the product's
            // visibility message when it has one, otherwise the default unavailable string.
            if (currentDate.getTime() >= produit.getDateFrom().getTime() || produit.getPreorderType() == SSProduit.SSPreorderType.NONE) {
                // Produit non disponible
                activity.showAlertDialog(getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), trackingAction);
            } else {
                // Précommander
                preorderAction();
            }
        } else if (currentHeure < produit.getVisibiliteFrom() || currentHeure > produit.getVisibiliteTo()) {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.NONE) {
                // Produit non disponible
                activity.showAlertDialog(getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), trackingAction);
            } else {
                // Précommander
                preorderAction();
            }
        } else if (!produit.isEnableVae() && SSGeolocation.shared().isVae()) {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                // Précommander
                preorderAction();
            } else {
                // Produit non disponible
                activity.showAlertDialog(getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), trackingAction);
            }
        } else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae()) {
            if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                // Précommander
                preorderAction();
            } else {
                // Produit non disponible
                activity.showAlertDialog(getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), ((produit.getVisibiliteMessage().length() == 0) ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), trackingAction);
            }
        } else {
            // The accompaniment flow starts at step 0 with the shared list and the entry to
            // replace. Its listener calls activity.back(false) when it reports back.
            if (accompagnements.size() > 0) {
                SSProduitAccompagnementFragment produitAccompagnementFragment = new SSProduitAccompagnementFragment();
                produitAccompagnementFragment.setParent(getParent(activity));
                produitAccompagnementFragment.setCategorie(categorie);
                produitAccompagnementFragment.setProduit(produit);
                produitAccompagnementFragment.setAccompagnements(accompagnements);
                produitAccompagnementFragment.setStep(0);
                produitAccompagnementFragment.setProduitToDelete(produitToDelete);
                produitAccompagnementFragment.setOnProduitAccompagnementFragmentListener(produitAccompagnementFragment1 -> activity.back(false));
                activity.addFragmentToBackStack(produitAccompagnementFragment, true);
            } else {
                int currentJour = SSGeolocation.shared().currentJour(activity);
                boolean currentVae = SSGeolocation.shared().isVae();

                JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
                // The store id from the current address, or 0 when there is none, is part of the
                // boost lookup.
                int currentStore = currentAdresse != null ? SSJSONUtils.getIntValue(currentAdresse, "id_store") : 0;

                SSBoost boost = SSCarteDAO.boost(activity, produit.getIdProduit(), currentJour, currentHeure, currentDate, currentVae, currentStore);
                // The popup appears only for a push boost that has not been skipped and whose
                // target is not in the unavailable list; otherwise the product goes straight to
                // the cart.
                if (boost != null && boost.isPush() && !skipBoost && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
                    SSBoostView boostView = new SSBoostView(activity, boost);
                    RelativeLayout.LayoutParams boostViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    boostViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    boostView.setOnBoostViewListener(new SSBoostView.OnBoostViewListener() {
                        @Override
                        public void boostSelect(SSBoostView boostView, SSBoost boost) {
                            SSProduitFragment.this.boostSelect(boostView, boost);
                        }

                        @Override
                        public void boostSkip(SSBoostView boostView, SSBoost boost) {
                            SSProduitFragment.this.boostSkip(boostView, boost);
                        }
                    });
                    boostView.setLayoutParams(boostViewLayout);
                    activity.showPopupView(boostView);
                } else {
                    performAjouterAction();
                }
            }
        }
    }

    // BOOST listener
    private void boostSelect(SSBoostView boostView, SSBoost boost) {
        if (boost == null) return;
        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean currentVae = SSGeolocation.shared().isVae();

        // Reads the target product for the current context. A missing or unavailable target makes
        // the selection do nothing.
        SSProduit selectedProduit = SSCarteDAO.produit(activity, boost.getTarget(), currentJour, currentHeure, currentDate);
        if (selectedProduit != null && !SSGeolocation.shared().getUnavailableProducts().contains(boost.getTarget())) {
            // Compute accompagnement preset
            JSONArray preselectAccompagnements = new JSONArray();
            int step = 1;
            if (boost.getMapping() != 0) {
                List<SSAccompagnement> accompagnements1 = SSCarteDAO.accompagnements(activity, selectedProduit.getIdProduit(), 0, currentJour, currentHeure, currentDate, currentVae);
                if (accompagnements1.size() > 0) {
                    SSAccompagnement accompagnement1 = accompagnements1.get(0);

                    JSONObject selectedAccompagnement = new JSONObject();
                    // The preset entry uses the same keys that loadFromCart reads, so the new
                    // fragment marks the mapped product when it loads.
                    SSJSONUtils.setValue(selectedAccompagnement, "id_cross_selling", (int)accompagnement1.getIdAccompagnement());
                    SSJSONUtils.setValue(selectedAccompagnement, "id_product", boost.getMapping());
                    SSJSONUtils.setValue(selectedAccompagnement, "quantity", 1);
                    preselectAccompagnements.put(selectedAccompagnement);

                    step++;
                }
            }

            SSProduitFragment produitFragment = new SSProduitFragment();
            produitFragment.setProduit(selectedProduit);
            produitFragment.setSelectedAccompagnements(preselectAccompagnements);
            produitFragment.setFromBoost(true);
            produitFragment.setStepDestination(step);
            // The stack is unwound back to the category fragment before the new product fragment
            // is added, so the current product screen is not left underneath it.
            activity.backToFragment(SSCategorieFragment.class.getName(), false);
            activity.addFragmentToBackStack(produitFragment, true, true);

            SSTracking.trackViewItem(activity, selectedProduit, null);
        }
    }

    /**
     * Records the skip so this fragment will not offer the boost again, then adds the product to
     * the cart.
     */
    private void boostSkip(SSBoostView boostView, SSBoost boost) {
        skipBoost = true;
        performAjouterAction();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Ext Classes
    ///////////////////////////////////////////////////////////////////////////////////////////
    private class AjoutTask extends SSAsyncTask {
        private boolean taskResult = false;

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                JSONObject cartItem = new JSONObject();
                // The product id is sent as a string and the quantity as the number 1.
                SSJSONUtils.setValue(cartItem, "id_product", String.valueOf(produit.getIdProduit()));
                SSJSONUtils.setValue(cartItem, "quantity", 1);

                JSONObject addResult = SSWebServices.cartAdd(activity, cartItem);
                // A non-null reply is published on the default EventBus as message type 1 with the
                // reply attached. A null reply or any exception leaves taskResult false.
                if (addResult != null) {
                    EventBus.getDefault().post(new SSBusMessage(1, addResult));
                    taskResult = true;
                } else {
                    taskResult = false;
                }
            } catch (Exception e) {}

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            activity.showLoader(false);

            // On success, the add is logged for attribution and quantity tracking, then the screen
            // is left with activity.back(true).
            if (taskResult) {
                Bundle bundle = new Bundle();
                bundle.putString("product_ID", String.valueOf(produit.getIdProduit()));
                SSTracking.trackAdjust(activity, "Add-To-Cart",bundle);
                SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                activity.back(true);
            } else {
                // On failure the screen stays open, shows a retry alert, and logs the error with
                // the current tab's action, using the same mapping as addAction.
                activity.showAlertDialog(getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);

                // Logs tracking action
                String trackingAction = "";
                if (currentHeaderPosition < infosTitles.size()) {
                    if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.composition))) {
                        trackingAction = "carte/fiche/composition";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.description))) {
                        trackingAction = "carte/fiche/description";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.allergenes))) {
                        trackingAction = "carte/fiche/allergène";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.reco_produits))) {
                        trackingAction = "carte/fiche/reco";
                    } else if (infosTitles.get(currentHeaderPosition).contentEquals(getResources().getString(R.string.actus_associees))) {
                        trackingAction = "carte/fiche/actu";
                    }

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), trackingAction);
                }
            }
        }
    }
}
