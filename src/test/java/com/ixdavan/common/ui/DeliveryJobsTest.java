package com.ixdavan.common.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Delivery or pick-up, address and time slot, and the customer's addresses and favourite shop,
 * driven from the start of the app against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryJobsTest {

    /** An address found by search is delivered by the shop whose zone holds it. */
    @Test
    public void deliveryAddressFromSearchGoesToTheShopOfItsZone() throws Exception {
        AppDriver app = startAsGuest();
        app.clickId(R.id.carteLivraisonLayout);
        assertEquals("SSLivraisonFragment", app.topFragmentName());
        app.clickId(R.id.livraisonRechercheButton);
        app.type(R.id.rechercheEditText, "Roquette").settle();
        app.click("12 Rue de la Roquette");

        // A later slot chosen for pick-up is not kept for the delivery chosen again afterwards.
        app.click("Emporter");
        app.click("Ixdavan Opéra");
        app.clickId(R.id.livraisonHoraireButton);
        clickDialogItem(app, 1);
        clickDialogItem(app, 0);
        app.clickId(R.id.livraisonLivraisonButton);
        assertTrue(app.texts().toString(), app.texts().contains("Dès que possible"));
        app.clickId(R.id.livraisonValiderButton);

        assertEquals("SSCarteFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("12 Rue de la Roquette, 75011 Paris, France"));
        JSONObject cart = SSWebServices.cart(app.activity);
        assertEquals("1", cart.getString("id_store"));
        assertEquals(0, cart.getInt("vae"));
        assertEquals("SIplace_roquette_12", cart.getString("place_id"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        assertTrue(cart.getString("order_date"), cart.getString("order_date").compareTo(today) <= 0);
    }

    /** A postcode with districts asks for the district, whose shop then delivers it. */
    @Test
    public void addressInAPostcodeWithDistrictsAsksForTheDistrict() throws Exception {
        AppDriver app = startAsGuest();
        app.clickId(R.id.carteLivraisonLayout);
        app.clickId(R.id.livraisonRechercheButton);
        app.type(R.id.rechercheEditText, "Capucines").settle();
        app.click("9 Boulevard des Capucines");
        assertEquals("SSDistrictFragment", app.topFragmentName());
        app.click("Opéra");
        assertEquals("SSLivraisonFragment", app.topFragmentName());
        app.clickId(R.id.livraisonValiderButton);

        assertTrue(app.texts().toString(), app.texts().contains("9 Boulevard des Capucines, 75009 Paris, France"));
        JSONObject cart = SSWebServices.cart(app.activity);
        assertEquals("2", cart.getString("id_store"));
        assertEquals("SIplace_capucines_9", cart.getString("place_id"));
    }

    /** From the cart bar: pick-up at a shop at a later slot, then the cart opens. */
    @Test
    public void pickupAtAShopWithATimeSlotFromTheCartBar() throws Exception {
        AppDriver app = startAsGuest();
        app.clickId(R.id.cartLayout);
        assertEquals("SSLivraisonFragment", app.topFragmentName());
        app.click("Emporter");
        app.click("Ixdavan Opéra");
        app.clickId(R.id.livraisonHoraireButton);
        clickDialogItem(app, 1); // a later day
        String creneau = clickDialogItem(app, 0); // its first slot, e.g. "11:30"
        assertFalse(app.texts().contains("Dès que possible"));
        app.clickId(R.id.livraisonValiderButton);

        // With no address before, the cart bar goes on to the cart.
        assertEquals("SSPanierFragment", app.topFragmentName());
        JSONObject cart = SSWebServices.cart(app.activity);
        assertEquals("2", cart.getString("id_store"));
        assertEquals(1, cart.getInt("vae"));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        assertTrue(cart.getString("order_date"), cart.getString("order_date").compareTo(today) > 0);
        assertEquals(creneau + ":00", cart.getString("order_time"));
    }

    /** A shop's name typed with its accent finds the shop in the pick-up list. */
    @Test
    public void pickupShopFoundByItsNameWithAccent() throws Exception {
        AppDriver app = startAsGuest();
        app.clickId(R.id.carteLivraisonLayout).click("Emporter");
        app.type(R.id.livraisonShopEditText, "Opéra").settle();
        assertTrue(app.texts().toString(), app.texts().contains("Ixdavan Opéra"));
        assertFalse(app.texts().contains("Ixdavan Bastille"));
    }

    /** An address outside every zone shows the zone form, which checks the email. */
    @Test
    public void addressOutsideEveryZoneShowsTheZoneForm() throws Exception {
        AppDriver app = startAsGuest();
        app.clickId(R.id.carteLivraisonLayout);
        app.clickId(R.id.livraisonRechercheButton);
        app.type(R.id.rechercheEditText, "Versailles").settle();
        app.click("1 Place d'Armes");

        assertEquals("SSZoneFormulaireFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().toString().contains("code postal 78000"));
        app.type(R.id.zoneFormulaireEmailEditText, "marie.dupont").clickId(R.id.zoneFormulaireValiderButton);
        assertEquals("Le format de l'adresse email n'est pas correct", dialogMessage());
        app.type(R.id.zoneFormulaireEmailEditText, "marie.dupont@example.com").clickId(R.id.zoneFormulaireValiderButton);
        assertEquals("Nous vous préviendrons dès que nous livrerons votre zone.", dialogMessage());
    }

    /** List, edit the alias of, add and delete the customer's addresses. */
    @Test
    public void customerManagesAddresses() throws Exception {
        AppDriver app = startSignedIn();
        app.click("Mes adresses et mes shops");
        assertEquals("SSAdresseFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("12 Rue de la Roquette, 75011 Paris, France"));

        // Alias
        app.click("12 Rue de la Roquette, 75011 Paris, France");
        assertEquals("SSEditionAdresseFragment", app.topFragmentName());
        // Its own name shows (type 0: named by the customer's text)
        assertEquals("Maison", ((TextView) app.activity.findViewById(R.id.editionAdresseSelectedAliasTextView)).getText().toString());
        app.clickId(R.id.editionAdresseAliasButton);
        app.click("Travail");
        app.click("Modifier");
        assertEquals("SSAdresseFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Travail"));
        assertEquals("Travail", address(app, "12 Rue de la Roquette, 75011 Paris, France").getString("alias"));

        // Add by search
        app.click("Ajouter une adresse");
        app.type(R.id.rechercheEditText, "Voltaire").settle();
        app.click("40 Boulevard Voltaire");
        assertEquals("SSAdresseFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("40 Boulevard Voltaire, 75011 Paris, France"));
        assertTrue(address(app, "40 Boulevard Voltaire, 75011 Paris, France") != null);

        // Delete with a long press
        View row = app.viewWithText("40 Boulevard Voltaire, 75011 Paris, France");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        app.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.settle();
        assertFalse(app.texts().contains("40 Boulevard Voltaire, 75011 Paris, France"));
        assertEquals(null, address(app, "40 Boulevard Voltaire, 75011 Paris, France"));

        // The shared stand-in gets its name back for the other tests.
        JSONObject roquette = address(app, "12 Rue de la Roquette, 75011 Paris, France");
        SSWebServices.addressUpdate(app.activity, "501", roquette.put("alias", "Maison").put("type", 0));
    }

    /** An address typed in the form is stored with the id of its postcode. */
    @Test
    public void typedAddressKeepsItsPostcodeId() throws Exception {
        AppDriver app = startSignedIn();
        app.click("Mes adresses et mes shops").click("Ajouter une adresse").clickId(R.id.rechercheManuelButton);
        app.type(R.id.adresseFormulaireNumeroEditText, "40").type(R.id.adresseFormulaireRueEditText, "Boulevard Voltaire");
        app.type(R.id.adresseFormulaireCodePostalEditText, "75011").type(R.id.adresseFormulaireVilleEditText, "Paris");
        app.clickId(R.id.adresseFormulaireAjoutButton);

        JSONObject typed = address(app, "40 Boulevard Voltaire, 75011 Paris");
        SSWebServices.addressDelete(app.activity, typed.getString("id_address"));
        assertEquals("11", typed.getString("id_postcode"));
    }

    /** The favourite shop is chosen from the shop list and kept in the profile. */
    @Test
    public void customerChoosesAFavouriteShop() throws Exception {
        AppDriver app = startSignedIn();
        app.click("Mes adresses et mes shops");
        app.click("Mon shop préféré");
        app.click("Modifier");
        assertEquals("SSAdresseShopFragment", app.topFragmentName());
        app.click("Ixdavan Lyon Bellecour");

        assertEquals("SSAdresseFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Ixdavan Lyon Bellecour"));
        JSONObject customer = SSWebServices.customer(app.activity);
        assertEquals(3, customer.getInt("shopLike"));

        // The shared stand-in gets its favourite shop back for the other tests.
        SSWebServices.current(app.activity, customer.put("shopLike", 1));
    }

    // *************************************************************************************************

    private static AppDriver startAsGuest() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        return app.click("Commander sans compte");
    }

    /** Signed in through the login screen, on the account home. */
    private static AppDriver startSignedIn() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.type(R.id.emailEditText, "marie.dupont@example.com");
        app.type(R.id.mdpEditText, "sushi2024");
        app.click("Se connecter");
        if (app.topFragmentName().equals("SSSplashscreensFragment")) {
            app.click("Ignorer");
        }
        return app.click("Compte");
    }

    /** Clicks an item of the list dialog on top, returns its label. */
    private static String clickDialogItem(AppDriver app, int index) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String label = dialog.getItems()[index].toString();
        dialog.clickOnItem(index);
        app.settle();
        return label;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The backend's live address of this description, or null. */
    private static JSONObject address(AppDriver app, String description) throws Exception {
        JSONArray addresses = SSWebServices.address(app.activity);
        for (int i = 0; i < addresses.length(); i++) {
            if (addresses.getJSONObject(i).getString("description").equals(description)) {
                return addresses.getJSONObject(i);
            }
        }
        return null;
    }
}
