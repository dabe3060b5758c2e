/*
 * Shows the Come In loyalty statuses as three pages, one at a time, and once the customer is
 * loaded it marks his own status and opens on that page. construct wires the swipe listener and
 * the pager, shows the first page and starts LoadDatasTask. Its result is stored in the customer
 * field, and reloadDatas derives the status, the cagnotte and the My Sushi progress from it.
 * setSelectedPage is the single place that changes currentPage, keeping the swipe listener, the
 * pager dots and the page content in step.
 */
package com.ixdavan.common.fragments.compte.comein;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.OnSwipeTouchListener;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.SSPagerControlView;
import com.ixdavan.common.view.carte.MySushiWidget;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

/**
 * The Come In loyalty programme: its three statuses, one page each, swiped or tapped through and
 * opened on the customer's own; his cagnotte; and, with My Sushi, the progress of his orders
 * toward the next bonus.
 */
public class SSComeInFragment extends SSFragmentParent {

    /**
     * Page order, index 0 to 2. In setSelectedPage's switch, ichi takes the default branch and
     * gets the first page's look.
     */
    private static final SSComeInStatus[] STATUTS = { SSComeInStatus.ichi, SSComeInStatus.ni, SSComeInStatus.san };

    private JSONObject customer;
    /**
     * Starts at none, which matches no page, so the "current status" label stays hidden on every
     * page until the customer loads.
     */
    private SSComeInStatus comeInStatus = SSComeInStatus.none;
    private int currentPage = 0;
    private OnSwipeTouchListener swipeTouchListener;

