package com.ixdavan.common.fragments.ouverture;

import com.ixdavan.common.R;

/**
 * Switch to another country once one is in use: the same list as the first-start picker, with the
 * current country checked. Choosing saves the new country's settings and restarts.
 */
public class SSPaysSwitchFragment extends SSCountriesFragment {

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.changer_de_pays);
    }
}
