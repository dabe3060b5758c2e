/*
 * Builds a new account address from a city picked in the stored postcode list, an optional
 * district, street, building number, free details and an alias, then sends it to the address web
 * service. construct loads the postcodes through SSShopDAO and selects index 0, which also loads
 * that city's districts and shows the district button only when there are any. Choosing another
 * city clears the district. The district and alias screens are pushed onto the back stack and
 * report back through callbacks. ajout checks the fields, assembles the address JSON and runs
 * CreateAddressTask, which on success hands the server's address to the listener and goes back.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hand-typed address of the com.ixdavan.ae app, where addresses are located by city and district
 * rather than by postcode: the city comes from the postcode list, the district from the district
 * search, then street, building and details. The address is saved to the account.
 */
public class SSAdresseFormulaireBisFragment extends SSFragmentParent {

    /**
     * Rows from SSShopDAO.postcodes; each is read here for "ville", "postcode" and "id_postcode".
     */
    private JSONArray postcodes = new JSONArray();
    /**
     * Index of the chosen city; ajout reads the city again from postcodes at this index, so it has
     * to stay in step with the city button.
     */
    private int selectedPostcodeIndex = 0;
    /**
     * Districts of the selected city; when this is not empty, ajout requires a district.
     */
    private JSONArray districts = new JSONArray();
    /**
     * Set back to null on every city change, so a district of the previous city is never sent.
     */
    private JSONObject selectedDistrict;
    /**
     * Only one of aliasType and customAlias is in use at a time: picking a type empties
     * customAlias, and a custom text sets aliasType to null.
     */
    private SSAliasType aliasType;
    private String customAlias;

    private Button adresseFormulaireBisVilleButton;
    private Button adresseFormulaireBisQuartierButton;
    private EditText adresseFormulaireBisRueEditText;
    private EditText adresseFormulaireBisNumeroEditText;
    private EditText adresseFormulaireBisDataEditText;
    private Button adresseFormulaireBisAliasButton;

    /**
     * Optional; without it the address is only saved on the server and the screen goes back.
     */
    private OnAdresseFormulaireBisFragmentForCreationListener onAdresseFormulaireBisFragmentForCreationListener;

    public interface OnAdresseFormulaireBisFragmentForCreationListener {
        void addressCreated(SSAdresseFormulaireBisFragment fragment, JSONObject adresse);
    }