    private RelativeLayout comeInSwipeLayout;
    private ImageView comeInStatutImageView;
    private TextView comeInStatutTextView;
    private TextView comeInStatutDescriptionTextView;
    private TextView comeInStatutActuelTextView;
    private SSPagerControlView comeInPagerControlView;
    private TextView comeInCagnotteTextView;
    private MySushiWidget comeInMySushiWidget;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_come_in;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.come_in);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        comeInSwipeLayout               = getView().findViewById(R.id.comeInSwipeLayout);
        comeInStatutImageView           = getView().findViewById(R.id.comeInStatutImageView);
        comeInStatutTextView            = getView().findViewById(R.id.comeInStatutTextView);
        comeInStatutDescriptionTextView = getView().findViewById(R.id.comeInStatutDescriptionTextView);
        comeInStatutActuelTextView      = getView().findViewById(R.id.comeInStatutActuelTextView);
        comeInPagerControlView          = getView().findViewById(R.id.comeInPagerControlView);
        comeInCagnotteTextView          = getView().findViewById(R.id.comeInCagnotteTextView);
        comeInMySushiWidget             = getView().findViewById(R.id.comeInMySushiWidget);

        // The listener starts at currentPage and is told of each later page change by
        // setSelectedPage.
        swipeTouchListener = new OnSwipeTouchListener(activity, this, currentPage);
        comeInSwipeLayout.setOnTouchListener(swipeTouchListener);

        comeInPagerControlView.setNbItem(STATUTS.length);
        comeInPagerControlView.create();

        // The cagnotte and My Sushi stay hidden until the customer is loaded, and never appear if
        // the load fails.
        comeInCagnotteTextView.setVisibility(View.GONE);
        comeInMySushiWidget.setVisibility(View.GONE);
        setSelectedPage(currentPage);

        // LoadDatasTask.onPostExecute hides this loader before any other step.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "come in");
    }

    /**
     * A tap on the left half of the status shows the previous one, on the right half the next.
     */
    public void clickedOnSwipe(int x) {
        if (comeInSwipeLayout == null) return;
        // Example: on a layout 1080 px wide, a tap at x 400 goes back a page and a tap at x 540
        // goes forward. On the first or last page, the request falls out of range and is ignored.
        if (x < comeInSwipeLayout.getWidth() / 2) {
            setSelectedPage(currentPage - 1);
        } else {
            setSelectedPage(currentPage + 1);
        }
    }

    /**
     * Pages outside the three statuses are ignored (the swipe listener asks for them at the ends).
     */
    public void setSelectedPage(int page) {
        // A call made without a view is also ignored, so currentPage does not change after the
        // view is gone.
        if (page < 0 || page >= STATUTS.length || getView() == null) return;

        currentPage = page;
        swipeTouchListener.setCurrentPosition(page);

        SSComeInStatus statut = STATUTS[page];
        int couleur;
        int image;
        int nom;
        int description;
        switch (statut) {
            case ni:
                couleur = R.color.my_sushi_item2_color;
                image = R.drawable.my_sushi_completed_state_2;
                nom = R.string.gourmet;
                description = R.string.comein_description_gourmet;
                break;
            case san:
                couleur = R.color.my_sushi_item3_color;
                image = R.drawable.my_sushi_completed_state_3;
                nom = R.string.epicurien;
                description = R.string.comein_description_epicurien;
                break;
            default:
                couleur = R.color.my_sushi_item1_color;
                image = R.drawable.my_sushi_completed_state_1;
                nom = R.string.explorateur;
                description = R.string.comein_description_explorateur;
                break;
        }
        comeInStatutImageView.setImageResource(image);
        comeInStatutTextView.setText(getString(nom));
        comeInStatutTextView.setTextColor(ContextCompat.getColor(activity, couleur));
        comeInStatutDescriptionTextView.setText(getString(description));
        // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift between
        // pages.
        comeInStatutActuelTextView.setVisibility(statut == comeInStatus ? View.VISIBLE : View.INVISIBLE);

        comeInPagerControlView.setSelected(page);
        comeInPagerControlView.update();
    }

    private void reloadDatas() {
        // The status is derived from the customer; the pages below are redrawn against it.
        comeInStatus = SSComeInStatus.getSSComeInStatus(customer);

        double cagnotte = SSJSONUtils.getDoubleValue(customer, "customer_loyalty_cagnotte");
        // The amount, formatted as a price, replaces the {{0}} placeholder in the text.
        comeInCagnotteTextView.setText(getString(R.string.x_credites_dans_votre_cagnotte).replace("{{0}}", SSFormatters.prix(cagnotte)));
        comeInCagnotteTextView.setVisibility(View.VISIBLE);

        // The bonus progress, counted as in the cart: orderBonusCount - countBonus orders done, a
        // countBonus of 0 meaning none yet.
        if (SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1")) {
            // Without NeolaneParams the widget stays hidden, even when My Sushi is enabled.
            JSONObject neolaneParams = SSJSONUtils.getJSONObject(customer, "NeolaneParams");
            if (neolaneParams != null) {
                // The default of 4 stays when the setting is missing or not a whole number.
                int orderBonusCount = 4;
                try {
                    orderBonusCount = Integer.parseInt(SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ORDER_BONUS_COUNT_"));
                } catch (Exception ignored) {}
                int countOrderFidBonus = SSJSONUtils.getIntValue(neolaneParams, "countOrderFidBonus");
                int countBonus = SSJSONUtils.getIntValue(neolaneParams, "countBonus");
                if (countBonus == 0) { countBonus = orderBonusCount; }
                comeInMySushiWidget.setVisibility(View.VISIBLE);
                // Example: an orderBonusCount of 4 and a countBonus of 1 give a progress of 3,
                // while a countBonus of 0 becomes 4 and gives 0. The last argument is true only
                // when countOrderFidBonus is 0.
                comeInMySushiWidget.setProgress(orderBonusCount - countBonus, true, true, countOrderFidBonus == 0);
            }
        }

        // Moves to the page of the customer's own status. When the status is not in STATUTS, the
        // page in view is kept and only redrawn, so the label updates.
        for (int i = 0; i < STATUTS.length; i++) {
            if (STATUTS[i] == comeInStatus) {
                currentPage = i;
            }
        }
        setSelectedPage(currentPage);
    }

    private class LoadDatasTask extends SSAsyncTask {

        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A thrown error leaves customer null, which onPostExecute reports with an alert.
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                SSUtils.log("SSComeInFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }
            if (customer != null) {
                // The task's own field shadows the fragment's, hence the qualified assignment
                // before reloadDatas reads it.
                SSComeInFragment.this.customer = customer;
                reloadDatas();
            } else {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
        }
    }
}
