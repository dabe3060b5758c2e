/*
 * Keeps a local SQLite copy of help-center content fetched from a Zendesk web service and rebuilds
 * model objects from it for display. updateZendesk fetches only when the stored refresh time is
 * more than a TTL away, then hands each JSON array to a save method that empties its tables and
 * reinserts the rows inside one transaction. The read methods then query those tables. Every save
 * and read method takes the SSQueriesLibrary lock, opens its own connection, and in finally closes
 * it and clears baseIsLocked, so no connection is kept between calls. Errors are logged and
 * swallowed rather than thrown.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavan.common.models.zendesk.ZDArticle;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDChamp;
import com.ixdavan.common.models.zendesk.ZDOption;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the TTL constant; every method is static and shares the database only
 * through SSQueriesLibrary and its lock flag.
 */
public class SSZendeskDAO {

    /**
     * Refresh interval in seconds: 7 * (60 * 60 * 24) = 7 * 86400 = 604800, one week. It is
     * compared against epoch seconds, not milliseconds.
     */
    static double zendeskTTL = 7 * (60 * 60 * 24);
    // * * *  * * *  * * *  * * *
    // UPDATE

    public static void updateZendesk(Context context) {
        // Epoch seconds of the last successful fetch, read as a long and widened to double for the
        // comparison with the double TTL.
        double thisNow = SSUtils.getSharedPreferenceLongValue(context, "zendesk_last_update");
        // Math.abs also triggers a refresh when the stored time lies more than a week in the
        // future, as after a clock change. Example: stored 1,000,000 and now 1,700,000 gives
        // 700,000 > 604,800, so a fetch runs.
        if(Math.abs(System.currentTimeMillis() / 1000  - thisNow) > zendeskTTL) {
            // A null response leaves every table and the timestamp unchanged, so the next call
            // tries again.
            JSONObject zendesk = SSWebServices.zendesk(context);
            if(zendesk != null) {
                // Categories
                JSONArray categories = SSJSONUtils.getJSONArray(zendesk,"categories");
                // A missing key skips only that saver and keeps its old rows, whereas an empty
                // array reaches the saver and empties its table.
                if(categories != null) {
                    saveCategories(context, categories);
                }
                // Sections
                JSONArray sections = SSJSONUtils.getJSONArray(zendesk,"sections");
                if(sections != null) {
                    // Each saver commits its own transaction, so one table can be refreshed while
                    // a later saver fails and keeps older rows.
                    saveSections(context, sections);
                }
                // Articles
                JSONArray articles = SSJSONUtils.getJSONArray(zendesk,"articles");
                if(articles != null) {
                    saveArticles(context, articles);
                }
                // Formulaires
                JSONArray formulaires = SSJSONUtils.getJSONArray(zendesk,"forms");
                if(formulaires != null) {
                    saveFormulaires(context, formulaires);
                }
                // Champs
                JSONArray champs = SSJSONUtils.getJSONArray(zendesk,"fields");
                // The timestamp written after this block is stored whenever the response was
                // non-null, even if a saver caught and logged an error.
                if(champs != null) {
                    saveChamps(context, champs);
                }
                // Zendesk update time
                SSUtils.setSharedPreferenceValue(context, "zendesk_last_update",  (System.currentTimeMillis() / 1000));
            }
        }
    }

