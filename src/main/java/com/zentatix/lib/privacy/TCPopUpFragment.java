/*
 * Builds the first screen of a privacy consent center: it inflates a layout, places the detail,
 * accept-all and refuse-all buttons into three fixed slots following a configured order, and, when
 * IAB is enabled, stacks category views for purposes, special purposes, features and special
 * features followed by a disclaimer text view. Colors come from the privacy JSON customisation, or
 * from the system accent and a fixed gray when there is none. The accept and refuse buttons are
 * painted with disabled colors until the shared bottomReached flag turns true, either because the
 * scroll view reports its bottom or because a layout pass shows the last content view fits inside
 * it. onViewCreated fixes the call order: fetch the UI manager, build views, then attach
 * listeners; accept and refuse record consent through the manager and then finish the host
 * activity.
 */
package com.zentatix.lib.privacy;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.ScrollViewListener;
import com.zentatix.lib.privacy.models.TCScrollView;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.privacy.Customisation;
import com.zentatix.lib.privacy.models.json.privacy.PrivacyJson;
import com.zentatix.lib.privacy.models.json.privacy.Texts;

import java.util.Arrays;
import java.util.List;

public class TCPopUpFragment extends Fragment {

    /**
     * Taken from the host activity, which must be a TCPrivacyCenter for the cast in onViewCreated
     * to succeed; it supplies the privacy JSON, the IAB category lists, the accent color and the
     * consent actions.
     */
    private TCPrivacyUIManager mUIManager;
    private TCPrivacy mTCPrivacy;
    //view holding the tableRows
    private LinearLayout mMainContainer;


    /**
     * Null when the privacy JSON has no customisation, which makes bindCustomisation and
     * bindButtonsBg fall back to the system accent and default gray.
     */
    private Customisation customisation;

    //buttons
    private Button configureButton;
    /**
     * Accept and refuse may stay null when the configured order names a Detail slot but omits
     * them, so every use below is null-checked.
     */
    private Button acceptAllButton;
    private Button refuseAllButton;

    //texts
    private TextView titleTv;

    //scroll view for detecting scrolled bottom
    private TCScrollView purposes_scroll_view;

