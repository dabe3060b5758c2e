/*
 * Lets the user choose between delivery and pick-up, then an address or a shop, then a time, and
 * sends that choice to the cart. construct reads the current choice from the SSGeolocation
 * singleton to set the mode and time, then LoadDatasTask fills the address and shop lists and
 * preselects the current ones. Picking an address runs CheckAdresseTask, which either opens a
 * district screen or stores the delivering store in the address; slots are then built from that
 * store's hours in SSShopDAO. ValiderTask makes the choice current in SSGeolocation and puts the
 * previous one back if the cart call fails. The fields now and orderDate form the chosen time and
 * go back to "as soon as possible" whenever the mode or the store changes.
 */
package com.ixdavan.common.fragments.carte.livraison;

import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.carte.SSLivraisonAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSDistrictFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.fragments.shop.SSShopsSearchTask;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.carte.SSShopButton;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Choice between delivery and pick-up. Delivery takes an address (saved, from this session, found
 * by search, by GPS or typed by hand, then its district when its postcode has some); pick-up takes
 * a shop. Then a time slot, "as soon as possible" by default. Valider hands the choice to the
 * cart through SSGeolocation (deliveryoptions, store) and refreshes the out-of-stock list of the
 * store it gives.
 */
public class SSLivraisonFragment extends SSFragmentParent {

    // Slots are offered every 15 minutes, over the 7 days starting today.
    private static final int PAS_CRENEAU = 15;
    /**
     * Number of days that onClickHoraire tries, today included; days with no slot are skipped, so
     * fewer may be shown.
     */
    private static final int NB_JOURS = 7;

    /**
     * Read only in ValiderTask.onPostExecute, after a successful send.
     */
    private boolean cartToken = false;
    /**
     * Read only in construct, so it must be set before the view is built.
     */
    private SSProduit preorderProduit;
    /**
     * Set by disableLivraison or by a pick-up-only pre-order; onClickLivraison ignores taps while
     * it is set, and refreshMode greys the button.
     */
    private boolean livraisonDisabled = false;
    /**
     * Set only in construct, for a delivery-only pre-order; onClickShop then ignores taps.
     */
    private boolean emporterDisabled = false;

    // true = pick-up (vae), false = delivery
    private boolean vae = false;

    /**
     * The adapter holds this same list, so it is only changed in place (clear, addAll, add) and
     * then notified through markSelected.
     */
    private final List<JSONObject> adresses = new ArrayList<>();
    /**
     * Compared by reference with the listed objects, in markSelected and in
     * CheckAdresseTask.onPostExecute.
     */
    private JSONObject selectedAdresse;
    /**
     * Address handed back by the search, form or district screen. It is taken in onResume, once
     * that screen has gone back, so the next screen this one opens is not popped by its back.
     */
    private JSONObject pendingAdresse;

    /**
     * Filled by LoadDatasTask and also handed to SSShopsSearchTask, which refreshes it for the
     * typed words before calling buildShops.
     */
    private final List<SSShop> shops = new ArrayList<>();
    private SSShop selectedShop;
    /**
     * The previous search task is handed back on each new search, and the returned one is kept
     * here.
     */
    private SSShopsSearchTask shopsTask;

    // 1 = as soon as possible, 0 = later today, -1 = another day
    private int now = 1;
    /**
     * The chosen slot; it is null whenever now is 1, and refreshHoraire shows "as soon as
     * possible" if either holds.
     */
    private Date orderDate;

    /**
     * The views below are only set in construct, so the public methods check getView() before
     * touching them.
     */
    private TextView livraisonPreorderTextView;
    private Button livraisonLivraisonButton;
    private Button livraisonEmporterButton;
    private LinearLayout livraisonAdresseLayout;
    private LinearLayout livraisonShopLayout;
    private LinearLayout livraisonShopsLayout;
    private EditText livraisonShopEditText;
    private SSLivraisonAdapter livraisonAdapter;
    private Button livraisonHoraireButton;

    // *************************************************************************************************
    // PUBLIC
    // *************************************************************************************************

    /**
     * After a successful choice, the cart is opened (the cart bar was tapped with no address).
     */
    public void setCartToken(boolean cartToken) {
        this.cartToken = cartToken;
    }

    /**
     * Pre-order of a product only sold in one mode: that mode is the only one offered.
     */
    public void setPreorderProduit(SSProduit preorderProduit) {
        this.preorderProduit = preorderProduit;
    }

    /**
     * Delivery can no longer be chosen (click & collect).
     */
    public void disableLivraison() {
        // Before construct, only the flag is set; construct then forces pick-up from it.
        this.livraisonDisabled = true;
        // The buttons exist only once construct has run.
        if (getView() != null) {
            refreshMode();
        }
    }

