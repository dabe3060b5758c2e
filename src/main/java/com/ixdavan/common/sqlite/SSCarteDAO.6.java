package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

/**
 * Reads the menu from the local SQLite base. Each method takes the shared SSQueriesLibrary lock
 * for the whole query.
 */
public class SSCarteDAO {

    /**
     * Obtenir la liste de la carte
     * @param context   Context de l'application
     * @param fast_date Is fast date?
     * @param navigation_by_desire Filtre sur la navigation par envie (null : pas de filtre)
     * @param tags      Liste des tags à exclure
     * @param allergenes Liste des allergenes à exclure
     * @param categories Liste des categories à inclure
     * @return  Liste des catégories contenant les produits
     */
    public static List<SSCategorie> produits(
            Context context,
            boolean fast_date,
            Boolean navigation_by_desire,
             List<SSTag> tags,
             List<SSAllergene> allergenes,
             List<String> categories,
            int jour_id,
            int dateInt,
            java.util.Date now,
             boolean vae) {
        SSQueriesLibrary databaseHelper = null;
        Cursor cursor = null;
        List<SSCategorie> list = new ArrayList<>();

        // Attendre que la ressource soit disponible
        while(SSQueriesLibrary.baseIsLocked) { SystemClock.sleep(100);}

        try {

            // Verrouiller la base de données sqlite
            SSQueriesLibrary.baseIsLocked = true;

            // Init de la base SQLite
            databaseHelper = new SSQueriesLibrary(context);
            SQLiteDatabase myDatabase = databaseHelper.getWritableDatabase();
            boolean defaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

            // Construction de la requête
            String sql = "SELECT COALESCE(c.id_categorie, 0), ";
            sql += "COALESCE(c.name, ''), ";
            // dateInt is compared as HHMM, which is the same scale as the 0 and 2359 defaults for
            // pv visibility. For example, 1230 picks the lunch label and 1600 or later picks the
            // dinner label.
            if (dateInt >= 1600) {sql += "COALESCE(c.label_diner, ''), ";}
            else {sql += "COALESCE(c.label_lunch, ''), ";}
            sql += "COALESCE(c.picture, 0), ";
            sql += "COALESCE(p.id_produit, 0), ";
            sql += "COALESCE(p.reference, ''), ";
            sql += "COALESCE(p.name, ''), ";
            sql += "COALESCE(p.description, ''), ";
            sql += "COALESCE(p.description_short, ''), ";
            if (defaultCatalogue) {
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
            sql += "COALESCE(pv.visibility_from, 0), ";
            // The defaults make a missing pv window cover the whole day and a missing product
            // window cover all dates.
            sql += "COALESCE(pv.visibility_to, 2359), ";
            sql += "COALESCE(p.visibility_from, 0.0), ";
            sql += "COALESCE(p.visibility_to, 3000000000.0), ";
            sql += "COALESCE(p.visibility_message, ''), ";
            sql += "COALESCE(p.preorder_type, 0), ";
            sql += "COALESCE(p.enable_vae, 0), ";
            sql += "COALESCE(p.enable_vad, 0), ";
            sql += "COALESCE(p.picture, 0), ";
            sql += "COALESCE(p.picture_custom, 0), ";
            sql += "COALESCE(p.display_avis_verifie, 0), ";
            sql += "COALESCE(p.avg_avis_verifie, 0.0), ";
            sql += "COALESCE(p.count_avis_verifie, 0), ";
            sql += "COALESCE(p.kilojoules, 0), ";
            sql += "COALESCE(p.nutritional, '{}'), ";
            sql += "COALESCE(p.ingredient_1, ''), ";
            sql += "COALESCE(p.ingredient_2, ''), ";
            sql += "COALESCE(m.id_macaron, 0), ";
            sql += "COALESCE(m.name, '') ";
            sql += "FROM categories c, ";
            sql += "produits_categories pc, ";
            sql += "produits p, ";
            sql += "produits_visibilites pv ";
            // The modifier table replaces the product prices only outside the default catalogue.
            // The join condition for it is added in the WHERE clause below.
            if (!defaultCatalogue) {
                sql += ", produits_modifiers pm ";
            }
            sql += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            sql += "WHERE c.active = 1 ";
            // A null flag applies no navigation filter. true keeps desire-navigation categories.
            // false keeps menu-active categories that are not desire-navigation.
            if(navigation_by_desire != null) {
                if(navigation_by_desire) {
                    sql += " AND is_navigation_by_desire = 1 ";
                } else {
                    sql += "AND c.active_menu = 1 ";
                    sql += " AND is_navigation_by_desire = 0 ";
                }
            }
            sql += "AND c.id_categorie = pc.categorie_id ";
            sql += "AND pc.produit_id = p.id_produit ";
            sql += "AND p.id_produit = pv.produit_id ";
            sql += "AND pv.jour_id = ? ";
            // Time-of-day visibility is checked against dateInt for the bound jour_id.
            // visibility_display = 1 keeps the row outside its time window.
            sql += "AND ((COALESCE(pv.visibility_from, 0) <= " + (dateInt) + " AND COALESCE(pv.visibility_to, 2359) >= " + (dateInt) + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
            // Product visibility is in epoch seconds, so now is divided by 1000. 3000000000 acts
            // as an open-ended upper bound when visibility_to is null. Rows with display_outdated
            // = 1 pass regardless of dates.
            sql += "AND ((COALESCE(p.visibility_from, 0) <= " + (now.getTime() / 1000) + " AND COALESCE(p.visibility_to, 3000000000) >= " + (now.getTime() / 1000) + ") OR COALESCE(p.display_outdated, 0) == 1) ";
            if (defaultCatalogue) {
                sql += "AND p.print_if_no_store = 1 ";
            } else {
                sql += "AND p.id_produit = pm.produit_id ";
                if (fast_date) {
                    sql += "AND pm.express_product = 1 ";
                }
            }

            // When vae is set, only products enabled for vae or with preorder type 3 are listed.
            // Otherwise only products enabled for vad or with preorder type 2 are listed.
            if (vae) {
                sql += " AND ( p.enable_vae = 1 ";
                sql += " OR p.preorder_type = 3 ) ";
            } else {
                sql += " AND (p.enable_vad = 1 ";
                sql += " OR p.preorder_type = 2 ) ";
            }

            if (fast_date) {
                sql += "AND pm.express_product = 1 ";
            }

            if(tags != null && tags.size() > 0) {
                sql += "AND pc.produit_id NOT IN ( ";
                sql += "SELECT produit_id ";
                sql += "FROM produits_tags ";
                sql += "WHERE tag_id IN ( ";
                for(SSTag myTag: tags) {
                    sql += String.valueOf(myTag.getIdTag());
                    if(tags.indexOf(myTag) < (tags.size() - 1)) {
                        sql += ", ";
                    }
                }
                sql += ") ";
                sql += ") ";
            }
            if(allergenes != null && allergenes.size() > 0) {
                sql += "AND pc.produit_id NOT IN ( ";
                sql += "SELECT produit_id ";
                sql += "FROM produits_allergenes ";
                sql += "WHERE allergene_id IN ( ";
                for(SSAllergene myAllergene: allergenes) {
                    sql += String.valueOf(myAllergene.getIdAllergene());
                    if(allergenes.indexOf(myAllergene) < (allergenes.size() - 1)) {
                        sql += ", ";
                    }
                }
                sql += ") ";
                sql += ") ";
            }
            // Category entries are inlined verbatim, so each must already be a numeric id.
            if(categories != null && categories.size() > 0) {
                sql += "AND c.id_categorie IN ( ";
                for(String category: categories) {
                    sql += category;
                    if(categories.indexOf(category) < (categories.size() - 1)) {
                        sql += ", ";
                    }
                }
                sql += ") ";
            }

            // Filtre de groupes
            sql += "AND p.id_produit IN ( ";
            sql += " SELECT pg.produit_id ";
            sql += " FROM produits_groupes pg ";
            sql += " WHERE pg.groupe_id IN ( ";
            List<String> groupes = SSGeolocation.shared().getGroupes();
            int groupeIndex = 0;
            for (String groupe: groupes) {
                sql += groupe;
                if (groupeIndex < (groupes.size() - 1)) { sql += ", "; }
                groupeIndex ++;
            }
            sql += " ) ";
            sql += ") ";

            sql += "ORDER BY c.position ASC, ";
            sql += "pc.position ASC ";

            ArrayList<String> params = new ArrayList<>();
            // The query has a single placeholder, pv.jour_id. Any new ? must get its value added
            // here in the same order.
            params.add(String.valueOf(jour_id));

            cursor = myDatabase.rawQuery(sql, params.toArray(new String[params.size()]));
            int idCategorie = 0;
            while(cursor.moveToNext()) {
                int count = 0;
                // Rows are grouped by category by comparing against the previous row's id. This
                // works only because the ORDER BY sorts on category position first, so all of a
                // category's rows arrive together. A new category starts whenever the id changes.
                if(cursor.getInt(count) != idCategorie) {
                    SSCategorie categorie = new SSCategorie();
                    categorie.setIdCategorie(cursor.getInt(count));
                    count++;
                    categorie.setNom(cursor.getString(count));
                    count++;
                    categorie.setLabe(cursor.getString(count));
                    count++;
                    categorie.setPicture(cursor.getInt(count));
                    list.add(categorie);
                    idCategorie = cursor.getInt(0);
                }
                // Columns 0 to 3 hold the category in every branch of the query, so product
                // columns always start at index 4. Every count++ below must follow the SELECT list
                // order exactly.
                count = 4;
                SSProduit produit = new SSProduit();
                produit.setIdProduit(cursor.getInt(count));
                count++;
                produit.setReference(cursor.getString(count));
                count++;
                produit.setNom(cursor.getString(count));
                count++;
                produit.setDescription(cursor.getString(count));
                count++;
                produit.setDescriptionShort(cursor.getString(count));
                count++;
                produit.setPrixTTC(cursor.getDouble(count));
                count++;
                produit.setPrixTTCVae(cursor.getDouble(count));
                count++;
                produit.setPrixHT(cursor.getDouble(count));
                count++;
                produit.setPrixHTVae(cursor.getDouble(count));
                count++;
                produit.setDeposit(cursor.getDouble(count));
                count++;
                produit.setHasPaymentRestrictions(cursor.getInt(count) == 1);
                count++;
                produit.setQuantity(cursor.getInt(count));
                count++;
                produit.setLink(cursor.getString(count));
                count++;
                // visibility
                produit.setVisibiliteFrom(cursor.getInt(count));
                count++;
                produit.setVisibiliteTo(cursor.getInt(count));
                count++;
                // Stored seconds are turned back into milliseconds. For example, 1700000000
                // becomes 1700000000000 ms.
                produit.setDateFrom(new Date(cursor.getLong(count) * 1000));
                count++;
                produit.setDateTo(new Date(cursor.getLong(count) * 1000));
                count++;
                produit.setVisibiliteMessage(cursor.getString(count));
                count++;
                // end visiblity
                // preorder type / vae / vad
                try {
                    // The preorder type is mapped by enum ordinal, so stored values must follow
                    // SSPreorderType's declaration order. An out-of-range value is logged and the
                    // product keeps its default type.
                    produit.setPreorderType(SSProduit.SSPreorderType.values()[cursor.getInt(count)]);
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + ex.getMessage());
                }
                count++;
                produit.setEnableVae(cursor.getInt(count) == 1);
                count++;
                produit.setEnableVad(cursor.getInt(count) == 1);
                count++;
                produit.setPicture(cursor.getInt(count));
                count++;
                produit.setCustomPicture(cursor.getInt(count));
                count++;
                // display_avis_verifie, avg_avis_verifie, count_avis_verifie, kilojoules, nutritional, ingredient_1, ingredient_2
                produit.setDisplayAvisVerifie(cursor.getInt(count) == 1);
                count++;
                produit.setAvgAvisVerifie(cursor.getDouble(count));
                count++;
                produit.setCountAvisVerifie(cursor.getInt(count));
                count++;
                produit.setKilojoules(cursor.getInt(count));
                count++;
                String nutritional = cursor.getString(count);
                // COALESCE makes the value at least '{}'. Invalid JSON is logged and the product
                // is still added without nutritional data.
                if (nutritional != null && nutritional.length() > 0) {
                    try {
                        produit.setNutritional(new JSONObject(nutritional));
                    } catch (Exception ex) {
                        SSUtils.log("SSCarteDAO", "Error produit nutritional : " + ex.getMessage());
                    }
                }
                count++;
                produit.setIngredient1(cursor.getString(count));
                count++;
                produit.setIngredient2(cursor.getString(count));
                count++;
                // macaron
                int idMacaron = cursor.getInt(count);
                // The macaron join is a LEFT JOIN, so id 0 (from COALESCE) means the product has
                // no macaron. The name column is read only when an id is present.
                if (idMacaron > 0) {
                    count++;
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(count));
                    produit.setMacaron(macaron);
                }
                // fin macaron
                list.get(list.size() - 1).getProduits().add(produit);
            }


        } catch (Exception ex) {
            // Any failure is logged and the categories built so far are returned. The result can
            // be partial or empty but is never null.
            SSUtils.log("SSCarteDAO", "Error produits : " + ex.getMessage());
        } finally {
            // Fermer le curseur et la connexion à la base sqlite
            if (databaseHelper != null) {
                // A cursor can exist only once the helper was created, so both are closed under
                // the same check.
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    databaseHelper.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + ex.getMessage());
                }
            }
            // Déverrouiller la base
            SSQueriesLibrary.baseIsLocked = false;
        }
        return list;
    }

    /**
     * Lists the link and picture of every product row with no visibility, catalogue or group
     * filter. It uses the same lock and close sequence as the menu query.
     */
    public static List<SSProduit> produits(Context context) {
        SSQueriesLibrary databaseHelper = null;
        Cursor cursor = null;
        List<SSProduit> list = new ArrayList<>();

        // Attendre que la ressource soit disponible
        while(SSQueriesLibrary.baseIsLocked) { SystemClock.sleep(100); }

        try {

            // Verrouiller la base de données sqlite
            SSQueriesLibrary.baseIsLocked = true;

            // Init de la base SQLite
            databaseHelper = new SSQueriesLibrary(context);
            SQLiteDatabase myDatabase = databaseHelper.getWritableDatabase();

            // Construction de la requête
            String sql = "SELECT COALESCE(link, ''), ";
            sql += "COALESCE(picture, 0) ";
            sql += "FROM produits ";

            cursor = myDatabase.rawQuery(sql, null);
            while(cursor.moveToNext()) {
                int count = 0;
                SSProduit myProduit = new SSProduit();
                myProduit.setLink(cursor.getString(count));
                count++;
                myProduit.setPicture(cursor.getInt(count));

                list.add(myProduit);
            }


        } catch (Exception ex) {
            SSUtils.log("SSCarteDAO", "Error produits : " + ex.getMessage());
        } finally {
            // Fermer le curseur et la connexion à la base sqlite
            if (databaseHelper != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    databaseHelper.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error produits : " + ex.getMessage());
                }
            }
            // Déverrouiller la base
            SSQueriesLibrary.baseIsLocked = false;
        }
        return list;
    }

}
