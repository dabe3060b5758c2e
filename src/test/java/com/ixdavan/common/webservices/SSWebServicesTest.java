/*
 * Runs the app's web-service jobs end to end under Robolectric, against the server whose URL
 * StandInServer.shared() gives. setUp gives each test an empty cookie jar and writes that URL into
 * the shared preferences before any call, so no session, cart or login carries over from one test
 * to the next. Small helpers build cart items, read a cart's total and scan its products, and
 * signinMarie logs in the known account for tests that need a customer. Each test then drives one
 * job through SSWebServices, SSWebServicesGoogle or the DAOs and checks the JSON or stored rows
 * that come back.
 */
package com.ixdavan.common.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.R;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The jobs that go through SSWebServices, against the stand-in backend (stubs/server) of this JVM.
 * Each test starts a new session (new cookie jar), as a fresh app start would.
 */
@RunWith(RobolectricTestRunner.class)
public class SSWebServicesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        String baseUrl = StandInServer.shared();
        // Replacing the JVM-wide default cookie handler is what isolates the tests: a cart or
        // login left by an earlier test lives in its session cookie and is gone after this.
        CookieHandler.setDefault(new CookieManager());
        context = RuntimeEnvironment.getApplication();
        // The URL is written under the SSBaseUrlKey preference before any call is made, which is
        // how the calls in these tests reach the server.
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey), baseUrl);
    }

    /**
     * Reads total_price_ttc as a string and parses it, so a missing or non-numeric total makes the
     * test throw instead of failing an assertion.
     */
    private static double total(JSONObject cart) {
        return Double.parseDouble(SSJSONUtils.getStringValue(cart, "total_price_ttc"));
    }

    /**
     * Linear scan of the cart's products that compares id_product as a string; a cart with no
     * products array throws JSONException.
     */
    private static boolean hasProduct(JSONObject cart, String idProduct) throws Exception {
        JSONArray products = cart.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("id_product").equals(idProduct)) { return true; }
        }
        return false;
    }

    /**
     * Adds one unit of a product and puts the sidedish object on the item only when one is given;
     * the cart that cartAdd returns is handed back so the last add can be checked.
     */
    private JSONObject add(String idProduct, JSONObject sidedish) throws Exception {
        JSONObject item = new JSONObject().put("id_product", idProduct).put("quantity", 1);
        if (sidedish != null) { item.put("sidedish", sidedish); }
        return SSWebServices.cartAdd(context, item);
    }

    /**
     * Signs in the fixed test account in the current cookie session and fails the test at once if
     * that does not work, so the later steps run as that customer.
     */
    private void signinMarie() {
        JSONObject signin = SSWebServices.signin(context, "marie.dupont@example.com", "sushi2024", null);
        assertTrue(SSJSONUtils.getBooleanValue(signin, "connectionStatus"));
    }

    @Test
    public void setupIsLoadedIntoTheDaos() {
        assertTrue(SSSetupDAO.updateSetup(context));
        SSZendeskDAO.updateZendesk(context);

        // These values come from the server's data: the required version from the setup
        // configuration, 15 products, 3 shops and 2 Zendesk categories.
        assertEquals("3.0", SSSetupDAO.configuration(context, "_APP_ANDROID_REQUIRED_VERSION_"));
        assertEquals(15, SSCarteDAO.produits(context).size());
        assertEquals(3, SSShopDAO.shops(context).size());
        assertEquals(2, SSZendeskDAO.categories(context).size());
        assertTrue(SSWebServices.localization(context, "en").contains("<string name=\"annuler\">Cancel</string>"));
    }

    @Test
    public void twoProductsGiveTheCartTotals() throws Exception {
        // Take-away (no address chosen): Plateau Osaka 23.00 with a paid side dish (Gingembre 0.50), then Maki saumon 4.40
        add("102", new JSONObject().put("502", new JSONArray().put(new JSONObject().put("id", "803").put("quantity", 1))));
        JSONObject cart = add("201", null);

        // 23.00 for the tray plus 0.50 for the side dish plus 4.40 for the maki gives 27.90; the
        // 0.001 delta absorbs the floating-point error from parsing.
        assertEquals(27.90, total(cart), 0.001);
        assertEquals(32, SSJSONUtils.getIntValue(cart, "total_piece"));
        // A fresh cart() call shows that both lines were kept in the session, not only in
        // cartAdd's reply.
        assertEquals(2, SSWebServices.cart(context).getJSONArray("products").length());
    }

    @Test
    public void aVoucherLowersTheTotalAndAWrongOneIsRefused() throws Exception {
        add("102", null);
        // A refused code still returns the cart: error is non-empty and the total stays at the
        // tray's 23.00.
        JSONObject wrong = SSWebServices.discount(context, "NOPE");
        assertFalse(SSJSONUtils.getStringValue(wrong, "error").isEmpty());
        assertEquals(23.00, total(wrong), 0.001);

        // REDUC5 needs 20 euros in the cart
        JSONObject cart = SSWebServices.discount(context, "REDUC5");
        assertEquals("", SSJSONUtils.getStringValue(cart, "error"));
        // 23.00 minus the 5.00 voucher gives 18.00, and the applied voucher is listed by name.
        assertEquals(18.00, total(cart), 0.001);
        assertEquals("REDUC5", cart.getJSONArray("discounts").getJSONObject(0).getString("name"));
    }

    @Test
    public void signinWithAGoodAndAWrongPassword() {
        JSONObject wrong = SSWebServices.signin(context, "marie.dupont@example.com", "nope", null);
        assertFalse(SSJSONUtils.getBooleanValue(wrong, "connectionStatus"));
        assertNotNull(SSJSONUtils.getNullableStringValue(wrong, "message"));
        // After a failed sign-in there is no customer in the session, so id_customer reads as
        // empty.
        assertEquals("", SSJSONUtils.getStringValue(SSWebServices.customer(context), "id_customer"));

        signinMarie();
        assertEquals("Marie", SSJSONUtils.getStringValue(SSWebServices.customer(context), "firstname"));
        // customerConnected is static and setUp does not reset it, so it is only checked after a
        // successful sign-in.
        assertTrue(SSWebServices.customerConnected);
    }

    @Test
    public void aNewAccountSignsInWithItsPasswordAndKeepsItsShop() throws Exception {
        JSONObject created = SSWebServices.current(context, new JSONObject().put("email", "lea.petit@example.com").put("password", "maki-2026")
                .put("firstname", "Léa").put("lastname", "Petit").put("phone", "+33600000001").put("birthday", "1995-02-03").put("optin", "1"));
        assertFalse(SSJSONUtils.getStringValue(created, "id_customer").isEmpty());
        // The customer read back from the session is sent again through current with shopLike set
        // to 2, which saves the favourite shop on the account.
        SSWebServices.current(context, SSWebServices.customer(context).put("shopLike", 2));

        // Dropping the cookie jar ends the session, so the sign-in and the shopLike read after it
        // show that both were kept on the server, not in the session.
        CookieHandler.setDefault(new CookieManager());
        assertTrue(SSJSONUtils.getBooleanValue(SSWebServices.signin(context, "lea.petit@example.com", "maki-2026", null), "connectionStatus"));
        assertEquals(2, SSJSONUtils.getIntValue(SSWebServices.customer(context), "shopLike"));
    }

    @Test
    public void theShopsCatalogueOffersItsDrinksAtCheckout() throws Exception {
        assertTrue(SSSetupDAO.updateSetup(context));
        // Store 1's modifier products are saved locally after the setup has loaded, so the
        // cross-selling query runs with both in place.
        SSCarteDAO.saveModifiers(context, SSWebServices.store(context, "1").getJSONObject("modifiers").getJSONArray("products"));

        List<SSProduit> boissons = SSCarteDAO.crossSellings(context, "_CROSS_SELLING_DRINKS_CATEGORY_ID_");
        assertEquals(2, boissons.size());
        assertTrue(SSCarteDAO.isActiveCrossSelling(context, boissons.get(0).getIdProduit()));
    }

    @Test
    public void anAddressIsCreatedUpdatedAndDeleted() throws Exception {
        signinMarie();
        JSONObject created = SSWebServices.addressCreate(context, new JSONObject().put("place_id", "SIplace_voltaire_40")
                .put("description", "40 Boulevard Voltaire, 75011 Paris, France").put("alias", "Bureau").put("postcode", "75011"));
        String id = SSJSONUtils.getStringValue(created, "id_address");

        JSONObject updated = SSWebServices.addressUpdate(context, id, new JSONObject().put("alias", "Travail"));
        assertEquals("Travail", SSJSONUtils.getStringValue(updated, "alias"));
        // Presence in the address list is checked on the list's JSON text, by matching the exact
        // "id_address":"<id>" pair.
        assertTrue(SSWebServices.address(context).toString().contains("\"id_address\":\"" + id + "\""));

        assertEquals(1, SSJSONUtils.getIntValue(SSWebServices.addressDelete(context, id), "deleted"));
        assertFalse(SSWebServices.address(context).toString().contains("\"id_address\":\"" + id + "\""));
    }

    @Test
    public void deliveryOptionsForAnAddressInsideAndOutsideAZone() throws Exception {
        // A new address in 75011 with its coordinates; the server answers with store 1 and an
        // order date, and the reply has no error key.
        JSONObject inside = new JSONObject().put("now", "1").put("vae", "0").put("id_address_delivery", "new")
                .put("postcode", "75011").put("latitude", "48.8628").put("longitude", "2.3720");
        JSONObject options = SSWebServices.deliveryoptions(context, inside);
        assertFalse(options.has("error"));
        assertEquals("1", SSJSONUtils.getStringValue(options, "id_store"));
        assertFalse(SSJSONUtils.getStringValue(options, "order_date").isEmpty());

        JSONObject outside = new JSONObject().put("now", "1").put("vae", "0").put("id_address_delivery", "new")
                .put("postcode", "78000").put("latitude", "48.8049").put("longitude", "2.1204");
        // A postcode of 78000 with coordinates away from the first address must give a non-empty
        // error.
        assertFalse(SSJSONUtils.getStringValue(SSWebServices.deliveryoptions(context, outside, true), "error").isEmpty());
    }

    @Test
    public void reorderReportsAPartialOrderThenCopiesWhatIsLeft() throws Exception {
        signinMarie();
        // order 9002: Maki thon, and a product that left the menu
        JSONObject partial = SSWebServices.reorder(context, "9002", true);
        // With true, reorder only reports: is_partial is set and nothing is copied, so 202 is not
        // in the cart yet.
        assertTrue(SSJSONUtils.getBooleanValue(partial, "is_partial"));
        assertFalse(hasProduct(SSWebServices.cart(context), "202"));

        // With false, the products still on the menu are copied: 202 is in the returned cart and
        // 199 is not.
        JSONObject cart = SSWebServices.reorder(context, "9002", false);
        assertFalse(SSJSONUtils.getBooleanValue(cart, "is_partial"));
        assertTrue(hasProduct(cart, "202"));
        assertFalse(hasProduct(cart, "199"));
    }

    @Test
    public void googleAutocompleteAndGeocode() throws Exception {
        JSONArray predictions = SSWebServicesGoogle.autocomplete(context, "Voltaire");
        assertEquals("SIplace_voltaire_40", predictions.getJSONObject(0).getString("place_id"));

        Location location = new Location("test");
        location.setLatitude(48.8536);
        location.setLongitude(2.3721);
        // The Location is built by hand with only a latitude and a longitude, and geocode's first
        // result must carry the expected place id.
        JSONObject geocode = SSWebServicesGoogle.geocode(context, location);
        assertEquals("SIplace_roquette_12", geocode.getJSONArray("results").getJSONObject(0).getString("place_id"));
    }
}
