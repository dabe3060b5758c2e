/*
 * Creates and versions the local SQLite file from the fixed CREATE TABLE list in TABLES, and
 * guards its use with a process-wide busy flag. open does its work only until one call succeeds:
 * it takes the flag through lockBase, opens the file for writing so the platform runs onCreate or
 * onUpgrade as needed, then closes the helper and releases the flag. lockBase keeps the class
 * monitor while it polls, and the flag is released by a plain write to the volatile field, which
 * needs no monitor. onUpgrade cuts each table name out of its statement and rebuilds every listed
 * table.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

/**
 * The local SQLite base that the DAOs read and write: one table per kind of data of the setup and of
 * the other backend answers. The DAOs open a new helper for each call and share the baseIsLocked flag
 * so that one call at a time uses the base. Numbers are stored with NUMERIC affinity so that the
 * DAOs' text arguments compare as numbers.
 */
public class SSQueriesLibrary extends SQLiteOpenHelper {

    /**
     * File name in the app's database directory. Renaming it starts a new empty database and
     * leaves the old file where it was.
     */
    private static final String DATABASE_NAME = "ixdavan.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes
     * existing installs run onUpgrade. Lowering it makes opening fail, because the default
     * onDowngrade throws. Any change to TABLES needs a raise here, since onCreate runs only when
     * the file does not exist yet.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * True while a DAO call uses the base; the others wait until it is cleared.
     */
    public static volatile boolean baseIsLocked = false;

    /**
     * Set only after getWritableDatabase has returned, so a failed first open leaves it false and
     * the next call tries again. It is read and written only inside the synchronized open, so it
     * needs no volatile.
     */
    private static boolean opened = false;

