package com.ixdavan.common.ui;

import android.view.View;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static View row(AppDriver app, String nom) {
        View v = app.viewWithText(nom);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void explore() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        app.click("Makis");
        if (true) { SSGeolocation g = SSGeolocation.shared();
        app.clickId(R.id.categorieLivraisonLayout);
        app.clickId(R.id.livraisonRechercheButton);
        app.type(R.id.rechercheEditText, "Roquette").settle();
        app.click("12 Rue de la Roquette");
        app.clickId(R.id.livraisonValiderButton);
        android.database.sqlite.SQLiteDatabase db = new com.ixdavan.common.sqlite.SSQueriesLibrary(app.activity).getWritableDatabase();
        for (String q : new String[]{"SELECT COUNT(*) FROM produits_modifiers", "SELECT boost_target, boost_exclusion, boost_is_push, enable_vae, enable_vad FROM produits WHERE id_produit=201", "SELECT jour_id, visibility_from, visibility_to FROM produits_visibilites WHERE produit_id=401", "SELECT visibility_from, visibility_to FROM produits WHERE id_produit=401", "SELECT produit_id FROM produits_modifiers WHERE produit_id=401"}) {
            android.database.Cursor c = db.rawQuery(q, null);
            StringBuilder b = new StringBuilder(q + " ->");
            while (c.moveToNext()) { b.append(" |"); for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(","); }
            c.close();
            System.out.println("S11 " + b);
        }
        System.out.println("S11 jour=" + g.currentJour(app.activity) + " heure=" + g.currentHeure(app.activity) + " vae=" + g.isVae() + " date=" + g.currentDate(app.activity));
        System.out.println("S10 boost=" + SSCarteDAO.boost(app.activity, 201, g.currentJour(app.activity), g.currentHeure(app.activity), g.currentDate(app.activity), g.isVae(), 0));
        row(app, "Maki saumon").findViewById(R.id.produitAjouterTextView).performClick();
        app.settle();
        System.out.println("S12 " + app.topFragmentName() + " " + app.texts());
        return; }
        SSGeolocation g = SSGeolocation.shared();
        System.out.println("S3 boost=" + SSCarteDAO.boost(app.activity, 201, g.currentJour(app.activity), g.currentHeure(app.activity), g.currentDate(app.activity), g.isVae(), 0));
        row(app, "Maki saumon").findViewById(R.id.produitAjouterTextView).performClick();
        app.settle();
        System.out.println("S4 " + app.topFragmentName() + " " + app.texts());
        System.out.println("S4 cart " + SSWebServices.cart(app.activity));
        app.click("Plateau Tokyo");
        System.out.println("S5 " + app.topFragmentName() + " " + app.texts());
        app.click("Ajouter au panier");
        System.out.println("S6 " + app.topFragmentName() + " " + app.texts());
        app.screenshot("target/m6.png");
        app.click("SAUCE SOJA SALÉE");
        System.out.println("S7 " + app.topFragmentName() + " " + app.texts());
        app.click("Valider");
        System.out.println("S8 " + app.topFragmentName() + " " + app.texts());
        System.out.println("S8 cart " + SSWebServices.cart(app.activity));
        app.click("Box à composer");
        System.out.println("S9 " + app.topFragmentName() + " " + app.texts());
        app.screenshot("target/m9.png");
        app.clickId(R.id.carteLivraisonLayout);
        app.clickId(R.id.livraisonRechercheButton);
        app.type(R.id.rechercheEditText, "Roquette").settle();
        app.click("12 Rue de la Roquette");
        app.clickId(R.id.livraisonValiderButton);
        System.out.println("S10 " + app.topFragmentName() + " " + app.texts());
        android.database.sqlite.SQLiteDatabase db = new com.ixdavan.common.sqlite.SSQueriesLibrary(app.activity).getWritableDatabase();
        for (String q : new String[]{"SELECT COUNT(*) FROM produits_modifiers", "SELECT boost_target, boost_exclusion, boost_is_push, enable_vae, enable_vad FROM produits WHERE id_produit=201", "SELECT jour_id, visibility_from, visibility_to FROM produits_visibilites WHERE produit_id=401", "SELECT visibility_from, visibility_to FROM produits WHERE id_produit=401", "SELECT produit_id FROM produits_modifiers WHERE produit_id=401"}) {
            android.database.Cursor c = db.rawQuery(q, null);
            StringBuilder b = new StringBuilder(q + " ->");
            while (c.moveToNext()) { b.append(" |"); for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append(","); }
            c.close();
            System.out.println("S11 " + b);
        }
        System.out.println("S11 jour=" + g.currentJour(app.activity) + " heure=" + g.currentHeure(app.activity) + " vae=" + g.isVae() + " date=" + g.currentDate(app.activity));
        System.out.println("S10 boost=" + SSCarteDAO.boost(app.activity, 201, g.currentJour(app.activity), g.currentHeure(app.activity), g.currentDate(app.activity), g.isVae(), 0));
        System.out.println("S9 " + app.topFragmentName() + " " + app.texts());
        app.screenshot("target/m9.png");
    }
}
