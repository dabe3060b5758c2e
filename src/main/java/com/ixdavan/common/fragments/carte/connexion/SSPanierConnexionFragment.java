package com.ixdavan.common.fragments.carte.connexion;

import com.ixdavan.common.fragments.carte.panier.SSPanierFragment;
import com.ixdavan.common.fragments.compte.connexion.SSConnexionFragment;

import org.json.JSONObject;

/**
 * Login or account creation over the cart (a modale, slid in from the bottom), also shown after a
 * change of account. Once logged in it closes; coming from the cart, the cart is shown again.
 */
public class SSPanierConnexionFragment extends SSConnexionFragment {

    private boolean fromCart = false;

    public void setFromCart(boolean fromCart) {
        this.fromCart = fromCart;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isModale() {
        return true;
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    protected void connexionTerminee(JSONObject customer) {
        super.connexionTerminee(customer);
        // Only while this screen is still on top: the popup of the RGPD check may end later.
        if (activity.historyFragment.isEmpty() || activity.historyFragment.get(activity.historyFragment.size() - 1) != this) {
            return;
        }
        activity.back(true);
        // The bus found this screen on top; the account or orders screen now on top shows the customer.
        activity.reloadCustomer(customer);
        if (this.fromCart && !activity.historyFragment.isEmpty()
                && !(activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof SSPanierFragment)) {
            activity.cartAction();
        }
    }
}
