package com.ixdavan.common.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map shown inside the address screens (declared in fragment_edition_adresse). It is the Maps
 * SupportMapFragment itself; callers reach the map through getMapAsync.
 */
public class SSSupportMapFragment extends SupportMapFragment {

    public SSSupportMapFragment() {
        super();
    }
}
