/*
 * Keeps one process-wide session context for ordering: the device location, the chosen delivery
 * address with its order time, VAE flag and assigned store, the addresses made this session, the
 * customer's group ids and cagnotte, and the ids of out-of-stock products. Worker-thread methods
 * fill in addresses by reverse geocoding coordinates or looking up a place_id. They then send
 * currentAdresse to the delivery options web service and copy the store, date and time it returns
 * back into currentAdresse. When the store changes, its modifiers and stockout list are fetched,
 * saved through the DAOs and announced on EventBus. prepareCart rebuilds currentAdresse from the
 * server cart, falling back to the device location or the customer's first order, while the small
 * SSAsyncTask subclasses run the background methods and hand their results to listeners. The
 * fields are read and written by both background methods and task callbacks, and this class has no
 * synchronization.
 */
package com.ixdavan.common.utils;

import static com.ixdavan.common.utils.SSFormattersTemplate.HHmm;
import static com.ixdavan.common.utils.SSFormattersTemplate.HHmmss;
import static com.ixdavan.common.utils.SSFormattersTemplate.yyyyMMdd;
import static com.ixdavan.common.utils.SSFormattersTemplate.yyyyMMddHHmmss;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.WorkerThread;

import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.webservices.SSWebServices;
import com.ixdavan.common.webservices.SSWebServicesGoogle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through shared(); the methods below read and rewrite the same currentAdresse object, so
 * the order in which callers run them decides which values win.
 */
public class SSGeolocation {
    private static final String classTAG = "SSGeolocation";

    /**
     * The lazily created instance; GetCartTask and GetAdresseWithAdresseTask pass this static
     * field, not the task's own reference, to their listeners.
     */
    private static SSGeolocation geolocation = null;
    /**
     * Device position supplied by the caller; while it is null, preloadLocation does nothing,
     * isFar returns false and prepareCart cannot use its location fallback.
     */
    private Location userLocation = null;
    /**
     * Delivery context as JSON; keys used here include id_store, vae, description, lat/lng,
     * latitude/longitude, order_date, order_time, now, postcode, id_address_delivery and
     * id_address_session, and several methods put into it in place.
     */
    private JSONObject currentAdresse = null;
    /**
     * Only stored and returned here; no method in this class reads it.
     */
    private JSONObject currentCart = null;
    /**
     * Addresses created during this session; prepareCart looks entries up by place_id and appends
     * new ones that carry an id_address_session.
     */
    private List<JSONObject> sessionAdresses = new ArrayList<>();
    /**
     * Counter behind generateIdAdresseSession, which returns the value and then increments it, so
     * the first session address gets 1, the next 2.
     */
    private int currentIdAdresseSession = 1;
    /**
     * Cleared at the start of prepareCart and set to true only when prepareCart picks an address
     * itself from the device location or a past order.
     */
    private boolean presetAdresse = false;
    private List<JSONObject> sessionCartes = new ArrayList<>();
    /**
     * Final, so callers always hold the same list; shared() seeds it with "2" and updateGroupes
     * rebuilds it in place.
     */
    private final List<String> groupes = new ArrayList<>();
    /**
     * Written by updateCagnotte from the customer profile; cagnotte below changes only through its
     * setter.
     */
    private double cagnotteDisponible = 0.;
    private double cagnotte = 0.;
    /**
     * Starts true and changes only through setConnected.
     */
    private boolean isConnected = true;
    /**
     * Product ids from the stockout service for the current store, cleared and refilled only when
     * that service returns a products array.
     */
    private final List<Integer> unavailableProducts = new ArrayList<>();
    /**
     * Final list exposed through its getter; this class never fills it, so any contents come from
     * callers.
     */
    private final List<Integer> unavailableProductsInCart = new ArrayList<>();

    /************************** GETTERS SETTERS ***************************/

    public Location getUserLocation() { return userLocation; }
    public void setUserLocation(Location userLocation) { this.userLocation = userLocation; }

    public JSONObject getCurrentAdresse() { return currentAdresse; }
    public void setCurrentAdresse(JSONObject currentAdresse) { this.currentAdresse = currentAdresse; }

    public JSONObject getCurrentCart() { return currentCart; }
    public void setCurrentCart(JSONObject currentCart) { this.currentCart = currentCart; }

    public List<JSONObject> getSessionAdresses() { return sessionAdresses; }
    /**
     * Replaces the list object itself; prepareCart iterates and appends to whichever list is set
     * when it runs.
     */
    public void setSessionAdresses(List<JSONObject> sessionAdresses) { this.sessionAdresses = sessionAdresses; }

    public boolean isPresetAdresse() { return presetAdresse; }
    public void setPresetAdresse(boolean presetAdresse) { this.presetAdresse = presetAdresse; }

    public List<JSONObject> getSessionCartes() { return sessionCartes; }
    public void setSessionCartes(List<JSONObject> sessionCartes) { this.sessionCartes = sessionCartes; }

    public List<String> getGroupes() { return groupes; }

    public double getCagnotteDisponible() { return cagnotteDisponible; }
    public void setCagnotteDisponible(double cagnotteDisponible) {  this.cagnotteDisponible = cagnotteDisponible; }

    public double getCagnotte() { return cagnotte; }
    public void setCagnotte(double cagnotte) { this.cagnotte = cagnotte; }

    public boolean isConnected() { return isConnected; }
    public void setConnected(boolean connected) { isConnected = connected; }

    /**
     * Whether an id_customer stands for a signed-in customer: a guest's is empty or "0".
     */
    public static boolean isCustomerId(String idCustomer) {
        // Only the exact text "0" is rejected, so null or "" give false, "12" gives true, and "00"
        // also gives true.
        return idCustomer != null && idCustomer.length() > 0 && !idCustomer.contentEquals("0");
    }

    /**
     * Returns the live list, so holders see the clear-and-refill done by getCartBackground and
     * prepareCart.
     */
    public List<Integer> getUnavailableProducts() { return unavailableProducts; }

    public List<Integer> getUnavailableProductsInCart() { return unavailableProductsInCart; }

    /****************************** SINGLETON *******************************/

    public static SSGeolocation shared() {
        // Created on first call only; the "2" group is seeded here once, and later changes come
        // from updateGroupes.
        if ( geolocation == null ) {
            geolocation = new SSGeolocation();
            // On a fresh instance the list is already empty, so after this step it holds exactly
            // "2".
            geolocation.groupes.clear();
            geolocation.groupes.add("2");
        }
        return geolocation;
    }

    /**
     * Generate a new session adresse identifier
     * @return New session adresse identifier
     */
    public int generateIdAdresseSession() { return currentIdAdresseSession++; }

    /**
     * Return a boolean to indicate if the current adresse has a store assigned
     * @return Return a boolean to indicate if the current adresse has a store assigned
     */
    public boolean isCartPrepared() {
        // With no address there is no store, so the cart is not prepared.
        if (currentAdresse == null) {
            return false;
        }
        // id_store may be missing, empty or non-numeric; each of these leaves store at 0. For
        // example "7" gives true, while "abc" and "-1" give false.
        String storeString = SSJSONUtils.getStringValue(currentAdresse, "id_store");
        int store = 0;
        try { store = Integer.parseInt(storeString); } catch (Exception ignored) { }
        return store > 0;
    }

    /**
     * Return a boolean indicate if the current adresse is in VAE mode
     * @return Return a boolean indicate if the current adresse is in VAE mode
     */
    public boolean isVae() {
        // With no address the session counts as VAE.
        if (currentAdresse == null) {
            return true;
        }
        String v = SSJSONUtils.getStringValue(currentAdresse, "vae");
        // Only the exact texts "0", "false" and "no" mean delivery; any other text, such as "1" or
        // "true", counts as VAE.
        return !(v.contentEquals("0") || v.contentEquals("false") || v.contentEquals("no"));
    }

