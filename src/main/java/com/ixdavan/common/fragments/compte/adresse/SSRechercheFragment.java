/*
 * Lets the customer find an address by typing. Each edit of at least three trimmed characters
 * starts an AutocompleteTask whose predictions fill the list, and a tapped prediction starts a
 * DetailsTask that turns the place's details into an address object. An address with a street
 * number goes to enregistrer, which either keeps it as a session address or sends it through
 * CreateAddressTask. An address without a number, or a tap on the manual button, opens
 * SSAdresseFormulaireFragment instead. Which of the two listeners is set decides the path. The
 * autocompleteRequest counter is shared by the text watcher and every AutocompleteTask, and it
 * keeps late answers off the screen.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSPredictionView;
import com.ixdavan.common.webservices.SSWebServices;
import com.ixdavan.common.webservices.SSWebServicesGoogle;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address search with Google Places: predictions while typing (autocomplete), then the chosen
 * place's details make the address. An address without a street number goes on to the form,
 * filled with its street. Like SSAdresseFormulaireFragment, the address is saved to the account
 * (creation, or delivery while connected) or kept in the session (delivery, not connected).
 */
public class SSRechercheFragment extends SSFragmentParent {

    // Google is asked from the third character typed.
    private static final int NB_CARACTERES_MIN = 3;

    private EditText rechercheEditText;
    private LinearLayout recherchePredictionsLayout;
    /**
     * Number of the latest autocomplete request. Each task raises it in onPreExecute, and clearing
     * the text raises it too, so a task whose own number no longer matches knows a newer state
     * exists. Example: typing "rue" then "rue d" starts requests 1 and 2; if request 1 answers
     * last, its predictions are dropped.
     */
    private int autocompleteRequest = 0;

    /**
     * At most one listener path is used. Every branch tests this delivery listener before the
     * creation one, so when both are set the creation listener is never called.
     */
    private OnRechercheFragmentForLivraisonListener onRechercheFragmentForLivraisonListener;
    private OnRechercheFragmentForCreationListener onRechercheFragmentForCreationListener;

    public interface OnRechercheFragmentForLivraisonListener {
        void addressSelected(SSRechercheFragment fragment, JSONObject adresse);
    }

    public interface OnRechercheFragmentForCreationListener {
        void addressCreated(SSRechercheFragment fragment, JSONObject adresse);
    }

    public void setOnRechercheFragmentForLivraisonListener(OnRechercheFragmentForLivraisonListener listener) {
        onRechercheFragmentForLivraisonListener = listener;
    }

    public void setOnRechercheFragmentForCreationListener(OnRechercheFragmentForCreationListener listener) {
        onRechercheFragmentForCreationListener = listener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_recherche;
    }