    /**
     * onCreate runs these in array order. Each entry must begin exactly with "CREATE TABLE ", then
     * the name, then " (", because onUpgrade cuts the name out of that text. Only menus_items has
     * an id that SQLite assigns (INTEGER PRIMARY KEY AUTOINCREMENT). A NUMERIC PRIMARY KEY is not
     * a rowid alias, so those ids must be supplied, and a repeated id violates the key, as does a
     * repeated pair in the UNIQUE link tables. Tables with no key, such as produits_photos, accept
     * duplicate rows.
     */
    private static final String[] TABLES = {
            "CREATE TABLE actualites (id_actualite NUMERIC PRIMARY KEY, date NUMERIC, title TEXT, description_short TEXT, " +
                "description TEXT, picture NUMERIC, picture2 NUMERIC, link TEXT, app_text TEXT, app_link TEXT, " +
                "app_link_direct NUMERIC)",
            "CREATE TABLE macarons (id_macaron NUMERIC PRIMARY KEY, name TEXT)",
            "CREATE TABLE tags (id_tag NUMERIC PRIMARY KEY, name TEXT)",
            "CREATE TABLE allergenes (id_allergene NUMERIC PRIMARY KEY, name TEXT, picto TEXT)",
            "CREATE TABLE ingredients (id_ingredient NUMERIC PRIMARY KEY, name TEXT)",
            "CREATE TABLE produits (id_produit NUMERIC PRIMARY KEY, reference TEXT, name TEXT, description TEXT, " +
                "description_short TEXT, price_ttc NUMERIC, price_ttc_vae NUMERIC, price_ht NUMERIC, price_ht_vae NUMERIC, " +
                "tax_id NUMERIC, tax_vae_id NUMERIC, category_default_id NUMERIC, has_payment_restrictions NUMERIC, " +
                "quantity NUMERIC, link TEXT, macaron_id NUMERIC, visibility_message TEXT, picture NUMERIC, " +
                "picture_custom NUMERIC, default_categorie_id NUMERIC, active_cross_selling NUMERIC, enable_vae NUMERIC, " +
                "enable_vad NUMERIC, deposit NUMERIC, print_if_no_store NUMERIC, visibility_from NUMERIC, " +
                "visibility_to NUMERIC, display_outdated NUMERIC, preorder_type NUMERIC, display_avis_verifie NUMERIC, " +
                "avg_avis_verifie NUMERIC, count_avis_verifie NUMERIC, kilojoules NUMERIC, nutritional TEXT, " +
                "ingredient_1 TEXT, ingredient_2 TEXT, boost_target NUMERIC, boost_mapping NUMERIC, boost_trigger NUMERIC, " +
                "boost_exclusion TEXT, boost_stores TEXT, boost_titre TEXT, boost_message TEXT, boost_image NUMERIC, " +
                "boost_cta TEXT, boost_is_push NUMERIC, boost_is_banner NUMERIC, boost_bg_picture NUMERIC, " +
                "boost_bg_align TEXT, boost_bg_color TEXT, boost_theme TEXT)",
            "CREATE TABLE produits_paiements (produit_id NUMERIC, paiement_id NUMERIC, force_if_empty NUMERIC, " +
                "UNIQUE (produit_id, paiement_id))",
            "CREATE TABLE produits_visibilites (produit_id NUMERIC, jour_id NUMERIC, visibility_from NUMERIC, " +
                "visibility_to NUMERIC, visibility_display NUMERIC)",
            "CREATE TABLE produits_accompagnements (produit_id NUMERIC, categorie_id NUMERIC, id_accompagnement NUMERIC, " +
                "position NUMERIC, is_required NUMERIC, is_free NUMERIC, quantite_min NUMERIC, quantite_max NUMERIC, " +
                "midday NUMERIC, evening NUMERIC, display_plus NUMERIC, template TEXT, title TEXT, subtitle TEXT, " +
                "parent_id NUMERIC, default_ids TEXT, multiple_by_product NUMERIC, erreur_description TEXT, button_ok TEXT, " +
                "pos_custom_box TEXT, id_product_immutable TEXT, id_product_max TEXT, tutorial NUMERIC)",
            "CREATE TABLE produits_ingredients (produit_id NUMERIC, ingredient_id NUMERIC, colonne NUMERIC, " +
                "position NUMERIC, UNIQUE (produit_id, ingredient_id, colonne))",
            "CREATE TABLE produits_tags (produit_id NUMERIC, tag_id NUMERIC, UNIQUE (produit_id, tag_id))",
            "CREATE TABLE produits_allergenes (produit_id NUMERIC, allergene_id NUMERIC, UNIQUE (produit_id, allergene_id))",
            "CREATE TABLE produits_photos (produit_id NUMERIC, position NUMERIC, picture NUMERIC)",
            "CREATE TABLE produits_groupes (produit_id NUMERIC, groupe_id NUMERIC, UNIQUE (produit_id, groupe_id))",
            "CREATE TABLE produits_actualites (produit_id NUMERIC, actualite_id NUMERIC, position NUMERIC, UNIQUE (produit_id, actualite_id))",
            "CREATE TABLE produits_modifiers (produit_id NUMERIC, exceptional_closure NUMERIC, express_product NUMERIC, " +
                "price_ttc NUMERIC, price_ttc_vae NUMERIC, UNIQUE (produit_id))",
            "CREATE TABLE categories (id_categorie NUMERIC PRIMARY KEY, name TEXT, short_name TEXT, label_lunch TEXT, " +
                "label_diner TEXT, position NUMERIC, picture NUMERIC, active NUMERIC, active_menu NUMERIC, link TEXT, " +
                "is_navigation_by_desire NUMERIC)",
            "CREATE TABLE bannieres_categories (banniere_id NUMERIC, categorie_id NUMERIC, position NUMERIC)",
            "CREATE TABLE produits_categories (categorie_id NUMERIC, produit_id NUMERIC, position NUMERIC, " +
                "UNIQUE (categorie_id, produit_id))",
            "CREATE TABLE jobs (id_job NUMERIC PRIMARY KEY, name TEXT, description TEXT, icone TEXT)",
            "CREATE TABLE videos (id_video NUMERIC PRIMARY KEY, slug TEXT, orientation NUMERIC)",
            "CREATE TABLE bannieres (id_banniere NUMERIC PRIMARY KEY, banniere_groupe_id NUMERIC, link TEXT, link_text TEXT, " +
                "legende TEXT, description TEXT, picture NUMERIC, picture_landscape NUMERIC, id_push_campaign TEXT, " +
                "name_campaign TEXT, name_design TEXT, location_design TEXT, discount TEXT, vae NUMERIC, vad NUMERIC, " +
                "nb_rows NUMERIC, customer_groupes TEXT, all_stores NUMERIC, show_if_no_store NUMERIC, " +
                "visibility_from NUMERIC, visibility_to NUMERIC, stores TEXT, mode_display NUMERIC, product_id NUMERIC, " +
                "nbr_visibility_day NUMERIC, position NUMERIC)",
            "CREATE TABLE bannieres_visibilites (banniere_id NUMERIC, jour_id NUMERIC, visibility_from NUMERIC, " +
                "visibility_to NUMERIC)",
            "CREATE TABLE flags (id_flag NUMERIC PRIMARY KEY, name TEXT, is_visible NUMERIC, is_news NUMERIC)",
            "CREATE TABLE actualites_flags (actualite_id NUMERIC, flag_id NUMERIC, position NUMERIC, " +
                "UNIQUE (actualite_id, flag_id))",
            "CREATE TABLE groupes (id_groupe NUMERIC PRIMARY KEY, slug TEXT, default_collection_id NUMERIC)",
            "CREATE TABLE collections_instances (collection_id NUMERIC, instance_id NUMERIC, position NUMERIC)",
            "CREATE TABLE instances (id_instance NUMERIC PRIMARY KEY, name TEXT, class_name TEXT, content TEXT, params TEXT)",
            "CREATE TABLE menus_items (id_menu_item INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, deeplink TEXT, " +
                "target TEXT)",
            "CREATE TABLE instagram_categories (id_categorie NUMERIC, post_id NUMERIC, position NUMERIC)",
            "CREATE TABLE instagram_posts (id_post NUMERIC PRIMARY KEY, link TEXT, image_small TEXT, image_medium TEXT, " +
                "image_large TEXT, presentation TEXT)",
            "CREATE TABLE instagram_produits (post_id NUMERIC, produit_id NUMERIC, position NUMERIC)",
            "CREATE TABLE langues (id_langue TEXT PRIMARY KEY)",
            "CREATE TABLE configurations (id_configuration TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE pays (id_pays NUMERIC PRIMARY KEY, name TEXT, iso TEXT)",
            "CREATE TABLE devises (id_devise NUMERIC PRIMARY KEY, nom TEXT, code_iso TEXT, signe TEXT, decimales NUMERIC)",
            "CREATE TABLE marques (id_marque NUMERIC PRIMARY KEY, name TEXT, brand TEXT, directlink NUMERIC, picture NUMERIC)",
            "CREATE TABLE paiements (id_paiement NUMERIC PRIMARY KEY, nom TEXT, provider TEXT, " +
                "ignore_brand_selection NUMERIC, can_use_in_multi_payment NUMERIC, cvc_title TEXT, cvc_label TEXT, " +
                "unavailable_card TEXT, pay_without_save_label TEXT, pay_without_save_only_label TEXT, " +
                "pay_and_save_label TEXT, you_will_be_redirect TEXT, require_valid_brand_message TEXT, url_payment_ok TEXT, " +
                "url_payment_nok TEXT, url_cancel TEXT, picture NUMERIC, allow_fees NUMERIC)",
            "CREATE TABLE paiements_marques (paiement_id NUMERIC, marque_id NUMERIC, position NUMERIC)",
            "CREATE TABLE fonticons (id_fonticon NUMERIC PRIMARY KEY, unicode TEXT)",
            "CREATE TABLE paiements_modifiers (paiement_id NUMERIC, shop_id NUMERIC, vae NUMERIC, vad NUMERIC)",
            "CREATE TABLE marques_modifiers (marque_id NUMERIC, shop_id NUMERIC)",
            "CREATE TABLE universal_links (id_universal_link NUMERIC PRIMARY KEY, universal_link TEXT, deeplink TEXT)",
            "CREATE TABLE postcodes (id_postcode NUMERIC PRIMARY KEY, postcode TEXT, ville TEXT)",
            "CREATE TABLE postcodes_polygons (postcode_id NUMERIC, position NUMERIC, polygon TEXT)",
            "CREATE TABLE districts (id_district NUMERIC PRIMARY KEY, postcode_id NUMERIC, name TEXT)",
            "CREATE TABLE districts_polygons (district_id NUMERIC, position NUMERIC, polygon TEXT)",
            "CREATE TABLE shops (id_shop NUMERIC PRIMARY KEY, name TEXT, adresse TEXT, ville TEXT, postcode TEXT, " +
                "telephone TEXT, latitude NUMERIC, longitude NUMERIC, type NUMERIC, keywords TEXT, is_comein NUMERIC, " +
                "sale_on_web NUMERIC, accept_vae NUMERIC)",
            "CREATE TABLE shops_horaires (shop_id NUMERIC, jour_id NUMERIC, time_opening_am NUMERIC, " +
                "time_closing_am NUMERIC, is_closed_am NUMERIC, time_opening_pm NUMERIC, time_closing_pm NUMERIC, " +
                "is_closed_pm NUMERIC)",
            "CREATE TABLE shops_creneaux (shop_id NUMERIC, jour_id NUMERIC, vae NUMERIC, now NUMERIC, time_deb_am NUMERIC, " +
                "time_end_am NUMERIC, is_closed_am NUMERIC, time_deb_pm NUMERIC, time_end_pm NUMERIC, is_closed_pm NUMERIC)",
            "CREATE TABLE shops_postcodes (shop_id NUMERIC, postcode_id NUMERIC)",
            "CREATE TABLE shops_districts (shop_id NUMERIC, district_id NUMERIC)",
            "CREATE TABLE shops_prestations (shop_id NUMERIC, prestation_id NUMERIC, primaire NUMERIC, position NUMERIC)",
            "CREATE TABLE shops_options (shop_id NUMERIC, jour_id NUMERIC, start_time NUMERIC, end_time NUMERIC, " +
                "postcode_id NUMERIC, district_id NUMERIC, minimum_shipping NUMERIC)",
            "CREATE TABLE prestations (id_prestation NUMERIC PRIMARY KEY, nom TEXT, primaire NUMERIC, secondaire NUMERIC)",
            "CREATE TABLE messages (id_message NUMERIC PRIMARY KEY, location TEXT, time_mode NUMERIC, " +
                "no_restriction NUMERIC, active_vad NUMERIC, active_vae NUMERIC, active_from NUMERIC, active_to NUMERIC, " +
                "schedule TEXT, title TEXT, message TEXT, lien TEXT, priority NUMERIC)",
            "CREATE TABLE places (place_id TEXT PRIMARY KEY, formatted_address TEXT, lat NUMERIC, lng NUMERIC, " +
                "street_number TEXT, route TEXT, postal_code TEXT, locality TEXT)",
            "CREATE TABLE zd_categories (id_categorie NUMERIC PRIMARY KEY, name TEXT, position NUMERIC)",
            "CREATE TABLE zd_sections (id_section NUMERIC PRIMARY KEY, categorie_id NUMERIC, name TEXT, position NUMERIC)",
            "CREATE TABLE zd_articles (id_article NUMERIC PRIMARY KEY, section_id NUMERIC, name TEXT, body TEXT, " +
                "formulaire_id NUMERIC, motif_id NUMERIC)",
            "CREATE TABLE zd_formulaires (id_formulaire NUMERIC PRIMARY KEY, name TEXT)",
            "CREATE TABLE zd_formulaires_champs (formulaire_id NUMERIC, champ_id NUMERIC, position NUMERIC)",
            "CREATE TABLE zd_champs (id_champ NUMERIC PRIMARY KEY, name TEXT, type TEXT, regexp TEXT, is_required NUMERIC, " +
                "position NUMERIC)",
            "CREATE TABLE zd_options (id_option NUMERIC PRIMARY KEY, name TEXT, value TEXT, is_default NUMERIC)",
            "CREATE TABLE zd_champs_options (champ_id NUMERIC, option_id NUMERIC, position NUMERIC)"

    };

