package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Static lookups over the local catalogue database. Each method opens its own helper, waits on
 * SSQueriesLibrary.baseIsLocked before touching the database, and closes the helper and clears the
 * flag in its finally block.
 */
public class SSCarteDAO {

    /**
     * Returns one Boolean per row that joins a payment of class pTypePaiement to one of the given
     * products. True only when force_if_empty is exactly 1; NULL counts as 0. On any error it
     * returns the rows read so far, possibly none.
     */
    public static List<Boolean> produitsRestrictionsWithIds(Context context,
                                                            JSONArray produits_ids,
                                                            String pTypePaiement) {
        List<Boolean> restrictions = new ArrayList<>();

        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            // Polls every 100 ms until no other call holds the flag. Each method sets the flag
            // itself and clears it in finally.
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(force_if_empty, 0) ");
            select_requete.append("FROM paiements p, ");
            select_requete.append("produits_paiements pp ");
            select_requete.append("WHERE p.class_paiement = ? ");
            select_requete.append("AND p.id_paiement = pp.paiement_id ");
            select_requete.append("AND pp.produit_id IN (");
            // Writes one placeholder per product id, with commas only between them; three ids give
            // "?, ?, ?".
            for (int i = 0; i < produits_ids.length(); i++) {
                select_requete.append("?");
                if (i < (produits_ids.length() - 1)) {
                    select_requete.append(", ");
                }
            }
            select_requete.append(") ");

            ArrayList<String> arguments = new ArrayList<>();
            // Placeholder order in the text is the payment class first, then the ids, so the
            // arguments are added in that order.
            arguments.add(pTypePaiement);

            for (int i = 0; i < produits_ids.length(); i++) {
                arguments.add(produits_ids.getString(i));
            }
            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                // The list follows the joined rows, not produits_ids. One id may add several
                // entries or none, and with no ORDER BY the row order is not tied to the id order.
                restrictions.add(cursor.getInt(0) == 1);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : " + e.getMessage());
        } finally {
            // The cursor can only be non-null once the helper exists, so checking it here covers
            // every case.
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : " + e.getMessage());
                }
            }
            // Cleared on every exit path, including after an exception, so later calls do not wait
            // forever.
            SSQueriesLibrary.baseIsLocked = false;
        }
        return restrictions;
    }


    /**
     * Returns the active categories that hold at least one product visible for the given day,
     * hour, date, catalogue, delivery mode, exclusions and location groups, sorted by position.
     * Returns an empty or partial list on error.
     */
    public static List<SSCategorie> categories
            (
                    Context context,
                    boolean has_express_products,
                    boolean par_envie,
                    JSONArray menus,
                    JSONArray allergenes,
                    int jour_id,
                    int hour,
                    Date date,
                    boolean pAccplush) {
        List<SSCategorie> categories = new ArrayList<>();

        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            boolean catalogue_par_defaut = SSGeolocation.shared().isDefaultCatalogue();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(id_categorie, 0), ");
            select_requete.append("COALESCE(name, ''), ");
            select_requete.append("COALESCE(picture, 0) ");
            select_requete.append("FROM categories ");
            select_requete.append("WHERE active = 1 ");

            if (par_envie) {
                select_requete.append(" AND is_navigation_by_desire = 1 ");
            } else {
                select_requete.append("AND active_menu = 1 ");
                select_requete.append(" AND is_navigation_by_desire = 0 ");
            }

            select_requete.append("AND id_categorie IN ( ");
            select_requete.append(" SELECT pc.categorie_id ");
            select_requete.append(" FROM produits_categories pc, ");
            select_requete.append(" produits p, ");
            select_requete.append(" produits_visibilites pv ");

            // produits_modifiers is joined only outside the default catalogue. Its join condition
            // is added further down under the same test, and the two must stay paired.
            if (catalogue_par_defaut) {
                // pas besoin

            } else {
                select_requete.append(", produits_modifiers pm ");
            }

            select_requete.append(" WHERE pc.produit_id = p.id_produit ");
            select_requete.append(" AND p.id_produit = pv.produit_id ");

            // jour_id is the first bound argument, so it is added to arguments before any menu,
            // allergen or group value. hour and the timestamp are written into the SQL text, not
            // bound.
            select_requete.append(" AND pv.jour_id = ? ");
            // A missing bound falls back to 0 or 2359, so it never hides the product.
            // visibility_display = 1 shows the product at any hour.
            select_requete.append(" AND ((COALESCE(pv.visibility_from, 0) <= ");
            select_requete.append(hour);
            select_requete.append(" AND COALESCE(pv.visibility_to, 2359) >= ");
            select_requete.append(hour);
            select_requete.append(") OR COALESCE(pv.visibility_display, 0) == 1) ");

            select_requete.append(" AND ((COALESCE(p.visibility_from, 0) <= ");
            // Converts milliseconds to seconds, e.g. 1700000000123 becomes 1700000000. A missing
            // end falls back to 3000000000, and display_outdated = 1 ignores the window.
            select_requete.append(date.getTime() / 1000);
            select_requete.append(" AND COALESCE(p.visibility_to, 3000000000) >= ");
            select_requete.append(date.getTime() / 1000);
            select_requete.append(") OR COALESCE(p.display_outdated, 0) == 1) ");

            // The default catalogue keeps only products flagged print_if_no_store. Otherwise a
            // product needs a modifiers row, and that row must be an express one when
            // has_express_products is set.
            if (catalogue_par_defaut) {
                select_requete.append(" AND p.print_if_no_store = 1 ");
            } else {
                select_requete.append(" AND p.id_produit = pm.produit_id ");
                if (has_express_products) {
                    select_requete.append(" AND pm.express_product = 1 ");
                }
            }

            // Envoi à domicile ou à emporter
            if (pAccplush) {
                select_requete.append(" AND ( p.enable_vae = 1 ");
                select_requete.append(" OR p.preorder_type = 3 ) ");
            } else {
                select_requete.append(" AND (p.enable_vad = 1 ");
                select_requete.append(" OR p.preorder_type = 2 ) ");
            }

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(String.valueOf(jour_id));

            // A null or empty list applies no exclusion. Placeholders and arguments are added in
            // the same loop, so they stay in order.
            if (menus != null && menus.length() > 0) {
                select_requete.append(" AND pc.produit_id NOT IN ( ");
                select_requete.append("  SELECT produit_id ");
                select_requete.append("  FROM produits_tags ");
                select_requete.append("  WHERE tag_id IN ( ");
                for (int i = 0; i < menus.length(); i++) {
                    select_requete.append("?");
                    if (i < (menus.length() - 1)) {
                        select_requete.append(", ");
                    }
                    arguments.add(menus.getString(i));
                }
                select_requete.append("  ) ");
                select_requete.append(" ) ");
            }
            if (allergenes != null && allergenes.length() > 0) {
                select_requete.append(" AND pc.produit_id NOT IN ( ");
                select_requete.append("  SELECT produit_id ");
                select_requete.append("  FROM produits_allergenes ");
                select_requete.append("  WHERE allergene_id IN ( ");
                for (int i = 0; i < allergenes.length(); i++) {
                    select_requete.append("?");
                    if (i < (allergenes.length() - 1)) {
                        select_requete.append(", ");
                    }
                    arguments.add(allergenes.getString(i));
                }
                select_requete.append("  ) ");
                select_requete.append(" ) ");
            }

            // The location group filter is always applied, using the groups currently held by
            // SSGeolocation.
            select_requete.append("AND p.id_produit IN ( ");
            select_requete.append(" SELECT pg.produit_id ");
            select_requete.append(" FROM produits_groupes pg ");
            select_requete.append(" WHERE pg.groupe_id IN ( ");
            List<String> groupes = SSGeolocation.shared().getGroupes();

            // counter places a comma after every group except the last.
            int counter = 0;
            for (String cipher : groupes) {
                select_requete.append("?");
                arguments.add(cipher);
                if (counter < (groupes.size() - 1)) {
                    select_requete.append(", ");
                }
                counter++;
            }
            select_requete.append(" ) ");
            select_requete.append(") ");

            // Closes the "id_categorie IN (" subquery opened above. Every product filter before
            // this line sits inside it.
            select_requete.append(") ");

            select_requete.append("ORDER BY position ASC ");

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                SSCategorie categorie = new SSCategorie();

                // Column indexes follow the SELECT order. COALESCE turns a NULL id or picture into
                // 0 and a NULL name into "".
                categorie.setIdCategorie(cursor.getInt(0));
                categorie.setNom(cursor.getString(1));
                categorie.setPicture(cursor.getInt(2));

                categories.add(categorie);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categories : " + e.getMessage());
        } finally {
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error categories : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return categories;
    }

    /**
     * Unfiltered: returns every category row, inactive ones included, in no set order.
     */
    public static List<SSCategorie> categories(Context context) {
        List<SSCategorie> categories = new ArrayList<>();

        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(id_categorie, 0), ");
            select_requete.append("COALESCE(name, ''), ");
            select_requete.append("COALESCE(picture, 0) ");
            select_requete.append("FROM categories ");

            cursor = db.rawQuery(select_requete.toString(), null);

            while (cursor.moveToNext()) {
                SSCategorie categorie = new SSCategorie();
                categorie.setIdCategorie(cursor.getInt(0));
                categorie.setNom(cursor.getString(1));
                categorie.setPicture(cursor.getInt(2));

                categories.add(categorie);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categories : " + e.getMessage());
        } finally {
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error categories : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return categories;
    }

    /**
     * Returns short_name, or name when short_name is empty. Returns "" if no row matches or on
     * error. If several rows match, the last one wins.
     */
    public static String categorieShortName(Context context, int pCategorId) {
        String shortname = "";
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(short_name, ''), ");
            select_requete.append("COALESCE(name, '') ");
            select_requete.append("FROM categories ");
            select_requete.append("WHERE id_categorie = ? ");

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(String.valueOf(pCategorId));

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                shortname = cursor.getString(0);
                // COALESCE already maps NULL to '', so in practice the emptiness test is what
                // triggers the fallback to name.
                if (shortname == null || shortname.length() == 0) {
                    shortname = cursor.getString(1);
                }
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categorieShortName : " + e.getMessage());
        } finally {
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error categorieShortName : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return shortname;
    }

    /**
     * The id is bound as given. Returns true only for a stored value of exactly 1, and false when
     * the category is missing or an error occurs.
     */
    public static boolean categorieByDesire(Context context, String pCategorId) {
        boolean reponse = false;
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(is_navigation_by_desire, 0) ");
            select_requete.append("FROM categories ");
            select_requete.append("WHERE id_categorie = ? ");

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(pCategorId);

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                int value = cursor.getInt(0);

                reponse = value == 1;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
        } finally {
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error categorieByDesire : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return reponse;
    }

    /**
     * Returns true only when active_cross_selling is exactly 1. A missing product, a NULL value or
     * an error gives false.
     */
    public static boolean isActiveCrossSelling(Context context, int pProductId) {
        boolean reponse = false;
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(active_cross_selling, 0) ");
            select_requete.append("FROM produits ");
            select_requete.append("WHERE id_produit = ? ");

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(String.valueOf(pProductId));

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                int value = cursor.getInt(0);

                reponse = value == 1;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error isActiveCrossSelling : " + e.getMessage());
        } finally {
            if (dbHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    dbHelper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error isActiveCrossSelling : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return reponse;
    }

}
