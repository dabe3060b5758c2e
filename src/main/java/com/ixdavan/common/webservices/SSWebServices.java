package com.ixdavan.common.webservices;

import android.content.Context;

import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>SSWebServices</b><br>
 * The shop's backend WebService.<br>
 * Every service is "base URL + /api/ + name"; the base URL is SSUtils.getSSAppBaseUrl (the URL saved
 * for the chosen country, else the base_url setting). Reads are GET with their parameters in the
 * query, writes are POST with a JSON body. The session rides on the cookies of the CookieManager
 * that BaseActivity installs. Each method returns null on any failure.
 */
public class SSWebServices {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * True once the backend has answered with a signed-in customer; signing out clears it.
	 */
	public static boolean customerConnected = false;

	/************************** HTTP ***************************/

	/**
	 * <b>callHttpGet</b><br>
	 * Calls an URL with GET.<br>
	 * <i>level : public</i><br>
	 *
	 * @param pUrl the full URL
	 * @param pBackend true for the shop's backend (the app's language is sent with the call),
	 *                 false for an outside API, which is called as it is
	 * @return the body of the answer, null on a network error or a status other than 2xx
	 */
	public static String callHttpGet(Context pContext, String pUrl, boolean pBackend) {
		return callHttp(pContext, "GET", pUrl, null, pBackend);
	}

	/**
	 * <b>callHttpPost</b><br>
	 * Calls the backend with POST and a JSON body.<br>
	 * <i>level : private</i><br>
	 */
	private static String callHttpPost(Context pContext, String pUrl, JSONObject pBody) {
		return callHttp(pContext, "POST", pUrl, pBody != null ? pBody.toString() : "{}", true);
	}

