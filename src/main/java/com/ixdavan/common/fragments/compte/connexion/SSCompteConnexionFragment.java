package com.ixdavan.common.fragments.compte.connexion;

import android.os.Bundle;

import com.ixdavan.common.R;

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