    // Save Zendesk categories
    public static void saveCategories(Context context, JSONArray categories) {
        Integer n = 0;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        JSONObject categorie = null;
        // lockBase is taken before the connection opens, and the flag is reset in finally, which
        // runs on every exit, so a failed save still frees the base.
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // BEGIN and COMMIT make the DELETE and every insert one unit; if an exception skips
            // COMMIT it is only logged, and nothing reaches updateZendesk.
            database.execSQL("BEGIN;");
            // Database update
            database.execSQL("DELETE FROM zd_categories");
            // Save categories
            String query =
                    "INSERT INTO zd_categories ("
                            + "id_categorie, "
                            + "name, "
                            + "position "
                            + ") VALUES (?, ?, ?) ";
            // The table was already emptied, so an empty array leaves zd_categories empty. The
            // bound n <= length - 1 is the same as n < length.
            Integer categoriesNumber = categories.length();
            for (n = 0; n <= categoriesNumber - 1; n++) {
                try {
                    // A JSONException here is printed and does not reach the outer catch, so the
                    // loop goes on with the next index.
                    categorie = categories.getJSONObject(n);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (categorie != null) {
                    // get data
                    String idCategorie = SSJSONUtils.getStringValue(categorie, "id");
                    String nom = SSJSONUtils.getNullableStringValue(categorie, "name");
                    Integer position = SSJSONUtils.getNullableIntegerValue(categorie, "position");
                    // A row needs an id and a name. A missing position is stored as 0. For
                    // example, {id, name} with no position inserts (id, name, "0").
                    if (idCategorie != null && nom != null) {
                        // insert data
                        List<String> args = new ArrayList<>();
                        args.add(idCategorie);
                        args.add(nom);
                        if (position != null) args.add(String.valueOf(position));
                        else args.add("0");
                        // Values are passed as execSQL bind arguments, so quotes in names need no
                        // escaping.
                        String[] argsArray = args.toArray(new String[args.size()]);
                        database.execSQL(query, argsArray);
                    }
                }
            }
            // Database update end
            database.execSQL("COMMIT;");
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error while saveCategories : " +  e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error while saveCategories : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // Save Zendesk sections
    public static void saveSections(Context context, JSONArray sections) {
        Integer n = 0;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        JSONObject section = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // Same delete-and-reinsert transaction as saveCategories, here on zd_sections.
            database.execSQL("BEGIN;");
            // Database update
            database.execSQL("DELETE FROM zd_sections");
            // Save sections
            String query =
                    "INSERT INTO zd_sections ("
                            + "id_section, "
                            + "categorie_id, "
                            + "name, "
                            + "position "
                            + ") VALUES (?, ?, ?, ?) ";
            Integer sectionsNumber = sections.length();
            for (n = 0; n <= sectionsNumber - 1; n++) {
                try {
                    section = sections.getJSONObject(n);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (section != null) {
                    // get data
                    String idSection = SSJSONUtils.getStringValue(section, "id");
                    // category_id links the section to zd_categories and is what
                    // sectionsInCategorie filters on. It is stored without checking that the
                    // category exists.
                    String categorieId = SSJSONUtils.getStringValue(section, "category_id");
                    String nom = SSJSONUtils.getNullableStringValue(section, "name");
                    Integer position = SSJSONUtils.getNullableIntegerValue(section, "position");
                    // Sections lacking an id, a category or a name are dropped, and a missing
                    // position becomes 0, as for categories.
                    if (categorieId != null && nom != null && idSection != null) {
                        // insert data
                        List<String> args = new ArrayList<>();
                        args.add(idSection);
                        args.add(categorieId);
                        args.add(nom);
                        if (position != null) args.add(String.valueOf(position));
                        else args.add("0");
                        String[] argsArray = args.toArray(new String[args.size()]);
                        database.execSQL(query, argsArray);
                    }
                }
            }
            // Database update end
            database.execSQL("COMMIT;");
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error while saveSections : " +  e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error while saveSections : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // Save Zendesk articles
    public static void saveArticles(Context context, JSONArray articles) {
        Integer n = 0;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        JSONObject article = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // The transaction wraps the DELETE of zd_articles and all inserts, as in the other
            // savers.
            database.execSQL("BEGIN;");
            // Database update
            database.execSQL("DELETE FROM zd_articles");
            // Save articles
            String query =
                    "INSERT INTO zd_articles ("
                            + "id_article, "
                            + "section_id, "
                            + "name, "
                            + "body, "
                            + "formulaire_id, "
                            + "motif_id "
                            + ") VALUES (?, ?, ?, ?, ?, ?) ";
            Integer articlesNumber = articles.length();
            for (n = 0; n <= articlesNumber - 1; n++) {
                try {
                    article = articles.getJSONObject(n);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (article != null) {
                    // get data
                    String idArticle = SSJSONUtils.getStringValue(article, "id");
                    // section_id is what sectionsInCategorie and section() use to keep only
                    // sections that hold at least one article.
                    String sectionId = SSJSONUtils.getStringValue(article, "section_id");
                    String nom = SSJSONUtils.getNullableStringValue(article, "name");
                    String body = SSJSONUtils.getNullableStringValue(article, "body");
                    // id_form ties the article to a row of zd_formulaires. id_motif is read back
                    // by articleInSection and set on that form.
                    String idFormulaire = SSJSONUtils.getStringValue(article, "id_form");
                    String idMotif = SSJSONUtils.getStringValue(article, "id_motif");
                    // insert data
                    List<String> args = new ArrayList<>();
                    args.add(idArticle);
                    args.add(sectionId);
                    args.add(nom);
                    args.add(body);
                    args.add(idFormulaire);
                    args.add(idMotif);
                    String[] argsArray = args.toArray(new String[args.size()]);
                    database.execSQL(query, argsArray);
                }
            }
            // Database update end
            database.execSQL("COMMIT;");
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error while saveArticles : " +  e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error while saveArticles : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // Save Zendesk formulaires
    public static void saveFormulaires(Context context, JSONArray formulaires) {
        Integer n = 0;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        JSONObject formulaire = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            database.execSQL("BEGIN;");
            // Database update
            database.execSQL("DELETE FROM zd_formulaires");
            // The field links are deleted in the same transaction as the forms, so both are
            // replaced together.
            database.execSQL("DELETE FROM zd_formulaires_champs");
            // Save formulaires
            String query =
                    "INSERT INTO zd_formulaires ("
                            + "id_formulaire, "
                            + "name "
                            + ") VALUES (?, ?) ";
            Integer formulairesNumber = formulaires.length();
            // First pass writes the forms. A form needs an id and a name.
            for (n = 0; n <= formulairesNumber - 1; n++) {
                try {
                    formulaire = formulaires.getJSONObject(n);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (formulaire != null) {
                    // get data
                    String idFormulaire = SSJSONUtils.getStringValue(formulaire, "id");
                    String nom = SSJSONUtils.getNullableStringValue(formulaire, "name");
                    if (idFormulaire != null && nom != null) {
                        // insert data
                        List<String> args = new ArrayList<>();
                        args.add(idFormulaire);
                        args.add(nom);
                        String[] argsArray = args.toArray(new String[args.size()]);
                        database.execSQL(query, argsArray);
                    }
                }
            }
            // Save formulairesChamps
            query =
                    "INSERT INTO zd_formulaires_champs ("
                            + "formulaire_id, "
                            + "champ_id, "
                            + "position "
                            + ") VALUES (?, ?, ?) ";
            // Second pass over the same array writes the form-to-field links from each form's
            // ticket_field_ids.
            formulairesNumber = formulaires.length();
            formulaire = null;
            for (n = 0; n <= formulairesNumber - 1; n++) {
                try {
                    formulaire = formulaires.getJSONObject(n);
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println(e.getMessage());
                }
                if (formulaire != null) {
                    // get data
                    String idFormulaire = SSJSONUtils.getStringValue(formulaire, "id");
                    JSONArray champs = SSJSONUtils.getJSONArray(formulaire, "ticket_field_ids");
                    // Each link takes its position from the index in ticket_field_ids. For
                    // example, ids [11, 22] for form 5 give (5, 11, 0) and (5, 22, 1), and
                    // articleInSection orders fields by that position.
                    if (idFormulaire != null && champs != null && champs.length() > 0) {
                        // insert data
                        for (int z = 0; z <= champs.length() - 1; z++) {
                            String champ = champs.getString(z);
                            List<String> args = new ArrayList<>();
                            args.add(idFormulaire);
                            // The field id is stored even if that field is never written to
                            // zd_champs. articleInSection drops such links through its IN (SELECT
                            // id_champ ...) condition.
                            args.add(champ);
                            args.add(String.valueOf(z));
                            String[] argsArray = args.toArray(new String[args.size()]);
                            database.execSQL(query, argsArray);
                        }
                    }
                }
            }
            // Database update end
            database.execSQL("COMMIT;");
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error while saveFormulaires : " +  e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error while saveFormulaires : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
    }

    // Save Zendesk champs et options
    public static void saveChamps(Context context, JSONArray champs) {
        // Unlike the other savers, a null or empty array returns at once and leaves zd_champs,
        // zd_options and zd_champs_options as they were.
        if(champs != null && champs.length() > 0) {
            Integer n = 0;
            SQLiteDatabase database = null;
            SSQueriesLibrary ssQueriesLibrary = null;
            JSONObject champ = null;
            SSQueriesLibrary.lockBase();
            try {
                ssQueriesLibrary = new SSQueriesLibrary(context);
                database = ssQueriesLibrary.getWritableDatabase();
                database.execSQL("BEGIN;");
                // Database update
                database.execSQL("DELETE FROM zd_champs");
                // All three tables are cleared in one transaction, so fields, options and their
                // links are replaced together.
                database.execSQL("DELETE FROM zd_options");
                database.execSQL("DELETE FROM zd_champs_options");
                // Save champs
                String query =
                        "INSERT INTO zd_champs ("
                                + "id_champ, "
                                + "name, "
                                + "type, "
                                + "regexp, "
                                + "is_required, "
                                + "position "
                                + ") VALUES (?, ?, ?, ?, ?, ?) ";
                Integer champsNumber = champs.length();
                for (n = 0; n <= champsNumber - 1; n++) {
                    try {
                        champ = champs.getJSONObject(n);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (champ != null) {
                        // filtre visibility
                        Boolean visibleInPortal = SSJSONUtils.getBooleanValue(champ, "visible_in_portal");
                        Boolean editableInPortal = SSJSONUtils.getBooleanValue(champ, "editable_in_portal");
                        // Only fields that are both visible and editable in the portal go into
                        // zd_champs. The two option passes below do not apply this filter.
                        if(visibleInPortal && editableInPortal) {
                            // get data
                            String idChamp = SSJSONUtils.getStringValue(champ, "id");
                            String nom = SSJSONUtils.getNullableStringValue(champ, "title");
                            String type = SSJSONUtils.getNullableStringValue(champ, "type");
                            String regexp = SSJSONUtils.getNullableStringValue(champ, "regexp_for_validation");
                            Boolean isRequired = SSJSONUtils.getBooleanValue(champ, "required_in_portal");
                            Integer position = SSJSONUtils.getNullableIntegerValue(champ, "position");
                            // A field needs an id, a title and a type. A missing regexp is stored
                            // as "", and required is stored as "1" or "0", matching the getInt(10)
                            // == 1 check in articleInSection.
                            if (idChamp != null && nom != null && type != null) {
                                // insert data
                                List<String> args = new ArrayList<>();
                                args.add(idChamp);
                                args.add(nom);
                                args.add(type);
                                if(regexp != null) args.add(regexp);
                                else args.add("");
                                args.add(isRequired ? "1" : "0");
                                if (position != null) args.add(String.valueOf(position));
                                else args.add("0");
                                String[] argsArray = args.toArray(new String[args.size()]);
                                database.execSQL(query, argsArray);
                            }
                        }
                    }
                }
                // Save champs options
                query =
                        "INSERT OR IGNORE INTO zd_options ("
                                + "id_option, "
                                + "name, "
                                + "value, "
                                + "is_default "
                                + ") VALUES (?, ?, ?, ?) ";
                // Second pass stores the options of every field. INSERT OR IGNORE skips a row that
                // would break a constraint on zd_options, such as an id repeated across fields if
                // that column is unique, instead of failing the transaction.
                champsNumber = champs.length();
                champ = null;
                for (n = 0; n <= champsNumber - 1; n++) {
                    try {
                        champ = champs.getJSONObject(n);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (champ != null) {
                        // get options
                        JSONArray options = SSJSONUtils.getJSONArray(champ, "custom_field_options");
                        if (options != null) {
                            // insert options
                            for (int z = 0; z <= options.length() - 1; z++) {
                                // Unlike the outer getJSONObject, this call is not caught locally.
                                // A non-object entry throws into the outer catch and the save ends
                                // without COMMIT.
                                JSONObject option = options.getJSONObject(z);
                                if (option != null) {
                                    // get data
                                    String idOption = SSJSONUtils.getStringValue(option, "id");
                                    String nom = SSJSONUtils.getNullableStringValue(option, "name");
                                    String value = SSJSONUtils.getNullableStringValue(option, "value");
                                    Boolean isDefault = SSJSONUtils.getBooleanValue(option, "default");
                                    // Options without an id, a name or a value are not stored.
                                    // default is saved as "1" or "0" for the getInt(14) == 1 check
                                    // on read.
                                    if (idOption != null && nom != null && value != null) {
                                        // insert data
                                        List<String> args = new ArrayList<>();
                                        args.add(idOption);
                                        args.add(nom);
                                        args.add(value);
                                        args.add(isDefault ? "1" : "0");
                                        String[] argsArray = args.toArray(new String[args.size()]);
                                        database.execSQL(query, argsArray);
                                    }
                                }
                            }
                        }
                    }
                }
                // Save champsOptions
                query =
                        "INSERT INTO zd_champs_options ("
                                + "champ_id, "
                                + "option_id, "
                                + "position "
                                + ") VALUES (?, ?, ?) ";
                // Third pass writes the field-to-option links. Each position is the option's index
                // in custom_field_options, and articleInSection orders options by it. The INSERT
                // is plain here, so a failing insert ends the whole save.
                champsNumber = champs.length();
                champ = null;
                for (n = 0; n <= champsNumber - 1; n++) {
                    try {
                        champ = champs.getJSONObject(n);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (champ != null) {
                        // get data
                        String idChamp = SSJSONUtils.getStringValue(champ, "id");
                        JSONArray options = SSJSONUtils.getJSONArray(champ, "custom_field_options");
                        if (options != null) {
                            // insert data
                            for (int z = 0; z <= options.length() - 1; z++) {
                                JSONObject option = options.getJSONObject(z);
                                if (option != null) {
                                    // get data
                                    String idOption = SSJSONUtils.getStringValue(option, "id");
                                    // The link only needs an option id, so it is written even when
                                    // that option was skipped above for lacking a name or value.
                                    if(idOption != null) {
                                        // insert data
                                        List<String> args = new ArrayList<>();
                                        args.add(idChamp);
                                        args.add(idOption);
                                        args.add(z + "");
                                        String[] argsArray = args.toArray(new String[args.size()]);
                                        database.execSQL(query, argsArray);
                                    }
                                }
                            }
                        }
                    }
                }
                // Database update end
                database.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSZendeskDAO", "Error while saveChamps : " + e.getMessage());
            } finally {
                if (ssQueriesLibrary != null) {
                    try {
                        ssQueriesLibrary.close();
                    } catch (Exception e) {
                        SSUtils.log("SSZendeskDAO", "Error while saveChamps : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }

    // * * *  * * *  * * *  * * *
    // GET

    // Get zendesk categories
    public static List<ZDCategorie> categories(Context context) {
        List<ZDCategorie> categories = new ArrayList<>();
        // Rows are added in position order. An exception mid-read is logged, and the rows already
        // added are returned.
        ZDCategorie categorie = new ZDCategorie();
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        Cursor cursor = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // COALESCE turns NULL columns into '', so getString never yields null here.
            String query =
                    "SELECT COALESCE(id_categorie, ''), "
                            + "COALESCE(name, '') "
                            + "FROM zd_categories "
                            + "ORDER BY position ASC ";
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                categorie = new ZDCategorie();
                categorie.setIdCategorie(cursor.getString(0));
                categorie.setNom(cursor.getString(1));
                categories.add(categorie);
            }
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error categories : " + e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                if(cursor != null) cursor.close();
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error categories : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return categories;
    }

    // Get zendesk sections for category
    public static ArrayList<ZDSection> sectionsInCategorie(Context context, String idCategorie) {
        // An unknown or null-matching category simply yields an empty list.
        ArrayList<ZDSection> sections = new ArrayList<>();
        ZDSection section = null;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        Cursor cursor = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // Only sections named by at least one article's section_id are listed. Equal positions
            // are ordered by id descending, and COALESCE(id_section, 0) gives "0" for a NULL id.
            String query =  "SELECT COALESCE(id_section, 0), "
                    + "COALESCE(name, '') "
                    + "FROM zd_sections "
                    + "WHERE categorie_id = ? "
                    + "AND id_section IN (SELECT section_id FROM zd_articles) "
                    + "ORDER BY position ASC, "
                    + "id_section DESC ";
            List<String> args = new ArrayList<>();
            args.add(idCategorie);
            String[] argsArray = args.toArray(new String[args.size()]);
            cursor = database.rawQuery(query, argsArray);
            while (cursor.moveToNext()) {
                section = new ZDSection();
                section.setIdSection(cursor.getString(0));
                section.setNom(cursor.getString(1));
                sections.add(section);
            }
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error sections : " + e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                if(cursor != null) cursor.close();
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error sections : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return sections;
    }

    // Get zendesk section
    public static ZDSection section(Context context, String idSection) {
        // Stays null when no section has that id or the section has no articles, so callers must
        // check for null.
        ZDSection section = null;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        Cursor cursor = null;
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            String query =  "SELECT COALESCE(id_section, 0), "
                    + "COALESCE(name, '') "
                    + "FROM zd_sections "
                    + "WHERE id_section = ? "
                    + "AND id_section IN (SELECT section_id FROM zd_articles) ";
            List<String> args = new ArrayList<>();
            args.add(idSection);
            String[] argsArray = args.toArray(new String[args.size()]);
            cursor = database.rawQuery(query, argsArray);
            // If several rows matched, each replaces the previous one, so the last row wins.
            while (cursor.moveToNext()) {
                section = new ZDSection();
                section.setIdSection(cursor.getString(0));
                section.setNom(cursor.getString(1));
            }
        } catch (Exception e) {
            SSUtils.log("SSZendeskDAO", "Error section : " + e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                if(cursor != null) cursor.close();
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error section : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        return section;
    }

    // Get zendesk articles for section
    public static ZDArticle articleInSection(Context context, String idSection) {
        // Returned even when the section has no articles, so an empty ZDArticle rather than null
        // means nothing was found.
        ZDArticle article = new ZDArticle();
        ZDChamp champ = null;
        ZDOption option = null;
        SQLiteDatabase database = null;
        SSQueriesLibrary ssQueriesLibrary = null;
        Cursor cursor = null;
        // The temp ids hold the last article, field, option and option group seen. "" means "none
        // yet", which also equals the '' that COALESCE gives for LEFT JOIN columns with no match.
        String tempIdArticle = "";
        String tempIdChamp = "";
        String tempIdOption = "";
        String tempIdSpecialOption = "";
        SSQueriesLibrary.lockBase();
        try {
            ssQueriesLibrary = new SSQueriesLibrary(context);
            database = ssQueriesLibrary.getWritableDatabase();
            // The joins flatten the article into one row per field and option. A form with two
            // fields holding 3 and 0 options gives 4 rows, the last carrying '' option columns.
            // fc.champ_id IN zd_champs drops links to fields that saveChamps filtered out.
            String query =
                    "SELECT COALESCE(a.id_article, 0), "
                            + "COALESCE(a.name, ''), "
                            + "COALESCE(a.body, ''), "
                            + "COALESCE(f.id_formulaire, ''), "
                            + "COALESCE(f.name, ''), "
                            + "COALESCE(a.motif_id, 0), "
                            + "COALESCE(c.id_champ, ''), "
                            + "COALESCE(c.name, ''), "
                            + "COALESCE(c.type, ''), "
                            + "COALESCE(c.regexp, ''), "
                            + "COALESCE(c.is_required, 0), "
                            + "COALESCE(o.id_option, ''), "
                            + "COALESCE(o.name, ''), "
                            + "COALESCE(o.value, ''), "
                            + "COALESCE(o.is_default, 0) "
                            + "FROM zd_articles a "
                            + "LEFT JOIN zd_formulaires f ON (a.formulaire_id = f.id_formulaire) "
                            + "LEFT JOIN zd_formulaires_champs fc ON (f.id_formulaire = fc.formulaire_id AND fc.champ_id IN (SELECT id_champ FROM zd_champs)) "
                            + "LEFT JOIN zd_champs c ON (fc.champ_id = c.id_champ) "
                            + "LEFT JOIN zd_champs_options co ON (c.id_champ = co.champ_id) "
                            + "LEFT JOIN zd_options o ON (co.option_id = o.id_option) "
                            + "WHERE section_id = ? "
                            + "ORDER BY a.id_article ASC, "
                            + "f.id_formulaire ASC, "
                            + "fc.position ASC, "
                            + "co.position ASC ";
            List<String> args = new ArrayList<>();
            args.add(idSection);
            String[] argsArray = args.toArray(new String[args.size()]);
            cursor = database.rawQuery(query, argsArray);
            // The ORDER BY keeps each article's rows together and, inside it, each field's rows
            // together in form order. The change detection below depends on that grouping.
            while (cursor.moveToNext()) {
                // article
                String idArticle = cursor.getString(0);
                if(!idArticle.contentEquals(tempIdArticle)) {
                    // only the first article of the section is built
                    if(tempIdArticle.length() > 0) break;
                    article.setIdArticle(idArticle);
                    tempIdArticle = idArticle;
                    article.setNom(cursor.getString(1));
                    article.setBody(cursor.getString(2));
                    // formulaire
                    String idFormulaire = cursor.getString(3);
                    // '' means no form matched, so the form's id, name and motif are left unset.
                    if(idFormulaire.length() > 0) {
                        article.getFormulaire().setIdFormulaire(idFormulaire);
                        article.getFormulaire().setNom(cursor.getString(4));
                        // The motif comes from the article row (a.motif_id) but is stored on the
                        // form.
                        article.getFormulaire().setMotif(cursor.getString(5));
                    }
                    // champs and options
                    tempIdChamp = "";
                }
                // champ
                String idChamp = cursor.getString(6);
                // A new field starts when the id changes. On the first row "" is compared with the
                // reset "", so an article whose form has no fields adds no ZDChamp.
                if(!idChamp.contentEquals(tempIdChamp)) {
                    // get data
                    champ = new ZDChamp();
                    champ.setIdChamp(idChamp);
                    tempIdChamp = idChamp;
                    champ.setNom(cursor.getString(7));
                    champ.setType(cursor.getString(8));
                    champ.setRegexp(cursor.getString(9));
                    Integer isRequiredInt = cursor.getInt(10);
                    // is_required was saved as "1" or "0", and COALESCE gives 0 when no field
                    // matched.
                    champ.setRequired(isRequiredInt == 1);
                    // insert each champs
                    article.getFormulaire().getChamps().add(champ);
                    // options
                    tempIdOption = "";
                    tempIdSpecialOption = "";
                }
                // option
                String idOption = cursor.getString(11);
                // A field without options gives '' here, equal to the reset tempIdOption, so no
                // empty option is added.
                if(!idOption.contentEquals(tempIdOption)) {
                    // get data
                    String nom = cursor.getString(12);
                    option = new ZDOption();
                    option.setIdOption(idOption);
                    tempIdOption = idOption;
                    option.setValeur(cursor.getString(13));
                    Integer isDefaultInt = cursor.getInt(14);
                    option.setDefault(isDefaultInt == 1);
                    // real options are selectable
                    option.setCanSelect(true);
                    // if option separed by "::" it's a section
                    String[] subs = nom.split(Pattern.quote("::"));
                    // The last ZDChamp in the list is the field being built. Once it has a group
                    // header, later options are grouped even without "::". For example,
                    // "Fruit::Apple", "Fruit::Pear", "Other" give header Fruit, Apple, Pear,
                    // header Other, Other. A three-part name like "a::b::c" is only grouped if the
                    // field already has groups, and then gets header "a" and label "a".
                    if(subs.length == 2 || article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).isHasOptionsSections()) {
                        // A header is added only when the group part differs from the previous
                        // one, so consecutive options of one group share a header. A group that
                        // returns after another group gets a second header.
                        if(!subs[0].contentEquals(tempIdSpecialOption)) {
                            tempIdSpecialOption = subs[0];
                            // insert new section
                            ZDOption option2 = new ZDOption();
                            option2.setNom(subs[0]);
                            // Headers are ZDOption entries with only a name and canSelect false.
                            // They sit in the same options list, just before their first option.
                            option2.setCanSelect(false);
                            article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).getOptions().add(option2);
                            // set champ to have sections options
                            article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).setHasOptionsSections(true);
                        }
                        // get name without section
                        if(subs.length == 2) {
                            option.setNom(subs[1]);
                        } else {
                            option.setNom(subs[0]);
                        }
                    } else {
                        option.setNom(nom);
                    }
                    // insert each options
                    article.getFormulaire().getChamps().get(article.getFormulaire().getChamps().size() - 1).getOptions().add(option);
                }

            }
        } catch (Exception e) {
            // On error the partly built article is still returned, with whatever fields and
            // options were added before the exception.
            SSUtils.log("SSZendeskDAO", "Error articleInSection : " + e.getMessage());
        } finally {
            if(ssQueriesLibrary != null){
                if(cursor != null) cursor.close();
                try {
                    ssQueriesLibrary.close();
                } catch(Exception e) {
                    SSUtils.log("SSZendeskDAO", "Error articleInSection : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }
        // return result
        return article;
    }

}
