/*
 * Shows one menu category screen: a row of category chips, a product list with banners mixed in, a
 * crossfading background picture, a delivery header, a filter popup, a one-time tooltip overlay
 * and an add-to-cart flow. On each resume, loadWithIndex queries the products for the current day,
 * hour, date and mode, rebuilds the chips and the flat produitCells list, and selects
 * currentCategorie. After that, reloadDatas fills the header and syncs cart quantities. Scrolling
 * the list moves the chip selection when isScrolling is set, and tapping a chip scrolls the list
 * to that section. Cart quantities arrive through EventBus messages of type 2. Adding a product
 * runs AjoutTask, which adds one unit to the cart, opens the product screen, or offers a boost
 * popup whose buttons call back into boostSelect and boostSkip.
 */
package com.ixdavan.common.fragments.carte;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSProduitAdapter;
import com.ixdavan.common.custom.SSCustomListView;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSLivraisonFragment;
import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSProduitCellModel;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSFiltreView;
import com.ixdavan.common.view.carte.SSBoostView;
import com.ixdavan.common.view.carte.SSCategorieBlurView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import lombok.Setter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class SSCategorieFragment extends SSFragmentParent
{
    // DATAS
    @Setter
    private SSCategorie currentCategorie = null;

    /**
     * Cart quantities keyed by product id. reloadProduitsCart copies them onto every SSProduit,
     * and an EventBus message of type 2 replaces the whole map. An id missing from the map reads
     * as 0 through SparseIntArray.get.
     */
    @Setter
    private SparseIntArray produitsCart = new SparseIntArray();

    /**
     * Header texts set from outside through the setter. They reach the TextViews only when
     * reloadDatas runs, so they must be set before the fragment resumes.
     */
    @Setter
    private String livraisonTitleString    = "";
    @Setter
    private String livraisonString         = "";
    @Setter
    private String livraisonDetailsString  = "";

    /**
     * Passed to SSCarteDAO.produits as a Boolean. Every loadWithIndex call overwrites it with its
     * own argument.
     */
    @Setter
    private boolean byDesire = false;

    // VIEWS
    private RelativeLayout categorieBackgroundLayout;
    /**
     * Two stacked images used in turn. updateBackgroundImageAndHeader loads the new picture into
     * the hidden one and swaps their visibility, so the change fades instead of flashing.
     */
    private ImageView categorieBackground1ImageView;
    private ImageView categorieBackground2ImageView;
    private TextView categorieLivraisonTitleTextView;
    private TextView categorieLivraisonTextView;
    private TextView categorieLivraisonDetailsTextView;
    /**
     * Badge on the filter button that shows how many tags are still kept after the last filter
     * validation.
     */
    private TextView categorieFiltreBadgeTextView;

    /**
     * Scrolled horizontally so the selected chip sits 30dp from the left edge, which matches the
     * first chip's left margin.
     */
    private HorizontalScrollView categorieCategoriesScrollView;
    private LinearLayout categorieCategoriesLayout;

    /**
     * Its rows are the entries of produitCells, followed by one spacer footer added in construct.
     */
    private SSCustomListView categorieProduitsListView;

    /**
     * Wraps the same produitCells instance, which is final and never reassigned. Clearing and
     * refilling that list and then calling notifyDataSetChanged is how the list refreshes.
     */
    private SSProduitAdapter produitsAdapter;

    // INFOBULLE
    private SSCategorieBlurView categorieBlurView;

    /**
     * Reassigned on every loadWithIndex call. Chip building, cart syncing, banner product lookups
     * and category lookups for rows all iterate this list.
     */
    private List<SSCategorie> categories               = new ArrayList<SSCategorie>();
    /**
     * Flat row model. For each category in order, it holds that category's product cells with at
     * most one banner inserted. Row positions in the ListView match indexes here, apart from the
     * trailing footer.
     */
    private final List<SSProduitCellModel> produitCells     = new ArrayList<SSProduitCellModel>();

    /**
     * Product of the last add attempt, kept so boostSelect and boostSkip know which product the
     * boost popup was for.
     */
    private SSProduit    currentProduit        = null;

    /**
     * Last value passed to loadWithIndex. The filter reload reuses it, while onResume always
     * passes false.
     */
    private boolean essentiels                 = false;
    /**
     * Set for 2 seconds whenever the fragment opens another screen, so the delayed tooltip in
     * loadInfobulle and the check in onResume do not put the overlay over that screen.
     */
    private boolean preventInfobulle           = false;

    /**
     * Parallel to categoriesTextViews: index i in both lists is the same chip. Both are filled in
     * categories order by reloadCategoriesLayout and paired by index in the scroll listener and in
     * selectCategorie.
     */
    private final List<RelativeLayout> categoriesLayouts = new ArrayList<RelativeLayout>();
    private final List<TextView> categoriesTextViews     = new ArrayList<TextView>();

    /**
     * True when the list's scroll position should pick the current category. selectCategorie
     * clears it during its own scroll and sets it again 350ms later, and a chip tap sets it before
     * selecting.
     */
    private boolean isScrolling                = false;
    /**
     * Set by boostSkip so the next AjoutTask adds to the cart instead of showing the boost again.
     * The task clears it as soon as it adds, so the skip covers one add only.
     */
    private boolean skipBoost                  = false;
    /**
     * Loaded lazily by reloadDatas while empty. It is the full tag list handed to the filter
     * popup.
     */
    private List<SSTag>      tagList              = new ArrayList<SSTag>();
    /**
     * Filled on filter validation with every tag the user left unselected. SSCarteDAO.produits
     * uses it to drop products, and it is joined into the tracking string.
     */
    private final List<SSTag> excludedTagList     = new ArrayList<SSTag>();
    /**
     * Loaded lazily by reloadDatas while empty, like tagList.
     */
    private List<SSAllergene> allergenList         = new ArrayList<SSAllergene>();
    /**
     * Filled on filter validation with every allergen left unselected. It is passed to
     * SSCarteDAO.produits next to excludedTagList.
     */
    private final List<SSAllergene> excludedAllergenList = new ArrayList<SSAllergene>();

    // LAYOUT
    @Override
    protected int getViewLayout()
    {
        // Same layout that onCreateView inflates.
        return R.layout.fragment_categorie;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        return paramLayoutInflater.inflate(R.layout.fragment_categorie, paramViewGroup, false);
    }

    @Override
    public void construct(Bundle paramBundle)
    {
        // Every lookup below goes through getView, so nothing is wired until the view exists.
        if (getView() == null)
        {
            return;
        }

        categorieBackgroundLayout         = getView().findViewById(R.id.categorieBackgroundLayout);
        categorieBackground1ImageView     = getView().findViewById(R.id.categorieBackground1ImageView);
        categorieBackground2ImageView     = getView().findViewById(R.id.categorieBackground2ImageView);
        categorieLivraisonTitleTextView   = getView().findViewById(R.id.categorieLivraisonTitleTextView);
        categorieLivraisonTextView        = getView().findViewById(R.id.categorieLivraisonTextView);
        categorieLivraisonDetailsTextView = getView().findViewById(R.id.categorieLivraisonDetailsTextView);
        ImageButton categorieFiltreButton = getView().findViewById(R.id.categorieFiltreButton);
        categorieFiltreBadgeTextView      = getView().findViewById(R.id.categorieFiltreBadgeTextView);

        categorieCategoriesScrollView     = getView().findViewById(R.id.categorieCategoriesScrollView);
        categorieCategoriesLayout         = getView().findViewById(R.id.categorieCategoriesLayout);

        categorieProduitsListView         = getView().findViewById(R.id.categorieProduitsListView);

        ImageButton backButton = getView().findViewById(R.id.categorieBackButton);
        LinearLayout livraisonLayout = getView().findViewById(R.id.categorieLivraisonLayout);
        ImageButton menuButton = getView().findViewById(R.id.categorieMenuButton);

        // Lambdas forward taps to the private action methods near the end of the class.
        backButton.setOnClickListener(v -> backAction());
        livraisonLayout.setOnClickListener(v -> livraisonAction());
        menuButton.setOnClickListener(v -> menuAction());

        // White rounded background with a 22dp corner radius.
        SSUtils.setCustomBackground(categorieFiltreButton, Color.WHITE, SSUtils.getValueInDP(activity, 22));
        categorieFiltreButton.setOnClickListener(v -> filtreAction());

        // Red rounded badge with a 10dp corner radius. Its visibility is only changed in onValid.
        SSUtils.setCustomBackground(categorieFiltreBadgeTextView, ContextCompat.getColor(activity, R.color.ss_color_red), SSUtils.getValueInDP(activity, 10));

        // The view inflated from list_header_empty is added below as a footer, not a header. It
        // gives the last section enough empty room to scroll up to the top of the list.
        View layoutHeader = activity.getLayoutInflater().inflate(R.layout.list_header_empty, categorieProduitsListView, false);
        Space listHeaderEmptySpace = layoutHeader.findViewById(R.id.listHeaderEmptySpace);

        // Spacer height is the screen height minus the navigation footer minus 215dp. Example:
        // screen 2000 px, footer 150 px and getValueInDP(215) = 645 px give a 1205 px spacer.
        listHeaderEmptySpace.getLayoutParams().height = SSUtils.getScreenHeight(activity) - activity.getNavigationFooterHeight() - SSUtils.getValueInDP(activity, 215);

        // Marking the footer as not selectable keeps taps on it from reaching the item click
        // listener, which indexes produitCells by position.
        categorieProduitsListView.addFooterView(layoutHeader, null, false);
        categorieProduitsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState)
            {
                // When scrolling stops with the first visible row at or past the last cell, the
                // list snaps so the last cell sits 10dp above the top. Example: with 20 cells and
                // first visible row 19 or 20 (the footer), it calls setSelectionFromTop(19,
                // -10dp).
                if (scrollState == SCROLL_STATE_IDLE)
                {
                    if (categorieProduitsListView.getFirstVisiblePosition() >= produitCells.size() - 1)
                    {
                        categorieProduitsListView.setSelectionFromTop(produitCells.size() - 1, SSUtils.getValueInDP(activity, -10));
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Reacts only to scrolls that should drive the selection, and only when the top
                // row is a real cell, not the footer.
                if (isScrolling && firstVisibleItem < produitCells.size())
                {
                    SSProduitCellModel cell = produitCells.get(firstVisibleItem);

                    SSProduit produit = cell.getProduit();
                    SSBanniere banniere = cell.getBanniere();

                    if (produit != null || banniere != null)
                    {
                        SSCategorie categorie = null;

                        // A row belongs to a category through its product or, for a banner row,
                        // through the banner. SSUtils does both lookups against the current
                        // categories list.
                        if (produit != null)
                        {
                            categorie = SSUtils.getCategoryFromProduit(categories, produit);
                        }
                        else
                        {
                            categorie = SSUtils.getCategoryFromBanniere(categories, banniere);
                        }

                        // Nothing changes while the top row stays in the same category, so the
                        // chips are not rebuilt on every scroll frame.
                        if (categorie != null && currentCategorie != null && categorie.getIdCategorie() != currentCategorie.getIdCategorie())
                        {
                            currentCategorie = categorie;
                            // Rebuilding replaces the chip views, so the loop below works on the
                            // fresh categoriesTextViews and categoriesLayouts.
                            reloadCategoriesLayout();

                            updateBackgroundImageAndHeader();

                            int i = 0;
                            for (TextView textView : categoriesTextViews)
                            {
                                SSCategorie tag = (SSCategorie) textView.getTag();

                                if (currentCategorie.getIdCategorie() == tag.getIdCategorie())
                                {
                                    SSUtils.setCustomBackground(textView, ContextCompat.getColor(activity, R.color.ss_color_medium), SSUtils.getValueInDP(activity, 14));

                                    final RelativeLayout layout = categoriesLayouts.get(i);
                                    // post waits for the layout pass so getX gives the chip's real
                                    // position, and the 30dp offset leaves the same gap as the
                                    // first chip's margin.
                                    layout.post(() -> categorieCategoriesScrollView.smoothScrollTo((int)layout.getX() - SSUtils.getValueInDP(activity, 30), 0));
                                }
                                else
                                {
                                    SSUtils.setCustomBackground(textView, 0, SSUtils.getValueInDP(activity, 14), SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_white_alpha_24));
                                }

                                i++;
                            }
                        }
                    }
                }
            }
        });

        // position indexes produitCells directly. The footer is not selectable, so position stays
        // within range.
        categorieProduitsListView.setOnItemClickListener((parent, view, position, id) -> {

            SSProduitCellModel cell = produitCells.get(position);

            SSProduit produit = cell.getProduit();
            SSBanniere banniere = cell.getBanniere();

            if (produit != null)
            {
                // The row index is passed along for the selection tracking event.
                selectProduit(produit, position);
            }
            else if (banniere != null)
            {
                // Banner display modes: 0 opens the banner's link, 1 adds the linked product
                // through the same checks as the add button, 2 opens the product screen, and 3
                // opens the cart with the banner's discount token. Any other mode does nothing.
                if (banniere.getModeDisplay() == 0) // URL
                {
                    // An empty link does nothing.
                    if (banniere.getLink().length() > 0)
                    {
                        // Any failure to start the view intent, for example when no app handles
                        // the URI, is only logged.
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(banniere.getLink()));
                            startActivity(intent);
                        }
                        catch(Exception e)
                        {
                            SSUtils.log("SSCategorieFragment", "Error deeplink : "+banniere.getLink());
                        }
                    }
                }
                else if (banniere.getModeDisplay() == 1) // PRODUIT
                {
                    // Searches every category in order, and the first product whose id matches
                    // wins. An id of 0 or below, or an id that matches no product, leaves the tap
                    // with no effect.
                    if (banniere.getIdProduct() > 0)
                    {
                        for (int i = 0; i < categories.size(); i++)
                        {
                            SSCategorie categorie = categories.get(i);

                            for (int j = 0; j < categorie.getProduits().size(); j++)
                            {
                                SSProduit produitTmp = categorie.getProduits().get(j);

                                if (produitTmp.getIdProduit() == banniere.getIdProduct())
                                {
                                    // Goes through the same date, hour and mode checks as the
                                    // list's add button.
                                    performAjouterAction(produitTmp);
                                    return;
                                }
                            }
                        }
                    }
                }
                else if (banniere.getModeDisplay() == 2)
                {
                    if (banniere.getIdProduct() > 0)
                    {
                        for (int i = 0; i < categories.size(); i++)
                        {
                            SSCategorie categorie = categories.get(i);

                            for (int j = 0; j < categorie.getProduits().size(); j++)
                            {
                                SSProduit produitTmp = categorie.getProduits().get(j);

                                if (produitTmp.getIdProduit() == banniere.getIdProduct())
                                {
                                    // The position passed for tracking is the product's index in
                                    // produitCells.
                                    selectProduit(produitTmp, SSProduitCellModel.indexOf(produitCells, produitTmp) );
                                    return;
                                }
                            }
                        }
                    }
                }
                else if (banniere.getModeDisplay() == 3)
                {
                    // A banner without a discount token does nothing.
                    if (banniere.getDiscount().length() > 0)
                    {
                        SSPanierFragment panierFragment = new SSPanierFragment();
                        panierFragment.setDiscountToken(banniere.getDiscount());

                        activity.addFragmentToBackStack(panierFragment, true, true);
                    }
                }
            }
        });


        // The adapter's add-button callback leads into the same performAjouterAction flow as
        // banner mode 1.
        produitsAdapter = new SSProduitAdapter(activity, produitCells, SSUtils.getScreenWidth(activity));
        produitsAdapter.setOnProduitAdapterListener((adapter, produit) -> performAjouterAction(produit));

        categorieProduitsListView.setAdapter(produitsAdapter);
    }

    /**
     * Does nothing until loadWithIndex has filled categories. Tags and allergens are queried only
     * while their lists are empty, so later resumes reuse them. After that it pushes the header
     * texts, copies cart quantities onto the products and refreshes the list.
     */
    public void reloadDatas()
    {
        if (categories == null || categories.size() == 0)
        {
            return;
        }

        if (tagList == null || tagList.size() == 0)
        {
            tagList = SSCarteDAO.tags(activity);
        }

        if (allergenList == null || allergenList.size() == 0)
        {
            allergenList = SSCarteDAO.allergenes(activity, 0);
        }

        categorieLivraisonTitleTextView.setText(livraisonTitleString);
        categorieLivraisonTextView.setText(livraisonString);
        categorieLivraisonDetailsTextView.setText(livraisonDetailsString);

        reloadProduitsCart();
        produitsAdapter.notifyDataSetChanged();
    }


    /**
     * Clears any tooltip and blocks it for 2 seconds, then opens either the custom box screen or
     * the plain product screen, as SSCarteDAO decides for this product id. Both receive
     * currentCategorie.
     */
    private void selectProduit(SSProduit produit, int position)
    {
        removeInfobulle();
        preventInfobulle = true;
        // The flag is lowered after 2 seconds only if the view still exists at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            if (getView() == null)
            {
                return;
            }

            preventInfobulle = false;

        }, 2000);

        if (SSCarteDAO.isCustomBox(activity, produit.getIdProduit()))
        {
            SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();

            customBoxFragment.setCategorie(currentCategorie);
            customBoxFragment.setProduit(produit);

            activity.addFragmentToBackStack(customBoxFragment, true, true);
        }
        else
        {
            SSProduitFragment produitFragment = new SSProduitFragment();

            produitFragment.setCategorie(currentCategorie);
            produitFragment.setProduit(produit);

            activity.addFragmentToBackStack(produitFragment, true, true);
        }

        // Tracks both the selection, with its row position, and a product view.
        SSTracking.trackSelectContent(activity, produit, currentCategorie, position);
        SSTracking.trackViewItem(activity, produit, currentCategorie);
    }

    // LIFECYCLE
    @Override
    public void onStart()
    {
        // The fragment gets bus messages only between onStart and onStop. Registering here and
        // unregistering in onStop keeps the calls balanced.
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Hides the navigation bar and shows the footer while this screen is in front.
        activity.showNavigationBar(false);
        activity.showFooter(true);

        // Reloads on every resume with essentiels false, keeping byDesire and the current filter
        // exclusions. This must run before reloadDatas, which returns early while categories is
        // empty.
        loadWithIndex(false, byDesire);

        reloadDatas();

        trackScreen();

        // The tooltip shows only until removeInfobulle stores this preference, and not within a
        // 2-second block after opening another screen.
        if (!SSUtils.getSharedPreferenceBooleanValue(activity, "infobulle6_categorie"))
        {
            if (!preventInfobulle)
            {
                loadInfobulle();
            }
        }
    }

    // EventBus
    @Subscribe
    public void onBusEventReceived(SSBusMessage paramSSBusMessage)
    {
        if (paramSSBusMessage != null)
        {
            // Only type 2 messages that carry a SparseIntArray are handled here. Every other
            // message is ignored.
            if (paramSSBusMessage.getType() == 2)
            {
                if (paramSSBusMessage.getObject() instanceof SparseIntArray)
                {
                    // The map is replaced on the thread that posted the message, while the product
                    // update and list refresh are posted to the UI thread.
                    produitsCart = (SparseIntArray)paramSSBusMessage.getObject();

                    activity.runOnUiThread(() -> {

                        reloadProduitsCart();
                        produitsAdapter.notifyDataSetChanged();
                    });
                }
            }
        }
    }

    // Shows the tags / allergens filter popup
    private void filtreAction()
    {
        // The popup gets only the tag list. On validation, every tag or allergen it reports as not
        // selected becomes an exclusion.
        SSFiltreView filter = new SSFiltreView(activity);
        filter.setTagsList(tagList);
        filter.generate();

        RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

        filter.setLayoutParams(paramsRL);
        filter.setOnActionClicked(new SSFiltreView.OnActionClicked()
        {
            @Override
            public void onCloseClicked()
            {

            }

            @Override
            public void onTagClicked(SSTag paramSSTag)
            {

            }

            @Override
            public void onValid(List<SSTag> tmpTagsList, List<SSAllergene> tmpAllergenesList)
            {
                // Both exclusion lists are rebuilt from scratch, so an empty or null list from the
                // popup clears that filter.
                excludedTagList.clear();
                if (tmpTagsList != null && tmpTagsList.size() > 0)
                {
                    for (SSTag tag : tmpTagsList)
                    {
                        if (!tag.isSelected())
                        {
                            excludedTagList.add(tag);
                        }
                    }
                }

                excludedAllergenList.clear();
                if (tmpAllergenesList != null && tmpAllergenesList.size() > 0)
                {
                    for (SSAllergene allergene : tmpAllergenesList)
                    {
                        if (!allergene.isSelected())
                        {
                            excludedAllergenList.add(allergene);
                        }
                    }
                }

                // Counts the tags still kept. The badge shows only when some, but not all, tags
                // are kept. Example: 8 tags with 3 excluded shows 5, while 0 excluded (8 of 8) or
                // 8 excluded (0 kept) hides the badge. Allergens never change the badge.
                int selectedFilter = tagList.size() - excludedTagList.size();

                if (selectedFilter > 0 && selectedFilter < tagList.size())
                {
                    categorieFiltreBadgeTextView.setVisibility(View.VISIBLE);
                    categorieFiltreBadgeTextView.setText(String.valueOf(selectedFilter));
                }
                else
                {
                    categorieFiltreBadgeTextView.setVisibility(View.GONE);
                }

                // Reloads the products with the new exclusions, keeping the current essentiels and
                // byDesire flags.
                loadWithIndex(essentiels, byDesire);

                // Joins the excluded tag names and then the excluded allergen names with ", ", for
                // example "A, B, C", for the filter tracking event.
                StringBuilder paramsFiltre = new StringBuilder();
                if (excludedTagList.size() > 0)
                {
                    for (SSTag tag : excludedTagList)
                    {
                        if (!tag.isSelected())
                        {
                            if (paramsFiltre.length() > 0)
                            {
                                paramsFiltre.append(", ");
                            }

                            paramsFiltre.append(tag.getNom());
                        }
                    }
                }
                if (excludedAllergenList.size() > 0)
                {
                    for (SSAllergene allergene : excludedAllergenList)
                    {
                        if (!allergene.isSelected())
                        {
                            if (paramsFiltre.length() > 0)
                            {
                                paramsFiltre.append(", ");
                            }

                            paramsFiltre.append(allergene.getNom());
                        }
                    }
                }

                SSTracking.trackScreen(activity, "carte", "", "filtre", paramsFiltre.toString(), true);
            }
        });

        activity.showPopupView(filter);
    }

    /**
     * Builds the same comma-separated list of excluded names as onValid and reports the product
     * list screen with it. onResume calls it on every resume.
     */
    public void trackScreen()
    {
        StringBuilder paramsFiltre = new StringBuilder();
        if (excludedTagList.size() > 0)
        {
            for (SSTag tag : excludedTagList)
            {
                if (!tag.isSelected())
                {
                    if (paramsFiltre.length() > 0)
                    {
                        paramsFiltre.append(", ");
                    }

                    paramsFiltre.append(tag.getNom());
                }
            }
        }
        if (excludedAllergenList.size() > 0)
        {
            for (SSAllergene allergene : excludedAllergenList)
            {
                if (!allergene.isSelected())
                {
                    if (paramsFiltre.length() > 0)
                    {
                        paramsFiltre.append(", ");
                    }

                    paramsFiltre.append(allergene.getNom());
                }
            }
        }

        SSTracking.trackScreen(activity, "carte", "", "liste produits", paramsFiltre.toString(), true);
    }

    /**
     * Writes a cart quantity onto every product of every category. Products absent from the map
     * get 0, and any exception while reading also falls back to 0. With a null map, products keep
     * their earlier quantities.
     */
    private void reloadProduitsCart()
    {
        if (produitsCart == null)
        {
            return;
        }

        for (SSCategorie categorie : categories)
        {
            for (SSProduit produit : categorie.getProduits())
            {
                try
                {
                    produit.setCartQuantity(produitsCart.get(produit.getIdProduit()));
                }
                catch(Exception e)
                {
                    produit.setCartQuantity(0);
                }
            }
        }
    }

    /**
     * Stores both flags, then queries the categories and products for the current day, hour, date
     * and mode, without the excluded tags and allergens. The new data then drives the chips, the
     * produitCells rows, the cart quantities and the list, and the current category is selected
     * again without animation.
     */
    private void loadWithIndex(boolean _essentiels, boolean _byDesire)
    {
        this.essentiels = _essentiels;
        this.byDesire = _byDesire;

        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean isVae = SSGeolocation.shared().isVae();
        categories = SSCarteDAO.produits(activity, essentiels, Boolean.valueOf(byDesire), excludedTagList, excludedAllergenList, null, currentJour, currentHeure, currentDate, isVae);

        // Must run before selectCategorie. It swaps currentCategorie for the newly loaded object
        // with the same id, which lets the categories.indexOf lookup in selectCategorie find it.
        reloadCategoriesLayout();

        // Banners are fetched for the same day, hour, date and mode as the products.
        List<SSBanniere> bannieres = SSCmsDAO.bannieres(activity, currentJour, currentHeure, currentDate, isVae);

        produitCells.clear();
        for (SSCategorie categorie : categories)
        {
            // Builds this category's product cells in their own list so a banner can be inserted
            // at a position inside the section.
            final List<SSProduitCellModel> cells = SSProduitCellModel.getProduitCells(categorie.getProduits());

            // On recherche si il y a une banniere pour cette section
            for (SSBanniere banniere : bannieres)
            {
                // At most one banner goes into each category: the first one with a matching
                // category id, after which the loop breaks. Example: with 3 product cells,
                // position 1 gives [p0, banner, p1, p2], while position 3 or 5 appends the banner
                // after p2.
                if (banniere.getIdCategorie() != categorie.getIdCategorie())
                {
                    continue;
                }

                if (cells.size() > banniere.getPosition())
                {
                    cells.add(banniere.getPosition(), new SSProduitCellModel(banniere));
                }
                else
                {
                    cells.add(new SSProduitCellModel(banniere));
                }

                break;
            }

            // On rajoute les cells produits avec ou sans banniere
            produitCells.addAll(cells);

            // After each section is added, its last row, if it is a product, is flagged as the end
            // of the section. A banner placed last leaves no product flagged for that section.
            if(produitCells.size() > 0)
            {
                if (produitCells.get(produitCells.size() - 1).getProduit() != null)
                {
                    produitCells.get(produitCells.size() - 1).getProduit().setLastOfSection(true);
                }
            }
        }

        reloadProduitsCart();
        produitsAdapter.notifyDataSetChanged();

        // false makes the list and chip bar jump instead of animating.
        selectCategorie(currentCategorie, false);


        // Reports the products of the selected category as viewed, starting at index 0.
        SSTracking.trackViewItems(activity, currentCategorie.getProduits(), currentCategorie, 0);
    }


    // Management Categories layout
    private void reloadCategoriesLayout()
    {
        // Rebuilds every chip from categories. Chip margins are 30dp before the first chip, 5dp
        // between chips and 20dp after the last. Example: 3 chips get left margins 30, 5, 5 and
        // right margins 0, 0, 20.
        categorieCategoriesLayout.removeAllViews();

        categoriesLayouts.clear();
        categoriesTextViews.clear();

        // One listener serves every chip, and the tapped view's tag carries its category.
        // isScrolling is set before selecting so tracking resumes right away.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isScrolling = true;

                selectCategorie((SSCategorie)view.getTag(), true);
            }
        };

        int i = 0;
        for (SSCategorie categorie : categories)
        {
            // Swaps currentCategorie for the freshly loaded instance with the same id, so later
            // identity-based lookups in categories succeed.
            if (currentCategorie != null)
            {
                if (currentCategorie.getIdCategorie() == categorie.getIdCategorie())
                {
                    currentCategorie = categorie;
                }
            }

            RelativeLayout layout = new RelativeLayout(activity);

            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            paramsLL.setMargins(SSUtils.getValueInDP(activity, i == 0 ? 30 : 5),
                            0,
                            SSUtils.getValueInDP(activity, i == categories.size() - 1 ? 20 : 0),
                            0);

            layout.setLayoutParams(paramsLL);
            layout.setTag(categorie);
            layout.setOnClickListener(listener);

            categorieCategoriesLayout.addView(layout);
            categoriesLayouts.add(layout);

            TextView label = new TextView(activity);
            // Chip label 28dp tall, centered vertically, with 15dp horizontal padding.
            RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, SSUtils.getValueInDP(activity, 28));
            paramsRL.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            label.setLayoutParams(paramsRL);
            label.setTag(categorie);
            label.setPadding(SSUtils.getValueInDP(activity, 15), 0, SSUtils.getValueInDP(activity, 15), 0);
            label.setGravity(Gravity.CENTER);
            label.setTypeface(SSFonts.getHelveticaneue(activity));
            label.setTextColor(Color.WHITE);
            label.setText(categorie.getNom());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            layout.addView(label);

            categoriesTextViews.add(label);

            // The selected chip is filled with the medium color. The others are transparent with a
            // 1dp translucent white border, both with a 14dp corner radius.
            if (currentCategorie != null && categorie.getIdCategorie() == currentCategorie.getIdCategorie())
            {
                SSUtils.setCustomBackground(label, ContextCompat.getColor(activity, R.color.ss_color_medium), SSUtils.getValueInDP(activity, 14));
            }
            else
            {
                SSUtils.setCustomBackground(label, Color.TRANSPARENT, SSUtils.getValueInDP(activity, 14), SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_white_alpha_24));
            }

            i++;
        }
    }

    /**
     * Makes the given category current, restyles the chips, scrolls the chip bar to it, scrolls
     * the product list to the first row of that section, and refreshes the background picture.
     */
    private void selectCategorie(SSCategorie categorie, boolean animated)
    {
        currentCategorie = categorie;

        int i = 0;
        for (TextView textview : categoriesTextViews)
        {
            SSCategorie tag = (SSCategorie)textview.getTag();

            if (tag != null && currentCategorie.getIdCategorie() == tag.getIdCategorie())
            {
                SSUtils.setCustomBackground(textview, ContextCompat.getColor(activity, R.color.ss_color_medium), SSUtils.getValueInDP(activity, 14));

                final RelativeLayout layout = categoriesLayouts.get(i);
                layout.post(() -> {

                    // animated picks a smooth scroll of the chip bar or an immediate jump.
                    if (animated)
                    {
                        categorieCategoriesScrollView.smoothScrollTo((int)layout.getX() - SSUtils.getValueInDP(activity, 30), 0);
                    }
                    else
                    {
                        categorieCategoriesScrollView.scrollTo((int)layout.getX() - SSUtils.getValueInDP(activity, 30), 0);
                    }
                });
            }
            else
            {
                SSUtils.setCustomBackground(textview, Color.TRANSPARENT, SSUtils.getValueInDP(activity, 14), SSUtils.getValueInDP(activity, 1), ContextCompat.getColor(activity, R.color.ss_color_white_alpha_24));
            }

            i++;
        }


        // section is -1 when the category is not in the loaded list. In that case the product list
        // does not move and only the background changes.
        int section = categories.indexOf(currentCategorie);
        if (section >= 0 && section < categories.size())
        {
            SSCategorie categorie0 = categories.get(section);

            if (categorie0 != null)
            {
                if (!categorie0.getProduits().isEmpty())
                {
                    SSProduit produit00 = categorie0.getProduits().get(0);

                    // The scroll target starts at the cell of the section's first product.
                    int index2 = SSProduitCellModel.indexOf(produitCells, produit00);

                    // A banner placed right before the first product of the section becomes the scroll target
                    for (int j = 0; j < produitCells.size(); j++)
                    {
                        // Only a banner of the same category, directly before that first product,
                        // moves the target up by one row. Example: banner at row 12 and first
                        // product at row 13 gives a target of 12. In every other case the loop
                        // ends without changing the target.
                        SSProduitCellModel cell = produitCells.get(j);

                        SSBanniere banniere = null;
                        if (j > 0)
                        {
                            banniere = produitCells.get(j - 1).getBanniere();
                        }

                        if (cell.getProduit() != null && cell.getProduit().getIdProduit() == produit00.getIdProduit())
                        {
                            if (banniere != null)
                            {
                                if (banniere.getIdCategorie() == categorie0.getIdCategorie())
                                {
                                    index2 = index2 - 1;

                                    break;
                                }
                            }
                        }
                    }

                    // Cleared so the scroll listener does not switch the category to sections
                    // passed during this programmatic scroll.
                    isScrolling = false;

                    // For a target more than 5 rows below the first visible row, the list first
                    // jumps to 5 rows above it, so the smooth scroll covers only a short distance.
                    // Example: first visible row 2 and target 30 jumps to row 25, then scrolls to
                    // 30. Upward moves get no jump.
                    if ((index2 - categorieProduitsListView.getFirstVisiblePosition()) > 5)
                    {
                        categorieProduitsListView.setSelection(index2 - 5);
                    }

                    // Puts the target row 10dp above the top, over 300ms when animated and
                    // immediately otherwise.
                    categorieProduitsListView.smoothScrollToPositionFromTop(index2, SSUtils.getValueInDP(activity, -10), animated ? 300 : 0);

                    // 350ms is just past the 300ms scroll. If another category became current in
                    // the meantime, the requested one is restored with its background before
                    // scroll tracking comes back on.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        if (currentCategorie == null || currentCategorie.getIdCategorie() != categorie.getIdCategorie())
                        {
                            currentCategorie = categorie;
                            updateBackgroundImageAndHeader();
                        }

                        isScrolling = true;

                    }, 350);
                }
            }
        }

        // The background picture is refreshed right away, whether or not the list scrolled.
        updateBackgroundImageAndHeader();
    }

    /**
     * The 200ms fade set up by beginDelayedTransition animates the visibility swap below. Glide
     * loads the current category's picture into whichever image is hidden: when image 1 is
     * visible, image 2 gets the picture and becomes visible, and image 1 is hidden.
     */
    private void updateBackgroundImageAndHeader()
    {
        Transition transition = new Fade();
        transition.setDuration(200);
        TransitionManager.beginDelayedTransition(categorieBackgroundLayout, transition);

        if (categorieBackground1ImageView.getVisibility() == View.VISIBLE)
        {
            Glide.with(activity).load(currentCategorie.pictureURL(activity, SSPictureType.categorieListe)).into(categorieBackground2ImageView);

            categorieBackground1ImageView.setVisibility(View.INVISIBLE);
            categorieBackground2ImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            Glide.with(activity).load(currentCategorie.pictureURL(activity, SSPictureType.categorieListe)).into(categorieBackground1ImageView);

            categorieBackground1ImageView.setVisibility(View.VISIBLE);
            categorieBackground2ImageView.setVisibility(View.INVISIBLE);
        }
    }

    // INFOBULLE
    private void loadInfobulle()
    {
        // After 200ms, if the view exists, the tooltip is not blocked and no overlay is up, blurs
        // the main layout (radius 25, sampling 2, 300ms animation) and adds a full-screen tooltip.
        // The null check stops a second overlay from stacking when onResume runs again before the
        // first one is dismissed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            if (getView() == null)
            {
                return;
            }

            if (!preventInfobulle && categorieBlurView == null)
            {
                Blurry.with(activity).radius(25).sampling(2).animate(300).onto(activity.getMainLayout());

                categorieBlurView = new SSCategorieBlurView(activity);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                categorieBlurView.setLayoutParams(params);
                categorieBlurView.setInfo(getString(R.string.retirez_les_saveurs_et_allergenes));
                // Any tap on the overlay dismisses it.
                categorieBlurView.setOnClickListener(view -> removeInfobulle());

                activity.getMainLayout().addView(categorieBlurView);
            }

        }, 200);
    }

    /**
     * Acts only while an overlay is present. It stores the preference that stops onResume from
     * showing the tooltip again, then removes the overlay view and the blur. Failures are logged,
     * not thrown.
     */
    private void removeInfobulle()
    {
        try
        {
            if (categorieBlurView != null)
            {
                SSUtils.setSharedPreferenceValue(activity, "infobulle6_categorie", true);

                activity.getMainLayout().removeView(categorieBlurView);
                Blurry.delete(activity.getMainLayout());
                categorieBlurView = null;
            }
        }
        catch(Exception e)
        {
            SSUtils.log("SSCarteFragment", "Error removeInfobulle: " + e.getMessage());
        }
    }

    /**
     * Decides what adding a product does. Inside its date range and hour window, a product not
     * allowed in the current mode either opens its screen (matching preorder type) or shows an
     * alert, and any other product goes to AjoutTask. Outside those windows, only preorder
     * products open their screen.
     */
    private void performAjouterAction(SSProduit produit)
    {
        currentProduit = produit;

        Date currentDate = SSGeolocation.shared().currentDate(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);

        // CHECK VALIDITY
        if (currentDate.getTime() >= produit.getDateFrom().getTime() && currentDate.getTime() <= produit.getDateTo().getTime())
        {
            // Both bounds are inclusive. Example: visibility hours 11 to 15 accept hours 11
            // through 15, and hour 16 falls to the preorder branch.
            if (currentHeure >= produit.getVisibiliteFrom() && currentHeure <= produit.getVisibiliteTo())
            {
                // CHECK VAE/VAD
                if (!produit.isEnableVae() && SSGeolocation.shared().isVae())
                {
                    // In VAE mode, a product without VAE that is VADONLY preorder opens on its
                    // screen instead of being refused.
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VADONLY)
                    {
                        selectProduit(produit, SSProduitCellModel.indexOf(produitCells, produit));
                        return;
                    }

                    // The alert shows the product's own visibility message, or a generic
                    // unavailable text when that message is empty. The same text goes to the error
                    // tracking event.
                    activity.showAlertDialog(getString(R.string.action_impossible),
                            produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),
                            getString(R.string.ok),
                            null);

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
                }
                else if (!produit.isEnableVad() && !SSGeolocation.shared().isVae())
                {
                    // In the other mode, a product without VAD that is VAEONLY preorder opens on
                    // its screen instead of being refused.
                    if (produit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY)
                    {
                        selectProduit(produit, SSProduitCellModel.indexOf(produitCells, produit));
                        return;
                    }

                    activity.showAlertDialog(getString(R.string.action_impossible),
                            produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),
                            getString(R.string.ok),
                            null);

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
                }
                else
                {
                    // The adding flag lets the adapter show the row as in progress until
                    // onPostExecute clears it.
                    produit.setAdding(true);
                    produitsAdapter.notifyDataSetChanged();

                    AjoutTask task = new AjoutTask();
                    task.setProduit(produit);
                    task.startTask();
                }
            }
            else
            {
                // PREORDER
                if (produit.getPreorderType() != SSProduit.SSPreorderType.NONE)
                {
                    // Outside the hour window, any preorder type other than NONE opens the product
                    // screen.
                    selectProduit(produit, SSProduitCellModel.indexOf(produitCells, produit));
                    return;
                }

                activity.showAlertDialog(getString(R.string.action_impossible),
                        produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),
                        getString(R.string.ok),
                        null);

                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
            }
        }
        else
        {
            // Outside the date range, only a product whose start date is still ahead and that has
            // a preorder type opens its screen. Past the end date, it always ends in the alert.
            if (currentDate.getTime() < produit.getDateFrom().getTime() && produit.getPreorderType() != SSProduit.SSPreorderType.NONE)
            {
                selectProduit(produit, SSProduitCellModel.indexOf(produitCells, produit));
                return;
            }

            activity.showAlertDialog(getString(R.string.action_impossible),
                    produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage(),
                    getString(R.string.ok),
                    null);

            SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), (produit.getVisibiliteMessage().length() == 0 ? getString(R.string.ce_produit_n_est_pas_disponible_actuellement) : produit.getVisibiliteMessage()), "carte/liste produits");
        }
    }

    // CLASSES
    private class AjoutTask extends SSAsyncTask
    {
        /**
         * Must be set before startTask, because both task steps use it.
         */
        private SSProduit produit;
        /**
         * Set when the product has accompaniments, meaning it must be configured on its own screen
         * instead of being added directly.
         */
        private boolean showProduit = false;

        /**
         * An empty string means no error.
         */
        private String errorMessage = "";
        /**
         * Non-null only when a boost popup should be shown instead of adding to the cart.
         */
        private SSBoost boost = null;

        private void setProduit(SSProduit _produit)
        {
            produit = _produit;
        }

        /**
         * Ends in exactly one outcome: accompaniments found (open the product), a boost to
         * present, or a direct add of one unit. A failed add, or any exception, leaves the generic
         * retry message in errorMessage.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                int currentJour = SSGeolocation.shared().currentJour(activity);
                int currentHeure = SSGeolocation.shared().currentHeure(activity);
                Date currentDate = SSGeolocation.shared().currentDate(activity);
                boolean isVae = SSGeolocation.shared().isVae();
                // Any accompaniment means no cart call is made here.
                List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, produit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);

                if (accompagnements.size() > 0)
                {
                    // IL Y A DES ACCOMPAGNEMENTS
                    showProduit = true;
                }
                else
                {
                    // PAS D'ACCOMPAGNEMENTS
                    // ON CHECK LES BOOSTS
                    int idStore = 0;

                    JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

                    if (currentAdresse != null)
                    {
                        // idStore stays 0 when there is no current address.
                        idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                    }

                    SSBoost _boost = SSCarteDAO.boost(activity, produit.getIdProduit(), currentJour, currentHeure, currentDate, isVae, idStore);
                    // A boost is offered only when one exists, is flagged for push, was not just
                    // skipped, and its target is not in the unavailable products. Otherwise the
                    // product is added directly and the skip is used up.
                    if (_boost == null || !_boost.isPush() || skipBoost || SSGeolocation.shared().getUnavailableProducts().contains(_boost.getTarget()))
                    {
                        // PAS DE BOOST A PRESENTER ON AJOUTE AU PANIER
                        skipBoost = false;

                        JSONObject addObject = new JSONObject();
                        SSJSONUtils.setValue(addObject, "id_product", String.valueOf(produit.getIdProduit()));
                        // Adds exactly one unit of the product.
                        SSJSONUtils.setValue(addObject, "quantity", 1);

                        // A non-null response is broadcast as a type 1 bus message carrying the
                        // cart JSON, while a null response becomes the retry error.
                        JSONObject panier = SSWebServices.cartAdd(activity, addObject);
                        if (panier != null)
                        {
                            // CART UPDATE
                            EventBus.getDefault().post(new SSBusMessage(1, panier));
                        }
                        else
                        {
                            errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
                        }
                    }
                    else
                    {
                        // BOOST A PRESENTER
                        boost = _boost;
                    }
                }
            }
            catch(Exception e)
            {
                errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
            }

            return null;
        }

        /**
         * Hides the loader and clears the row's adding state first. It then handles the outcomes
         * in order: open the product, show the boost popup, show the error, or track a successful
         * add.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            activity.showLoader(false);

            produit.setAdding(false);
            produitsAdapter.notifyDataSetChanged();

            // The owning category is needed to open the product screen. If none is found, the
            // alert branch below is taken.
            SSCategorie categorie = SSUtils.getCategoryFromProduit(categories, produit);

            if (showProduit)
            {
                // Same navigation as selectProduit, but with the product's own category and an
                // add-to-cart tracking event.
                if (categorie != null)
                {
                    removeInfobulle();
                    preventInfobulle = true;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        if (getView() == null)
                        {
                            return;
                        }

                        preventInfobulle = false;

                    }, 2000);

                    if (SSCarteDAO.isCustomBox(activity, produit.getIdProduit()))
                    {
                        SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();

                        customBoxFragment.setCategorie(categorie);
                        customBoxFragment.setProduit(produit);

                        activity.addFragmentToBackStack(customBoxFragment, true, true);
                    }
                    else
                    {
                        SSProduitFragment produitFragment = new SSProduitFragment();

                        produitFragment.setCategorie(categorie);
                        produitFragment.setProduit(produit);

                        activity.addFragmentToBackStack(produitFragment, true, true);
                    }

                    SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), "carte/liste produits");
                }
                else
                {
                    activity.showAlertDialog(getString(R.string.action_impossible),
                            errorMessage,
                            getString(R.string.ok),
                            null);

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "carte/liste produits");
                }
            }
            else
            {
                if (boost != null)
                {
                    // Bottom-anchored boost popup. Its select and skip buttons forward to the
                    // fragment's boostSelect and boostSkip, which rely on currentProduit.
                    SSBoostView boostView = new SSBoostView(activity, boost);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                    boostView.setOnBoostViewListener(new SSBoostView.OnBoostViewListener()
                    {
                        @Override
                        public void boostSelect(SSBoostView boostView, SSBoost boost)
                        {
                            SSCategorieFragment.this.boostSelect(boostView, boost);
                        }

                        @Override
                        public void boostSkip(SSBoostView boostView, SSBoost boost)
                        {
                            SSCategorieFragment.this.boostSkip(boostView, boost);
                        }
                    });
                    boostView.setLayoutParams(params);

                    activity.showPopupView(boostView);
                }
                else if (errorMessage.length() > 0)
                {
                    activity.showAlertDialog(getString(R.string.action_impossible),
                            errorMessage,
                            getString(R.string.ok),
                            null);

                    SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), errorMessage, "carte/liste produits");
                }
                else
                {
                    // A successful direct add is tracked as an event, as a quantity change of 1,
                    // and as an Adjust Add-To-Cart event with the product id.
                    SSTracking.trackEvent(activity, "commander", "ajouter au panier", produit.getNom(), "carte/liste produits");
                    SSTracking.trackQuantityItem(activity, produit, categorie, 1);

                    // Adjust tracking
                    Bundle data = new Bundle();
                    data.putString("product_ID", String.valueOf(produit.getIdProduit()));
                    SSTracking.trackAdjust(activity, "Add-To-Cart", data);
                }
            }
        }
    }

    /**
     * Opens the boost's target product instead of the original one. It does nothing when there is
     * no current product, no boost, or the target is missing or unavailable.
     */
    private void boostSelect(SSBoostView boostWheelView, SSBoost boost)
    {
        if (currentProduit == null)
        {
            return;
        }

        if (boost == null)
        {
            return;
        }

        int currentJour = SSGeolocation.shared().currentJour(activity);
        int currentHeure = SSGeolocation.shared().currentHeure(activity);
        Date currentDate = SSGeolocation.shared().currentDate(activity);
        boolean isVae = SSGeolocation.shared().isVae();

        SSProduit boostProduit = SSCarteDAO.produit(activity, boost.getTarget(), currentJour, currentHeure, currentDate);

        if (boostProduit == null || SSGeolocation.shared().getUnavailableProducts().contains(boostProduit.getIdProduit()))
        {
            return;
        }

        // SELECTED ACCOMPAGNEMENTS
        JSONArray selectedAccompagnements = new JSONArray();
        int stepDestination = 0;

        // A non-zero mapping preselects the mapped product, quantity 1, in the target's first
        // accompaniment group. When the target has no accompaniments, nothing is preselected.
        if (boost.getMapping() != 0)
        {
            List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(activity, boostProduit.getIdProduit(), 0, currentJour, currentHeure, currentDate, isVae);
            if (accompagnements.size() > 0)
            {
                SSAccompagnement accompagnement = accompagnements.get(0);

                JSONObject object = new JSONObject();
                SSJSONUtils.setValue(object, "id_cross_selling", accompagnement.getIdAccompagnement());
                SSJSONUtils.setValue(object, "id_product", boost.getMapping());
                SSJSONUtils.setValue(object, "quantity", 1);

                selectedAccompagnements.put(object);

                stepDestination++;
            }
        }

        SSProduitFragment produitFragment = new SSProduitFragment();
        produitFragment.setProduit(boostProduit);
        produitFragment.setSelectedAccompagnements(selectedAccompagnements);
        produitFragment.setFromBoost(true);
        // The product screen gets step 1 without a preselection and step 2 with one.
        produitFragment.setStepDestination(stepDestination + 1);

        activity.addFragmentToBackStack(produitFragment, true, true);

        SSTracking.trackViewItem(activity, boostProduit, null);
    }

    /**
     * Sets skipBoost and repeats the whole add flow for the same product. The date, hour and mode
     * checks run again, and the next task adds directly instead of offering the boost.
     */
    private void boostSkip(SSBoostView boostWheelView, SSBoost boost)
    {
        if (currentProduit == null)
        {
            return;
        }

        skipBoost = true;
        performAjouterAction(currentProduit);
    }

    @Override
    protected String getNavigationBarTitle()
    {
        return activity.getString(R.string.carte);
    }

    // ACTIONS
    private void backAction()
    {
        activity.back(true);
    }

    private void livraisonAction()
    {
        // Clears the tooltip before leaving for the delivery screen.
        removeInfobulle();

        // With location services off, the stored user location is cleared before the delivery
        // screen opens.
        if (!SSGeolocation.isLocationActive(activity))
        {
            SSGeolocation.shared().setUserLocation(null);
        }

        // Blocks the tooltip for 2 seconds, as selectProduit does.
        preventInfobulle = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            if (getView() == null)
            {
                return;
            }

            preventInfobulle = false;

        }, 2000);

        SSLivraisonFragment livraisonFragment = new SSLivraisonFragment();
        activity.addFragmentToBackStack(livraisonFragment, true, true);

        // Tracks the address search with "oui" or "non" depending on whether an address was
        // preset.
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", (SSGeolocation.shared().isPresetAdresse() ? "oui" : "non"), "carte/liste produits");
    }

    private void menuAction()
    {
        activity.showMenu(true, true);
    }

    // CHILDREN
    @Override
    public boolean isChildren()
    {
        return true;
    }
}