    /**
     * Switches to pick-up and its shop list.
     */
    public void onClickShop() {
        // A delivery-only pre-order leaves the tap with no effect.
        if (emporterDisabled) {
            return;
        }
        if (!vae) {
            // Slots belong to a store and a mode, so a new mode starts again from "as soon as possible".
            now = 1;
            orderDate = null;
        }
        vae = true;
        // Public, so it may be called before the view exists; the mode is still stored for
        // construct.
        if (getView() != null) {
            refreshMode();
            refreshHoraire();
        }
    }

    /**
     * Opens the choice of the order time: a day, then a slot of that day in the store's hours.
     */
    public void onClickHoraire() {
        if (getView() == null) {
            return;
        }
        // The shop id in pick-up mode, or the id_store that CheckAdresseTask wrote into the
        // address in delivery mode; 0 means nothing usable was chosen yet.
        final int idStore = idStoreCourant();
        if (idStore <= 0) {
            activity.showAlertDialog(getString(R.string.livraison_horaire_impossible),
                    getString(vae ? R.string.livraison_choisissez_un_shop : R.string.livraison_choisissez_une_adresse),
                    getString(R.string.ok), null);
            return;
        }

        // jours and creneauxJours are parallel lists: index i of one matches index i of the other
        // and the item tapped in the day dialog.
        final List<Date> jours = new ArrayList<>();
        final List<List<Date>> creneauxJours = new ArrayList<>();
        // Computed once for today only; other days never get the "as soon as possible" entry.
        final boolean immediat = creneauImmediat(idStore);

        // Midnight of today; slot times are added to it in minutes, and each loop turn moves it on
        // by one day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < NB_JOURS; i++) {
            Date jour = calendar.getTime();
            // i == 0 marks today, so slots already past are dropped.
            List<Date> creneaux = creneaux(idStore, jour, i == 0);
            // Today stays even without slots while immediate orders are open, so "as soon as
            // possible" can be picked; any other day without slots is left out, so the day list
            // can skip a day.
            if (creneaux.size() > 0 || (i == 0 && immediat)) {
                jours.add(jour);
                creneauxJours.add(creneaux);
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // No day of the week has a slot and there is no immediate ordering.
        if (jours.isEmpty()) {
            activity.showAlertDialog(getString(R.string.livraison_horaire_impossible), getString(R.string.livraison_aucun_creneau), getString(R.string.ok), null);
            return;
        }

        CharSequence[] joursItems = new CharSequence[jours.size()];
        for (int i = 0; i < jours.size(); i++) {
            // Labels use the day format, the same one refreshHoraire uses for the chosen date.
            joursItems[i] = SSFormatters.string(activity, jours.get(i), SSFormattersTemplate.EddMMM);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.livraison_choisissez_un_jour));
        builder.setItems(joursItems, (dialog, item) -> {
            // Today is the first day offered when it has a slot, so only index 0 can be today.
            boolean aujourdhui = isSameDay(jours.get(item), new Date());
            // The ASAP entry is offered only when the tapped day is today and immediate orders are
            // open right now.
            choisirCreneau(creneauxJours.get(item), aujourdhui, aujourdhui && immediat);
        });
        builder.create().show();
    }

