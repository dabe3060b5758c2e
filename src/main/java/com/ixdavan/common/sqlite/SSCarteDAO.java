package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces whole catalogue tables from JSON arrays, each inside one transaction guarded by the
 * shared SSQueriesLibrary.baseIsLocked flag.
 */
public class SSCarteDAO {
	
	/*	TALBE INSERT MACARONS	*/
	public static void saveMacarons(Context ctx, JSONArray iMacarons) {
		
		// A null or empty array returns before touching the database, so existing rows stay.
		// Otherwise the macarons table is emptied and refilled.
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		if ((iMacarons != null) && (iMacarons.length() > 0)) {
			
			// Waits while another save holds the shared flag, polling every 100 ms, with no
			// timeout.
			while (SSQueriesLibrary.baseIsLocked) {
				
				SystemClock.sleep(100);
				
			}
			
			SSQueriesLibrary.baseIsLocked = true;
			
			try {
				
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				// The DELETE and all inserts share this transaction. COMMIT is reached only if
				// every statement succeeded; any exception jumps past it.
				db.execSQL("BEGIN;");
				
				db.execSQL("DELETE FROM macarons"); 
		           
				// If the table has a unique key, OR REPLACE makes a clashing row replace the
				// earlier one instead of throwing.
				String lQuery = "INSERT OR REPLACE INTO macarons (";
				lQuery += "id_macaron, ";
				lQuery += "name ";
				
				lQuery += ") VALUES (?, ?) ";
				
				Integer lWkNumberItems;
				JSONObject lWkMacarons = null;
				
				lWkNumberItems = iMacarons.length();
				
				// Visits indexes 0 to length - 1, at most one insert per object.
				for (int i = 0; i <= lWkNumberItems - 1; i++) {
					
					try {
						
		            	lWkMacarons = iMacarons.getJSONObject(i);
		            	
		            } catch (JSONException e) {
		            	
		            	e.printStackTrace();
		            	
		            	System.out.println(e.getMessage());
		            	
		            }
				    
					if (lWkMacarons != null) {
						
						String id = SSJSONUtils.getNullableStringValue(lWkMacarons, "id_macaron");
						String name = SSJSONUtils.getNullableStringValue(lWkMacarons, "name");
						// Entries missing id_macaron or name are skipped rather than inserted,
						// unlike the other tables.
						if(id!=null && name!=null){
							List<String> objectArray = new ArrayList<String>();
							objectArray.add(id);
							objectArray.add(name);
							// Bind values follow the column list order: id, then name.
							db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));
						}
						
					}
					
				}
		        
				db.execSQL("COMMIT;");
		        
	        } catch (Exception e) {
	        	
	        	lWkEx = e;
	        	
	        	SSUtils.log("SSCarteDAO", "Error while saveMacarons" + lWkEx.getMessage());
	        	
		        
	        } finally {
	        	
	        	if (lDbHelper != null) {
	        	
					try {
						
						lDbHelper.close();
						
			        } catch (Exception e) {
			        	
			        	lWkEx = e;
			        	
			        	SSUtils.log("SSCarteDAO", "Error while saveMacarons : " + lWkEx.getMessage());
			        	
			        }
	        	
	        	}
	        	
	        	// Cleared in finally so that a failed save still releases callers waiting on the
	        	// flag.
	        	SSQueriesLibrary.baseIsLocked = false;
	        	
	        }
			
		}
		
	}

	
	
	/**
	 * Same flow as saveMacarons for tags, but every object is inserted with no check on its
	 * fields.
	 */
	public static void saveTags(Context ctx, JSONArray iTags) {
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;

		if ((iTags != null) && (iTags.length() > 0)) {
			while (SSQueriesLibrary.baseIsLocked) {
				SystemClock.sleep(100);
			}
			SSQueriesLibrary.baseIsLocked = true;
			try {
				lDbHelper = new SSQueriesLibrary(ctx);
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				db.execSQL("BEGIN;");
				db.execSQL("DELETE FROM tags");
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
						objectArray.add(SSJSONUtils.getStringValue(lWkTags, "id_tag"));
						objectArray.add(SSJSONUtils.getStringValue(lWkTags, "name"));
						db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));
					}

				}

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

				SSQueriesLibrary.baseIsLocked = false;
			}
		}
	}
	
	
	/*	TALBE INSERT ALLERGENES	*/
	public static void saveAllergenes(Context ctx, JSONArray iAllergenes) {
		// Same flow for allergenes. With a unique key, this plain INSERT throws on a duplicate id,
		// and the whole save then skips COMMIT.
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		if ((iAllergenes != null) && (iAllergenes.length() > 0)) {
			
			while (SSQueriesLibrary.baseIsLocked) {
				
				SystemClock.sleep(100);
				
			}
			
			SSQueriesLibrary.baseIsLocked = true;
			
			try {
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				db.execSQL("BEGIN;");
				
				db.execSQL("DELETE FROM allergenes"); 
				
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
                        // JSON keys differ from column names: id_allergen_group fills id_allergene
                        // and css fills picto. Values must stay in column order: id, name, picto.
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "id_allergen_group"));
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "name"));
                        objectArray.add(SSJSONUtils.getStringValue(lWkAllergenes, "css"));
                        db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));

                    }

                }

		        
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
		
		// Same flow for ingredients, using a plain INSERT as in saveAllergenes.
		Exception lWkEx;
		SSQueriesLibrary lDbHelper = null;
		
		if ((iIngredients != null) && (iIngredients.length() > 0)) {
			
			while (SSQueriesLibrary.baseIsLocked) {
				
				SystemClock.sleep(100);
				
			}
			
			SSQueriesLibrary.baseIsLocked = true;
			
			try {
				
				lDbHelper = new SSQueriesLibrary(ctx);
				
				SQLiteDatabase db = lDbHelper.getWritableDatabase();
				
				db.execSQL("BEGIN;");
				
				db.execSQL("DELETE FROM ingredients"); 
		           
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
						objectArray.add(SSJSONUtils.getStringValue(lWkIngredients,"id_ingredient"));
						objectArray.add(SSJSONUtils.getStringValue(lWkIngredients,"name"));
						db.execSQL(lQuery, objectArray.toArray(new String[objectArray.size()]));

						
					}
					
				}
		        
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
	
}
