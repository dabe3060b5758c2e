/*
 * Caches news items in the local SQLite table actualites and reads them back as SSActualite
 * objects. saveActualites replaces the whole table with the entries of a JSON array inside one
 * explicit transaction, and actualites selects the rows newest first. Both methods call
 * SSQueriesLibrary.lockBase() before any database work and reset the shared baseIsLocked flag in
 * finally, so it is cleared on success and on error alike. Errors are logged and not rethrown.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSActualiteDAO {

	/**
	 * The DELETE followed by the inserts makes the array the table's entire new content; both sit
	 * between BEGIN and COMMIT, so any exception thrown in the loop skips the COMMIT.
	 */
	public static void saveActualites(Context context, JSONArray jsonArray) {

		SSQueriesLibrary.lockBase();

		SSQueriesLibrary dbHelper = null;
		SQLiteDatabase db = null;

		try {
			dbHelper = new SSQueriesLibrary(context);
			db = dbHelper.getWritableDatabase();

			db.execSQL("BEGIN;");
			db.execSQL("DELETE FROM actualites");

			// Request insert
			String requestInsert = "INSERT OR REPLACE INTO ";
			requestInsert += "actualites (";
			requestInsert += "id_actualite, ";
			requestInsert += "date, ";
			requestInsert += "title, ";
			requestInsert += "description_short, ";
			requestInsert += "description, ";
			requestInsert += "picture, ";
			requestInsert += "picture2, ";
			requestInsert += "link, ";
			requestInsert += "app_text, ";
			requestInsert += "app_link, ";
			requestInsert += "app_link_direct ";

			requestInsert += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

			JSONObject jsonObject;
			int jsonArrayLength  = jsonArray.length();
			for (int i = 0; i <= jsonArrayLength - 1; i++) {

				// Reset on each pass so that an element that is not a JSON object is skipped
				// rather than reusing the previous item's values.
				jsonObject = null;
				try {
					jsonObject = jsonArray.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				if (jsonObject == null)
					continue;

				String actualiteId = SSJSONUtils.getStringValue(jsonObject, "id_news");
				String date = SSJSONUtils.getStringValue(jsonObject, "date_display");
				String title = SSJSONUtils.getStringValue(jsonObject, "title");
				String descriptionShort = SSJSONUtils.getStringValue(jsonObject, "description_short");
				String description = SSJSONUtils.getStringValue(jsonObject, "description");
				String pictureId = SSJSONUtils.getStringValue(jsonObject, "image_thumbnail");

				// No thumbnail: fall back to the last picture of the "images" array
				if (pictureId == null || pictureId.length() == 0) {
					JSONArray images = SSJSONUtils.getJSONArray(jsonObject, "images");
					if (images != null && images.length() > 0) {
						// An element of images that is not an object throws JSONException, which
						// is not caught here and ends the whole save in the outer catch.
						for (int j = 0; j < images.length(); j++) {
							JSONObject image = images.getJSONObject(j);
							pictureId = SSJSONUtils.getStringValue(image, "id_object_picture");
						}
					}
				}
				String picture2 = SSJSONUtils.getStringValue(jsonObject, "image_banner");
				String link = SSJSONUtils.getStringValue(jsonObject, "link_rewrite");

				// The date string is parsed as yyyy-MM-dd and stored as Unix seconds of midnight
				// in the default time zone, e.g. "1970-01-02" gives 86400 in a UTC zone. A missing
				// date or a date before 1970 keeps "0", while an unparseable date throws to the
				// outer catch.
				String timeStamp = "0";
				if (!SSUtils.isNullOrEmpty(date)) {
					Date formatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
					Long longDate = formatDate.getTime() / 1000L;
					if (longDate >= 0)
						timeStamp = Long.toString(longDate);
				}

				String appLinkText = SSJSONUtils.getStringValue(jsonObject, "app_btn_text");
				String appLink = SSJSONUtils.getStringValue(jsonObject, "app_btn_link");
				int appLinkDirect = SSJSONUtils.getBooleanValue(jsonObject, "app_link_direct") ? 1 : 0;

				// Insert with Replace markers
				List<Object> listArgs = new ArrayList<>();
				listArgs.add(actualiteId);
				listArgs.add(timeStamp);
				listArgs.add(title);
				listArgs.add(descriptionShort);
				listArgs.add(description);
				listArgs.add(pictureId);
				listArgs.add(picture2);
				listArgs.add(link);
				listArgs.add(appLinkText);
				listArgs.add(appLink);
				listArgs.add(String.valueOf(appLinkDirect));

				// Every value, including the 0/1 flag, is bound as a string to the eleven
				// placeholders in column order.
				db.execSQL(requestInsert, listArgs.toArray(new String[listArgs.size()]));
			}

			db.execSQL("COMMIT;");
		} catch (Exception e) {
			SSUtils.log("SSActualiteDAO", "Error while saveActualites" + e.getMessage());
		} finally {
			try {
				if (dbHelper != null)
					dbHelper.close();
			} catch (Exception e) {
				SSUtils.log("SSActualiteDAO", "Error while saveActualites : " + e.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	public static List<SSActualite> actualites(Context context) {

		List<SSActualite> listeActualites = new ArrayList<>();

		SSQueriesLibrary.lockBase();

		SSQueriesLibrary dbHelper = null;
		SQLiteDatabase db;
		Cursor cursor = null;

		try {
			dbHelper = new SSQueriesLibrary(context);
			db = dbHelper.getWritableDatabase();

			// Request
			String requestSelect = "SELECT COALESCE(id_actualite, 0), ";
			requestSelect += "COALESCE(date, 0), ";
			requestSelect += "COALESCE(title, ''), ";
			requestSelect += "COALESCE(description_short, ''), ";
			requestSelect += "COALESCE(description, ''), ";
			requestSelect += "COALESCE(picture, 0), ";
			requestSelect += "COALESCE(link, '') ";

			requestSelect += "FROM actualites ";
			requestSelect += "ORDER BY date DESC ";

			// COALESCE turns NULL columns into 0 or an empty string, so the getInt and getString
			// reads below never receive NULL.
			cursor = db.rawQuery(requestSelect, null);

			while (cursor.moveToNext()) {

				SSActualite actualite = new SSActualite();
				// Columns are read by their position in the SELECT, so changing the order of the
				// selected columns would shift these indexes.
				actualite.setIdActualite(cursor.getInt(0));

				actualite.setTitle(cursor.getString(2));
				actualite.setDescription(cursor.getString(3));
				actualite.setPicture(cursor.getInt(5));
				actualite.setLink(cursor.getString(6));

				listeActualites.add(actualite);
			}

		} catch (Exception e) {
			SSUtils.log("SSActualiteDAO", "Error actualites : " + e.getMessage());
		} finally {
			// A cursor can exist only after dbHelper was created, so closing both is nested under
			// this check.
			if (dbHelper != null) {
				if (cursor != null)
					cursor.close();
				try {
					dbHelper.close();
				} catch (Exception e) {
					SSUtils.log("SSActualiteDAO", "actualites : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}

		// After an error the list still holds the rows read before it, possibly none.
		return listeActualites;
	}
}
