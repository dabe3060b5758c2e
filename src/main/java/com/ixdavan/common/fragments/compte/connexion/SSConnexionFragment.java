package com.ixdavan.common.fragments.compte.connexion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.ouverture.SSOuvertureCompteConnexion;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSBusMessage;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.panier.SSRgpdView;
import com.ixdavan.common.webservices.SSWebServices;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Login screens outside the opening flow (account, orders, cart). They keep the login of
 * SSOuvertureCompteConnexion (email, Facebook, Google, forgotten password, RGPD check) and differ
 * only in what follows it: instead of the opening's CartTask, the cart is fetched again for the
 * logged-in customer. They can also create an account: email and password, then the mandatory
 * profile and consents of SSRgpdView, which sends them.
 */
public abstract class SSConnexionFragment extends SSOuvertureCompteConnexion {

    private boolean inscription = false;

    protected TextView connexionTitleTextView;
    protected SSEditText emailEditText;
    protected SSEditText mdpEditText;
    protected Button mdpOublieButton;
    protected Button connexionButton;
    protected Button inscriptionButton;

    public void setInscription(boolean inscription) {
        this.inscription = inscription;
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_compte_connexion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getModaleViewLayout(), container, false);
    }

    /**
     * Shown in the navigation bar like any tab screen; only the cart's login is a modale.
     */
    @Override
    public boolean isModale() {
        return false;
    }

    @Override
    public void construct(Bundle savedState) {
        super.construct(savedState);
        if (getView() == null) {
            return;
        }

        this.connexionTitleTextView = getView().findViewById(R.id.connexionTitleTextView);
        this.emailEditText = getView().findViewById(R.id.emailEditText);
        this.mdpEditText = getView().findViewById(R.id.mdpEditText);
        this.mdpOublieButton = getView().findViewById(R.id.mdpOublieButton);
        this.connexionButton = getView().findViewById(R.id.connexionButton);
        this.inscriptionButton = getView().findViewById(R.id.inscriptionButton);
        final Button ignorerButton = getView().findViewById(R.id.ignorerButton);
        final Button passerCommandeButton = getView().findViewById(R.id.passerCommandeButton);

        // A modale has no navigation bar, so its own button closes it.
        ignorerButton.setVisibility(isModale() ? View.VISIBLE : View.GONE);
        passerCommandeButton.setVisibility(View.GONE);

        this.connexionButton.setOnClickListener(v -> validerAction());
        this.inscriptionButton.setOnClickListener(v -> {
            this.inscription = !this.inscription;
            reloadDisplay();
        });

        reloadDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The opening's onResume hides both bars; a tab screen shows them again.
        if (!isModale()) {
            activity.showNavigationBar(true);
            activity.getNavigationBar().hideClose();
            activity.getNavigationBar().showMenu();
            activity.getNavigationBar().showBack(isChildren());
            activity.showFooter(true, true);
        }
    }

    private void reloadDisplay() {
        this.connexionTitleTextView.setText(getString(this.inscription ? R.string.creer_un_compte : R.string.se_connecter));
        this.connexionButton.setText(getString(this.inscription ? R.string.creer_mon_compte : R.string.se_connecter));
        this.inscriptionButton.setText(getString(this.inscription ? R.string.j_ai_deja_un_compte : R.string.creer_un_compte));
        this.mdpOublieButton.setVisibility(this.inscription ? View.GONE : View.VISIBLE);
    }

    private void validerAction() {
        if (this.inscription) {
            inscriptionAction();
        } else {
            connexionAction();
        }
    }

    /**
     * Back and the close button leave this screen instead of skipping to the menu as the opening
     * does.
     */
    @Override
    public void ignorerAction() {
        SSUtils.hideKeyboard(activity);
        activity.back(true);
    }

    /**
     * The email format and a password are checked here; the profile, the consents and the age are
     * checked by SSRgpdView, whose update creates the account of this session.
     */
    public void inscriptionAction() {
        SSUtils.hideKeyboard(activity);

        SSTracking.trackEvent(activity, "compte", "inscription", "Mail", "connexion/identification");

        String email = (emailEditText.getText() != null ? emailEditText.getText().toString().trim() : "");
        String mdp = (mdpEditText.getText() != null ? mdpEditText.getText().toString().trim() : "");

        if (!SSUtils.isValidEmail(email)) {
            activity.showAlertDialog(getString(R.string.action_impossible),
                    getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct),
                    getString(R.string.ok), null);
            return;
        }
        if (mdp.isEmpty()) {
            activity.showAlertDialog(getString(R.string.action_impossible),
                    getString(R.string.tous_les_champs_doivent_etre_renseignes),
                    getString(R.string.ok), null);
            return;
        }

        final JSONObject nouveauClient = new JSONObject();
        SSJSONUtils.setValue(nouveauClient, "email", email);
        SSJSONUtils.setValue(nouveauClient, "password", mdp);

        final SSRgpdView v = new SSRgpdView(activity, nouveauClient);
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        v.setLayoutParams(layoutParams);
        v.setMandatory(true);
        v.setOnRgpdViewListener((view, customer) -> {
            // Closing the popup hands back the unsent form, which has no id_customer yet.
            if (customer != null && SSJSONUtils.getStringValue(customer, "id_customer").length() > 0) {
                EventBus.getDefault().post(new SSBusMessage(3, customer));
                connexionTerminee(customer);
            }
        });
        activity.showPopupView(v);
    }

    /**
     * The customer is already posted on the bus, which brings BaseActivity to the account or the
     * orders; the cart, which may now carry the customer's prices and address, is fetched again.
     */
    @Override
    protected void connexionTerminee(JSONObject customer) {
        new PanierTask().startTask();
    }

    private class PanierTask extends SSAsyncTask {

        private JSONObject cart;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cart = SSWebServices.cart(activity);
            } catch (Exception e) {
                SSUtils.log("SSConnexionFragment", "Error PanierTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (cart != null) {
                EventBus.getDefault().post(new SSBusMessage(1, cart));
            }
        }
    }
}
