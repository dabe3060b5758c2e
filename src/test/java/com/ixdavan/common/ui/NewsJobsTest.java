package com.ixdavan.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * News, Instagram posts, shops, referral, recruitment, CGV and legal notice, customer
 * service, in-app web pages and the side menu, each followed from its footer tab, menu entry or
 * deep link as the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /** Footer News, all the news, one news' detail with its date; a news deep link. */
    @Test
    public void newsFromTheFooterShowTheirDetailWithItsDate() throws Exception {
        AppDriver app = guestOnCarte();
        app.clickId(R.id.navigationFooterActualitesItemView);
        assertEquals("SSActualitesFragment", app.topFragmentName());
        assertTrue(shown(app).contains("Le Plateau Osaka est arrivé"));

        app.click("Toutes les actualités");
        assertEquals("SSActualitesTableFragment", app.topFragmentName());
        assertTrue(shown(app).contains("À LA UNE"));
        app.click("Ouverture à Lyon");
        assertEquals("SSActualiteDetailFragment", app.topFragmentName());
        assertTrue(shown(app).toString(), shown(app).contains("Publié le 15 novembre 2026"));

        link(app, "ixdavan://news?id_news=1");
        assertEquals("SSActualiteDetailFragment", app.topFragmentName());
        assertTrue(shown(app).toString(), shown(app).contains("Publié le 1 décembre 2026"));

        // A link whose id is not a number opens the news.
        link(app, "ixdavan://news?id_news=abc");
        assertEquals("SSActualitesFragment", app.topFragmentName());
    }

    /** An Instagram post's deep link shows the post and its product, which opens. */
    @Test
    public void instagramPostShowsItsProducts() throws Exception {
        AppDriver app = guestOnCarte();
        link(app, "ixdavan://instagram?id_post=1");
        assertEquals("SSInstagramFragment", app.topFragmentName());
        List<String> shown = shown(app);
        assertTrue(shown.toString(), shown.contains("Le Plateau Tokyo, photographié par nos clients."));
        assertTrue(shown.toString(), shown.contains("Plateau Tokyo"));

        app.click("Plateau Tokyo");
        assertEquals("SSProduitFragment", app.topFragmentName());
    }

    /** Footer Shops, a shop's detail with its opening hours. */
    @Test
    public void shopFinderShowsAShopWithItsHours() throws Exception {
        AppDriver app = guestOnCarte();
        app.clickId(R.id.navigationFooterShopItemView);
        assertEquals("SSShopFragment", app.topFragmentName());
        assertTrue(shown(app).contains("Ixdavan Lyon Bellecour"));

        app.click("Ixdavan Bastille");
        assertEquals("SSShopDetailFragment", app.topFragmentName());
        ViewGroup horaires = app.top().getView().findViewById(R.id.shopDetailHorairesLayout);
        assertEquals(7, horaires.getChildCount());
        // Monday: 11:00-15:00 and 18:00-23:00, whatever the clock's 12/24-hour setting.
        String lundi = ((TextView) horaires.getChildAt(1).findViewById(R.id.shopHoraireHeuresTextView)).getText().toString();
        assertTrue(lundi, lundi.startsWith("11:00") && (lundi.contains("23:00") || lundi.contains("11:00 PM")));
    }

    /** The referral landing sends a guest to log in; once in, the referral shows his link. */
    @Test
    public void referralLandingThenTheCustomersReferralLink() throws Exception {
        AppDriver app = guestOnCarte();
        link(app, "ixdavan://parrainage-landing");
        assertEquals("SSParrainageLandingFragment", app.topFragmentName());
        app.click("Créer mon compte");
        assertEquals("SSCompteConnexionFragment", app.topFragmentName());

        app.type(R.id.emailEditText, "marie.dupont@example.com").type(R.id.mdpEditText, "sushi2024");
        app.clickId(R.id.connexionButton);
        link(app, "ixdavan://parrainage");
        assertEquals("SSParrainageFragment", app.topFragmentName());
        String idCustomer = SSWebServices.customer(app.activity).getString("id_customer");
        assertTrue(shown(app).contains(SSUtils.getSSAppBaseUrl(app.activity) + "/parrainage-landing?id_sponsor=" + idCustomer));
    }

    /** Recruitment lists the jobs; the CV is a file picked (request 98) and sent with the application. */
    @Test
    public void recruitmentTakesTheChosenCv() throws Exception {
        AppDriver app = guestOnCarte();
        link(app, "ixdavan://recrutement");
        assertEquals("SSRecrutementFragment", app.topFragmentName());
        assertTrue(shown(app).contains("Sushiman"));
        assertTrue(shown(app).contains("Livreur"));

        app.click("Livreur");
        app.click("Joindre mon CV");
        ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(98, picker.requestCode);
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Download/cv-paul.pdf")));
        app.settle();
        assertTrue(shown(app).contains("cv-paul.pdf"));

        app.type(R.id.recrutementPrenomEditText, "Paul").type(R.id.recrutementNomEditText, "Martin")
                .type(R.id.recrutementEmailEditText, "paul.martin@example.com").type(R.id.recrutementTelephoneEditText, "0600000000");
        app.click("Envoyer ma candidature");
        Intent send = sent(app);
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Livreur"));
        assertEquals(Uri.parse("file:///sdcard/Download/cv-paul.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The CGV and legal notice pages show their CMS content. */
    @Test
    public void cgvAndLegalNoticeShowTheirContent() throws Exception {
        AppDriver app = guestOnCarte();
        link(app, "ixdavan://cgv");
        assertEquals("SSCgvFragment", app.topFragmentName());
        assertTrue(page(app), page(app).contains("Les commandes passées sur l'application sont payables en euros."));

        link(app, "ixdavan://mention");
        assertEquals("SSMentionsLegalesFragment", app.topFragmentName());
        assertTrue(page(app).contains("Application éditée par Ixdavan SAS."));
        // its own bar leaves room for the index (01) and the web view (measured: under Robolectric a WebView's height stays 0)
        assertTrue(app.texts().toString(), app.texts().contains("01"));
        assertTrue(app.top().getView().findViewById(R.id.webviewInstance).getMeasuredHeight() > 0);
    }

    /** Customer service to an article's form; a required field left empty shows its message. */
    @Test
    public void customerServiceFormAsksForItsRequiredField() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.type(R.id.emailEditText, "marie.dupont@example.com").type(R.id.mdpEditText, "sushi2024");
        app.click("Se connecter");
        link(app, "ixdavan://compte/service_client");
        assertEquals("SSServiceClientFragment", app.topFragmentName());
        assertTrue(shown(app).contains("Mon compte"));
        app.click("Ma commande");
        assertEquals("SSServiceClientSectionFragment", app.topFragmentName());
        app.click("Réclamation");
        assertEquals("SSServiceClientDetailFragment", app.topFragmentName());
        List<String> shown = shown(app);
        assertTrue(shown.toString(), shown.contains("Un produit manquait") && shown.contains("Numéro de commande *") && shown.contains("Motif *"));
        ViewGroup champs = app.top().getView().findViewById(R.id.serviceClientDetailChampsLayout);
        Spinner motif = (Spinner) champs.getChildAt(3);
        assertEquals("Produit manquant", motif.getSelectedItem());

        app.clickId(R.id.serviceClientDetailEnvoyerButton);
        assertEquals("Tous les champs doivent etre renseignes", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) champs.getChildAt(1)).setText("AB1234");
        app.clickId(R.id.serviceClientDetailEnvoyerButton);
        String texte = sent(app).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(texte, texte.contains("Numéro de commande : AB1234") && texte.contains("Motif : Produit manquant"));
    }

    /** A landing deep link opens the page in the app's web view. */
    @Test
    public void landingLinkOpensTheInAppWebPage() throws Exception {
        AppDriver app = guestOnCarte();
        String url = SSUtils.getSSAppBaseUrl(app.activity) + "/aide";
        link(app, "ixdavan://landing?url=" + url);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(SSWebActivity.class.getName(), started.getComponent().getClassName());

        SSWebActivity web = Robolectric.buildActivity(SSWebActivity.class, started).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.webWebView)).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(url + "?plateform=android&app_version="));
    }

    /** A link to the site, which the system gives the app (its manifest's filter), opens the screen its universal link names. */
    @Test
    public void siteLinkOpensItsMappedScreen() throws Exception {
        AppDriver app = guestOnCarte();
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.store.example/actualites")).addCategory(Intent.CATEGORY_BROWSABLE));
        deliver(app, shadowOf(app.activity).getNextStartedActivity());
        assertEquals("SSActualitesTableFragment", app.topFragmentName());
    }

    /** The side menu shows the setup's entries; an entry opens its page. */
    @Test
    public void sideMenuEntryOpensItsPage() throws Exception {
        AppDriver app = guestOnCarte();
        app.clickId(R.id.navigationBarMenuButton);
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.contains("Mentions légales") && texts.contains("Aide"));

        app.click("Actualités");
        assertEquals("SSActualitesTableFragment", app.topFragmentName());
        app.clickId(R.id.navigationBarMenuButton);
        app.click("Mentions légales");
        assertEquals("SSMentionsLegalesFragment", app.topFragmentName());
    }

    private static AppDriver guestOnCarte() throws Exception {
        return AppDriver.startAsReturningGuest().click("Commander sans compte");
    }

    private static void link(AppDriver app, String url) {
        app.activity.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        app.settle();
    }

    /** An intent as the system starts it: resolved by the package manager, to the running (singleTask) activity. */
    private static void deliver(AppDriver app, Intent intent) {
        ResolveInfo target = app.activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(intent.toString(), target);
        assertEquals(BaseActivity.class.getName(), target.activityInfo.name);
        ReflectionHelpers.callInstanceMethod(app.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        app.settle();
    }

    /** The texts of the top screen only (the screens under it stay laid out). */
    private static List<String> shown(AppDriver app) {
        List<String> texts = new ArrayList<>();
        collect(app.top().getView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The HTML the CMS page's web view was given. */
    private static String page(AppDriver app) {
        WebView webView = app.top().getView().findViewById(R.id.webviewInstance);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The message sent through the chooser (ACTION_SEND). */
    private static Intent sent(AppDriver app) {
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertNotNull("nothing sent", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
