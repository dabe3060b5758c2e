package com.ixdavan.common.fragments.commande.connexion;

import com.ixdavan.common.R;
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

    @Override
    public boolean isChildren() {
        return false;
    }
}
