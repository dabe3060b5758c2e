/*
 * Drives cart and payment journeys end to end through AppDriver: each test starts the app as a
 * returning guest, chooses pick-up or delivery, fills the cart from the category list, then checks
 * both what the cart screen shows and what SSWebServices reports the backend holds. Helpers find
 * lines and buttons by their visible text inside the cart's line container, read the latest
 * AlertDialog and settle the main looper after clicks that do not settle themselves. Card and
 * payment pages run in their own activities, built here from the intent the app started for a
 * result. Robolectric's WebView loads nothing, so submitCardForm and browse do the browser's part
 * and hand each new address to the page's WebViewClient.
 */
package com.ixdavan.common.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSAjoutCarteActivity;
import com.ixdavan.common.activities.SSOgoneActivity;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cart, vouchers, the checkout extras and the payment, from the program's start
 * (a returning guest who picks up at a shop, chosen on the delivery screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartJobsTest {

    /** Lines from the backend, a quantity changed from the line's popup, a line deleted by a long press. */
    @Test
    public void cartShowsLinesChangesQuantityAndDeletes() throws Exception {
        AppDriver app = pickUpAtShop();
        app.click("Makis");
        add(app, "Maki saumon");
        add(app, "Maki thon");
        app.clickId(R.id.cartLayout);

        assertEquals("SSPanierFragment", app.topFragmentName());
        assertTrue(cartTexts(app).contains("Maki saumon"));
        assertTrue(cartTexts(app).contains("Maki thon"));
        // The totals fit a maki saumon at 4,40 € and a maki thon at 4,70 €: 9,10 € now, 13,50 €
        // with a second saumon, 8,80 € once the thon is deleted.
        assertEquals("9,10 €", text(app, R.id.panierTotalTextView));

        // A tap on the line opens its quantity popup; performClick on a view does not settle the
        // way app.click does, hence the explicit settle.
        lineOf(app, "Maki saumon").performClick();
        app.settle();
        app.clickId(R.id.quantityPlusButton).clickId(R.id.quantityValiderButton);
        // Read from the backend's cart, so the popup's validation must have reached the web
        // service, not only the screen.
        assertEquals(2, quantityInBackend(app, "201"));
        assertEquals("13,50 €", text(app, R.id.panierTotalTextView));

        // The long press asks for confirmation in an AlertDialog; dialogButton does not settle, so
        // the settle follows it.
        lineOf(app, "Maki thon").performLongClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        // quantityInBackend sums every line of the product, so 0 means no line of it is left.
        assertEquals(0, quantityInBackend(app, "202"));
        assertFalse(cartTexts(app).contains("Maki thon"));
        assertEquals("8,80 €", text(app, R.id.panierTotalTextView));
    }

    /** An unknown voucher shows the backend's message; a good one shows its discount in the cart. */
    @Test
    public void voucherAppliesDiscountAndUnknownVoucherShowsItsMessage() throws Exception {
        AppDriver app = cartWithMakiSaumon();
        logInFromCart(app);

        // Once logged in, the same voucher button opens the code form instead of the login popup.
        app.clickId(R.id.panierReductionButton);
        app.type(R.id.reductionCodeEditText, "NIMPORTEQUOI").clickId(R.id.reductionValiderButton);
        assertEquals("Le code « NIMPORTEQUOI » n'existe pas.", dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        app.type(R.id.reductionCodeEditText, "BIENVENUE10").clickId(R.id.reductionValiderButton);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.panierReductionLayout).getVisibility());
        // 10 % of the single 4,40 € line: 0,44 € off, leaving 3,96 € to pay.
        assertEquals("0,44 €", text(app, R.id.panierReductionTextView));
        assertEquals("3,96 €", text(app, R.id.panierTotalTextView));
        JSONArray discounts = SSWebServices.cart(app.activity).getJSONArray("discounts");
        assertEquals("BIENVENUE10", discounts.getJSONObject(0).getString("name"));
    }

    /** A free-product voucher opens the choice; leaving it without a product takes the voucher off. */
    @Test
    public void freeProductVoucherLeftWithoutChoiceIsRemoved() throws Exception {
        AppDriver app = cartWithMakiSaumon();
        logInFromCart(app);

        app.clickId(R.id.panierReductionButton);
        app.type(R.id.reductionCodeEditText, "MEMBRE15").clickId(R.id.reductionValiderButton);
        // This code opens the free-product choice instead of a discount line, yet the voucher is
        // already in the backend's cart.
        assertEquals("SSProduitOffertFragment", app.topFragmentName());
        assertEquals(1, SSWebServices.cart(app.activity).getJSONArray("discounts").length());

        // Leaving the choice without a product must take the voucher off again, back to the lone
        // 4,40 € line.
        app.back();
        assertEquals("SSPanierFragment", app.topFragmentName());
        assertEquals(0, SSWebServices.cart(app.activity).getJSONArray("discounts").length());
        assertEquals("4,40 €", text(app, R.id.panierTotalTextView));
    }

    /** After "order", a sauce and the reusable chopsticks go to the cart; the chopsticks show their popup. */
    @Test
    public void checkoutExtrasGoToTheCart() throws Exception {
        // No login here: a guest's order button goes straight to the extras screen.
        AppDriver app = cartWithMakiSaumon().clickId(R.id.panierOrderLayout);
        assertEquals("SSAccompagnementFragment", app.topFragmentName());

        // The asterisk is part of the row's text; clickIn matches the trimmed text exactly.
        clickIn(app, "Sauce soja salée*", "+");
        assertEquals(1, quantityInBackend(app, "801"));
        clickIn(app, "Baguettes réutilisables", "+");
        assertEquals(1, quantityInBackend(app, "901"));
        // isShown is true only if the view and all its parents are visible.
        assertTrue(app.activity.findViewById(R.id.baguetteMessageTextView).isShown());
        assertEquals("Payer 6,20 €", text(app, R.id.accompagnementPayerButton));
    }

    /** Delivered from Bastille (minimum 15 €), a smaller cart is stopped with the minimum; a bigger one goes on. */
    @Test
    public void deliveryCartUnderTheShopsMinimumIsStopped() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        app.clickId(R.id.carteLivraisonLayout).clickId(R.id.livraisonRechercheButton);
        // type does not settle, so settle lets the address search answer before its result is
        // clicked.
        app.type(R.id.rechercheEditText, "Voltaire").settle();
        app.click("40 Boulevard Voltaire").clickId(R.id.livraisonValiderButton);
        app.click("Makis");
        add(app, "Maki saumon");
        app.clickId(R.id.cartLayout).clickId(R.id.panierOrderLayout);
        // The message template's {{0}} is filled with the shop's minimum as the app formats it.
        assertEquals(app.activity.getString(R.string.la_boutique_selectionnee_livre_votre_lieu_d_habitation).replace("{{0}}", "15,00 €"), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        lineOf(app, "Maki saumon").performClick();
        app.settle();
        // Three more make four makis at 4,40 €, 17,60 €, over the 15 € minimum.
        app.clickId(R.id.quantityPlusButton).clickId(R.id.quantityPlusButton).clickId(R.id.quantityPlusButton).clickId(R.id.quantityValiderButton);
        app.clickId(R.id.panierOrderLayout);
        assertEquals("SSAccompagnementFragment", app.topFragmentName());
    }

    /** A saved card with its code is paid on the stand-in's page, which answers unpaid: the app shows its error. */
    @Test
    public void paymentRefusedShowsThePaymentError() throws Exception {
        AppDriver app = cartWithMakiSaumon();
        logInFromCart(app);
        app.clickId(R.id.panierOrderLayout);

        app.click("Moyens de paiement");
        app.click("Visa");
        // A saved card needs its security code before the pay button goes on to the payment page.
        app.type(R.id.smsCodeEditText, "123").clickId(R.id.smsCodeValiderButton);
        app.clickId(R.id.accompagnementPayerButton);

        // Robolectric only records activities started for a result, so the payment activity is
        // built here from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(SSOgoneActivity.class.getName(), started.intent.getComponent().getClassName());
        SSOgoneActivity ogone = Robolectric.buildActivity(SSOgoneActivity.class, started.intent).setup().get();
        browse(ogone.findViewById(R.id.ogoneWebView));
        assertEquals(ogone.getString(R.string.erreur_lors_de_la_validation_de_votre_paiement), dialogMessage());
        // The error dialog keeps the page open; only its button finishes the activity, once the
        // main looper runs.
        assertFalse(ogone.isFinishing());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(ogone.isFinishing());
    }

    /** A new card: the stand-in's card page answers unpaid and the card page shows its error. */
    @Test
    public void newCardRefusedShowsItsError() throws Exception {
        AppDriver app = cartWithMakiSaumon().clickId(R.id.panierOrderLayout);
        app.click("Carte bancaire").click("Visa");

        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(SSAjoutCarteActivity.class.getName(), started.intent.getComponent().getClassName());
        SSAjoutCarteActivity ajout = Robolectric.buildActivity(SSAjoutCarteActivity.class, started.intent).setup().get();
        WebView webView = ajout.findViewById(R.id.ajoutWebView);
        // Waits up to 100 rounds for the page to get its URL, which may come after a background
        // request.
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        submitCardForm(webView, "cardNum=4111111111111111&expiry=12%2F30&cvc=123");
        // The error arrives through the main looper after the client's handling, so this polls for
        // the dialog.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertEquals(ajout.getString(R.string.veuillez_verifier_les_informations_saisies), dialogMessage());
        assertFalse(ajout.isFinishing());
    }

    //###
    //# Helpers
    //###

    /** The start, then pick-up at the first shop chosen on the delivery screen. */
    private AppDriver pickUpAtShop() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        app.clickId(R.id.carteLivraisonLayout).clickId(R.id.livraisonEmporterButton);
        app.click("Ixdavan Bastille").clickId(R.id.livraisonValiderButton);
        return app;
    }

    /** Pick-up at the shop with one Maki saumon, on the cart. */
    private AppDriver cartWithMakiSaumon() throws Exception {
        AppDriver app = pickUpAtShop();
        app.click("Makis");
        add(app, "Maki saumon");
        return app.clickId(R.id.cartLayout);
    }

    /** The voucher button of a guest's cart asks to log in: Marie logs in and is back on the cart. */
    private void logInFromCart(AppDriver app) {
        // A guest's voucher button shows a login popup first; its button opens the login form
        // whose fields are filled.
        app.clickId(R.id.panierReductionButton).clickId(R.id.connexionPopupConnexionButton);
        app.type(R.id.emailEditText, "marie.dupont@example.com").type(R.id.mdpEditText, "sushi2024");
        app.clickId(R.id.connexionButton);
        assertEquals("SSPanierFragment", app.topFragmentName());
    }

    /** Quick add from the category list; the upsell popup, when it shows, is declined. */
    private void add(AppDriver app, String nom) {
        clickIn(app, nom, "Ajouter");
        // viewWithText returns null when the upsell is not shown, where click would throw; so it
        // is checked first.
        if (app.viewWithText("Non merci, ajouter seulement ce produit") != null) {
            app.click("Non merci, ajouter seulement ce produit");
        }
    }

    /** Clicks the button showing buttonText in the nearest row around the text rowText. */
    private void clickIn(AppDriver app, String rowText, String buttonText) {
        // Climbs from the row's text: at each level the whole parent is searched, so the first
        // ancestor holding a matching button wins and the button nearest the row is chosen.
        View view = app.viewWithText(rowText);
        assertNotNull(rowText, view);
        for (View row = view; row.getParent() instanceof ViewGroup; row = (View) row.getParent()) {
            View button = find((ViewGroup) row.getParent(), buttonText);
            if (button != null) {
                // The match may be a non-clickable TextView inside a clickable layout; the click
                // goes to the nearest clickable ancestor.
                while (!button.isClickable() && button.getParent() instanceof View) { button = (View) button.getParent(); }
                button.performClick();
                app.settle();
                return;
            }
        }
        // Reached only if no ancestor up to the root holds the button text.
        throw new AssertionError("No " + buttonText + " near " + rowText);
    }

    /**
     * Unlike AppDriver's lookup, this ignores whether a view lies inside the window and searches
     * children first to last, returning the first visible exact match.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) { return null; }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString().trim())) { return view; }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    private ViewGroup lines(AppDriver app) {
        return app.activity.findViewById(R.id.panierProduitsContentLayout);
    }

    /**
     * Returns the container's direct child, so clicks reach the whole line's own listeners.
     */
    private View lineOf(AppDriver app, String nom) {
        ViewGroup lines = lines(app);
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (find(lines.getChildAt(i), nom) != null) { return lines.getChildAt(i); }
        }
        throw new AssertionError("No cart line " + nom);
    }

    /**
     * Joins the text of every TextView in the lines, visible or not, each followed by '|'; callers
     * test substrings with contains.
     */
    private String cartTexts(AppDriver app) {
        StringBuilder sb = new StringBuilder();
        ViewGroup lines = lines(app);
        for (int i = 0; i < lines.getChildCount(); i++) {
            collect(lines.getChildAt(i), sb);
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) { sb.append(((TextView) view).getText()).append('|'); }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { collect(((ViewGroup) view).getChildAt(i), sb); }
        }
    }

    private static String text(AppDriver app, int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns 0 when the product has no line.
     */
    private static int quantityInBackend(AppDriver app, String idProduct) throws Exception {
        JSONArray products = SSWebServices.cart(app.activity).getJSONArray("products");
        int quantity = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject line = products.getJSONObject(i);
            if (line.getString("id_product").equals(idProduct)) { quantity += line.getInt("quantity"); }
        }
        return quantity;
    }

    /**
     * String.valueOf turns a missing message into "null", so the assertion fails on a readable
     * value.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Only clicks; callers settle or idle the looper themselves.
     */
    private static void dialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    /** What a browser does when the user fills the page's form in and sends it: a GET to its action, asked of the client. */
    private static void submitCardForm(WebView webView, String typed) throws Exception {
        // The page is fetched here over HTTP from the URL the WebView was given, since the WebView
        // renders nothing.
        String html = new String(new URL(shadowOf(webView).getLastLoadedUrl()).openStream().readAllBytes(), "UTF-8");
        java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        StringBuilder query = new StringBuilder(typed);
        // Hidden fields are appended after the typed values; the pattern only matches inputs
        // written as type, name, value in that order.
        java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) { query.append('&').append(hidden.group(1)).append('=').append(hidden.group(2)); }
        // The client's answer is ignored; the test waits for the resulting dialog instead.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, action.group(1) + "?" + query);
    }

    /**
     * What a browser does with the page the WebView was given: it follows the page's redirects
     * and asks the page's client about each new address.
     */
    private static void browse(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        // At most five hops; a page that is not a redirect ends the chain.
        for (int i = 0; i < 5 && url != null; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            // Only a 3xx status gives a next address, read from Location.
            String next = connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
            connection.disconnect();
            // Stops once the client returns true, that is, it has taken that address over itself.
            if (next == null || shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, next)) { break; }
            url = next;
        }
        // Runs what the client posted to the main looper, such as the error dialog the test checks
        // next.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
