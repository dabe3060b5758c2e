/*
 * Copies a restaurant catalogue, received as JSON arrays, into local SQLite tables and reads it
 * back as model objects. Each save method builds an SSQueriesLibrary helper, opens a writable
 * database, runs BEGIN, empties its tables, inserts rows with bound String parameters and runs
 * COMMIT. The read methods build SQL text, run rawQuery and copy cursor columns, by position, onto
 * SSProduit, SSCategorie, SSAccompagnement and the other models. The methods that touch the
 * database call SSQueriesLibrary.lockBase() first and set the shared static flag
 * SSQueriesLibrary.baseIsLocked back to false in their finally block. The read queries depend on
 * the rows that saveProduits, saveCategories and saveModifiers write, and on SSGeolocation for the
 * catalogue mode and the customer groups.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import java.util.Date;
import java.util.Iterator;
import android.database.Cursor;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSBoost;
import com.ixdavan.common.models.carte.SSMacaron;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.utils.SSGeolocation;
import java.util.Arrays;
import java.util.regex.Pattern;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSConsommable;
import com.ixdavan.common.models.carte.SSIngredient;
import com.ixdavan.common.models.carte.SSCategorie;
import java.util.HashMap;

/**
 * Every member is static and the class declares no fields, so the only state shared between calls
 * is SSQueriesLibrary.baseIsLocked and what SSGeolocation.shared() returns. Most failures are
 * caught and passed to SSUtils.log, so callers see an empty list, null, false or an empty string
 * rather than an exception; saveProduits is the one method that can rethrow.
 */
public class SSCarteDAO {
	
