package com.ixdavan.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, create an account, reset a password, Google sign-in, change
 * account, profile, saved cards, Come In, orders. Each starts as the program starts and goes
 * through the footer, the navigation bar or a deep link, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = "marie.dupont@example.com";

    /** The message of the alert on screen, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void alertButton(AppDriver app, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.settle();
    }

    /** Clicks a button itself (a button of a list row, which click(text) takes for the row). */
    private static void press(AppDriver app, String text) {
        View view = app.viewWithText(text);
        assertNotNull(text + " on " + app.texts(), view);
        view.performClick();
        app.settle();
    }

    private static AppDriver compte() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        return app.click("Compte");
    }

    private static AppDriver loggedIn() throws Exception {
        AppDriver app = compte();
        app.type(R.id.emailEditText, EMAIL).type(R.id.mdpEditText, "sushi2024");
        return app.clickId(R.id.connexionButton);
    }

    /** The footer's Compte; a wrong password shows the server's message, the right one signs in. */
    @Test
    public void logInFromFooterCompte() throws Exception {
        AppDriver app = compte();
        assertEquals("SSCompteConnexionFragment", app.topFragmentName());

        app.type(R.id.emailEditText, EMAIL).type(R.id.mdpEditText, "sushi2023");
        app.clickId(R.id.connexionButton);
        assertEquals("Adresse e-mail ou mot de passe incorrect.", alert());
        alertButton(app, AlertDialog.BUTTON_NEGATIVE);

        app.type(R.id.mdpEditText, "sushi2024");
        app.clickId(R.id.connexionButton);
        assertEquals("SSCompteFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Marie Dupont"));
        assertTrue(app.texts().contains("3,50 € credites dans votre cagnotte"));
    }

    /** A new account; the mandatory profile asks for the CGV, then a chosen birthdate, then the backend holds it. */
    @Test
    public void createAccount() throws Exception {
        AppDriver app = compte();
        app.click("Créer un compte");
        String email = "lea." + System.nanoTime() + "@example.com";
        app.type(R.id.emailEditText, email).type(R.id.mdpEditText, "secret1");
        app.click("Créer mon compte");

        app.type(R.id.rgpdFirstnameEditText, "Léa").type(R.id.rgpdLastnameEditText, "Nouvelle");
        ((PhoneInputLayout) app.activity.findViewById(R.id.rgpdTelephoneInputLayout)).getTextInputLayout().getEditText().setText("+33611223344");
        app.clickId(R.id.rgpdValiderButton);
        assertEquals(app.activity.getString(R.string.merci_de_valider_les_cgv_et_cgu), alert());
        alertButton(app, AlertDialog.BUTTON_NEGATIVE);

        app.clickId(R.id.rgpdMentionSwitchButton);
        app.clickId(R.id.rgpdValiderButton);
        assertEquals(app.activity.getString(R.string.tous_les_champs_doivent_etre_renseignes), alert());
        alertButton(app, AlertDialog.BUTTON_NEGATIVE);

        app.clickId(R.id.rgpdBirthdateOverlayView);
        alertButton(app, AlertDialog.BUTTON_POSITIVE);
        app.clickId(R.id.rgpdValiderButton);
        assertEquals("SSCompteFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Léa Nouvelle"));
        JSONObject customer = SSWebServices.customer(app.activity);
        assertEquals(email, customer.getString("email"));
        assertEquals("+33611223344", customer.getString("phone"));
        assertEquals("1", customer.getString("optin"));
    }

    /** Forgotten password from the login screen, the email carried over. */
    @Test
    public void resetPassword() throws Exception {
        AppDriver app = compte();
        app.type(R.id.emailEditText, EMAIL);
        app.click("Mot de passe oublie");
        assertEquals("SSComptePasswordFragment", app.topFragmentName());
        app.click("Réinitialiser mon mot de passe");
        assertEquals("Un e-mail de réinitialisation a été envoyé à " + EMAIL + ".", alert());
    }

    /** An account the server wants reset offers the reset at once. */
    @Test
    public void signInNeedingResetOffersIt() throws Exception {
        AppDriver app = compte();
        app.type(R.id.emailEditText, "paul.martin@example.com").type(R.id.mdpEditText, "ancien-mot-de-passe");
        app.clickId(R.id.connexionButton);
        assertEquals("Pour des raisons de sécurité, veuillez réinitialiser votre mot de passe.", alert());
        alertButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Un e-mail de réinitialisation a été envoyé à paul.martin@example.com.", alert());
        assertEquals("SSCompteConnexionFragment", app.topFragmentName());
    }

    /** Google sign-in starts Google's screen (request 99); without an account chosen it fails politely. */
    @Test
    public void googleSignInWithoutAccount() throws Exception {
        AppDriver app = compte();
        app.click("Continuer avec Google");
        ShadowActivity.IntentForResult google = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(99, google.requestCode);
        shadowOf(app.activity).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        app.settle();
        assertEquals(app.activity.getString(R.string.veuillez_reessayer_ulterieurement), alert());
    }

    /** The name in the navigation bar offers to change account: signed out, then in again over the cart. */
    @Test
    public void changeAccountFromName() throws Exception {
        AppDriver app = loggedIn();
        app.click("Marie");
        assertEquals(app.activity.getString(R.string.etes_vous_sur_de_vouloir_changer_de_compte), alert());
        alertButton(app, AlertDialog.BUTTON_POSITIVE);
        assertEquals("SSPanierConnexionFragment", app.topFragmentName());
        assertEquals("", SSWebServices.customer(app.activity).getString("id_customer"));

        // The login over the cart signs the other account in.
        logInOnTheModale(app);
        assertFalse(app.topFragmentName().equals("SSPanierConnexionFragment"));
        assertEquals("1", SSWebServices.customer(app.activity).getString("id_customer"));

        // Closing what the cart's login opened gives the account screen of the customer signed in.
        app.back();
        assertEquals("SSCompteFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Marie Dupont"));
    }

    /** A login over the cart opened from the Compte tab; closing the cart shows the account. */
    @Test
    public void loginOverTheCartGivesTheAccountUnderIt() throws Exception {
        AppDriver app = compte();
        logInOverTheCart(app);
        assertEquals("SSCompteFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Marie Dupont"));
    }

    /** The same from the Commandes tab; closing the cart shows her orders. */
    @Test
    public void loginOverTheCartGivesTheOrdersUnderIt() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte").click("Commandes");
        assertEquals("SSCommandeConnexionFragment", app.topFragmentName());
        logInOverTheCart(app);
        assertEquals("SSCommandesFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("KXPTRZ"));
    }

    /** Pick-up at Bastille from the cart bar, then the voucher button's login (over the tab's own form); the cart is closed. */
    private static void logInOverTheCart(AppDriver app) {
        app.clickId(R.id.cartLayout).clickId(R.id.livraisonEmporterButton);
        app.click("Ixdavan Bastille").clickId(R.id.livraisonValiderButton);
        app.clickId(R.id.panierReductionButton).clickId(R.id.connexionPopupConnexionButton);
        logInOnTheModale(app);
        assertEquals("SSPanierFragment", app.topFragmentName());
        app.back();
    }

    /** Marie's login typed into the login screen on top (a modale, over another login form that the activity's lookups would find). */
    private static void logInOnTheModale(AppDriver app) {
        View modale = app.top().getView();
        ((EditText) modale.findViewById(R.id.emailEditText)).setText(EMAIL);
        ((EditText) modale.findViewById(R.id.mdpEditText)).setText("sushi2024");
        modale.findViewById(R.id.connexionButton).performClick();
        app.settle();
    }

    /** The profile shows the account; a consent changed in the popup reaches the backend. */
    @Test
    public void editProfile() throws Exception {
        AppDriver app = loggedIn();
        app.click("Mon profil");
        assertTrue(app.texts().toString(), app.texts().contains("+33612345678"));
        assertTrue(app.texts().contains("12 avril 1990"));
        String sms = SSWebServices.customer(app.activity).getString("sms");
        try {
            app.click("Modifier");
            app.clickId(R.id.rgpdSmsSwitchButton);
            app.clickId(R.id.rgpdValiderButton);
            String now = sms.equals("1") ? "0" : "1";
            assertEquals(now, SSWebServices.customer(app.activity).getString("sms"));
            TextView consentements = app.top().getView().findViewById(R.id.profilConsentementsTextView);
            assertTrue(consentements.getText().toString(), consentements.getText().toString().endsWith(now.equals("1") ? "Oui" : "Non"));
        } finally {
            JSONObject customer = SSWebServices.customer(app.activity);
            customer.put("sms", sms);
            SSWebServices.current(app.activity, customer);
        }
    }

    /** The saved cards; a new card goes through the stand-in card page, which answers unpaid. */
    @Test
    public void savedCardsAndNewCard() throws Exception {
        AppDriver app = loggedIn();
        app.click("Mes cartes enregistrées");
        assertEquals("SSPaiementFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("XXXX XXXX XXXX 4242"));

        app.click("Mastercard");
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        SSAjoutCarteActivity ajout = Robolectric.buildActivity(SSAjoutCarteActivity.class, intent).setup().get();
        WebView webView = ajout.findViewById(R.id.ajoutWebView);
        String page = null;
        for (int i = 0; i < 100 && page == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(webView).getLastLoadedUrl();
            Thread.sleep(30);
        }
        assertNotNull(page);
        assertTrue(page, page.contains("brand=MASTERCARD"));

        // The page's form posts to its action; Robolectric's WebView shows no page, so the
        // submission goes to the web view's client as the real one would.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(SSWebServices.html(ajout, page));
        assertTrue(action.find());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                action.group(1) + "?brand=MASTERCARD&storing=1&cardNum=5555555555554444&expiry=1230&cvc=123"));
        for (int i = 0; i < 100 && alert() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertEquals(ajout.getString(R.string.veuillez_verifier_les_informations_saisies), alert());
        assertFalse(ajout.isFinishing());
    }

    /** The Come In deep link opens on the customer's own status. */
    @Test
    public void comeInDeepLink() throws Exception {
        AppDriver app = loggedIn();
        app.activity.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ixdavan://compte/come_in")));
        app.settle();
        assertEquals("SSComeInFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("Gourmet"));
        assertTrue(app.texts().contains(app.activity.getString(R.string.comein_statut_actuel)));
    }

    /** Orders from the footer; follow the one in progress; reorder a past one into the cart. */
    @Test
    public void ordersFollowAndReorder() throws Exception {
        AppDriver app = loggedIn();
        app.click("Commandes");
        assertEquals("SSCommandesFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("KXPTRZ"));

        app.click("En cours");
        press(app, "Suivre la commande");
        assertEquals("SSCommandeSuiviFragment", app.topFragmentName());
        assertTrue(app.texts().toString(), app.texts().contains("En préparation"));
        app.back();

        app.click("Historique");
        press(app, "Repasser la commande");
        JSONArray lines = SSWebServices.cart(app.activity).getJSONArray("products");
        assertEquals(2, lines.length());
        assertEquals("101", lines.getJSONObject(0).getString("id_product"));
        assertEquals("201", lines.getJSONObject(1).getString("id_product"));
        assertEquals(2, lines.getJSONObject(1).getInt("quantity"));
    }

    /** An order with a product gone from the menu is reordered only once the user agrees. */
    @Test
    public void partialReorderAsksFirst() throws Exception {
        AppDriver app = loggedIn();
        app.click("Commandes");
        View second = app.viewWithText("LQWMNA");
        while (second.findViewById(R.id.commandeRepasserButton) == null) {
            second = (View) second.getParent();
        }
        second.findViewById(R.id.commandeRepasserButton).performClick();
        app.settle();
        assertEquals(app.activity.getString(R.string.certains_produits_de_cette_commande_ne_sont_plus_disponibles), alert());
        assertEquals(0, SSWebServices.cart(app.activity).getJSONArray("products").length());

        alertButton(app, AlertDialog.BUTTON_POSITIVE);
        JSONArray lines = SSWebServices.cart(app.activity).getJSONArray("products");
        assertEquals(1, lines.length());
        assertEquals("202", lines.getJSONObject(0).getString("id_product"));
    }
}
