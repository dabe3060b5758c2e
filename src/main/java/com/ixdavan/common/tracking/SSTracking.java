/*
 * Turns app actions into analytics calls: screen views, category-named events, e-commerce steps
 * built from products or cart JSON, and promotion views. Most public methods build a Bundle, using
 * item for per-product Bundles, and send it to Firebase Analytics through logEvent. trackAdjust
 * copies a Bundle's values into an Adjust event, and the two refresh methods set the Firebase user
 * id and properties. The class keeps no state, and the consent flag is read from shared
 * preferences on each call.
 */
package com.ixdavan.common.tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Analytics: screens, events and e-commerce steps go to Firebase Analytics, named events to Adjust.
 * Nothing is sent unless the customer consented to measurement (privacy category 1, as in
 * SSApplication.loadLibraries).
 */
public class SSTracking {

    /**
     * Read on every call, so withdrawn consent takes effect at once. A null context returns false
     * before the lookup, and a missing preference counts as no consent.
     */
    private static boolean consent(Context context) {
        return context != null && SSUtils.getSharedPreferenceBooleanValue(context, "PRIVACY_CAT_1", false);
    }

    /**
     * Some callers check consent first to skip building their Bundle. This check covers those that
     * do not, such as trackScreen and trackEvent.
     */
    private static void logEvent(Context context, String name, Bundle params) {
        if (consent(context)) {
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
        }
    }

    /**
     * A Firebase event name: lower case letters, digits and "_", at most 40 characters.
     */
    private static String eventName(String text) {
        // Locale.ROOT keeps lowercasing independent of the device language. Each run of characters
        // outside a-z and 0-9, accented letters included, becomes one "_", then leading and
        // trailing "_" are stripped. Example: "Mon Panier!" gives "mon_panier". "2 Go" gives
        // "2_go", which does not start with a letter and becomes "event_2_go". null or "!!" gives
        // "" and becomes "event_".
        String name = text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (name.length() == 0 || !Character.isLetter(name.charAt(0))) {
            name = "event_" + name;
        }
        // The prefix is added before the cut, so it counts toward the 40. Categories that share
        // their first 40 characters log under one name.
        return name.length() > 40 ? name.substring(0, 40) : name;
    }