    public void setOnAdresseFormulaireBisFragmentForCreationListener(OnAdresseFormulaireBisFragmentForCreationListener listener) {
        onAdresseFormulaireBisFragmentForCreationListener = listener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresse_formulaire_bis;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.ajouter_une_adresse);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) {
            return;
        }
        View view = getView();

        adresseFormulaireBisVilleButton = view.findViewById(R.id.adresseFormulaireBisVilleButton);
        adresseFormulaireBisVilleButton.setOnClickListener(v -> villeAction());
        adresseFormulaireBisQuartierButton = view.findViewById(R.id.adresseFormulaireBisQuartierButton);
        adresseFormulaireBisQuartierButton.setOnClickListener(v -> quartierAction());
        adresseFormulaireBisRueEditText = view.findViewById(R.id.adresseFormulaireBisRueEditText);
        adresseFormulaireBisNumeroEditText = view.findViewById(R.id.adresseFormulaireBisNumeroEditText);
        adresseFormulaireBisDataEditText = view.findViewById(R.id.adresseFormulaireBisDataEditText);
        adresseFormulaireBisAliasButton = view.findViewById(R.id.adresseFormulaireBisAliasButton);
        adresseFormulaireBisAliasButton.setOnClickListener(v -> aliasAction());
        Button adresseFormulaireBisAjoutButton = view.findViewById(R.id.adresseFormulaireBisAjoutButton);
        adresseFormulaireBisAjoutButton.setOnClickListener(v -> ajout());

        // The first city of the list is the default one.
        postcodes = SSShopDAO.postcodes(activity);
        // Selecting index 0 also sets the city text, loads its districts and shows or hides the
        // district button.
        selectPostcode(0);
        // Shows the placeholder at first, since no alias has been chosen yet.
        reloadAlias();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showFooter(false);
        SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses/ajouter");
    }

    private void selectPostcode(int index) {
        selectedPostcodeIndex = index;
        // Cleared first, so a district picked under the previous city can never go out with the
        // new one.
        selectedDistrict = null;
        JSONObject postcode = SSJSONUtils.getJSONObject(postcodes, index);
        // With no row at that index, the button shows the generic city label and the district list
        // is emptied.
        if (postcode != null) {
            adresseFormulaireBisVilleButton.setText(SSJSONUtils.getStringValue(postcode, "ville"));
            districts = SSShopDAO.districts(activity, SSJSONUtils.getStringValue(postcode, "postcode"));
        } else {
            adresseFormulaireBisVilleButton.setText(getString(R.string.ville));
            districts = new JSONArray();
        }
        adresseFormulaireBisQuartierButton.setText(getString(R.string.quartier));
        // The district label goes back to its placeholder on every change, and the button is
        // hidden when the city has no districts.
        adresseFormulaireBisQuartierButton.setVisibility(districts.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void villeAction() {
        // With no cities there is nothing to pick, so no dialog opens.
        if (postcodes.length() == 0) {
            return;
        }
        SSUtils.hideKeyboard(activity);
        CharSequence[] villes = new CharSequence[postcodes.length()];
        for (int i = 0; i < postcodes.length(); i++) {
            villes[i] = SSJSONUtils.getStringValue(SSJSONUtils.getJSONObject(postcodes, i), "ville");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.ville));
        // villes is built in the same order as postcodes, so the tapped item is also the postcodes
        // index.
        builder.setItems(villes, (dialog, item) -> selectPostcode(item));
        builder.create().show();
    }

    private void quartierAction() {
        SSUtils.hideKeyboard(activity);
        SSDistrictFragment fragment = new SSDistrictFragment();
        // The district screen gets this city's list; its callback stores the choice and shows its
        // "nom".
        fragment.setDistricts(districts);
        fragment.setOnDistrictFragmentListener(district -> {
            selectedDistrict = district;
            adresseFormulaireBisQuartierButton.setText(SSJSONUtils.getStringValue(district, "nom"));
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    /**
     * Same choice as the other address forms: a preset alias type or the customer's own text.
     */
    private void aliasAction() {
        SSUtils.hideKeyboard(activity);
        SSAliasFragment fragment = new SSAliasFragment();
        fragment.setParent(getParent(activity));
        fragment.setSelectedAliasType(aliasType);
        fragment.setSelectedCustomAlias(customAlias);
        fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
            @Override
            public void selectAliasType(SSAliasFragment aliasFragment, SSAliasType type) {
                aliasType = type;
                // A preset type clears the custom text and a custom text clears the type, so
                // reloadAlias shows exactly one of them.
                customAlias = "";
                reloadAlias();
            }

            @Override
            public void selectCustomAlias(SSAliasFragment aliasFragment, String alias) {
                aliasType = null;
                customAlias = alias;
                reloadAlias();
            }
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    private void reloadAlias() {
        // Precedence: preset type first, then non-empty custom text, else the placeholder.
        if (aliasType != null) {
            adresseFormulaireBisAliasButton.setText(aliasType.getText(activity));
        } else if (customAlias != null && customAlias.length() > 0) {
            adresseFormulaireBisAliasButton.setText(customAlias);
        } else {
            adresseFormulaireBisAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
        }
    }

    private void ajout() {
        SSUtils.hideKeyboard(activity);

        // The city is read from the selected index, not from the button text.
        JSONObject postcode = SSJSONUtils.getJSONObject(postcodes, selectedPostcodeIndex);
        // City, street and building are required, and the district when the city has districts.
        if (postcode == null
                || (districts.length() > 0 && selectedDistrict == null)
                || adresseFormulaireBisRueEditText.getText().length() == 0
                || adresseFormulaireBisNumeroEditText.getText().length() == 0) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
            SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), "compte/profil/adresses/ajouter");
            return;
        }

        String ville = SSJSONUtils.getStringValue(postcode, "ville");
        String numero = adresseFormulaireBisNumeroEditText.getText().toString();
        String rue = adresseFormulaireBisRueEditText.getText().toString();

        JSONObject adresse = new JSONObject();
        SSJSONUtils.setValue(adresse, "deleted", "0");
        // Stays empty unless a district is chosen.
        SSJSONUtils.setValue(adresse, "place_id", "");
        // Parts joined with " - " as the manual form does, e.g. "12 - Main - North - Town".
        String ligne1Adresse;
        if (selectedDistrict != null) {
            ligne1Adresse = numero + " - " + rue + " - " + SSJSONUtils.getStringValue(selectedDistrict, "nom") + " - " + ville;
            // With a district, place_id becomes "id_district_" followed by its id, and id_postcode
            // comes from the district row, not the city row.
            SSJSONUtils.setValue(adresse, "place_id", "id_district_" + SSJSONUtils.getStringValue(selectedDistrict, "id_district"));
            SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(selectedDistrict, "id_postcode"));
            SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(selectedDistrict, "id_district"));
        } else {
            // Without a district the line has three parts, e.g. "12 - Main - Town", and
            // id_postcode comes from the city row.
            ligne1Adresse = numero + " - " + rue + " - " + ville;
            SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(postcode, "id_postcode"));
        }

        if (aliasType != null) {
            // For the defaut type the alias is customAlias; other types store their display text.
            // The type is the enum ordinal, so reordering SSAliasType changes the values sent.
            SSJSONUtils.setValue(adresse, "alias", aliasType == SSAliasType.defaut ? customAlias : aliasType.getText(activity).toString());
            SSJSONUtils.setValue(adresse, "type", aliasType.ordinal());
        } else if (customAlias != null && customAlias.length() > 0) {
            // A custom alias alone sends no type field.
            SSJSONUtils.setValue(adresse, "alias", customAlias);
        }

        // description and formatted_address carry the same joined line.
        SSJSONUtils.setValue(adresse, "description", ligne1Adresse);
        SSJSONUtils.setValue(adresse, "formatted_address", ligne1Adresse);
        SSJSONUtils.setValue(adresse, "number", numero);
        SSJSONUtils.setValue(adresse, "street", rue);
        SSJSONUtils.setValue(adresse, "postcode", SSJSONUtils.getStringValue(postcode, "postcode"));
        SSJSONUtils.setValue(adresse, "city", ville);
        SSJSONUtils.setValue(adresse, "phone", "");
        // The fixed values "2" for source and an empty phone are sent with every address from this
        // form.
        SSJSONUtils.setValue(adresse, "source", "2");
        SSJSONUtils.setValue(adresse, "data", adresseFormulaireBisDataEditText.getText().toString());

        // Hidden again in CreateAddressTask.onPostExecute.
        activity.showLoader(true);
        CreateAddressTask task = new CreateAddressTask();
        task.setAdresse(adresse);
        task.startTask();
    }

    private class CreateAddressTask extends SSAsyncTask {
        private JSONObject adresse;
        /**
         * The server's address; null when the call throws or returns null.
         */
        private JSONObject addressCreate;

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                addressCreate = SSWebServices.addressCreate(activity, adresse);
            } catch (Exception e) {
                // The exception is not logged; a null result is the only sign of failure.
                addressCreate = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            // On failure the form stays filled, with an alert and a tracked error event.
            if (addressCreate == null) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses/ajouter");
                return;
            }
            // The listener gets the address returned by the server, not the one built locally.
            if (onAdresseFormulaireBisFragmentForCreationListener != null) {
                onAdresseFormulaireBisFragmentForCreationListener.addressCreated(SSAdresseFormulaireBisFragment.this, addressCreate);
            }
            // Goes back only after a successful save.
            activity.back(true);
        }
    }
}
