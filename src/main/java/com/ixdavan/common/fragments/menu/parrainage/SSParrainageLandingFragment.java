/*
 * Builds the landing screen for a referred friend. Its single button is labelled with the carte
 * string when a user is connected and with creer_mon_compte otherwise. It opens either the map
 * screen or the account login screen, with the matching footer tab selected.
 */
package com.ixdavan.common.fragments.menu.parrainage;

import android.os.Bundle;
import android.widget.Button;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.SSCarteFragment;
import com.ixdavan.common.fragments.compte.connexion.SSCompteConnexionFragment;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSGeolocation;

/**
 * The page a referred friend lands on: the offer, and a button to create an account (or, once
 * connected, to order).
 */
public class SSParrainageLandingFragment extends SSFragmentParent {

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_parrainage_landing;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.parrainage);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        Button parrainageLandingButton = getView().findViewById(R.id.parrainageLandingButton);
        // Read once here for the label only. The click handler reads it again, so the screen it
        // opens follows the connection state at tap time.
        boolean connected = SSGeolocation.shared().isConnected();
        parrainageLandingButton.setText(activity.getString(connected ? R.string.carte : R.string.creer_mon_compte));
        parrainageLandingButton.setOnClickListener(v -> {
            if (SSGeolocation.shared().isConnected()) {
                // The footer tab is selected before the fragment is replaced, so the footer
                // matches the screen shown.
                activity.getNavigationFooterView().selectCarte();
                activity.setFragment(new SSCarteFragment());
            } else {
                activity.getNavigationFooterView().selectCompte();
                activity.setFragment(new SSCompteConnexionFragment());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        // The footer is hidden on this screen, while the referral screen shows it.
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "parrainage", "landing");
    }
}
