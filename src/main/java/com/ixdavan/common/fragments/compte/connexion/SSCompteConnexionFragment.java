package com.ixdavan.common.fragments.compte.connexion;

import android.os.Bundle;

import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSGeolocation;

/**
 * Login screen of the account tab. Once the customer is posted on the bus, BaseActivity replaces
 * it with the account (SSCompteFragment). The forgotten password has its own screen.
 */
public class SSCompteConnexionFragment extends SSConnexionFragment {

    @Override
    protected String getModaleTitle() {
        return activity.getString(R.string.compte);
    }

    @Override
    public void construct(Bundle savedState) {
        super.construct(savedState);
        if (getView() == null) {
            return;
        }
        this.mdpOublieButton.setOnClickListener(v -> mdpOublieEcranAction());
    }

    /**
     * A login made over the cart leaves this screen under it: closing the cart shows the account.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (SSGeolocation.shared().isConnected()) {
            activity.showCompte();
        }
    }

    private void mdpOublieEcranAction() {
        final SSComptePasswordFragment comptePasswordFragment = new SSComptePasswordFragment();
        comptePasswordFragment.setEmail(this.emailEditText.getText() != null ? this.emailEditText.getText().toString().trim() : "");
        activity.addFragmentToBackStack(comptePasswordFragment, true);
    }

    @Override
    public boolean isChildren() {
        return false;
    }
}
