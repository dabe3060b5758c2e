package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSCarteDAO {
    /**
     * Returns the picture ids of a product in position order. A null picture becomes 0, so the
     * list can contain zeros.
     */
    public static List<Integer> photos(Context context, int idProduit) {
        List<Integer> photoIds = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            // The flag is polled every 100 ms until clear, then set before the database is opened.
            // It is cleared in the finally block on every path, including when opening or querying
            // throws.
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(picture, 0) ";
            query += "FROM produits_photos ";
            query += "WHERE produit_id = ? ";
            query += "ORDER BY position ASC ";

            List<String> params = new ArrayList<>();
            params.add(String.valueOf(idProduit));

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
            while (cursor.moveToNext()) {
                photoIds.add(cursor.getInt(0));
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error photos : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
                // The cursor can only exist once bdd has been created, so checking it inside this
                // block loses nothing.
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    bdd.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error photos : " + ex.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return photoIds;
    }

    /**
     * Lists the products in the consumable category, ordered by their position in that category.
     */
    public static List<SSConsommable> consommables(Context context) {
        List<SSConsommable> consommables = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            bdd = new SSQueriesLibrary(context);

            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(p.id_produit, 0), ";
            query += "COALESCE(p.reference, ''), ";
            query += "COALESCE(p.name, ''), ";
            // A modifier price takes precedence, with the product's own price as the fallback. The
            // HT prices and the deposit come only from the product.
            query += "COALESCE(pm.price_ttc, COALESCE(p.price_ttc, 0.0)), ";
            query += "COALESCE(pm.price_ttc_vae, COALESCE(p.price_ttc_vae, 0.0)), ";
            query += "COALESCE(p.price_ht, 0.0), ";
            query += "COALESCE(p.price_ht_vae, 0.0), ";
            query += "COALESCE(p.deposit, 0.0), ";
            query += "COALESCE(p.picture, 0), ";
            query += "COALESCE(p.picture_custom, 0), ";
            query += "COALESCE(c2.id_configuration, '_CONSUMABLE_CATEGORY_ID_') ";
            query += "FROM configurations c, ";
            query += "produits_categories pc, ";
            query += "produits p, ";
            query += "produits_modifiers pm ";
            // The text from SSConsommable.values() goes inside IN ( ... ), so it must be a
            // comma-separated list of SQL values. A product whose id matches none of those
            // configuration values gets '_CONSUMABLE_CATEGORY_ID_' as its type.
            query += "LEFT JOIN (SELECT id_configuration, value FROM configurations WHERE id_configuration IN ( "
                    + SSConsommable.values() + ")) c2 ";
            // The ON clause can refer to p because SQLite evaluates comma joins left to right, so
            // p is already in scope before the LEFT JOIN.
            query += "ON (p.id_produit = c2.value) ";
            query += "WHERE c.id_configuration = '_CONSUMABLE_CATEGORY_ID_' ";
            query += "AND c.value = pc.categorie_id ";
            query += "AND pc.produit_id = p.id_produit ";
            query += "AND p.id_produit = pm.produit_id ";
            query += "ORDER BY pc.position ASC ";
            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                SSConsommable consommable = new SSConsommable();
                consommable.setIdProduit(cursor.getInt(0));
                consommable.setReference(cursor.getString(1));
                consommable.setNom(cursor.getString(2));
                consommable.setPrixTTC(cursor.getDouble(3));
                consommable.setPrixTTCVae(cursor.getDouble(4));
                consommable.setPrixHT(cursor.getDouble(5));
                consommable.setPrixHTVae(cursor.getDouble(6));
                consommable.setDeposit(cursor.getDouble(7));
                consommable.setPicture(cursor.getInt(8));
                consommable.setCustomPicture(cursor.getInt(9));
                consommable.setType(cursor.getString(10));
                consommables.add(consommable);
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error consommables : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    bdd.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error consommables : " + ex.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return consommables;
    }

    /**
     * Lists the products in the category named by a configuration key, ordered by product id.
     */
    public static List<SSProduit> crossSellings(Context context, String categorieId) {
        List<SSProduit> produits = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(p.id_produit, 0), ";
            query += "COALESCE(p.reference, ''), ";
            query += "COALESCE(p.name, ''), ";
            query += "COALESCE(p.description, ''), ";
            query += "COALESCE(p.description_short, ''), ";
            query += "COALESCE(pm.price_ttc, 0.0), ";
            query += "COALESCE(pm.price_ttc_vae, 0.0), ";
            query += "COALESCE(p.price_ht, 0.0), ";
            query += "COALESCE(p.price_ht_vae, 0.0), ";
            query += "COALESCE(p.deposit, 0.0), ";
            query += "COALESCE(p.has_payment_restrictions, 0), ";
            query += "COALESCE(p.quantity, 0), ";
            query += "COALESCE(p.link, ''), ";
            query += "COALESCE(p.picture, 0), ";
            query += "COALESCE(p.picture_custom, 0), ";
            query += "COALESCE(m.id_macaron, 0), ";
            query += "COALESCE(m.name, '') ";
            query += "FROM configurations c, ";
            query += "produits_categories pc, ";
            query += "produits p, ";
            query += "produits_modifiers pm ";
            query += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            // categorieId is a configuration key, not a category id. The category is whatever
            // value that configuration row holds.
            query += "WHERE c.id_configuration = ? ";
            query += "AND c.value = pc.categorie_id ";
            query += "AND pc.produit_id = p.id_produit ";
            // A product appears once for each produits_modifiers row it has, and not at all if it
            // has none.
            query += "AND p.id_produit = pm.produit_id ";
            query += "ORDER BY p.id_produit ASC ";

            List<String> params = new ArrayList<>();
            params.add(categorieId);

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
            while (cursor.moveToNext()) {
                SSProduit produit = new SSProduit();
                produit.setIdProduit(cursor.getInt(0));
                produit.setReference(cursor.getString(1));
                produit.setNom(cursor.getString(2));
                produit.setDescription(cursor.getString(3));
                produit.setDescriptionShort(cursor.getString(4));
                produit.setPrixTTC(cursor.getDouble(5));
                produit.setPrixTTCVae(cursor.getDouble(6));
                produit.setPrixHT(cursor.getDouble(7));
                produit.setPrixHTVae(cursor.getDouble(8));
                produit.setDeposit(cursor.getDouble(9));
                // Only a stored value of exactly 1 counts as restricted.
                produit.setHasPaymentRestrictions((cursor.getInt(10) == 1));
                produit.setQuantity(cursor.getInt(11));
                produit.setLink(cursor.getString(12));
                produit.setPicture(cursor.getInt(13));
                produit.setCustomPicture(cursor.getInt(14));

                int idMacaron = cursor.getInt(15);
                // When there is no macaron row, the LEFT JOIN and COALESCE give id 0, so no
                // macaron is attached.
                if (idMacaron > 0) {
                    SSMacaron macaron = new SSMacaron();
                    macaron.setIdMacaron(idMacaron);
                    macaron.setNom(cursor.getString(16));
                    produit.setMacaron(macaron);
                }

                produits.add(produit);
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error crossSellings : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    bdd.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error crossSellings : " + ex.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return produits;
    }

    /**
     * Lists the allergenes of one product, or all allergenes when idProduit is 0, ordered by id.
     */
    public static List<SSAllergene> allergenes(Context context, int idProduit) {
        List<SSAllergene> allergenes = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(id_allergene, 0), ";
            query += "COALESCE(name, ''), ";
            query += "COALESCE(unicode, '') ";
            query += "FROM allergenes ";
            query += "LEFT JOIN fonticons ";
            // Allergenes with no matching fonticon are kept, and their picto is ''.
            query += "ON (picto = 'icon-' || id_fonticon) ";
            // An idProduit of 0 means no filter, so every allergene is returned.
            if (idProduit != 0) {
                query += "WHERE id_allergene IN ( ";
                query += " SELECT allergene_id ";
                query += " FROM produits_allergenes ";
                query += " WHERE produit_id = ? ";
                query += ") ";
            }
            query += "ORDER BY id_allergene ASC ";

            // The argument is bound only when the WHERE clause is present, so the number of
            // arguments matches the number of placeholders.
            if (idProduit != 0) {
                List<String> params = new ArrayList<>();
                params.add(String.valueOf(idProduit));
                cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
            }
            else {
                cursor = db.rawQuery(query, null);
            }

            while (cursor.moveToNext()) {
                SSAllergene allergene = new SSAllergene();
                allergene.setIdAllergene(cursor.getInt(0));
                allergene.setNom(cursor.getString(1));
                allergene.setPicto(cursor.getString(2));
                allergenes.add(allergene);
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error allergene : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    bdd.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error allergene : " + ex.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return allergenes;
    }

    /**
     * Lists the ingredients of a product in one column, ordered by position.
     */
    public static List<SSIngredient> ingredientsInProduit(Context context, Integer idProduit, Integer colonne) {
        List<SSIngredient> ingredients = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            while (SSQueriesLibrary.baseIsLocked) {
                SystemClock.sleep(100);
            }
            SSQueriesLibrary.baseIsLocked = true;
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(id_ingredient, 0), ";
            query += "COALESCE(name, '') ";
            query += "FROM produits_ingredients, ";
            query += "ingredients ";
            query += "WHERE produit_id = ? ";
            query += "AND colonne = ? ";
            query += "AND ingredient_id = id_ingredient ";
            query += "ORDER BY position ASC ";

            List<String> params = new ArrayList<>();
            // String.valueOf on a null Integer yields "null", so a null argument is bound as the
            // text "null".
            params.add(String.valueOf(idProduit));
            params.add(String.valueOf(colonne));

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));

            while (cursor.moveToNext()) {
                SSIngredient ingredient = new SSIngredient();
                ingredient.setIdIngredient(cursor.getInt(0));
                ingredient.setNom(cursor.getString(1));
                ingredients.add(ingredient);
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error ingredientsInProduit : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
                if (cursor != null) {
                    cursor.close();
                }
                try {
                    bdd.close();
                } catch (Exception ex) {
                    SSUtils.log("SSCarteDAO", "Error ingredientsInProduit : " + ex.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return ingredients;
    }
}
