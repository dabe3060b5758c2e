package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the product catalogue received as JSON into the local SQLite tables, replacing what was
 * stored before.
 */
public class SSCarteDAO {

    /**
     * Replaces all product rows and their child rows with the content of data. A null or empty
     * array returns before the lock is taken, so the stored catalogue stays as it was. A failure
     * on one product is logged, and the save continues with the next product.
     */
    public static void saveProduits(Context context, JSONArray data) {
        try {
            if (data == null || data.length() <= 0) {
                return;
            }

            // Declared outside the try so the finally block can close it, even when opening it
            // failed.
            SSQueriesLibrary ssQueriesLibrary = null;
            // Wait until no other writer holds the database
            while (SSQueriesLibrary.baseIsLocked) {
                // Polls every 100 ms. The loop ends only when the flag is cleared.
                SystemClock.sleep(100);
            }
            // Set once the wait loop ends. The finally block below clears it on every path that
            // gets past this point.
            SSQueriesLibrary.baseIsLocked = true;

            try {
                ssQueriesLibrary = new SSQueriesLibrary(context);
                SQLiteDatabase database = ssQueriesLibrary.getWritableDatabase();
                // Deletes and inserts run in one transaction, so the old catalogue is replaced
                // only when COMMIT is reached. Errors inside the per-product loops are caught and
                // logged there, so they do not prevent the commit.
                database.execSQL("BEGIN;");
                // All tables keyed by produit_id are emptied before produits itself, which is
                // cleared last.
                database.execSQL("DELETE FROM produits_paiements");
                database.execSQL("DELETE FROM produits_tags");
                database.execSQL("DELETE FROM produits_actualites");
                database.execSQL("DELETE FROM produits_groupes");
                database.execSQL("DELETE FROM produits_photos");
                database.execSQL("DELETE FROM produits_allergenes");
                database.execSQL("DELETE FROM produits_ingredients");
                database.execSQL("DELETE FROM produits_accompagnements");
                database.execSQL("DELETE FROM produits_visibilites");
                database.execSQL("DELETE FROM produits_paiements");
                database.execSQL("DELETE FROM produits");

                // Column order here must match the order of the insertParam.add calls below, one
                // by one. Both lists hold 51 entries: 17 plain fields, two pictures, 17 more
                // fields up to ingredient_2, and 15 boost fields. Adding a column means adding a
                // placeholder and an add call at the same position.
                String InsertSql = "INSERT INTO produits (";
                InsertSql += "id_produit, ";
                InsertSql += "reference, ";
                InsertSql += "name, ";
                InsertSql += "description, ";
                InsertSql += "description_short, ";
                InsertSql += "price_ttc, ";
                InsertSql += "price_ttc_vae, ";
                InsertSql += "price_ht, ";
                InsertSql += "price_ht_vae, ";
                InsertSql += "tax_id, ";
                InsertSql += "tax_vae_id, ";
                InsertSql += "category_default_id, ";
                InsertSql += "has_payment_restrictions, ";
                InsertSql += "quantity, ";
                InsertSql += "link, ";
                InsertSql += "macaron_id, ";
                InsertSql += "visibility_message, ";
                InsertSql += "picture, ";
                InsertSql += "picture_custom, ";
                InsertSql += "default_categorie_id, ";
                InsertSql += "active_cross_selling, ";
                InsertSql += "enable_vae, ";
                InsertSql += "enable_vad, ";
                InsertSql += "deposit, ";
                InsertSql += "print_if_no_store, ";
                InsertSql += "visibility_from, ";
                InsertSql += "visibility_to, ";
                InsertSql += "display_outdated, ";
                InsertSql += "preorder_type, ";
                InsertSql += "display_avis_verifie, ";
                InsertSql += "avg_avis_verifie, ";
                InsertSql += "count_avis_verifie, ";
                InsertSql += "kilojoules, ";
                InsertSql += "nutritional, ";
                InsertSql += "ingredient_1, ";
                InsertSql += "ingredient_2, ";
                InsertSql += "boost_target, ";
                InsertSql += "boost_mapping, ";
                InsertSql += "boost_trigger, ";
                InsertSql += "boost_exclusion, ";
                InsertSql += "boost_stores, ";
                InsertSql += "boost_titre, ";
                InsertSql += "boost_message, ";
                InsertSql += "boost_image, ";
                InsertSql += "boost_cta, ";
                InsertSql += "boost_is_push, ";
                InsertSql += "boost_is_banner, ";
                InsertSql += "boost_bg_picture, ";
                InsertSql += "boost_bg_align, ";
                InsertSql += "boost_bg_color, ";
                InsertSql += "boost_theme ";
                InsertSql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                // Each product has its own try, so one bad entry is logged and the loop moves on.
                for (int index = 0; index <= data.length() - 1; index++) {
                    // Unlike the later passes, this read sits outside the per-product try. An
                    // entry that is not a JSON object therefore escapes to the outer catch and
                    // ends the whole save before COMMIT, instead of skipping only that product.
                    JSONObject jsonObject = data.getJSONObject(index);
                    try {
                        List<String> insertParam = new ArrayList<>();

                        String id_produit = SSJSONUtils.getNullableStringValue(jsonObject, "id_product");
                        String name = SSJSONUtils.getNullableStringValue(jsonObject, "name");
                        String price_ttc = SSJSONUtils.getNullableStringValue(jsonObject, "price_ttc");
                        String price_ttc_vae = SSJSONUtils.getNullableStringValue(jsonObject, "price_ttc_vae");
                        String price_ht = SSJSONUtils.getNullableStringValue(jsonObject, "price_ht");
                        String price_ht_vae = SSJSONUtils.getNullableStringValue(jsonObject, "price_ht_vae");
                        String tax_id = SSJSONUtils.getNullableStringValue(jsonObject, "id_tax");
                        String tax_vae_id = SSJSONUtils.getNullableStringValue(jsonObject, "id_tax_vae");
                        String has_payment_restrictions = SSJSONUtils.getStringValue(jsonObject, "has_payment_restrictions");
                        String quantity = SSJSONUtils.getNullableStringValue(jsonObject, "quantity");
                        String link = SSJSONUtils.getNullableStringValue(jsonObject, "link_rewrite");

                        if (id_produit != null) {
                            insertParam.add(id_produit);
                            insertParam.add(SSJSONUtils.getNullableStringValue(jsonObject, "reference"));
                            insertParam.add(name);
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "description"));
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "description_short"));
                            insertParam.add(price_ttc);
                            insertParam.add(price_ttc_vae);
                            insertParam.add(price_ht);
                            insertParam.add(price_ht_vae);
                            insertParam.add(tax_id);
                            insertParam.add(tax_vae_id);
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "id_category_default"));
                            // Only the exact text "true" maps to 1. Any other value, including
                            // "1", maps to 0.
                            insertParam.add(has_payment_restrictions.equals("true") ? "1" : "0");
                            insertParam.add(quantity);
                            insertParam.add(link);
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "id_macaron"));
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "indisponibility_message"));

                            // The cover is the first entry that has a non-empty id and
                            // "productCover" among its types, or an empty string if none does.
                            // Matching the quoted form in the array's JSON text means a type such
                            // as "productCoverLarge" does not count.
                            JSONArray pictures = SSJSONUtils.getJSONArray(jsonObject, "pictures");
                            String picture = "";
                            if (pictures != null) {
                                for (int i = 0; i < pictures.length(); i++) {
                                    JSONObject obj = pictures.getJSONObject(i);
                                    String picture_id = SSJSONUtils.getStringValue(obj, "id_object_picture");
                                    JSONArray types = SSJSONUtils.getJSONArray(obj, "types");

                                    if (picture_id.length() > 0 && types != null && types.toString().contains("\"productCover\"")) {
                                        picture = picture_id;
                                        break;
                                    }
                                }
                            }
                            insertParam.add(picture);

                            // Reset here so the custom picture does not reuse the cover id when no
                            // "productCustom" entry exists.
                            picture = "";
                            if (pictures != null) {
                                for (int i = 0; i < pictures.length(); i++) {
                                    JSONObject obj = pictures.getJSONObject(i);
                                    String picture_id = SSJSONUtils.getStringValue(obj, "id_object_picture");
                                    JSONArray types = SSJSONUtils.getJSONArray(obj, "types");

                                    if (picture_id.length() > 0 && types != null && types.toString().contains("\"productCustom\"")) {
                                        picture = picture_id;
                                        break;
                                    }
                                }
                            }
                            insertParam.add(picture);
                            // default_categorie_id receives the same id_category_default value as
                            // category_default_id.
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "id_category_default"));
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "active_cross_selling") ? "1" : "0");
                            // enable_vae, enable_vad, display_outdated and display_avis_verifie
                            // are read with true as the extra argument. active_cross_selling is
                            // read without it, and print_if_no_store with false.
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "enable_vae", true) ? "1" : "0");
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "enable_vad", true) ? "1" : "0");
                            JSONArray extra_display_price = SSJSONUtils.getJSONArray(jsonObject, "extradisplayprice");
                            // Every entry of extradisplayprice is scanned. The break only leaves
                            // the key loop, so a "deposit" in a later entry overrides an earlier
                            // one. The value stays 0.0 when no entry has the key. A non-numeric
                            // deposit throws, and the whole product is skipped by the catch below.
                            double deposit = 0.0;
                            if (extra_display_price != null) {
                                for (int i = 0; i < extra_display_price.length(); i++) {
                                    JSONObject object = extra_display_price.getJSONObject(i);
                                    for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
                                        String key = iter.next();
                                        if (key.contentEquals("deposit")) {
                                            deposit = Double.parseDouble(SSJSONUtils.getStringValue(object, key));
                                            break;
                                        }
                                    }
                                }
                            }
                            insertParam.add(String.valueOf(deposit));
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "print_if_no_store", false) ? "1" : "0");

                            // Stored as whole seconds since the epoch. For example, 1700000000123
                            // ms becomes "1700000000". When no date is produced, "0.0" is stored,
                            // so there is no lower bound.
                            Date from = SSFormatters.date(context, SSJSONUtils.getStringValue(jsonObject, "from"), SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if (from != null) {
                                insertParam.add(String.valueOf(from.getTime() / 1000));
                            } else {
                                insertParam.add(String.valueOf(0.0));
                            }

                            // When no end date is produced, String.valueOf(3E09) stores "3.0E9",
                            // i.e. 3,000,000,000 seconds. That is far beyond any current timestamp
                            // in seconds, so it acts as an open end.
                            Date to = SSFormatters.date(context, SSJSONUtils.getStringValue(jsonObject, "to"), SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if (to != null) {
                                insertParam.add(String.valueOf(to.getTime() / 1000));
                            } else {
                                insertParam.add(String.valueOf(3E09));
                            }

                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "display_outdated", true) ? "1" : "0");
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "preorder_type")));

                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "display_avis_verifie", true) ? "1" : "0");
                            insertParam.add(String.valueOf(SSJSONUtils.getDoubleValue(jsonObject, "avg_avis_verifie")));
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "count_avis_verifie")));
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "kilojoules")));

                            // Nutritional data is kept as its JSON text, or an empty string when
                            // absent.
                            JSONObject obj = SSJSONUtils.getJSONObject(jsonObject, "nutritional_data");
                            if(obj != null){
                                insertParam.add(obj.toString());
                            } else {
                                insertParam.add("");
                            }

                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "block_ingredient_1_name"));
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "block_ingredient_2_name"));

                            // Every boost field starts as an empty string, so the 15 boost columns
                            // always receive a value even without a product_boost object.
                            String b_product_target = "";
                            String b_product_target_mapping = "";
                            String b_product_target_trigger = "";
                            String b_product_target_exclusion = "";
                            String b_product_target_stores = "";
                            String b_title = "";
                            String b_message = "";
                            String b_image = "";
                            String b_cta = "";
                            String b_is_push = "";
                            String b_is_banner = "";
                            String b_bg_picture = "";
                            String b_bg_align = "";
                            String b_bg_color = "";
                            String b_theme = "";
                            JSONObject product_boost = SSJSONUtils.getJSONObject(jsonObject, "product_boost");
                            if(product_boost != null){
                                b_product_target = String.valueOf(SSJSONUtils.getIntValue(product_boost, "id_product_target"));
                                b_product_target_mapping = String.valueOf(SSJSONUtils.getIntValue(product_boost, "id_product_target_mapping"));
                                b_product_target_trigger = String.valueOf(SSJSONUtils.getIntValue(product_boost, "id_cross_selling_trigger"));
                                b_product_target_exclusion = String.valueOf(SSJSONUtils.getIntValue(product_boost, "stores_exclusion"));

                                // The store ids are stored with a comma before and after each one.
                                // For example, [3, 7] becomes ",3,7," and an empty array becomes
                                // ",". A search for ",7," therefore cannot match 17 or 70.
                                JSONArray stores_exclusion_ids = SSJSONUtils.getJSONArray(product_boost, "stores_exclusion_ids");
                                if (stores_exclusion_ids != null) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(",");

                                    for (int i = 0; i < stores_exclusion_ids.length(); i++){
                                        String strVal = SSJSONUtils.getStringValue(stores_exclusion_ids, i);
                                        builder.append(strVal);
                                        builder.append(",");
                                    }

                                    b_product_target_stores = String.join(",",builder.toString());
                                }

                                b_title = SSJSONUtils.getStringValue(product_boost, "title");
                                b_message = SSJSONUtils.getStringValue(product_boost, "message");
                                b_image = String.valueOf(SSJSONUtils.getIntValue(product_boost, "id_picture"));
                                b_cta = SSJSONUtils.getStringValue(product_boost, "cta");
                                b_is_push = SSJSONUtils.getBooleanValue(product_boost, "is_push") ? "1" : "0";
                                b_is_banner = SSJSONUtils.getBooleanValue(product_boost, "is_banner") ? "1" : "0";
                                b_bg_picture = String.valueOf(SSJSONUtils.getIntValue(product_boost, "bg_picture"));
                                b_bg_align = SSJSONUtils.getStringValue(product_boost, "bg_align");
                                b_bg_color = SSJSONUtils.getStringValue(product_boost, "bg_color");
                                b_theme = SSJSONUtils.getStringValue(product_boost, "theme");
                            }

                            insertParam.add(b_product_target);
                            insertParam.add(b_product_target_mapping);
                            insertParam.add(b_product_target_trigger);
                            insertParam.add(b_product_target_exclusion);
                            insertParam.add(b_product_target_stores);
                            insertParam.add(b_title);
                            insertParam.add(b_message);
                            insertParam.add(b_image);
                            insertParam.add(b_cta);
                            insertParam.add(b_is_push);
                            insertParam.add(b_is_banner);
                            insertParam.add(b_bg_picture);
                            insertParam.add(b_bg_align);
                            insertParam.add(b_bg_color);
                            insertParam.add(b_theme);
                        }

                        database.execSQL(InsertSql, insertParam.toArray(new String[insertParam.size()]));
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }

                }

                // Each child table is filled in its own pass over the data. A product that failed
                // in the first pass can still get child rows here. OR IGNORE skips rows a table
                // constraint rejects instead of failing the product.
                InsertSql = "INSERT OR IGNORE INTO produits_paiements (";
                InsertSql += "produit_id, ";
                InsertSql += "paiement_id, ";
                InsertSql += "force_if_empty ";
                InsertSql += ") VALUES (?, ?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                        JSONArray payment_restrictions = SSJSONUtils.getJSONArray(jsonObject, "payment_restrictions");
                        if (payment_restrictions != null && payment_restrictions.length() > 0) {
                            for (int i = 0; i < payment_restrictions.length(); i++) {
                                JSONObject payment_restriction = payment_restrictions.getJSONObject(i);
                                String paiement_id = SSJSONUtils.getStringValue(payment_restriction, "id_payment_mode");
                                String force_if_empty = SSJSONUtils.getStringValue(payment_restriction, "force_if_empty");

                                // A restriction missing either the payment mode id or
                                // force_if_empty is skipped.
                                if (paiement_id.length() > 0 && force_if_empty.length() > 0) {
                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(paiement_id);
                                    param.add(force_if_empty);

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // This is a plain INSERT, unlike most child tables. A row rejected by a constraint
                // throws, and the remaining days of that product are skipped.
                InsertSql = "INSERT INTO produits_visibilites (";
                InsertSql += "produit_id, ";
                InsertSql += "jour_id, ";
                InsertSql += "visibility_from, ";
                InsertSql += "visibility_to, ";
                InsertSql += "visibility_display ";
                InsertSql += ") VALUES (?, ?, ?, ?, ?) ";

                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                        // JSONObject.get throws when "visibility" is absent. The catch below then
                        // logs the error, and the product gets no visibility rows.
                        Object visibility = jsonObject.get("visibility");
                        List<SSVisibilite> visibilites = new ArrayList<>();
                        // Only the exact string "always" yields rows: seven default schedules, one
                        // per day index 0 to 6. Any other string produces no visibility rows for
                        // the product.
                        if (visibility instanceof String) {
                            if (((String) visibility).contentEquals("always")) {
                                for (int i = 0; i < 7; i++) {
                                    visibilites.add(new SSVisibilite());
                                }
                            }
                        }

                        // A single object applies the same schedule to all seven day indexes.
                        if (visibility instanceof JSONObject) {
                            for (int i = 0; i < 7; i++) {
                                visibilites.add(new SSVisibilite((JSONObject) visibility));
                            }
                        }

                        // An array gives one row per element, and the element's position becomes
                        // jour_id. So the array order defines the day, and its length is not
                        // limited to seven.
                        if (visibility instanceof JSONArray) {
                            JSONArray visibilityArray = (JSONArray) visibility;
                            for (int i = 0; i < visibilityArray.length(); i++) {
                                visibilites.add(new SSVisibilite(visibilityArray.getJSONObject(i)));
                            }
                        }

                        for (int i = 0; i < visibilites.size(); i++) {
                            SSVisibilite visibilite = visibilites.get(i);

                            List<String> param = new ArrayList<>();
                            param.add(produit_id);
                            param.add(String.valueOf(i));
                            int visibilityFrom = 0;
                            try {
                                // The hour text loses its colon and then its last two digits. For
                                // example, "11:30" becomes 1130, and 1130 / 100 = 11. "09:45"
                                // becomes 945, and 945 / 100 = 9. Minutes are dropped. A null or
                                // non-numeric value leaves 0.
                                visibilityFrom = Integer.parseInt(visibilite.getFrom().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // Unparsable hour: keep 0
                            }
                            param.add(String.valueOf(visibilityFrom));
                            int visibilityTo = 0;
                            try {
                                visibilityTo = Integer.parseInt(visibilite.getTo().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // Unparsable hour: keep 0
                            }
                            param.add(String.valueOf(visibilityTo));
                            param.add(visibilite.isDisplayMessage() ? "1" : "0");

                            database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // position records the side dish's index in the sidedishes array.
                InsertSql = "INSERT OR IGNORE INTO produits_accompagnements (";
                InsertSql += "produit_id, ";
                InsertSql += "categorie_id, ";
                InsertSql += "id_accompagnement, ";
                InsertSql += "position, ";
                InsertSql += "is_required, ";
                InsertSql += "is_free, ";
                InsertSql += "quantite_min, ";
                InsertSql += "quantite_max, ";
                InsertSql += "midday, ";
                InsertSql += "evening, ";
                InsertSql += "display_plus, ";
                InsertSql += "template, ";
                InsertSql += "title, ";
                InsertSql += "subtitle, ";
                InsertSql += "parent_id, ";
                InsertSql += "default_ids, ";
                InsertSql += "multiple_by_product, ";
                InsertSql += "erreur_description, ";
                InsertSql += "button_ok, ";
                InsertSql += "pos_custom_box, ";
                InsertSql += "id_product_immutable, ";
                InsertSql += "id_product_max, ";
                InsertSql += "tutorial ";
                InsertSql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        if (jsonObject != null) {
                            String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");

                            JSONArray accompagnements = SSJSONUtils.getJSONArray(jsonObject, "sidedishes");
                            if (accompagnements != null && accompagnements.length() > 0) {
                                for (int pos = 0; pos < accompagnements.length(); pos++) {
                                    JSONObject accompagnement = accompagnements.getJSONObject(pos);

                                    String categorie_id = SSJSONUtils.getStringValue(accompagnement, "id_category");
                                    String id_accompagnement = SSJSONUtils.getStringValue(accompagnement, "id_cross_selling");
                                    boolean is_required = SSJSONUtils.getBooleanValue(accompagnement, "is_required");
                                    boolean is_free = SSJSONUtils.getBooleanValue(accompagnement, "is_free");
                                    Integer quantity_min = SSJSONUtils.getNullableIntegerValue(accompagnement, "quantity_min");
                                    int quantity_max = SSJSONUtils.getIntValue(accompagnement, "quantity_max");
                                    String template = SSJSONUtils.getStringValue(accompagnement, "template");
                                    int id_parent = SSJSONUtils.getIntValue(accompagnement, "id_parent");
                                    JSONArray default_ids = SSJSONUtils.getJSONArray(accompagnement, "id_product_default");
                                    boolean multiple_by_product = SSJSONUtils.getBooleanValue(accompagnement, "multiple_by_product");

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(categorie_id);
                                    param.add(id_accompagnement);
                                    param.add(String.valueOf(pos));
                                    param.add(is_required ? "1" : "0");
                                    param.add(is_free ? "1" : "0");
                                    // When quantity_min is absent, the minimum defaults to 1 for a
                                    // required side dish and 0 otherwise.
                                    if (quantity_min != null) {
                                        param.add(String.valueOf(quantity_min));
                                    } else {
                                        param.add(is_required ? "1" : "0");
                                    }
                                    param.add(String.valueOf(quantity_max));
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "midday", true) ? "1" : "0");
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "evening", true) ? "1" : "0");
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "display_plus", false) ? "1" : "0");
                                    // An empty template is stored as "default".
                                    param.add(template.length() > 0 ? template : "default");
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "title"));
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "subtitle"));
                                    param.add(String.valueOf(id_parent));

                                    // Unlike the store list, default ids are joined without outer
                                    // commas. For example, [12, 15] becomes "12,15". The value is
                                    // empty when the array is missing or empty.
                                    if (default_ids != null && default_ids.length() > 0) {
                                        StringBuilder strbu_ids = new StringBuilder();
                                        for (int i = 0; i < default_ids.length(); i++) {
                                            if (strbu_ids.length() > 0) {
                                                strbu_ids.append(",");
                                            }
                                            strbu_ids.append(default_ids.getString(i));
                                        }
                                        param.add(strbu_ids.toString());
                                    } else {
                                        param.add("");
                                    }

                                    param.add(multiple_by_product ? "1" : "0");
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "error_description"));
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "button_ok"));

                                    // The same comma joining, without outer commas, applies to
                                    // pos_custom_box, id_product_immutable and id_product_max.
                                    // Each of them is stored as an empty string when absent or
                                    // empty.
                                    JSONArray pos_custom_box = SSJSONUtils.getJSONArray(accompagnement, "pos_custom_box");
                                    if (pos_custom_box != null && pos_custom_box.length() > 0) {
                                        StringBuilder strbu = new StringBuilder();
                                        for (int i = 0; i < pos_custom_box.length(); i++) {
                                            String tutorial = SSJSONUtils.getStringValue(pos_custom_box, i);
                                            if (strbu.length() > 0) {
                                                strbu.append(",");
                                            }
                                            strbu.append(tutorial);
                                        }
                                        param.add(strbu.toString());
                                    } else {
                                        param.add("");
                                    }

                                    JSONArray product_immutable = SSJSONUtils.getJSONArray(accompagnement, "id_product_immutable");
                                    if (product_immutable != null && product_immutable.length() > 0) {
                                        StringBuilder strbu = new StringBuilder();
                                        for (int i = 0; i < product_immutable.length(); i++) {
                                            String tutorial = SSJSONUtils.getStringValue(product_immutable, i);
                                            if (strbu.length() > 0) {
                                                strbu.append(",");
                                            }
                                            strbu.append(tutorial);
                                        }
                                        param.add(strbu.toString());
                                    } else {
                                        param.add("");
                                    }

                                    JSONArray product_max = SSJSONUtils.getJSONArray(accompagnement, "id_product_max");
                                    if (product_max != null && product_max.length() > 0) {
                                        StringBuilder strbu = new StringBuilder();
                                        for (int i = 0; i < product_max.length(); i++) {
                                            String tutorial = SSJSONUtils.getStringValue(product_max, i);
                                            if (strbu.length() > 0) {
                                                strbu.append(",");
                                            }
                                            strbu.append(tutorial);
                                        }
                                        param.add(strbu.toString());
                                    } else {
                                        param.add("");
                                    }

                                    param.add(String.valueOf(SSJSONUtils.getIntValue(accompagnement, "tutorial")));

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }


                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // colonne is "0" for block_ingredient_1 and "1" for block_ingredient_2. Position
                // restarts at 0 in each block.
                InsertSql = "INSERT OR IGNORE INTO produits_ingredients (";
                InsertSql += "produit_id, ";
                InsertSql += "ingredient_id, ";
                InsertSql += "colonne, ";
                InsertSql += "position ";
                InsertSql += ") VALUES (?, ?, ?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        if (jsonObject != null) {
                            String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                            JSONArray ingredients_1 = SSJSONUtils.getJSONArray(jsonObject, "block_ingredient_1");
                            if (ingredients_1 != null && ingredients_1.length() > 0) {
                                for (int pos = 0; pos < ingredients_1.length(); pos++) {
                                    String ingredient_id = ingredients_1.getString(pos);
                                    String colonne = "0";

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(ingredient_id);
                                    param.add(colonne);
                                    param.add(String.valueOf(pos));

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }

                            JSONArray ingredients_2 = SSJSONUtils.getJSONArray(jsonObject, "block_ingredient_2");
                            if (ingredients_2 != null && ingredients_2.length() > 0) {
                                for (int pos = 0; pos < ingredients_2.length(); pos++) {
                                    String ingredient_id = ingredients_2.getString(pos);
                                    String colonne = "1";

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(ingredient_id);
                                    param.add(colonne);
                                    param.add(String.valueOf(pos));

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                InsertSql = "INSERT OR IGNORE INTO produits_tags (";
                InsertSql += "produit_id, ";
                InsertSql += "tag_id ";
                InsertSql += ") VALUES (?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        if (jsonObject != null) {
                            String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                            JSONArray tags = SSJSONUtils.getJSONArray(jsonObject, "tag");
                            if (tags != null && tags.length() > 0) {
                                for (int pos = 0; pos < tags.length(); pos++) {
                                    String tag_id = tags.getString(pos);

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(tag_id);

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                InsertSql = "INSERT OR IGNORE INTO produits_allergenes (";
                InsertSql += "produit_id, ";
                InsertSql += "allergene_id ";
                InsertSql += ") VALUES (?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        if (jsonObject != null) {
                            String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                            JSONArray allergenes = SSJSONUtils.getJSONArray(jsonObject, "allergengroup");
                            if (allergenes != null && allergenes.length() > 0) {
                                for (int pos = 0; pos < allergenes.length(); pos++) {
                                    String allergene_id = allergenes.getString(pos);

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(allergene_id);

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // Only cover pictures are stored here. Position is the index in the full pictures
                // array, so it can have gaps. For example, covers at entries 0 and 2 get positions
                // 0 and 2. This is a plain INSERT: a rejected row throws, and the rest of that
                // product's pictures are skipped.
                InsertSql = "INSERT INTO produits_photos (";
                InsertSql += "produit_id, ";
                InsertSql += "position, ";
                InsertSql += "picture ";
                InsertSql += ") VALUES (?, ?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");

                        JSONArray pictures = SSJSONUtils.getJSONArray(jsonObject, "pictures");
                        if (pictures != null) {
                            for (int i = 0; i < pictures.length(); i++) {
                                JSONObject obj = pictures.getJSONObject(i);
                                String picture_id = SSJSONUtils.getStringValue(obj, "id_object_picture");
                                JSONArray types = SSJSONUtils.getJSONArray(obj, "types");

                                if (picture_id.length() > 0 && types != null && types.toString().contains("\"productCover\"")) {

                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(String.valueOf(i));
                                    param.add(picture_id);

                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                InsertSql = "INSERT OR IGNORE INTO produits_groupes (";
                InsertSql += "produit_id, ";
                InsertSql += "groupe_id ";
                InsertSql += ") VALUES (?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                        JSONArray customer_group = SSJSONUtils.getJSONArray(jsonObject, "customer_group");
                        if (customer_group != null) {
                            for (int i = 0; i < customer_group.length(); i++) {
                                String group_id = customer_group.getString(i);
                                // Empty group ids are skipped. The news pass below has no such
                                // filter.
                                if (group_id != null && group_id.length() > 0) {
                                    List<String> param = new ArrayList<>();
                                    param.add(produit_id);
                                    param.add(group_id);
                                    database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                                }
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saving produits_groupes" + exception.getMessage());
                    }
                }


                InsertSql = "INSERT OR IGNORE INTO produits_actualites (";
                InsertSql += "produit_id, ";
                InsertSql += "actualite_id ";
                InsertSql += ") VALUES (?, ?) ";
                for (int index = 0; index <= data.length() - 1; index++) {
                    try {
                        JSONObject jsonObject = data.getJSONObject(index);

                        String produit_id = SSJSONUtils.getStringValue(jsonObject, "id_product");
                        JSONArray news = SSJSONUtils.getJSONArray(jsonObject, "news");
                        if (news != null) {
                            for (int i = 0; i < news.length(); i++) {
                                String news_id = news.getString(i);
                                List<String> param = new ArrayList<>();
                                param.add(produit_id);
                                param.add(news_id);

                                database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                            }
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // Reached only if no exception escapes the loops. That means opening the database,
                // BEGIN, the deletes and the reads in the first pass all succeeded.
                database.execSQL("COMMIT;");
            } catch (Exception exception) {
                SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
            } finally {
                // The library is closed whether the save succeeded or not. A failure while closing
                // is only logged.
                if (ssQueriesLibrary != null) {
                    try {
                        ssQueriesLibrary.close();
                    } catch (Exception error) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits : " + error.getMessage());
                    }
                }
                // Cleared in finally so a failed save does not leave later writers waiting in the
                // loop above forever.
                SSQueriesLibrary.baseIsLocked = false;
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

}
