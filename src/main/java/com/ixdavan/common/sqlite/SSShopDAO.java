package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.PolyUtil;
import com.ixdavan.common.models.shop.SSHoraire;
import com.ixdavan.common.models.shop.SSMessage;
import com.ixdavan.common.models.shop.SSPrestation;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages all the requests on the local device base to obtain information about the shops and the setup mainly.
 *
 */

public class SSShopDAO {

	/**
	 * Save the messages in the local base.
	 * @param context : the application context
	 */
	public static void updateMessages(Context context){

		// get the messages from the WS
		JSONArray messages=SSWebServices.messages(context);


		// save data in local base
		saveMessages(context, messages);
	}


	/**
	 * Save the postcodes in the local base.
	 * @param context : the application context
	 * @param postcodes : the postcodes
	 */
	public static void savePostcodes(Context context, JSONArray postcodes){

		// deal with null returns
		if (postcodes==null || postcodes.length()==0)
			return;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		// Every method in this class waits on this shared flag, then sets it, and must clear it
		// again on every way out. If it stays set, each later caller spins here forever in 100 ms
		// steps. The flag is a plain check-then-set and is not reentrant, so while it is held
		// nothing called from inside may itself wait on it.
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// The deletes and inserts run in one transaction so the four tables are replaced
			// together. COMMIT is only reached when no exception escapes to the outer catch, and
			// that path closes the helper without issuing it. A null or empty array never gets
			// this far, so the stored postcodes are then kept as they are.
			db.execSQL("BEGIN;");

			// clean existing postcodes
			db.execSQL("DELETE FROM districts_polygons");
			db.execSQL("DELETE FROM postcodes_polygons");
			db.execSQL("DELETE FROM districts");
			db.execSQL("DELETE FROM postcodes");

			// save the list of postcodes
			String execSql = "INSERT INTO postcodes (";
			execSql += "id_postcode, ";
			execSql += "postcode, ";
			execSql += "ville ";
			execSql += ") VALUES (?, ?, ?) ";
			for(int i=0; i<postcodes.length(); i++){

				// get the data
				JSONObject json=SSJSONUtils.getJSONObject(postcodes, i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				String id_postcode=SSJSONUtils.getNullableStringValue(json, "id_postcode");
				String postcode=SSJSONUtils.getNullableStringValue(json, "postcode");
				String ville=SSJSONUtils.getNullableStringValue(json, "city");

				// deal with null
				if (id_postcode==null || postcode==null || ville==null)
					continue;

				// Each row has its own try, so one rejected insert is logged and skipped instead
				// of ending the whole replacement.
				try {
					List<String> args = new ArrayList<>();
					args.add(String.valueOf(id_postcode));
					args.add(postcode);
					args.add(ville);
					db.execSQL(execSql, args.toArray(new String[args.size()]));
				} catch (Exception ex) {
					SSUtils.log("SSShopDAO", "Error while savePostcode" + ex.getMessage());
				}
			}

			// save the list of polygons
			execSql = "INSERT INTO postcodes_polygons (";
			execSql += "postcode_id, ";
			execSql += "position, ";
			execSql += "polygon ";
			execSql += ") VALUES (?, ?, ?) ";
			for(int i=0; i<postcodes.length(); i++){

				// get the data
				JSONObject json=SSJSONUtils.getJSONObject(postcodes, i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				String id_postcode=SSJSONUtils.getStringValue(json, "id_postcode");
				JSONArray polygons=SSJSONUtils.getJSONArray(json, "polygons");

				// deal with null
				if (id_postcode.length()==0 || polygons==null)
					continue;

				// check every polygon
				for(int j=0; j<polygons.length(); j++){

					// get the detail of the polygon
					JSONArray detail=SSJSONUtils.getJSONArray(polygons, j);

					// deal with null
					if (detail==null || detail.length()==0)
						continue;

					// get every point
					List<LatLng> polygon = new ArrayList<LatLng>();
					// Points missing lat or lng are dropped. The polygon is still written, so a
					// list with no usable point is stored as an empty encoded string.
					for(int k=0; k<detail.length(); k++){

						// get the point
						JSONObject json2=SSJSONUtils.getJSONObject(detail, k);

						// deal with null
						if (json2==null)
							continue;

						// get latitude and longitude
						Double lat=SSJSONUtils.getDoubleValueNullable(json2, "lat");
						Double lng=SSJSONUtils.getDoubleValueNullable(json2, "lng");

						// deal with null
						if (lat==null || lng==null)
							continue;

						// update the polygon
						polygon.add(new LatLng(lat, lng));
					}

					// save the polygon into database
					List<String> args = new ArrayList<>();
					args.add(id_postcode);
					// The position is the index in the source array, skipped entries included, so
					// stored positions can have gaps. If polygons[0] is empty, the first saved
					// position is 1.
					args.add(String.valueOf(j));
					// The points are stored as an encoded polyline string, which polygons() turns
					// back into points with PolyUtil.decode.
					args.add(PolyUtil.encode(polygon));
					db.execSQL(execSql, args.toArray(new String[args.size()]));
				}
			}

			// save the list of districts
			execSql = "INSERT INTO districts (";
			execSql += "id_district, ";
			execSql += "postcode_id, ";
			execSql += "name ";
			execSql += ") VALUES (?, ?, ?) ";
			for(int i=0; i<postcodes.length(); i++){

				// get the data
				JSONObject json=SSJSONUtils.getJSONObject(postcodes, i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				String id_postcode=SSJSONUtils.getNullableStringValue(json, "id_postcode");
				JSONArray districts=SSJSONUtils.getJSONArray(json, "districts");

				// deal with null
				if (id_postcode==null || districts==null)
					continue;

				for(int j=0; j<districts.length(); j++){

					// get the district
					JSONObject district=districts.getJSONObject(j);

					// deal with null
					if (district==null)
						continue;

					// get the district information
					String id_district=SSJSONUtils.getNullableStringValue(district, "id_district");
					String name=SSJSONUtils.getNullableStringValue(district, "name");


					// This pass requires both id and name. The polygon pass below checks only
					// id_district, so a district skipped here for a missing name can still get
					// polygon rows.
					if (name==null || id_district==null)
						continue;

					try {
						List<String> args = new ArrayList<>();
						args.add(String.valueOf(id_district));
						args.add(id_postcode);
						args.add(name);
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					} catch (Exception ex) {
						SSUtils.log("SSShopDAO", "Error while savePostcode" + ex.getMessage());
					}
				}
			}

			// save the list of districts polygons
			execSql = "INSERT INTO districts_polygons (";
			execSql += "district_id, ";
			execSql += "position, ";
			execSql += "polygon ";
			execSql += ") VALUES (?, ?, ?) ";
			for(int i=0; i<postcodes.length(); i++){

				// get the data
				JSONObject json=SSJSONUtils.getJSONObject(postcodes, i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				String id_postcode=SSJSONUtils.getNullableStringValue(json, "id_postcode");
				JSONArray districts=SSJSONUtils.getJSONArray(json, "districts");

				// deal with null
				if (id_postcode==null || districts==null)
					continue;

				for(int j=0; j<districts.length(); j++){

					// get the district
					JSONObject district=districts.getJSONObject(j);

					// deal with null
					if (district==null)
						continue;

					// get the district information
					String id_district=SSJSONUtils.getNullableStringValue(district, "id_district");
					JSONArray polygons=SSJSONUtils.getJSONArray(district, "polygons");

					// deal with null
					if (polygons==null || id_district==null || polygons.length()<=0)
						continue;

					// check every polygon
					for(int k=0; k<polygons.length(); k++){

						// get the detail of the polygon
						JSONArray detail=polygons.getJSONArray(k);

						// deal with null
						if (detail==null || detail.length()<=0)
							continue;

						// get every point
						List<LatLng> polygon = new ArrayList<LatLng>();
						for(int l=0; l<detail.length(); l++){

							// The try covers a single point, so a malformed point is logged and
							// only that point is lost.
							try {
								// get the point
								JSONObject json2=detail.getJSONObject(l);

								// deal with null
								if (json2==null)
									continue;

								// get latitude and longitude
								Double lat=SSJSONUtils.getDoubleValueNullable(json2, "lat");
								Double lng=SSJSONUtils.getDoubleValueNullable(json2, "lng");

								// deal with null
								if (lat==null || lng==null)
									continue;

								// update the polygon
								polygon.add(new LatLng(lat, lng));
							} catch (Exception ex) {
								SSUtils.log("SSShopDAO", "Error while savePostcode" + ex.getMessage());
							}
						}

						// save the polygon into database
						try {
							List<String> args = new ArrayList<>();
							args.add(String.valueOf(id_district));
							// k follows the same numbering as the postcode polygons and counts
							// skipped entries too.
							args.add(String.valueOf(k));
							args.add(PolyUtil.encode(polygon));
							db.execSQL(execSql, args.toArray(new String[args.size()]));
						} catch (Exception ex) {
							SSUtils.log("SSShopDAO", "Error while savePostcode" + ex.getMessage());
						}
					}
				}
			}

			// finish the transaction
			db.execSQL("COMMIT;");

			// close the database
			try {
				queriesLibrary.close();
			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error while savePostcode : " + ex.getMessage());
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error while savePostcode" + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error while savePostcode : " + ex2.getMessage());
			}
		} finally{
			// The flag is released in finally, so an exception in any step still frees it.
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Clean a text for searching by keywords: upper case, without accents, letters and digits only.
	 * @param temp : the text to clean
	 * @return the cleaned text
	 */
	private static String keywords(String temp){
		temp = temp.toUpperCase();
		temp = Normalizer.normalize(temp, Normalizer.Form.NFD);
		temp = temp.replaceAll("Œ", "OE");
		temp = temp.replaceAll("Æ", "AE");
		temp = temp.replaceAll("[^\\p{ASCII}]", "");
		temp = temp.replaceAll("[^A-Za-z0-9]", " ");
		temp = temp.replaceAll("  ", " ");
		return temp.trim();
	}

	/**
	 * Save the shops in the local base.
	 * @param context : the application context
	 * @param shops : the detail of the shops
	 */
	public static void saveShops(Context context, JSONArray shops){

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// Seven tables are emptied and refilled in this one transaction. A null shops array
			// throws at the first loop after the deletes, and the outer catch logs it without
			// running COMMIT.
			db.execSQL("BEGIN;");

			// clean existing shops
			db.execSQL("DELETE FROM shops_options");
			db.execSQL("DELETE FROM shops_prestations");
			db.execSQL("DELETE FROM shops_postcodes");
			db.execSQL("DELETE FROM shops_districts");
			db.execSQL("DELETE FROM shops_creneaux");
			db.execSQL("DELETE FROM shops_horaires");
			db.execSQL("DELETE FROM shops");

			// save the shops
			String execSql = "INSERT INTO shops (";
			execSql+="id_shop, ";
			execSql+="name, ";
			execSql+="adresse, ";
			execSql+="ville, ";
			execSql+="postcode, ";
			execSql+="telephone, ";
			execSql+="latitude, ";
			execSql+="longitude, ";
			execSql+="type, ";
			execSql+="keywords, ";
			execSql+="is_comein, ";
			execSql+="sale_on_web, ";
			execSql+="accept_vae ";
			execSql+=") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = null;
				try {
					json = shops.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active = SSJSONUtils.getBooleanValue(json, "active");
				String id_shop = SSJSONUtils.getNullableStringValue(json, "id_store");
				String name = SSJSONUtils.getNullableStringValue(json, "name");
				String adresse = SSJSONUtils.getNullableStringValue(json, "address");
				String ville = SSJSONUtils.getNullableStringValue(json, "city");
				String postcode = SSJSONUtils.getNullableStringValue(json, "postcode");
				String telephone = SSJSONUtils.getStringValue(json, "phone");
				String latitude = SSJSONUtils.getNullableStringValue(json, "gmap_latitude");
				String longitude = SSJSONUtils.getNullableStringValue(json, "gmap_longitude");
				String type = SSJSONUtils.getNullableStringValue(json, "type_shop");
				boolean is_comein = SSJSONUtils.getBooleanValue(json, "is_comein");
				boolean sale_on_web = SSJSONUtils.getBooleanValue(json, "sale_on_web");
				boolean accept_vae = SSJSONUtils.getBooleanValue(json, "accept_vae");

				// deal with null
				if (active == false)
					continue;
				// The telephone is not required, but every other listed field is. Later sections
				// only test active and id_store, so a shop skipped here can still get hours,
				// slots, zones and options.
				if (id_shop == null || name == null || adresse == null || ville == null || latitude == null || longitude == null || type == null || postcode == null)
					continue;

				List<String> args = new ArrayList<>();
				args.add(id_shop);
				args.add(name);
				args.add(adresse);
				args.add(ville);
				args.add(postcode);
				args.add(telephone);
				args.add(latitude);
				args.add(longitude);
				args.add(type);
				// clean shop's data for searching by keywords
				args.add(keywords(name + " " + adresse + " " + postcode + " " + ville));
				args.add(is_comein ? "1" : "0");
				args.add(sale_on_web ? "1" : "0");
				args.add(accept_vae ? "1" : "0");
				try {
					db.execSQL(execSql, args.toArray(new String[args.size()]));
				} catch (Exception ex) {
					SSUtils.log("SSShopDAO", "Error while saveShops 1 : " + ex.getMessage());
				}
			}

			// save the schedule
			execSql = "INSERT INTO shops_horaires (";
			execSql += "shop_id, ";
			execSql += "jour_id, ";
			execSql += "time_opening_am, ";
			execSql += "time_closing_am, ";
			execSql += "is_closed_am, ";
			execSql += "time_opening_pm, ";
			execSql += "time_closing_pm, ";
			execSql += "is_closed_pm ";
			execSql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = null;
				try {
					json = shops.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active = SSJSONUtils.getBooleanValue(json, "active");
				String id_shop = SSJSONUtils.getNullableStringValue(json, "id_store");

				// get the opening hours
				JSONArray creneaux = SSJSONUtils.getJSONArray(json, "opening_hours");

				// deal with null
				if (active == false)
					continue;
				// Exactly seven day entries are required; any other count stores no hours for that
				// shop.
				if (id_shop == null || creneaux == null || creneaux.length() != 7)
					continue;

				// check if hours exists
				for (int j = 0; j < creneaux.length(); j++) {

					// get the day detail
					if (!(creneaux.get(j) instanceof JSONObject)) {

						continue;
					}

					// get the day_id, starting at monday = 0 and ending at sunday = 6
					int jour_id = j + 6;
					jour_id = jour_id % 7;

					JSONObject day = creneaux.getJSONObject(j);

					// deal with null
					if (day == null)
						continue;

					// get the information
					String time_opening_am = SSJSONUtils.getNullableStringValue(day, "time_opening_am");
					String time_closing_am = SSJSONUtils.getNullableStringValue(day, "time_closing_am");
					String is_closed_am = SSJSONUtils.getNullableStringValue(day, "is_closed_am");
					String time_opening_pm = SSJSONUtils.getNullableStringValue(day, "time_opening_pm");
					String time_closing_pm = SSJSONUtils.getNullableStringValue(day, "time_closing_pm");
					String is_closed_pm = SSJSONUtils.getNullableStringValue(day, "is_closed_pm");

					// deal with null
					if (time_closing_am == null || time_opening_am == null || is_closed_am == null || time_opening_pm == null || time_closing_pm == null || is_closed_pm == null)
						continue;

					List<String> args = new ArrayList<>();
					args.add(id_shop);
					args.add(String.valueOf(jour_id));
					// The hours table keeps whole hours only. "11:30" becomes 1130, then 1130 /
					// 100 = 11, so the minutes are dropped. The slots below keep the full 1130.
					args.add(String.valueOf(Integer.parseInt(time_opening_am.replace(":", "")) / 100));
					args.add(String.valueOf(Integer.parseInt(time_closing_am.replace(":", "")) / 100));
					// The closed flags are stored as read, and readers treat only the value 1 as
					// closed.
					args.add(is_closed_am);
					args.add(String.valueOf(Integer.parseInt(time_opening_pm.replace(":", "")) / 100));
					args.add(String.valueOf(Integer.parseInt(time_closing_pm.replace(":", "")) / 100));
					args.add(is_closed_pm);
					try {
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					} catch (Exception ex) {
						SSUtils.log("SSShopDAO", "Error while saveShops horaires : " + ex.getMessage());
					}
				}
			}

			// save the slots
			execSql = "INSERT INTO shops_creneaux (";
			execSql += "shop_id, ";
			execSql += "jour_id, ";
			execSql += "vae, ";
			execSql += "now, ";
			execSql += "time_deb_am, ";
			execSql += "time_end_am, ";
			execSql += "is_closed_am, ";
			execSql += "time_deb_pm, ";
			execSql += "time_end_pm, ";
			execSql += "is_closed_pm ";
			execSql += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = null;
				try {
					json = shops.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active = SSJSONUtils.getBooleanValue(json, "active");
				String id_shop = SSJSONUtils.getNullableStringValue(json, "id_store");
				JSONObject time = SSJSONUtils.getJSONObject(json, "time");

				// deal with null
				if (active == false)
					continue;
				if (id_shop == null || time == null)
					continue;

				// check every service
				Iterator<String> services = time.keys();
				while (services.hasNext()) {

					// the service is "vae" or not
					String service = services.next();
					boolean vae = service.equals("vae");
					try {
						JSONObject modes = time.getJSONObject(service);
						Iterator<String> modeKeys = modes.keys();
						while (modeKeys.hasNext()) {

							// the slots are for "now" or not
							String mode = modeKeys.next();
							boolean now = mode.equals("now");
							JSONArray days = modes.getJSONArray(mode);
							// Seven days are required here too, with the same Sunday-first
							// mapping.
							if (days.length() != 7)
								continue;

							for (int j = 0; j < days.length(); j++) {

								// get the day detail
								JSONObject day = days.getJSONObject(j);

								// deal with null
								if (day == null)
									continue;

								// get the day_id, starting at monday = 0 and ending at sunday = 6
								int jour_id = (j + 6) % 7;

								// get the information
								String time_deb_am = SSJSONUtils.getNullableStringValue(day, "time_deb_am");
								String time_end_am = SSJSONUtils.getNullableStringValue(day, "time_end_am");
								String is_closed_am = SSJSONUtils.getNullableStringValue(day, "is_closed_am");
								String time_deb_pm = SSJSONUtils.getNullableStringValue(day, "time_deb_pm");
								String time_end_pm = SSJSONUtils.getNullableStringValue(day, "time_end_pm");
								String is_closed_pm = SSJSONUtils.getNullableStringValue(day, "is_closed_pm");

								// deal with null
								if (time_deb_am == null || time_end_am == null || is_closed_am == null || time_deb_pm == null || time_end_pm == null || is_closed_pm == null)
									continue;

								List<String> args = new ArrayList<>();
								args.add(id_shop);
								args.add(String.valueOf(jour_id));
								args.add(vae ? "1" : "0");
								args.add(now ? "1" : "0");
								// Slot times keep hours and minutes as one number, so "11:30"
								// becomes 1130, unlike shops_horaires. message() compares times in
								// the same HHMM form.
								args.add(String.valueOf(Integer.parseInt(time_deb_am.replace(":", ""))));
								args.add(String.valueOf(Integer.parseInt(time_end_am.replace(":", ""))));
								args.add(String.valueOf(is_closed_am));
								args.add(String.valueOf(Integer.parseInt(time_deb_pm.replace(":", ""))));
								args.add(String.valueOf(Integer.parseInt(time_end_pm.replace(":", ""))));
								args.add(String.valueOf(is_closed_pm));
								try {
									db.execSQL(execSql, args.toArray(new String[args.size()]));
								} catch (Exception ex) {
									SSUtils.log("SSShopDAO", "Error while saveShops creneaux : " + ex.getMessage());
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
				}
			}

			// save the list of postcodes
			execSql="INSERT INTO shops_postcodes (";
			execSql+="shop_id, ";
			execSql+="postcode_id ";
			execSql+=") VALUES (?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = null;
				try {
					json = shops.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active=SSJSONUtils.getBooleanValue(json, "active");
				String id_shop=SSJSONUtils.getNullableStringValue(json, "id_store");
				JSONArray postcodes=SSJSONUtils.getJSONArray(json, "postcodes");

				// deal with null
				if (active==false)
					continue;
				if (id_shop==null || postcodes==null)
					continue;

				// check every postcode
				for(int j=0; j<postcodes.length(); j++){

					// get the id_postcode
					String id_postcode=postcodes.getString(j);

					// deal with null
					if (id_postcode==null)
						continue;

					// save the postcode into database
					try {
						List<String> args = new ArrayList<>();
						args.add(id_shop);
						args.add(id_postcode);
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					} catch (Exception ex) {
						SSUtils.log("SSShopDAO", "Error while saveShops postcodes : " + ex.getMessage());
					}
				}
			}

			// save the list of districts
			execSql="INSERT INTO shops_districts (";
			execSql+="shop_id, ";
			execSql+="district_id ";
			execSql+=") VALUES (?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = null;
				try {
					json = shops.getJSONObject(i);
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println(e.getMessage());
				}

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active=SSJSONUtils.getBooleanValue(json, "active");
				String id_shop=SSJSONUtils.getNullableStringValue(json, "id_store");
				JSONArray districts=SSJSONUtils.getJSONArray(json, "districts");

				// deal with null
				if (active==false)
					continue;
				if (id_shop==null || districts==null)
					continue;

				// check every district
				for(int j=0; j<districts.length(); j++){

					// get the id_district
					String id_district=districts.getString(j);

					// deal with null
					if (id_district==null)
						continue;

					// save the district into database
					try {
						List<String> args = new ArrayList<>();
						args.add(id_shop);
						args.add(id_district);
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					} catch (Exception ex) {
						SSUtils.log("SSShopDAO", "Error while saveShops districts : " + ex.getMessage());
					}
				}
			}

			// save the shops prestations
			execSql="INSERT INTO shops_prestations (";
			execSql+="shop_id, ";
			execSql+="prestation_id, ";
			execSql+="primaire, ";
			execSql+="position ";
			execSql+=") VALUES (?, ?, ?, ?) ";
			// These inserts have no per-row try, so a rejected row reaches the outer catch.
			// Positions restart at 0 in each list. prestations() orders by primaire DESC and then
			// position, so primary entries come first in source order, followed by secondary ones.
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = shops.getJSONObject(i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active=SSJSONUtils.getBooleanValue(json, "active");
				String id_shop=SSJSONUtils.getStringValue(json, "id_store");
				JSONObject prestations=SSJSONUtils.getJSONObject(json, "benefit");

				// deal with null
				if (active==false)
					continue;
				if (id_shop.length()==0 || prestations==null)
					continue;

				// get the primary prestations
				JSONArray primary=SSJSONUtils.getJSONArray(prestations, "primary");

				// deal with null
				if (primary!=null){

					// save every prestation
					for(int j=0; j<primary.length(); j++){

						// get the id
						String id=SSJSONUtils.getStringValue(primary, j);

						// deal with null
						if (id.length()==0)
							continue;

						// insert in database
						List<String> args = new ArrayList<>();
						args.add(id_shop);
						args.add(id);
						args.add("1");
						args.add(String.valueOf(j));
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					}
				}

				// get the secondary prestations
				JSONArray secondary=SSJSONUtils.getJSONArray(prestations, "secondary");

				// deal with null
				if (secondary!=null){

					// save every prestation
					for(int j=0; j<secondary.length(); j++){

						// get the id
						String id=SSJSONUtils.getStringValue(secondary, j);

						// deal with null
						if (id.length()==0)
							continue;

						// insert in database
						List<String> args = new ArrayList<>();
						args.add(id_shop);
						args.add(id);
						args.add("0");
						args.add(String.valueOf(j));
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					}
				}
			}

			// save the list of options
			execSql="INSERT OR REPLACE INTO shops_options (";
			execSql+="shop_id, ";
			execSql+="jour_id, ";
			execSql+="start_time, ";
			execSql+="end_time, ";
			execSql+="postcode_id, ";
			execSql+="district_id, ";
			execSql+="minimum_shipping ";
			execSql+=") VALUES (?, ?, ?, ?, ?, ?, ?) ";
			for(int i=0; i<shops.length(); i++){

				// get the data
				JSONObject json = shops.getJSONObject(i);

				// deal with null
				if (json==null)
					continue;

				// get the information
				boolean active=SSJSONUtils.getBooleanValue(json, "active");
				String id_shop=SSJSONUtils.getStringValue(json, "id_store");
				JSONObject options = SSJSONUtils.getJSONObject(json, "factorized_options");

				// deal with null
				if (active==false)
					continue;
				if (id_shop.length()==0 || options==null)
					continue;

				// check every period
				Iterator<?> keys=options.keys();
				while(keys.hasNext()){

					// get the information
					String slot=(String) keys.next();

					// extract the start and the end
					String[] stringArray = slot.split(Pattern.quote("-"));
					if (stringArray.length!=2)
						continue;
					int start=Integer.parseInt(stringArray[0].replace(":", ""));
					int end=Integer.parseInt(stringArray[1].replace(":", ""));
					int start_time=start/100;
					int end_time=end/100;

					// get the value of the slot
					Object value=options.get(slot);
					// The value is either an object keyed by day id, stored as given, or an array
					// whose index is the day id. Neither form goes through the (j + 6) % 7 shift
					// used for hours and slots.
					if (value instanceof JSONObject){

						// get the days of the slot
						JSONObject days=(JSONObject)value;
						Iterator<?> dayKeys=days.keys();
						while(dayKeys.hasNext()){

							// get the day
							String day_id=(String)dayKeys.next();

							// get the value of the day
							JSONArray array=days.getJSONArray(day_id);
							for(int j=0; j<array.length(); j++){

								// get the option
								JSONObject option=array.getJSONObject(j);

								// deal with null
								if (option==null)
									continue;

								// get the minimum shipping
								String minimum_shipping=SSJSONUtils.getNullableStringValue(option, "minimum_shipping");

								// deal with null
								if (minimum_shipping==null || minimum_shipping.length()==0)
									continue;

								// insert the option in database
								List<String> args = new ArrayList<>();
								args.add(id_shop);
								args.add(day_id);
								args.add(String.valueOf(start_time));
								args.add(String.valueOf(end_time));
								// id_postcode and id_district are copied exactly as read.
								args.add(SSJSONUtils.getStringValue(option, "id_postcode"));
								args.add(SSJSONUtils.getStringValue(option, "id_district"));
								args.add(minimum_shipping);
								db.execSQL(execSql, args.toArray(new String[args.size()]));
							}

						}
					}
					else if (value instanceof JSONArray){

						// get the days of the slot
						JSONArray days=(JSONArray)value;
						for(int d=0; d<days.length(); d++){

							// get the value of the day
							JSONArray array=days.getJSONArray(d);
							for(int j=0; j<array.length(); j++){

								// get the option
								JSONObject option=array.getJSONObject(j);

								// deal with null
								if (option==null)
									continue;

								// get the minimum shipping
								String minimum_shipping=SSJSONUtils.getNullableStringValue(option, "minimum_shipping");

								// deal with null
								if (minimum_shipping==null || minimum_shipping.length()==0)
									continue;

								// insert the option in database
								List<String> args = new ArrayList<>();
								args.add(id_shop);
								args.add(String.valueOf(d));
								args.add(String.valueOf(start_time));
								args.add(String.valueOf(end_time));
								args.add(SSJSONUtils.getStringValue(option, "id_postcode"));
								args.add(SSJSONUtils.getStringValue(option, "id_district"));
								args.add(minimum_shipping);
								db.execSQL(execSql, args.toArray(new String[args.size()]));
							}

						}
					}
				}
			}

			// finish the transaction
			db.execSQL("COMMIT;");

			// close the database
			try {
				queriesLibrary.close();
			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error while saveShops 3 : " + ex.getMessage());
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error while saveShops 2 : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error while saveShops 3 : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Save the shops prestations.
	 * @param context : the application context
	 * @param prestations : the detail of the prestations
	 */
	public static void savePrestations(Context context, JSONArray prestations){

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// The table is emptied even when the array is null or empty. savePostcodes returns
			// first in that case and keeps its rows.
			db.execSQL("BEGIN;");

			// clean existing prestations
			db.execSQL("DELETE FROM prestations");

			// save every prestation
			if (prestations!=null && prestations.length()>0){

				// save the prestations
				String execSql = "INSERT INTO prestations (";
				execSql+="id_prestation, ";
				execSql+="nom, ";
				execSql+="primaire, ";
				execSql+="secondaire ";
				execSql+=") VALUES (?, ?, ?, ?) ";
				for(int i=0; i<prestations.length(); i++){

					// get the prestation
					JSONObject prestation=SSJSONUtils.getJSONObject(prestations, i);

					// deal with null
					if (prestation==null)
						continue;

					// get every information
					String id=SSJSONUtils.getStringValue(prestation, "id_store_benefit");
					String name=SSJSONUtils.getStringValue(prestation, "name");
					String primary=SSJSONUtils.getStringValue(prestation, "icon_primary");
					String secondary=SSJSONUtils.getStringValue(prestation, "icon_secondary");


					// insert in database
					if (id.length()>0){
						List<String> args = new ArrayList<>();
						args.add(id);
						args.add(name);
						args.add(primary);
						args.add(secondary);
						db.execSQL(execSql, args.toArray(new String[args.size()]));
					}
				}
			}

			// finish the transaction
			db.execSQL("COMMIT;");

			// close the database
			queriesLibrary.close();

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error while prestations : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error while prestations : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Save the messages.
	 * @param context : the application context
	 * @param messages : the detail of the messages
	 */
	public static void saveMessages(Context context, JSONArray messages){

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// The table is emptied even when the array is null, in which case no message is left.
			db.execSQL("BEGIN;");

			// clean existing messages
			db.execSQL("DELETE FROM messages");

			// save every message
			if (messages!=null){

				// save the messages
				String execSql = "INSERT INTO messages (";
				execSql+="id_message, ";
				execSql+="location, ";
				execSql+="time_mode, ";
				execSql+="no_restriction, ";
				execSql+="active_vad, ";
				execSql+="active_vae, ";
				execSql+="active_from, ";
				execSql+="active_to, ";
				execSql+="schedule, ";
				execSql+="title, ";
				execSql+="message, ";
				execSql+="lien, ";
				execSql+="priority ";
				execSql+=") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
				for(int i=0; i<messages.length(); i++){

					// get the message
					JSONObject message=messages.getJSONObject(i);

					// deal with active messages only
					if (SSJSONUtils.getBooleanValue(message, "active_app")==false)
						continue;

					// get every information
					int id_message = SSJSONUtils.getIntValue(message, "id_sushi_message");
					String location=SSJSONUtils.getStringValue(message, "location");
					String timemode=SSJSONUtils.getStringValue(message, "timemode");
					boolean norestriction=SSJSONUtils.getBooleanValue(message, "norestriction");
					boolean active_vad=SSJSONUtils.getBooleanValue(message, "active_vad");
					boolean active_vae=SSJSONUtils.getBooleanValue(message, "active_vae");
					String title=SSJSONUtils.getStringValue(message, "title");
					String text=SSJSONUtils.getStringValue(message, "message");
					String lien=SSJSONUtils.getStringValue(message, "link");
					int priority = SSJSONUtils.getIntValue(message, "priority");

					// build arguments
					List<String> args = new ArrayList<>();
					args.add(String.valueOf(id_message));
					args.add(location);
					args.add(timemode);
					args.add(norestriction ? "1" : "0");
					args.add(active_vad ? "1" : "0");
					args.add(active_vae ? "1" : "0");
					// Each branch appends exactly three values, for active_from, active_to and
					// schedule, which keeps args in step with the placeholders. Punctual messages
					// store their bounds as epoch milliseconds, and a bound that fails to parse
					// leaves both empty. Periodic messages store their schedule JSON, which
					// message() parses again.
					if (timemode.contentEquals(SSMessage.SSMessageTimeModePonct)){
						String from = SSJSONUtils.getStringValue(message, "from");
						String to = SSJSONUtils.getStringValue(message, "to");
						Date dateFrom = SSFormatters.date(context, from, SSFormattersTemplate.yyyyMMddHHmmss, true);
						Date dateTo = SSFormatters.date(context, to, SSFormattersTemplate.yyyyMMddHHmmss, true);
						if (dateFrom != null && dateTo != null) {
							args.add(String.valueOf(dateFrom.getTime()));
							args.add(String.valueOf(dateTo.getTime()));
						} else {
							args.add("");
							args.add("");
						}
						args.add("");
					} else if (timemode.contentEquals(SSMessage.SSMessageTimeModePeriodique)){
						args.add("");
						args.add("");
						JSONObject schedule = SSJSONUtils.getJSONObject(message, "schedule");
						if (schedule != null) {
							args.add(schedule.toString());
						} else {
							args.add("");
						}
					} else {
						args.add("");
						args.add("");
						args.add("");
					}
					args.add(title);
					args.add(text);
					args.add(lien);
					args.add(String.valueOf(priority));

					// insert in database
					db.execSQL(execSql, args.toArray(new String[args.size()]));
				}
			}

			// finish the transaction
			db.execSQL("COMMIT;");

			// close the database
			queriesLibrary.close();

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error while messages : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error while messages : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}
	}

	/**
	 * Save a place.
	 * @param context : the application context
	 * @param place : the detail of the place
	 */
	public static void savePlace(Context context, JSONObject place){

		// deal with null
		if (place==null)
			return;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();
			// There is no transaction here. INSERT OR REPLACE overwrites an earlier row that
			// collides on the table's unique key.
			String execSql;

			// save the place
			execSql = "INSERT OR REPLACE INTO places (";
			execSql+="place_id, ";
			execSql+="formatted_address, ";
			execSql+="lat, ";
			execSql+="lng, ";
			execSql+="street_number, ";
			execSql+="route, ";
			execSql+="postal_code, ";
			execSql+="locality ";
			execSql+=") VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

			// extract information
			JSONArray results = SSJSONUtils.getJSONArray(place, "results");
			// A response that wraps its entries in "results" is reduced to the first one;
			// otherwise the object itself is read.
			if (results != null && results.length() > 0) {
				place = results.getJSONObject(0);
			}
			String place_id=SSJSONUtils.getStringValue(place, "place_id");
			String formatted_address=SSJSONUtils.getStringValue(place, "formatted_address");
			// lat and lng are read from top-level keys of the chosen object.
			double lat=SSJSONUtils.getDoubleValue(place, "lat");
			double lng=SSJSONUtils.getDoubleValue(place, "lng");
			String street_number="";
			String route="";
			String postal_code="";
			String ville="";

			// extract details information
			JSONArray address_components=SSJSONUtils.getJSONArray(place, "address_components");
			if (address_components!=null){

				for(int i=0; i<address_components.length(); i++){
					JSONObject component= null;
					component = address_components.getJSONObject(i);
					String long_name = SSJSONUtils.getStringValue(component, "long_name");
					JSONArray types = SSJSONUtils.getJSONArray(component, "types");
					if (long_name.length()>0 && types!=null && types.length()>0){

						// The quotes match a whole element of the serialized types array, so
						// "postal_code_prefix" does not count as "postal_code". When one component
						// lists several types, the first branch that matches wins.
						if (types.toString().contains("\"street_number\"")){
							street_number=long_name;
						}
						else if (types.toString().contains("\"route\"")){
							route=long_name;
						}
						else if (types.toString().contains("\"postal_code\"")){
							postal_code=long_name;
						}
						else if (types.toString().contains("\"locality\"")){
							ville=long_name;
						}
					}
				}
			}
			// The flat keys are fallbacks for objects with no address_components, or with
			// components lacking that part.
			if (street_number.length()==0){
				street_number=SSJSONUtils.getStringValue(place, "street_number");
			}
			if (route.length()==0){
				route=SSJSONUtils.getStringValue(place, "route");
			}
			if (postal_code.length()==0){
				postal_code=SSJSONUtils.getStringValue(place, "postal_code");
			}
			if (ville.length()==0){
				ville=SSJSONUtils.getStringValue(place, "city");
			}

			// save the place
			if (place_id!=null && place_id.length()>0) {
				List<String> args = new ArrayList<>();
				args.add(place_id);
				args.add(formatted_address);
				args.add(String.valueOf(lat));
				args.add(String.valueOf(lng));
				args.add(street_number);
				args.add(route);
				args.add(postal_code);
				args.add(ville);
				db.execSQL(execSql, args.toArray(new String[args.size()]));
			}

			// close the database
			queriesLibrary.close();

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error while adding place : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error while adding place : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}
	}


	/**
	 * Obtain the shops requested by a user.
	 * Parameters are optionnal, if null the query will not be filtered on the corresponding columns.
	 * @param context : the application context
	 * @param region : Optional, the coordinates of the rectangular area to check.
	 * @param words : Optional, the list of key words to check in the shops (name, adress, postcode and city) separated by space.
	 * @param shopTypes : Optional, the types of shops to keep.
	 * @param isForWebOrVAE : if true search only for web and VAE shops
	 * @return The list of shops matching the specified criteria.
	 */
	public static List<SSShop> shops(Context context, VisibleRegion region, String words, List<String> shopTypes, boolean isForWebOrVAE){

		// initialize the returned object
		List<SSShop> shops = new ArrayList<>();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the shops
			String execSql = "SELECT COALESCE(id_shop, 0), ";
			execSql+="COALESCE(name, ''), ";
			execSql+="COALESCE(adresse, ''), ";
			execSql+="COALESCE(ville, ''), ";
			execSql+="COALESCE(postcode, ''), ";
			execSql+="COALESCE(telephone, ''), ";
			execSql+="COALESCE(latitude, 0.0), ";
			execSql+="COALESCE(longitude, 0.0), ";
			execSql+="COALESCE(type, 0), ";
			execSql+="COALESCE(time_opening_am, 0), ";
			execSql+="COALESCE(time_closing_am, 0), ";
			execSql+="COALESCE(is_closed_am, 1), ";
			execSql+="COALESCE(time_opening_pm, 0), ";
			execSql+="COALESCE(time_closing_pm, 0), ";
			execSql+="COALESCE(is_closed_pm, 1) ";
			execSql+="FROM shops ";
			execSql+="LEFT JOIN shops_horaires ";
			execSql+="ON (id_shop = shop_id AND jour_id = ?) ";
			execSql+="WHERE 1 = 1 ";

			// add the region
			if (region != null) {
				execSql += "AND latitude >= ? ";
				execSql += "AND latitude <= ? ";
				execSql += "AND longitude >= ? ";
				execSql += "AND longitude <= ? ";
			}

			// add the text to search
			if (words != null && words.length() > 0) {
				// Each word adds two placeholders, one for the start of keywords and one for the
				// start of any later word. So "sus par" matches "SUSHI CAFE 12 RUE D ETE 75001
				// PARIS". Matching is by prefix only, and SQLite LIKE ignores ASCII case, so
				// lowercase words still match. split(" ") keeps the empty token between two
				// spaces, and an empty token matches every row.
				String[] wordArray = words.split(" ");
				for (int i = 0; i < wordArray.length; i++) {
					execSql += "AND (keywords LIKE ?||'%' OR keywords LIKE '% '||?||'%') ";
				}
			}

			// add shop types
			if (shopTypes != null && shopTypes.size() > 0) {
				// Entries must be distinct, because the comma test uses indexOf, which finds the
				// first occurrence.
				execSql += "AND type IN ( ";
				for (String shopType : shopTypes) {
					execSql += "?";
					if (shopTypes.indexOf(shopType) < shopTypes.size() - 1)
						execSql += ", ";
				}
				execSql += ") ";
			}

			// add force order web & VAE
			if (isForWebOrVAE){
				execSql += "AND sale_on_web = 1 ";
				execSql += "AND accept_vae = 1 ";
			}

			// order the results
			execSql += "ORDER BY name ASC ";

			// create the arguments
			List<String> args = new ArrayList<>();
			// Calendar numbers Sunday = 1 to Saturday = 7. (d + 5) % 7 turns that into the stored
			// Monday = 0 scheme: Monday 2 gives 0, Saturday 7 gives 5, Sunday 1 gives 6.
			args.add(String.valueOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7));
			if (region != null) {
				// The bounds are the southwest and northeast corners. Each coordinate is added low
				// then high to match the >= and <= placeholders.
				LatLng sw = region.latLngBounds.southwest;
				LatLng ne = region.latLngBounds.northeast;
				args.add(String.valueOf(sw.latitude));
				args.add(String.valueOf(ne.latitude));
				args.add(String.valueOf(sw.longitude));
				args.add(String.valueOf(ne.longitude));
			}
			if (words != null && words.length() > 0) {
				String[] wordArray = words.split(" ");
				for (int i = 0; i < wordArray.length; i++) {
					args.add(String.valueOf(wordArray[i]));
					args.add(String.valueOf(wordArray[i]));
				}
			}
			if (shopTypes != null && shopTypes.size() > 0) {
				args.addAll(shopTypes);
			}

			// execute the query
			Cursor cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the list of shops
			try{
				while (cursor.moveToNext()) {

					// get the shop
					SSShop shop=new SSShop();
					shop.setIdShop(cursor.getInt(0));
					shop.setNom(cursor.getString(1));
					shop.setAdresse(cursor.getString(2));
					shop.setVille(cursor.getString(3));
					shop.setPostcode(cursor.getString(4));
					shop.setTelephone(cursor.getString(5));
					shop.setLatitude(cursor.getDouble(6));
					shop.setLongitude(cursor.getDouble(7));
					shop.setType(cursor.getInt(8));
					shop.getHoraire().setTimeOpeningAm(cursor.getInt(9));
					shop.getHoraire().setTimeClosingAm(cursor.getInt(10));
					shop.getHoraire().setClosedAm(cursor.getInt(11)==1);
					shop.getHoraire().setTimeOpeningPm(cursor.getInt(12));
					shop.getHoraire().setTimeClosingPm(cursor.getInt(13));
					shop.getHoraire().setClosedPm(cursor.getInt(14)==1);

					// add the shop to the list
					shops.add(shop);
				}
			}
			catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error shops : " + ex.getMessage());
			}

			// close the cursor
			if (cursor!=null){
				cursor.close();
			}

			// close the database
			queriesLibrary.close();

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error shops : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error shops : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return shops;
	}
	/**
	 * This is the same search without the web and VAE filter.
	 */
	public static List<SSShop> shops(Context context, VisibleRegion region, String words, List<String> shopTypes){
		return shops(context, region, words, shopTypes, false);
	}public static List<SSShop> shops(Context context){
		// This returns every stored shop, sorted by name, with that day's hours.
		return shops(context, null, null, null, false);
	}

	/**
	 * Obtain the shops near the location passed in parameter, matching the requested keywords.
	 * @param context : the application context
	 * @param userLocation : the user location
	 * @param words : a string with a list of key words separated by space.
	 * @param isForWebOrVAE : if true search only for web and VAE shops
	 * @return The shops corresponding the words, sorted by ascending distance from the location.
	 */
	public static List<SSShop> shops(Context context, Location userLocation, String words, boolean isForWebOrVAE){

		// initialize the returned object
		List<SSShop> shops = new ArrayList<SSShop>();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the shops
			String execSql = "SELECT COALESCE(id_shop, 0), ";
			execSql+="COALESCE(name, ''), ";
			execSql+="COALESCE(adresse, ''), ";
			execSql+="COALESCE(ville, ''), ";
			execSql+="COALESCE(postcode, ''), ";
			execSql+="COALESCE(telephone, ''), ";
			execSql+="COALESCE(latitude, 0.0), ";
			execSql+="COALESCE(longitude, 0.0), ";
			execSql+="COALESCE(type, 0), ";
			execSql+="COALESCE(time_opening_am, 0), ";
			execSql+="COALESCE(time_closing_am, 0), ";
			execSql+="COALESCE(is_closed_am, 1), ";
			execSql+="COALESCE(time_opening_pm, 0), ";
			execSql+="COALESCE(time_closing_pm, 0), ";
			execSql+="COALESCE(is_closed_pm, 1) ";
			execSql+="FROM shops ";
			execSql+="LEFT JOIN shops_horaires ";
			execSql+="ON (id_shop = shop_id AND jour_id = ?) ";
			execSql+="WHERE 1 = 1 ";

			// add the keywords, cleaned as the shops' keywords are
			words = keywords(words);
			if (words.length()>0){
				String[] wordArray = words.split(Pattern.quote(" "));
				for(int i = 0; i < wordArray.length; i++){
					execSql+="AND (keywords LIKE ?||'%' OR keywords LIKE '% '||?||'%') ";
				}
			}

			// add force order web & VAE
			if (isForWebOrVAE){
				execSql += "AND sale_on_web = 1 ";
				execSql += "AND accept_vae = 1 ";
			}

			// order the results
			execSql+="ORDER BY name ASC ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			// This fills the jour_id placeholder, so SSFormatters.dayOfWeek() has to follow the
			// stored Monday = 0 scheme.
			args.add(String.valueOf(SSFormatters.dayOfWeek()));
			if (words.length()>0){
				String[] wordArray = words.split(Pattern.quote(" "));
				for(int i = 0; i < wordArray.length; i++){
					args.add(wordArray[i]);
					args.add(wordArray[i]);
				}
			}

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the list of shops
			while (cursor.moveToNext()) {

				// get the shop
				SSShop shop=new SSShop();
				shop.setIdShop(cursor.getInt(0));
				shop.setNom(cursor.getString(1));
				shop.setAdresse(cursor.getString(2));
				shop.setVille(cursor.getString(3));
				shop.setPostcode(cursor.getString(4));
				shop.setTelephone(cursor.getString(5));
				shop.setLatitude(cursor.getDouble(6));
				shop.setLongitude(cursor.getDouble(7));
				shop.setType(cursor.getInt(8));
				shop.getHoraire().setTimeOpeningAm(cursor.getInt(9));
				shop.getHoraire().setTimeClosingAm(cursor.getInt(10));
				shop.getHoraire().setClosedAm(cursor.getInt(11)==1);
				shop.getHoraire().setTimeOpeningPm(cursor.getInt(12));
				shop.getHoraire().setTimeClosingPm(cursor.getInt(13));
				shop.getHoraire().setClosedPm(cursor.getInt(14)==1);

				// initialize the distance to the user
				if (userLocation!=null){
					shop.initDistance(userLocation);
				}

				// add the shop to the list
				shops.add(shop);
			}

			// sort the results
			if (userLocation!=null){
				// Shops are put in distance order only when a location was given; otherwise the
				// name order from the query stays.
				Collections.sort(shops, new SSShop.SSShopDistanceComparator());

			}

            // close the cursor
            if (cursor!=null){
                cursor.close();
            }

			// close the database
			queriesLibrary.close();

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error shops : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error shops : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return shops;
	}
	/**
	 * This is the same search without the web and VAE filter.
	 */
	public static List<SSShop> shops(Context context, Location userLocation, String words){
		return shops(context, userLocation, words, false);
	}

	/**
	 * Obtain the detail of a shop.
	 * @param context : the application context
	 * @param idShop : the id of the shop
	 * @return the detail of the shop, null if not find
	 */
	public static SSShop shop(Context context, int idShop){

		// initialize the returned object
		SSShop shop=null;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the shop
			String execSql = "SELECT COALESCE(id_shop, 0), ";
			execSql+="COALESCE(name, ''), ";
			execSql+="COALESCE(adresse, ''), ";
			execSql+="COALESCE(ville, ''), ";
			execSql+="COALESCE(postcode, ''), ";
			execSql+="COALESCE(telephone, ''), ";
			execSql+="COALESCE(latitude, 0.0), ";
			execSql+="COALESCE(longitude, 0.0), ";
			execSql+="COALESCE(type, 0), ";
			// This query also selects is_comein at index 9, so every hours column sits one index
			// later than in the list queries.
			execSql+="COALESCE(is_comein, 0), ";
			execSql+="COALESCE(time_opening_am, 0), ";
			execSql+="COALESCE(time_closing_am, 0), ";
			execSql+="COALESCE(is_closed_am, 1), ";
			execSql+="COALESCE(time_opening_pm, 0), ";
			execSql+="COALESCE(time_closing_pm, 0), ";
			execSql+="COALESCE(is_closed_pm, 1) ";
			execSql+="FROM shops ";
			execSql+="LEFT JOIN shops_horaires ";
			execSql+="ON (id_shop = shop_id AND jour_id = ?) ";
			execSql+="WHERE id_shop = ? ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(SSFormatters.dayOfWeek()));
			args.add(String.valueOf(idShop));

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the shop
			try {
				// If several rows match, the last one is returned; with none the result stays
				// null.
				while (cursor.moveToNext()) {

					// get the shop
					shop = new SSShop();
					shop.setIdShop(cursor.getInt(0));
					shop.setNom(cursor.getString(1));
					shop.setAdresse(cursor.getString(2));
					shop.setVille(cursor.getString(3));
					shop.setPostcode(cursor.getString(4));
					shop.setTelephone(cursor.getString(5));
					shop.setLatitude(cursor.getDouble(6));
					shop.setLongitude(cursor.getDouble(7));
					shop.setType(cursor.getInt(8));
					shop.setComein(cursor.getInt(9) == 1);
					shop.getHoraire().setTimeOpeningAm(cursor.getInt(10));
					shop.getHoraire().setTimeClosingAm(cursor.getInt(11));
					shop.getHoraire().setClosedAm(cursor.getInt(12) == 1);
					shop.getHoraire().setTimeOpeningPm(cursor.getInt(13));
					shop.getHoraire().setTimeClosingPm(cursor.getInt(14));
					shop.getHoraire().setClosedPm(cursor.getInt(15) == 1);
				}
			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error shop : " +ex.getMessage());
			}

			// close the cursor
			if (cursor!=null){
				cursor.close();
			}

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error shop : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error shop : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return shop;
	}

	/**
	 * Count the number of shops by type.
	 * @param context : the application context
	 * @return dictionary of Id type with number of shops for each type key is type and value is number of shop
	 */
	public static HashMap<Integer, Integer> countByType(Context context) {
		HashMap<Integer, Integer> shopTypes = new HashMap<>();
		// Types 0, 1 and 2 are preset to 0 so they are present even with no shops. Any other type
		// found in the table is added with its count.
		shopTypes.put(0, 0);
		shopTypes.put(1, 0);
		shopTypes.put(2, 0);
		Cursor cursor;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		SSQueriesLibrary.lockBase();

		// prepare the database
		queriesLibrary = new SSQueriesLibrary(context);
		SQLiteDatabase db = queriesLibrary.getWritableDatabase();

		String query = "SELECT type, COUNT(*) FROM shops ";
		query += "GROUP BY type ";
		query += "ORDER BY type ASC ";

		// get the number of shops
		cursor = db.rawQuery(query, null);
		while (cursor.moveToNext()) {
			shopTypes.put(cursor.getInt(0), cursor.getInt(1));
		}

		// close the database
		try {
			queriesLibrary.close();
			if (cursor!=null){
				cursor.close();
			}
		} catch (Exception ex) {
			SSUtils.log("SSShopDao", "Error while counting  countByType: " + ex.getMessage());
		}

		SSQueriesLibrary.baseIsLocked=false;
		return shopTypes;
	}


	/**
	 * Obtain the schedule of a shop.
	 * @param context : the application context
	 * @param idShop : the id of the shop
	 * @return the schedule of the shop, empty if not found
	 */
	public static List<SSHoraire> horaires(Context context, int idShop){

		// initialize the returned object
		List<SSHoraire> horaires=new ArrayList<SSHoraire>();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the schedule
			String execSql = "SELECT COALESCE(time_opening_am, 0), ";
			execSql+="COALESCE(time_closing_am, 0), ";
			execSql+="COALESCE(is_closed_am, 1), ";
			execSql+="COALESCE(time_opening_pm, 0), ";
			execSql+="COALESCE(time_closing_pm, 0), ";
			execSql+="COALESCE(is_closed_pm, 1) ";
			execSql+="FROM shops_horaires ";
			execSql+="WHERE shop_id = ? ";
			// The list is ordered by jour_id, so index i is day i (Monday = 0) only when all seven
			// days were stored. A missing day shifts the later ones.
			execSql+="ORDER BY jour_id ASC ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(idShop));

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the schedule
			try {
				while (cursor.moveToNext()) {

					// get the schedule
					SSHoraire horaire = new SSHoraire();
					horaire.setTimeOpeningAm(cursor.getInt(0));
					horaire.setTimeClosingAm(cursor.getInt(1));
					horaire.setClosedAm(cursor.getInt(2) == 1);
					horaire.setTimeOpeningPm(cursor.getInt(3));
					horaire.setTimeClosingPm(cursor.getInt(4));
					horaire.setClosedPm(cursor.getInt(5) == 1);
					horaires.add(horaire);
				}
			}
			catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error shops : " + ex.getMessage());
			}

            // close the cursor
            if (cursor!=null){
                cursor.close();
            }

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error shops : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error shops : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return horaires;
	}

	/**
	 * Obtain the available slot of a shop, for the "vae" service or not.
	 * @param context : the application context
	 * @param idShop : the id of the shop
	 * @param dayId : the id of the day
	 * @param service : true for the "vae" service
	 * @param now : true for the slots of an immediate order
	 * @return the available slot of the shop, null if not find
	 */
	public static SSHoraire creneaux(Context context, int idShop, int dayId, boolean service, boolean now) {
		// initialize the returned object
		SSHoraire horaire=null;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the slots
			String execSql = "SELECT COALESCE(time_deb_am, 0), ";
			execSql+="COALESCE(time_end_am, 0), ";
			execSql+="COALESCE(is_closed_am, 1), ";
			execSql+="COALESCE(time_deb_pm, 0), ";
			execSql+="COALESCE(time_end_pm, 0), ";
			execSql+="COALESCE(is_closed_pm, 1) ";
			execSql+="FROM shops_creneaux ";
			execSql+="WHERE shop_id = ? ";
			execSql+="AND jour_id = ? ";
			execSql+="AND vae = ? ";
			execSql+= "AND now = ? ";
			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(idShop));
			args.add(String.valueOf(dayId));
			args.add(service ? "1" : "0");
			args.add(now ? "1" : "0");

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the schedule
			try {
				// The last matching row is returned, or null when no slot matches the shop, day,
				// service and mode.
				while (cursor.moveToNext()) {

					// get the schedule
					horaire = new SSHoraire();
					horaire.setTimeOpeningAm(cursor.getInt(0));
					horaire.setTimeClosingAm(cursor.getInt(1));
					horaire.setClosedAm(cursor.getInt(2) == 1);
					horaire.setTimeOpeningPm(cursor.getInt(3));
					horaire.setTimeClosingPm(cursor.getInt(4));
					horaire.setClosedPm(cursor.getInt(5) == 1);
				}
			}
			catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error creneaux : " + ex.getMessage());
			}

			// close the cursor
			if (cursor!=null){
				cursor.close();
			}

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error creneaux : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error creneaux : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return horaire;
	}

	/**
	 * Obtain the prestations of a shop.
	 * @param context : the application context
	 * @param idShop : the id of the shop
	 * @return the prestations of the shop, empty if not find
	 */
	public static List<SSPrestation> prestations(Context context, int idShop){

		// initialize the returned object
		List<SSPrestation> prestations=new ArrayList<SSPrestation>();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the prestations
			String execSql = "SELECT COALESCE(p.id_prestation, 0), ";
			execSql+="COALESCE(p.nom, ''), ";
			execSql+="COALESCE(s.primaire, ''), ";
			execSql+="COALESCE(f1.unicode, ''), ";
			execSql+="COALESCE(f2.unicode, '') ";
			execSql+="FROM prestations p, ";
			execSql+="shops_prestations s, ";
			execSql+="fonticons f1, ";
			execSql+="fonticons f2 ";
			// These are inner joins, so a prestation whose primary or secondary icon id has no
			// fonticons row is left out.
			execSql+="WHERE p.id_prestation = s.prestation_id ";
			execSql+="AND p.primaire = f1.id_fonticon ";
			execSql+="AND p.secondaire = f2.id_fonticon ";
			execSql+="AND s.shop_id = ? ";
			execSql+="ORDER BY s.primaire DESC, ";
			execSql+="position ASC ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(idShop));

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the prestations
			try{
				while (cursor.moveToNext()) {

					// create the prestation
					SSPrestation prestation=new SSPrestation();
					prestation.setIdPrestation(cursor.getInt(0));
					prestation.setNom(cursor.getString(1));
					// The icon follows this shop's primaire flag: the primary icon's unicode for a
					// primary prestation, the secondary icon's otherwise.
					prestation.setPrimaire(cursor.getInt(2)==1);
					if (prestation.isPrimaire())
						prestation.setIcone((cursor.getString(3)));
					else
						prestation.setIcone((cursor.getString(4)));

					// add the prestation to the list
					prestations.add(prestation);
				}
			}
			catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error prestations : " + ex.getMessage());
			}

            // close the cursor
            if (cursor!=null){
                cursor.close();
            }

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error prestations : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error prestations : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return prestations;
	}

	/**
	 * Obtain the delimited area served by a shop.
	 * @param context : the application context
	 * @param idShop : the id of the shop
	 * @return the list of polygons, empty if not find
	 */
	public static List<List<LatLng>> polygons(Context context, int idShop){

		// initialize the returned object
		List<List<LatLng>> polygons=new ArrayList<>();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the polygons
			String execSql = "SELECT COALESCE(pp.polygon, '') ";
			execSql+="FROM postcodes_polygons pp, ";
			execSql+="shops_postcodes sp ";
			execSql+="WHERE pp.postcode_id = sp.postcode_id ";
			execSql+="AND sp.shop_id = ? ";
			// UNION drops duplicate encoded polygons, such as the same shape reached through both
			// a postcode and a district. The shop id fills both placeholders.
			execSql+="UNION ";
			execSql+="SELECT COALESCE(dp.polygon, '') ";
			execSql+="FROM districts_polygons dp, ";
			execSql+="shops_districts sd ";
			execSql+="WHERE dp.district_id = sd.district_id ";
			execSql+="AND sd.shop_id = ? ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(idShop));
			args.add(String.valueOf(idShop));

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get and decode the polygons
			try{
				while (cursor.moveToNext()) {

					// get the points composing the polygon
					String points=cursor.getString(0);

					// decode it
					List<LatLng> polygon=PolyUtil.decode(points);

					// add the polygon to the list
					polygons.add(polygon);
				}
			}
			catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error polygons : " + ex.getMessage());
			}

            // close the cursor
            if (cursor!=null){
                cursor.close();
            }

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error polygons : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor!=null){
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error polygons : " + ex2.getMessage());
			}
		} finally{
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return polygons;
	}

