package com.ixdavan.common.fragments.compte.connexion;

import android.os.Bundle;
import android.view.View;

import com.ixdavan.common.R;

/**
 * Forgotten password of the account tab: the email gets a reset link (the opening's
 * mdpOublieAction). Facebook and Google stay offered, so a customer who signs in that way goes on
 * to the account like from the login screen.
 */
public class SSComptePasswordFragment extends SSCompteConnexionFragment {

    private String email = "";

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected String getModaleTitle() {
        return activity.getString(R.string.mot_de_passe_oublie);
    }

    @Override
    public void construct(Bundle savedState) {
        super.construct(savedState);
        if (getView() == null) {
            return;
        }
        this.connexionTitleTextView.setText(getString(R.string.mot_de_passe_oublie));
        this.mdpEditText.setVisibility(View.GONE);
        this.mdpOublieButton.setVisibility(View.GONE);
        this.inscriptionButton.setVisibility(View.GONE);
        this.connexionButton.setText(getString(R.string.reinitialiser_mon_mot_de_passe));
        this.connexionButton.setOnClickListener(v -> mdpOublieAction());
        this.emailEditText.setText(this.email);
    }

    @Override
    public boolean isChildren() {
        return true;
    }
}