    /**
     * Latched to true by setButtonsState(true) or onBottomReached and never reset to false in this
     * class; bindButtonsBg reads it to pick enabled or disabled backgrounds.
     */
    private boolean bottomReached = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tc_pc_home_fragment, container, false);
    }

    /**
     * Order matters: the manager must be fetched before constructViews reads its privacy JSON, and
     * constructViews must run before setViewsListeners, which attaches to the buttons and scroll
     * view it assigns.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTCPrivacy = TCPrivacy.getInstance();

        //get UI manager
        TCPrivacyCenter act = ((TCPrivacyCenter)getActivity());
        mUIManager = act.getUiManager();

        // Stores this fragment in the manager's public mHomeFragment field so code holding the
        // manager can reach it.
        mUIManager.mHomeFragment = this;

        //the container for tableRows views
        mMainContainer = getView().findViewById(R.id.tc_categories_container);

        //construct views
        constructViews();
        //listeners
        setViewsListeners();
    }

    /**
     * Enabling also latches bottomReached so the enabled colors are chosen; disabling only changes
     * the enabled state, so if bottomReached was already true the buttons keep the enabled
     * background.
     */
    public void setButtonsState(boolean enabled){
        if(enabled){
            if(acceptAllButton != null) {
                acceptAllButton.setEnabled(true);
            }
            if(refuseAllButton != null) {
                refuseAllButton.setEnabled(true);
            }
            bottomReached = true;
        }else{
            if(acceptAllButton != null) {
                acceptAllButton.setEnabled(false);
            }
            if(refuseAllButton != null) {
                refuseAllButton.setEnabled(false);
            }
        }
        bindButtonsBg();
    }

    /**
     * bindButtonsOrder runs first so the text and color steps below can reach the assigned
     * buttons, and titleTv is looked up before bindCustomisation colors it.
     */
    private void constructViews() {
        //buttons
        bindButtonsOrder();

        //scroll view holding the purposes_layout_container section in the ui
        purposes_scroll_view = getView().findViewById(R.id.purposes_scroll_view);

        //privacy json components
        PrivacyJson privacyJson = mUIManager.getPrivacyJson();
        customisation = privacyJson.getCustomisation();
        Texts texts = privacyJson.getTexts();

        // Without IAB, no category or disclaimer views are added to the container here.
        if(mTCPrivacy.enableIAB) {
            constructIabViews(texts);
        }

        if(acceptAllButton != null) {
            acceptAllButton.setText(texts.getGeneric().getAcceptAllButton());
        }
        if(refuseAllButton != null) {
            refuseAllButton.setText(texts.getGeneric().getRefuseAllButton());
        }
        if(configureButton != null) {
            configureButton.setText(texts.getGeneric().getDetailButton());
        }

        // set title
        titleTv = getView().findViewById(R.id.title_tv);
        titleTv.setText(texts.getPopup().getTitle());

        bindCustomisation();

    }

    /**
     * Maps the names "AcceptAll", "RefuseAll" and "Detail" to slot index 0 (left), 1 (center) or 2
     * (right); indexOf takes the first occurrence of a name. Example: ["RefuseAll", "AcceptAll",
     * "Detail"] gives refuse on the left, accept in the center and configure on the right;
     * ["AcceptAll", "Detail"] gives accept left, configure center, and leaves refuse null with the
     * right slot's visibility untouched.
     */
    private void bindButtonsOrder(){
        Button leftButton = getView().findViewById(R.id.tc_left_button);
        Button centerButton = getView().findViewById(R.id.tc_center_button);
        Button rightButton = getView().findViewById(R.id.tc_right_button);

        if(mUIManager.getPrivacyJson().getComponents() != null && mUIManager.getPrivacyJson().getComponents().getFirstLayerButton() != null){
            List<String> buttonsOrder = mUIManager.getPrivacyJson().getComponents().getFirstLayerButton();

            List<Button> btnsStack = Arrays.asList(leftButton, centerButton, rightButton);

            int acceptAllPos =  buttonsOrder.indexOf("AcceptAll");
            int refuseAllPos = buttonsOrder.indexOf("RefuseAll");
            int detailPos = buttonsOrder.indexOf("Detail");

            // without a "Detail" entry, fall back to the default order
            if(detailPos <= -1){
                configureButton = leftButton;
                leftButton.setVisibility(View.VISIBLE);
                acceptAllButton = centerButton;
                centerButton.setVisibility(View.VISIBLE);
                refuseAllButton = rightButton;
                rightButton.setVisibility(View.VISIBLE);
                return;
            }
            configureButton = btnsStack.get(detailPos);
            configureButton.setVisibility(View.VISIBLE);
            if(acceptAllPos > -1){
                acceptAllButton = btnsStack.get(acceptAllPos);
                acceptAllButton.setVisibility(View.VISIBLE);
            }
            if(refuseAllPos > -1){
                refuseAllButton = btnsStack.get(refuseAllPos);
                refuseAllButton.setVisibility(View.VISIBLE);
            }
        }else{
            configureButton = leftButton;
            leftButton.setVisibility(View.VISIBLE);
            acceptAllButton = centerButton;
            centerButton.setVisibility(View.VISIBLE);
            refuseAllButton = rightButton;
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One shared span routes every partners link to the vendors screen; the four category sections
     * are added in a fixed order and the disclaimer is appended last.
     */
    private void constructIabViews(Texts texts){
        //get IAB categories
        List<IABPurpose> IABPurposes = mUIManager.getPurposesIAB();
        List<IABSpecialPurpose> IABSpecPurposes = mUIManager.getSpecialPurposesIAB();
        List<IABFeature> IABFeatures = mUIManager.getFeaturesIAB();
        List<IABSpecialFeature> IABSpecFeatures = mUIManager.getSpecialFeaturesIAB();

        //common strings for categories
        String vendorsLinkString = texts.getGeneric().getPartnersLinkText();
        String purposesCategoryTitle = texts.getPopup().getPurposeTitle();
        String featuresCategoryTitle = texts.getPopup().getSpecialPurposeTitle();
        String dataUseCategoryTitle = texts.getPopup().getFeatureTitle();
        String otherDataUseCategoryTitle = texts.getPopup().getSpecialFeatureTitle();

        //establish same onclick behaviour for all vendors links
        ClickableSpan partnersLinkSpan =  new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                popManageVendorsFragment();
            }
        };

        //IAB categories : populate with "Vendors" links
        addPurposesView(IABPurposes, purposesCategoryTitle, vendorsLinkString, partnersLinkSpan);
        addSpecialPurposesView(IABSpecPurposes, featuresCategoryTitle, vendorsLinkString, partnersLinkSpan);
        addFeaturesView(IABFeatures, dataUseCategoryTitle, vendorsLinkString, partnersLinkSpan);
        addSpecFeaturesView(IABSpecFeatures, otherDataUseCategoryTitle, vendorsLinkString, partnersLinkSpan);

        //simple text view for disclaimer
        addSimpleView(texts.getPopup().getContent(), vendorsLinkString, partnersLinkSpan);
    }

    /**
     * Content background paints the root layout and both fill and 3px stroke of the button bar
     * drawable; button background paints only the title and configure button, since the accept and
     * refuse backgrounds depend on bottomReached and are left to bindButtonsBg; font color goes to
     * the title and all three buttons.
     */
    private void bindCustomisation(){
        if(customisation != null) {
            ConstraintLayout cl = getView().findViewById(R.id.tc_home_layout_container);
            ConstraintLayout buttonsView = getView().findViewById(R.id.buttons_view);
            GradientDrawable buttonsBg = (GradientDrawable) getResources().getDrawable(R.drawable.tc_stroke_top_only);
            // mutate gives this drawable its own state, so the color and stroke changes do not
            // spread to other users of the same resource.
            buttonsBg.mutate();
            if(customisation.getContent() != null) {
                if(customisation.getContent().getBackgroundcolor() != null) {
                    // Color.parseColor accepts strings such as #RRGGBB and throws
                    // IllegalArgumentException on text it cannot parse.
                    int backgroundColor = Color.parseColor(customisation.getContent().getBackgroundcolor());
                    cl.setBackgroundColor(backgroundColor);
                    buttonsBg.setColor(backgroundColor);
                }
                if(customisation.getContent().getBackgroundcolor() != null) {
                    buttonsBg.setStroke(3, Color.parseColor(customisation.getContent().getBackgroundcolor()));
                }
            }
            if(customisation.getButton() != null) {
                if(customisation.getButton().getBackgroundcolor() != null) {
                    int buttonBackgroundColor = Color.parseColor(customisation.getButton().getBackgroundcolor());
                    titleTv.setBackgroundColor(buttonBackgroundColor);
                    if(configureButton != null){
                        configureButton.setBackgroundColor(buttonBackgroundColor);
                    }
                }
                if(customisation.getButton().getFontcolor() != null) {
                    int fontColor = Color.parseColor(customisation.getButton().getFontcolor());
                    titleTv.setTextColor(fontColor);
                    if(acceptAllButton != null){
                        acceptAllButton.setTextColor(fontColor);
                    }
                    if(refuseAllButton != null){
                        refuseAllButton.setTextColor(fontColor);
                    }
                    if(configureButton != null){
                        configureButton.setTextColor(fontColor);
                    }
                }
            }
            buttonsBg.invalidateSelf();
            buttonsView.setBackground(buttonsBg);
        }else{
            int systemAccent = mUIManager.getSystemColorAccent(this.getActivity());
            if(configureButton != null) {
                configureButton.setBackgroundColor(systemAccent);
            }
            //background colors
            titleTv.setBackgroundColor(systemAccent);
        }


        // Runs last so accept and refuse receive the background matching the current bottomReached
        // state.
        bindButtonsBg();
    }

    /**
     * Four cases: enabled uses the customised button background or else the system accent;
     * disabled uses the customised disabled background or else a fixed light gray.
     */
    private void bindButtonsBg(){
        if(bottomReached){
            if(customisation != null && customisation.getButton() != null && customisation.getButton().getBackgroundcolor() != null){
                int buttonBackgroundColor = Color.parseColor(customisation.getButton().getBackgroundcolor());
                if(acceptAllButton != null){
                    acceptAllButton.setBackgroundColor(buttonBackgroundColor);
                }
                if(refuseAllButton != null){
                    refuseAllButton.setBackgroundColor(buttonBackgroundColor);
                }
            }else{
                int systemAccent = mUIManager.getSystemColorAccent(getContext());
                if(acceptAllButton != null){
                    acceptAllButton.setBackgroundColor(systemAccent);
                }
                //buttons bg
                if(refuseAllButton != null){
                    refuseAllButton.setBackgroundColor(systemAccent);
                }
            }
        }else{
            if(customisation != null && customisation.getButton() != null && customisation.getButton().getDisabledBackground() != null){
                int disabledButtonBackgroundColor = Color.parseColor(customisation.getButton().getDisabledBackground());
                if(acceptAllButton != null){
                    acceptAllButton.setBackgroundColor(disabledButtonBackgroundColor);
                }
                if(refuseAllButton != null){
                    refuseAllButton.setBackgroundColor(disabledButtonBackgroundColor);
                }
            }else{
                int disabledButtonBackgroundColor = Color.parseColor("#EEEEEE");
                if(acceptAllButton != null){
                    acceptAllButton.setBackgroundColor(disabledButtonBackgroundColor);
                }
                if(refuseAllButton != null){
                    refuseAllButton.setBackgroundColor(disabledButtonBackgroundColor);
                }
            }
        }
    }

    /**
     * Like the three methods below, skips a null or empty list so no empty section is added.
     */
    private void addSpecFeaturesView(List<IABSpecialFeature> categories, String categoryTitle, String vendorsLinkString, ClickableSpan partnersLink) {
        TCCategoriesView<IABSpecialFeature> viewEntry;

        if (categories != null && !categories.isEmpty()) {
            viewEntry = new TCCategoriesView<>(this.getActivity(), categories, categoryTitle, vendorsLinkString, partnersLink, customisation);
            this.mMainContainer.addView(viewEntry);
        }
    }

    private void addFeaturesView(List<IABFeature> categories, String categoryTitle, String vendorsLinkString, ClickableSpan partnersLink) {
        TCCategoriesView<IABFeature> viewEntry;

        if (categories != null && !categories.isEmpty()) {
            viewEntry = new TCCategoriesView<>(this.getActivity(), categories, categoryTitle, vendorsLinkString, partnersLink, customisation);
            this.mMainContainer.addView(viewEntry);
        }
    }

    private void addPurposesView(List<IABPurpose> categories, String categoryTitle, String vendorsLinkString, ClickableSpan partnersLink) {
        TCCategoriesView<IABPurpose> viewEntry;

        if (categories != null && !categories.isEmpty()) {
            viewEntry = new TCCategoriesView<>(this.getActivity(), categories, categoryTitle, vendorsLinkString, partnersLink, customisation);
            this.mMainContainer.addView(viewEntry);
        }
    }

    private void addSpecialPurposesView(List<IABSpecialPurpose> categories, String categoryTitle, String vendorsLinkString, ClickableSpan partnersLink) {
        TCCategoriesView<IABSpecialPurpose> viewEntry;

        if (categories != null && !categories.isEmpty()) {
            viewEntry = new TCCategoriesView<>(this.getActivity(), categories, categoryTitle, vendorsLinkString, partnersLink, customisation);
            this.mMainContainer.addView(viewEntry);
        }
    }
    /**
     * Added unconditionally, unlike the category views.
     */
    private void addSimpleView(String content, String vendorsLinkString, ClickableSpan partnersLink) {
        TCSimpleTextAreaView viewEntry;

            viewEntry = new TCSimpleTextAreaView(this.getActivity(), content, vendorsLinkString, partnersLink, customisation);
            this.mMainContainer.addView(viewEntry);
    }

    /**
     * The bottom-reached callback repeats what setButtonsState(true) does, enabling both buttons,
     * latching the flag and repainting.
     */
    private void setViewsListeners(){


        //on bottom reached of purposes_scroll_view, enable the accept/refuse buttons
        purposes_scroll_view.setScrollViewListener(new ScrollViewListener() {

            @Override
            public void onBottomReached() {
                if(acceptAllButton != null) {
                    acceptAllButton.setEnabled(true);
                }
                if(refuseAllButton != null) {
                    refuseAllButton.setEnabled(true);
                }
                bottomReached = true;
                bindButtonsBg();
            }

        });

        if(configureButton != null) {
            configureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TCPopUpFragment.this.popManagePurposssFragment();
                }
            });
        }
        if(acceptAllButton != null) {
            acceptAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Consent is recorded before the activity is finished.
                    mUIManager.onAcceptAll(ETCConsentSource.PrivacyCenter);
                    exitPrivacyCenter();
                }
            });
        }
        if(refuseAllButton != null) {
            refuseAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUIManager.onRefuseAll(ETCConsentSource.PrivacyCenter);
                    exitPrivacyCenter();
                }
            });
        }

        // Checked once here so content short enough never to scroll still enables the buttons.
        isLayoutFullyDisplayed();
    }

    /**
     * Gives a result through setButtonsState rather than a return value. If the flag is already
     * latched it just reapplies the enabled state; an empty container enables at once; otherwise
     * it waits for the next layout of the last child and compares its bottom with the scroll view
     * height. Example: height 800, last child at y 600 with height 150 gives bottom 750, so
     * buttons are enabled; with height 250 the bottom is 850 and they stay disabled.
     */
    private void isLayoutFullyDisplayed(){
        if(bottomReached){
            setButtonsState(true);
            return;
        }

        // A one-element array lets the anonymous listener below write the result from inside its
        // callback.
        boolean[] isFullyDisplayed = {false};
        Rect scrollBounds = new Rect();
        purposes_scroll_view.getDrawingRect(scrollBounds);

        final View lastView = mMainContainer.getChildAt(mMainContainer.getChildCount() - 1);
        if (lastView == null) {
            setButtonsState(true);
            return;
        }
        isFullyDisplayed[0] = true;
        lastView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the check runs only on the first layout pass after
                // registration.
                lastView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                float bottom = lastView.getY() + lastView.getHeight();
                if (!(purposes_scroll_view.getHeight() >= bottom)) {
                    // the last element is not fully visible
                    isFullyDisplayed[0] = false;
                }

                setButtonsState(isFullyDisplayed[0]);
            }
        });
    }


    /**
     * Navigation is delegated to the host activity, which again must be a TCPrivacyCenter.
     */
    private void popManageVendorsFragment(){
        TCPrivacyCenter act = ((TCPrivacyCenter)getActivity());
        act.popVendorsFragment();
    }
    private void popManagePurposssFragment(){
        TCPrivacyCenter act = ((TCPrivacyCenter)getActivity());
        act.popPurposesFragment();
    }

    /**
     * Exposes the scroll view so other code can reach it.
     */
    public TCScrollView getPurposes_scroll_view() {
        return purposes_scroll_view;
    }

    /**
     * Finishing the activity closes the whole privacy center, not only this fragment.
     */
    private void exitPrivacyCenter(){
        //dismiss fragment
        getActivity().finish();
    }
}