    /**
     * Only builds the helper; the file is opened on the first getReadableDatabase or
     * getWritableDatabase call. No cursor factory is passed, so default cursors are used.
     */
    public SSQueriesLibrary(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Waits until no DAO call holds the base, then takes it: the check and the set are one step, so
     * two callers cannot both take it. The caller clears baseIsLocked when it is done.
     */
    public static synchronized void lockBase() {
        // Polls every 100 ms while another caller holds the flag. The class monitor stays held
        // throughout, so other lockBase and open callers queue on the monitor instead of polling.
        // The holder can still release, because release is a plain write to the volatile field, as
        // in open's finally block. If the holder never writes false, this loop never ends.
        while (baseIsLocked) {
            // SystemClock.sleep keeps sleeping through interrupts, so an interrupt cannot cut the
            // wait short.
            SystemClock.sleep(100);
        }
        // From here the caller owns the base until it writes false back; nothing in this method
        // releases it.
        baseIsLocked = true;
    }

    /**
     * Opens the base once per process, creating or upgrading its tables, before any DAO call.
     */
    public static synchronized void open(Context context) {
        // Later calls return at once without touching the flag, so a repeated call costs only the
        // monitor.
        if (opened) {
            return;
        }
        // open already holds the class monitor, and Java monitors are reentrant, so this nested
        // synchronized call does not block on itself; it waits only for the flag.
        lockBase();
        // Declared outside the try so finally can close it. It stays null if the constructor
        // throws, which the null check covers.
        SSQueriesLibrary queriesLibrary = null;
        try {
            queriesLibrary = new SSQueriesLibrary(context);
            // Creates the file and runs onCreate on a fresh install, or runs onUpgrade when the
            // stored version is older than DATABASE_VERSION. The returned database is not kept,
            // because the helper is closed just after.
            queriesLibrary.getWritableDatabase();
            // Not reached when getWritableDatabase throws; finally still runs and the exception
            // then reaches the caller.
            opened = true;
        } finally {
            // Closing releases this helper's connection; the file and its tables remain for later
            // helpers.
            if (queriesLibrary != null) {
                queriesLibrary.close();
            }
            // Cleared on success and on failure alike, so a throwing open cannot leave later
            // lockBase callers polling forever.
            baseIsLocked = false;
        }
    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction for a new file, so a failing
     * statement rolls back the tables created before it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            db.execSQL(table);
        }
    }

    /**
     * The base only holds copies of the backend's data: an upgrade drops the tables and creates them
     * again, empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // Example: for "CREATE TABLE macarons (id_macaron …", the substring starts after the
            // 13 characters of "CREATE TABLE " and stops at the first " (", giving "macarons". IF
            // EXISTS lets the upgrade pass when a listed table was absent from the older file.
            // Only tables listed in TABLES are dropped, so removing an entry leaves its old table
            // in existing files.
            db.execSQL("DROP TABLE IF EXISTS " + table.substring("CREATE TABLE ".length(), table.indexOf(" (")));
        }
        // Runs in the same upgrade transaction as the drops, so a failing CREATE undoes them too.
        onCreate(db);
    }
}
