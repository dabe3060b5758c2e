package com.ixdavan.common.webservices;

import android.content.Context;
import android.location.Location;

import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>SSWebServicesGoogle</b><br>
 * Google WebService.<br>
 * 
 */
public class SSWebServicesGoogle extends SSWebServices {
	
	/**
	 * Every service path already ends with "?...key=", so the key goes straight after it and all
	 * further parameters are appended with "&".
	 */
	private static final String API_URL_GOOGLE = System.getProperty("ss.google_api_url", "https://maps.googleapis.com/maps/api/");
	private static final String SERVICE_AUTOCOMPLETE = "place/autocomplete/json?types=geocode&key=";
	private static final String SERVICE_DETAILS = "place/details/json?key=";
	private static final String SERVICE_GEOCODE = "geocode/json?key=";
	private static final String API_KEY_GOOGLE = "YOUR_GOOGLE_API_KEY";
	
	/**
	 * <b>autocomplete</b><br>
	 * Google Places autocomplete result.<br>
	 * Useful for auto filling input text properties with location informations.<br>
	 * <i>level : public</i><br>
	 * 
	 * @param pInput the string entered by the user
	 * @return the JSON zero, one or several results in an array
	 */
	public static JSONArray autocomplete(Context pContext, String pInput) {
		SSUtils.log("[autocomplete]", "Connecting...");
		JSONArray vResult = null;
		try {
			String vQuery = API_URL_GOOGLE + SERVICE_AUTOCOMPLETE + API_KEY_GOOGLE;
			// The user's input is URL-encoded as UTF-8 so spaces, accents and "&" cannot break the
			// query; country and language come from app settings and are appended as they are.
			vQuery += "&input=" + URLEncoder.encode(pInput, "utf-8");
			vQuery += "&components=country:" + SSUtils.getSSAppCountry(pContext);
			vQuery += "&language=" + SSUtils.getSSAppLanguage(pContext);
			String vResponse = callHttpGet(pContext, vQuery, false);
			if (vResponse != null && vResponse.length() > 0) {
				JSONObject vJSON = new JSONObject(vResponse);
				if (vJSON.has("predictions")) {
					vResult = SSJSONUtils.getJSONArray(vJSON, "predictions");
				} else {
					SSUtils.log("[autocomplete]", "Error : empty response");
				}
			} else {
				SSUtils.log("[autocomplete]", "Error : empty response");
			}
		} catch (Exception e) {
			SSUtils.log("[autocomplete]", "Error : " + e.getMessage());
		}
		// Null on an empty response, a missing "predictions" field or any exception (network or
		// JSON), so callers must handle null rather than an empty array.
		return vResult;
	}
	
	/**
	 * <b>details</b><br>
	 * Google Places autocomplete details.<br>
	 * Adds location details after an autocomplete.<br>
	 * <i>level : public</i><br>
	 * 
	 * @param pInput the place id
	 * @return the JSON result
	 */
	public static JSONObject details(Context pContext, String pInput) {
		SSUtils.log("[details]", "Connecting...");
		JSONObject vResult = null;
		try {
			
			String vQuery = API_URL_GOOGLE + SERVICE_DETAILS + API_KEY_GOOGLE;
			vQuery += "&placeid=" + URLEncoder.encode(pInput, "utf-8");
			vQuery += "&language=" + SSUtils.getSSAppLanguage(pContext);
			String vResponse = callHttpGet(pContext, vQuery, false);
			if (vResponse != null && vResponse.length() > 0) {
				vResult = new JSONObject(vResponse);
			} else {
				SSUtils.log("[details]", "Error : empty response");
			}
		} catch (Exception e) {
			SSUtils.log("[details]", "Error : " + e.getMessage());
		}
		// Null on an empty response or any exception; a non-empty body is returned as parsed,
		// without checking its content.
		return vResult;
	}
	
	/**
	 * <b>geocode</b><br>
	 * Google Geolocator's geocode service.<br>
	 * Gets address informations based on GPS coordinates.<br>
	 * <i>level : public</i><br>
	 * 
	 * @param pLocation the location's coordinates
	 * @return the JSON result
	 */
	public static JSONObject geocode(Context pContext, Location pLocation) {
		JSONObject vResult = null;
		
		// Tries to fetch place informations first in local database
		vResult = SSShopDAO.place(pContext, null, pLocation);
		// A place found in the local database returns at once, so no network call is made.
		if (vResult != null) {
			
			// Found data : exit geocode
			return vResult;
		}
		
		// Calls the web service otherwise
		SSUtils.log("[geocode]", "Connecting...");
		try {
			
			String vQuery = API_URL_GOOGLE + SERVICE_GEOCODE + API_KEY_GOOGLE;
			// Coordinates use Java's default double formatting, e.g. 48.85 and 2.35 give
			// "&latlng=48.85,2.35".
			vQuery += "&latlng=" + String.valueOf(pLocation.getLatitude()) + ",";
			vQuery += String.valueOf(pLocation.getLongitude());
			vQuery += "&language=" + SSUtils.getSSAppLanguage(pContext);
			String vResponse = callHttpGet(pContext, vQuery, false);
			if (vResponse != null && vResponse.length() > 0) {
				// vResult is only set once parsing succeeds, so a parse failure returns null and
				// skips the cache; if saving fails, the parsed result is still returned.
				vResult = new JSONObject(vResponse);
				
				// Caches place informations
				SSShopDAO.savePlace(pContext, vResult);
			} else {
				SSUtils.log("[geocode]", "Error : empty response");
			}
		} catch (Exception e) {
			SSUtils.log("[geocode]", "Error : " + e.getMessage());
		}
		return vResult;
	}
}
