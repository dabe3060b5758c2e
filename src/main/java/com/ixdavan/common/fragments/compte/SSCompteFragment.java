/*
 * Account home for a logged-in customer. construct wires each button to push its screen, hides the
 * Come In button and the cagnotte line, shows the loader and starts LoadDatasTask. The task
 * fetches the customer in the background; on success the object goes into the customer field and
 * reloadDatas fills the name, email, cagnotte and Come In button, then sets the navigation bar
 * title through reloadTitle. onResume also calls reloadTitle, which returns at once while customer
 * is still null. A failed load shows an alert and leaves the hidden parts hidden.
 */
package com.ixdavan.common.fragments.compte;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.comein.SSComeInFragment;
import com.ixdavan.common.fragments.compte.paiement.SSPaiementFragment;
import com.ixdavan.common.fragments.compte.profil.SSProfilFragment;
import com.ixdavan.common.fragments.menu.parrainage.SSParrainageFragment;
import com.ixdavan.common.models.commons.SSComeInStatus;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

/**
 * Home of the account tab for a logged-in customer: his name and Come In status in the navigation
 * bar (a tap there offers to change account), his cagnotte, and the account's screens.
 */
public class SSCompteFragment extends SSFragmentParent {

    /**
     * Null until LoadDatasTask succeeds; reloadTitle checks for null, and reloadDatas is only
     * called once it is set.
     */
    private JSONObject customer;

    private TextView compteNomTextView;
    private TextView compteEmailTextView;
    private TextView compteCagnotteTextView;
    private Button compteComeInButton;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_compte;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.compte);
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        compteNomTextView      = getView().findViewById(R.id.compteNomTextView);
        compteEmailTextView    = getView().findViewById(R.id.compteEmailTextView);
        compteCagnotteTextView = getView().findViewById(R.id.compteCagnotteTextView);
        compteComeInButton     = getView().findViewById(R.id.compteComeInButton);
        Button compteProfilButton        = getView().findViewById(R.id.compteProfilButton);
        Button compteAdressesButton      = getView().findViewById(R.id.compteAdressesButton);
        Button comptePaiementButton      = getView().findViewById(R.id.comptePaiementButton);
        Button compteParrainageButton    = getView().findViewById(R.id.compteParrainageButton);
        Button compteServiceClientButton = getView().findViewById(R.id.compteServiceClientButton);

        // Each tap pushes a new instance of its screen onto the back stack; only the referral
        // screen passes the extra true argument.
        compteProfilButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSProfilFragment(), true));
        compteAdressesButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSAdresseFragment(), true));
        comptePaiementButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSPaiementFragment(), true));
        compteComeInButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSComeInFragment(), true));
        compteParrainageButton.setOnClickListener(v -> activity.addFragmentToBackStack(new SSParrainageFragment(), true, true));
        // The deep link picks Zendesk or the web help centre, as from the menu.
        compteServiceClientButton.setOnClickListener(v -> {
            // The intent goes to activity.handleIntent, not to startActivity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("ixdavan://compte/service_client"));
            activity.handleIntent(intent);
        });

        // Both stay hidden until the customer is loaded, because their visibility depends on the
        // comein flag and the cagnotte amount.
        compteComeInButton.setVisibility(View.GONE);
        compteCagnotteTextView.setVisibility(View.GONE);

        // Matched by showLoader(false) in LoadDatasTask.onPostExecute, whether the load worked or
        // not.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        // A root screen: isChildren returns false and the back button is hidden.
        activity.getNavigationBar().showBack(false);
        // Puts the customer's title back on each resume; before the first load ends, customer is
        // null and the title is left as it is.
        reloadTitle();

        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "mon compte");
    }

    /**
     * The first name, with the Come In or My Sushi status when the customer has one, as the cart
     * shows it.
     */
    private void reloadTitle() {
        // No customer yet means there is no name or status to show.
        if (customer == null) {
            return;
        }
        String prenom = SSJSONUtils.getStringValue(customer, "firstname");
        SSComeInStatus comeInStatus = SSComeInStatus.getSSComeInStatus(customer);
        // The status title is used only when the comein flag is true and the parsed status is not
        // none; otherwise the first name alone can become the title.
        if (SSJSONUtils.getBooleanValue(customer, "comein") && comeInStatus != SSComeInStatus.none) {
            // The setup value _MY_SUSHI_SHOP_ENABLED_ equal to "1" picks the My Sushi title style;
            // any other value keeps the Come In style.
            if (SSSetupDAO.configuration(activity, "_MY_SUSHI_SHOP_ENABLED_").contentEquals("1")) {
                activity.getNavigationBar().setMySushiTitle(activity, comeInStatus, prenom, false);
            } else {
                activity.getNavigationBar().setComeInTitle(comeInStatus, prenom, false);
            }
        } else if (prenom.length() > 0) {
            // Reached only with a non-empty first name; with neither a name nor a status, the
            // current title stays.
            activity.getNavigationBar().setTitle(prenom);
        }
    }

    private void reloadDatas() {
        // trim removes the joining space when one part is empty, e.g. firstname "Ana" with
        // lastname "" gives "Ana".
        String nom = (SSJSONUtils.getStringValue(customer, "firstname") + " " + SSJSONUtils.getStringValue(customer, "lastname")).trim();
        compteNomTextView.setText(nom);
        compteEmailTextView.setText(SSJSONUtils.getStringValue(customer, "email"));

        // Shown only for a positive amount; zero or less hides the line. E.g. 12.5 replaces {{0}}
        // in the string with SSFormatters.prix(12.5).
        double cagnotte = SSJSONUtils.getDoubleValue(customer, "customer_loyalty_cagnotte");
        if (cagnotte > 0) {
            compteCagnotteTextView.setText(getString(R.string.x_credites_dans_votre_cagnotte).replace("{{0}}", SSFormatters.prix(cagnotte)));
            compteCagnotteTextView.setVisibility(View.VISIBLE);
        } else {
            compteCagnotteTextView.setVisibility(View.GONE);
        }

        // Follows the comein flag alone, whatever status the title uses.
        compteComeInButton.setVisibility(SSJSONUtils.getBooleanValue(customer, "comein") ? View.VISIBLE : View.GONE);

        // The title is set again here because onResume may have run before the data arrived.
        reloadTitle();
    }

    private class LoadDatasTask extends SSAsyncTask {

        /**
         * Copied to the fragment's field only when not null, so a failed load keeps any customer
         * loaded before.
         */
        private JSONObject customer;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception is logged and leaves customer null, which onPostExecute reports as
                // an error.
                customer = SSWebServices.customer(activity);
            } catch (Exception e) {
                SSUtils.log("SSCompteFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // The view may have gone while the request ran; the loader is already hidden, and
            // nothing else is touched.
            if (getView() == null) {
                return;
            }
            // Only a non-null customer replaces the stored one and redraws the screen.
            if (customer != null) {
                SSCompteFragment.this.customer = customer;
                reloadDatas();
            } else {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible),
                        getString(R.string.veuillez_reessayer_ulterieurement),
                        getString(R.string.ok), null);
            }
        }
    }
}
