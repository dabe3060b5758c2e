package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Database class that acts as a DAO for Produits and all properties related to it
 *
 * NOTE: Connection to database is handled by SSQueriesLibrary
 */
public class SSCarteDAO {

  /**
   * Get produit with informations for given ID
   *
   * @param mContext
   * @param idProduit
   * @param jour
   * @param timeMinutes
   * @param timeReferenceGMT
   */
  public static SSProduit produit(Context mContext, int idProduit, int jour, int timeMinutes, Date timeReferenceGMT) {
    SSQueriesLibrary sqlite   = null;
    Cursor           cursor   = null;
    SSProduit        produit  = null;

    try {
      //Wait until sqlite is free
      while (SSQueriesLibrary.baseIsLocked) {
        SystemClock.sleep(100L);
      }
      SSQueriesLibrary.baseIsLocked  = true;

      sqlite = new SSQueriesLibrary(mContext);
      SQLiteDatabase db = sqlite.getWritableDatabase();

      boolean isDefaultCatalog = SSGeolocation.shared().isDefaultCatalogue();
      // Cursor reads below use fixed column positions, so any column added or moved here must be
      // matched in every getter index.
      String query  = "SELECT COALESCE(p.id_produit, 0), " +
                      "COALESCE(p.reference, ''), " +
                      "COALESCE(p.name, ''), " +
                      "COALESCE(p.description, ''), " +
                      "COALESCE(p.description_short, ''), ";

      // Both branches must add exactly two columns, because indices 5 and 6 are read as the TTC
      // prices whichever table they come from.
      if (isDefaultCatalog) {
        query += "COALESCE(p.price_ttc, 0.0), ";
        query += "COALESCE(p.price_ttc_vae, 0.0), ";
      } else {
        query += "COALESCE(pm.price_ttc, 0.0), ";
        query += "COALESCE(pm.price_ttc_vae, 0.0), ";
      }

      // The visibility filters use the same null fallbacks as these selected columns. A row passes
      // on time only if timeMinutes lies within the day range, or visibility_display is 1. It must
      // also have the reference time in seconds within the date range, or display_outdated is 1.
      query += "COALESCE(p.price_ht, 0.0), " +
               "COALESCE(p.price_ht_vae, 0.0), " +
               "COALESCE(p.deposit, 0.0), " +
               "COALESCE(p.has_payment_restrictions, 0), " +
               "COALESCE(p.quantity, 0), " +
               "COALESCE(p.link, ''), " +
               "COALESCE(pv.visibility_from, 0), " +
               "COALESCE(pv.visibility_to, 2359), " +
               "COALESCE(p.visibility_from, 0.0), " +
               "COALESCE(p.visibility_to, 3000000000.0), " +
               "COALESCE(p.visibility_message, ''), " +
               "COALESCE(p.preorder_type, 0), " +
               "COALESCE(p.enable_vae, 0), " +
               "COALESCE(p.enable_vad, 0), " +
               "COALESCE(p.picture, 0), " +
               "COALESCE(p.picture_custom, 0), " +
               "COALESCE(p.default_categorie_id, 0), " +
               "COALESCE(p.display_avis_verifie, 0), " +
               "COALESCE(p.avg_avis_verifie, 0.0), " +
               "COALESCE(p.count_avis_verifie, 0), " +
               "COALESCE(p.kilojoules, 0), " +
               "COALESCE(p.nutritional, '{}'), " +
               "COALESCE(p.ingredient_1, ''), " +
               "COALESCE(p.ingredient_2, ''), " +
               "COALESCE(m.id_macaron, 0), " +
               "COALESCE(m.name, '') " +
               "FROM produits p, " +
               "produits_visibilites pv " +
               (!isDefaultCatalog ? ", produits_modifiers pm " : "") +
               "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) " +
               "WHERE p.id_produit = ? " +
               "AND p.id_produit = pv.produit_id " +
               "AND pv.jour_id = ? " +
               "AND ((COALESCE(pv.visibility_from, 0) <= "+timeMinutes+" AND COALESCE(pv.visibility_to, 2359) >= "+timeMinutes+") OR COALESCE(pv.visibility_display, 0) == 1) " +
               "AND ((COALESCE(p.visibility_from, 0) <= "+timeReferenceGMT.getTime()/1000+" AND COALESCE(p.visibility_to, 3000000000) >= "+timeReferenceGMT.getTime()/1000+") OR COALESCE(p.display_outdated, 0) == 1) ";
      // The default catalogue keeps only products flagged print_if_no_store; otherwise the product
      // must also have a produits_modifiers row, which supplies the prices.
      query += isDefaultCatalog ? "AND p.print_if_no_store = 1 " : "AND p.id_produit = pm.produit_id ";

      List<String> values = new java.util.ArrayList<>();
      values.add(String.valueOf(idProduit));
      values.add(String.valueOf(jour));
      cursor = db.rawQuery(query, values.toArray(new String[values.size()]));

      // If several visibility rows match, the last one read is returned; with no match the result
      // is null.
      while (cursor.moveToNext()) {
        produit = new SSProduit();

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
        produit.setHasPaymentRestrictions(cursor.getInt(10)==1);
        produit.setQuantity(cursor.getInt(11));
        produit.setLink(cursor.getString(12));
        produit.setVisibiliteFrom(cursor.getInt(13));
        produit.setVisibiliteTo(cursor.getInt(14));
        // Stored bounds are in seconds and Date wants milliseconds, so 1700000000 becomes
        // 1700000000000. getLong keeps this from overflowing, since the 3000000000 fallback is
        // already past the int range.
        produit.setDateFrom(new Date(cursor.getLong(15)*1000));
        produit.setDateTo(new Date(cursor.getLong(16)*1000));
        produit.setVisibiliteMessage(cursor.getString(17));
        try {
          // preorder_type is used as an ordinal of SSPreorderType; a value outside the enum
          // throws, is logged, and leaves the preorder type unset without dropping the product.
          produit.setPreorderType(SSProduit.SSPreorderType.values()[cursor.getInt(18)]);
        } catch (Exception e) {
          SSUtils.log("SSCarteDAO", "Error produit : " +e.getMessage());
        }
        produit.setEnableVae(cursor.getInt(19)==1 ? true : false);
        produit.setEnableVad(cursor.getInt(20)==1 ? true : false);
        produit.setPicture(cursor.getInt(21));
        produit.setCustomPicture(cursor.getInt(22));
        produit.setIdCategorieDefault(cursor.getInt(23));
        produit.setDisplayAvisVerifie(cursor.getInt(24)==1 ? true : false);
        produit.setAvgAvisVerifie(cursor.getDouble(25));
        produit.setCountAvisVerifie(cursor.getInt(26));
        produit.setKilojoules(cursor.getInt(27));

        String nutritionalJsonString = cursor.getString(28);
        // A null column already arrives as '{}'; malformed JSON is only logged, and nutritional
        // stays unset.
        if (nutritionalJsonString != null && nutritionalJsonString.length()>0) {
          try {
            JSONObject nutritionalJson = new JSONObject(nutritionalJsonString);
            produit.setNutritional(nutritionalJson);
          } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produit nutritional : " +e.getMessage());
          }
        }

        produit.setIngredient1(cursor.getString(29));
        produit.setIngredient2(cursor.getString(30));

        // COALESCE turns a missing LEFT JOIN match into 0, so any id above 0 means a macaron is
        // attached.
        int idMacaron = cursor.getInt(31);
        if (idMacaron>0) {
          SSMacaron macaron = new SSMacaron();
          macaron.setIdMacaron(idMacaron);
          macaron.setNom(cursor.getString(32));
          produit.setMacaron(macaron);
        }
      }
    } catch (Exception e) {
      // An error part way through a row still returns that partly filled product.
      SSUtils.log("SSCarteDAO", "Error produit : "+e.getMessage());
    } finally {
      // A cursor can only exist once sqlite was created, so closing it inside this check loses
      // nothing.
      if (sqlite != null) {
        if (cursor != null) {
          cursor.close();
        }

        try {
          sqlite.close();
        } catch (Exception e) {
          SSUtils.log("SSCarteDAO", "Error produit : " +e.getMessage());
        }
      }
      // The flag is cleared in finally so that a failed query or open does not leave later callers
      // waiting forever.
      SSQueriesLibrary.baseIsLocked = false;
    }