    @Override
    protected String getNavigationBarTitle() {
        // The title follows SSGeolocation's connected state, the same test enregistrer uses to
        // choose between saving to the account and keeping a session address.
        return activity.getString(SSGeolocation.shared().isConnected() ? R.string.ajouter_une_adresse : R.string.selectionner_une_adresse);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a view nothing is wired, so no search or manual entry can start.
        if (getView() == null) {
            return;
        }
        View view = getView();

        recherchePredictionsLayout = view.findViewById(R.id.recherchePredictionsLayout);
        rechercheEditText = view.findViewById(R.id.rechercheEditText);
        rechercheEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is trimmed before the length test, so spaces alone never reach Google.
                // One task starts for each edit at or above the minimum, with no delay between
                // keystrokes; the counter sorts out which answer is shown.
                String input = editable.toString().trim();
                if (input.length() >= NB_CARACTERES_MIN) {
                    AutocompleteTask task = new AutocompleteTask();
                    task.setInput(input);
                    task.startTask();
                } else {
                    // Shorter text clears the list, and any answer still coming is dropped.
                    autocompleteRequest++;
                    recherchePredictionsLayout.removeAllViews();
                }
            }
        });

        Button rechercheManuelButton = view.findViewById(R.id.rechercheManuelButton);
        // The manual button opens an empty form, and its result follows the same listener path as
        // a place without a street number.
        rechercheManuelButton.setOnClickListener(v -> ouvrirFormulaire(""));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Opened over the carte screens, which hide the navigation bar.
        activity.showNavigationBar(true);
        activity.showFooter(false);
        // Focus and keyboard go back to the search field each time the screen resumes, including
        // when the form closes over it.
        rechercheEditText.requestFocus();
        SSUtils.showKeyboard(activity);

        SSTracking.trackScreen(activity, "livraison", "recherche adresse", true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume showed the keyboard, so it is hidden again when the screen is left.
        SSUtils.hideKeyboard(activity);
    }

    // *************************************************************************************************
    // PRIVATE
    // *************************************************************************************************

    private void reloadPredictions(JSONArray predictions) {
        // The list is rebuilt from scratch for each answer, so an empty array simply clears it.
        recherchePredictionsLayout.removeAllViews();
        for (int i = 0; i < predictions.length(); i++) {
            // Entries that are not objects are skipped instead of stopping the rest of the list.
            JSONObject prediction = SSJSONUtils.getJSONObject(predictions, i);
            if (prediction == null) {
                continue;
            }
            SSPredictionView predictionView = new SSPredictionView(activity);
            predictionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 55)));
            // The prediction rides on the view's tag, so the click handler reads the one that was
            // tapped.
            predictionView.setTag(prediction);
            predictionView.loadPrediction(prediction);
            predictionView.setOnClickListener(v -> selectPrediction((JSONObject) v.getTag()));
            recherchePredictionsLayout.addView(predictionView);
        }
    }

    private void selectPrediction(JSONObject prediction) {
        // The loader shown here is hidden by DetailsTask.onPostExecute first thing, whatever the
        // outcome of the lookup.
        SSUtils.hideKeyboard(activity);
        activity.showLoader(true);

        DetailsTask task = new DetailsTask();
        task.setPrediction(prediction);
        task.startTask();
    }

    /**
     * The address form, filled with a street when one is known. What it returns is handed on, and
     * this screen goes back after the form has gone back.
     */
    private void ouvrirFormulaire(String street) {
        SSUtils.hideKeyboard(activity);

        SSAdresseFormulaireFragment fragment = new SSAdresseFormulaireFragment();
        fragment.setStreetValue(street);
        // Only one listener is passed on to the form, delivery before creation. With neither set,
        // the form opens without one and its result goes nowhere from here.
        if (onRechercheFragmentForLivraisonListener != null) {
            fragment.setOnAdresseFormulaireFragmentForLivraisonListener((fragment1, adresse) -> {
                onRechercheFragmentForLivraisonListener.addressSelected(SSRechercheFragment.this, adresse);
                retourApresFormulaire();
            });
        } else if (onRechercheFragmentForCreationListener != null) {
            fragment.setOnAdresseFormulaireFragmentForCreationListener((fragment1, adresse) -> {
                onRechercheFragmentForCreationListener.addressCreated(SSRechercheFragment.this, adresse);
                retourApresFormulaire();
            });
        }
        activity.addFragmentToBackStack(fragment, true, true);
    }

    /**
     * Posting to the main looper lets the form's own back run first, so this second back then
     * removes the search screen itself rather than the form.
     */
    private void retourApresFormulaire() {
        // The form goes back itself right after calling its listener.
        new Handler(Looper.getMainLooper()).post(() -> activity.back(true));
    }

    /**
     * Saves a chosen address by the listener path. Delivery while connected and creation both go
     * through CreateAddressTask, which calls the listener and goes back on success. Delivery while
     * not connected stores the address locally at once.
     */
    private void enregistrer(JSONObject adresse) {
        if (onRechercheFragmentForLivraisonListener != null) {
            if (SSGeolocation.shared().isConnected()) {
                activity.showLoader(true);
                CreateAddressTask task = new CreateAddressTask();
                task.setAdresse(adresse);
                task.startTask();
            } else {
                // Not connected: a session address, with no network call.
                SSJSONUtils.setValue(adresse, "id_address_session", String.valueOf(SSGeolocation.shared().generateIdAdresseSession()));
                // The session id is set before the address joins SSGeolocation's session list and
                // reaches the listener, so both see the same id.
                SSGeolocation.shared().getSessionAdresses().add(adresse);
                onRechercheFragmentForLivraisonListener.addressSelected(this, adresse);
                activity.back(true);
            }
        } else if (onRechercheFragmentForCreationListener != null) {
            activity.showLoader(true);
            CreateAddressTask task = new CreateAddressTask();
            task.setAdresse(adresse);
            task.startTask();
        }
    }

    /**
     * Address of a place's details: its coordinates and, from its components, number, street,
     * postcode and city (as SSGeolocation reads a geocode result).
     */
    private static JSONObject adresseFromDetails(JSONObject prediction, JSONObject place) throws Exception {
        JSONObject adresse = new JSONObject();
        String description = SSJSONUtils.getStringValue(prediction, "description");
        String formatted_address = SSJSONUtils.getStringValue(place, "formatted_address");
        adresse.put("deleted", "0");
        adresse.put("place_id", SSJSONUtils.getStringValue(prediction, "place_id"));
        // Each text falls back on the other when empty, so both keys are filled when either source
        // has text. Example: an empty description and a formatted_address of "1 Rue X" give "1 Rue
        // X" to both keys.
        adresse.put("description", description.length() > 0 ? description : formatted_address);
        adresse.put("formatted_address", formatted_address.length() > 0 ? formatted_address : description);

        JSONObject location = SSJSONUtils.getJSONObject(SSJSONUtils.getJSONObject(place, "geometry"), "location");
        double lat = SSJSONUtils.getDoubleValue(location, "lat");
        double lng = SSJSONUtils.getDoubleValue(location, "lng");
        // Coordinates are written only when both are non-zero, as numbers and again as strings; a
        // place with 0.0 on either axis gets none of the four keys.
        if (lat != 0.0 && lng != 0.0) {
            adresse.put("lat", lat);
            adresse.put("lng", lng);
            adresse.put("latitude", String.valueOf(lat));
            adresse.put("longitude", String.valueOf(lng));
        }

        JSONArray address_components = SSJSONUtils.getJSONArray(place, "address_components");
        if (address_components != null) {
            for (int j = 0; j < address_components.length(); j++) {
                // A component that is not an object throws here, which DetailsTask treats as a
                // failed lookup.
                JSONObject address_component = address_components.getJSONObject(j);
                String long_name = SSJSONUtils.getStringValue(address_component, "long_name");
                JSONArray types = SSJSONUtils.getJSONArray(address_component, "types");
                if (types != null && types.length() > 0) {
                    // Types are matched on the array's JSON text with the quotes included, so only
                    // a whole type name matches. Within one component, the first of number,
                    // street, postcode and city in this order wins. A later component of the same
                    // kind overwrites an earlier one.
                    if (types.toString().contains("\"street_number\"")) {
                        adresse.put("number", long_name);
                    } else if (types.toString().contains("\"route\"")) {
                        adresse.put("street", long_name);
                    } else if (types.toString().contains("\"postal_code\"")) {
                        adresse.put("postcode", long_name);
                    } else if (types.toString().contains("\"locality\"")) {
                        adresse.put("city", long_name);
                    }
                }
            }
        }

        // These keys are always present, whatever the place returned, before the address is saved
        // or handed on.
        adresse.put("phone", "");
        adresse.put("source", "2");
        adresse.put("data", "");
        return adresse;
    }

    // *************************************************************************************************
    // TASKS
    // *************************************************************************************************

    private class AutocompleteTask extends SSAsyncTask {
        private String input;
        /**
         * Number this task took in onPreExecute, compared with the shared counter when the answer
         * arrives.
         */
        private int request;
        private JSONArray predictions;

        private void setInput(String input) {
            this.input = input;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The number is taken on the main thread before the request goes out, so numbers
            // follow the order of the edits, not the order of the answers.
            request = ++autocompleteRequest;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On failure predictions stay null, and onPostExecute then shows an empty list.
                predictions = SSWebServicesGoogle.autocomplete(activity, input);
            } catch (Exception e) {
                SSUtils.log("SSRechercheFragment", "Error AutocompleteTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Only the answer to the last text typed is shown.
            if (getView() == null || request != autocompleteRequest) {
                return;
            }
            // A null answer clears the list rather than leaving the older predictions in view.
            reloadPredictions(predictions != null ? predictions : new JSONArray());
        }
    }

    /**
     * Fetches one place's details by the prediction's place_id and routes the result. adresse
     * stays null both when the call throws and when the answer has no result object, and both
     * cases end in the same alert.
     */
    private class DetailsTask extends SSAsyncTask {
        private JSONObject prediction;
        private JSONObject adresse;

        private void setPrediction(JSONObject prediction) {
            this.prediction = prediction;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject details = SSWebServicesGoogle.details(activity, SSJSONUtils.getStringValue(prediction, "place_id"));
                JSONObject place = SSJSONUtils.getJSONObject(details, "result");
                if (place != null) {
                    adresse = adresseFromDetails(prediction, place);
                }
            } catch (Exception e) {
                SSUtils.log("SSRechercheFragment", "Error DetailsTask : " + e.getMessage());
                adresse = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The loader is hidden before the view check, so it does not stay shown after the
            // screen is gone.
            activity.showLoader(false);
            if (getView() == null) {
                return;
            }

            if (adresse == null) {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "livraison/recherche");
                return;
            }

            // A place without a street number cannot be delivered as it is: the form asks for it.
            if (SSJSONUtils.getStringValue(adresse, "number").length() == 0) {
                // The street found, possibly empty, prefills the form; the place's other fields,
                // coordinates included, are not passed on.
                ouvrirFormulaire(SSJSONUtils.getStringValue(adresse, "street"));
                return;
            }

            // Reached only with a non-empty street number.
            enregistrer(adresse);
        }
    }

    /**
     * Sends the address with SSWebServices.addressCreate, then copies every key of the answer onto
     * the local address. Same-named keys are overwritten, and keys the answer lacks are kept.
     */
    private class CreateAddressTask extends SSAsyncTask {
        private JSONObject adresse;
        private JSONObject addressCreate;

        private void setAdresse(JSONObject adresse) {
            this.adresse = adresse;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                addressCreate = SSWebServices.addressCreate(activity, adresse);
                if (addressCreate != null) {
                    // The saved address keeps the coordinates found here.
                    Iterator<String> keys = addressCreate.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        adresse.put(key, addressCreate.get(key));
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown while merging, counts as a failed send even
                // if the server had already answered.
                addressCreate = null;
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);

            if (addressCreate == null) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                SSTracking.trackEvent(activity, "erreur", getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "livraison/recherche");
                return;
            }

            // On success the listener gets the merged address, and the screen goes back; with
            // neither listener set, it only goes back.
            if (onRechercheFragmentForLivraisonListener != null) {
                onRechercheFragmentForLivraisonListener.addressSelected(SSRechercheFragment.this, adresse);
            } else if (onRechercheFragmentForCreationListener != null) {
                onRechercheFragmentForCreationListener.addressCreated(SSRechercheFragment.this, adresse);
            }
            activity.back(true);
        }
    }
}