    /**
     * Return a boolean indicate is the catalogue to prepare is a "standard" catalogue
     * @return Return a boolean indicate is the catalogue to prepare is a "standard" catalogue
     */
    public boolean isDefaultCatalogue() {
        // Returns false only when a store is assigned and the address is either VAE or has a
        // description. For example id_store "5", vae false and description "" give true; adding
        // description "12 rue X" gives false.
        if (currentAdresse == null) {
            return true;
        } else {
            String id_store = SSJSONUtils.getStringValue(currentAdresse, "id_store");
            // A store id of "0" counts as no store. This check reads vae as a boolean, while isVae
            // parses the text form.
            if (id_store.length() > 0 && !id_store.contentEquals("0")) {
                boolean vae = SSJSONUtils.getBooleanValue(currentAdresse, "vae");
                String description = SSJSONUtils.getStringValue(currentAdresse, "description");
                if (vae) {
                    return false;
                } else {
                    if (description.length() > 0) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Return a boolean indicate if location services are active (enabled) or not
     * @param context Host activity or application context
     * @return True if location services are active (enabled), false otherwise
     */
    public static boolean isLocationActive(Context context) {
        boolean gpsIsEnabled = false;
        boolean networkIsEnabled = false;
        boolean locationIsEnabled = false;

        // A null system service leaves both flags false, so the method reports location as
        // inactive.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Each provider is queried in its own try, so an exception from one does not hide the
            // result of the other.
            try { gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) { }
            try { networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) { }
        }

        // Either GPS or network being on is enough.
        if (gpsIsEnabled || networkIsEnabled) { locationIsEnabled = true; }

        return locationIsEnabled;
    }

    /**
     * Indicate if selected adresse is far from the user location
     * @return True if selected adresse is far from the user location
     */
    public boolean isFar() {
        // Every exception inside, including missing keys and unparseable numbers, ends in the
        // final return false.
        try {
            Location userLocation = getUserLocation();
            if (userLocation == null) {
                return false;
            }

            if (currentAdresse == null) {
                return false;
            }

            // org.json's JSONObject.get throws when a key is absent, and the catch below turns
            // that into false.
            Object oLat = currentAdresse.get("lat");
            Object oLng = currentAdresse.get("lng");

            if (oLat == null || oLng == null) {
                return false;
            }

            double addressLat = 0.;
            double addressLng = 0.;

            // Only lat's type is inspected: lng is cast or parsed to match it, and a mismatch
            // throws and becomes false. A lat of any other type, such as Long, takes the else
            // branch and returns false.
            if ((oLat instanceof Double) || (oLat instanceof Integer) || (oLat instanceof Float)) {
                addressLat = ((Number) oLat).doubleValue();
                addressLng = ((Number) oLng).doubleValue();
            } else if (oLat instanceof String) {
                String sLat = (String) oLat;
                String sLng = (String) oLng;
                if (sLat.length() == 0 || sLng.length() == 0) {
                    return false;
                }
                // A non-numeric string throws NumberFormatException, which the outer catch turns
                // into false.
                addressLat = Double.parseDouble(sLat);
                addressLng = Double.parseDouble(sLng);
            } else {
                return false;
            }

            // A coordinate of exactly 0 is taken as "no position", so such an address is never
            // reported as far.
            if (addressLat == 0. || addressLng == 0.) {
                return false;
            }

            Location addressLocation = new Location("LOCATION");
            addressLocation.setLatitude(addressLat);
            addressLocation.setLongitude(addressLng);

            // distanceTo gives metres, so far means strictly more than 1000 m: 1500 m gives true
            // and exactly 1000 m gives false.
            return (addressLocation.distanceTo(userLocation) > 1000.0f);
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Indicate if an adresse is selected
     * @return True if an adresse is selected
     */
    public boolean isLocationSelected() {
        // A null address means nothing is selected.
        if ( currentAdresse != null ) {
            String id_address_delivery = SSJSONUtils.getStringValue(currentAdresse, "id_address_delivery");
            String id_address_session = SSJSONUtils.getStringValue(currentAdresse, "id_address_session");
            // True only for a new address ("new") that has no session id yet; once prepareCart
            // gives it id_address_session "1", this returns false.
            return id_address_delivery.contentEquals("new") && id_address_session.length() == 0;
        }
        return false;
    }

    /**
     * Return current order date for current adresse
     * @param context Host activity or application context
     * @return Order date for current adresse
     */
    public Date currentDate(Context context) {
        // Both order_date and order_time must be non-empty; otherwise the current time is
        // returned.
        if ( currentAdresse != null ) {
            String order_date = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            String order_time = SSJSONUtils.getStringValue(currentAdresse, "order_time");
            if ( order_date.length() > 0 && order_time.length() > 0 ) {
                // The ternary always takes the space branch because order_date is already known to
                // be non-empty, so date and time are joined as "date time" and parsed with the
                // date-time pattern.
                Date date = SSFormatters.date(context, order_date + ( order_date.length() > 0 ? " " + order_time  : ""), yyyyMMddHHmmss, true);
                if ( date != null ) {
                    return date;
                }
            }
        }
        // Used when there is no address, a field is missing or parsing returned null.
        return new Date();
    }

    /**
     * Return current order hour for current adresse
     * @param context Host activity or application context
     * @return Order hour for current adresse
     */
    public int currentHeure(Context context) {
        // Without an address, or without order_time, the current time is formatted with the HHmm
        // pattern and parsed as an integer.
        if ( currentAdresse != null ) {
            String order_time = SSJSONUtils.getStringValue(currentAdresse, "order_time");
            if ( order_time.length() > 0 ) {
                // Colons are removed and the last two digits dropped: "14:30:00" becomes 143000,
                // then 1430. Non-numeric text throws NumberFormatException to the caller.
                int i = Integer.parseInt(order_time.replace(":",""));
                return i / 100;
            } else {
                Date currentDate = new Date();
                // Integer.parseInt of the formatted current time, for example "0905" becomes 905.
                return  Integer.parseInt(SSFormatters.string(context, currentDate, HHmm));
            }
        }
        Date currentDate = new Date();
        return  Integer.parseInt(SSFormatters.string(context, currentDate, HHmm));
    }

    /**
     * Return order day for current adresse
     * @param context Host activity or application context
     * @return Order day for current adresse
     */
    public int currentJour(Context context) {
        // Falls back to today's day of week when there is no address or no order_date.
        if ( currentAdresse != null ) {
            String order_date = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            if ( order_date.length() > 0 ) {
                // order_date is parsed with the date-only pattern and its day of week is returned
                // in SSFormatters' numbering.
                Date date = SSFormatters.date(context, order_date, yyyyMMdd);
                return SSFormatters.dayOfWeek(date);
            } else {
                return SSFormatters.dayOfWeek();
            }
        }
        return SSFormatters.dayOfWeek();
    }

    /**
     * Load in background an adresse arround location
     * @param context Host activity or application context
     * @return Adresse arround location
     */
    @WorkerThread
    public JSONObject preloadLocationBackground(Context context) {
        // Uses the platform Geocoder, which blocks, hence the worker-thread annotation; returns
        // null when there is no user location, the lookup fails or it yields no usable first
        // address line.
        if ( userLocation != null ) {
            List<Address> addresses = null;
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            // Asks for at most one result; an IOException is logged and addresses stays null.
            try { addresses = gcd.getFromLocation(userLocation.getLatitude(), userLocation.getLongitude(), 1); } catch (IOException e) {
                SSUtils.log(classTAG, "Error preloadLocationBackground : " + e.getMessage());
            }
            if ( addresses != null ) {
                if ( addresses.size() > 0 ) {
                    try {
                        // Only the first address line becomes the description; when it is null or
                        // empty the method falls through to return null.
                        String ad = addresses.get(0).getAddressLine(0);
                        if ( ad != null && ad.length() > 0 ) {
                            JSONObject adresse = new JSONObject();
                            SSJSONUtils.setValue(adresse, "description", ad);
                            // countryCode is added only when the platform supplies one.
                            if (addresses.get(0).getCountryCode() != null) {
                                SSJSONUtils.setValue(adresse, "countryCode", addresses.get(0).getCountryCode());
                            }
                            return adresse;
                        }
                    } catch (Exception e) {
                        SSUtils.log(classTAG, "Error preloadLocationBackground : " + e.getMessage());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Load an adresse arround location
     * @param context Host activity or application context
     */
    public void preloadLocation(Context context) {
        // Runs getAdresseWithCoordinatesBackground, the web geocode lookup, rather than the
        // Geocoder path above; does nothing when there is no user location.
        if ( userLocation != null ) {
            GetAdresseWithCoordinatesTask getAdresse = new GetAdresseWithCoordinatesTask();
            getAdresse.setContext(context);
            getAdresse.setGeolocation(this);
            getAdresse.setCoordinates(userLocation);
            // The callback runs after the task finishes and replaces currentAdresse
            // unconditionally, so a failed lookup sets it to null.
            getAdresse.setOnGeolocationAdresseListener((geolocation, adresse) -> {
                currentAdresse = adresse;
            });
            getAdresse.startTask();
        }
    }

    /**
     * Update user groups
     * @param customer User profile
     */
    public void updateGroupes(JSONObject customer) {
        // A null profile leaves the current groups untouched.
        if ( customer == null) { return; }

        // Rebuilt from scratch: "2" first, then "3" for a signed-in id or "1" otherwise, then
        // every profile group in order with no de-duplication. For id_customer "42" and groups
        // ["3","7"] the result is ["2","3","3","7"].
        groupes.clear();
        groupes.add("2");
        String user_id = SSJSONUtils.getStringValue(customer, "id_customer");
        if ( isCustomerId(user_id) ) {
            groupes.add("3");
        } else {
            groupes.add("1");
        }

        // When the profile has no groups array, only the two base entries remain.
        JSONArray groups = SSJSONUtils.getJSONArray(customer, "groups");
        if ( groups != null ) {
            for ( int i = 0; i < groups.length(); i++ ) {
                try {
                    String group = groups.getString(i);
                    groupes.add(group);
                } catch (Exception e) {
                    SSUtils.log(classTAG, "Error updateGroupes : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Update user cagnotte
     * @param customer User profile
     */
    public void updateCagnotte(JSONObject customer) {
        // A null profile keeps the previous balance.
        if ( customer == null) { return; }

        // Reset first, so a missing or empty customer_loyalty_cagnotte leaves a balance of 0.
        cagnotteDisponible = 0.0;
        String cagnotte = SSJSONUtils.getStringValue(customer, "customer_loyalty_cagnotte");
        if ( cagnotte.length() > 0 ) {
            double cagnotteDouble;
            // "12.50" gives 12.5, and text that does not parse gives 0.
            try { cagnotteDouble = Double.parseDouble(cagnotte); } catch (Exception ignored) { cagnotteDouble = 0.; }
            cagnotteDisponible = cagnotteDouble;
        }
    }

    /**
     * Callback used by GetCartTask once its background call finishes.
     */
    public interface OnGeolocationCartSetListener {
        /**
         * error is the response returned by getCartBackground, which is null both on success and
         * on failure.
         */
        void result(SSGeolocation geolocation, JSONObject error);
    }

    /**
     * Runs getCartBackground off the main thread with the previous store, date and time set
     * through its setters, then reports the outcome to the listener.
     */
    private class GetCartTask extends SSAsyncTask {
        private Context context;
        private int idStore;
        private String previousIdStore;
        private String previousOrderDate;
        private String previousOrderTime;
        private JSONObject error;
        private OnGeolocationCartSetListener onGeolocationCartSetListener;

        public void setContext(Context c) { context = c; }
        public void setIdStore(int i) { idStore = i; }
        private void setPreviousIdStore(String s) { previousIdStore = s; }
        private void setPreviousOrderDate(String s) { previousOrderDate = s; }
        private void setPreviousOrderTime(String s) { previousOrderTime = s; }
        private void setOnGeolocationCartSetListener(OnGeolocationCartSetListener l) { onGeolocationCartSetListener = l; }
        @Override
        protected Void doInBackground(Void... params) {
            // Any exception leaves error null, so the listener cannot tell it apart from success.
            try { error = SSGeolocation.this.getCartBackground(context, idStore, previousIdStore, previousOrderDate, previousOrderTime); } catch (Exception ignored) { }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Passes the static singleton field rather than SSGeolocation.this.
            if (onGeolocationCartSetListener != null) { onGeolocationCartSetListener.result(geolocation, error); }
        }
    }

    /*************************** GET ADRESSE WITH COORDINATES ***************************/

    public interface OnGeolocationAdresseListener {
        /**
         * adresse is null when the geocode failed, gave no results or threw.
         */
        void getAdresse(SSGeolocation geolocation, JSONObject adresse);
    }

    /**
     * Load an adresse based on coordinates
     * @param context Host activity or application context
     * @param coordinates Adresse coordinates
     * @param listener Listener triggered when data has been loaded
     */
    public void adresseWithCoordinate(Context context, Location coordinates, OnGeolocationAdresseListener listener) {
        // With null coordinates no task is started and the listener is never called.
        if ( coordinates != null ) {
            GetAdresseWithCoordinatesTask getAdresse = new GetAdresseWithCoordinatesTask();
            getAdresse.setContext(context);
            getAdresse.setGeolocation(this);
            getAdresse.setCoordinates(coordinates);
            getAdresse.setOnGeolocationAdresseListener(listener);
            getAdresse.startTask();
        }
    }

    /**
     * Background wrapper for getAdresseWithCoordinatesBackground; the listener receives the
     * geolocation reference set through setGeolocation.
     */
    private class GetAdresseWithCoordinatesTask extends SSAsyncTask {
        private Context context;
        private SSGeolocation geolocation;
        private Location coordinates;
        private JSONObject adresse;
        private OnGeolocationAdresseListener onGeolocationAdresseListener;

        private void setContext(Context c) { context = c; }
        private void setGeolocation(SSGeolocation g) { geolocation = g; }
        private void setCoordinates(Location c) { coordinates = c; }
        private void setOnGeolocationAdresseListener(OnGeolocationAdresseListener l) { onGeolocationAdresseListener = l; }
        @Override
        protected Void doInBackground(Void... params) {
            // Any exception is turned into a null address for the listener.
            try { adresse = SSGeolocation.this.getAdresseWithCoordinatesBackground(context, coordinates); } catch (Exception e) { adresse = null; }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs after the background work, so the listener sees the final adresse value.
            if (onGeolocationAdresseListener != null) { onGeolocationAdresseListener.getAdresse(geolocation, adresse); }
        }
    }

    /**
     * Complete in background an adresse with its coordinates
     * @param context Host activity or application context
     * @param adresse Adresse to complete
     * @return Adresse with its coordinates
     */
    @WorkerThread
    public JSONObject adresseWithAdresseBackground(Context context, JSONObject adresse) {
        // Two routes: non-zero latitude and longitude are copied to lat/lng; otherwise a place_id
        // is resolved, first from the local cache when there is no description, then through the
        // place web service. The passed object is changed in place and returned; with neither
        // coordinates nor place_id it comes back unchanged.
        double latitude = SSJSONUtils.getDoubleValue(adresse, "latitude");
        double longitude = SSJSONUtils.getDoubleValue(adresse, "longitude");
        String place_id = SSJSONUtils.getStringValue(adresse, "place_id");

        // A zero in either coordinate counts as missing, so the place_id route is used instead.
        if (latitude != 0.0 && longitude != 0.0) {
            SSJSONUtils.setValue(adresse, "lat", latitude);
            SSJSONUtils.setValue(adresse, "lng", longitude);
        } else if (place_id.length() > 0) {
            String description = SSJSONUtils.getStringValue(adresse, "description");
            String formatted_address = SSJSONUtils.getStringValue(adresse, "formatted_address");
            String formated_address = SSJSONUtils.getStringValue(adresse, "formated_address");

            // The first non-empty one of description, formatted_address and formated_address
            // becomes the description sent to the place service.
            if (description.length() > 0) {
                // já existe a descrição
            } else if (formatted_address.length() > 0) {
                description = formatted_address;
            } else if (formated_address.length() > 0) {
                description = formated_address;
            } else {
                description = "";
            }

            // The local SSShopDAO lookup is tried only when no description is known; a hit returns
            // the merge of the address and the cached place, with no web call.
            if (description.length() == 0) {
                // null is passed as the description here because this branch only runs when none
                // exists.
                JSONObject place = SSShopDAO.place(context, place_id, null);
                if (place != null) {
                    return SSUtils.mergeJSONObjects(adresse, place);
                }
            }

            // Reached when a description exists or the cache had no entry for the place_id.
            JSONObject place = SSWebServices.place(context, place_id, description);
            if (place != null) {
                double lat = SSJSONUtils.getDoubleValue(place, "lat");
                double lng = SSJSONUtils.getDoubleValue(place, "lng");
                // Zero coordinates from the service are ignored, so the address keeps whatever
                // lat/lng it had.
                if (lat != 0.0 && lng != 0.0) {
                    SSJSONUtils.setValue(adresse, "lat", lat);
                    SSJSONUtils.setValue(adresse, "lng", lng);
                }
            }
        }

        // In every branch except the cache hit this is the same object the caller passed in.
        return adresse;
    }

    public interface OnGeolocationAdresseWithAdresseListener {
        void getAdresse(SSGeolocation geolocation, JSONObject adresse);
    }

    /**
     * Complete an adresse with its coordinates
     * @param context Host activity or application context
     * @param adresse Adresse to complete
     * @param listener Listener triggered when data has been loaded
     */
    public void adresseWithAdresse(Context context, JSONObject adresse, OnGeolocationAdresseWithAdresseListener listener) {
        // A null address starts no task and never calls the listener.
        if ( adresse != null ) {
            GetAdresseWithAdresseTask getAdresse = new GetAdresseWithAdresseTask();
            getAdresse.setContext(context);
            getAdresse.setAdresse(adresse);
            getAdresse.setOnGeolocationAdresseWithAdresseListener(listener);
            getAdresse.startTask();
        }
    }

    /**
     * Background wrapper around getAdresseWithAdresseBackground, which changes the passed object
     * in place.
     */
    private class GetAdresseWithAdresseTask extends SSAsyncTask {
        private Context context;
        private JSONObject adresse;
        private OnGeolocationAdresseWithAdresseListener onGeolocationAdresseWithAdresseListener;
        private void setContext(Context c) { context = c; }
        private void setAdresse(JSONObject a) { adresse = a; }
        private void setOnGeolocationAdresseWithAdresseListener(OnGeolocationAdresseWithAdresseListener l) { onGeolocationAdresseWithAdresseListener = l; }
        @Override
        protected Void doInBackground(Void... params) {
            // The return value is ignored: the listener relies on the in-place changes to adresse.
            // An exception, for example from unparseable latitude text, leaves the object partly
            // or not at all completed.
            try { SSGeolocation.this.getAdresseWithAdresseBackground(context, adresse); } catch (Exception ignored) { }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hands over the static singleton and the same adresse object that was passed to
            // adresseWithAdresse.
            if (onGeolocationAdresseWithAdresseListener != null) { onGeolocationAdresseWithAdresseListener.getAdresse(geolocation, adresse); }
        }
    }

    /*************************** CART SET ***************************/

    /**
     * Update in background the cart configuration of the current adresse
     * @param context Host activity or application context
     * @param ignoreCurrent Indicate if current adresse should be ignored
     * @return Error returned by the delivery options, null otherwise
     */
    @WorkerThread
    public JSONObject cartSetBackground(Context context, Integer argNow, Date argOrderDate, Boolean argVae, Integer argIdStore, boolean ignoreCurrent) {
        // Unless ignoreCurrent is set, values already stored in currentAdresse override argNow and
        // argOrderDate. For example, a stored now of "0" makes now 0 whatever argNow is, and a
        // stored now that does not parse becomes 1.
        Integer now = argNow;
        Date orderDate = argOrderDate;

        // update time
        if ( !ignoreCurrent && currentAdresse != null ) {
            // An empty stored now keeps the argument value.
            String now_string = SSJSONUtils.getStringValue(currentAdresse, "now");
            if (!now_string.isEmpty()) {
                // Text that does not parse falls back to 1, not to argNow.
                try { now = Integer.parseInt(now_string); } catch (Exception ignored) { now = 1; }
            }

            String order_date = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            String order_time = SSJSONUtils.getStringValue(currentAdresse, "order_time");
            if (!order_date.isEmpty() && !order_time.isEmpty()) {
                // Needs both date and time; they are joined with a space and parsed with the
                // date-time pattern.
                orderDate = SSFormatters.date(context, order_date + ( order_date.length() > 0 ? " " + order_time  : ""), yyyyMMddHHmmss);
                // If parsing returns null, the argument date is used instead.
                if ( orderDate != null ) { } else { orderDate = argOrderDate; }
            }
        }

        // Creating an empty object here means every later step can write to currentAdresse even
        // when no address was chosen.
        if (currentAdresse == null) { currentAdresse = new JSONObject(); }
        if (now == null) { now = 1; }
        if (orderDate == null) { orderDate = new Date(); }
        Boolean vae = argVae;
        Integer idStore = argIdStore;
        // Defaults: now 1, current time, delivery mode (vae false) and store 0.
        if (vae == null) { vae = false; }
        if (idStore == null) { idStore = 0; }

        // Store id, date and time are read before they are overwritten so that getCartBackground
        // can tell whether the store changed.
        try {
            // get current
            String previousIdStore = SSJSONUtils.getStringValue(currentAdresse, "id_store");
            String previousOrderDate = SSJSONUtils.getStringValue(currentAdresse, "order_date");
            String previousOrderTime = SSJSONUtils.getStringValue(currentAdresse, "order_time");

            // define order configuration
            currentAdresse.put("now", String.valueOf(now));
            // The order moment is split into a date string and a time string with the yyyyMMdd and
            // HHmmss patterns; vae is stored as "1" or "0".
            currentAdresse.put("order_date", SSFormatters.string(context, orderDate, yyyyMMdd));
            currentAdresse.put("order_time", SSFormatters.string(context, orderDate, HHmmss));
            currentAdresse.put("vae", vae ? "1" : "0");

            // Only a VAE order with a positive store id gets id_store written directly; in every
            // other case the delivery path decides the store.
            if ( vae && idStore > 0 ) {
                currentAdresse.put("id_store", String.valueOf(idStore));
            } else {
                // A saved address id becomes id_address_delivery; an address without one is marked
                // "new".
                String id_address = SSJSONUtils.getStringValue(currentAdresse, "id_address");
                if ( id_address != null && ! id_address.isEmpty() ) {
                    currentAdresse.put("id_address_delivery", id_address);
                } else {
                    currentAdresse.put("id_address_delivery", "new");
                }

                // The store is resolved only when a postcode exists: in manual autocomplete mode
                // or without coordinates, ignore_geo_validation "1" is set; with coordinates,
                // string latitude and longitude are added. On an empty error, id_store,
                // id_postcode and id_district are copied back.
                String postcode = SSJSONUtils.getStringValue(currentAdresse, "postcode");
                if ( postcode != null && ! postcode.isEmpty() ) {
                    int jour = SSFormatters.dayOfWeek(orderDate);
                    String heure = SSFormatters.string(context, orderDate, HHmm);
                    // The jour and heure values above are computed but not passed to any call that
                    // follows.
                    String addressAutoCompleteMode = SSSetupDAO.configuration(context, "_ADDRESS_AUTOCOMPLETE_MODE_");

                    double lat = SSJSONUtils.getDoubleValue(currentAdresse, "lat");
                    double lng = SSJSONUtils.getDoubleValue(currentAdresse, "lng");

                    // The flag is written into currentAdresse itself, so it stays there for later
                    // delivery options calls.
                    if (addressAutoCompleteMode.contentEquals("manual")) {
                        SSJSONUtils.setValue(currentAdresse, "ignore_geo_validation", "1");
                        JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse, true);
                        if ( deliveryoptions != null ) {
                            String error = SSJSONUtils.getStringValue(deliveryoptions, "error");
                            if ( error.isEmpty() ) {
                                SSJSONUtils.setValue(currentAdresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                                SSJSONUtils.setValue(currentAdresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                                SSJSONUtils.setValue(currentAdresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                            }
                        }
                    } else {
                        // Either coordinate being exactly 0 counts as no position, which leads to
                        // the same request as manual mode.
                        if ( lat == 0.0D || lng == 0.0D ) {
                            SSJSONUtils.setValue(currentAdresse, "ignore_geo_validation", "1");
                            JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse, true);
                            if ( deliveryoptions != null ) {
                                String error = SSJSONUtils.getStringValue(deliveryoptions, "error");
                                if ( error.isEmpty() ) {
                                    SSJSONUtils.setValue(currentAdresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                                    SSJSONUtils.setValue(currentAdresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                                    SSJSONUtils.setValue(currentAdresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                                }
                            }
                        } else {
                            // The service is sent the coordinates as strings under latitude and
                            // longitude, next to the numeric lat/lng.
                            SSJSONUtils.setValue(currentAdresse, "latitude", String.valueOf(lat));
                            SSJSONUtils.setValue(currentAdresse, "longitude", String.valueOf(lng));
                            JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse, true);
                            if ( deliveryoptions != null ) {
                                String error = SSJSONUtils.getStringValue(deliveryoptions, "error");
                                if ( error.isEmpty() ) {
                                    SSJSONUtils.setValue(currentAdresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                                    SSJSONUtils.setValue(currentAdresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                                    SSJSONUtils.setValue(currentAdresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                                }
                            }
                        }
                    }
                }
            }
            // Runs on every path; its result, an error response or null, is what this method
            // returns.
            return getCartBackground(context, idStore, previousIdStore, previousOrderDate, previousOrderTime);
        }catch (Exception e) {
            // An exception here, for example from put, also returns null, the same result as
            // success.
            SSUtils.log(classTAG, "Error cartSet : " + e.getMessage());
        }
        return null;
    }

    /**
     * Update in background the cart configuration of the current adresse
     * @param context Host activity or application context
     * @return Error returned by the delivery options, null otherwise
     */
    @WorkerThread
    public JSONObject cartSetBackground(Context context, Integer now, Date orderDate, Boolean vae, Integer idStore) {
        // Honours the values stored in currentAdresse; null arguments fall back to the defaults
        // above.
        return cartSetBackground(context, now, orderDate, vae, idStore, false);
    }

    /**
     * Reinitialize cart and wait for response
     * @param context Host activity or application context
     * @param ignoreCurrent Indicate if current adresse should be ignored
     * @return Error returned by the delivery options, null otherwise
     */
    @WorkerThread
    public JSONObject cartSetBackground(Context context, boolean ignoreCurrent) {
        // Uses all defaults; with ignoreCurrent true the stored now and order date/time are
        // replaced by 1 and the current time.
        return cartSetBackground(context, null, null, null, null, ignoreCurrent);
    }

    /**
     * Reinitialize cart and wait for response
     * @param context Host activity or application context
     * @return Error returned by the delivery options, null otherwise
     */
    @WorkerThread
    public JSONObject cartSetBackground(Context context) {
        // Rebuilds the order configuration from currentAdresse, keeping its stored now, date and
        // time.
        return cartSetBackground(context, null, null, null, null);
    }

    /*************************** GET ADRESSE WITH COORDINATES ***************************/

    @WorkerThread
    public JSONObject getAdresseWithCoordinatesBackground(Context context, Location coordinates) {
        // Null coordinates give null; any exception below also gives null, so callers see either a
        // filled object or nothing.
        if (coordinates == null) { return null; }

        JSONObject adresse = null;

        try {
            // Reverse geocode through the Google web service; only the first result is used.
            JSONObject geocode = SSWebServicesGoogle.geocode(context, coordinates);
            if (geocode != null) {
                JSONArray results = SSJSONUtils.getJSONArray(geocode, "results");
                if (results != null) {
                    if (results.length() > 0) {
                        // With no results the method returns null rather than an empty address.
                        JSONObject place = results.getJSONObject(0);
                        String place_id = SSJSONUtils.getStringValue(place, "place_id");
                        JSONArray address_components = SSJSONUtils.getJSONArray(place, "address_components");
                        adresse = new JSONObject();
                        String formatted_address = SSJSONUtils.getStringValue(place, "formatted_address");
                        // description mirrors the formatted address; if the result also has
                        // formated_address, that value overwrites both.
                        if (formatted_address != null && formatted_address.length() > 0) {
                            adresse.put("formatted_address", formatted_address);
                            adresse.put("description", formatted_address);
                        }
                        String formated_address = SSJSONUtils.getStringValue(place, "formated_address");
                        if (formated_address != null && formated_address.length() > 0) {
                            adresse.put("formatted_address", formated_address);
                            adresse.put("description", formated_address);
                        }
                        adresse.put("place_id", place_id);
                        // lat/lng come from the requested coordinates, not from the geocode
                        // result.
                        adresse.put("lat", coordinates.getLatitude());
                        adresse.put("lng", coordinates.getLongitude());
                        // A result without address_components throws here, and the catch returns
                        // null for the whole lookup.
                        for (int j = 0; j < address_components.length(); j++) {
                            JSONObject address_component = address_components.getJSONObject(j);
                            String long_name = SSJSONUtils.getStringValue(address_component, "long_name");
                            JSONArray types = SSJSONUtils.getJSONArray(address_component, "types");
                            if (types != null && types.length() > 0) {
                                // Types are matched against the array's JSON text, and the else-if
                                // order decides: a component typed both route and locality only
                                // fills street.
                                if (types.toString().contains("\"street_number\"")) {
                                    adresse.put("number", long_name);
                                } else if (types.toString().contains("\"route\"")) {
                                    adresse.put("street", long_name);
                                } else if (types.toString().contains("\"postal_code\"")) {
                                    adresse.put("postcode", long_name);
                                } else if (types.toString().contains("\"locality\"")) {
                                    // A locality also fills postcode while no postal_code has been
                                    // seen; with components [locality "Lyon", postal_code
                                    // "69001"], postcode is first "Lyon" and then "69001".
                                    adresse.put("city", long_name);
                                    if (SSJSONUtils.getStringValue(adresse, "postcode").length() == 0) {
                                        adresse.put("postcode", long_name);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) { adresse = null; }

        return adresse;
    }

    /*************************** ADRESSE DELIVERY OPTIONS ***************************/

    @WorkerThread
    public JSONObject getAdresseWithAdresseBackground(Context context, JSONObject adresse) {
        // Unlike adresseWithAdresseBackground, this reads latitude/longitude as text, skips the
        // local cache and writes lat/lng even when the place service returns zeros.
        String sLatitude = SSJSONUtils.getStringValue(adresse, "latitude");
        String sLongitude = SSJSONUtils.getStringValue(adresse, "longitude");

        if ( sLatitude.length() > 0 && sLongitude.length() > 0 ) {
            // Non-numeric text throws NumberFormatException to the caller;
            // GetAdresseWithAdresseTask catches it.
            double latitude = Double.parseDouble(sLatitude);
            double longitude = Double.parseDouble(sLongitude);
            SSJSONUtils.setValue(adresse, "lat", latitude);
            SSJSONUtils.setValue(adresse, "lng", longitude);
        } else {
            String place_id = SSJSONUtils.getStringValue(adresse, "place_id");
            // Without coordinates or place_id the address is returned unchanged.
            if ( place_id.length() > 0 ) {
                String description = SSJSONUtils.getStringValue(adresse, "description");
                String formatted_address = SSJSONUtils.getStringValue(adresse, "formatted_address");
                String formated_address = SSJSONUtils.getStringValue(adresse, "formated_address");
                if (description.length() > 0) {
                    // já existe a descrição
                } else if (formatted_address.length() > 0) {
                    description = formatted_address;
                } else if (formated_address.length() > 0) {
                    description = formated_address;
                } else {
                    description = "";
                }
                // The description falls back in the same order as in adresseWithAdresseBackground
                // and may be empty.
                JSONObject place = SSWebServices.place(context, place_id, description);
                if ( place != null ) {
                    double latitude = SSJSONUtils.getDoubleValue(place, "lat");
                    double longitude = SSJSONUtils.getDoubleValue(place, "lng");
                    // Written even when the service lacks the keys, so lat/lng can end up as the
                    // values getDoubleValue gives for missing data.
                    SSJSONUtils.setValue(adresse, "lat", latitude);
                    SSJSONUtils.setValue(adresse, "lng", longitude);
                }
            }
        }

        // Always the same object that was passed in, changed in place.
        return adresse;
    }

    /**
     * Sends currentAdresse to delivery options and copies back every non-empty now, order_date,
     * order_time, vae, minimum_shipping and id_store. When the store id changed, it refreshes that
     * store's modifiers and out-of-stock list. A null response or an exception also returns null,
     * the same as success.
     */
    @WorkerThread
    public JSONObject getCartBackground(Context context, int idStore, String previousIdStore, String previousOrderDate, String previousOrderTime) {
        try {
            // The whole currentAdresse is sent; a null response skips every update and the method
            // returns null.
            JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse);

            if (deliveryoptions != null) {

                // check error
                if (deliveryoptions.has("error")) { return deliveryoptions; }

                // update time
                String now = SSJSONUtils.getStringValue(deliveryoptions, "now");
                // Only non-empty fields are copied, so a response that omits one leaves the
                // current value in place.
                if ( now != null && ! now.isEmpty() ) { currentAdresse.put("now", now); }
                String order_date = SSJSONUtils.getStringValue(deliveryoptions, "order_date");
                if ( order_date != null && ! order_date.isEmpty() ) { currentAdresse.put("order_date", order_date); }
                String order_time = SSJSONUtils.getStringValue(deliveryoptions, "order_time");
                if ( order_time != null && ! order_time.isEmpty() ) { currentAdresse.put("order_time", order_time); }
                String vae = SSJSONUtils.getStringValue(deliveryoptions, "vae");
                if ( vae != null && ! vae.isEmpty() ) { currentAdresse.put("vae", vae); }
                String minimum_shipping = SSJSONUtils.getStringValue(deliveryoptions, "minimum_shipping");
                if ( minimum_shipping != null && ! minimum_shipping.isEmpty() ) { currentAdresse.put("minimum_shipping", minimum_shipping); }

                // A new non-empty id_store here is what triggers the store refresh below.
                String store = SSJSONUtils.getStringValue(deliveryoptions, "id_store");
                if ( store != null && ! store.isEmpty() ) { currentAdresse.put("id_store", store); }

                // Posted with code 1 after currentAdresse is updated and before the store refresh.
                EventBus.getDefault().post(new SSBusMessage(1, deliveryoptions));

                // check store
                String id_store = SSJSONUtils.getStringValue(currentAdresse, "id_store");
                // Refresh happens when there was no previous store or the id changed: "3" to "5"
                // refreshes, "5" to "5" does not.
                if ( previousIdStore == null || ! id_store.contentEquals(previousIdStore) ) {
                    JSONObject storeJSON = SSWebServices.store(context, id_store);
                    if (storeJSON != null) {
                        JSONObject modifiers = SSJSONUtils.getJSONObject(storeJSON, "modifiers");
                        if (modifiers != null) {
                            // The stockout list is fetched only when the store has modifiers;
                            // unavailableProducts is replaced only when a products array comes
                            // back.
                            JSONObject stockoutProductResult = SSWebServices.stockoutproduct(context, id_store);
                            if (stockoutProductResult != null) {
                                JSONArray products = SSJSONUtils.getJSONArray(stockoutProductResult, "products");
                                if (products != null) {
                                    // Cleared just before refilling, so a response without
                                    // products keeps the previous store's list.
                                    unavailableProducts.clear();
                                    for (int i = 0; i < products.length(); i++) {
                                        try {
                                            // Entries that are not integers are logged and
                                            // skipped; the rest are still added.
                                            int product = Integer.parseInt(products.getString(i));
                                            unavailableProducts.add(product);
                                        } catch (Exception e) {
                                            SSUtils.log(classTAG, "Error getCartBackground : " + e.getMessage());
                                        }
                                    }
                                }
                            }

                            // Product and payment-mode modifiers are saved separately; each is
                            // skipped when absent.
                            JSONArray products = SSJSONUtils.getJSONArray(modifiers, "products");
                            if (products != null) {
                                SSCarteDAO.saveModifiers(context, products);
                            }
                            JSONArray payment_modes = SSJSONUtils.getJSONArray(modifiers, "payment_modes");
                            if (payment_modes != null) {
                                int id_store_int = 0;
                                // A non-numeric store id is saved as 0.
                                try { id_store_int = Integer.parseInt(id_store); } catch (Exception ignored) {}
                                SSSetupDAO.saveModifiers(context, payment_modes, id_store_int);
                            }
                            // Runs whenever modifiers existed, even if neither array was present.
                            SSShopDAO.updateMessages(context);
                        }
                    }
                }

                // check hours
                String order_date_post = SSJSONUtils.getStringValue(currentAdresse, "order_date");
                String order_time_post = SSJSONUtils.getStringValue(currentAdresse, "order_time");
                if ( order_date_post.contentEquals(previousOrderDate) && order_time_post.contentEquals(previousOrderTime) ) { }
            }

        } catch (Exception e) {
            SSUtils.log(classTAG, "Error getCartBackground : " + e.getMessage());
        }
        return null;
    }

    /*************************** PREPARE CART ***************************/

    public Integer prepareCart(Context context, JSONObject customer) {
        // update cart
        presetAdresse = false;
        // Cleared first so every failed path below starts from no address, and the final
        // isCartPrepared check reflects only what this call rebuilt.
        currentAdresse = null;

        // A null cart or a non-empty error skips straight to the fallbacks, with currentAdresse
        // still null.
        JSONObject cart = SSWebServices.cart(context);
        if ( cart != null ) {
            String error = SSJSONUtils.getStringValue(cart, "error");
            if ( error.isEmpty() ) {
                currentAdresse = new JSONObject();
                // Only positive now and id_store and non-empty strings are copied, so missing cart
                // fields stay absent instead of becoming zeros.
                int now = SSJSONUtils.getIntValue(cart, "now");
                if ( now > 0 ) { SSJSONUtils.setValue(currentAdresse, "now", now); }
                String order_date = SSJSONUtils.getStringValue(cart, "order_date");
                if ( ! order_date.isEmpty() ) { SSJSONUtils.setValue(currentAdresse, "order_date", order_date); }
                String order_time = SSJSONUtils.getStringValue(cart, "order_time");
                if ( ! order_time.isEmpty() ) { SSJSONUtils.setValue(currentAdresse, "order_time", order_time); }
                String minimum_shipping = SSJSONUtils.getStringValue(cart, "minimum_shipping");
                if ( ! minimum_shipping.isEmpty() ) { SSJSONUtils.setValue(currentAdresse, "minimum_shipping", minimum_shipping); }
                int id_store = SSJSONUtils.getIntValue(cart, "id_store");
                if ( id_store > 0 ) { SSJSONUtils.setValue(currentAdresse, "id_store", id_store); }

                // vae is always copied, as a boolean; for a VAE cart the address steps below are
                // skipped.
                boolean vae = SSJSONUtils.getBooleanValue(cart, "vae");
                SSJSONUtils.setValue(currentAdresse, "vae", vae);

                // Delivery cart: the customer's saved address matching id_address_delivery is
                // completed with coordinates and merged in; the loop stops at the first match.
                if ( ! vae ) {
                    int id_address_delivery = SSJSONUtils.getIntValue(cart, "id_address_delivery");
                    if ( id_address_delivery > 0 ) {
                        SSJSONUtils.setValue(currentAdresse, "id_address_delivery", id_address_delivery);
                        if ( customer != null ) {
                            int id_customer = SSJSONUtils.getIntValue(customer, "id_customer");
                            JSONArray adresses = SSJSONUtils.getJSONArray(customer, "address");
                            // Needs a signed-in customer (positive id) with at least one saved
                            // address; otherwise only the id is recorded.
                            if ( id_customer > 0 && adresses != null && adresses.length() > 0 ) {
                                try {
                                    for ( int i = 0; i < adresses.length(); i++ ) {
                                        JSONObject adresse = adresses.getJSONObject(i);
                                        int id_address = SSJSONUtils.getIntValue(adresse, "id_address");
                                        if ( id_address == id_address_delivery ) {
                                            // When prepareCart runs on the singleton, shared() is
                                            // this same instance.
                                            JSONObject cartAdresse = shared().adresseWithAdresseBackground(context, adresse);
                                            if ( cartAdresse != null ) {
                                                currentAdresse = SSUtils.mergeJSONObjects(currentAdresse, cartAdresse);
                                            }
                                            break;
                                        }
                                    }
                                } catch (Exception ignored) { }
                            }
                        }
                    }

                    // Still without a position, the cart's place_id is used: a session address
                    // with that place_id is reused, otherwise one is built from the place lookup.
                    double lat = SSJSONUtils.getDoubleValue(currentAdresse, "lat");
                    double lng = SSJSONUtils.getDoubleValue(currentAdresse, "lng");
                    if ( lat == 0.0D || lng == 0.0D ) {
                        // No lat lng

                        boolean adresseFound = false;

                        // Without a place_id nothing is added here and the address keeps no
                        // coordinates.
                        String place_id = SSJSONUtils.getStringValue(cart, "place_id");
                        if ( !place_id.isEmpty() ) {
                            SSJSONUtils.setValue(currentAdresse, "place_id", place_id);
                            // There is no break, so several matching session addresses are each
                            // merged in order and the last one wins on shared keys.
                            for ( JSONObject adresse : sessionAdresses ) {
                                String place_id_tmp = SSJSONUtils.getStringValue(adresse, "place_id");
                                String id_address_session = SSJSONUtils.getStringValue(adresse, "id_address_session");
                                if ( place_id_tmp.contentEquals(place_id) && ! id_address_session.isEmpty() ) {
                                    // Adresse already set
                                    SSJSONUtils.setValue(currentAdresse, "id_address_session", id_address_session);
                                    SSJSONUtils.setValue(currentAdresse, "id_address_delivery", "new");
                                    // The session entry is merged on top, so its fields replace
                                    // the cart's for the same keys.
                                    currentAdresse = SSUtils.mergeJSONObjects(currentAdresse, adresse);
                                    adresseFound = true;
                                }
                            }
                            // A new session address gets the next session id and the "new" marker,
                            // then is remembered in sessionAdresses; a failed lookup drops
                            // currentAdresse to null.
                            if ( ! adresseFound ) {
                                // No adresse set so get the adresse from the place_id
                                JSONObject cartAdresse = shared().adresseWithAdresseBackground(context, currentAdresse);
                                if ( cartAdresse != null ) {
                                    currentAdresse = SSUtils.mergeJSONObjects(currentAdresse, cartAdresse);
                                    // The first address built this session gets id 1.
                                    int id_address_session = shared().generateIdAdresseSession();
                                    SSJSONUtils.setValue(currentAdresse, "id_address_session", id_address_session);
                                    SSJSONUtils.setValue(currentAdresse, "id_address_delivery", "new");
                                    sessionAdresses.add(currentAdresse);
                                } else {
                                    currentAdresse = null;
                                }
                            }
                        }
                    }

                    // Check local commande
                    if ( currentAdresse != null ) {
                        // The store is resolved locally only when order date, order time and
                        // postcode are all present.
                        String order_date_tmp = SSJSONUtils.getStringValue(currentAdresse, "order_date");
                        String order_time_tmp = SSJSONUtils.getStringValue(currentAdresse, "order_time");
                        String postcode_tmp = SSJSONUtils.getStringValue(currentAdresse, "postcode");
                        if (!order_date_tmp.isEmpty() && !order_time_tmp.isEmpty() && !postcode_tmp.isEmpty()) {
                            Date orderDate = SSFormatters.date(context, order_date_tmp + " " + order_time_tmp, yyyyMMddHHmmss);
                            int jour = SSFormatters.dayOfWeek(orderDate);
                            String heure = SSFormatters.string(context, orderDate, HHmm);
                            String addressAutoCompleteMode = SSSetupDAO.configuration(context, "_ADDRESS_AUTOCOMPLETE_MODE_");

                            double latTmp = SSJSONUtils.getDoubleValue(currentAdresse, "lat");
                            double lngTmp = SSJSONUtils.getDoubleValue(currentAdresse, "lng");
                            // Manual mode always asks with ignore_geo_validation; in the other
                            // mode a missing position means no request is made.
                            if (addressAutoCompleteMode.contentEquals("manual")) {
                                SSJSONUtils.setValue(currentAdresse, "ignore_geo_validation", "1");
                                JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse, true);
                                if ( deliveryoptions != null ) {
                                    String error_tmp = SSJSONUtils.getStringValue(deliveryoptions, "error");
                                    if ( error_tmp.isEmpty() ) {
                                        SSJSONUtils.setValue(currentAdresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                                        SSJSONUtils.setValue(currentAdresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                                        SSJSONUtils.setValue(currentAdresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                                    }
                                }
                            } else {
                                // With a zero coordinate nothing is asked, and the store from the
                                // cart, if any, stays.
                                if ( latTmp == 0.0D || lngTmp == 0.0D ) {

                                } else {
                                    SSJSONUtils.setValue(currentAdresse, "latitude", String.valueOf(latTmp));
                                    SSJSONUtils.setValue(currentAdresse, "longitude", String.valueOf(lngTmp));
                                    JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, currentAdresse, true);
                                    if ( deliveryoptions != null ) {
                                        String error_tmp = SSJSONUtils.getStringValue(deliveryoptions, "error");
                                        if ( error_tmp.isEmpty() ) {
                                            SSJSONUtils.setValue(currentAdresse, "id_store", SSJSONUtils.getStringValue(deliveryoptions, "id_store"));
                                            SSJSONUtils.setValue(currentAdresse, "id_postcode", SSJSONUtils.getStringValue(deliveryoptions, "id_postcode"));
                                            SSJSONUtils.setValue(currentAdresse, "id_district", SSJSONUtils.getStringValue(deliveryoptions, "id_district"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Posted with code 1 whenever the cart came back without error, even if
                // currentAdresse was reset to null above.
                EventBus.getDefault().post(new SSBusMessage(1, cart));

                // Each branch above writes id_store as a number or a string, and both are read
                // here; a positive store always gets its modifiers refreshed, unlike
                // getCartBackground, which refreshes only when the id changes.
                int id_store_current = SSJSONUtils.getIntValue(currentAdresse, "id_store");
                if ( id_store_current > 0 ) {
                    JSONObject storeJSON = SSWebServices.store(context, String.valueOf(id_store_current));
                    if ( storeJSON != null ) {
                        JSONObject modifiers = SSJSONUtils.getJSONObject(storeJSON, "modifiers");
                        if ( modifiers != null ) {
                            // Same stockout handling as getCartBackground: the list is replaced
                            // only when a products array comes back, and bad entries are skipped.
                            JSONObject stockoutProductResult = SSWebServices.stockoutproduct(context, String.valueOf(id_store_current));
                            if ( stockoutProductResult != null ) {
                                JSONArray products = SSJSONUtils.getJSONArray(stockoutProductResult, "products");
                                if (products != null) {
                                    unavailableProducts.clear();
                                    for ( int i = 0; i < products.length(); i++ ) {
                                        try {
                                            int product = Integer.parseInt(products.getString(i));
                                            unavailableProducts.add(product);
                                        } catch (Exception e) {
                                            SSUtils.log(classTAG, "Error prepareCart : " + e.getMessage());
                                        }
                                    }
                                }
                            }

                            JSONArray products = SSJSONUtils.getJSONArray(modifiers, "products");
                            if ( products != null ) {
                                SSCarteDAO.saveModifiers(context, products);
                                // Code 4 follows a save of product modifiers and code 5 a save of
                                // payment modes; each is posted only when its array exists.
                                EventBus.getDefault().post(new SSBusMessage(4, cart));
                            }
                            JSONArray payment_modes = SSJSONUtils.getJSONArray(modifiers, "payment_modes");
                            if ( payment_modes != null ) {
                                SSSetupDAO.saveModifiers(context, payment_modes, id_store_current);
                                EventBus.getDefault().post(new SSBusMessage(5, 0));
                            }
                            SSShopDAO.updateMessages(context);

                            // Returns only when the store has modifiers; otherwise the
                            // isCartPrepared check below decides.
                            return  0;
                        }
                    }
                }
            }
        }

        // check result
        if ( isCartPrepared() ) {
            // 0 means a store is assigned. The fallbacks below return 0 when they set an address,
            // 2 when a past-order address is far from the device, and null when nothing could be
            // set.
            return 0;
        } else {
            // reset current adresse
            currentAdresse = null;

            // Guests, and signed-in customers with no orders, use the device location; others
            // reuse their first listed order.
            int id_customer = 0;
            JSONArray orders = null;
            if ( customer != null ) {
                id_customer = SSJSONUtils.getIntValue(customer, "id_customer");
                orders = SSJSONUtils.getJSONArray(customer, "orders");
            }

            // A null customer, a non-positive id, no orders array or an empty one all lead to the
            // location path.
            if ( customer == null || id_customer <= 0 || orders == null || orders.length() == 0 ) {
                Location coordinates = getUserLocation();

                if ( coordinates != null ) {
                    // Reverse geocodes the device position with the web geocode service; a null
                    // result ends with null.
                    JSONObject adresse = shared().getAdresseWithCoordinatesBackground(context, coordinates);

                    if ( adresse != null ) {
                        // Ajout coordonnées
                        String postcode = SSJSONUtils.getStringValue(adresse, "postcode");
                        // Both the numeric and the string coordinate keys are set because the
                        // delivery options call and cartSetBackground read different ones.
                        SSJSONUtils.setValue(adresse, "lat", coordinates.getLatitude());
                        SSJSONUtils.setValue(adresse, "lng", coordinates.getLongitude());
                        SSJSONUtils.setValue(adresse, "latitude", String.valueOf(coordinates.getLatitude()));
                        SSJSONUtils.setValue(adresse, "longitude", String.valueOf(coordinates.getLongitude()));

                        // Only a response with a non-empty id_store makes this address current; an
                        // error response carries none.
                        JSONObject deliveryoptions = SSWebServices.deliveryoptions(context, adresse, true);
                        if ( deliveryoptions != null ) {
                            String id_store_assigned = SSJSONUtils.getStringValue(deliveryoptions, "id_store");
                            // The id_store from the response is not copied into the address here;
                            // cartSetBackground below resolves the store again.
                            if ( !id_store_assigned.isEmpty() ) {
                                currentAdresse = adresse;
                            }
                        }
                        if (currentAdresse != null) {
                            // A non-null return is an error response, so the address is dropped;
                            // null means success and marks the address as preset.
                            JSONObject cart_return = cartSetBackground(context);
                            if ( cart_return != null ) {
                                currentAdresse = null;
                                return null;
                            } else {
                                presetAdresse = true;
                                return 0;
                            }
                        }
                        // Reached when the location did not map to any store.
                        currentAdresse = null;
                        return null;
                    } else {
                        currentAdresse = null;
                        return null;
                    }
                } else {
                    currentAdresse = null;
                    return null;
                }
            } else {

                try {
                    // Only the first entry of orders is used; JSON errors are caught below and end
                    // with null.
                    JSONObject first_order = orders.getJSONObject(0);
                    int id_store_order = SSJSONUtils.getIntValue(first_order, "id_store");
                    boolean vae = SSJSONUtils.getBooleanValue(first_order, "vae");

                    // A VAE order reuses its store directly through cartSetBackground with vae
                    // true and that store id.
                    if (vae) {
                        // currentAdresse is null at this point, so cartSetBackground starts from
                        // an empty object and honours no stored values.
                        JSONObject validation = shared().cartSetBackground(context, null, null, true, id_store_order);
                        if ( validation != null ) {
                            // Requires validation
                            currentAdresse = null;
                            return null;
                        } else {
                            presetAdresse = true;
                            return 0;
                        }
                    } else {
                        // For a delivery order the saved address whose id_address matches the
                        // order's id_address_delivery is used; with no match the method returns
                        // null.
                        int id_address_delivery = SSJSONUtils.getIntValue(first_order, "id_address_delivery");
                        JSONArray adresses = SSJSONUtils.getJSONArray(customer, "address");

                        // Requires a positive address id and at least one saved address on the
                        // profile.
                        if ( id_address_delivery > 0 && adresses != null && adresses.length() > 0 ) {
                            for (int i = 0; i < adresses.length(); i++) {
                                JSONObject adresse = adresses.getJSONObject(i);
                                int id_address = SSJSONUtils.getIntValue(adresse, "id_address");
                                if (id_address == id_address_delivery) {
                                    // The saved address is completed with coordinates before
                                    // cartSetBackground sends it.
                                    currentAdresse = shared().adresseWithAdresseBackground(context, adresse);

                                    // Like the other paths, a non-null result is an error response
                                    // and clears the address.
                                    JSONObject cart_return = shared().cartSetBackground(context);
                                    if ( cart_return != null ) {
                                        // Requires validation for new adresse
                                        currentAdresse = null;
                                        return null;
                                    } else {
                                        Location coordinates = getUserLocation();
                                        double latitude = SSJSONUtils.getDoubleValue(adresse, "latitude");
                                        double longitude = SSJSONUtils.getDoubleValue(adresse, "longitude");
                                        // The distance check needs the device location and
                                        // non-zero saved latitude and longitude; without them the
                                        // address is accepted with 0.
                                        if ( coordinates != null && latitude != 0.0D && longitude != 0.0D) {
                                            Location adresseLocation = new Location("LOCATION");
                                            adresseLocation.setLatitude(latitude);
                                            adresseLocation.setLongitude(longitude);
                                            // distanceTo gives metres: 80 m away returns 0, and
                                            // 250 m away returns 2 with the address still kept as
                                            // preset.
                                            if ( adresseLocation.distanceTo(coordinates) <= 100.0D ) {
                                                presetAdresse = true;
                                                return 0;
                                            } else {
                                                // Adresse too far
                                                presetAdresse = true;
                                                // 2 tells the caller the address is set but more
                                                // than 100 m from the device.
                                                return 2;
                                            }
                                        } else {
                                            presetAdresse = true;
                                            return 0;
                                        }
                                    }
                                }
                            }

                        }

                        // Reached when the order's delivery address is not among the customer's
                        // saved addresses.
                        currentAdresse = null;
                        return null;
                    }

                } catch (Exception e) {
                    // JSON errors while reading the order or the addresses are logged and end in
                    // the null return below.
                    SSUtils.log(classTAG, "Error prepareCart : " + e.getMessage());
                }

                currentAdresse = null;
                return null;
            }
        }
    }
}
