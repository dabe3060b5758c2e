package com.ixdavan.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.batch.android.Batch;
import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The start-up refresh, country, language, onboarding, consent, version check. */
@RunWith(RobolectricTestRunner.class)
public class OpeningJobsTest {

    /** A returning guest's launch loads the backend's setup and texts, then the account opening screen. */
    @Test
    public void startUpRefreshLeadsAGuestToTheAccountOpeningScreen() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();

        assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
        assertTrue(app.texts().contains("Commander sans compte"));
        // the setup of the backend is in the local database, its texts replace the app's own
        assertEquals(3, SSUtils.getSharedPreferenceIntValue(app.activity, "local_setup_version"));
        assertEquals("3.0", SSSetupDAO.configuration(app.activity, "_APP_ANDROID_REQUIRED_VERSION_"));
        assertEquals("Ixdavan", app.activity.getString(R.string.app_name));
        // the app (3.25) is newer than the required version: nothing blocks it
        assertTrue(dialogTexts().isEmpty());

        app.click("Commander sans compte");
        assertEquals("SSCarteFragment", app.topFragmentName());
        assertTrue(app.texts().contains("Makis"));
    }

    /** Error path: no backend answers, the app says so and retries when asked. */
    @Test
    public void startUpWithoutBackendShowsTheConnectionMessageAndRetries() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppDriver app = start("http://127.0.0.1:" + closedPort, true);

        assertEquals("SSBienvenueFragment", app.topFragmentName());
        assertTrue(dialogTexts().contains(app.activity.getString(R.string.l_application_necessite_une_connexion_internet_pour_fonctionner)));

        // the backend is back: OK runs the refresh again
        setBaseUrl(StandInServer.shared());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        app.settle();
        assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
    }

    /** A fresh install picks its country, whose backend then fills the opening screens. */
    @Test
    public void choosingACountryOpensItsOpeningScreens() throws Exception {
        AppDriver app = AppDriver.start();
        assertEquals("SSCountriesFragment", app.topFragmentName());
        assertTrue(app.texts().contains("Choisissez votre pays"));

        app.click("France");

        Context context = app.activity;
        assertEquals(StandInServer.shared(), SSUtils.getSSAppBaseUrl(context));
        assertEquals("fr", SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSCountryKey)));
        assertEquals("EUR", SSUtils.getSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey)));
        // the restarted app loaded France's data: consent asked first, over the account opening screen
        assertEquals(3, SSUtils.getSharedPreferenceIntValue(context, "local_setup_version"));
        assertEquals("SSConsentementFragment", app.topFragmentName());
        assertTrue(app.texts().contains("Commander sans compte"));
    }

    /** A language chosen in the side menu restarts the app with that language's texts. */
    @Test
    public void languageChosenInTheSideMenuReloadsTheTexts() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        app.clickId(R.id.carteMenuButton);
        assertTrue(app.texts().contains("EN"));

        app.click("EN");

        assertEquals("en", SSUtils.getSSAppLanguage(app.activity));
        assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
        assertTrue(app.texts().contains("Order without an account"));
        assertEquals("Cancel", app.activity.getString(R.string.annuler));
    }

    /** Skipping the account shows the tutorial once, then the promo splashscreen, then the menu. */
    @Test
    public void onboardingShowsTutorialThenPromoThenMenu() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        SSUtils.setSharedPreferenceValue(app.activity, "tutoriel", false);

        app.click("Ignorer");
        assertEquals("SSTutorielsFragment", app.topFragmentName());
        assertTrue(app.texts().contains("Commandez vos sushis en quelques gestes."));
        assertTrue(SSUtils.getSharedPreferenceBooleanValue(app.activity, "tutoriel"));

        app.click("Passer");
        assertEquals("SSSplashscreensFragment", app.topFragmentName());
        assertTrue(app.texts().contains("Découvrir"));
        assertTrue(SSUtils.getSharedPreferenceLongValue(app.activity, "splascreen_21") > 0);

        app.click("Ignorer");
        assertEquals("SSCarteFragment", app.topFragmentName());
    }

    /** The consent settings save the choice and switch the libraries it governs. */
    @Test
    public void consentSettingsSaveTheChoiceAndSwitchNotifications() throws Exception {
        AppDriver app = start(StandInServer.shared(), false);
        assertEquals("SSConsentementFragment", app.topFragmentName());

        app.click("Parametrer");
        assertEquals("SSParametreFragment", app.topFragmentName());
        app.clickId(R.id.parametreCategorie5SwitchButton);
        app.click("Enregistrer mes choix");

        // both the settings and the consent screen are closed
        assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
        assertTrue(SSUtils.getSharedPreferenceBooleanValue(app.activity, "PRIVACY_ASK"));
        assertTrue(SSUtils.getSharedPreferenceBooleanValue(app.activity, "PRIVACY_CAT_5"));
        assertFalse(SSUtils.getSharedPreferenceBooleanValue(app.activity, "PRIVACY_CAT_1"));
        SharedPreferences consent = app.activity.getSharedPreferences("TCPrivacy", Context.MODE_PRIVATE);
        assertEquals("1", consent.getString("PRIVACY_CAT_5", ""));
        assertEquals("0", consent.getString("PRIVACY_CAT_1", ""));
        // notifications granted: a push reaching the app is held for it
        push(app);
        assertNotNull(Batch.Messaging.popPendingMessage());
    }

    /** Refusing on the consent screen keeps pushes out. */
    @Test
    public void refusedConsentDropsPushes() throws Exception {
        AppDriver app = start(StandInServer.shared(), false);

        app.click("Refuser");

        assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
        assertTrue(SSUtils.getSharedPreferenceBooleanValue(app.activity, "PRIVACY_ASK"));
        assertFalse(SSUtils.getSharedPreferenceBooleanValue(app.activity, "PRIVACY_CAT_5"));
        push(app);
        assertNull(Batch.Messaging.popPendingMessage());
    }

    /** A backend requiring a newer app blocks it with the update dialog, which leads to the store. */
    @Test
    public void requiredVersionAboveTheAppsBlocksIt() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_DATA)), StandardCharsets.UTF_8)
                .replace("{\"name\":\"_APP_ANDROID_REQUIRED_VERSION_\",\"value\":\"3.0\"}", "{\"name\":\"_APP_ANDROID_REQUIRED_VERSION_\",\"value\":\"4.0\"}");
        Path file = Files.createTempFile("standin-version", ".json");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(0, file.toString());
        try {
            AppDriver app = start(server.getBaseUrl(), true);

            assertEquals("SSOuvertureCompteConnexion", app.topFragmentName());
            List<String> dialog = dialogTexts();
            assertTrue(dialog.toString(), dialog.contains(app.activity.getString(R.string.version_obsolete)));
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);

            assertTrue(app.activity.isFinishing());
            Intent store = shadowOf(app.activity).getNextStartedActivity();
            assertEquals("https://play.google.com/store/apps/details?id=com.ixdavan.common", store.getDataString());
        } finally {
            server.stop();
            Files.deleteIfExists(file);
        }
    }

    /** A guest coming back to the backend at baseUrl (France chosen, tutorial seen), consent asked or not. */
    private static AppDriver start(String baseUrl, boolean privacyAsked) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        setBaseUrl(baseUrl);
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCountryKey), "fr");
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSLanguageKey), "fr");
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSCurrencyKey), "EUR");
        SSUtils.setSharedPreferenceValue(context, "PRIVACY_ASK", privacyAsked);
        SSUtils.setSharedPreferenceValue(context, "tutoriel", true);
        return AppDriver.start();
    }

    private static void setBaseUrl(String baseUrl) {
        Context context = RuntimeEnvironment.getApplication();
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey), baseUrl);
    }

    /** A Batch push (its in-app message in the "com.batch" extra) delivered to the running activity. */
    private static void push(AppDriver app) {
        Intent intent = new Intent().putExtra("com.batch", "Livraison offerte ce soir");
        ReflectionHelpers.callInstanceMethod(app.activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** The texts of the dialog showing last, if it still shows. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
