/*
 * Builds the detail screen for the shop given to setShop, which must be set before construct.
 * construct fills in the name, the address and horaireText, sets up the call and route buttons and
 * a fixed map, then starts LoadDatasTask. Its doInBackground reads the week's hours, the services
 * and today's delivery and take-away slots from SSShopDAO, and onPostExecute builds the lists from
 * them. The call button goes through SSShopDetailFragmentPermissionsDispatcher, which runs
 * phoneAction; onRequestPermissionsResult passes permission results back to that dispatcher.
 */
package com.ixdavan.common.fragments.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.models.shop.SSPrestation;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * One shop: its place on the map, its address, its opening hours for the week (today in bold),
 * today's delivery and take-away hours, its services, and buttons to call it (CALL_PHONE asked
 * first) or get the way there.
 */
public class SSShopDetailFragment extends SSFragmentParent {

    /**
     * Set through setShop; without it construct builds nothing.
     */
    private SSShop shop;

    /**
     * Filled by onPostExecute, which is why these views are kept as fields rather than locals.
     */
    private LinearLayout shopDetailHorairesLayout;
    private TextView shopDetailLivraisonTextView;
    private TextView shopDetailEmporterTextView;
    private LinearLayout shopDetailPrestationsLayout;

    public void setShop(SSShop shop) {
        this.shop = shop;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_shop_detail;
    }

    @Override
    protected String getNavigationBarTitle() {
        // Falls back to the shops title when no shop was set.
        return shop != null ? shop.getNom() : activity.getString(R.string.shops);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no shop or no view, nothing is bound and LoadDatasTask is not started, since that
        // task reads shop.
        if (getView() == null || shop == null) return;

        TextView shopDetailNomTextView = getView().findViewById(R.id.shopDetailNomTextView);
        TextView shopDetailAdresseTextView = getView().findViewById(R.id.shopDetailAdresseTextView);
        TextView shopDetailHoraireTextView = getView().findViewById(R.id.shopDetailHoraireTextView);
        Button shopDetailAppelerButton = getView().findViewById(R.id.shopDetailAppelerButton);
        Button shopDetailItineraireButton = getView().findViewById(R.id.shopDetailItineraireButton);
        shopDetailHorairesLayout = getView().findViewById(R.id.shopDetailHorairesLayout);
        shopDetailLivraisonTextView = getView().findViewById(R.id.shopDetailLivraisonTextView);
        shopDetailEmporterTextView = getView().findViewById(R.id.shopDetailEmporterTextView);
        shopDetailPrestationsLayout = getView().findViewById(R.id.shopDetailPrestationsLayout);

        shopDetailNomTextView.setText(shop.getNom());
        shopDetailAdresseTextView.setText(shop.getAdresseCompleteWithCountry());
        shopDetailHoraireTextView.setText(shop.horaireText(activity));

        // Without a phone number there is nothing to call.
        shopDetailAppelerButton.setVisibility(shop.getTelephone().length() > 0 ? View.VISIBLE : View.GONE);
        // {{0}} in the label becomes the number as stored, spaces included.
        shopDetailAppelerButton.setText(activity.getString(R.string.appeler_x).replace("{{0}}", shop.getTelephone()));
        // The tap goes through the dispatcher, so CALL_PHONE is checked before phoneAction runs.
        shopDetailAppelerButton.setOnClickListener(v -> SSShopDetailFragmentPermissionsDispatcher.phoneActionWithPermissionCheck(SSShopDetailFragment.this));
        shopDetailItineraireButton.setOnClickListener(v -> itineraireAction());

        // The map is a child fragment in the layout; when it is absent, the screen shows no map.
        SSSupportMapFragment supportMapFragment = (SSSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.shopDetailMapFragment);
        if (supportMapFragment != null) {
            supportMapFragment.getMapAsync(googleMap -> {
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                // With scrolling turned off, the map stays centred on the shop marker.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                LatLng position = new LatLng(shop.getLatitude(), shop.getLongitude());
                googleMap.addMarker(new MarkerOptions().position(position).title(shop.getNom()));
                // Moved to zoom 15 at once, with no animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
            });
        }

        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true);

