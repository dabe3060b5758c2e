package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSCarteDAO {

	/**
	 * Requete enregistrer les modifiers
	 */

	public static void saveModifiers(Context context, JSONArray jsonResult) {
		// Spins in 100 ms steps until no other DAO call holds the shared flag, then takes it; the
		// finally block always releases it, even after an error.
		while (SSQueriesLibrary.baseIsLocked) {
			SystemClock.sleep((long) 100);
		}
		SSQueriesLibrary.baseIsLocked = true;
		SSQueriesLibrary caClient = null;
		try {
			caClient = new SSQueriesLibrary(context);
			SQLiteDatabase db = caClient.getWritableDatabase();
			// All rows are written in one explicit transaction; if any step throws, COMMIT is
			// skipped and the table keeps its previous contents once the connection closes.
			db.execSQL("BEGIN;");
			// Full replace: every existing modifier is dropped before the new list is inserted.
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
				// Holds the id_product value, stored as produit_id.
				String idCategorie = SSJSONUtils.getStringValue(modifier, "id_product");
				String priceTTC = SSJSONUtils.getStringValue(modifier, "price_ttc");
				String priceTTCVAE = SSJSONUtils.getStringValue(modifier, "price_ttc_vae");
				String exceptionalClosure = SSJSONUtils.getStringValue(modifier, "is_express_checkout_exceptional_closure");
				String expressProduct = SSJSONUtils.getStringValue(modifier, "express_product");

				List<String> argsInsert = new ArrayList<>();
				argsInsert.add(idCategorie);
				// Only the exact string "1" gives "1"; any other value, including empty, is stored
				// as "0".
				argsInsert.add(exceptionalClosure.contentEquals("1") ? "1" : "0");
				argsInsert.add(expressProduct.contentEquals("1") ? "1" : "0");
				argsInsert.add(priceTTC);
				argsInsert.add(priceTTCVAE);
				db.execSQL(reqInsert, argsInsert.toArray(new String[argsInsert.size()]));
			}
			db.execSQL("COMMIT;");
		} catch (Exception e) {
			SSUtils.log("SSCarteDAO", "Error while saveModifiers" + e.getMessage());

		} finally {
			try {
				if (caClient != null) {
					caClient.close();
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
		// Same 100 ms wait on the shared flag as the other DAO calls; the finally block always
		// clears it.
		while (SSQueriesLibrary.baseIsLocked) {
			SystemClock.sleep((long) 100);
		}
		SSQueriesLibrary.baseIsLocked = true;
		SQLiteDatabase db;
		SSQueriesLibrary midlayer = null;
		// shared by all loops: a category that fails to parse leaves the previous one in place
		JSONObject categorie = null;
		try {
			midlayer = new SSQueriesLibrary(context);
			db = midlayer.getWritableDatabase();
			// Category, banner and product links are rebuilt in one transaction, so a failure
			// anywhere leaves all three tables unchanged.
			db.execSQL("BEGIN;");
			// The link tables are cleared before categories so no link row survives for a removed
			// category.
			db.execSQL("DELETE FROM produits_categories ");
			db.execSQL("DELETE FROM bannieres_categories ");
			db.execSQL("DELETE FROM categories");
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
					// A category without an id, a name or a position is skipped, along with its
					// picture.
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
						db.execSQL(reqInsert, args.toArray(new String[args.size()]));
					}
				}
			}

			// Unlike the other two loops, a parse failure here is not caught and aborts the whole
			// transaction.
			for (int k = 0; k < jsonResult.length(); k++) {
				categorie = jsonResult.getJSONObject(k);

				if (categorie != null) {
					String idCategory = SSJSONUtils.getStringValue(categorie, "id_category");

					JSONArray banners = SSJSONUtils.getJSONArray(categorie, "banners");

					// An empty id, a missing banner array or an empty banner array adds no rows.
					if (idCategory.length() > 0 && banners != null && banners.length() > 0) {
						for (int i = 0; i < banners.length(); i++) {
							JSONObject banner = SSJSONUtils.getJSONObject(banners, i);
							int idBanner = SSJSONUtils.getIntValue(banner, "id_banner");
							int position = SSJSONUtils.getIntValue(banner, "position");

							// Banners whose id is 0 or below are ignored.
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
					if (idCategory != null && products != null && products.length() > 0) {
						// Positions follow the array order and restart at 0 for each category; for
						// example, products [12, 7, 30] get positions 0, 1, 2.
						int position = 0;
						for (int i = 0; i < products.length(); i++) {
							String idProduct = products.getString(i);
							List<String> args = new ArrayList<>();
							args.add(idCategory);
							args.add(idProduct);
							args.add(String.valueOf(position));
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
			db.execSQL("COMMIT;");
		} catch (Exception e) {
			SSUtils.log("SSCarteDAO", "Error while saveCategories" + e.getMessage());

		} finally {
			try {
				if (midlayer != null) {
					midlayer.close();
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
		// Waits on the same shared flag before reading, so reads never overlap a save in progress.
		while (SSQueriesLibrary.baseIsLocked) {
			SystemClock.sleep((long) 100);
		}
		SSQueriesLibrary.baseIsLocked = true;
		SSQueriesLibrary caClient = null;
		Cursor cursor = null;
		List<SSTag> lst = new ArrayList<>();

		try {
			caClient = new SSQueriesLibrary(context);
			SQLiteDatabase db = caClient.getWritableDatabase();

			// A NULL id is read as 0 and a NULL name as an empty string, so the cursor never
			// returns null here.
			String req = "SELECT COALESCE(id_tag, 0), ";
			req += "COALESCE(name, '') ";
			req += "FROM tags ";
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
				if (caClient != null) {
					// The cursor can only exist once the helper was created, so it is closed
					// inside this check.
					if (cursor != null) {
						cursor.close();
					}
					caClient.close();
				}
			} catch (Exception e) {
				SSUtils.log("SSCarteDAO", "Error tag : " + e.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		return lst;
	}
}
