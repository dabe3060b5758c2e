package com.ixdavan.common.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduitCellModel;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The carte's categories, a category's products, a product's page, its
 * side dishes, the boost upsell and the custom box, from the footer's "Carte" as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /** The footer's Carte lists the menu categories of the setup, not the hidden ones. */
    @Test
    public void carteListsTheMenuCategories() throws Exception {
        AppDriver app = carte();
        app.click("Carte");
        assertEquals("SSCarteFragment", app.topFragmentName());
        List<String> texts = app.texts();
        for (String categorie : new String[]{"Plateaux", "Makis", "Sashimis", "Desserts", "Boissons"}) {
            assertTrue(categorie + " in " + texts, texts.contains(categorie));
        }
        // Sauces and Consommables are not active_menu; _IS_NAVIGATION_BY_DESIRE_ACTIVE_ is 0.
        assertFalse(texts.contains("Sauces"));
        assertEquals(View.GONE, app.activity.findViewById(R.id.carteByDesireSegmentedView).getVisibility());
    }

    /** A category shows its products with pieces and price; quick add fills the cart. */
    @Test
    public void categoryShowsProductsAndQuickAddFillsTheCart() throws Exception {
        AppDriver app = carte().click("Makis");
        assertEquals("SSCategorieFragment", app.topFragmentName());
        View row = row(app, "Maki saumon");
        assertEquals("6 pieces", text(row, R.id.produitPiecesTextView));
        assertEquals("4,40 €", text(row, R.id.produitPrixTextView));

        row.findViewById(R.id.produitAjouterTextView).performClick();
        app.settle();

        JSONArray products = SSJSONUtils.getJSONArray(SSWebServices.cart(app.activity), "products");
        assertEquals(1, products.length());
        assertEquals("201", SSJSONUtils.getStringValue(products.getJSONObject(0), "id_product"));
        assertEquals("1", text(row(app, "Maki saumon"), R.id.produitQuantiteTextView));
        assertTrue(app.texts().contains("Voir le panier"));
    }

    /** Leaving a flavour out of the filter hides the products that carry it. */
    @Test
    public void filterHidesTheProductsOfAnUnselectedTag() throws Exception {
        AppDriver app = carte().click("Makis");
        app.clickId(R.id.categorieFiltreButton);
        app.click("Best-seller");
        app.clickId(R.id.filtreValiderButton);
        List<String> texts = app.texts();
        assertFalse(texts.toString(), texts.contains("Maki saumon"));
        assertTrue(texts.toString(), texts.contains("Maki thon"));
        assertEquals("2", text(app.activity.getWindow().getDecorView(), R.id.categorieFiltreBadgeTextView));

        // With every flavour left out, the filter opens again as it was left.
        app.clickId(R.id.categorieFiltreButton);
        app.click("À partager").click("Végétarien");
        app.clickId(R.id.filtreValiderButton);
        app.clickId(R.id.categorieFiltreButton);
        app.clickId(R.id.filtreValiderButton);
        assertFalse(app.texts().toString(), app.texts().contains("Maki saumon"));
    }

    /** The Plateaux banner (mode 2) opens the product it shows. */
    @Test
    public void categoryBannerOpensItsProduct() throws Exception {
        AppDriver app = carte().click("Plateaux");
        ListView list = app.activity.findViewById(R.id.categorieProduitsListView);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SSProduitCellModel && ((SSProduitCellModel) item).getBanniere() != null) {
                position = i;
            }
        }
        assertTrue("a banner row", position >= 0);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        app.settle();
        assertEquals("SSProduitFragment", app.topFragmentName());
        assertEquals("Plateau Osaka", text(app.activity.getWindow().getDecorView(), R.id.produitTitleTextView));
    }

    /** A product's page shows its photos, composition and allergens. */
    @Test
    public void productPageShowsPhotosCompositionAndAllergens() throws Exception {
        AppDriver app = carte().click("Makis").click("Maki saumon");
        assertEquals("SSProduitFragment", app.topFragmentName());
        ViewPager photos = app.activity.findViewById(R.id.produitPhotosViewPager);
        assertTrue(photos.getAdapter().getCount() >= 1);
        String texts = app.texts().toString();
        assertTrue(texts, texts.contains("Riz vinaigré") && texts.contains("Saumon"));
        app.click("Allergenes");
        drawFrames(app);
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.contains("Poisson")));
    }

    /** Side dishes step by step; the cart line carries the chosen sauce. */
    @Test
    public void sideDishChosenGoesWithTheCartLine() throws Exception {
        AppDriver app = carte().click("Plateaux").click("Plateau Tokyo").click("Ajouter au panier");
        assertEquals("SSProduitAccompagnementFragment", app.topFragmentName());
        app.click("SAUCE SOJA SALÉE").click("Valider");
        assertEquals("SSCategorieFragment", app.topFragmentName());

        JSONObject line = SSJSONUtils.getJSONArray(SSWebServices.cart(app.activity), "products").getJSONObject(0);
        assertEquals("101", SSJSONUtils.getStringValue(line, "id_product"));
        JSONArray accompagnements = SSJSONUtils.getJSONArray(line, "accompagnements");
        assertEquals(1, accompagnements.length());
        assertEquals("801", SSJSONUtils.getStringValue(accompagnements.getJSONObject(0), "id_product"));
    }

    /** Adding a product with a pushed boost offers its target; taking it opens that product. */
    @Test
    public void quickAddOffersTheBoost() throws Exception {
        AppDriver app = carte().click("Sashimis");
        app.clickId(R.id.categorieLivraisonLayout);
        app.click("Emporter").click("Ixdavan Opéra");
        app.clickId(R.id.livraisonValiderButton);
        app.click("Sashimis");
        drawFrames(app);

        row(app, "Sashimi saumon").findViewById(R.id.produitAjouterTextView).performClick();
        app.settle();
        assertTrue(app.texts().toString(), app.texts().contains("Un dessert ?"));
        app.click("Je craque");
        assertEquals("SSProduitFragment", app.topFragmentName());
        assertEquals("Mochi glacé vanille", text(app.activity.getWindow().getDecorView(), R.id.produitTitleTextView));
    }

    /** A box filled at random is added with its parts; an empty box is refused. */
    @Test
    public void customBoxIsComposedAndAdded() throws Exception {
        AppDriver app = carte().click("Plateaux").click("Box à composer");
        assertEquals("SSCustomBoxFragment", app.topFragmentName());
        // Each part of the box (8 makis, 8 sashimis) must be filled before it goes to the cart.
        assertTrue(app.texts().toString(), app.texts().contains("Ajoutez encore 8 produits"));
        app.click("Ajoutez encore 8 produits");
        assertEquals(0, SSJSONUtils.getJSONArray(SSWebServices.cart(app.activity), "products").length());

        app.click("Au hasard").click("Valider");
        JSONObject line = SSJSONUtils.getJSONArray(SSWebServices.cart(app.activity), "products").getJSONObject(0);
        assertEquals("150", SSJSONUtils.getStringValue(line, "id_product"));
        int pieces = 0;
        JSONArray accompagnements = SSJSONUtils.getJSONArray(line, "accompagnements");
        for (int i = 0; i < accompagnements.length(); i++) {
            pieces += SSJSONUtils.getIntValue(accompagnements.getJSONObject(i), "quantity");
        }
        assertEquals(line.toString(), 16, pieces);
    }

    // --------------------------------------------------

    private static AppDriver carte() throws Exception {
        return AppDriver.startAsReturningGuest().click("Commander sans compte");
    }

    /** The list row showing this product name. */
    private static View row(AppDriver app, String nom) {
        View v = app.viewWithText(nom);
        assertNotNull(nom + " on " + app.texts(), v);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Robolectric draws no frames: draws the window so the pager's smooth scroll runs its course. */
    private static void drawFrames(AppDriver app) {
        View root = app.activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 20; i++) {
            root.draw(new android.graphics.Canvas(bitmap));
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        app.settle();
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
