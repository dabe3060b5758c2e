/*
 * Shows the shops in a list and on a map, both drawn from one shared shops list. construct binds
 * the views, asks for the map asynchronously and starts a search with no words. Each edit of the
 * search field starts a new SSShopsSearchTask, which refills shops and then calls reloadShops.
 * reloadShops rebuilds the list rows and then the markers through reloadMap. reloadMap does
 * nothing until the map has arrived, so the map and the first search may finish in either order.
 * Tapping a row or a marker's info window opens that shop's detail through showShop.
 */
package com.ixdavan.common.fragments.shop;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSShopButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop finder (footer tab Shops): the shops on a map and in a list, nearest first when the
 * user's position is known, filtered by the words typed. A shop, on the map or in the list, opens
 * its detail.
 */
public class SSShopFragment extends SSFragmentParent {

    private EditText shopRechercheEditText;
    private LinearLayout shopShopsLayout;
    private TextView shopEmptyTextView;

    /**
     * Null until the getMapAsync callback runs; reloadMap checks it, so results that arrive
     * earlier only fill the list.
     */
    private GoogleMap googleMap;
    /**
     * Final, so each search task clears and refills the same list that reloadShops and reloadMap
     * read.
     */
    private final List<SSShop> shops = new ArrayList<>();
    /**
     * The search in flight, passed back to SSShopsSearchTask.search on the next edit so it can be
     * cancelled.
     */
    private SSShopsSearchTask shopsTask;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_shop;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.shops);
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a root view none of the views below can be found, so nothing is set up.
        if (getView() == null) return;

        shopRechercheEditText = getView().findViewById(R.id.shopRechercheEditText);
        shopShopsLayout = getView().findViewById(R.id.shopShopsLayout);
        shopEmptyTextView = getView().findViewById(R.id.shopEmptyTextView);

        SSSupportMapFragment supportMapFragment = (SSSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.shopMapFragment);
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(map -> {
                googleMap = map;
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                // A marker's tag is its shop.
                googleMap.setOnInfoWindowClickListener(marker -> {
                    if (marker.getTag() instanceof SSShop) {
                        showShop((SSShop) marker.getTag());
                    }
                });
                // Draws markers for shops already loaded, in case the first search finished before
                // the map was ready.
                reloadMap();
            });
        }

        shopRechercheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches again with the trimmed text, so "  sushi " and "sushi" give
                // the same search.
                loadShops(s.toString().trim());
            }
        });

        // The search with no words fills the list and map on first display.
        loadShops("");
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true);

        SSTracking.trackScreen(activity, "shops", "liste");
    }

    private void loadShops(String words) {
        // Keeps the returned task so the next call can cancel it; reloadShops runs only after that
        // task has copied its result into shops.
        shopsTask = SSShopsSearchTask.search(shopsTask, this, words, false, shops, this::reloadShops);
    }

    private void reloadShops() {
        // Rows are rebuilt from scratch for each result, so no row from an earlier search remains.
        shopShopsLayout.removeAllViews();
        for (SSShop shop : shops) {
            SSShopButton shopButton = new SSShopButton(activity);
            shopButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            shopButton.loadShop(shop, false);
            shopButton.setSelected(false);
            // The listener below reads the shop back from this tag rather than capturing the loop
            // variable.
            shopButton.setTag(shop);
            shopButton.setOnClickListener(v -> showShop((SSShop) v.getTag()));
            shopShopsLayout.addView(shopButton);
        }
        // The empty message shows only when the search returned no shop.
        shopEmptyTextView.setVisibility(shops.isEmpty() ? TextView.VISIBLE : TextView.GONE);
        reloadMap();
    }

    /**
     * One marker a shop; the camera frames them all (the nearest one alone when the position is
     * known, so the user sees his neighbourhood).
     */
    private void reloadMap() {
        // The map is not ready yet; the getMapAsync callback calls this again once it is.
        if (googleMap == null) return;

        // Removes the previous result's markers before the new ones are added.
        googleMap.clear();
        // With no shop there is nothing to frame, and LatLngBounds.Builder.build would throw with
        // no point included.
        if (shops.isEmpty()) return;

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (SSShop shop : shops) {
            LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(shop.getNom())
                    .snippet(shop.horaireText(activity).toString()));
            // The info window listener reads this tag to open the shop.
            if (marker != null) {
                marker.setTag(shop);
            }
            bounds.include(position);
        }

        // newLatLngBounds without a view size throws if the map has not been laid out yet; the
        // error is logged and the camera stays where it was.
        try {
            // Zooms to level 14 on the first shop when the position is known, that list being
            // nearest first, or when there is only one shop. With no position and three shops, the
            // camera fits all three with 40 dp padding instead.
            if (SSGeolocation.shared().getUserLocation() != null || shops.size() == 1) {
                SSShop nearest = shops.get(0);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(nearest.getLatitude(), nearest.getLongitude()), 14f));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), SSUtils.getValueInDP(activity, 40)));
            }
        } catch (Exception e) {
            SSUtils.log("SSShopFragment", "Error reloadMap : " + e.getMessage());
        }
    }

    private void showShop(SSShop shop) {
        // The keyboard may still be up from the search field, so it is closed before the detail
        // opens.
        SSUtils.hideKeyboard(activity);
        SSShopDetailFragment fragment = new SSShopDetailFragment();
        fragment.setShop(shop);
        activity.addFragmentToBackStack(fragment, true);
        SSTracking.trackEvent(activity, "shops", "detail", shop.getNom(), "shops");
    }
}
