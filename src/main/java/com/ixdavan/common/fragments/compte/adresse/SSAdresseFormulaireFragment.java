/*
 * Fragment holding a form for typing an address by hand, with alias, number, street, district,
 * postcode, city and extra data fields, and turning it into a JSON address. Each edit of the
 * postcode field runs codePostalChangedValue, which loads that postcode's districts from SSShopDAO
 * and shows or hides the district row. In manual mode the postcode row is hidden; the city is
 * picked from the locally stored postcodes, which writes the postcode and so reloads the
 * districts. On submit, ajout checks the fields. It then either subscribes an unknown postcode and
 * opens the zone form, or builds the address. The address is sent through CreateAddressTask, or,
 * when offline with a delivery listener, stored in the session list. setManualMode and
 * setStreetValue must run before construct, because construct reads the values they set.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.custom.SSEditText;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.carte.livraison.SSZoneFormulaireFragment;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSAdresseFormulaireFragment extends SSFragmentParent {
    /**
     * Predefined alias chosen in the alias screen. It is kept exclusive with customAlias: picking
     * a type clears customAlias to "", and picking a custom name sets this to null.
     */
    private SSAliasType aliasType;
    private String customAlias;
    /**
     * Position in districts of the chosen district, read by ajout for id_postcode and id_district.
     * It is reset to 0 whenever districts are reloaded or a city is picked, so it stays in range
     * after the list changes.
     */
    private int selectedDistrictIndex = 0;
    /**
     * Street text written into the street field once, in construct, if it is non-empty; setting it
     * later has no effect on a built view.
     */
    private String streetValue;
    /**
     * Districts for the current postcode field value, as returned by SSShopDAO.districts. It is
     * null before the first lookup and stays null if that lookup throws.
     */
    private JSONArray districts;
    /**
     * Starts empty so the city button does nothing until activateManualMode loads the local
     * postcode list.
     */
    private JSONArray postcodes = new JSONArray();
    private boolean manualMode = false;

    private OnAdresseFormulaireFragmentForLivraisonListener onAdresseFormulaireFragmentForLivraisonListener;

    private Button adresseFormulaireAliasButton;
    private LinearLayout adresseFormulaireSelectedAliasTypeLayout;
    private ImageView adresseFormulaireSelectedAliasTypePictoImageView;
    private TextView adresseFormulaireSelectedAliasTextView;
    private SSEditText adresseFormulaireNumeroEditText;
    private SSEditText adresseFormulaireRueEditText;
    private SSEditText adresseFormulaireQuartierEditText;
    private RelativeLayout adresseFormulaireQuartierLayout;
    private SSEditText adresseFormulaireCodePostalEditText;
    private RelativeLayout adresseFormulaireCodePostalLayout;
    private SSEditText adresseFormulaireVilleEditText;
    private Button adresseFormulaireVilleButton;
    private SSEditText adresseFormulaireDataEditText;

    // Methode de la class parent
    @Override
    protected int getViewLayout() {
        return R.layout.fragment_adresse_formulaire;
    }

    @Override
    protected String getNavigationBarTitle() {
        // The wording depends on connection state: "add" when connected, "select" otherwise. The
        // same test drives the form title, the alias row and the submit label in construct.
        if (SSGeolocation.shared().isConnected()) {
            return activity.getString(R.string.ajouter_une_adresse);
        } else {
            return activity.getString(R.string.selectionner_une_adresse);
        }
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Every field below is looked up in the fragment view, so nothing can be built without it.
        if (getView() == null) {
            return;
        }
        View view = getView();

        TextView adresseFormulaireTitreTextView = view.findViewById(R.id.adresseFormulaireTitreTextView);
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireTitreTextView.setText(getString(R.string.ajouter_votre_adresse_manuellement));
        } else {
            adresseFormulaireTitreTextView.setText(getString(R.string.selectionner_votre_adresse_manuellement));
        }

        RelativeLayout adresseFormulaireAliasLayout = view.findViewById(R.id.adresseFormulaireAliasLayout);
        View adresseFormulaireAliasSeparatorView = view.findViewById(R.id.adresseFormulaireAliasSeparatorView);
        // Naming an address is offered only when connected; offline, the alias row and its
        // separator are removed from the layout.
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireAliasLayout.setVisibility(View.VISIBLE);
            adresseFormulaireAliasSeparatorView.setVisibility(View.VISIBLE);
        } else {
            adresseFormulaireAliasLayout.setVisibility(View.GONE);
            adresseFormulaireAliasSeparatorView.setVisibility(View.GONE);
        }

        ImageView adresseFormulairePictoImageView = view.findViewById(R.id.adresseFormulairePictoImageView);
        adresseFormulairePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));

        adresseFormulaireAliasButton = view.findViewById(R.id.adresseFormulaireAliasButton);
        adresseFormulaireAliasButton.setOnClickListener(v -> alias());
        adresseFormulaireSelectedAliasTypeLayout = view.findViewById(R.id.adresseFormulaireSelectedAliasTypeLayout);
        adresseFormulaireSelectedAliasTypePictoImageView = view.findViewById(R.id.adresseFormulaireSelectedAliasTypePictoImageView);
        adresseFormulaireSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
        adresseFormulaireSelectedAliasTextView = view.findViewById(R.id.adresseFormulaireSelectedAliasTextView);

        adresseFormulaireNumeroEditText = view.findViewById(R.id.adresseFormulaireNumeroEditText);
        adresseFormulaireRueEditText = view.findViewById(R.id.adresseFormulaireRueEditText);
        if (streetValue != null && !streetValue.isEmpty()) {
            adresseFormulaireRueEditText.setText(streetValue);
        }
        adresseFormulaireQuartierLayout = view.findViewById(R.id.adresseFormulaireQuartierLayout);
        adresseFormulaireQuartierEditText = view.findViewById(R.id.adresseFormulaireQuartierEditText);
        Button adresseFormulaireQuartierButton = view.findViewById(R.id.adresseFormulaireQuartierButton);
        // District picker, listing the "nom" of each loaded district in list order, so the tapped
        // item index is also the index into districts.
        adresseFormulaireQuartierButton.setOnClickListener(v -> {

            // With no districts for the current postcode, the tap is ignored and no dialog opens.
            if (districts == null || districts.length() == 0) {
                return;
            }

            try {
                CharSequence[] districtNamesItems = new CharSequence[districts.length()];
                for (int i = 0; i < districts.length(); i++) {
                    JSONObject districtJSONObject = districts.getJSONObject(i);
                    districtNamesItems[i] = SSJSONUtils.getStringValue(districtJSONObject, "nom");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.quartier));
                builder.setItems(districtNamesItems, (dialog, item) -> {
                    // Remembered so ajout uses the same district entry whose name is now shown in
                    // the field.
                    selectedDistrictIndex = item;
                    String districtName = districtNamesItems[item].toString();
                    adresseFormulaireQuartierEditText.setText(districtName);
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                SSUtils.log("SSAdresseFormulaire", "Error quartier : " + e.getMessage());
            }
        });

        adresseFormulaireCodePostalLayout = view.findViewById(R.id.adresseFormulaireCodePostalLayout);
        adresseFormulaireCodePostalEditText = view.findViewById(R.id.adresseFormulaireCodePostalEditText);
        // Runs after each change to the postcode text, whether typed or set in code, so every
        // keystroke triggers a fresh local district lookup.
        adresseFormulaireCodePostalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                codePostalChangedValue();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        adresseFormulaireVilleEditText = view.findViewById(R.id.adresseFormulaireVilleEditText);
        adresseFormulaireVilleButton = view.findViewById(R.id.adresseFormulaireVilleButton);
        adresseFormulaireVilleButton.setOnClickListener(v -> {
            // No-op until activateManualMode has filled postcodes.
            if (postcodes == null || postcodes.length() == 0) {
                return;
            }
            try {
                // Holds the "ville" of each postcode entry, in the same order as postcodes, so the
                // tapped index also selects the matching postcode entry below.
                CharSequence[] districtNamesItems = new CharSequence[postcodes.length()];
                for (int i = 0; i < postcodes.length(); i++) {
                    JSONObject postcodeJSONObject = postcodes.getJSONObject(i);
                    districtNamesItems[i] = SSJSONUtils.getStringValue(postcodeJSONObject, "ville");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.ville));
                // The chosen city's postcode is written into the postcode field. That write fires
                // the watcher, which reloads districts for the new postcode.
                builder.setItems(districtNamesItems, (dialog, item) -> {
                    String districtName = districtNamesItems[item].toString();
                    adresseFormulaireVilleEditText.setText(districtName);
                    selectedDistrictIndex = 0;
                    try {
                        JSONObject postcodeJSONObject = postcodes.getJSONObject(item);
                        adresseFormulaireCodePostalEditText.setText(SSJSONUtils.getStringValue(postcodeJSONObject, "postcode"));
                    } catch (Exception e) {
                        SSUtils.log("SSAdresseFormulaireFragment", "Error ville : " + e.getMessage());
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                SSUtils.log("SSAdresseFormulaire", "Error ville : " + e.getMessage());
            }
        });

        ImageView adresseFormulaireDataPictoImageView = view.findViewById(R.id.adresseFormulaireDataPictoImageView);
        adresseFormulaireDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
        adresseFormulaireDataEditText = view.findViewById(R.id.adresseFormulaireDataEditText);

        Button adresseFormulaireAjoutButton = view.findViewById(R.id.adresseFormulaireAjoutButton);
        adresseFormulaireAjoutButton.setOnClickListener(v -> ajout());
        if (SSGeolocation.shared().isConnected()) {
            adresseFormulaireAjoutButton.setText(getString(R.string.ajouter_cette_adresse));
        } else {
            adresseFormulaireAjoutButton.setText(getString(R.string.selectionner_cette_adresse));
        }

        // Called only after all views above are found, because activateManualMode writes to the
        // postcode and city fields and their layouts.
        if (manualMode) {
            activateManualMode();
        }

        // Shows the current alias state, which may already be set if the view is rebuilt after the
        // alias screen.
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSTracking.trackScreen(activity, "livraison", "ajouter adresse manuel", true);
    }

    /**
     * Three display states: a predefined alias shows its picto and text; otherwise a non-empty
     * custom alias shows a fixed picto and the name. With neither, the button asks for a name and
     * the selected-alias row is hidden. The button text is cleared in the first two cases so it
     * does not overlap the row.
     */
    private void reloadDatas() {
        if (aliasType != null) {
            adresseFormulaireAliasButton.setText("");
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            adresseFormulaireSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
            adresseFormulaireSelectedAliasTextView.setText(aliasType.getText(activity));
        } else if (customAlias != null && customAlias.length() > 0) {
            adresseFormulaireAliasButton.setText("");
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
            adresseFormulaireSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
            adresseFormulaireSelectedAliasTextView.setText(customAlias);
        } else {
            adresseFormulaireAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
            adresseFormulaireSelectedAliasTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Mode manuel : le code postal est masqué et la ville se choisit dans la liste des codes postaux
     */
    public void activateManualMode() {
        // Needs construct to have found the views; the flag alone, set through setManualMode, only
        // takes effect when construct calls this method.
        manualMode = true;
        adresseFormulaireCodePostalLayout.setVisibility(View.GONE);
        adresseFormulaireVilleButton.setVisibility(View.VISIBLE);

        // The first stored entry becomes the default city and postcode. Writing the postcode fires
        // the watcher, so districts are loaded for it.
        postcodes = SSShopDAO.postcodes(activity);

        // With no stored postcodes, the city and postcode fields are left as they are.
        if (postcodes.length() > 0) {
            try {
                JSONObject postcodeJSONObjectDefault = postcodes.getJSONObject(0);
                adresseFormulaireVilleEditText.setText(SSJSONUtils.getStringValue(postcodeJSONObjectDefault, "ville"));
                adresseFormulaireCodePostalEditText.setText(SSJSONUtils.getStringValue(postcodeJSONObjectDefault, "postcode"));
                codePostalChangedValue();
            } catch (Exception e) {
                SSUtils.log("SSAdresseFormulaireFragment", "Error activateManualMode : " + e.getMessage());
            }
        }
    }

    /**
     * Looks up districts for the trimmed postcode text, for example "  75001 " becomes "75001". It
     * selects the first district by default and fills its name into the district field.
     */
    private void codePostalChangedValue() {
        try {
            // Cleared first so that if the lookup throws, districts stays null and ajout falls
            // back to the postcode record.
            districts = null;
            String codePostal = "";
            if (adresseFormulaireCodePostalEditText.getText() != null) {
                codePostal = adresseFormulaireCodePostalEditText.getText().toString().trim();
            }

            districts = SSShopDAO.districts(activity, codePostal);

            if (districts.length() > 0) {
                adresseFormulaireQuartierLayout.setVisibility(View.VISIBLE);
                selectedDistrictIndex = 0;
                JSONObject districtsJSONObjectDefault = districts.getJSONObject(0);
                adresseFormulaireQuartierEditText.setText(SSJSONUtils.getStringValue(districtsJSONObjectDefault, "nom"));

                // The city is copied from the first district only while the city field is empty,
                // so a city already typed or picked is kept.
                if (adresseFormulaireVilleEditText.getText() != null && adresseFormulaireVilleEditText.getText().length() == 0) {
                    adresseFormulaireVilleEditText.setText(SSJSONUtils.getStringValue(districtsJSONObjectDefault, "ville"));
                }
            } else {
                adresseFormulaireQuartierLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure, including a bad district entry, hides the district row rather than
            // leaving a stale one visible.
            adresseFormulaireQuartierLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Submit handler. It checks the required fields, diverts unknown postcodes, builds the JSON
     * address, then sends or stores it. Any exception is logged, and the form stays open with no
     * message to the user.
     */
    private void ajout() {
        try {
            SSUtils.hideKeyboard(activity);

            // Number, street, postcode and city are required; district and the extra data field
            // may be empty. Even in manual mode the hidden postcode field must hold a value, which
            // the city picker provides.
            if (adresseFormulaireNumeroEditText.getText().length() == 0 ||
                    adresseFormulaireRueEditText.getText().length() == 0 ||
                    adresseFormulaireCodePostalEditText.getText().length() == 0 ||
                    adresseFormulaireVilleEditText.getText().length() == 0) {

                activity.showAlertDialog(
                        getString(R.string.envoi_des_donnees_impossible),
                        getString(R.string.tous_les_champs_doivent_etre_renseignes),
                        getString(R.string.ok),
                        null
                );

                SSTracking.trackEvent(
                        activity,
                        "erreur",
                        getString(R.string.envoi_des_donnees_impossible),
                        getString(R.string.tous_les_champs_doivent_etre_renseignes),
                        "livraison/ajouter adresse manuel"
                );

                return;
            }

            // The postcode counts as unknown only when it has no districts and SSShopDAO has no
            // record for the exact field text. Then no address is built: the postcode is
            // subscribed in the background and the zone form opens with it instead.
            if (
                    (districts == null || districts.length() == 0) &&
                            SSShopDAO.postcode(activity, adresseFormulaireCodePostalEditText.getText().toString()) == null) {

                SubscribePostcodeTask task = new SubscribePostcodeTask();
                task.setPostcode(adresseFormulaireCodePostalEditText.getText().toString());
                task.startTask();

                SSZoneFormulaireFragment fragment = new SSZoneFormulaireFragment();
                fragment.setCodePostal(adresseFormulaireCodePostalEditText.getText().toString());
                activity.addFragmentToBackStack(fragment, true, true);

                return;
            }

            JSONObject adresse = new JSONObject();
            SSJSONUtils.setValue(adresse, "deleted", "0");
            SSJSONUtils.setValue(adresse, "place_id", "");

            String ligne1Adresse;
            // Manual mode joins the parts with " - " and includes the district, for example "12 -
            // Rue X - Centre - Ville". The other mode gives "12 Rue X, 75001 Ville".
            if (manualMode) {
                ligne1Adresse = adresseFormulaireNumeroEditText.getText().toString() + " - "
                        + adresseFormulaireRueEditText.getText().toString() + " - "
                        + adresseFormulaireQuartierEditText.getText().toString() + " - "
                        + adresseFormulaireVilleEditText.getText().toString();

                if (districts.length() > 0) {
                    JSONObject districtsJSONObjectDefault = districts.getJSONObject(selectedDistrictIndex);
                    // place_id becomes "id_district_" followed by the district id, so id_district
                    // 7 gives "id_district_7". Without districts it keeps the empty value set
                    // above.
                    String identifiantGoogleMap = "id_district_" + SSJSONUtils.getStringValue(districtsJSONObjectDefault, "id_district");
                    SSJSONUtils.setValue(adresse, "place_id", identifiantGoogleMap);
                }
            } else {
                ligne1Adresse = adresseFormulaireNumeroEditText.getText().toString() + " "
                        + adresseFormulaireRueEditText.getText().toString() + ", "
                        + adresseFormulaireCodePostalEditText.getText().toString() + " "
                        + adresseFormulaireVilleEditText.getText().toString();
            }

            // A non-default type stores its display text. The default type stores customAlias,
            // which in manual mode is replaced by the address line when customAlias is non-empty.
            // With no type, a non-empty custom alias is used; otherwise no alias key is set.
            if (aliasType != null) {
                if (aliasType == SSAliasType.defaut) {
                    SSJSONUtils.setValue(adresse, "alias", customAlias);
                    if (manualMode) {
                        if (customAlias != null && customAlias.length() > 0) {
                            SSJSONUtils.setValue(adresse, "alias", ligne1Adresse);
                        }
                    }
                } else {
                    SSJSONUtils.setValue(adresse, "alias", aliasType.getText(activity));
                }
            } else if (customAlias != null && customAlias.length() > 0) {
                SSJSONUtils.setValue(adresse, "alias", customAlias);
            }

            SSJSONUtils.setValue(adresse, "description", ligne1Adresse);
            SSJSONUtils.setValue(adresse, "formatted_address", ligne1Adresse);

            // The ids come from the district at selectedDistrictIndex when districts exist.
            // Otherwise id_postcode comes from the local postcode record matching the field text
            // and no id_district is set.
            if (districts != null && districts.length() > 0) {
                JSONObject districtsJSONObjectDefault = districts.getJSONObject(selectedDistrictIndex);
                SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(districtsJSONObjectDefault, "id_postcode"));
                SSJSONUtils.setValue(adresse, "id_district", SSJSONUtils.getStringValue(districtsJSONObjectDefault, "id_district"));
            } else {
                SSJSONUtils.setValue(adresse, "id_postcode", SSJSONUtils.getStringValue(SSShopDAO.postcode(activity, adresseFormulaireCodePostalEditText.getText().toString()), "id_postcode"));
            }

            SSJSONUtils.setValue(adresse, "number", adresseFormulaireNumeroEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "street", adresseFormulaireRueEditText.getText().toString());
            if (manualMode) {
                SSJSONUtils.setValue(adresse, "postcode", adresseFormulaireCodePostalEditText.getText().toString());
            } else {
                SSJSONUtils.setValue(adresse, "postcode", adresseFormulaireCodePostalEditText.getText().toString());
            }
            SSJSONUtils.setValue(adresse, "city", adresseFormulaireVilleEditText.getText().toString());
            SSJSONUtils.setValue(adresse, "phone", "");

            SSJSONUtils.setValue(adresse, "source", "2");

            SSJSONUtils.setValue(adresse, "data", adresseFormulaireDataEditText.getText().toString());

            // The delivery listener takes precedence over the creation listener; if neither is
            // set, nothing is sent or stored. When connected, the address goes through
            // CreateAddressTask behind the loader. Offline, it gets a session id, is appended to
            // the session address list, and is handed straight to the listener before the screen
            // closes.
            if (onAdresseFormulaireFragmentForLivraisonListener != null) {
                if (SSGeolocation.shared().isConnected()) {
                    activity.showLoader(true);

                    CreateAddressTask task = new CreateAddressTask();
                    task.setAdresse(adresse);
                    task.startTask();
                } else {
                    adresse.put("id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));
                    SSGeolocation.shared().getSessionAdresses().add(adresse);
                    onAdresseFormulaireFragmentForLivraisonListener.addressCreated(this, adresse);
                    activity.back(true);
                }
            } else if (onAdresseFormulaireFragmentForCreationListener != null) {
                activity.showLoader(true);

                CreateAddressTask task = new CreateAddressTask();
                task.setAdresse(adresse);
                task.startTask();
            }
        } catch (Exception e) {
            SSUtils.log("SSAdresseFormulaireFragment", "Error ajout : " + e.getMessage());
        }
    }

    /**
     * Opens the alias screen preset with the current choice. Its two callbacks keep aliasType and
     * customAlias exclusive, then refresh the alias row.
     */
    private void alias() {
        SSUtils.hideKeyboard(activity);

        SSAliasFragment fragment = new SSAliasFragment();
        fragment.setParent(getParent(activity));
        fragment.setSelectedAliasType(aliasType);
        fragment.setSelectedCustomAlias(customAlias);
        fragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
            @Override
            public void selectAliasType(SSAliasFragment fragmentAlias, SSAliasType aliasType) {
                SSAdresseFormulaireFragment.this.aliasType = aliasType;
                customAlias = "";
                reloadDatas();
            }

            @Override
            public void selectCustomAlias(SSAliasFragment fragmentAlias, String customAlias) {
                SSAdresseFormulaireFragment.this.aliasType = null;
                SSAdresseFormulaireFragment.this.customAlias = customAlias;
                reloadDatas();
            }
        });
        activity.addFragmentToBackStack(fragment, true);
    }

    /**
     * Sets the flag only; the view changes happen in construct, so call this before the view is
     * built or call activateManualMode afterwards.
     */
    public void setManualMode(boolean manual) {
        manualMode = manual;
    }

    /**
     * Must be called before construct, which is the only place the value is written into the
     * field.
     */
    public void setStreetValue(String street) {
        streetValue = street;
    }

    public void setOnAdresseFormulaireFragmentForLivraisonListener(OnAdresseFormulaireFragmentForLivraisonListener onAdresseFormulaireFragmentForLivraisonListener) {
        this.onAdresseFormulaireFragmentForLivraisonListener = onAdresseFormulaireFragmentForLivraisonListener;
    }

    // Interface
    public interface OnAdresseFormulaireFragmentForLivraisonListener {
        /**
         * Receives the created address: the web service response when sent online, or the locally
         * built object with its session id when offline.
         */
        void addressCreated(SSAdresseFormulaireFragment fragment, JSONObject adresse);
    }

    /*************************************************************************************************************/
    // OnAdresseFormulaireFragmentForCreationListener
    private OnAdresseFormulaireFragmentForCreationListener onAdresseFormulaireFragmentForCreationListener;

    /**
     * Used only when no delivery listener is set, and its addresses always go through the web
     * service.
     */
    public void setOnAdresseFormulaireFragmentForCreationListener(OnAdresseFormulaireFragmentForCreationListener listener) {
        onAdresseFormulaireFragmentForCreationListener = listener;
    }

    public interface OnAdresseFormulaireFragmentForCreationListener {
        void addressCreated(SSAdresseFormulaireFragment fragment, JSONObject adresse);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    // Taches

    private class CreateAddressTask extends SSAsyncTask {
        private JSONObject adresse;
        private JSONObject addressCreate;

        public void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        /**
         * Sends the address to SSWebServices.addressCreate; any exception leaves addressCreate
         * null.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                addressCreate = SSWebServices.addressCreate(activity, adresse);
            } catch (Exception e) {
                addressCreate = null;
            }
            return super.doInBackground(params);
        }

        /**
         * The loader is always hidden. On success the one listener that is set gets the server's
         * address and the screen closes. On failure the form stays open with no message.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (addressCreate != null) {
                if (onAdresseFormulaireFragmentForLivraisonListener != null) {
                    onAdresseFormulaireFragmentForLivraisonListener.addressCreated(SSAdresseFormulaireFragment.this, addressCreate);
                } else if (onAdresseFormulaireFragmentForCreationListener != null) {
                    onAdresseFormulaireFragmentForCreationListener.addressCreated(SSAdresseFormulaireFragment.this, addressCreate);
                }
                activity.back(true);
            }
        }
    }

    /**
     * Background subscription of an unknown postcode, started just before the zone form opens.
     * Errors are only logged and nothing in the UI waits for or reacts to the result.
     */
    private class SubscribePostcodeTask extends SSAsyncTask {
        private String postcode;

        private void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                SSWebServices.subscribePostcode(activity, "", postcode);
            } catch (Exception e) {
                Log.d("SSAdresseFormulaireF", "Error SubscribePostcodeTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