	/**
	 * Obtain the detail of a postcode.
	 * @param context : the application context
	 * @param postcode : the postcode
	 * @return a JSON object with the id of the postcode, null if not found
	 */
	public static JSONObject postcode(Context context, String postcode){

		// initialize the returned object
		JSONObject result=null;

		// get the possible prefix
		String module = SSSetupDAO.configuration(context, "_MOD_POSTCODE_");
		String regex = SSSetupDAO.configuration(context, "_MOD_POSTCODE_REGEX_");
		// With "with_suffix", the configured pattern loses its first character and its last two,
		// so "/^([0-9]{5})/i" becomes "^([0-9]{5})". Group 1 of the first match replaces the
		// postcode, and no match leaves the input unchanged.
		if (module.contentEquals("with_suffix") && regex.length() > 0){
			// strip the delimiters around the pattern
			regex = regex.substring(1, regex.length() - 2);

			String lookingFor = postcode;
			Matcher matcher = Pattern.compile(regex).matcher(lookingFor);
			if (matcher.find()) {
				postcode = matcher.group(1);
			}
		}

		SSQueriesLibrary.lockBase();

		// prepare the database
		SSQueriesLibrary queriesLibrary = new SSQueriesLibrary(context);
		SQLiteDatabase db = queriesLibrary.getWritableDatabase();

		// get the id_postcode
		String execSql="SELECT COALESCE(id_postcode, 0) FROM postcodes WHERE postcode = ? ";
		// Postcodes that have districts are excluded, so for them this returns null. Their
		// districts are read through districts().
		execSql += "AND id_postcode NOT IN ( ";
		execSql += " SELECT postcode_id ";
		execSql += " FROM districts ";
		execSql += ") ";

		// create the arguments
		List<String> args = new ArrayList<String>();
		args.add(postcode);

		// execute the query
		Cursor cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

		// get the result
		if (cursor.moveToNext()) {

			// get the information
			result=new JSONObject();
			try {
				result.put("id_postcode", cursor.getInt(0));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}

		// close the database
		try {
			queriesLibrary.close();
			if (cursor!=null){
				cursor.close();
			}
		} catch (Exception ex) {
			SSUtils.log("SSShopDao", "Error while postcode: " + ex.getMessage());
			// A close failure also discards the result, so the caller sees null just as for an
			// unknown postcode.
			result = null;
		}

		SSQueriesLibrary.baseIsLocked=false;

		// return the result
		return result;
	}

	/**
	 * Obtain the detail of the postcodes.
	 * @param context : the application context
	 * @return the list of postcodes
	 */
	public static JSONArray postcodes(Context context){

		// initialize the returned object
		JSONArray result = new JSONArray();

		SSQueriesLibrary.lockBase();

		// prepare the database
		SSQueriesLibrary queriesLibrary = new SSQueriesLibrary(context);
		SQLiteDatabase db = queriesLibrary.getWritableDatabase();

		// get the postcodes
		String execSql="SELECT COALESCE(id_postcode, 0), COALESCE(postcode, ''), COALESCE(ville, '') FROM postcodes ";
		// The list is ordered by city, and each entry carries id_postcode, postcode and ville.
		execSql += "ORDER BY ville ";

		// execute the query
		Cursor cursor = db.rawQuery(execSql, null);

		// get the result
		while (cursor.moveToNext()) {

			// get the information
			try {
				JSONObject postcode = new JSONObject();
				postcode.put("id_postcode", cursor.getInt(0));
				postcode.put("postcode", cursor.getString(1));
				postcode.put("ville", cursor.getString(2));
				result.put(postcode);
			} catch (JSONException e){
				e.printStackTrace();
			}
		}

		// close the database
		try {
			queriesLibrary.close();
			if (cursor!=null){
				cursor.close();
			}
		} catch (Exception ex) {
			SSUtils.log("SSShopDao", "Error while postcodes : " + ex.getMessage());
		}

		SSQueriesLibrary.baseIsLocked=false;

		// return the result
		return result;
	}

	/**
	 * Obtain the disctricts of a postcode.
	 * @param context : the application context
	 * @param postcode : the postcode
	 * @return the list of districts
	 */
	public static JSONArray districts(Context context, String postcode){

		// initialize the returned object
		JSONArray json=new JSONArray();

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the districts
			String execSql="SELECT COALESCE(id_postcode, 0), ";
			execSql+="COALESCE(id_district, 0), ";
			execSql+="COALESCE(name, ''), ";
			execSql+="COALESCE(ville, '') ";
			execSql+="FROM postcodes, ";
			execSql+="districts ";
			execSql+="WHERE postcode = ? ";
			execSql+="AND id_postcode = postcode_id ";
			execSql+="ORDER BY name ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			args.add(postcode);

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the result
			while (cursor.moveToNext()) {

				// get the information
				JSONObject district=new JSONObject();
				SSJSONUtils.setValue(district, "id_postcode", cursor.getInt(0));
				SSJSONUtils.setValue(district, "id_district", cursor.getInt(1));
				SSJSONUtils.setValue(district, "nom", cursor.getString(2));
				SSJSONUtils.setValue(district, "ville", cursor.getString(3));
				json.put(district);
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error districts : " + ex.getMessage());
		} finally {
			try {

				// close the cursor
				if (cursor!=null){
					cursor.close();
				}

				// close the database
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}

			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error districts : " + ex.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return json;
	}

	/**
	 * Obtain a place from the base.
	 * @param context : the application context
	 * @return the place, {@code null} if not found
	 */
	public static JSONObject place(Context context, String place_id, Location location){

		// initialize the returned object
		JSONObject place=null;

		// synchronize data access
		SSQueriesLibrary queriesLibrary=null;
		Cursor cursor=null;
		SSQueriesLibrary.lockBase();

		try{
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the places
			String execSql = "SELECT COALESCE(place_id, ''), ";
			execSql+="COALESCE(formatted_address, ''), ";
			execSql+="COALESCE(lat, 0.0), ";
			execSql+="COALESCE(lng, 0.0), ";
			execSql+="COALESCE(street_number, ''), ";
			execSql+="COALESCE(route, ''), ";
			execSql+="COALESCE(postal_code, ''), ";
			execSql+="COALESCE(locality, '') ";
			execSql+="FROM places ";
			List<String> args = new ArrayList<String>();
			// place_id takes precedence over location. With neither, no WHERE is added and the
			// last row of the whole table is returned.
			if (place_id != null) {
				execSql += "WHERE place_id = ? ";
				args.add(place_id);
			} else if (location != null) {
				// A match needs both coordinates within 0.00001 degrees of the stored values,
				// about 1.1 m of latitude.
				execSql += "WHERE ABS(lat - ?) < 0.00001 ";
				execSql += "AND ABS(lng - ?) < 0.00001 ";
				args.add(String.valueOf(location.getLatitude()));
				args.add(String.valueOf(location.getLongitude()));
			}

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the results
			while (cursor.moveToNext()) {

				// get the place
				place=new JSONObject();
				// Several values are written under more than one key. For example, the address
				// text goes under formatted_address, formated_address and description, and the
				// street number under street_number and number.
				SSJSONUtils.setValue(place, "place_id", cursor.getString(0));
				SSJSONUtils.setValue(place, "formatted_address", cursor.getString(1));
				SSJSONUtils.setValue(place, "formated_address", cursor.getString(1));
				SSJSONUtils.setValue(place, "description", cursor.getString(1));
				SSJSONUtils.setValue(place, "lat", cursor.getDouble(2));
				SSJSONUtils.setValue(place, "lng", cursor.getDouble(3));
				SSJSONUtils.setValue(place, "street_number", cursor.getString(4));
				SSJSONUtils.setValue(place, "number", cursor.getString(4));
				SSJSONUtils.setValue(place, "route", cursor.getString(5));
				SSJSONUtils.setValue(place, "street", cursor.getString(5));
				SSJSONUtils.setValue(place, "postal_code", cursor.getString(6));
				SSJSONUtils.setValue(place, "postcode", cursor.getString(6));
				SSJSONUtils.setValue(place, "locality", cursor.getString(7));
				SSJSONUtils.setValue(place, "city", cursor.getString(7));

			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error get place : " + ex.getMessage());
		} finally {
			try {

				// close the cursor
				if (cursor!=null){
					cursor.close();
				}

				// close the database
				if (queriesLibrary != null) {
					queriesLibrary.close();
				}

			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error get place : " + ex.getMessage());
			}
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return place;
	}

	/**
	 * Obtain the message to display according to the timetable and the service sale anf vae or not.
	 * @param context : the application context
	 * @param locations : location of message statring by order of priority
	 * @param dayID : the day
	 * @param time : the time
	 * @param date : the date
	 * @param service : sale anf vae or not service
	 * @return the message if exist,  {@code null} if not found
	 */
	public static SSMessage message(Context context, List<String> locations, int dayID, int time, Date date, boolean service) {

		// initialize the returned object
		SSMessage message = null;

		// synchronize data access
		SSQueriesLibrary queriesLibrary = null;
		Cursor cursor = null;
		SSQueriesLibrary.lockBase();

		try {
			// get the database
			queriesLibrary = new SSQueriesLibrary(context);
			SQLiteDatabase db = queriesLibrary.getWritableDatabase();

			// get the messages
			String execSql = "SELECT COALESCE(id_message, 0), ";
			execSql += "COALESCE(time_mode, ''), ";
			execSql += "COALESCE(schedule, ''), ";
			execSql += "COALESCE(title, ''), ";
			execSql += "COALESCE(message, ''), ";
			execSql += "COALESCE(lien, ''), ";
			execSql += "COALESCE(location, '') ";
			execSql += "FROM messages ";
			execSql += "WHERE location IN (";
			// The comma is skipped for every entry equal to the first location, so the list must
			// not repeat its first value.
			for (String sLocation : locations) {
				if (!sLocation.contentEquals(locations.get(0))) {
					execSql += ", ";
				}
				execSql += "?";
			}
			execSql += ") ";
			execSql += "AND (no_restriction = 1 ";
			if (service) {
				execSql += "OR active_vae = 1) ";
			} else {
				execSql += "OR active_vad = 1) ";
			}
			execSql += "AND ( ";
			// These literals must equal SSMessage.SSMessageTimeModePeriodique and
			// SSMessageTimeModePonct. saveMessages stores those values and the loop below compares
			// with them.
			execSql += " time_mode = 'periodique' ";
			execSql += " OR ( ";
			execSql += "     time_mode = 'ponct' ";
			// active_from and active_to hold epoch milliseconds written by saveMessages. A
			// punctual message is kept when date lies between them, both ends included.
			execSql += "     AND active_from <= ? ";
			execSql += "     AND active_to >= ? ";
			execSql += "     ) ";
			execSql += " ) ";
			execSql += "ORDER BY ";
			// There is one "location = ? DESC" term per location. Rows for the first location sort
			// first, then the second, and so on. Within a location, lower priority numbers come
			// first. The loop keeps the first row that passes its checks.
			for (String sLocation : locations) {
				execSql += "location = ? DESC, ";
			}
			execSql += "priority ASC ";

			// create the arguments
			List<String> args = new ArrayList<String>();
			// The arguments follow the placeholder order: the locations for IN, then the date
			// twice, then the locations again for ORDER BY.
			args.addAll(locations);
			args.add(String.valueOf(date.getTime()));
			args.add(String.valueOf(date.getTime()));
			args.addAll(locations);

			// execute the query
			cursor = db.rawQuery(execSql, args.toArray(new String[args.size()]));

			// get the message
			try {
				while (cursor.moveToNext()) {

					// double check periodic plannings, punctual ones are already filtered by the query
					String timeMode = cursor.getString(1);
					if (timeMode.contentEquals(SSMessage.SSMessageTimeModePeriodique)) {
						String schedule = cursor.getString(2);
						JSONObject json = new JSONObject(schedule);
						// Schedules use their own day keys: (dayID + 8) % 7 maps dayID 0 to key
						// "1" and dayID 6 to key "0". A day without an entry skips the message.
						JSONObject slot = SSJSONUtils.getJSONObject(json, String.valueOf((dayID + 8) % 7));

						if (slot == null)
							continue;

						int theoricStart = 0;
						int theoricEnd = 0;
						String start;
						String end;
						// if morning
						if (time < 1600) {
							start = SSJSONUtils.getStringValue(slot, "time_deb_am");
							end = SSJSONUtils.getStringValue(slot, "time_end_am");
							try {
								theoricStart = Integer.parseInt(start.replace(":", ""));
								theoricEnd = Integer.parseInt(end.replace(":", ""));
							} catch (Exception ex) {
								theoricStart = 0;
							}
							boolean isAllAm = SSJSONUtils.getBooleanValue(slot, "all_am");
							if (!isAllAm && (theoricStart > time || theoricEnd < time)) {
								continue;
							}
						}
						// else afternoon
						else {
							start = SSJSONUtils.getStringValue(slot, "time_deb_pm");
							end = SSJSONUtils.getStringValue(slot, "time_end_pm");
							try {
								theoricStart = Integer.parseInt(start.replace(":", ""));
								theoricEnd = Integer.parseInt(end.replace(":", ""));
							} catch (Exception ex) {
								theoricStart = 0;
							}
							// The afternoon window follows the same rules, with all_pm accepting
							// any afternoon time.
							boolean isAllPm = SSJSONUtils.getBooleanValue(slot, "all_pm");
							if (!isAllPm && (theoricStart > time || theoricEnd < time)) {
								continue;
							}
						}

					} else if (!timeMode.contentEquals(SSMessage.SSMessageTimeModePonct)) {
						continue;
					}

					// Display new message
					message = new SSMessage();
					message.setIdMessage(cursor.getInt(0));
					message.setTitre(cursor.getString(3));
					message.setMessage(cursor.getString(4));
					message.setLien(cursor.getString(5));
					message.setLocation(cursor.getString(6));
					// the location is the same so get the first message
					// who is the most priority
					break;
				}
			} catch (Exception ex) {
				SSUtils.log("SSShopDAO", "Error message : " + ex.getMessage());
			}

			// close the cursor
			if (cursor != null) {
				cursor.close();
			}

			// close the database
			if (queriesLibrary != null) {
				queriesLibrary.close();
			}

		} catch (Exception ex) {
			SSUtils.log("SSShopDAO", "Error message : " + ex.getMessage());

			try {
				if (queriesLibrary != null) {
					if (cursor != null) {
						cursor.close();
					}
					queriesLibrary.close();
				}
			} catch (Exception ex2) {
				SSUtils.log("SSShopDAO", "Error message : " + ex2.getMessage());
			}
		} finally {
			SSQueriesLibrary.baseIsLocked = false;
		}

		// return the result
		return message;
	}
}