	/*	TALBE INSERT MACARONS	*/
	public static void saveMacarons(Context ctx, JSONArray iMacarons) {
		
		// lWkEx only carries a caught exception into the log message and is never rethrown, so the
		// caller cannot tell a failed save from a successful one.
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		// A null or empty array returns at once, without taking the lock or touching the table, so
		// an empty response keeps the macarons already stored.
		if ((iMacarons != null) && (iMacarons.length() > 0)) {
			
			// The lock is taken only in the non-empty branch, and the try that follows clears
			// SSQueriesLibrary.baseIsLocked in its finally block, so every path that reaches the
			// try resets the flag.
			SSQueriesLibrary.lockBase();
			
			try {
				
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				// A new helper is built on each call and closed in the finally block; nothing is
				// kept between calls, so each save works through its own SSQueriesLibrary
				// instance.
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				// BEGIN and COMMIT are sent as plain statements around the delete and all the
				// inserts. If any statement throws, control jumps to the catch and COMMIT is never
				// reached.
				db.execSQL("BEGIN;");
				
				// The table is emptied before the inserts, so the array is a full replacement of
				// the stored macarons, not a merge with them.
				db.execSQL("DELETE FROM macarons"); 
		           
				// INSERT OR REPLACE makes a row that conflicts on a unique key replace the earlier
				// one instead of aborting the batch, so with a repeated key the later element is
				// the one kept.
				String lQuery = "INSERT OR REPLACE INTO macarons (";
				lQuery += "id_macaron, ";
				lQuery += "name ";
				
				lQuery += ") VALUES (?, ?) ";
				
				Integer lWkNumberItems;
				JSONObject lWkMacarons = null;
				
				lWkNumberItems = iMacarons.length();
				
				// The loop runs from 0 to length - 1, which is the same range as i < length.
				for (int i = 0; i <= lWkNumberItems - 1; i++) {
					
					try {
						
		            	lWkMacarons = iMacarons.getJSONObject(i);
		            	
		            } catch (JSONException e) {
		            	
		            	e.printStackTrace();
		            	
		            	System.out.println(e.getMessage());
		            	
		            }
				    
					if (lWkMacarons != null) {
						
						// Both values are read with the nullable getter, and the row is written
						// only when neither comes back null, so an element that lacks either key
						// is skipped rather than stored half empty.
						String id = SSJSONUtils.getNullableStringValue(lWkMacarons, "id_macaron");
						String name = SSJSONUtils.getNullableStringValue(lWkMacarons, "name");
						if(id!=null && name!=null){
							List<String> objectArray = new ArrayList<String>();
							objectArray.add(id);
							objectArray.add(name);
							// The values are bound as parameters, so quotes or other SQL
							// characters inside a name are stored as text and do not change the
							// statement.
							db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));
						}
						
					}
					
				}
		        
				db.execSQL("COMMIT;");
		        
	        } catch (Exception e) {
	        	
	        	lWkEx = e;
	        	
	        	SSUtils.log("SSCarteDAO", "Error while saveMacarons" + lWkEx.getMessage());
	        	
		        
	        } finally {
	        	
	        	// lDbHelper stays null when the constructor threw, so close is attempted only on a
	        	// helper that was actually built.
	        	if (lDbHelper != null) {
	        	
					try {
						
						lDbHelper.close();
						
			        } catch (Exception e) {
			        	
			        	lWkEx = e;
			        	
			        	SSUtils.log("SSCarteDAO", "Error while saveMacarons : " + lWkEx.getMessage());
			        	
			        }
	        	
	        	}
	        	
	        	// The flag is written directly rather than through a method, and it is cleared
	        	// even after a failed save, so a failure does not leave it set for the next
	        	// caller.
	        	SSQueriesLibrary.baseIsLocked = false;
	        	
	        }
			
		}
		
	}

	
	
	/**
	 * Replaces the tags table with iTags, using the same lock, transaction, delete-then-insert and
	 * cleanup steps as saveMacarons.
	 */
	public static void saveTags(Context ctx, JSONArray iTags) {
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;

		// Null or empty input returns without the lock, and the stored tags stay as they were.
		if ((iTags != null) && (iTags.length() > 0)) {
			SSQueriesLibrary.lockBase();
			try {
				lDbHelper = new SSQueriesLibrary(ctx);
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				db.execSQL("BEGIN;");
				db.execSQL("DELETE FROM tags");
				// INSERT OR REPLACE, so a row that conflicts on a unique key replaces the earlier
				// one instead of stopping the batch.
				String lQuery = "INSERT OR REPLACE INTO tags (";
				lQuery += "id_tag, ";
				lQuery += "name ";

				lQuery += ") VALUES (?, ?) ";

				// declare a variable to hold the total
				// number of items
				Integer lWkNumberItems;
				JSONObject lWkTags = null;
				lWkNumberItems = iTags.length();
				for (int i = 0; i <= lWkNumberItems - 1; i++) {
					try {
						lWkTags = iTags.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}

					if (lWkTags != null) {
						// Execute the insertion query
						List<String> objectArray = new ArrayList<String>();
						// Values come from getStringValue rather than the nullable getter used for
						// macarons, and there is no per-row check, so every element that parses
						// produces a row.
						objectArray.add(SSJSONUtils.getStringValue(lWkTags, "id_tag"));
						objectArray.add(SSJSONUtils.getStringValue(lWkTags, "name"));
						db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));
					}

				}

				// tags() reads this table back ordered by id_tag, and produits() uses the chosen
				// tag ids to drop products through produits_tags.
				db.execSQL("COMMIT;");

			} catch (Exception e) {

				lWkEx = e;
				SSUtils.log("SSCarteDAO", "Error while saveTag" + lWkEx.getMessage());

			} finally {

				if (lDbHelper != null) {

					try {

						lDbHelper.close();

					} catch (Exception e) {

						lWkEx = e;
						SSUtils.log("SSCarteDAO", "Error while saveTag : " + lWkEx.getMessage());

					}

				}

				// Cleared on every path that entered the try, whether the save committed or not.
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
	}
	
	
	/*	TALBE INSERT ALLERGENES	*/
	public static void saveAllergenes(Context ctx, JSONArray iAllergenes) {
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		// Empty or null input returns without the lock, so a missing allergen list keeps the
		// allergens already stored.
		if ((iAllergenes != null) && (iAllergenes.length() > 0)) {
			
			SSQueriesLibrary.lockBase();
			
			try {
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				// The delete and every insert share one transaction; an exception on any row skips
				// COMMIT.
				db.execSQL("BEGIN;");
				
				db.execSQL("DELETE FROM allergenes"); 
				
				// A plain INSERT is used here, so unlike the macaron and tag saves a row that
				// conflicts on a unique key is not overwritten: the exception reaches the outer
				// catch and COMMIT is not run.
				String lQuery = "INSERT INTO allergenes(";
				lQuery += "id_allergene, ";
				lQuery += "name, ";
				lQuery += "picto ";
				
				lQuery += ") VALUES (?, ?,?) ";
				
				// declare a variable to hold the total
				// number of items
				Integer lWkNumberItems = iAllergenes.length();
				JSONObject lWkAllergenes = null;

                for (int i = 0; i <= (lWkNumberItems - 1); i++) {


                    try {

                        lWkAllergenes = iAllergenes.getJSONObject(i);

                    } catch (JSONException e) {

                        e.printStackTrace();

                        System.out.println(e.getMessage());

                    }

                    if (lWkAllergenes != null) {
                        List<String> objectArray = new ArrayList<String>();
                        // The JSON keys differ from the column names: id_allergen_group goes into
                        // id_allergene and css into picto. allergenes() later joins picto to
                        // fonticons on 'icon-' || id_fonticon, so the css value has to take that
                        // form for a pictogram to be found.
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "id_allergen_group"));
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "name"));
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "css"));
                        db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));

                    }

                }

		        
				// allergenes() lists these rows, and saveProduits links products to them through
				// produits_allergenes.
				db.execSQL("COMMIT;");

		        
	        } catch (Exception e) {
	        	
	        	lWkEx = e;
	        	
	        	SSUtils.log("SSCarteDAO", "Error while saveAllergene" + lWkEx.getMessage());
	        	
			} finally {
				if (lDbHelper != null) {

					try {
						lDbHelper.close();

					} catch (Exception e) {

						lWkEx = e;
						SSUtils.log("SSCarteDAO", "Error while saveAllergene : "
								+ lWkEx.getMessage());

					}

				}
				SSQueriesLibrary.baseIsLocked = false;
			}
	        
		}

		
	}
	
	
	/*	TALBE INSERT INGREDIENTS	*/
	public static void saveIngredients(Context ctx, JSONArray iIngredients) {
		
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		// Null or empty input returns before the lock, leaving the stored ingredients in place.
		if ((iIngredients != null) && (iIngredients.length() > 0)) {
			
			SSQueriesLibrary.lockBase();
			
			try {
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				db.execSQL("BEGIN;");
				
				db.execSQL("DELETE FROM ingredients"); 
		           
				// Plain INSERT, so a row that conflicts on a unique key aborts the batch before
				// COMMIT instead of replacing the earlier row.
				String lQuery = "INSERT INTO ingredients(";
				lQuery += "id_ingredient, ";
				lQuery += "name ";
				
				lQuery += ") VALUES (?, ?) ";
				
				// declare a variable to hold the total
				// number of items
				Integer lWkNumberItems = iIngredients.length();
				JSONObject lWkIngredients = null;
				
				for (int i = 0; i <= lWkNumberItems - 1; i++) {
							
					try {
						
						lWkIngredients = iIngredients.getJSONObject(i);
						
		            } catch (JSONException e) {
		            	
		            	e.printStackTrace();
		            	
		            	System.out.println(e.getMessage());
		            	
		            }
				    
					if (lWkIngredients != null) {
						List<String> objectArray = new ArrayList<String>();
						// ingredientsInProduit joins id_ingredient with
						// produits_ingredients.ingredient_id, which saveProduits fills from the
						// block_ingredient_1 and block_ingredient_2 arrays.
						objectArray.add(SSJSONUtils.getStringValue(lWkIngredients,"id_ingredient"));
						objectArray.add(SSJSONUtils.getStringValue(lWkIngredients,"name"));
						db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));

						
					}
					
				}
		        
				// Reached only when every insert succeeded; the catch below logs the failure and
				// skips it.
				db.execSQL("COMMIT;");


		        
	        } catch (Exception e) {
	        	
	        	lWkEx = e;
	        	
	        	SSUtils.log("SSCarteDAO", "Error while saveIngredient" + lWkEx.getMessage());

		        
	        } finally {
	        	
	        	if (lDbHelper != null) {
	        	
					try {
						
						lDbHelper.close();
						
			        } catch (Exception e) {
			        	
			        	lWkEx = e;
			        	
			        	SSUtils.log("SSCarteDAO", "Error while saveIngredient : " + lWkEx.getMessage());
			        	
			        }
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
	}
	

    /**
     * Replaces the produits table and its nine link tables from the product array in one
     * transaction. After the deletes it inserts one produits row per element, then walks the whole
     * array once for each link table: payments, weekday visibility, side dishes, ingredients,
     * tags, allergens, cover photos, customer groups and news. Each element of every pass has its
     * own try, so an element that throws is logged, its remaining inserts for that pass are
     * skipped, and the other elements are still written before COMMIT.
     */
    public static void saveProduits(Context context, JSONArray data) {
        try {
            // Null or empty data returns before the lock is taken, so the stored catalogue is kept
            // as it was.
            if (data == null || data.length() <= 0) {
                return;
            }

            // Declared before lockBase so the finally block can test it for null when the
            // constructor throws.
            SSQueriesLibrary ssQueriesLibrary = null;
            // Wait until no other writer holds the database
            SSQueriesLibrary.lockBase();
            // The finally block below clears it on every path that gets past this point.

            try {
                ssQueriesLibrary = new SSQueriesLibrary(context);
                SQLiteDatabase database = ssQueriesLibrary.getWritableDatabase();
                database.execSQL("BEGIN;");
                // Every table that holds produit_id rows is emptied together with produits, so no
                // link row survives for a product that is absent from the new data.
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

                // The statement lists 51 columns with one placeholder each, and the code below
                // adds 51 values to insertParam in exactly this order; adding, removing or moving
                // a column means changing the list, the placeholders and the adds together.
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
                for (int index = 0; index <= data.length() - 1; index++) {
                    JSONObject jsonObject = data.getJSONObject(index);
                    try {
                        List<String> insertParam = new ArrayList<>();

                        // These values are read with the nullable getter so that a missing key
                        // stays null; bound as null, it stores SQL NULL, which the read queries
                        // turn into their COALESCE defaults.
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

                        // The parameters are collected only for an element that has an id_product.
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
                            // Only the exact text "true" becomes 1; for example "false", "" or "1"
                            // are all stored as 0.
                            insertParam.add(has_payment_restrictions.equals("true") ? "1" : "0");
                            insertParam.add(quantity);
                            insertParam.add(link);
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "id_macaron"));
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "indisponibility_message"));

                            // The pictures array is scanned twice, first for the first element
                            // whose types contain "productCover" and then for "productCustom". The
                            // first match wins because of the break, an element with an empty
                            // id_object_picture is passed over, and when nothing matches an empty
                            // string is stored.
                            JSONArray pictures = SSJSONUtils.getJSONArray(jsonObject, "pictures");
                            String picture = "";
                            if (pictures != null) {
                                for (int i = 0; i < pictures.length(); i++) {
                                    JSONObject obj = pictures.getJSONObject(i);
                                    String picture_id = SSJSONUtils.getStringValue(obj, "id_object_picture");
                                    JSONArray types = SSJSONUtils.getJSONArray(obj, "types");

                                    // The type test searches the serialized types array for the
                                    // name with its quotes, so "productCover" matches only a whole
                                    // string element; an element such as "productCoverBig" does
                                    // not match.
                                    if (picture_id.length() > 0 && types != null && types.toString().contains("\"productCover\"")) {
                                        picture = picture_id;
                                        break;
                                    }
                                }
                            }
                            insertParam.add(picture);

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
                            // id_category_default is stored a second time, in
                            // default_categorie_id; produit() reads that column back as the
                            // default category and produitsWithIds joins categories on it.
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "id_category_default"));
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "active_cross_selling") ? "1" : "0");
                            // enable_vae and enable_vad default to true when the key is missing,
                            // so a product without these keys passes both the vae and the vad
                            // filters of produits() and categories().
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "enable_vae", true) ? "1" : "0");
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "enable_vad", true) ? "1" : "0");
                            // Each object of extradisplayprice is scanned for a deposit key. A
                            // later object that also has one overwrites the value, so the last one
                            // in the array is kept; for example "0.25" is stored as "0.25". A
                            // value that Double.parseDouble cannot read throws into the
                            // per-element catch and this product row is not inserted.
                            JSONArray extra_display_price = SSJSONUtils.getJSONArray(jsonObject, "extradisplayprice");
                            double deposit = 0.0;
                            if (extra_display_price != null) {
                                for (int i = 0; i < extra_display_price.length(); i++) {
                                    JSONObject object = extra_display_price.getJSONObject(i);
                                    // The break leaves only the key loop; the outer loop still
                                    // visits the remaining objects.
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
                            // print_if_no_store defaults to false; in the default catalogue the
                            // read queries keep only products with this flag set to 1.
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "print_if_no_store", false) ? "1" : "0");

                            // The start date is stored as whole Unix seconds, for example a Date
                            // of 1700000000123 ms becomes "1700000000". The read queries compare
                            // this column with now.getTime() / 1000, so both sides are in seconds.
                            Date from = SSFormatters.date(context, SSJSONUtils.getStringValue(jsonObject, "from"), SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if (from != null) {
                                insertParam.add(String.valueOf(from.getTime() / 1000));
                            } else {
                                // A missing or unparsable start falls back to 0.0, the same lower
                                // bound the read queries apply through COALESCE(p.visibility_from,
                                // 0).
                                insertParam.add(String.valueOf(0.0));
                            }

                            Date to = SSFormatters.date(context, SSJSONUtils.getStringValue(jsonObject, "to"), SSFormattersTemplate.yyyyMMddHHmmss, true);
                            if (to != null) {
                                insertParam.add(String.valueOf(to.getTime() / 1000));
                            } else {
                                // A missing end falls back to 3E09, whose String.valueOf text is
                                // "3.0E9"; the read queries use 3000000000 as the same upper bound
                                // when visibility_to is NULL.
                                insertParam.add(String.valueOf(3E09));
                            }

                            // display_outdated defaults to true; the read queries keep a product
                            // outside its date window when this flag is 1.
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "display_outdated", true) ? "1" : "0");
                            // produits() and produit() turn this number back into
                            // SSPreorderType.values()[n], and the vae and vad filters also accept
                            // preorder_type 3 and 2.
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "preorder_type")));

                            // display_avis_verifie defaults to true when the key is absent, while
                            // the average and the count use getDoubleValue and getIntValue as they
                            // are.
                            insertParam.add(SSJSONUtils.getBooleanValue(jsonObject, "display_avis_verifie", true) ? "1" : "0");
                            insertParam.add(String.valueOf(SSJSONUtils.getDoubleValue(jsonObject, "avg_avis_verifie")));
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "count_avis_verifie")));
                            insertParam.add(String.valueOf(SSJSONUtils.getIntValue(jsonObject, "kilojoules")));

                            // The nutritional object is stored as its JSON text. When it is absent
                            // an empty string is stored, not NULL, so the read queries get ""
                            // instead of their '{}' default and skip the parse because of their
                            // length check.
                            JSONObject obj = SSJSONUtils.getJSONObject(jsonObject, "nutritional_data");
                            if(obj != null){
                                insertParam.add(obj.toString());
                            } else {
                                insertParam.add("");
                            }

                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "block_ingredient_1_name"));
                            insertParam.add(SSJSONUtils.getStringValue(jsonObject, "block_ingredient_2_name"));

                            // The boost columns default to empty strings when the product has no
                            // product_boost. boost() joins boost_target with another product's
                            // id_produit, so an empty target cannot match and that product yields
                            // no boost.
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

                                // The store ids are wrapped in commas on both sides, so [12, 40]
                                // becomes ",12,40,". boost() then tests membership with LIKE '%,'
                                // || id || ',%', where the surrounding commas keep store 1 from
                                // matching 12. String.join with a single element returns that
                                // element unchanged.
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
                                // The two boolean flags are stored as "1" or "0", and boost()
                                // rebuilds them by comparing the column with 1.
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

                        // One insert per element; an exception here or in any of the reads above
                        // is logged by the catch below and the loop moves on to the next product.
                        database.execSQL(InsertSql, insertParam.toArray(new String[insertParam.size()]));
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }

                }

                // Payment restrictions: INSERT OR IGNORE drops a row that would break a constraint
                // instead of aborting. A restriction is written only when both id_payment_mode and
                // force_if_empty are non-empty, and produitsRestrictionsWithIds later reads
                // force_if_empty per payment.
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

                // Weekday visibility: every product gets one row per visibility entry, with
                // jour_id taken from its position in the list. "always" gives seven default
                // SSVisibilite objects, a single object is copied to all seven days, and an array
                // gives one row per element. Any other value, such as a different string, adds no
                // rows, and the inner joins on produits_visibilites in produits(), produit() and
                // categories() then leave that product out.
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
                        // get throws JSONException when the key is missing, which the per-element
                        // catch logs, so that product gets no visibility rows.
                        Object visibility = jsonObject.get("visibility");
                        List<SSVisibilite> visibilites = new ArrayList<>();
                        if (visibility instanceof String) {
                            if (((String) visibility).contentEquals("always")) {
                                for (int i = 0; i < 7; i++) {
                                    visibilites.add(new SSVisibilite());
                                }
                            }
                        }

                        if (visibility instanceof JSONObject) {
                            for (int i = 0; i < 7; i++) {
                                visibilites.add(new SSVisibilite((JSONObject) visibility));
                            }
                        }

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
                                // The "HH:mm:ss" text loses its colon and then its seconds, which
                                // gives HHMM. For example, "11:30:00" becomes 113000, and 113000 / 100
                                // = 1130. A null or non-numeric value leaves 0.
                                visibilityFrom = Integer.parseInt(visibilite.getFrom().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // Unparsable hour: keep 0
                            }
                            param.add(String.valueOf(visibilityFrom));
                            // The end time goes through the same conversion, and the seconds are
                            // lost by the integer division: "22:45:30" becomes 224530, and 224530
                            // / 100 = 2245.
                            int visibilityTo = 0;
                            try {
                                visibilityTo = Integer.parseInt(visibilite.getTo().replace(":", "")) / 100;
                            } catch (Exception e) {
                                // Unparsable hour: keep 0
                            }
                            param.add(String.valueOf(visibilityTo));
                            // The read queries keep a product outside its hour window when
                            // visibility_display is 1, so this flag overrides the from/to test.
                            param.add(visibilite.isDisplayMessage() ? "1" : "0");

                            database.execSQL(InsertSql, param.toArray(new String[param.size()]));
                        }
                    } catch (Exception exception) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
                    }
                }

                // Side dishes: position is the index in the sidedishes array, and isCustomBox
                // looks at position 0, so the first side dish of a product decides whether it is a
                // custom box.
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
                                    // quantity_max and id_parent come from getIntValue without any
                                    // fallback; accompagnements() selects child groups by
                                    // comparing parent_id with the idParent it is given.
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
                                    // When quantity_min is missing, the minimum follows
                                    // is_required: 1 for a required side dish, 0 for an optional
                                    // one.
                                    if (quantity_min != null) {
                                        param.add(String.valueOf(quantity_min));
                                    } else {
                                        param.add(is_required ? "1" : "0");
                                    }
                                    param.add(String.valueOf(quantity_max));
                                    // midday and evening default to true; accompagnements() keeps
                                    // a side dish only when the flag for the current part of the
                                    // day is 1.
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "midday", true) ? "1" : "0");
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "evening", true) ? "1" : "0");
                                    param.add(SSJSONUtils.getBooleanValue(accompagnement, "display_plus", false) ? "1" : "0");
                                    // An empty template is stored as "default", the same value
                                    // accompagnements() uses when the column is NULL.
                                    param.add(template.length() > 0 ? template : "default");
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "title"));
                                    param.add(SSJSONUtils.getStringValue(accompagnement, "subtitle"));
                                    param.add(String.valueOf(id_parent));

                                    // The default ids are joined with commas and no leading or
                                    // trailing comma, for example [3, 8] becomes "3,8";
                                    // accompagnements() splits the text back on commas.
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

                                    // pos_custom_box, id_product_immutable and id_product_max are
                                    // joined the same way, and an absent or empty array stores an
                                    // empty string, which accompagnements() splits into a list
                                    // holding one empty string.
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

                // Ingredients: colonne is "0" for block_ingredient_1 and "1" for
                // block_ingredient_2, and position is the index within its block;
                // ingredientsInProduit filters on colonne and sorts by position.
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

                // Tags: each element of the tag array gives one produits_tags row, and produits()
                // and categories() drop products linked to any excluded tag id.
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

                // Allergens: the ids come from the allergengroup array, matching the
                // id_allergen_group key that saveAllergenes stores as id_allergene.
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

                // Photos: only pictures typed "productCover" are stored, and position is the index
                // in the pictures array rather than a running count, so gaps are possible. For
                // example [custom, cover, cover] gives positions 1 and 2, and photos() returns
                // them in that order.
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

                // Customer groups: empty ids are skipped. produits() and categories() keep only
                // products that have a row here for one of the groups returned by SSGeolocation.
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


                // News: each id in the news array is linked to the product, with INSERT OR IGNORE
                // dropping any row that would break a constraint.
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

                // Commits everything inserted above; any exception that escapes the per-element
                // catches skips this and goes to the outer catch.
                database.execSQL("COMMIT;");
            } catch (Exception exception) {
                SSUtils.log("SSCarteDAO", "Error while saveProduits" + exception.getMessage());
            } finally {
                // The helper is closed on every path, and then the flag is cleared, so the next
                // caller of lockBase sees it released.
                if (ssQueriesLibrary != null) {
                    try {
                        ssQueriesLibrary.close();
                    } catch (Exception error) {
                        SSUtils.log("SSCarteDAO", "Error while saveProduits : " + error.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        } catch (Throwable throwable) {
            // Anything that gets past the inner catches is rethrown unchecked: a RuntimeException
            // as it is, any other Throwable wrapped in a new RuntimeException. The inner finally
            // has already cleared the flag by then.
            throw throwable instanceof RuntimeException ? (RuntimeException) throwable : new RuntimeException(throwable);
        }
    }


	/**
	 * Requete enregistrer les modifiers
	 */

	public static void saveModifiers(Context context, JSONArray jsonResult) {
		// There is no null or empty check: the lock is always taken, and produits_modifiers is
		// emptied even for an empty array. A null array throws inside the try, where it is logged
		// before COMMIT.
		SSQueriesLibrary.lockBase();
		SSQueriesLibrary dbHelper = null;
		try {
			dbHelper = new SSQueriesLibrary(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("BEGIN;");
			// The whole table is replaced. Outside the default catalogue, produits(), produit(),
			// categories(), consommables() and crossSellings() inner-join on this table, so a
			// product missing here is hidden there.
			db.execSQL("DELETE FROM produits_modifiers ");
			String reqInsert = "INSERT INTO produits_modifiers (";
			reqInsert += "produit_id, ";
			reqInsert += "exceptional_closure, ";
			reqInsert += "express_product, ";
			reqInsert += "price_ttc, ";
			reqInsert += "price_ttc_vae ";
			reqInsert += ") VALUES (?, ?, ?, ?, ?) ";
			for (int i = 0; i < jsonResult.length(); i++) {
				JSONObject modifier = jsonResult.getJSONObject(i);
				// The variable holds id_product, which is stored as produit_id.
				String idCategorie = SSJSONUtils.getStringValue(modifier, "id_product");
				String priceTTC = SSJSONUtils.getStringValue(modifier, "price_ttc");
				String priceTTCVAE = SSJSONUtils.getStringValue(modifier, "price_ttc_vae");
				String exceptionalClosure = SSJSONUtils.getStringValue(modifier, "is_express_checkout_exceptional_closure");
				String expressProduct = SSJSONUtils.getStringValue(modifier, "express_product");

				List<String> argsInsert = new ArrayList<>();
				argsInsert.add(idCategorie);
				// Only the exact text "1" sets either flag; for example "true" or "0" are stored
				// as 0.
				argsInsert.add(exceptionalClosure.contentEquals("1") ? "1" : "0");
				argsInsert.add(expressProduct.contentEquals("1") ? "1" : "0");
				// These prices are bound as received; outside the default catalogue the read
				// queries take price_ttc and price_ttc_vae from this table instead of produits.
				argsInsert.add(priceTTC);
				argsInsert.add(priceTTCVAE);
				// A plain INSERT, so a row that conflicts on a unique key aborts the batch and
				// COMMIT is skipped.
				db.execSQL(reqInsert, argsInsert.toArray(new String[argsInsert.size()]));
			}
			db.execSQL("COMMIT;");
		} catch (Exception e) {
			SSUtils.log("SSCarteDAO", "Error while saveModifiers" + e.getMessage());

		} finally {
			try {
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				SSUtils.log("SSCarteDAO", "Error while saveModifiers : " + e.getMessage());

			}
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Requete enregistrer les categories
	 */

	public static void saveCategories(Context context, JSONArray jsonResult) {
		// The lock is taken before any check on jsonResult; a null array throws inside the try,
		// where it is logged, and the finally block still clears the flag.
		SSQueriesLibrary.lockBase();
		SQLiteDatabase db;
		SSQueriesLibrary dbHelper = null;
		// shared by all loops: a category that fails to parse leaves the previous one in place
		JSONObject categorie = null;
		try {
			dbHelper = new SSQueriesLibrary(context);
			db = dbHelper.getWritableDatabase();
			db.execSQL("BEGIN;");
			// The two link tables are emptied with categories, so no banner or product link
			// remains for a category that is absent from the new data.
			db.execSQL("DELETE FROM produits_categories ");
			db.execSQL("DELETE FROM bannieres_categories ");
			db.execSQL("DELETE FROM categories");
			// INSERT OR REPLACE, so a category id repeated in the array keeps the later element.
			String reqInsert = "INSERT OR REPLACE INTO categories (";
			reqInsert += "id_categorie, ";
			reqInsert += "name, ";
			reqInsert += "short_name, ";
			reqInsert += "label_lunch, ";
			reqInsert += "label_diner, ";
			reqInsert += "position, ";
			reqInsert += "picture, ";
			reqInsert += "active, ";
			reqInsert += "active_menu, ";
			reqInsert += "link, ";
			reqInsert += "is_navigation_by_desire ";
			reqInsert += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

			for (int i = 0; i <= jsonResult.length() - 1; i++) {
				try {
					categorie = jsonResult.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}
				if (categorie != null) {
					List<String> args = new ArrayList<>();
					boolean isDisplayed = SSJSONUtils.getBooleanValue(categorie, "active");
					String idCategory = SSJSONUtils.getNullableStringValue(categorie, "id_category");
					String name = SSJSONUtils.getNullableStringValue(categorie, "name");
					String shortName = SSJSONUtils.getStringValue(categorie, "short_name");
					String labelLunch = SSJSONUtils.getStringValue(categorie, "label_lunch");
					String labelDiner = SSJSONUtils.getStringValue(categorie, "label_diner");
					Integer position = SSJSONUtils.getNullableIntegerValue(categorie, "position");
					boolean activeMenu = SSJSONUtils.getBooleanValue(categorie, "active_menu");
					String link = SSJSONUtils.getStringValue(categorie, "link_rewrite");
					boolean isNavigationByDesire = SSJSONUtils.getBooleanValue(categorie, "is_navigation_by_desire");
					// A category is written only when it has an id, a name and a position; the
					// other fields fall back to getStringValue and getBooleanValue results.
					if (idCategory != null && name != null && position != null) {
						args.add(idCategory);
						args.add(name);
						args.add(shortName);
						args.add(labelLunch);
						args.add(labelDiner);
						args.add(String.valueOf(position));
						// image list
						String image = "";
						JSONArray pictures = SSJSONUtils.getJSONArray(categorie, "pictures");
						// Unlike saveProduits, this loop has no break, so the last picture whose
						// types contain "menuThumb" wins. The types value is read as one string
						// and tested by substring, so "menuThumbLarge" would also match.
						if (pictures != null && pictures.length() > 0) {
							for (int j = 0; j < pictures.length(); j++) {
								JSONObject picture = pictures.getJSONObject(j);
								String filename = SSJSONUtils.getStringValue(picture, "id_object_picture");
								String type = SSJSONUtils.getStringValue(picture, "types");
								if (type.contains("menuThumb")) {
									image = filename;
								}
							}
						}
						args.add(image);
						args.add(isDisplayed ? "1" : "0");
						args.add(activeMenu ? "1" :"0");
						args.add(link);
						args.add(isNavigationByDesire ? "1" :"0");
						// Booleans are stored as "1" or "0", which produits() and categories()
						// test with active = 1, active_menu = 1 and is_navigation_by_desire.
						db.execSQL(reqInsert, args.toArray(new String[args.size()]));
					}
				}
			}

			// Second pass over the same array for banners: a banner is written only when the
			// category id is non-empty and id_banner is greater than 0, with the position from the
			// banner object.
			for (int k = 0; k < jsonResult.length(); k++) {
				categorie = jsonResult.getJSONObject(k);

				if (categorie != null) {
					String idCategory = SSJSONUtils.getStringValue(categorie, "id_category");

					JSONArray banners = SSJSONUtils.getJSONArray(categorie, "banners");

					if (idCategory.length() > 0 && banners != null && banners.length() > 0) {
						for (int i = 0; i < banners.length(); i++) {
							JSONObject banner = SSJSONUtils.getJSONObject(banners, i);
							int idBanner = SSJSONUtils.getIntValue(banner, "id_banner");
							int position = SSJSONUtils.getIntValue(banner, "position");

							if (idBanner > 0) {
								List<String> args = new ArrayList<>();
								args.add(String.valueOf(idBanner));
								args.add(idCategory);
								args.add(String.valueOf(position));
								String reqInsert1 = "INSERT INTO bannieres_categories (";
								reqInsert1 += "banniere_id, ";
								reqInsert1 += "categorie_id, ";
								reqInsert1 += "position ";
								reqInsert1 += ") VALUES (?, ?, ?) ";
								db.execSQL(reqInsert1, args.toArray(new String[args.size()]));
							}
						}
					}
				}
			}

			// Third pass, linking categories to products: position counts from 0 in the order of
			// the products array, and produits() sorts a category's products by it.
			for (int k = 0; k <= jsonResult.length() - 1; k++) {
				try {
					categorie = jsonResult.getJSONObject(k);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				if (categorie != null) {
					String idCategory = SSJSONUtils.getNullableStringValue(categorie, "id_category");

					JSONArray products = SSJSONUtils.getJSONArray(categorie, "products");
					// The nullable getter is used again, so a category without an id adds no
					// product links.
					if (idCategory != null && products != null && products.length() > 0) {
						int position = 0;
						for (int i = 0; i < products.length(); i++) {
							String idProduct = products.getString(i);
							List<String> args = new ArrayList<>();
							args.add(idCategory);
							args.add(idProduct);
							args.add(String.valueOf(position));
							// INSERT OR REPLACE: if a product id appears twice in one category and
							// the pair is a unique key, the later position replaces the earlier
							// one.
							String reqInsert1 = "INSERT OR REPLACE INTO produits_categories (";
							reqInsert1 += "categorie_id, ";
							reqInsert1 += "produit_id, ";
							reqInsert1 += "position ";
							reqInsert1 += ") VALUES (?, ?, ?) ";
							db.execSQL(reqInsert1, args.toArray(new String[args.size()]));
							position++;
						}
					}
				}
			}
			// Commits all three passes together; a failure in any of them skips this and the
			// tables are not committed.
			db.execSQL("COMMIT;");
		} catch (Exception e) {
			SSUtils.log("SSCarteDAO", "Error while saveCategories" + e.getMessage());

		} finally {
			try {
				if (dbHelper != null) {
					dbHelper.close();
				}
			} catch (Exception e) {
				SSUtils.log("SSCarteDAO", "Error while saveCategories : " + e.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Requete permettant de retourner la liste des tag.
	 *
	 * @return List<SSTag>
	 */
	public static List<SSTag> tags(Context context) {
		// Reads are done under the same lock as the saves, so this waits for lockBase like any
		// write.
		SSQueriesLibrary.lockBase();
		SSQueriesLibrary dbHelper = null;
		Cursor cursor = null;
		List<SSTag> lst = new ArrayList<>();

		try {
			dbHelper = new SSQueriesLibrary(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// COALESCE turns NULL into 0 or an empty string, so getInt and getString always get a
			// value of the expected kind.
			String req = "SELECT COALESCE(id_tag, 0), ";
			req += "COALESCE(name, '') ";
			req += "FROM tags ";
			// Sorted by id_tag, so the list order does not depend on the order of insertion.
			req += "ORDER BY id_tag ASC ";
			cursor = db.rawQuery(req, null);

			while (cursor.moveToNext()) {
				SSTag tag = new SSTag();
				tag.setIdTag(cursor.getInt(0));
				tag.setNom(cursor.getString(1));

				lst.add(tag);
			}
		} catch (Exception e) {
			SSUtils.log("SSCarteDAO", "Error tag : " + e.getMessage());

		} finally {
			try {
				if (dbHelper != null) {
					// The cursor is closed only inside the dbHelper check; the cursor can only
					// exist after the helper was built, so both are released together.
					if (cursor != null) {
						cursor.close();
					}
					dbHelper.close();
				}
			} catch (Exception e) {
				SSUtils.log("SSCarteDAO", "Error tag : " + e.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		return lst;
	}

    /**
     * Returns the boost settings stored on product idProduit, but only when its boost target is
     * currently shown: the target's date window must contain date, the target must have a
     * visibility row for idJour whose hour window contains time, and it must have a
     * produits_modifiers row. The product itself must be enabled for the chosen mode and allowed
     * for the store idRestaurant. Returns null when no row matches or the query fails.
     */
    public static SSBoost boost(Context context, int idProduit, int idJour, int time, Date date, boolean is_vae, int idRestaurant) {
        // Wait until the database is released by another query
        SSQueriesLibrary.lockBase();
        SSQueriesLibrary database_helper = null;
        SSBoost boost = null;
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            // COALESCE defaults replace NULL columns, so a product saved without a boost yields 0
            // and empty strings, not NULL.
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
            // produits is joined with itself: p is the boosted product and t is the product it
            // points to through boost_target.
            sql += "JOIN produits t ";
            sql += "ON ( ";
            sql += " p.boost_target = t.id_produit ";
            // Dates are compared in whole seconds, the unit that saveProduits stores; the seconds
            // value is written into the SQL text, and only the day and the product id are bound.
            sql += " AND COALESCE(t.visibility_from, 0) <= " + date.getTime() / 1000 + " ";
            sql += " AND COALESCE(t.visibility_to, 3000000000) >= " + date.getTime() / 1000 + " ";
            sql += " ) ";
            sql += "JOIN produits_visibilites pv ";
            sql += "ON ( ";
            sql += " t.id_produit = pv.produit_id";
            sql += " AND pv.jour_id = ? ";
            // time is compared with the HHMM values stored per weekday, with 0 and 2359 as the
            // defaults for a NULL from or to.
            sql += " AND COALESCE(pv.visibility_from, 0) <= " + time + " ";
            sql += " AND COALESCE(pv.visibility_to, 2359) >= " + time;
            sql += ") ";
            // The inner join on produits_modifiers drops the boost when the target has no modifier
            // row, whatever the catalogue mode.
            sql += "JOIN produits_modifiers m ";
            sql += "ON (t.id_produit = m.produit_id) ";
            sql += "WHERE p.id_produit = ? ";
            // is_vae chooses which enable flag of the boosted product must be 1.
            if (is_vae)
                sql += " AND p.enable_vae = 1 ";
            else
                sql += " AND p.enable_vad = 1 ";

            // boost_exclusion 0 allows every store, 1 excludes the stores listed in boost_stores,
            // and 2 allows only them. For example, with boost_stores ",12,40," and idRestaurant 4
            // the pattern '%,4,%' finds nothing, so mode 1 keeps the boost and mode 2 drops it.
            sql += "AND (p.boost_exclusion = 0 ";
            sql += "OR (p.boost_exclusion = 1 AND p.boost_stores NOT LIKE '%,'||" + idRestaurant + "||',%') ";
            sql += "OR (p.boost_exclusion = 2 AND p.boost_stores LIKE '%,'||" + idRestaurant + "||',%')) ";

            // The day is added first because its placeholder sits in the join, before the
            // id_produit placeholder in the WHERE clause.
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(idJour));
            args.add(String.valueOf(idProduit));

            cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
            // When several rows match, for example several visibility rows for the same day, each
            // one builds a new SSBoost and the last row is returned.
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
            SSQueriesLibrary.baseIsLocked = false;
        }

        return boost;
    }

    public static boolean isCustomBox(Context context, int idProduit) {
        SSQueriesLibrary.lockBase();
        SSQueriesLibrary database_helper = null;
        boolean is_custom_box = false;
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            // The comparison yields 1 when the first side dish's template is custom_box_42 and 0
            // otherwise, so a product without any side dish keeps false.
            String sql = "SELECT (template = \"custom_box_42\") AS is_custom_box ";
            sql += "FROM produits_accompagnements ";
            sql += "WHERE produit_id = ? ";
            // position 0 is the first element of the product's sidedishes array in saveProduits.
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
     * Returns the side-dish groups of product idProduit, each with its candidate products, from
     * one flat query. Rows come sorted by side-dish position, and the loop starts a new
     * SSAccompagnement each time id_accompagnement changes, adding the product on every row to the
     * most recent group. idParent > 0 asks for the child groups of one parent; otherwise the
     * top-level groups are returned.
     */
    public static List<SSAccompagnement> accompagnements(Context context, int idProduit, int idParent, int idJour, int time, Date date, boolean is_vae) {
        SSQueriesLibrary.lockBase();
        SSQueriesLibrary database_helper = null;
        List<SSAccompagnement> liste = new ArrayList<SSAccompagnement>();
        Cursor cursor = null;

        try {
            database_helper = new SSQueriesLibrary(context);
            SQLiteDatabase database = database_helper.getWritableDatabase();

            // The catalogue mode decides both where prices come from and which join and filter the
            // products need.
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
            // Default catalogue prices come from produits; otherwise they come from
            // produits_modifiers, joined further down only in that mode.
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
            // Every join is a LEFT JOIN, so a side dish whose category has no products still
            // yields a row, with NULL product columns turned into COALESCE defaults.
            sql += "LEFT JOIN categories c ON (a.categorie_id = c.id_categorie) ";
            sql += "LEFT JOIN produits_categories pc ON (c.id_categorie = pc.categorie_id) ";
            sql += "LEFT JOIN produits p ON (pc.produit_id = p.id_produit ";
            // In the default catalogue print_if_no_store sits in the join condition, not in WHERE,
            // so a product without the flag leaves the product columns NULL on that row instead of
            // removing the row.
            if (is_default_catalogue)
                sql += "AND p.print_if_no_store = 1 ";
            sql += ") ";
            // The day is tested in the join, so the visibility columns are NULL when the product
            // has no row for that day; the WHERE conditions below then use their COALESCE
            // defaults.
            sql += "LEFT JOIN produits_visibilites pv ON (p.id_produit = pv.produit_id AND pv.jour_id = ?) ";
            if (!is_default_catalogue)
                sql += "LEFT JOIN produits_modifiers pm ON (p.id_produit = pm.produit_id) ";
            sql += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            sql += "WHERE a.produit_id = ? ";
            // For child groups only grouped_list and custom_box_42 templates are returned, and
            // every row must carry a product that exists, has a modifier row outside the default
            // catalogue, is visible at this hour and date, and is enabled for the chosen mode.
            if (idParent > 0){
                sql += "AND a.parent_id = ? ";
                sql += "AND a.template IN ('grouped_list', 'custom_box_42') ";
                sql += "AND p.id_produit IS NOT NULL ";
                if (!is_default_catalogue)
                    sql += "AND pm.produit_id IS NOT NULL ";
                // A row passes when time lies inside the stored HHMM window or visibility_display
                // is 1, for example time 1230 passes a 1100 to 1500 window and fails a 1300 to
                // 1500 one unless the override is set.
                sql += "AND ((COALESCE(pv.visibility_from, 0) <= " + time + " AND COALESCE(pv.visibility_to, 2359) >= " + time + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
                sql += "AND ((COALESCE(p.visibility_from, 0) <= " + date.getTime() / 1000 + " AND COALESCE(p.visibility_to, 3000000000) >= " + date.getTime() / 1000 + ") OR COALESCE(p.display_outdated, 0) == 1) ";
                if (is_vae)
                    sql += "AND p.enable_vae = 1 ";
                else
                    sql += "AND p.enable_vad = 1 ";
            } else {
                // Top-level groups have parent_id 0. Grouped templates are kept even without a
                // matching product; any other template needs a visible, enabled product on the
                // row.
                sql += "AND a.parent_id = 0 ";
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
            // time of 1600 or more keeps only side dishes with evening = 1; anything earlier keeps
            // those with midday = 1.
            if (time >= 1600)
                sql += "AND a.evening = 1 ";
            else
                sql += "AND a.midday = 1 ";
            // Sorting by a.position first keeps the rows of one side dish next to each other,
            // which the grouping loop below needs; within a group products follow their category
            // position and then their id.
            sql += "ORDER BY a.position ASC, ";
            sql += "pc.position ASC, ";
            sql += "p.id_produit ASC ";

            // The values are added in placeholder order: the day in the produits_visibilites join,
            // then the product in WHERE, then the parent only when idParent > 0.
            List<String> args = new ArrayList<>();
            args.add(String.valueOf(idJour));
            args.add(String.valueOf(idProduit));
            if (idParent > 0){
                args.add(String.valueOf(idParent));
            }

            cursor = database.rawQuery(sql, args.toArray(new String[args.size()]));
            // -1 starts the comparison so the first row always opens a group, since COALESCE gives
            // at least 0.
            int idAccompagnement = -1;

            while (cursor.moveToNext()) {

                // A change of id_accompagnement starts a new group; for example ids 5, 5, 9 give
                // two groups, the first holding two products and the second one.
                if (cursor.getInt(5) != idAccompagnement) {
                    idAccompagnement = cursor.getInt(5);
                    SSAccompagnement accompagnement = new SSAccompagnement();

                    accompagnement.setIdCategorie(cursor.getInt(0));
                    accompagnement.setNom(cursor.getString(1));
                    // An empty title falls back to the category name.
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
                    // The joined ids are split back on commas: "3,8" becomes ["3", "8"], while an
                    // empty string becomes a list holding one empty string.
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

                // Every row adds a product to the current group; for a grouped template kept
                // without a matching product, that product carries the COALESCE defaults, such as
                // id 0.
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

                if (liste.size() > 0)
                    liste.get(liste.size() - 1).getProduits().add(produit);

                // A macaron is attached only when the left join found one, because COALESCE gives
                // 0 otherwise.
                int id_macaron = cursor.getInt(35);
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

    public static List<Integer> photos(Context context, int idProduit) {
        List<Integer> photoIds = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            // Here lockBase is called inside the try, so the finally block clears the flag even if
            // the helper or the query fails.
            SSQueriesLibrary.lockBase();
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            // Only cover pictures are stored in produits_photos, and they come back in their saved
            // array positions.
            String query = "SELECT COALESCE(picture, 0) ";
            query += "FROM produits_photos ";
            query += "WHERE produit_id = ? ";
            query += "ORDER BY position ASC ";

            List<String> params = new ArrayList<>();
            params.add(String.valueOf(idProduit));

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
            // A product without photos returns an empty list.
            while (cursor.moveToNext()) {
                photoIds.add(cursor.getInt(0));
            }
        }
        catch(Exception ex) {
            SSUtils.log("SSCarteDAO", "Error photos : " + ex.getMessage());
        }
        finally {
            if (bdd != null) {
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

    public static List<SSConsommable> consommables(Context context) {
        List<SSConsommable> consommables = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            SSQueriesLibrary.lockBase();
            bdd = new SSQueriesLibrary(context);

            SQLiteDatabase db = bdd.getWritableDatabase();
            // Lists the products of the consumables category: the category id is the value of the
            // configuration '_CONSUMABLE_CATEGORY_ID_', and products are returned in their
            // position within it.
            String query = "SELECT COALESCE(p.id_produit, 0), ";
            query += "COALESCE(p.reference, ''), ";
            query += "COALESCE(p.name, ''), ";
            // The price comes from produits_modifiers when its column is not NULL and from
            // produits otherwise, with 0.0 as the last fallback.
            query += "COALESCE(pm.price_ttc, COALESCE(p.price_ttc, 0.0)), ";
            query += "COALESCE(pm.price_ttc_vae, COALESCE(p.price_ttc_vae, 0.0)), ";
            query += "COALESCE(p.price_ht, 0.0), ";
            query += "COALESCE(p.price_ht_vae, 0.0), ";
            query += "COALESCE(p.deposit, 0.0), ";
            query += "COALESCE(p.picture, 0), ";
            query += "COALESCE(p.picture_custom, 0), ";
            // The type is the key of a configurations row whose value equals this product's id,
            // limited to the keys listed by SSConsommable.values(); without such a row the literal
            // '_CONSUMABLE_CATEGORY_ID_' is returned as the type.
            query += "COALESCE(c2.id_configuration, '_CONSUMABLE_CATEGORY_ID_') ";
            // The comma-joined tables act as inner joins, so a product without a
            // produits_modifiers row is left out even though its price could fall back to
            // produits.
            query += "FROM configurations c, ";
            query += "produits_categories pc, ";
            query += "produits p, ";
            query += "produits_modifiers pm ";
            query += "LEFT JOIN (SELECT id_configuration, value FROM configurations WHERE id_configuration IN ( "
                    + SSConsommable.values() + ")) c2 ";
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
     * Lists the products of the category whose id is stored as the value of configuration
     * categorieId; the argument is a configuration key, not a category id.
     */
    public static List<SSProduit> crossSellings(Context context, String categorieId) {
        List<SSProduit> produits = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            SSQueriesLibrary.lockBase();
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(p.id_produit, 0), ";
            query += "COALESCE(p.reference, ''), ";
            query += "COALESCE(p.name, ''), ";
            query += "COALESCE(p.description, ''), ";
            query += "COALESCE(p.description_short, ''), ";
            // Prices come only from produits_modifiers, with no fallback to produits, and the
            // inner join drops products without a modifier row.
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
            query += "WHERE c.id_configuration = ? ";
            query += "AND c.value = pc.categorie_id ";
            query += "AND pc.produit_id = p.id_produit ";
            query += "AND p.id_produit = pm.produit_id ";
            // Sorted by product id, not by the category position that consommables() uses.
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
                produit.setHasPaymentRestrictions((cursor.getInt(10) == 1));
                produit.setQuantity(cursor.getInt(11));
                produit.setLink(cursor.getString(12));
                produit.setPicture(cursor.getInt(13));
                produit.setCustomPicture(cursor.getInt(14));

                int idMacaron = cursor.getInt(15);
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
     * With idProduit 0 every allergen is returned; any other id limits the list to the allergens
     * linked to that product in produits_allergenes.
     */
    public static List<SSAllergene> allergenes(Context context, int idProduit) {
        List<SSAllergene> allergenes = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            SSQueriesLibrary.lockBase();
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            String query = "SELECT COALESCE(id_allergene, 0), ";
            query += "COALESCE(name, ''), ";
            query += "COALESCE(unicode, '') ";
            query += "FROM allergenes ";
            query += "LEFT JOIN fonticons ";
            // picto is matched with 'icon-' || id_fonticon, and the unicode of the matching
            // fonticon is what ends up in setPicto; an allergen without a match gets an empty
            // string.
            query += "ON (picto = 'icon-' || id_fonticon) ";
            if (idProduit != 0) {
                query += "WHERE id_allergene IN ( ";
                query += " SELECT allergene_id ";
                query += " FROM produits_allergenes ";
                query += " WHERE produit_id = ? ";
                query += ") ";
            }
            query += "ORDER BY id_allergene ASC ";

            // The parameter list exists only when the subquery with its placeholder was added, so
            // the bound arguments match the placeholders.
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

    public static List<SSIngredient> ingredientsInProduit(Context context, Integer idProduit, Integer colonne) {
        List<SSIngredient> ingredients = new ArrayList<>();
        Cursor cursor = null;
        SSQueriesLibrary bdd = null;

        try {
            SSQueriesLibrary.lockBase();
            bdd = new SSQueriesLibrary(context);
            SQLiteDatabase db = bdd.getWritableDatabase();
            // Returns the ingredients of one column of a product: colonne 0 for block_ingredient_1
            // and 1 for block_ingredient_2 as saved by saveProduits, in their saved order.
            String query = "SELECT COALESCE(id_ingredient, 0), ";
            query += "COALESCE(name, '') ";
            query += "FROM produits_ingredients, ";
            query += "ingredients ";
            query += "WHERE produit_id = ? ";
            query += "AND colonne = ? ";
            // The join through ingredient_id drops links whose ingredient is missing from the
            // ingredients table.
            query += "AND ingredient_id = id_ingredient ";
            query += "ORDER BY position ASC ";

            List<String> params = new ArrayList<>();
            // Integer arguments go through String.valueOf, so a null idProduit or colonne is bound
            // as the text "null" and matches nothing.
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
        // Builds the menu as categories holding their visible products from one joined query; rows
        // come sorted by category, and the loop opens a new SSCategorie each time the category id
        // changes. Products must be in an active category, have a visibility row for jour_id that
        // covers dateInt, be inside their date window at now, be enabled for the chosen mode and
        // belong to one of the customer groups from SSGeolocation. Tag, allergen and category
        // filters are added only when their lists are not empty.
        SSQueriesLibrary databaseHelper = null;
        Cursor cursor = null;
        List<SSCategorie> list = new ArrayList<>();

        // Attendre que la ressource soit disponible
        SSQueriesLibrary.lockBase();

        try {

            // Init de la base SQLite
            databaseHelper = new SSQueriesLibrary(context);
            SQLiteDatabase myDatabase = databaseHelper.getWritableDatabase();
            // The catalogue mode decides the price source, the extra produits_modifiers table and
            // the print_if_no_store filter below.
            boolean defaultCatalogue = SSGeolocation.shared().isDefaultCatalogue();

            // Construction de la requête
            String sql = "SELECT COALESCE(c.id_categorie, 0), ";
            sql += "COALESCE(c.name, ''), ";
            // dateInt of 1600 or more selects the evening label and anything earlier the lunch
            // label; both go into the same column read by setLabe.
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
            // The comma-joined tables are inner joins, so a product needs a category link, a
            // visibility row and, outside the default catalogue, a modifier row; the macaron alone
            // is optional.
            sql += "FROM categories c, ";
            sql += "produits_categories pc, ";
            sql += "produits p, ";
            sql += "produits_visibilites pv ";
            if (!defaultCatalogue) {
                sql += ", produits_modifiers pm ";
            }
            sql += "LEFT JOIN macarons m ON (p.macaron_id = m.id_macaron) ";
            sql += "WHERE c.active = 1 ";
            // null means no filter; true keeps the categories used for navigation by desire; false
            // keeps menu categories not used that way.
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
            // The hour test uses HHMM numbers: dateInt 1230 passes a 1100 to 1500 window but not a
            // 1300 to 1500 one, unless visibility_display is 1.
            sql += "AND ((COALESCE(pv.visibility_from, 0) <= " + (dateInt) + " AND COALESCE(pv.visibility_to, 2359) >= " + (dateInt) + ") OR COALESCE(pv.visibility_display, 0) == 1) ";
            // now is turned into whole seconds to match the stored visibility_from and
            // visibility_to; display_outdated = 1 keeps a product outside its date window.
            sql += "AND ((COALESCE(p.visibility_from, 0) <= " + (now.getTime() / 1000) + " AND COALESCE(p.visibility_to, 3000000000) >= " + (now.getTime() / 1000) + ") OR COALESCE(p.display_outdated, 0) == 1) ";
            // The default catalogue keeps only products flagged print_if_no_store; otherwise
            // products are matched with their modifier rows and, for fast_date, limited to express
            // products.
            if (defaultCatalogue) {
                sql += "AND p.print_if_no_store = 1 ";
            } else {
                sql += "AND p.id_produit = pm.produit_id ";
                if (fast_date) {
                    sql += "AND pm.express_product = 1 ";
                }
            }

            // vae keeps products with enable_vae or preorder_type 3; otherwise products with
            // enable_vad or preorder_type 2.
            if (vae) {
                sql += " AND ( p.enable_vae = 1 ";
                sql += " OR p.preorder_type = 3 ) ";
            } else {
                sql += " AND (p.enable_vad = 1 ";
                sql += " OR p.preorder_type = 2 ) ";
            }

            if (fast_date && !defaultCatalogue) {
                sql += "AND pm.express_product = 1 ";
            }

            // Excluded tag ids are written into the SQL text: tags with ids 3 and 7 give "tag_id
            // IN ( 3, 7) ". The comma test uses indexOf, so it relies on each element being found
            // at its own position.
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
            // Excluded allergens follow the same pattern, dropping any product linked to one of
            // the listed ids.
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
            // The category ids are written into the SQL text exactly as given, so each one must be
            // a plain numeric id for the statement to parse.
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
            // The group ids are written into the SQL text; with an empty list the IN list is
            // empty, which SQLite accepts and which matches no product, so the menu comes back
            // empty.
            List<String> groupes = SSGeolocation.shared().getGroupes();
            int groupeIndex = 0;
            for (String groupe: groupes) {
                sql += groupe;
                if (groupeIndex < (groupes.size() - 1)) { sql += ", "; }
                groupeIndex ++;
            }
            sql += " ) ";
            sql += ") ";

            // Sorting by category position first keeps each category's rows together, which the
            // grouping loop needs; within a category products follow their saved position.
            sql += "ORDER BY c.position ASC, ";
            sql += "pc.position ASC ";

            ArrayList<String> params = new ArrayList<>();
            // Only the day is bound; every other value is already part of the SQL text.
            params.add(String.valueOf(jour_id));

            cursor = myDatabase.rawQuery(sql, params.toArray(new String[params.size()]));
            // 0 starts the comparison, so the first row with a category id other than 0 opens the
            // first category.
            int idCategorie = 0;
            while(cursor.moveToNext()) {
                int count = 0;
                // A new category starts when the id changes; for example ids 4, 4, 9 give two
                // categories, the first holding two products.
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
                // The product columns start at index 4, after the four category columns, whether
                // or not a category was opened on this row.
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
                // The stored seconds are multiplied by 1000 for Date; for example 1700000000 gives
                // 1700000000000 ms.
                produit.setDateFrom(new Date(cursor.getLong(count) * 1000));
                count++;
                produit.setDateTo(new Date(cursor.getLong(count) * 1000));
                count++;
                produit.setVisibiliteMessage(cursor.getString(count));
                count++;
                // end visiblity
                // preorder type / vae / vad
                try {
                    // An index outside SSPreorderType.values() throws and is logged, and the
                    // product keeps its default preorder type.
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
                // The default '{}' parses to an empty object; an empty string saved by
                // saveProduits is skipped by the length test.
                String nutritional = cursor.getString(count);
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

    public static List<SSProduit> produits(Context context) {
        SSQueriesLibrary databaseHelper = null;
        Cursor cursor = null;
        List<SSProduit> list = new ArrayList<>();

        // Attendre que la ressource soit disponible
        SSQueriesLibrary.lockBase();

        try {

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
    // Loads one product with the same hour, date and catalogue filters as produits(), adding its
    // default category id; returns null when the product is filtered out, missing or the query
    // fails.
    SSQueriesLibrary sqlite   = null;
    Cursor           cursor   = null;
    SSProduit        produit  = null;

    try {
      //Wait until sqlite is free
      SSQueriesLibrary.lockBase();

      sqlite = new SSQueriesLibrary(mContext);
      SQLiteDatabase db = sqlite.getWritableDatabase();

      // In the default catalogue prices come from produits and print_if_no_store must be 1;
      // otherwise prices come from produits_modifiers and a modifier row is required.
      boolean isDefaultCatalog = SSGeolocation.shared().isDefaultCatalogue();
      String query  = "SELECT COALESCE(p.id_produit, 0), " +
                      "COALESCE(p.reference, ''), " +
                      "COALESCE(p.name, ''), " +
                      "COALESCE(p.description, ''), " +
                      "COALESCE(p.description_short, ''), ";

      if (isDefaultCatalog) {
        query += "COALESCE(p.price_ttc, 0.0), ";
        query += "COALESCE(p.price_ttc_vae, 0.0), ";
      } else {
        query += "COALESCE(pm.price_ttc, 0.0), ";
        query += "COALESCE(pm.price_ttc_vae, 0.0), ";
      }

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
      query += isDefaultCatalog ? "AND p.print_if_no_store = 1 " : "AND p.id_produit = pm.produit_id ";

      // The values are added in placeholder order: the product id in WHERE, then the day.
      List<String> values = new java.util.ArrayList<>();
      values.add(String.valueOf(idProduit));
      values.add(String.valueOf(jour));
      cursor = db.rawQuery(query, values.toArray(new String[values.size()]));

      // Several matching rows, such as more than one visibility row for the day, each build a new
      // SSProduit, and the last one is returned.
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
        // Seconds from the table are multiplied by 1000 for Date, as in produits().
        produit.setDateFrom(new Date(cursor.getLong(15)*1000));
        produit.setDateTo(new Date(cursor.getLong(16)*1000));
        produit.setVisibiliteMessage(cursor.getString(17));
        try {
          // An out-of-range preorder number is logged and the default type is kept.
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

        // '{}' from COALESCE parses to an empty object; an empty string is skipped.
        String nutritionalJsonString = cursor.getString(28);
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

        int idMacaron = cursor.getInt(31);
        if (idMacaron>0) {
          SSMacaron macaron = new SSMacaron();
          macaron.setIdMacaron(idMacaron);
          macaron.setNom(cursor.getString(32));
          produit.setMacaron(macaron);
        }
      }
    } catch (Exception e) {
      SSUtils.log("SSCarteDAO", "Error produit : "+e.getMessage());
    } finally {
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
    // Returns the products whose ids are in idsProduits, keyed by the id as a String, with the
    // name of their default category; prices always come from produits, whatever the catalogue
    // mode.
    SSQueriesLibrary          sqlite         = null;
    Cursor                    cursor         = null;
    HashMap<String,SSProduit> produits       = new HashMap<>();
    try {
      //Wait until sqlite is free
      SSQueriesLibrary.lockBase();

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

      // One placeholder per id, so [3, 8] gives "IN (?, ?) "; an empty array gives "IN () ", which
      // SQLite accepts and which matches no product.
      for(int idx=0; idx<idsProduits.length(); idx++) {
        query += "?";
        if (idx<idsProduits.length()-1) {
          query += ", ";
        }
      }
      query += ") ";

      // excludeConsumable drops the products of the category named by the
      // '_CONSUMABLE_CATEGORY_ID_' configuration.
      if(excludeConsumable) {
        query += "AND p.id_produit NOT IN ( " +
                 " SELECT pc.produit_id " +
                 " FROM configurations c, " +
                 " produits_categories pc " +
                 " WHERE c.id_configuration = '_CONSUMABLE_CATEGORY_ID_' " +
                 " AND c.value = pc.categorie_id " +
                 ") ";
      }

      List<String> values = new java.util.ArrayList<>();
      // The values are added in the same order as the placeholders.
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
    // Same lookup with consumables included.
    return produitsWithIds(mContext, idsProduits, false);
  }

  /**
   * Retrieve produits restrictions from database
   */
 public static HashMap<Integer, Boolean> produitsRestrictionsWithIds(Context mContext, List<String> produitIds) {
    // For each payment id linked to any of the given products, tells whether force_if_empty is set
    // for all of them.
    HashMap<Integer, Boolean> paiementRestrictedIds = new HashMap<>();
    SSQueriesLibrary          sqlite = null;
    Cursor                    cursor = null;
    try {
      //Wait until sqlite is free
      SSQueriesLibrary.lockBase();

      sqlite = new SSQueriesLibrary(mContext);
      SQLiteDatabase db = sqlite.getWritableDatabase();

      // MIN across products: 1 only when every listed product that has a row for this payment has
      // force_if_empty 1. For example, product A with 1 and product B with 0 for payment 5 give 0,
      // so false. Products without a row for a payment do not count.
      String query  = "SELECT paiement_id, " +
                      "MIN(COALESCE(force_if_empty, 0)) " +
                      "FROM produits_paiements " +
                      "WHERE produit_id IN (";

      List<String> values = new ArrayList<>();
      // One placeholder and one value per id, so an empty list gives an empty IN list and an empty
      // map.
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

    /**
     * Returns force_if_empty as a boolean for each produits_paiements row of the given products
     * whose payment provider equals pTypePaiement.
     */
    public static List<Boolean> produitsRestrictionsWithIds(Context context,
                                                            JSONArray produits_ids,
                                                            String pTypePaiement) {
        List<Boolean> restrictions = new ArrayList<>();

        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            // One entry per matching row: products without a row for this provider add nothing, so
            // the list can be shorter than produits_ids, and without ORDER BY the order is
            // whatever SQLite returns.
            select_requete.append("SELECT COALESCE(force_if_empty, 0) ");
            select_requete.append("FROM paiements p, ");
            select_requete.append("produits_paiements pp ");
            select_requete.append("WHERE p.provider = ? ");
            select_requete.append("AND p.id_paiement = pp.paiement_id ");
            select_requete.append("AND pp.produit_id IN (");
            for (int i = 0; i < produits_ids.length(); i++) {
                select_requete.append("?");
                if (i < (produits_ids.length() - 1)) {
                    select_requete.append(", ");
                }
            }
            select_requete.append(") ");

            // The provider is bound first because its placeholder comes before the product
            // placeholders.
            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(pTypePaiement);

            for (int i = 0; i < produits_ids.length(); i++) {
                arguments.add(produits_ids.getString(i));
            }
            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            while (cursor.moveToNext()) {
                restrictions.add(cursor.getInt(0) == 1);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error produitsRestrictionsWithIds : " + e.getMessage());
        } finally {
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
            SSQueriesLibrary.baseIsLocked = false;
        }
        return restrictions;
    }


    /**
     * Returns the categories that hold at least one product passing the same hour, date,
     * catalogue, mode, tag, allergen and group filters as produits(). Unlike produits(), the hour
     * and date are written into the SQL text, while the day, tag ids, allergen ids and group ids
     * are bound as parameters.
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
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            boolean catalogue_par_defaut = SSGeolocation.shared().isDefaultCatalogue();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(id_categorie, 0), ");
            select_requete.append("COALESCE(name, ''), ");
            select_requete.append("COALESCE(picture, 0) ");
            select_requete.append("FROM categories ");
            select_requete.append("WHERE active = 1 ");

            // par_envie keeps the categories used for navigation by desire; otherwise only active
            // menu categories not used that way.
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

            if (catalogue_par_defaut) {
                // pas besoin

            } else {
                select_requete.append(", produits_modifiers pm ");
            }

            select_requete.append(" WHERE pc.produit_id = p.id_produit ");
            select_requete.append(" AND p.id_produit = pv.produit_id ");

            // The day is the first placeholder, and arguments gets it first below; the tag,
            // allergen and group placeholders follow in the same order as their values are added.
            select_requete.append(" AND pv.jour_id = ? ");
            select_requete.append(" AND ((COALESCE(pv.visibility_from, 0) <= ");
            select_requete.append(hour);
            select_requete.append(" AND COALESCE(pv.visibility_to, 2359) >= ");
            select_requete.append(hour);
            select_requete.append(") OR COALESCE(pv.visibility_display, 0) == 1) ");

            select_requete.append(" AND ((COALESCE(p.visibility_from, 0) <= ");
            select_requete.append(date.getTime() / 1000);
            select_requete.append(" AND COALESCE(p.visibility_to, 3000000000) >= ");
            select_requete.append(date.getTime() / 1000);
            select_requete.append(") OR COALESCE(p.display_outdated, 0) == 1) ");

            // The default catalogue requires print_if_no_store; otherwise products need a modifier
            // row and, when has_express_products is set, must be express products.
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

            // menus holds tag ids to exclude, each bound as a parameter.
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

            select_requete.append("AND p.id_produit IN ( ");
            select_requete.append(" SELECT pg.produit_id ");
            select_requete.append(" FROM produits_groupes pg ");
            select_requete.append(" WHERE pg.groupe_id IN ( ");
            // With an empty group list the IN list is empty, which matches no product, so no
            // category is returned.
            List<String> groupes = SSGeolocation.shared().getGroupes();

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

            // Closes the subquery opened by "id_categorie IN ( ", so every filter above applies to
            // the products, not to the categories.
            select_requete.append(") ");

            // Categories come back in their saved position order.
            select_requete.append("ORDER BY position ASC ");

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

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

    public static List<SSCategorie> categories(Context context) {
        List<SSCategorie> categories = new ArrayList<>();

        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            select_requete.append("SELECT COALESCE(id_categorie, 0), ");
            select_requete.append("COALESCE(name, ''), ");
            select_requete.append("COALESCE(picture, 0) ");
            select_requete.append("FROM categories ");

            // Every stored category, active or not, with no filter and no ORDER BY.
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

    public static String categorieShortName(Context context, int pCategorId) {
        String shortname = "";
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            // Returns the short name of the category, falling back to its full name when the short
            // name is empty.
            select_requete.append("SELECT COALESCE(short_name, ''), ");
            select_requete.append("COALESCE(name, '') ");
            select_requete.append("FROM categories ");
            select_requete.append("WHERE id_categorie = ? ");

            ArrayList<String> arguments = new ArrayList<>();
            arguments.add(String.valueOf(pCategorId));

            String[] selectArgs = new String[arguments.size()];
            selectArgs = arguments.toArray(selectArgs);

            cursor = db.rawQuery(select_requete.toString(), selectArgs);

            // An unknown id leaves the empty string set before the query.
            while (cursor.moveToNext()) {
                shortname = cursor.getString(0);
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

    public static boolean categorieByDesire(Context context, String pCategorId) {
        boolean reponse = false;
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            // True only when the stored flag is exactly 1; an unknown category gives false.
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

    public static boolean isActiveCrossSelling(Context context, int pProductId) {
        boolean reponse = false;
        SQLiteDatabase db = null;
        SSQueriesLibrary dbHelper = null;
        Cursor cursor = null;
        try {
            SSQueriesLibrary.lockBase();
            dbHelper = new SSQueriesLibrary(context);
            db = dbHelper.getWritableDatabase();

            StringBuilder select_requete = new StringBuilder();
            // True only when the product's active_cross_selling is 1, as saved from the JSON
            // boolean; an unknown product gives false.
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


    /**
     * Récupérer l'id_categorie d'une catégorie connaissant sa slug/link
     */
    public static String idCategorie(Context ctx, String pSlug) {
        String idCategorie = "";
        Cursor cursor = null;
        SSQueriesLibrary dbHelper = null;
        SSQueriesLibrary.lockBase();
        try{
            dbHelper = new SSQueriesLibrary(ctx);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // SELECT
            String query = "SELECT COALESCE(id_categorie, '') ";
            query += "FROM categories ";
            // WHERE
            query += "WHERE link = ? ";

            // Arguments
            ArrayList<String> params = new ArrayList<>();
            params.add(pSlug);

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));

            // Parcours
            while(cursor.moveToNext()) {
                idCategorie = cursor.getString(0);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error idCategorie : "+e.getMessage());
        } finally {
            if(dbHelper != null) {
                if(cursor != null) {
                    cursor.close();
                }
                try{dbHelper.close();} catch(Exception e) {
                    SSUtils.log("SSCarteDAO", "Error idCategorie : "+e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return idCategorie;
    }

    /**
     * Récupérer les visibilités d'un produit
     */
    public static JSONArray visibilites(Context ctx, int pid_produit) {
        JSONArray jsonVisibilites = new JSONArray();

        Cursor cursor = null;
        SSQueriesLibrary dbHelper = null;
        SSQueriesLibrary.lockBase();
        try{

            dbHelper = new SSQueriesLibrary(ctx);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // SELECT
            String query = "SELECT COALESCE(jour_id, 0), ";
            query += "COALESCE(visibility_from, 0), ";
            query += "COALESCE(visibility_to, 2359) ";
            query += "FROM produits_visibilites ";
            // WHERE
            query += "WHERE produit_id = ? ";
            // ORDER BY
            query += "ORDER BY jour_id ASC ";

            // Arguments
            ArrayList<String> params = new ArrayList<>();
            params.add(String.valueOf(pid_produit));

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));

            // Parcours
            while(cursor.moveToNext()) {
                /*
                 * Parcours et renseignement des données
                 */
                JSONObject jsonVisibilite = new JSONObject();
                SSJSONUtils.setValue(jsonVisibilite, "jour_id", cursor.getInt(0));
                SSJSONUtils.setValue(jsonVisibilite, "visibility_from", cursor.getInt(1));
                SSJSONUtils.setValue(jsonVisibilite, "visibility_to", cursor.getInt(2));

                // A product without visibility rows gives an empty array, not null.
                jsonVisibilites.put(jsonVisibilite);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error visibilites : "+e.getMessage());
        } finally {
            if(dbHelper != null) {
                if(cursor != null) {
                    cursor.close();
                }
                try{dbHelper.close();} catch(Exception e) {
                    SSUtils.log("SSCarteDAO", "Error visibilites : "+e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return jsonVisibilites;
    }

}