    return produit;
  }

  /**
   * Get produits with informations for given IDs
   *
   * @param mContext
   * @param idsProduits
   * @param excludeConsumable
   */
  public static HashMap<String, SSProduit> produitsWithIds(Context mContext, JSONArray idsProduits, boolean excludeConsumable) {
    SSQueriesLibrary          sqlite         = null;
    Cursor                    cursor         = null;
    HashMap<String,SSProduit> produits       = new HashMap<>();
    try {
      //Wait until sqlite is free
      while (SSQueriesLibrary.baseIsLocked) {
        SystemClock.sleep(100L);
      }
      SSQueriesLibrary.baseIsLocked  = true;

      sqlite = new SSQueriesLibrary(mContext);
      SQLiteDatabase db = sqlite.getWritableDatabase();

      String query  = "SELECT COALESCE(p.id_produit, 0), " +
                      "COALESCE(p.reference, ''), " +
                      "COALESCE(p.name, ''), " +
                      "COALESCE(p.description, ''), " +
                      "COALESCE(p.description_short, ''), " +
                      "COALESCE(p.price_ttc, 0.0), " +
                      "COALESCE(p.price_ttc_vae, 0.0), " +
                      "COALESCE(p.price_ht, 0.0), " +
                      "COALESCE(p.price_ht_vae, 0.0), " +
                      "COALESCE(p.deposit, 0.0), " +
                      "COALESCE(p.has_payment_restrictions, 0), " +
                      "COALESCE(p.quantity, 0), " +
                      "COALESCE(p.link, ''), " +
                      "COALESCE(p.picture, 0), " +
                      "COALESCE(p.picture_custom, 0), " +
                      "COALESCE(c.name, ''), " +
                      "COALESCE(m.id_macaron, 0), " +
                      "COALESCE(m.name, '') " +
                      "FROM produits p " +
                      "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) " +
                      "LEFT JOIN categories c ON (p.default_categorie_id = c.id_categorie) " +
                      "WHERE p.id_produit IN (";

      // One placeholder per id; an empty array gives "IN ()", which SQLite accepts and which
      // matches nothing, so an empty map is returned.
      for(int idx=0; idx<idsProduits.length(); idx++) {
        query += "?";
        if (idx<idsProduits.length()-1) {
          query += ", ";
        }
      }
      query += ") ";

      if(excludeConsumable) {
        // Inside this subquery "c" is the configurations table, not the outer categories alias.
        // Products in the category named by the _CONSUMABLE_CATEGORY_ID_ configuration are
        // dropped.
        query += "AND p.id_produit NOT IN ( " +
                 " SELECT pc.produit_id " +
                 " FROM configurations c, " +
                 " produits_categories pc " +
                 " WHERE c.id_configuration = '_CONSUMABLE_CATEGORY_ID_' " +
                 " AND c.value = pc.categorie_id " +
                 ") ";
      }

      List<String> values = new java.util.ArrayList<>();
      for(int idx=0; idx<idsProduits.length(); idx++) {
        values.add(idsProduits.getString(idx));
      }
      cursor = db.rawQuery(query, values.toArray(new String[values.size()]));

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
        produit.setHasPaymentRestrictions(cursor.getInt(10)==1 ? true : false);
        produit.setQuantity(cursor.getInt(11));
        produit.setLink(cursor.getString(12));
        produit.setPicture(cursor.getInt(13));
        produit.setCustomPicture(cursor.getInt(14));
        produit.setNomCategorieDefault(cursor.getString(15));

        int idMacaron = cursor.getInt(16);
        if (idMacaron>0) {
          SSMacaron macaron = new SSMacaron();
          macaron.setIdMacaron(idMacaron);
          macaron.setNom(cursor.getString(17));
          produit.setMacaron(macaron);
        }

        //Add to map
        produits.put(String.valueOf(produit.getIdProduit()), produit);
      }
    } catch (Exception e) {
      SSUtils.log("SSCarteDAO", "Error produitsWithIds : "+e.getMessage());
    } finally {
      if (sqlite != null) {
        if (cursor != null) {
          cursor.close();
        }

        try {
          sqlite.close();
        } catch (Exception e) {
          SSUtils.log("SSCarteDAO", "Error produitsWithIds : "+e.getMessage());
        }
      }
      SSQueriesLibrary.baseIsLocked = false;
    }

    return produits;
  }

  /**
   * Get produits with informations for given IDs
   *
   * @param mContext
   * @param idsProduits
   */
  public static HashMap<String, SSProduit> produitsWithIds(Context mContext, JSONArray idsProduits) {
    // This overload keeps consumable products.
    return produitsWithIds(mContext, idsProduits, false);
  }

  /**
   * Retrieve produits restrictions from database
   */
 public static HashMap<Integer, Boolean> produitsRestrictionsWithIds(Context mContext, List<String> produitIds) {
    HashMap<Integer, Boolean> paiementRestrictedIds = new HashMap<>();
    SSQueriesLibrary          sqlite = null;
    Cursor                    cursor = null;
    try {
      //Wait until sqlite is free
      while (SSQueriesLibrary.baseIsLocked) {
        SystemClock.sleep(100L);
      }
      SSQueriesLibrary.baseIsLocked = true;

      sqlite = new SSQueriesLibrary(mContext);
      SQLiteDatabase db = sqlite.getWritableDatabase();

      // MIN over force_if_empty gives 1 for a payment only when every linked row among these
      // products has 1; nulls count as 0. For example, values 1 and 0 give 0, so the result is
      // false.
      String query  = "SELECT paiement_id, " +
                      "MIN(COALESCE(force_if_empty, 0)) " +
                      "FROM produits_paiements " +
                      "WHERE produit_id IN (";

      // One placeholder is added per id, and the values follow in the same order as the
      // placeholders.
      List<String> values = new ArrayList<>();
      for (int i = 0; i < produitIds.size(); i++) {
        query += "?";
        values.add(String.valueOf(produitIds.get(i)));
        if (i < produitIds.size() - 1) {
          query += ", ";
        }
      }

      query += ") ";
      query += "GROUP BY paiement_id ";

      cursor = db.rawQuery(query, values.toArray(new String[values.size()]));

      while (cursor.moveToNext()) {
        int paiementId = cursor.getInt(0);
        boolean restriction = cursor.getInt(1)==1 ? true : false;
        paiementRestrictedIds.put(paiementId, restriction);
      }
    } catch (Exception e) {
      SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e.getMessage());
    } finally {
      if (sqlite != null) {
        if (cursor != null) {
          cursor.close();
        }

        try {
          sqlite.close();
        } catch (Exception e) {
          SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : "+e.getMessage());
        }
      }
      SSQueriesLibrary.baseIsLocked = false;
    }

    return paiementRestrictedIds;
  }
}