        if (shop != null) {
            // Tracked with the shop name; nothing is tracked when no shop was set.
            SSTracking.trackScreen(activity, "shops", "detail", shop.getNom());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can run phoneAction once the permission is
        // granted.
        SSShopDetailFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Calls the shop (run once CALL_PHONE is granted).
     */
    public void phoneAction() {
        // Checked again here because this public method is reached through the dispatcher, not
        // only through the button.
        if (shop == null || shop.getTelephone().length() == 0) return;

        Intent intent = new Intent(Intent.ACTION_CALL);
        // Spaces are stripped, so 01 23 45 67 89 becomes tel:0123456789. ACTION_CALL places the
        // call directly, which is why CALL_PHONE is needed.
        intent.setData(Uri.parse("tel:" + shop.getTelephone().replace(" ", "")));
        try {
            // When no app can place the call, the error is logged and nothing is tracked.
            startActivity(intent);
            SSTracking.trackEvent(activity, "shops", "appeler", shop.getNom(), "shops/detail");
        } catch (Exception e) {
            SSUtils.log("SSShopDetailFragment", "Error phoneAction : " + e.getMessage());
        }
    }

    private void itineraireAction() {
        // Example: latitude 48.5, longitude 2.3 and the name Shop A give
        // geo:48.5,2.3?q=48.5,2.3(Shop%20A). Encoding keeps spaces and symbols in the name from
        // breaking the URI.
        Uri uri = Uri.parse("geo:" + shop.getLatitude() + "," + shop.getLongitude()
                + "?q=" + shop.getLatitude() + "," + shop.getLongitude() + "(" + Uri.encode(shop.getNom()) + ")");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            SSUtils.log("SSShopDetailFragment", "Error itineraireAction : " + e.getMessage());
        }
    }

    /**
     * One row a day, Monday first (the stored day 0), with that day's hours.
     */
    private void reloadHoraires(List<SSHoraire> horaires) {
        shopDetailHorairesLayout.removeAllViews();
        // getWeekdays is indexed by the Calendar day constants 1 to 7, with index 0 unused.
        String[] jours = DateFormatSymbols.getInstance(SSFormatters.getLocale()).getWeekdays();
        // Compared with the row index below, so today's row is bold only when this number uses the
        // same Monday-first scale as the rows.
        int aujourdhui = SSFormatters.dayOfWeek();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // One row per stored entry, in list order; row i is taken as day i.
        for (int i = 0; i < horaires.size(); i++) {
            View row = inflater.inflate(R.layout.adapter_shop_horaire, shopDetailHorairesLayout, false);
            TextView jourTextView = row.findViewById(R.id.shopHoraireJourTextView);
            TextView horaireTextView = row.findViewById(R.id.shopHoraireHeuresTextView);
            // Monday = 0 maps to Calendar.MONDAY = 2, Sunday = 6 to Calendar.SUNDAY = 1.
            String jour = jours[(i + 1) % 7 + 1];
            // Capitalises the first letter in the app locale, for example lundi becomes Lundi.
            jourTextView.setText(jour.substring(0, 1).toUpperCase(SSFormatters.getLocale()) + jour.substring(1));
            horaireTextView.setText(horaires.get(i).getText(activity));
            // Both today's day name and its hours are shown in bold.
            if (i == aujourdhui) {
                jourTextView.setTypeface(Typeface.DEFAULT_BOLD);
                horaireTextView.setTypeface(Typeface.DEFAULT_BOLD);
            }
            shopDetailHorairesLayout.addView(row);
        }
    }

    private void reloadPrestations(List<SSPrestation> prestations) {
        shopDetailPrestationsLayout.removeAllViews();
        for (SSPrestation prestation : prestations) {
            TextView textView = new TextView(activity);
            textView.setText(prestation.getNom());
            // Primary services are shown in bold.
            textView.setTypeface(prestation.isPrimaire() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // Adds 4 dp above and below each service, converted to pixels.
            textView.setPadding(0, SSUtils.getValueInDP(activity, 4), 0, SSUtils.getValueInDP(activity, 4));
            shopDetailPrestationsLayout.addView(textView);
        }
        // The section is hidden when the shop has no services.
        shopDetailPrestationsLayout.setVisibility(prestations.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * A service's hours of today, or "closed" when it takes no orders today.
     */
    private String creneauText(SSHoraire creneau) {
        return creneau != null ? creneau.getText(activity) : activity.getString(R.string.ferme);
    }

    private class LoadDatasTask extends SSAsyncTask {
        /**
         * These empty defaults leave empty sections when a read fails.
         */
        private List<SSHoraire> horaires = new ArrayList<>();
        private List<SSPrestation> prestations = new ArrayList<>();
        /**
         * Null when no slot is found or the read fails; creneauText then shows the closed text.
         */
        private SSHoraire creneauLivraison;
        private SSHoraire creneauEmporter;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Today's number, used by both slot queries.
                int jour = SSFormatters.dayOfWeek();
                horaires = SSShopDAO.horaires(activity, shop.getIdShop());
                prestations = SSShopDAO.prestations(activity, shop.getIdShop());
                // The two calls differ only in the third flag: false here for delivery, true on
                // the next call for take-away.
                creneauLivraison = SSShopDAO.creneaux(activity, shop.getIdShop(), jour, false, false);
                creneauEmporter = SSShopDAO.creneaux(activity, shop.getIdShop(), jour, true, false);
            } catch (Exception e) {
                SSUtils.log("SSShopDetailFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This screen has no loader to hide; when the view is gone, nothing is updated.
            if (getView() == null) return;

            reloadHoraires(horaires);
            reloadPrestations(prestations);
            shopDetailLivraisonTextView.setText(creneauText(creneauLivraison));
            shopDetailEmporterTextView.setText(creneauText(creneauEmporter));
        }
    }
}