    // *************************************************************************************************
    // FRAGMENTPARENT
    // *************************************************************************************************

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_livraison;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.livraison_titre);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Nothing to wire without a view.
        if (getView() == null) {
            return;
        }
        View view = getView();

        livraisonPreorderTextView = view.findViewById(R.id.livraisonPreorderTextView);
        livraisonLivraisonButton = view.findViewById(R.id.livraisonLivraisonButton);
        livraisonLivraisonButton.setOnClickListener(v -> onClickLivraison());
        livraisonEmporterButton = view.findViewById(R.id.livraisonEmporterButton);
        livraisonEmporterButton.setOnClickListener(v -> onClickShop());

        livraisonAdresseLayout = view.findViewById(R.id.livraisonAdresseLayout);
        Button livraisonRechercheButton = view.findViewById(R.id.livraisonRechercheButton);
        livraisonRechercheButton.setOnClickListener(v -> rechercheAction());
        Button livraisonPositionButton = view.findViewById(R.id.livraisonPositionButton);
        livraisonPositionButton.setOnClickListener(v -> positionAction());
        ListView livraisonAdressesListView = view.findViewById(R.id.livraisonAdressesListView);
        // The adapter shares the adresses list, so a tapped row position indexes it directly.
        livraisonAdapter = new SSLivraisonAdapter(activity, adresses);
        livraisonAdressesListView.setAdapter(livraisonAdapter);
        livraisonAdressesListView.setOnItemClickListener((parent, v, position, id) -> selectAdresse(adresses.get(position)));

        livraisonShopLayout = view.findViewById(R.id.livraisonShopLayout);
        livraisonShopsLayout = view.findViewById(R.id.livraisonShopsLayout);
        livraisonShopEditText = view.findViewById(R.id.livraisonShopEditText);
        // Every text change starts a new shop search on the trimmed text.
        livraisonShopEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                loadShops(editable.toString().trim());
            }
        });

        livraisonHoraireButton = view.findViewById(R.id.livraisonHoraireButton);
        livraisonHoraireButton.setOnClickListener(v -> onClickHoraire());
        Button livraisonValiderButton = view.findViewById(R.id.livraisonValiderButton);
        livraisonValiderButton.setOnClickListener(v -> validerAction());

        // A pre-ordered product sold in one mode only leaves just that mode.
        if (preorderProduit != null) {
            livraisonPreorderTextView.setVisibility(View.VISIBLE);
            livraisonPreorderTextView.setText(getString(R.string.precommander) + " : " + preorderProduit.getNom());
            // These flags are read just below to force the one allowed mode.
            if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VAEONLY) {
                livraisonDisabled = true;
            } else if (preorderProduit.getPreorderType() == SSProduit.SSPreorderType.VADONLY) {
                emporterDisabled = true;
            }
        } else {
            livraisonPreorderTextView.setVisibility(View.GONE);
        }

        // The current choice is the starting point: its mode and its time.
        JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();
        // Pick-up is restored only when a current address exists and the cart was prepared in
        // pick-up mode; every other case starts in delivery.
        vae = currentAdresse != null && SSGeolocation.shared().isCartPrepared() && SSGeolocation.shared().isVae();
        // A mode disabled by a pre-order overrides the mode restored above.
        if (livraisonDisabled) {
            vae = true;
        } else if (emporterDisabled) {
            vae = false;
        }
        if (currentAdresse != null) {
            // Only "0" and "-1" restore a chosen time; any other value, empty included, keeps "as
            // soon as possible" with no date.
            String nowString = SSJSONUtils.getStringValue(currentAdresse, "now");
            if (nowString.contentEquals("0") || nowString.contentEquals("-1")) {
                now = Integer.parseInt(nowString);
                // The date comes from SSGeolocation, not from the address, and is shown by
                // refreshHoraire below.
                orderDate = SSGeolocation.shared().currentDate(activity);
            }
        }

        // The mode and time are shown before the lists load, so the user sees the restored choice
        // at once.
        refreshMode();
        refreshHoraire();

        // The loader is hidden in LoadDatasTask.onPostExecute.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opened over the carte screens, which hide the navigation bar.
        activity.showNavigationBar(true);
        activity.showFooter(false);
        activity.showCart(false);
        SSTracking.trackScreen(activity, "livraison", "choix livraison emporter", true);

        // Cleared before use so a later resume does not select the same address again.
        if (pendingAdresse != null && getView() != null) {
            JSONObject adresse = pendingAdresse;
            pendingAdresse = null;
            // An address back from the district screen is the listed object itself, so it is not
            // added twice; a new one from search or form goes to the top.
            if (!adresses.contains(adresse)) {
                adresses.add(0, adresse);
            }
            // Checked again; after a district choice id_district is set, so the check goes on to
            // the store lookup.
            selectAdresse(adresse);
        }
    }

    // *************************************************************************************************
    // ACTIONS
    // *************************************************************************************************

    private void onClickLivraison() {
        // A pick-up-only pre-order leaves the tap with no effect.
        if (livraisonDisabled) {
            return;
        }
        if (vae) {
            // Slots belong to a store and a mode, so a new mode starts again from "as soon as possible".
            now = 1;
            orderDate = null;
        }
        vae = false;
        // Private and only reached from its button, so the view exists here.
        refreshMode();
        refreshHoraire();
    }

    /**
     * Address search: the hand-typed form when the configuration asks for manual addresses, the
     * Google search otherwise.
     */
    private void rechercheAction() {
        SSUtils.hideKeyboard(activity);
        // The configuration value decides which screen opens, and it is also sent as the tracking
        // label.
        String mode = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
        if (mode.contentEquals("manual")) {
            SSAdresseFormulaireFragment fragment = new SSAdresseFormulaireFragment();
            fragment.setManualMode(true);
            // The listener only keeps the address; onResume selects it once this screen is back on
            // top.
            fragment.setOnAdresseFormulaireFragmentForLivraisonListener((fragment1, adresse) -> pendingAdresse = adresse);
            activity.addFragmentToBackStack(fragment, true, true);
        } else {
            SSRechercheFragment fragment = new SSRechercheFragment();
            fragment.setOnRechercheFragmentForLivraisonListener((fragment1, adresse) -> pendingAdresse = adresse);
            activity.addFragmentToBackStack(fragment, true, true);
        }
        SSTracking.trackEvent(activity, "adresse de livraison", "recherche", mode, "livraison");
    }

    /**
     * The address at the user's position becomes a session address and is selected. Without a
     * position, location permission is asked (its grant starts locating), or locating is started.
     */
    private void positionAction() {
        // With no known position, the address cannot be found yet.
        Location location = SSGeolocation.shared().getUserLocation();
        if (location == null) {
            // When manageLocationPermission(0) returns true, locating is started and the user is
            // asked to try again; otherwise nothing more is shown here.
            if (activity.manageLocationPermission(0)) {
                activity.initLocation();
                activity.showAlertDialog(getString(R.string.livraison_position_indisponible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
            }
            return;
        }

        // The loader is hidden in the callback on every path.
        activity.showLoader(true);
        SSGeolocation.shared().adresseWithCoordinate(activity, location, (geolocation, adresse) -> {
            activity.showLoader(false);
            // The screen may have closed while the address was being looked up.
            if (getView() == null) {
                return;
            }
            if (adresse == null) {
                activity.showAlertDialog(getString(R.string.livraison_position_indisponible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                return;
            }
            // The session id lets isSameAdresse match this address later, and the session list
            // lets the next LoadDatasTask keep it.
            SSJSONUtils.setValue(adresse, "id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));
            SSGeolocation.shared().getSessionAdresses().add(adresse);
            adresses.add(0, adresse);
            selectAdresse(adresse);
        });
    }

    /**
     * The new selection is shown before the check; CheckAdresseTask clears it again if the address
     * is refused.
     */
    private void selectAdresse(JSONObject adresse) {
        selectedAdresse = adresse;
        markSelected();

        activity.showLoader(true);
        CheckAdresseTask task = new CheckAdresseTask();
        task.setAdresse(adresse);
        task.startTask();
    }

    private void selectShop(SSShop shop) {
        // The first choice, with no shop yet, also resets the time.
        if (selectedShop == null || selectedShop.getIdShop() != shop.getIdShop()) {
            // Slots belong to a store, so a new store starts again from "as soon as possible".
            now = 1;
            orderDate = null;
        }
        selectedShop = shop;
        SSUtils.hideKeyboard(activity);
        // Rebuilt so the new selection is highlighted.
        buildShops();
        refreshHoraire();
    }

    private void validerAction() {
        // Each mode needs its own choice: a shop for pick-up, an address for delivery.
        if ((vae && selectedShop == null) || (!vae && selectedAdresse == null)) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible),
                    getString(vae ? R.string.livraison_choisissez_un_shop : R.string.livraison_choisissez_une_adresse),
                    getString(R.string.ok), null);
            return;
        }
        // An address whose store is not known yet is checked again first.
        if (!vae && idStoreCourant() <= 0) {
            // The check runs instead of the send; the user then taps Valider again once a store is
            // known.
            selectAdresse(selectedAdresse);
            return;
        }
        // The loader is hidden in ValiderTask.onPostExecute.
        activity.showLoader(true);
        new ValiderTask().startTask();
    }

    /**
     * Slot list of one day. The first entry of today is "as soon as possible" when the store takes
     * immediate orders now.
     */
    private void choisirCreneau(final List<Date> creneaux, final boolean aujourdhui, final boolean immediat) {
        // Shifts slot indexes by one when the ASAP entry takes the first row. Example: with ASAP
        // and slots 12:00 and 12:15, items are ASAP, 12:00, 12:15, and tapping item 2 takes
        // creneaux.get(1), which is 12:15.
        final int decalage = immediat ? 1 : 0;
        CharSequence[] items = new CharSequence[creneaux.size() + decalage];
        if (immediat) {
            items[0] = getString(R.string.livraison_des_que_possible);
        }
        for (int i = 0; i < creneaux.size(); i++) {
            items[i + decalage] = SSFormatters.string(activity, creneaux.get(i), SSFormattersTemplate.HH_mm);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.livraison_choisissez_un_horaire));
        builder.setItems(items, (dialog, item) -> {
            if (item < decalage) {
                now = 1;
                orderDate = null;
            } else {
                // Today's slot is stored as 0 and any later day as -1, the values construct reads
                // back from the current address.
                now = aujourdhui ? 0 : -1;
                orderDate = creneaux.get(item - decalage);
            }
            refreshHoraire();
        });
        builder.create().show();
    }

    // *************************************************************************************************
    // UI
    // *************************************************************************************************

    private void refreshMode() {
        // A disabled mode stays visible but greyed to 0.4 alpha.
        livraisonLivraisonButton.setEnabled(!livraisonDisabled);
        livraisonLivraisonButton.setAlpha(livraisonDisabled ? 0.4f : 1f);
        livraisonEmporterButton.setEnabled(!emporterDisabled);
        livraisonEmporterButton.setAlpha(emporterDisabled ? 0.4f : 1f);

        // Exactly one of the two buttons is styled as selected, following vae.
        styleMode(livraisonLivraisonButton, !vae);
        styleMode(livraisonEmporterButton, vae);

        // Only the block for the current mode is shown.
        livraisonAdresseLayout.setVisibility(vae ? View.GONE : View.VISIBLE);
        livraisonShopLayout.setVisibility(vae ? View.VISIBLE : View.GONE);
    }

    private void styleMode(Button button, boolean selected) {
        button.setBackgroundColor(ContextCompat.getColor(activity, selected ? R.color.ss_color_dark : R.color.ss_light_gray));
        button.setTextColor(ContextCompat.getColor(activity, selected ? R.color.ss_color_light : R.color.ss_color_dark));
    }

    private void refreshHoraire() {
        // Either part alone is enough to show "as soon as possible".
        if (now == 1 || orderDate == null) {
            livraisonHoraireButton.setText(getString(R.string.livraison_des_que_possible));
        } else {
            // The date and the time of orderDate, joined by a space.
            livraisonHoraireButton.setText(SSFormatters.string(activity, orderDate, SSFormattersTemplate.EddMMM)
                    + " " + SSFormatters.string(activity, orderDate, SSFormattersTemplate.HH_mm));
        }
    }

    /**
     * The selection is a "selected" key stored inside each address for the adapter to read; it is
     * matched by reference and removed again before an address is sent.
     */
    private void markSelected() {
        for (JSONObject adresse : adresses) {
            SSJSONUtils.setValue(adresse, "selected", adresse == selectedAdresse);
        }
        livraisonAdapter.notifyDataSetChanged();
    }

    private void buildShops() {
        // All buttons are rebuilt each time, and each one carries its shop as its tag for the
        // click.
        livraisonShopsLayout.removeAllViews();
        for (SSShop shop : shops) {
            SSShopButton shopButton = new SSShopButton(activity);
            shopButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            shopButton.loadShop(shop, false);
            // Matched by id, because a new search or load brings new shop objects.
            shopButton.setSelected(selectedShop != null && selectedShop.getIdShop() == shop.getIdShop());
            shopButton.setTag(shop);
            shopButton.setOnClickListener(v -> selectShop((SSShop) v.getTag()));
            livraisonShopsLayout.addView(shopButton);
        }
    }

    // *************************************************************************************************
    // DATAS
    // *************************************************************************************************

    private int idStoreCourant() {
        // Callers treat any value of 0 or less as no store.
        if (vae) {
            return selectedShop != null ? selectedShop.getIdShop() : 0;
        }
        return selectedAdresse != null ? SSJSONUtils.getIntValue(selectedAdresse, "id_store") : 0;
    }

    /**
     * Two addresses are the same when they share an account id, a session id or a description.
     */
    private static boolean isSameAdresse(JSONObject adresse1, JSONObject adresse2) {
        // Checked in order: account id, then session id, then description. An empty value never
        // matches, so two addresses with no ids match only on an equal, non-empty description.
        String id1 = SSJSONUtils.getStringValue(adresse1, "id_address");
        if (id1.length() > 0 && id1.contentEquals(SSJSONUtils.getStringValue(adresse2, "id_address"))) {
            return true;
        }
        String session1 = SSJSONUtils.getStringValue(adresse1, "id_address_session");
        if (session1.length() > 0 && session1.contentEquals(SSJSONUtils.getStringValue(adresse2, "id_address_session"))) {
            return true;
        }
        String description1 = SSJSONUtils.getStringValue(adresse1, "description");
        return description1.length() > 0 && description1.contentEquals(SSJSONUtils.getStringValue(adresse2, "description"));
    }

    /**
     * Same year and same day of the year, in the default time zone.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Slots of one day, from the store's hours for the current mode (HHMM ranges, both ends
     * included). Today's slots already past are left out.
     */
    private List<Date> creneaux(int idStore, Date jour, boolean aujourdhui) {
        List<Date> creneaux = new ArrayList<>();
        // The last argument is false here and true in creneauImmediat; a null result gives no slot
        // that day.
        SSHoraire horaire = SSShopDAO.creneaux(activity, idStore, SSFormatters.dayOfWeek(jour), vae, false);
        if (horaire == null) {
            return creneaux;
        }
        Date maintenant = new Date();
        // Morning slots come first, then the afternoon ones, each range only when that half-day is
        // open.
        if (!horaire.isClosedAm()) {
            ajouterCreneaux(creneaux, jour, horaire.getTimeOpeningAm(), horaire.getTimeClosingAm(), aujourdhui ? maintenant : null);
        }
        if (!horaire.isClosedPm()) {
            ajouterCreneaux(creneaux, jour, horaire.getTimeOpeningPm(), horaire.getTimeClosingPm(), aujourdhui ? maintenant : null);
        }
        return creneaux;
    }

    private static void ajouterCreneaux(List<Date> creneaux, Date jour, int debut, int fin, Date apres) {
        // HHMM to minutes after midnight: 1130 gives 11 * 60 + 30 = 690.
        int debutMinutes = (debut / 100) * 60 + debut % 100;
        int finMinutes = (fin / 100) * 60 + fin % 100;
        // The end is included. Example: 1130 to 1200 gives 690, 705, 720, shown as 11:30, 11:45
        // and 12:00.
        for (int minutes = debutMinutes; minutes <= finMinutes; minutes += PAS_CRENEAU) {
            // Minutes are added to the day's midnight; the long factor avoids an int overflow.
            Date creneau = new Date(jour.getTime() + minutes * 60000L);
            // Only strictly later slots are kept: at exactly 11:45, the 11:45 slot is dropped.
            if (apres == null || creneau.after(apres)) {
                creneaux.add(creneau);
            }
        }
    }

    /**
     * True when the store's immediate-order hours of today hold the current time.
     */
    private boolean creneauImmediat(int idStore) {
        // Today's weekday, with the immediate-order flag set to true.
        SSHoraire horaire = SSShopDAO.creneaux(activity, idStore, SSFormatters.dayOfWeek(), vae, true);
        if (horaire == null) {
            return false;
        }
        // The current time as an HHMM number: 14:05 gives 1405, which can be compared with the
        // HHMM bounds directly.
        int heure = Integer.parseInt(SSFormatters.string(activity, new Date(), SSFormattersTemplate.HHmm));
        // Each bound is included and a closed half-day is ignored; either half-day is enough.
        return (!horaire.isClosedAm() && heure >= horaire.getTimeOpeningAm() && heure <= horaire.getTimeClosingAm())
                || (!horaire.isClosedPm() && heure >= horaire.getTimeOpeningPm() && heure <= horaire.getTimeClosingPm());
    }

    // *************************************************************************************************
    // TASKS
    // *************************************************************************************************

    /**
     * Saved addresses of a connected customer, and the shops open to web pick-up orders (nearest
     * first when the position is known).
     */
    private class LoadDatasTask extends SSAsyncTask {
        private JSONArray adressesJSONArray;
        private List<SSShop> shopsResult;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Saved addresses are fetched only for a connected customer; otherwise the field
                // stays null.
                if (SSGeolocation.shared().isConnected()) {
                    adressesJSONArray = SSWebServices.address(activity);
                }
                shopsResult = SSShopDAO.shops(activity, SSGeolocation.shared().getUserLocation(), "", true);
            } catch (Exception e) {
                SSUtils.log("SSLivraisonFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loader is hidden before the view check, so it never stays shown.
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            JSONObject currentAdresse = SSGeolocation.shared().getCurrentAdresse();

            // Addresses: the account's (deleted ones left out), then this session's.
            List<JSONObject> nouvellesAdresses = new ArrayList<>();
            if (adressesJSONArray != null) {
                for (int i = 0; i < adressesJSONArray.length(); i++) {
                    JSONObject adresse = SSJSONUtils.getJSONObject(adressesJSONArray, i);
                    // Entries that are not objects, and deleted ones, are left out.
                    if (adresse != null && SSJSONUtils.getIntValue(adresse, "deleted") == 0) {
                        nouvellesAdresses.add(adresse);
                    }
                }
            }
            // Session addresses come after the account ones and are skipped when already listed.
            for (JSONObject adresse : SSGeolocation.shared().getSessionAdresses()) {
                if (!nouvellesAdresses.contains(adresse)) {
                    nouvellesAdresses.add(adresse);
                }
            }
            // An address picked while loading stays in the list.
            if (selectedAdresse != null && !nouvellesAdresses.contains(selectedAdresse)) {
                nouvellesAdresses.add(0, selectedAdresse);
            }
            // Refilled in place because the adapter holds this list.
            adresses.clear();
            adresses.addAll(nouvellesAdresses);

            // The current delivery address is preselected with the store it was given.
            if (selectedAdresse == null && currentAdresse != null && !vae) {
                for (JSONObject adresse : adresses) {
                    if (isSameAdresse(currentAdresse, adresse)) {
                        selectedAdresse = adresse;
                        // The stored store id lets slots and Valider work without a new check.
                        SSJSONUtils.setValue(adresse, "id_store", SSJSONUtils.getStringValue(currentAdresse, "id_store"));
                        break;
                    }
                }
            }
            markSelected();

            // Shops: the current pick-up shop is preselected.
            shops.clear();
            if (shopsResult != null) {
                shops.addAll(shopsResult);
            }
            // Preselected only when the cart was prepared in pick-up mode and the shop is in the
            // loaded list.
            if (selectedShop == null && currentAdresse != null && SSGeolocation.shared().isCartPrepared() && SSGeolocation.shared().isVae()) {
                int idStore = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                for (SSShop shop : shops) {
                    if (shop.getIdShop() == idStore) {
                        selectedShop = shop;
                        break;
                    }
                }
            }
            // Shops and time are shown again with the loaded data.
            buildShops();
            refreshHoraire();
        }
    }

    private void loadShops(String words) {
        // The previous task is handed in, and buildShops is called once the shops list is
        // refreshed.
        shopsTask = SSShopsSearchTask.search(shopsTask, this, words, true, shops, this::buildShops);
    }

    /**
     * Checks a delivery address: coordinates, then its district when its postcode has districts,
     * then the store that delivers it (deliveryoptions).
     */
    private class CheckAdresseTask extends SSAsyncTask {
        /**
         * The address being checked, which is the listed object itself, so its updates show in the
         * list.
         */
        private JSONObject adresse;
        /**
         * Non-null only when a district must be chosen first; onPostExecute then opens the
         * district screen.
         */
        private JSONArray districts;
        private String error = "";
        /**
         * Set when the refused postcode is unknown to the local base.
         */
        private boolean zoneInconnue = false;
        /**
         * Kept to tell in onPostExecute whether the check changed the store.
         */
        private int previousIdStore;

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                previousIdStore = SSJSONUtils.getIntValue(adresse, "id_store");

                // Coordinates
                double lat = SSJSONUtils.getDoubleValue(adresse, "lat");
                double lng = SSJSONUtils.getDoubleValue(adresse, "lng");
                // A zero in either coordinate counts as missing; the geocoded values are kept only
                // when both are non-zero.
                if (lat == 0.0 || lng == 0.0) {
                    JSONObject complete = SSGeolocation.shared().adresseWithAdresseBackground(activity, adresse);
                    lat = SSJSONUtils.getDoubleValue(complete, "lat");
                    lng = SSJSONUtils.getDoubleValue(complete, "lng");
                    if (lat != 0.0 && lng != 0.0) {
                        SSJSONUtils.setValue(adresse, "lat", lat);
                        SSJSONUtils.setValue(adresse, "lng", lng);
                    }
                }

                // District
                String postcode = SSJSONUtils.getStringValue(adresse, "postcode");
                // A district is asked for only when the address has a postcode and no district
                // yet.
                if (postcode.length() > 0 && SSJSONUtils.getStringValue(adresse, "id_district").length() == 0) {
                    JSONArray postcodeDistricts = SSShopDAO.districts(activity, postcode);
                    if (postcodeDistricts.length() > 0) {
                        districts = postcodeDistricts;
                        // The store lookup is skipped here; after the district choice, onResume
                        // selects the address again and the check reaches it.
                        return super.doInBackground(params);
                    }
                }

                // Store delivering the address
                JSONObject options = new JSONObject(adresse.toString());
                options.remove("selected");
                Date date = new Date();
                // The store is always looked up for an immediate delivery at the current moment,
                // whatever slot is chosen.
                SSJSONUtils.setValue(options, "now", "1");
                SSJSONUtils.setValue(options, "order_date", SSFormatters.string(activity, date, SSFormattersTemplate.yyyyMMdd));
                SSJSONUtils.setValue(options, "order_time", SSFormatters.string(activity, date, SSFormattersTemplate.HHmmss));
                SSJSONUtils.setValue(options, "vae", "0");
                String idAddress = SSJSONUtils.getStringValue(adresse, "id_address");
                // An address not saved on the account is sent as "new".
                SSJSONUtils.setValue(options, "id_address_delivery", idAddress.length() > 0 ? idAddress : "new");
                if (lat != 0.0 && lng != 0.0) {
                    SSJSONUtils.setValue(options, "latitude", String.valueOf(lat));
                    SSJSONUtils.setValue(options, "longitude", String.valueOf(lng));
                }
                // As SSGeolocation does: no geo validation in manual mode or without coordinates.
                String addressAutoCompleteMode = SSSetupDAO.configuration(activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
                if (addressAutoCompleteMode.contentEquals("manual") || lat == 0.0 || lng == 0.0) {
                    SSJSONUtils.setValue(options, "ignore_geo_validation", "1");
                }

                JSONObject deliveryoptions = SSWebServices.deliveryoptions(activity, options, true);
                // No response gives the retry message.
                if (deliveryoptions == null) {
                    error = activity.getString(R.string.veuillez_reessayer_ulterieurement);
                } else {
                    error = SSJSONUtils.getStringValue(deliveryoptions, "error");
                    // Success needs an empty error and a positive store id; the store, postcode
                    // and district are then written into the listed address.
                    if (error.isEmpty() && SSJSONUtils.getIntValue(deliveryoptions, "id_store") > 0) {
                        SSJSONUtils.setValue(adresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                        SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                        SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                    } else {
                        // An error without a message still shows the not-delivered text.
                        if (error.isEmpty()) {
                            error = activity.getString(R.string.livraison_adresse_non_livree);
                        }
                        // A postcode the base does not know at all is a zone not delivered yet.
                        zoneInconnue = postcode.length() > 0 && SSShopDAO.postcode(activity, postcode) == null && SSShopDAO.districts(activity, postcode).length() == 0;
                    }
                }
            } catch (Exception e) {
                SSUtils.log("SSLivraisonFragment", "Error CheckAdresseTask : " + e.getMessage());
                // Any exception gives a message, so onPostExecute shows an alert.
                error = activity.getString(R.string.veuillez_reessayer_ulterieurement);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            // The district choice comes before any error or store handling; the listener only
            // keeps the address, and onResume checks it again.
            if (districts != null) {
                SSDistrictFragment fragment = new SSDistrictFragment();
                fragment.setDistricts(districts);
                fragment.setOnDistrictFragmentListener(district -> {
                    SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(district, "id_district"));
                    SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(district, "id_postcode"));
                    pendingAdresse = adresse;
                });
                activity.addFragmentToBackStack(fragment, true);
                return;
            }

            if (error.length() > 0) {
                // The selection is cleared only when it is still this address; the user may have
                // picked another one during the check.
                if (selectedAdresse == adresse) {
                    selectedAdresse = null;
                    markSelected();
                }
                if (zoneInconnue) {
                    // An unknown zone opens a form for that postcode instead of an alert.
                    SSZoneFormulaireFragment fragment = new SSZoneFormulaireFragment();
                    fragment.setCodePostal(SSJSONUtils.getStringValue(adresse, "postcode"));
                    activity.addFragmentToBackStack(fragment, true, true);
                } else {
                    activity.showAlertDialog(getString(R.string.action_impossible), error, getString(R.string.ok), null);
                }
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), error, "livraison");
                return;
            }

            if (SSJSONUtils.getIntValue(adresse, "id_store") != previousIdStore) {
                // Slots belong to a store, so a new store starts again from "as soon as possible".
                now = 1;
                orderDate = null;
            }
            // Shown again even when the store is the same.
            refreshHoraire();
        }
    }

    /**
     * Sends the choice to the cart. On error the previous current address is put back.
     */
    private class ValiderTask extends SSAsyncTask {
        /**
         * Null means success; an empty object stands for an exception, and onPostExecute then
         * shows the generic message.
         */
        private JSONObject error;

        @Override
        protected Void doInBackground(Void... params) {
            // Kept so the current address can be put back if the cart call fails.
            JSONObject previousAdresse = SSGeolocation.shared().getCurrentAdresse();
            try {
                JSONObject adresse;
                if (vae) {
                    // Pick-up sends an empty address; the shop id is passed separately below.
                    adresse = new JSONObject();
                } else {
                    // A copy, so the listed address keeps its selection key and store id.
                    adresse = new JSONObject(selectedAdresse.toString());
                    adresse.remove("selected");
                    // The store is the one deliveryoptions gives: a kept id_store would hide the
                    // change, and the shop's products would not be saved.
                    adresse.remove("id_store");
                }
                // Made current before the cart call, and put back to previousAdresse below when it
                // fails.
                SSGeolocation.shared().setCurrentAdresse(adresse);
                // The chosen time is sent as it is, not the one of the previous address.
                error = SSGeolocation.shared().cartSetBackground(activity, now, orderDate, vae, vae ? selectedShop.getIdShop() : 0, true);

                if (error == null) {
                    // Out-of-stock products of the store now serving the cart.
                    String id_store = SSJSONUtils.getStringValue(SSGeolocation.shared().getCurrentAdresse(), "id_store");
                    if (id_store.length() > 0) {
                        JSONObject stockout = SSWebServices.stockoutproduct(activity, id_store);
                        JSONArray products = SSJSONUtils.getJSONArray(stockout, "products");
                        // The list is cleared only when a products array came back; otherwise the
                        // previous list stays.
                        if (products != null) {
                            SSGeolocation.shared().getUnavailableProducts().clear();
                            for (int i = 0; i < products.length(); i++) {
                                try {
                                    // Each entry is parsed on its own, so one bad entry is logged
                                    // and skipped without stopping the rest.
                                    SSGeolocation.shared().getUnavailableProducts().add(Integer.parseInt(products.getString(i)));
                                } catch (Exception e) {
                                    SSUtils.log("SSLivraisonFragment", "Error stockoutproduct : " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                SSUtils.log("SSLivraisonFragment", "Error ValiderTask : " + e.getMessage());
                error = new JSONObject();
            }
            // Covers both an error from the cart and an exception.
            if (error != null) {
                SSGeolocation.shared().setCurrentAdresse(previousAdresse);
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (error != null) {
                // The server's message when it gave one, the generic retry text otherwise.
                String message = SSJSONUtils.getStringValue(error, "error");
                if (message.isEmpty()) {
                    message = getString(R.string.veuillez_reessayer_ulterieurement);
                }
                activity.showAlertDialog(getString(R.string.action_impossible), message, getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), message, "livraison");
                return;
            }

            SSTracking.trackEvent(activity, "adresse de livraison", vae ? "emporter" : "livraison",
                    vae ? selectedShop.getNom() : SSJSONUtils.getStringValue(selectedAdresse, "description"), "livraison");

            // This screen closes first, then the cart opens when the cart bar led here.
            activity.back(true);
            if (cartToken) {
                activity.cartAction();
            }
        }
    }
}
