/*
 * Serves the test setup on a local HttpServer and checks SSSetupDAO.updateSetup and the DAO reads
 * that follow it. setUp answers /api/sync with version 1 and /api/setup with the bytes of
 * /sqlite/setup.json, points SSBaseUrlKey at the server, and resets the geolocation groups;
 * tearDown stops the server after each test. The test calls updateSetup first, since every later
 * query reads only what it saved.
 */
package com.ixdavan.common.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The data job: the backend's setup (test data sqlite/setup.json, served on 127.0.0.1) is saved by
 * SSSetupDAO.updateSetup and read back through the DAO calls of the menu, product, shop and news screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSSetupDAOTest {

    private HttpServer server;
    private Application context;

    @Before
    public void setUp() throws Exception {
        byte[] setup;
        // getResourceAsStream returns null when the file is absent on the test classpath, which
        // makes setUp fail.
        try (InputStream in = getClass().getResourceAsStream("/sqlite/setup.json")) {
            setup = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, read back through getAddress for the base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix, so each one also answers any path beneath
        // it.
        server.createContext("/api/sync", exchange -> answer(exchange, "{\"version\":\"1\"}".getBytes()));
        server.createContext("/api/setup", exchange -> answer(exchange, setup));
        server.start();
        context = RuntimeEnvironment.getApplication();
        // The saved base URL has no trailing slash, so the service URLs come out as the server
        // address plus /api/sync and /api/setup, matching the contexts above.
        SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseUrlKey), "http://127.0.0.1:" + server.getAddress().getPort());
        // Fed an empty object before each test, so the shared instance's groups do not carry over
        // from an earlier test.
        SSGeolocation.shared().updateGroupes(new JSONObject());
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        // The length is sent up front, as sendResponseHeaders must be called before the body is
        // written; closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void tearDown() {
        // stop(0) does not wait for exchanges in progress; setUp creates a new server for each
        // test.
        server.stop(0);
    }

    @Test
    public void theSetupIsSavedAndReadBackByTheScreens() {
        assertTrue(SSSetupDAO.updateSetup(context));
        // The version saved locally is the one /api/sync answered.
        assertEquals(1, SSUtils.getSharedPreferenceIntValue(context, "local_setup_version"));
        // The same day, time 1200 and now are passed to each menu query so all of them filter for
        // one moment.
        int jour = 2;
        Date now = new Date();

        // menu: only the active category with a visible product (Desserts' only product is never visible)
        List<SSCategorie> categories = SSCarteDAO.categories(context, false, false, null, null, jour, 1200, now, false);
        assertEquals(1, categories.size());
        assertEquals("Plateaux", categories.get(0).getNom());

        // products of the category, in the category's order
        List<SSCategorie> produits = SSCarteDAO.produits(context, false, false, null, null, null, jour, 1200, now, false);
        assertEquals(1, produits.size());
        assertEquals(2, produits.get(0).getProduits().size());
        assertEquals("Plateau Osaka", produits.get(0).getProduits().get(0).getNom());
        assertEquals("Maki saumon", produits.get(0).getProduits().get(1).getNom());

        // one product with its side dishes (take-away price: no address chosen yet)
        SSProduit produit = SSCarteDAO.produit(context, 101, jour, 1200, now);
        assertEquals("Plateau Osaka", produit.getNom());
        assertEquals(23.0, produit.prix(), 0.001);
        List<SSAccompagnement> accompagnements = SSCarteDAO.accompagnements(context, 101, 0, jour, 1200, now, false);
        assertEquals(1, accompagnements.size());
        SSAccompagnement sauce = accompagnements.get(0);
        assertEquals("Sauce", sauce.getNom());
        assertEquals(1, sauce.getQuantiteMin());
        assertEquals(2, sauce.getQuantiteMax());
        assertTrue(sauce.isFree());
        assertEquals(2, sauce.getProduits().size());
        assertEquals("Sauce soja", sauce.getProduits().get(0).getNom());
        assertEquals("Gingembre", sauce.getProduits().get(1).getNom());

        // shops with their hours (opening_hours starts on Sunday, whose morning is closed)
        List<SSShop> shops = SSShopDAO.shops(context, null, "");
        assertEquals(1, shops.size());
        assertEquals("Shop Opéra", shops.get(0).getNom());
        List<SSHoraire> horaires = SSShopDAO.horaires(context, 1);
        // One entry for each day of the week.
        assertEquals(7, horaires.size());
        assertEquals(1100, (int) horaires.get(0).getTimeOpeningAm());
        assertEquals(2230, (int) horaires.get(0).getTimeClosingPm());
        assertTrue(horaires.get(6).isClosedAm());

        // news of the home flag
        List<SSActualite> actualites = SSCmsDAO.actualitesInHome(context);
        assertEquals(1, actualites.size());
        assertEquals("Nouveau plateau", actualites.get(0).getTitle());
        assertEquals(9001, actualites.get(0).getPicture());
    }
}