	private static String callHttp(Context pContext, String pMethod, String pUrl, String pBody, boolean pBackend) {
		HttpURLConnection vConnection = null;
		try {
			vConnection = (HttpURLConnection) new URL(pUrl).openConnection();
			vConnection.setRequestMethod(pMethod);
			vConnection.setConnectTimeout(CONNECT_TIMEOUT);
			vConnection.setReadTimeout(READ_TIMEOUT);
			vConnection.setRequestProperty("Accept", "application/json, text/plain, */*");
			if (pBackend) {
				vConnection.setRequestProperty("Accept-Language", SSUtils.getSSAppLanguage(pContext));
			}
			if (pBody != null) {
				vConnection.setDoOutput(true);
				vConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream vOutput = vConnection.getOutputStream();
				vOutput.write(pBody.getBytes(StandardCharsets.UTF_8));
				vOutput.close();
			}
			int vStatus = vConnection.getResponseCode();
			if (vStatus < 200 || vStatus >= 300) {
				SSUtils.log("[SSWebServices]", "Error : HTTP " + vStatus + " for " + pUrl);
				return null;
			}
			InputStream vInput = vConnection.getInputStream();
			ByteArrayOutputStream vBuffer = new ByteArrayOutputStream();
			byte[] vBytes = new byte[8192];
			int vRead;
			while ((vRead = vInput.read(vBytes)) > 0) {
				vBuffer.write(vBytes, 0, vRead);
			}
			vInput.close();
			return new String(vBuffer.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			SSUtils.log("[SSWebServices]", "Error : " + e.getMessage() + " for " + pUrl);
			return null;
		} finally {
			if (vConnection != null) {
				vConnection.disconnect();
			}
		}
	}

	/**
	 * The URL of a backend service, with its query parameters given as name, value pairs.
	 */
	private static String url(Context pContext, String pService, String... pParams) throws Exception {
		String vBase = SSUtils.getSSAppBaseUrl(pContext);
		if (vBase.endsWith("/")) {
			vBase = vBase.substring(0, vBase.length() - 1);
		}
		StringBuilder vUrl = new StringBuilder(vBase).append("/api/").append(pService);
		for (int i = 0; i + 1 < pParams.length; i += 2) {
			vUrl.append(i == 0 ? "?" : "&").append(pParams[i]).append("=").append(URLEncoder.encode(pParams[i + 1] != null ? pParams[i + 1] : "", "utf-8"));
		}
		return vUrl.toString();
	}

	private static JSONObject getObject(Context pContext, String pService, String... pParams) {
		try {
			String vResponse = callHttpGet(pContext, url(pContext, pService, pParams), true);
			return vResponse != null && vResponse.length() > 0 ? new JSONObject(vResponse) : null;
		} catch (Exception e) {
			SSUtils.log("[" + pService + "]", "Error : " + e.getMessage());
			return null;
		}
	}

	private static JSONArray getArray(Context pContext, String pService) {
		try {
			String vResponse = callHttpGet(pContext, url(pContext, pService), true);
			return vResponse != null && vResponse.length() > 0 ? new JSONArray(vResponse) : null;
		} catch (Exception e) {
			SSUtils.log("[" + pService + "]", "Error : " + e.getMessage());
			return null;
		}
	}

	private static JSONObject post(Context pContext, String pService, JSONObject pBody) {
		try {
			String vResponse = callHttpPost(pContext, url(pContext, pService), pBody);
			return vResponse != null && vResponse.length() > 0 ? new JSONObject(vResponse) : null;
		} catch (Exception e) {
			SSUtils.log("[" + pService + "]", "Error : " + e.getMessage());
			return null;
		}
	}

	/************************** SETUP ***************************/

	/** The version of the backend's data: {version}. */
	public static JSONObject sync(Context pContext) {
		return getObject(pContext, "sync");
	}

	/** The backend's data (configuration, country, currency, store, product, category, news, banner...). */
	public static JSONObject setup(Context pContext) {
		return getObject(pContext, "setup");
	}

	/** The shops' messages. */
	public static JSONArray messages(Context pContext) {
		return getArray(pContext, "messages");
	}

	/** The strings of a language, as a strings.xml document. */
	public static String localization(Context pContext, String pLangue) {
		try {
			return callHttpGet(pContext, url(pContext, "localization", "lang", pLangue), true);
		} catch (Exception e) {
			SSUtils.log("[localization]", "Error : " + e.getMessage());
			return null;
		}
	}

	/** The customer service's categories, sections, articles, forms and fields. */
	public static JSONObject zendesk(Context pContext) {
		return getObject(pContext, "zendesk");
	}

	/************************** CUSTOMER ***************************/

	/** The customer of the session; id_customer is empty for a guest. */
	public static JSONObject customer(Context pContext) {
		JSONObject vCustomer = getObject(pContext, "customer");
		if (vCustomer != null) {
			String vIdCustomer = SSJSONUtils.getStringValue(vCustomer, "id_customer");
			customerConnected = SSGeolocation.isCustomerId(vIdCustomer);
		}
		return vCustomer;
	}

	/** Signs in with an email and a password: {connectionStatus, message, error}. */
	public static JSONObject signin(Context pContext, String pEmail, String pPassword, String pCaptcha) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "email", pEmail);
		SSJSONUtils.setValue(vBody, "password", pPassword);
		SSJSONUtils.setValue(vBody, "captcha", pCaptcha != null ? pCaptcha : "");
		return signed(post(pContext, "signin", vBody));
	}

	/** Signs in with a Facebook access token. */
	public static JSONObject signinFacebook(Context pContext, String pToken, String pCaptcha) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "token", pToken);
		SSJSONUtils.setValue(vBody, "captcha", pCaptcha != null ? pCaptcha : "");
		return signed(post(pContext, "signinFacebook", vBody));
	}

	/** Signs in with a Google id token. */
	public static JSONObject signinGoogle(Context pContext, String pIdToken, String pCaptcha) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "token", pIdToken);
		SSJSONUtils.setValue(vBody, "captcha", pCaptcha != null ? pCaptcha : "");
		return signed(post(pContext, "signinGoogle", vBody));
	}

	private static JSONObject signed(JSONObject pResult) {
		if (pResult != null && SSJSONUtils.getBooleanValue(pResult, "connectionStatus")) {
			customerConnected = true;
		}
		return pResult;
	}

	/** Signs out: {status:"success"}. */
	public static JSONObject signout(Context pContext) {
		return post(pContext, "signout", new JSONObject());
	}

	/** Asks for a password reset mail: {message} or {error}. */
	public static JSONObject resetPassword(Context pContext, String pEmail) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "email", pEmail);
		return post(pContext, "resetPassword", vBody);
	}

	/** Creates or updates the profile of the session's customer: {id_customer}. */
	public static JSONObject current(Context pContext, JSONObject pCustomer) {
		return post(pContext, "current", pCustomer);
	}

	/************************** CART ***************************/

	/** The cart of the session. */
	public static JSONObject cart(Context pContext) {
		return getObject(pContext, "cart");
	}

	/** Adds {id_product, quantity[, sidedish]} to the cart; returns the cart. */
	public static JSONObject cartAdd(Context pContext, JSONObject pProduit) {
		return post(pContext, "cartAdd", pProduit);
	}

	/** Sets the quantity of a cart line (0 removes it); returns the cart. */
	public static JSONObject cartDelete(Context pContext, JSONObject pProduit) {
		return post(pContext, "cartDelete", pProduit);
	}

	/** Applies a voucher code; returns the cart, with error when the code is refused. */
	public static JSONObject discount(Context pContext, String pVoucher) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "voucher", pVoucher);
		return post(pContext, "discount", vBody);
	}

	/** Removes a voucher from the cart; returns the cart, with error on failure. */
	public static JSONObject discountRemove(Context pContext, int pIdDiscount) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "id_cart_discount", String.valueOf(pIdDiscount));
		return post(pContext, "discountRemove", vBody);
	}

	/** The products out of stock in a shop: {products:[ids]}. */
	public static JSONObject stockoutproduct(Context pContext, String pIdStore) {
		return getObject(pContext, "stockoutproduct", "id_store", pIdStore);
	}

	/************************** ORDERS ***************************/

	/** The customer's orders, in progress and past. */
	public static JSONArray orders(Context pContext) {
		return getArray(pContext, "orders");
	}

	/**
	 * Copies an order's lines into the cart. With pPartial, an order some of whose products are gone
	 * is only reported (is_partial); returns the cart with is_empty and is_partial.
	 */
	public static JSONObject reorder(Context pContext, String pIdCart, boolean pPartial) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "id_cart", pIdCart);
		SSJSONUtils.setValue(vBody, "partial", pPartial ? "1" : "0");
		return post(pContext, "reorder", vBody);
	}

	/************************** ADDRESSES ***************************/

	/** The customer's addresses. */
	public static JSONArray address(Context pContext) {
		return getArray(pContext, "address");
	}

	/** Creates an address; returns it with its id_address. */
	public static JSONObject addressCreate(Context pContext, JSONObject pAdresse) {
		return post(pContext, "addressCreate", pAdresse);
	}

	/** Updates an address; returns it. */
	public static JSONObject addressUpdate(Context pContext, String pIdAddress, JSONObject pAdresse) {
		JSONObject vBody = pAdresse != null ? pAdresse : new JSONObject();
		SSJSONUtils.setValue(vBody, "id_address", pIdAddress);
		return post(pContext, "addressUpdate", vBody);
	}

	/** Deletes an address: {deleted:1}. */
	public static JSONObject addressDelete(Context pContext, String pIdAddress) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "id_address", pIdAddress);
		return post(pContext, "addressDelete", vBody);
	}

	/** Asks to be told when a postcode is delivered. */
	public static void subscribePostcode(Context pContext, String pEmail, String pPostcode) {
		JSONObject vBody = new JSONObject();
		SSJSONUtils.setValue(vBody, "email", pEmail);
		SSJSONUtils.setValue(vBody, "postcode", pPostcode);
		post(pContext, "subscribePostcode", vBody);
	}

	/** The coordinates of a place: {lat, lng}. */
	public static JSONObject place(Context pContext, String pPlaceId, String pDescription) {
		return getObject(pContext, "place", "place_id", pPlaceId, "description", pDescription);
	}

	/************************** DELIVERY ***************************/

	/** The address's fields that delivery options are computed from. */
	private static final String[] DELIVERY_FIELDS = {"now", "order_date", "order_time", "vae", "id_store", "id_address_delivery",
			"postcode", "lat", "lng", "latitude", "longitude", "ignore_geo_validation", "place_id", "description"};

	/** Sets the session's cart to the shop and slot that serve an address. */
	public static JSONObject deliveryoptions(Context pContext, JSONObject pAdresse) {
		return deliveryoptions(pContext, pAdresse, false);
	}

	/**
	 * The shop whose zone holds the address (or the pick-up shop), open now or at the next slot:
	 * {error, id_store, id_postcode, id_district, now, order_date, order_time, vae}.
	 *
	 * @param pCheck true to only ask, leaving the session's cart as it is
	 */
	public static JSONObject deliveryoptions(Context pContext, JSONObject pAdresse, boolean pCheck) {
		JSONObject vBody = new JSONObject();
		for (String vField : DELIVERY_FIELDS) {
			if (pAdresse != null && pAdresse.has(vField)) {
				SSJSONUtils.setValue(vBody, vField, SSJSONUtils.getStringValue(pAdresse, vField));
			}
		}
		if (pCheck) {
			SSJSONUtils.setValue(vBody, "check", "1");
		}
		return post(pContext, "deliveryoptions", vBody);
	}

	/** A shop's modifiers: {modifiers:{products, payment_modes}}. */
	public static JSONObject store(Context pContext, String pIdStore) {
		return getObject(pContext, "store", "id_store", pIdStore);
	}

	/************************** PAYMENT ***************************/

	/** Asks for the page to open: where a card is entered, or, to pay (id_card, other modes), the mode's payment page: {url}. */
	public static JSONObject cbAdd(Context pContext, JSONObject pParams) {
		return post(pContext, "cbAdd", pParams);
	}

	/** The text of a page, fetched with the session's cookies. */
	public static String html(Context pContext, String pUrl) {
		return callHttpGet(pContext, pUrl, true);
	}

	/** The Edenred payment of the session. */
	public static JSONObject edenred(Context pContext) {
		return getObject(pContext, "edenred");
	}

}
