package com.ixdavan.common.fragments.commande.connexion;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.fragments.compte.connexion.SSConnexionFragment;

/**
 * Login screen of the orders tab. Once the customer is posted on the bus, BaseActivity replaces
 * it with the orders (SSCommandesFragment).
 */
public class SSCommandeConnexionFragment extends SSConnexionFragment {

    @Override
    protected String getModaleTitle() {
        return activity.getString(R.string.commandes);
    }

    /**
     * A login made over the cart leaves this screen under it: closing the cart shows the orders.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SSGeolocation.shared().isConnected()) {
            activity.showCommandes();
        }
    }

    @Override
    public boolean isChildren() {
        return false;
    }
}