    /**
     * Builds the product fields shared by every e-commerce item. With no category given, the
     * product's default category name is used.
     */
    private static Bundle item(SSProduit produit, SSCategorie categorie) {
        Bundle item = new Bundle();
        item.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(produit.getIdProduit()));
        item.putString(FirebaseAnalytics.Param.ITEM_NAME, produit.getNom());
        item.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, categorie != null ? categorie.getNom() : produit.getNomCategorieDefault());
        item.putDouble(FirebaseAnalytics.Param.PRICE, produit.prix());
        return item;
    }

    /* SCREENS */

    public static void trackScreen(Context context, String section, String page) {
        // The short overloads pass an empty subPage and detail, and pass interactive as false
        // unless it is given.
        trackScreen(context, section, page, "", "", false);
    }

    public static void trackScreen(Context context, String section, String page, boolean interactive) {
        trackScreen(context, section, page, "", "", interactive);
    }

    public static void trackScreen(Context context, String section, String page, String subPage) {
        trackScreen(context, section, page, subPage, "", false);
    }

    /**
     * A screen view named section/page[/subPage]; detail is sent when not empty.
     */
    public static void trackScreen(Context context, String section, String page, String subPage, String detail, boolean interactive) {
        Bundle params = new Bundle();
        // Example: section "carte" and page "produit" give "carte/produit", and adding subPage
        // "menu" gives "carte/produit/menu". A null section or page appears as "null" through
        // string concatenation.
        String screen = section + "/" + page + (SSUtils.isNullOrEmpty(subPage) ? "" : "/" + subPage);
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, section);
        if (!SSUtils.isNullOrEmpty(detail)) {
            params.putString("screen_detail", detail);
        }
        // Sent as the string "1" or "0", not as a boolean.
        params.putString("interactive", interactive ? "1" : "0");
        logEvent(context, FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /* EVENTS */

    public static void trackEvent(Context context, String category, String action, CharSequence label, String page) {
        // A null label becomes "". The empty value means no event_value key is sent.
        trackEvent(context, category, action, label != null ? label.toString() : "", "", page);
    }

    /**
     * An event named after its category, with its action, label, value and the page it happened on.
     */
    public static void trackEvent(Context context, String category, String action, String label, String value, String page) {
        Bundle params = new Bundle();
        params.putString("event_category", category);
        params.putString("event_action", action);
        params.putString("event_label", label);
        if (!SSUtils.isNullOrEmpty(value)) {
            params.putString("event_value", value);
        }
        params.putString("page", page);
        // Only the category names the event, so categories differing only in case or punctuation
        // share one name.
        logEvent(context, eventName(category), params);
    }

    /**
     * A named Adjust event with the bundle's values as callback parameters.
     */
    public static void trackAdjust(Context context, String event, Bundle params) {
        trackAdjust(context, event, params, null);
    }

    public static void trackAdjust(Context context, String event, Bundle params, String idCustomer) {
        if (!consent(context)) {
            return;
        }
        AdjustEvent adjustEvent = new AdjustEvent(event);
        if (params != null) {
            // Each non-null value becomes text through String.valueOf, so the int 3 becomes "3".
            // Null values are skipped.
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    adjustEvent.addCallbackParameter(key, String.valueOf(value));
                }
            }
        }
        if (!SSUtils.isNullOrEmpty(idCustomer)) {
            adjustEvent.addCallbackParameter("id_customer", idCustomer);
        }
        Adjust.trackEvent(adjustEvent);
    }

    /* E-COMMERCE */

    public static void trackViewItem(Context context, SSProduit produit, SSCategorie categorie) {
        if (produit == null || !consent(context)) {
            return;
        }
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item(produit, categorie)});
        params.putDouble(FirebaseAnalytics.Param.VALUE, produit.prix());
        logEvent(context, FirebaseAnalytics.Event.VIEW_ITEM, params);
    }

    /**
     * The list of a category's products, the first at position index.
     */
    public static void trackViewItems(Context context, List<SSProduit> produits, SSCategorie categorie, int index) {
        if (produits == null || !consent(context)) {
            return;
        }
        Parcelable[] items = new Parcelable[produits.size()];
        for (int i = 0; i < produits.size(); i++) {
            Bundle item = item(produits.get(i), categorie);
            // Positions continue from index: with index 5 and three products, the items get 5, 6
            // and 7.
            item.putLong(FirebaseAnalytics.Param.INDEX, index + i);
            items[i] = item;
        }
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);
        // Without a category the list has no id or name, and each item falls back to its product's
        // default category.
        if (categorie != null) {
            params.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, String.valueOf(categorie.getIdCategorie()));
            params.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, categorie.getNom());
        }
        logEvent(context, FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    public static void trackSelectContent(Context context, SSProduit produit, SSCategorie categorie, int index) {
        if (produit == null || !consent(context)) {
            return;
        }
        Bundle item = item(produit, categorie);
        item.putLong(FirebaseAnalytics.Param.INDEX, index);
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item});
        logEvent(context, FirebaseAnalytics.Event.SELECT_ITEM, params);
    }

    /**
     * quantity products added to the cart (removed when quantity is below 0).
     */
    public static void trackQuantityItem(Context context, SSProduit produit, SSCategorie categorie, int quantity) {
        // Zero sends nothing. The sign picks the event, and the absolute value gives both quantity
        // and value. Example: quantity -2 with prix() 4.5 sends remove_from_cart with quantity 2
        // and value 9.0.
        if (produit == null || quantity == 0 || !consent(context)) {
            return;
        }
        Bundle item = item(produit, categorie);
        item.putLong(FirebaseAnalytics.Param.QUANTITY, Math.abs(quantity));
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item});
        params.putDouble(FirebaseAnalytics.Param.VALUE, produit.prix() * Math.abs(quantity));
        logEvent(context, quantity > 0 ? FirebaseAnalytics.Event.ADD_TO_CART : FirebaseAnalytics.Event.REMOVE_FROM_CART, params);
    }

    /**
     * A checkout step of the cart (products and total of the cart JSON).
     */
    public static void trackCheckout(Context context, JSONObject cart, int step, String option) {
        if (cart == null || !consent(context)) {
            return;
        }
        // A cart without a products array gives count 0 and an empty items array, and the event is
        // still sent with the cart total.
        JSONArray products = SSJSONUtils.getJSONArray(cart, "products");
        int count = products != null ? products.length() : 0;
        Parcelable[] items = new Parcelable[count];
        for (int i = 0; i < count; i++) {
            JSONObject product = SSJSONUtils.getJSONObject(products, i);
            Bundle item = new Bundle();
            item.putString(FirebaseAnalytics.Param.ITEM_ID, SSJSONUtils.getStringValue(product, "id_product"));
            item.putLong(FirebaseAnalytics.Param.QUANTITY, SSJSONUtils.getIntValue(product, "quantity"));
            item.putDouble(FirebaseAnalytics.Param.PRICE, SSJSONUtils.getDoubleValue(product, "total_price_ttc"));
            items[i] = item;
        }
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, items);
        // The value comes from the cart's own total_price_ttc, not from a sum over the items.
        params.putDouble(FirebaseAnalytics.Param.VALUE, SSJSONUtils.getDoubleValue(cart, "total_price_ttc"));
        params.putLong("checkout_step", step);
        params.putString("checkout_option", option);
        // Every step is logged as begin_checkout; checkout_step tells the steps apart.
        logEvent(context, FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);
    }

    public static void trackViewPromotion(Context context, SSSplashscreen splashscreen) {
        // The Bundle is built before any consent check, and logEvent decides whether to send it. A
        // null splashscreen sends an empty Bundle.
        logEvent(context, FirebaseAnalytics.Event.VIEW_PROMOTION, promotion(splashscreen));
    }

    public static void trackSelectPromotion(Context context, SSSplashscreen splashscreen) {
        logEvent(context, FirebaseAnalytics.Event.SELECT_PROMOTION, promotion(splashscreen));
    }

    private static Bundle promotion(SSSplashscreen splashscreen) {
        Bundle params = new Bundle();
        if (splashscreen != null) {
            params.putString(FirebaseAnalytics.Param.PROMOTION_ID, String.valueOf(splashscreen.getIdBanniere()));
            params.putString(FirebaseAnalytics.Param.PROMOTION_NAME, splashscreen.getNameCampaign());
            params.putString(FirebaseAnalytics.Param.CREATIVE_NAME, splashscreen.getNameDesign());
            params.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, splashscreen.getLocationDesign());
        }
        return params;
    }

    /* USER */

    /**
     * The customer's id (none for a guest) as the analytics user.
     */
    public static void refreshCustomerDatas(Context context, JSONObject customer) {
        if (customer == null || !consent(context)) {
            return;
        }
        String idCustomer = SSJSONUtils.getStringValue(customer, "id_customer");
        // When isCustomerId rejects the id, the user counts as a guest.
        boolean guest = !SSGeolocation.isCustomerId(idCustomer);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // Passing null clears any user id set earlier, so a guest does not keep a previous
        // customer's id.
        analytics.setUserId(guest ? null : idCustomer);
        analytics.setUserProperty("connected", guest ? "0" : "1");
    }

    /**
     * The cart's size and service (take-away or delivery) as user properties.
     */
    public static void refreshCartDatas(Context context, JSONObject cart) {
        if (cart == null || !consent(context)) {
            return;
        }
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        // User properties are strings, so the piece count is converted to text.
        analytics.setUserProperty("cart_pieces", String.valueOf(SSJSONUtils.getIntValue(cart, "total_piece")));
        analytics.setUserProperty("cart_vae", SSJSONUtils.getStringValue(cart, "vae"));
    }
}
