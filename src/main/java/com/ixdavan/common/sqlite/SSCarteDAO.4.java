package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class SSCarteDAO {

    /**
     * Returns the boost of a product for the given day, time and store, or null if none applies or
     * an error is logged.
     */
    public static SSBoost boost(Context context, int idProduit, int idJour, int time, Date date, boolean is_vae, int idRestaurant) {
        // Wait until the database is released by another query
        while (SSQueriesLibrary.baseIsLocked)
            SystemClock.sleep(100);

        SSQueriesLibrary.baseIsLocked = true;
        SSQueriesLibrary database_helper = null;
        SSBoost boost = null;
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            String sql = "SELECT COALESCE(p.boost_target, 0), ";
            sql += "COALESCE(p.boost_mapping, 0), ";
            sql += "COALESCE(p.boost_trigger, 0), ";
            sql += "COALESCE(p.boost_titre, ''), ";
            sql += "COALESCE(p.boost_message, ''), ";
            sql += "COALESCE(p.boost_image, 0), ";
            sql += "COALESCE(p.boost_cta, ''), ";
            sql += "COALESCE(p.boost_is_push, 0), ";
            sql += "COALESCE(p.boost_is_banner, 0), ";
            sql += "COALESCE(p.boost_bg_picture, 0), ";
            sql += "COALESCE(p.boost_bg_align, ''), ";
            sql += "COALESCE(p.boost_bg_color, ''), ";
            sql += "COALESCE(p.boost_theme, '') ";
            sql += "FROM produits p ";
            sql += "JOIN produits t ";
            sql += "ON ( ";
            sql += " p.boost_target = t.id_produit ";
            // Dates are compared in epoch seconds. A missing visibility_to falls back to
            // 3000000000 seconds, so the product never expires.
            sql += " AND COALESCE(t.visibility_from, 0) <= " + date.getTime() / 1000 + " ";
            sql += " AND COALESCE(t.visibility_to, 3000000000) >= " + date.getTime() / 1000 + " ";
            sql += " ) ";
            sql += "JOIN produits_visibilites pv ";
            sql += "ON ( ";
            sql += " t.id_produit = pv.produit_id";
            sql += " AND pv.jour_id = ? ";
            // time is an HHMM-style number, so a missing upper bound of 2359 keeps the product
            // visible until the end of the day.
            sql += " AND COALESCE(pv.visibility_from, 0) <= " + time + " ";
            sql += " AND COALESCE(pv.visibility_to, 2359) >= " + time;
            sql += ") ";
            sql += "JOIN produits_modifiers m ";
            sql += "ON (t.id_produit = m.produit_id) ";
            sql += "WHERE p.id_produit = ? ";
            if (is_vae)
                sql += " AND p.enable_vae = 1 ";
            else
                sql += " AND p.enable_vad = 1 ";

            sql += "AND (p.boost_exclusion = 0 ";
            // Store lists are matched with a comma on each side, so boost_stores must start and
            // end with a comma: ",12,34," matches store 12 but not store 1. Exclusion 0 applies to
            // every store, 1 to every store except those listed, and 2 only to those listed.
            sql += "OR (p.boost_exclusion = 1 AND p.boost_stores NOT LIKE '%,'||" + idRestaurant + "||',%') ";
            sql += "OR (p.boost_exclusion = 2 AND p.boost_stores LIKE '%,'||" + idRestaurant + "||',%')) ";

            // Argument order follows placeholder order in the text: pv.jour_id comes before
            // p.id_produit.
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(idJour));
            args.add(String.valueOf(idProduit));

            cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
            // If several rows match, the last one wins; boost stays null when nothing matches or
            // the query fails.
            while (cursor.moveToNext()) {
                boost = new SSBoost();
                boost.setTarget(cursor.getInt(0));
                boost.setMapping(cursor.getInt(1));
                boost.setTrigger(cursor.getInt(2));
                boost.setTitre(cursor.getString(3));
                boost.setMessage(cursor.getString(4));
                boost.setImage(cursor.getInt(5));
                boost.setCta(cursor.getString(6));
                boost.setPush(cursor.getInt(7) == 1);
                boost.setBanner(cursor.getInt(8) == 1);
                boost.setBgPicture(cursor.getInt(9));
                boost.setBgAlign(cursor.getString(10));
                boost.setBgColor(cursor.getString(11));
                boost.setTheme(cursor.getString(12));
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error boost : " + e.getMessage());
        } finally {
            if (database_helper != null) {
                if (cursor != null)
                    cursor.close();
                try {
                    database_helper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error boost : " + e.getMessage());
                }
            }
            // The flag is cleared in finally so a failed query still lets other waiting queries
            // proceed.
            SSQueriesLibrary.baseIsLocked = false;
        }

        return boost;
    }

    /**
     * Returns true only when the accompagnement at position 0 of the product uses the
     * custom_box_42 template; no row or an error gives false.
     */
    public static boolean isCustomBox(Context context, int idProduit) {
        while (SSQueriesLibrary.baseIsLocked)
            SystemClock.sleep(100);

        SSQueriesLibrary.baseIsLocked = true;
        SSQueriesLibrary database_helper = null;
        boolean is_custom_box = false;
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            String sql = "SELECT (template = \"custom_box_42\") AS is_custom_box ";
            sql += "FROM produits_accompagnements ";
            sql += "WHERE produit_id = ? ";
            sql += "AND position = 0 ";

            List<String> args = new ArrayList<>();
            args.add(String.valueOf(idProduit));

            cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
            // The last row decides
            while (cursor.moveToNext()) {
                is_custom_box = cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error isCustomBox : " + e.getMessage());
        } finally {
            if (database_helper != null) {
                if (cursor != null) cursor.close();
                try {
                    database_helper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error isCustomBox : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return is_custom_box;
    }

    /**
     * Builds the accompagnement groups of a product, each with its visible products in display
     * order. An idParent of 0 or less selects the top-level groups. Errors are logged and whatever
     * was built so far is returned.
     */
    public static List<SSAccompagnement> accompagnements(Context context, int idProduit, int idParent, int idJour, int time, Date date, boolean is_vae) {
        while (SSQueriesLibrary.baseIsLocked)
            SystemClock.sleep(100);

        SSQueriesLibrary.baseIsLocked = true;
        SSQueriesLibrary database_helper = null;
        List<SSAccompagnement> liste = new ArrayList<SSAccompagnement>();
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            boolean is_default_catalogue = SSGeolocation.shared().isDefaultCatalogue();

            String sql = "SELECT COALESCE(c.id_categorie, 0), ";
            sql += "COALESCE(a.title, ''), ";
            sql += "COALESCE(c.name, ''), ";
            sql += "COALESCE(a.subtitle, ''), ";
            sql += "COALESCE(c.picture, 0), ";
            sql += "COALESCE(a.id_accompagnement, 0), ";
            sql += "COALESCE(a.is_required, 0), ";
            sql += "COALESCE(a.is_free, 0), ";
            sql += "COALESCE(a.quantite_min, 0), ";
            sql += "COALESCE(a.quantite_max, 0), ";
            sql += "COALESCE(a.display_plus, 0), ";
            sql += "COALESCE(a.template, 'default'), ";
            sql += "COALESCE(a.default_ids, ''), ";
            sql += "COALESCE(a.multiple_by_product, 0), ";
            sql += "COALESCE(a.erreur_description, ''), ";
            sql += "COALESCE(a.button_ok, ''), ";
            sql += "COALESCE(a.pos_custom_box, ''), ";
            sql += "COALESCE(a.id_product_immutable, ''), ";
            sql += "COALESCE(a.id_product_max, ''), ";
            sql += "COALESCE(a.tutorial, 0), ";
            sql += "COALESCE(p.id_produit, 0), ";
            sql += "COALESCE(p.reference, ''), ";
            sql += "COALESCE(p.name, ''), ";
            sql += "COALESCE(p.description, ''), ";
            sql += "COALESCE(p.description_short, ''), ";
            // Both branches emit the same number of columns, so the cursor indexes below stay
            // valid whichever catalogue is used. The pm prices are only valid when
            // produits_modifiers is joined further down.
            if (is_default_catalogue) {
                sql += "COALESCE(p.price_ttc, 0.0), ";
                sql += "COALESCE(p.price_ttc_vae, 0.0), ";
            } else {
                sql += "COALESCE(pm.price_ttc, 0.0), ";
                sql += "COALESCE(pm.price_ttc_vae, 0.0), ";
            }
            sql += "COALESCE(p.price_ht, 0.0), ";
            sql += "COALESCE(p.price_ht_vae, 0.0), ";
            sql += "COALESCE(p.deposit, 0.0), ";
            sql += "COALESCE(p.has_payment_restrictions, 0), ";
            sql += "COALESCE(p.quantity, 0), ";
            sql += "COALESCE(p.link, ''), ";
            sql += "COALESCE(p.picture, 0), ";
            sql += "COALESCE(p.picture_custom, 0), ";
            sql += "COALESCE(m.id_macaron, 0), ";
            sql += "COALESCE(m.name, '') ";
            sql += "FROM produits_accompagnements a ";
            sql += "LEFT JOIN categories c ON (a.categorie_id = c.id_categorie) ";
            sql += "LEFT JOIN produits_categories pc ON (c.id_categorie = pc.categorie_id) ";
            sql += "LEFT JOIN produits p ON (pc.produit_id = p.id_produit ";
            if (is_default_catalogue)
                sql += "AND p.print_if_no_store = 1 ";
            sql += ") ";
            sql += "LEFT JOIN produits_visibilites pv ON (p.id_produit = pv.produit_id AND pv.jour_id = ?) ";
            if (!is_default_catalogue)
                sql += "LEFT JOIN produits_modifiers pm ON (p.id_produit = pm.produit_id) ";
            sql += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            sql += "WHERE a.produit_id = ? ";
            if (idParent > 0){
                sql += "AND a.parent_id = ? ";
                sql += "AND a.template IN ('grouped_list', 'custom_box_42') ";
                sql += "AND p.id_produit IS NOT NULL ";
                if (!is_default_catalogue)
                    sql += "AND pm.produit_id IS NOT NULL ";
                // visibility_display = 1 keeps a product listed outside its daily time window, and
                // display_outdated = 1 keeps it listed outside its date range.
                sql += "AND ((COALESCE(pv.visibility_from, 0) <= " + time + " AND COALESCE(pv.visibility_to, 2359) >= " + time + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                sql += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 + ") OR COALESCE(p.display_outdated, 0) == 1) ";
                if (is_vae)
                    sql += "AND p.enable_vae = 1 ";
                else
                    sql += "AND p.enable_vad = 1 ";
            } else {
                sql += "AND a.parent_id = 0 ";
                // At top level, grouped_list and custom_box_42 groups are kept even when no
                // visible product joins. Such a row still yields an SSProduit with id 0 and empty
                // fields, because the product columns fall back to their COALESCE defaults.
                sql += "AND (a.template IN ('grouped_list', 'custom_box_42') OR ( ";
                sql += " p.id_produit IS NOT NULL ";
                if (!is_default_catalogue)
                    sql += "AND pm.produit_id IS NOT NULL ";
                sql += " AND ((COALESCE(pv.visibility_from, 0) <= " + time + " AND COALESCE(pv.visibility_to, 2359) >= " + time + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                sql += " AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 + ") OR COALESCE(p.display_outdated, 0) == 1) ";
                if (is_vae)
                    sql += " AND p.enable_vae = 1 ";
                else
                    sql += " AND p.enable_vad = 1 ";
                sql += " )) ";
            }
            // With HHMM times, 1600 and later (for example 1630) selects evening accompagnements;
            // anything earlier selects midday ones.
            if (time >= 1600)
                sql += "AND a.evening = 1 ";
            else
                sql += "AND a.midday = 1 ";
            sql += "ORDER BY a.position ASC, ";
            sql += "pc.position ASC, ";
            sql += "p.id_produit ASC ";

            // The jour_id placeholder in the visibility join comes before a.produit_id and
            // a.parent_id, so idJour must be added first and idParent last, and only when the
            // parent clause was added.
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(idJour));
            args.add(String.valueOf(idProduit));
            if (idParent > 0){
                args.add(String.valueOf(idParent));
            }

            cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
            int idAccompagnement = -1;

            while (cursor.moveToNext()) {

                // Rows are grouped by watching for a change in the accompagnement id, so all rows
                // of one accompagnement must arrive next to each other; the ORDER BY starting on
                // a.position is what brings them together. Starting from -1 makes the first row
                // always open a group, since the id column is never negative after COALESCE.
                if (cursor.getInt(5) != idAccompagnement) {
                    idAccompagnement = cursor.getInt(5);
                    SSAccompagnement accompagnement = new SSAccompagnement();

                    accompagnement.setIdCategorie(cursor.getInt(0));
                    accompagnement.setNom(cursor.getString(1));
                    // An empty accompagnement title falls back to the category name.
                    if (accompagnement.getNom().length() == 0)
                        accompagnement.setNom(cursor.getString(2));

                    accompagnement.setSubtitle(cursor.getString(3));
                    accompagnement.setPicture(cursor.getInt(4));
                    accompagnement.setIdAccompagnement(cursor.getInt(5));
                    accompagnement.setRequired(cursor.getInt(6) == 1);
                    accompagnement.setFree(cursor.getInt(7) == 1);
                    accompagnement.setQuantiteMin(cursor.getInt(8));
                    accompagnement.setQuantiteMax(cursor.getInt(9));
                    accompagnement.setDisplayPlus(cursor.getInt(10) == 1);
                    accompagnement.setTemplate(cursor.getString(11));
                    // An empty column splits into a one-element list holding "", never an empty
                    // list. Pattern.quote makes the comma a literal separator.
                    accompagnement.setIdsDefault(Arrays.asList(cursor.getString(12).split(Pattern.quote(","))));
                    accompagnement.setMultipleByProduct(cursor.getInt(13) == 1);
                    accompagnement.setErreurDescription(cursor.getString(14));
                    accompagnement.setButtonOk(cursor.getString(15));
                    accompagnement.setPositions(Arrays.asList(cursor.getString(16).split(Pattern.quote(","))));
                    accompagnement.setProductsImmutable(Arrays.asList(cursor.getString(17).split(Pattern.quote(","))));
                    accompagnement.setProductMax(Arrays.asList(cursor.getString(18).split(Pattern.quote(","))));
                    accompagnement.setTutorial(cursor.getInt(19));

                    liste.add(accompagnement);
                }

                SSProduit produit = new SSProduit();

                produit.setIdProduit(cursor.getInt(20));
                produit.setReference(cursor.getString(21));
                produit.setNom(cursor.getString(22));
                produit.setDescription(cursor.getString(23));
                produit.setDescriptionShort(cursor.getString(24));
                produit.setPrixTTC(cursor.getDouble(25));
                produit.setPrixTTCVae(cursor.getDouble(26));
                produit.setPrixHT(cursor.getDouble(27));
                produit.setPrixHTVae(cursor.getDouble(28));
                produit.setDeposit(cursor.getDouble(29));
                produit.setHasPaymentRestrictions(cursor.getInt(30) == 1);
                produit.setQuantity(cursor.getInt(31));
                produit.setLink(cursor.getString(32));
                produit.setPicture(cursor.getInt(33));
                produit.setCustomPicture(cursor.getInt(34));

                // Always true once the first row has opened a group; each product goes to the most
                // recent group.
                if (liste.size() > 0)
                    liste.get(liste.size() - 1).getProduits().add(produit);

                int id_macaron = cursor.getInt(35);
                // A product with no macaron reads 0 through COALESCE, so no SSMacaron is attached.
                if (id_macaron > 0) {
                    SSMacaron macaron = new SSMacaron();

                    macaron.setIdMacaron(id_macaron);
                    macaron.setNom(cursor.getString(36));

                    produit.setMacaron(macaron);
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());
        } finally {
            if (database_helper != null) {
                if (cursor != null) cursor.close();
                try {
                    database_helper.close();
                } catch (Exception e) {
                    SSUtils.log("SSCarteDAO", "Error accompagnements : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return liste;
    }

}
