/*
 * Copies CMS content delivered as org.json arrays into local SQLite tables, and reads those tables
 * back as model objects for the screens. Each save method takes the shared lock, opens its own
 * connection, and runs one explicit transaction that deletes a table and refills it from the
 * array. Each read method builds a SELECT, maps every cursor row onto a model, and always clears
 * SSQueriesLibrary.baseIsLocked in its finally block. Many reads join tables filled by different
 * saves, or look up an id stored under a key in the configurations table, so the matching saves
 * must have run first.
 */
package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavan.common.models.carte.SSVisibilite;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.cms.SSFlag;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.models.cms.SSSplashscreen;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.cms.SSVideo;
import com.ixdavan.common.models.cms.SSWidget;
import com.ixdavan.common.models.commons.SSMenuItem;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helper made only of static methods. No connection or cursor outlives a call: each
 * method creates its own SSQueriesLibrary and closes it in finally. Callers see failures only as
 * log output and an empty or partial result, never as a thrown exception.
 */
public class SSCmsDAO {

    // function définitions : jobs
    public static void saveJobs(Context context, JSONArray jobs) {
        // A null or empty array returns at once, without locking or opening the database, so the
        // jobs already stored stay as they are.
        if (jobs != null && jobs.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                // The lock is taken before the helper is built and is released by setting
                // baseIsLocked back to false in finally. That happens even when the open, the
                // delete or an insert throws, so a failed save cannot leave the flag set for the
                // next caller.
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                // The DELETE runs inside the explicit transaction. Any exception before COMMIT
                // jumps to the catch, so the emptying of the table and the partial inserts are
                // never committed together.
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM jobs");

                String query = "INSERT INTO jobs (";
                query += "id_job, ";
                query += "name, ";
                query += "description, ";
                query += "icone ";
                // There are four placeholders, filled in order from args. Adding a column means
                // adding a name here, a placeholder, and an args entry at the same position.
                query += ") VALUES (?, ?, ?, ?) ";
                JSONObject job = null;
                // The index runs from 0 to length-1, so every element of the array is tried once.
                for (int j = 0; j <= jobs.length()-1; j++) {
                    try {
                        job = jobs.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (job != null) {
                        // The source key is id_job, while the icon value is read from the "icon"
                        // key. That icon is a fonticon id, which jobs() later turns into a unicode
                        // glyph through a LEFT JOIN.
                        Integer idJob = SSJSONUtils.getNullableIntegerValue(job, "id_job");
                        String name = SSJSONUtils.getNullableStringValue(job, "name");
                        String description = SSJSONUtils.getStringValue(job, "description");
                        String icone = SSJSONUtils.getNullableStringValue(job, "icon"); // id fonticon

                        // An entry with no id or no name is skipped and adds no row. The
                        // description and icon are inserted whatever they hold.
                        if (idJob != null && name != null) {
                            List<String> args = new ArrayList<String>();
                            args.add(String.valueOf(idJob));
                            args.add(name);
                            args.add(description);
                            args.add(icone);

                            // The values are passed as bind arguments rather than pasted into the
                            // SQL text, so quotes or commas in a name or description cannot change
                            // the statement.
                            db.execSQL(query, args.toArray(new String[args.size()]));
                        }
                    }
                }

                // COMMIT makes the delete and all the inserts visible at the same moment. Readers
                // never see a half-refilled jobs table from this call.
                db.execSQL("COMMIT;");
                System.out.println("saveJobs");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveJobs : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveJobs : " + e.getMessage());
                    }
                }
                // The flag is cleared last, after the connection is closed, and on both the
                // success path and the failure path.
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : videos
    public static void saveVideos(Context context, JSONArray videos) {
        // Same flow as saveJobs, but for the videos table. It does nothing when the array is null
        // or empty.
        if (videos != null && videos.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                // Every stored video is removed first, so after COMMIT the table holds exactly the
                // valid entries of this array.
                db.execSQL("DELETE FROM videos");

                String query = "INSERT INTO videos (";
                query += "id_video, ";
                query += "slug, ";
                query += "orientation ";
                query += ") VALUES (?, ?, ?) ";
                JSONObject video = null;
                for (int j = 0; j <= videos.length()-1; j++) {
                    try {
                        video = videos.getJSONObject(j);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (video != null) {
                        Integer idVideo = SSJSONUtils.getNullableIntegerValue(video, "id_video");
                        String slug = SSJSONUtils.getNullableStringValue(video, "slug");
                        Integer orientation = SSJSONUtils.getNullableIntegerValue(video,"orientation");

                        // All three values are required. An entry with no id, slug or orientation
                        // is skipped and does not stop the others.
                        if (idVideo != null && slug != null && orientation != null) {
                            List<String> args = new ArrayList<String>();
                            args.add(String.valueOf(idVideo));
                            args.add(String.valueOf(slug));
                            // Orientation is an Integer, so String.valueOf stores its decimal
                            // text, for example "1".
                            args.add(String.valueOf(orientation));

                            // Each valid entry becomes one row. The same prepared query text is
                            // reused for every entry.
                            db.execSQL(query, args.toArray(new String[args.size()]));
                        }
                    }
                }

                db.execSQL("COMMIT;");
                System.out.println("saveVideos");
            } catch (Exception e) {
                SSUtils.log("SSCMSDAO", "Error while saveVideos : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSCMSDAO", "Error while saveVideos : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : bannieres
    public static void saveBannieres(Context context, JSONArray bannieres) {
        // Rebuilds the banners in two passes over the same array. The first pass writes one
        // bannieres row per active app banner. The second pass writes its per-weekday visibility
        // windows into bannieres_visibilites. Both passes share one transaction.
        if (bannieres != null && bannieres.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                // The child table is cleared before the parent, and both are rebuilt before
                // COMMIT. Visibility rows therefore never point at banners from an earlier save.
                db.execSQL("DELETE FROM bannieres_visibilites");
                db.execSQL("DELETE FROM bannieres");

                String query = "INSERT INTO bannieres (";
                query += "id_banniere, ";
                query += "banniere_groupe_id, ";
                query += "link, ";
                query += "link_text, ";
                query += "legende, ";
                query += "description, ";
                query += "picture, ";
                query += "picture_landscape, ";
                query += "id_push_campaign, ";
                query += "name_campaign, ";
                query += "name_design, ";
                query += "location_design, ";
                query += "discount, ";
                query += "vae, ";
                query += "vad, ";
                query += "nb_rows, ";
                query += "customer_groupes, ";
                query += "all_stores, ";
                query += "show_if_no_store, ";
                query += "visibility_from, ";
                query += "visibility_to, ";
                query += "stores, ";
                query += "mode_display, ";
                query += "product_id, ";
                query += "nbr_visibility_day, ";
                query += "position ";
                // There are twenty-six placeholders, matching the twenty-six column names above.
                // The arguments list below must add exactly one value per column, in this order.
                query += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                JSONObject banniere;

                for (int i = 0; i < bannieres.length(); i++) {
                    // Unlike the jobs and videos loops, this call is not wrapped in its own try. A
                    // non-object element throws JSONException up to the outer catch, and the whole
                    // save is left uncommitted.
                    banniere = bannieres.getJSONObject(i);

                    if (banniere != null) {
                        boolean active = SSJSONUtils.getBooleanValue(banniere, "active");
                        boolean apps = SSJSONUtils.getBooleanValue(banniere, "app");
                        Integer idBanniere = SSJSONUtils.getNullableIntegerValue(banniere, "id_banner");

                        // Only banners flagged both active and app, with an id, are stored. The
                        // second pass applies the same test, so visibility rows exist only for
                        // stored banners.
                        if (active == true && apps == true && idBanniere != null) {
                            // Banniere
                           List<String> arguments = new ArrayList<String>();
                           arguments.add(String.valueOf(idBanniere));
                           // id_banner_group goes into banniere_groupe_id. The splash-screen and
                           // onboarding reads match this column against a configurations value.
                           arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "id_banner_group")));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "link"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "link_text"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "legend"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "description"));
                           // The source key picture_portrait fills the picture column, and
                           // picture_apps fills picture_landscape. bannieres() reads
                           // picture_landscape, while splashscreens() and tutoriels() read
                           // picture.
                           arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "picture_portrait")));
                           arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "picture_apps")));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "id_push_campaign"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "name_campaign"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "name_design"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "location_design"));
                           arguments.add(SSJSONUtils.getStringValue(banniere, "discount"));
                           // The booleans are stored as the text "1" or "0". bannieres() keeps
                           // only rows whose vae or vad equals 1, depending on its vae argument.
                           arguments.add(SSJSONUtils.getBooleanValue(banniere, "vae") ? "1" : "0");
                           arguments.add(SSJSONUtils.getBooleanValue(banniere, "vad") ? "1" : "0");
                           // The source key size_apps fills the nb_rows column.
                           arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "size_apps")));

                            // Customer group ids are joined with a comma before, between and after
                            // them. For [3, 17] this gives ",3,17,", so a LIKE '%,17,%' pattern
                            // matches while '%,7,%' does not. When the key is absent or the array
                            // is empty, the empty string is stored.
                            JSONArray tmpAdresses = SSJSONUtils.getJSONArray(banniere, "customer_group");
                            if (tmpAdresses != null && tmpAdresses.length() > 0) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(",");
                                for (int k = 0; k < tmpAdresses.length(); k++) {
                                    if (k > 0) {
                                        sb.append(",");
                                    }
                                    sb.append(tmpAdresses.getString(k));
                                }
                                sb.append(",");

                                arguments.add(sb.toString());
                            } else {
                                arguments.add("");
                            }

                           // all_store becomes "1" or "0". bannieres() accepts a banner for any
                           // store when this column is 1.
                           arguments.add(SSJSONUtils.getBooleanValue(banniere, "all_store") ? "1" : "0");
                           arguments.add(SSJSONUtils.getBooleanValue(banniere, "show_if_no_store") ? "1" : "0");

                           // The start date is parsed with the yyyyMMddHHmmss template and stored
                           // as seconds, with a fraction, since the epoch. For example, 1500 ms
                           // gives "1.5". An empty value gives "0.0", so the window starts with no
                           // lower limit.
                           String from = SSJSONUtils.getStringValue(banniere, "from");
                           if (from.length() > 0) {
                               // SSFormatters.date may not return a Date. In that case getTime
                               // throws, the outer catch runs, and the whole banner save is left
                               // uncommitted.
                               arguments.add(String.valueOf(SSFormatters.date(context, from, SSFormattersTemplate.yyyyMMddHHmmss).getTime()/1000.0));
                           } else {
                               arguments.add("0.0");
                           }

                            // An empty end date gives 3000000000.0. That is the same value the
                            // read queries put in COALESCE for a missing visibility_to, so an open
                            // end behaves the same either way.
                            String to = SSJSONUtils.getStringValue(banniere, "to");
                            if (to.length() > 0) {
                                arguments.add(String.valueOf(SSFormatters.date(context, to, SSFormattersTemplate.yyyyMMddHHmmss).getTime()/1000.0));
                            } else {
                                arguments.add("3000000000.0");
                            }

                           // Store ids get the same comma framing as the groups. bannieres() then
                           // looks for ",<store id>," inside this column.
                           JSONArray tmpPdvs = SSJSONUtils.getJSONArray(banniere, "stores");
                           if (tmpPdvs != null && tmpPdvs.length() > 0) {
                               StringBuilder sb = new StringBuilder();
                               sb.append(",");
                               for (int k = 0; k < tmpPdvs.length(); k++) {
                                   if (k > 0) {
                                       sb.append(",");
                                   }
                                   sb.append(tmpPdvs.getString(k));
                               }
                               sb.append(",");

                               arguments.add(sb.toString());
                           } else {
                               arguments.add("");
                           }

                            // mode_display, id_product, nbr_visibility_day and position are stored
                            // as integer text. position drives the splash-screen order.
                            arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "mode_display")));
                            arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "id_product")));
                            arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "nbr_visibility_day")));
                            arguments.add(String.valueOf(SSJSONUtils.getIntValue(banniere, "position")));


                           // One bannieres row is written per accepted banner, before any
                           // visibility row, within the open transaction.
                           db.execSQL(query, arguments.toArray(new String[arguments.size()]));
                        }
                    }
                }

                // The second pass reads the array again from the start. It writes one row per
                // banner and per day on which that banner is active.
                String query2 = "INSERT INTO bannieres_visibilites (";
                query2 += "banniere_id, ";
                query2 += "jour_id, ";
                query2 += "visibility_from, ";
                query2 += "visibility_to ";
                query2 += ") VALUES (?, ?, ?, ?) ";

                for (int i = 0; i < bannieres.length(); i++) {
                    banniere = bannieres.getJSONObject(i);

                    if (banniere != null) {
                        boolean active = SSJSONUtils.getBooleanValue(banniere, "active");
                        boolean apps = SSJSONUtils.getBooleanValue(banniere, "app");
                        Integer idBanniere = SSJSONUtils.getNullableIntegerValue(banniere, "id_banner");

                        if (active == true && apps == true && idBanniere != null) {
                            // VISIBILITY
                            List<SSVisibilite> visibilites = new ArrayList<SSVisibilite>();
                            // JSONObject.get throws JSONException when the "visibility" key is
                            // absent. That aborts the rest of the save through the outer catch.
                            Object vis = banniere.get("visibility");
                            if (vis instanceof String) {
                                // The string "always" yields seven default-built entries, one per
                                // day. Any other string leaves the list empty, so that banner gets
                                // no visibility rows.
                                if (((String) vis).contentEquals("always")) {
                                    for (int j = 0; j < 7; j++) {
                                        visibilites.add(new SSVisibilite());
                                    }
                                }
                            } else if (vis instanceof JSONObject) {
                                // A single object starts from seven inactive days. Then it turns
                                // on only the one day it names.
                                for (int j = 0; j < 7; j++) {
                                    visibilites.add(new SSVisibilite(false));
                                }

                                JSONObject tmp = (JSONObject) vis;
                                int day = SSJSONUtils.getIntValue(tmp, "day");
                                // Only day values 1 to 6 pass this test. Adding 6 and taking the
                                // result modulo 7 gives position day-1: day 1 gives 7 % 7 = 0, and
                                // day 6 gives 12 % 7 = 5. Any other value leaves all seven days
                                // inactive.
                                if (day > 0 && day < visibilites.size()) {
                                    day = day + 6;
                                    int position = day % 7;
                                    visibilites.set(position, new SSVisibilite(tmp));
                                }
                            } else if (vis instanceof JSONArray) {
                                // An array starts from seven inactive days, and each entry turns
                                // on the day it names. A later entry for the same day replaces the
                                // earlier one.
                                for (int j = 0; j < 7; j++) {
                                    visibilites.add(new SSVisibilite(false));
                                }

                                JSONArray tmp = (JSONArray) vis;
                                JSONObject date;
                                for (int j = 0; j < tmp.length(); j++) {
                                    // A non-object entry in the visibility array throws
                                    // JSONException here, which again aborts the whole save.
                                    date = tmp.getJSONObject(j);
                                    int day = SSJSONUtils.getIntValue(date, "day");
                                    if (day > 0 && day < visibilites.size()) {
                                        day = day + 6;
                                        int position = day % 7;
                                        visibilites.set(position, new SSVisibilite(date));
                                    }
                                }
                            }

                            List<String> args;
                            // The list index j, from 0 to 6, is what is stored as jour_id. Readers
                            // must bind a day number that uses this same numbering.
                            for (int j = 0; j < visibilites.size(); j++) {
                                SSVisibilite visibilite = visibilites.get(j);

                                // Inactive days write nothing. A reader that asks for such a day
                                // finds no visibility row, so it does not return the banner.
                                if (visibilite.isActive()) {
                                    args = new ArrayList<String>();
                                    args.add(String.valueOf(idBanniere));
                                    args.add(String.valueOf(j));

                                    try {
                                        // The from time loses its colons and is divided by 100.
                                        // For example, "09:30:00" becomes "093000", then 93000,
                                        // then 930, the HHmm form the reads compare against. If
                                        // getFrom is null or not numeric, the empty string is
                                        // stored instead.
                                        args.add(String.valueOf(Integer.parseInt(visibilite.getFrom().replace(":", ""))/100));
                                    } catch (Exception e) {
                                        args.add("");
                                    }
                                    try {
                                        // The end time is converted the same way. For example,
                                        // "18:00:00" becomes 1800. On failure the empty string is
                                        // stored.
                                        args.add(String.valueOf(Integer.parseInt(visibilite.getTo().replace(":", ""))/100));
                                    } catch (Exception e) {
                                        args.add("");
                                    }

                                    db.execSQL(query2, args.toArray(new String[args.size()]));
                                }
                            }
                        }
                    }
                }

                // Both tables are committed together, so a reader sees either the full old set of
                // banners or the full new one.
                db.execSQL("COMMIT;");
                System.out.println("saveBannieres");
            } catch (Exception e) {
                SSUtils.log("SSCMSDAO", "Error while saveBannieres : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSCMSDAO", "Error while saveBannieres : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : actualites
    public static void saveActualites(Context context, JSONArray actualites) {
        // Replaces the actualites table from the array. Dates are stored as whole seconds so the
        // reads can rebuild a Date from them.
        if (actualites != null && actualites.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM actualites");

                String query = "INSERT INTO actualites (";
                query += "id_actualite, ";
                query += "date, ";
                query += "title, ";
                query += "description_short, ";
                query += "description, ";
                query += "picture, ";
                query += "picture2, ";
                query += "link, ";
                query += "app_text, ";
                query += "app_link ";
                query += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                JSONObject actualite = null;
                for (int i = 0; i <= actualites.length()-1; i++) {
                    try {
                        actualite = actualites.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (actualite != null) {
                        // These are the source keys: id_news, date_display, image_thumbnail,
                        // image_banner, app_btn_text and app_btn_link. They map to the
                        // id_actualite, date, picture, picture2, app_text and app_link columns.
                        Integer idActualite = SSJSONUtils.getNullableIntegerValue(actualite, "id_news");
                        String date = SSJSONUtils.getNullableStringValue(actualite, "date_display");
                        String title = SSJSONUtils.getNullableStringValue(actualite, "title");
                        String description = SSJSONUtils.getNullableStringValue(actualite, "description");
                        String picture = SSJSONUtils.getStringValue(actualite, "image_thumbnail");
                        String picture2 = SSJSONUtils.getStringValue(actualite, "image_banner");
                        String link = SSJSONUtils.getNullableStringValue(actualite, "link");
                        String  appText = SSJSONUtils.getNullableStringValue(actualite, "app_btn_text");
                        String  appLink = SSJSONUtils.getNullableStringValue(actualite, "app_btn_link");
                        String description_short = SSJSONUtils.getNullableStringValue(actualite, "description_short");




                        // An entry needs an id, a title, a description and a link. The date, the
                        // short description and the app button fields are optional.
                        if (idActualite != null && title != null && description != null && link != null) {
                            List<String> args = new ArrayList<String>();
                            args.add(String.valueOf(idActualite));
                            if (date != null) {
                                // date stockée en secondes
                                Date result = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss", Locale.FRANCE).parse(date);
                                // The text is parsed as yyyy-MM-dd HH:mm:ss with a French locale,
                                // and the milliseconds are divided by 1000. For example, 1500000
                                // ms gives 1500. A badly formed date throws ParseException to the
                                // outer catch, and nothing from this call is committed.
                                args.add(String.valueOf((result.getTime() / 1000L)));
                            } else {
                                // A missing date stores 0. The reads then rebuild it as the epoch
                                // start.
                                args.add(String.valueOf(0));
                            }
                            args.add(String.valueOf(title));
                            // A missing short description is stored as the empty string rather
                            // than null.
                            if (description_short!=null) {
                                args.add(description_short);
                            } else {
                                args.add("");
                            }
                            args.add(String.valueOf(description));
                            args.add(picture);
                            args.add(picture2);
                            args.add(String.valueOf(link));
                            // The app text and app link may be null. The read queries wrap both
                            // columns in COALESCE with ''.
                            args.add(appText);
                            args.add(appLink);



                            // One row is written per valid news entry.
                            db.execSQL(query, args.toArray(new String[args.size()]));
                        }
                    }
                }

                db.execSQL("COMMIT;");
                System.out.println("saveActualites");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveActualites" + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveActualites : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : flags
    public static void saveFlags(Context context, JSONArray actualites) {
        // The array holds flag objects, despite the parameter name, and each flag lists its news
        // ids. The first pass fills flags, and the second pass fills the actualites_flags link
        // table. Both passes share one transaction.
        if (actualites != null && actualites.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM flags");

                // INSERT OR REPLACE means that, if the table has a uniqueness constraint on these
                // rows, a repeated flag replaces the earlier row instead of making the statement
                // fail.
                String query = "INSERT OR REPLACE INTO flags (";
                query += "id_flag, ";
                query += "name, ";
                query += "is_visible, ";
                query += "is_news ";
                query += ") VALUES (?, ?, ?, ?) ";
                JSONObject flag = null;
                for (int i = 0; i <= actualites.length()-1; i++) {
                    try {
                        flag = actualites.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (flag != null) {
                        Integer idFlag = SSJSONUtils.getNullableIntegerValue(flag, "id_news_flag");
                        String name = SSJSONUtils.getNullableStringValue(flag, "name");
                        // The visible and is_news values become "1" or "0". flags() lists only
                        // flags where both are 1.
                        boolean visible = SSJSONUtils.getBooleanValue(flag, "visible");
                        boolean isActualite = SSJSONUtils.getBooleanValue(flag, "is_news");

                        if (idFlag != null && name != null) {
                            List<String> args = new ArrayList<String>();
                            args.add(String.valueOf(idFlag));
                            args.add(String.valueOf(name));
                            args.add(visible ? "1" : "0");
                            args.add(isActualite ? "1" : "0");

                            db.execSQL(query, args.toArray(new String[args.size()]));
                        }
                    }
                }

                // The link table is cleared only here, after the flags are written but still
                // before COMMIT. Both tables change together.
                db.execSQL("DELETE FROM actualites_flags");

                query = "INSERT OR REPLACE INTO actualites_flags (";
                query += "actualite_id, ";
                query += "flag_id, ";
                query += "position ";
                query += ") VALUES (?, ?, ?) ";
                // The variable is reset so the second pass starts without a leftover object from
                // the first pass.
                flag = null;
                for (int a = 0; a <= actualites.length()-1; a++) {
                    try {
                        flag = actualites.getJSONObject(a);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (flag != null) {
                        Integer idFlag = SSJSONUtils.getNullableIntegerValue(flag, "id_news_flag");
                        JSONArray news = SSJSONUtils.getJSONArray(flag, "news");
                        if (idFlag != null && news != null) {
                            for (int i = 0; i < news.length(); i++) {
                                // Each news id is taken as a string. Its index i in the flag's
                                // list is stored as position, which the reads order by.
                                String idActualite = news.getString(i);
                                if (idActualite != null) {
                                    List<String> args = new ArrayList<String>();
                                    args.add(idActualite);
                                    args.add(String.valueOf(idFlag));
                                    args.add(String.valueOf(i));

                                    db.execSQL(query, args.toArray(new String[args.size()]));
                                }
                            }
                        }
                    }
                }

                // The flags and their links are committed together. A failure anywhere before this
                // leaves both tables as they were.
                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveFlags" + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveFlags : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // functions définition : groupes
    public static void saveGroupes(Context context, JSONArray groupes) {
        // Replaces the widget groups. Each group links a slug to the collection shown by default
        // for it.
        if (groupes != null && groupes.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM groupes");

                String query = "INSERT INTO groupes (";
                query += "id_groupe, ";
                query += "slug, ";
                query += "default_collection_id ";
                query += ") VALUES (?, ?, ?) ";
                JSONObject groupe = null;
                for (int i = 0; i <= groupes.length()-1; i++) {
                    try {
                        groupe = groupes.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (groupe != null) {
                        Integer idGroupe = SSJSONUtils.getNullableIntegerValue(groupe, "id_widget_group");
                        // The slug comes from the key spelled "indentifiant". instances() and
                        // widget() look groups up by this slug.
                        String slug = SSJSONUtils.getStringValue(groupe, "indentifiant");
                        String default_collection = SSJSONUtils.getStringValue(groupe, "default_collection");

                        // An entry is stored only when the group id, the slug and the default
                        // collection are all non-null.
                        if (idGroupe != null && slug != null && default_collection != null) {
                            List<String> args = new ArrayList<String>();
                            args.add(String.valueOf(idGroupe));
                            args.add(String.valueOf(slug));
                            args.add(String.valueOf(default_collection));

                            db.execSQL(query, args.toArray(new String[args.size()]));
                        }
                    }
                }

                db.execSQL("COMMIT;");
                System.out.println("saveGroupes");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveGroupes" + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveGroupes : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : collections
    public static void saveCollections(Context context, JSONArray collections) {
        // Rebuilds only the collections_instances link table. Each instance of a collection gets
        // its index in the collection's array as position.
        if (collections != null && collections.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM collections_instances");

                String query = "INSERT INTO collections_instances (";
                query += "collection_id, ";
                query += "instance_id, ";
                query += "position ";
                query += ") VALUES (?, ?, ?) ";
                JSONObject collection = null;
                for (int i = 0; i <= collections.length()-1; i++) {
                    try {
                        collection = collections.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (collection != null) {
                        Integer idCollection = SSJSONUtils.getNullableIntegerValue(collection, "id_widget_collection");
                        JSONArray instances = SSJSONUtils.getJSONArray(collection, "instance");

                        // Collections with no id, or with no instances or an empty list of them,
                        // add no rows.
                        if (idCollection != null && instances != null && instances.length() > 0) {
                            for (int j = 0; j <= instances.length()-1; j++) {
                                // A non-object instance entry throws here, outside the inner try,
                                // and aborts the whole save.
                                JSONObject instance = instances.getJSONObject(j);

                                if (instance != null) {
                                    String idInstance = SSJSONUtils.getNullableStringValue(instance, "id_widget_instance");

                                    if (idInstance != null) {
                                        try {
                                            List<String> args = new ArrayList<String>();
                                            args.add(String.valueOf(idCollection));
                                            args.add(String.valueOf(idInstance));
                                            // Position j is the order in the source array.
                                            // instances() sorts by it.
                                            args.add(String.valueOf(j));

                                            db.execSQL(query, args.toArray(new String[args.size()]));
                                        } catch (Exception e) {
                                            // une insertion en échec n'interrompt pas les suivantes
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                db.execSQL("COMMIT;");
                System.out.println("saveCollections");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveCollections" + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveCollections : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : instances
    public static void saveInstances(Context context, JSONArray instances) {
        // Replaces the instances table. No field is required: every object in the array becomes a
        // row.
        if (instances != null && instances.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM instances");

                String query = "INSERT INTO instances (";
                query += "id_instance, ";
                query += "name, ";
                query += "class_name, ";
                query += "content, ";
                query += "params ";
                query += ") VALUES (?, ?, ?, ?, ?) ";
                JSONObject instance = null;
                for (int i = 0; i <= instances.length()-1; i++) {
                    try {
                        instance = instances.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                    if (instance != null) {
                        // The id comes from getIntValue rather than a nullable getter, so a
                        // missing id is not detected and is stored as whatever value that helper
                        // returns.
                        int idInstance = SSJSONUtils.getIntValue(instance, "id_widget_instance");
                        String name = SSJSONUtils.getStringValue(instance, "name");
                        String className = SSJSONUtils.getStringValue(instance, "widget_class_name");
                        // content holds the Content entry of params, or "" when there are no
                        // params. The whole params object is also stored as JSON text, so widget()
                        // can parse it again and read its template.
                        JSONObject params = SSJSONUtils.getJSONObject(instance, "params");
                        String content = "";
                        if (params != null) {
                            content = SSJSONUtils.getStringValue(params, "Content");
                        }
                        List<String> args = new ArrayList<String>();
                        args.add(String.valueOf(idInstance));
                        args.add(name);
                        args.add(className);
                        args.add(content);
                        args.add(params != null ? params.toString() : "");

                        // Only rows whose element is a JSONObject are written. A failed
                        // getJSONObject is printed and skipped.
                        db.execSQL(query, args.toArray(new String[args.size()]));
                    }
                }

                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error while saveInstances" + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error while saveInstances : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : menus
    public static void saveMenus(Context context, JSONArray menus) {
        // Stores only the items of the menu whose identifiant is "hambappli". The rows are written
        // to menus_items, and menusItems() reads them back.
        if (menus != null && menus.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                // The table is cleared even if no menu matches. In that case an empty table is
                // committed.
                db.execSQL("DELETE FROM menus_items");

                String query = "INSERT INTO menus_items (";
                query += "label, ";
                query += "deeplink, ";
                query += "target ";
                query += ") VALUES (?, ?, ?) ";
                JSONObject menu;
                for (int i = 0; i < menus.length(); i++) {
                    // A non-object element throws JSONException and aborts the save before COMMIT.
                    menu = menus.getJSONObject(i);

                    if (SSJSONUtils.getStringValue(menu, "identifiant").contentEquals("hambappli")) {
                        JSONArray items = SSJSONUtils.getJSONArray(menu, "items");
                        if (items != null) {
                            JSONObject item;
                            for (int j = 0; j < items.length(); j++) {
                                item = items.getJSONObject(j);

                                String label = SSJSONUtils.getStringValue(item, "label");
                                String url = SSJSONUtils.getStringValue(item, "url");
                                String target = SSJSONUtils.getStringValue(item, "target");

                                // An item needs both a label and a url. Items with either one
                                // empty are skipped.
                                if (label.length() > 0 && url.length() > 0) {
                                    List<String> arguments = new ArrayList<String>();
                                    arguments.add(label);
                                    arguments.add(url);

                                    // An empty or null target is stored as "_self". That is the
                                    // same default menusItems() applies through COALESCE.
                                    if (target != null && target.length() > 0) {
                                        arguments.add(target);
                                    } else {
                                        arguments.add("_self");
                                    }

                                    db.execSQL(query, arguments.toArray(new String[arguments.size()]));
                                }
                            }
                        }
                        // The loop stops after the first matching menu, so later menus with the
                        // same identifiant are ignored.
                        break;
                    }
                }


                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSShopDAO", "Error saveMenus : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSShopDAO", "Error saveMenus : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }

    /**
     * Rebuilds the instagram_categories link table. Each post id in a category's posts array gets
     * its index as position.
     */
    public static void saveInstagramCategories(Context context, JSONArray instagramCategories) {
        if (instagramCategories != null && instagramCategories.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                db.execSQL("DELETE FROM instagram_categories");

                String query = "INSERT INTO instagram_categories (";
                query += "id_categorie, ";
                query += "post_id, ";
                query += "position ";
                query += ") VALUES (?, ?, ?) ";
                JSONObject instagramCategorie;
                for (int i = 0; i < instagramCategories.length(); i++) {
                    instagramCategorie = instagramCategories.getJSONObject(i);

                    String idInstaDisplayCategorie = SSJSONUtils.getStringValue(instagramCategorie, "id_insta_display_category");
                    JSONArray posts = SSJSONUtils.getJSONArray(instagramCategorie, "posts");
                    // A category needs a non-empty id and at least one post. Otherwise it adds no
                    // rows.
                    if (idInstaDisplayCategorie.length() > 0 && posts != null && posts.length() > 0) {
                        String post;
                        for (int j = 0; j < posts.length(); j++) {
                            post = posts.getString(j);
                            if (post != null && post.length() > 0) {
                                List<String> arguments = new ArrayList<String>();
                                arguments.add(idInstaDisplayCategorie);
                                arguments.add(post);
                                // Position j keeps the source order. instagrams() sorts by it when
                                // it lists a category.
                                arguments.add(String.valueOf(j));

                                db.execSQL(query, arguments.toArray(new String[arguments.size()]));
                            }
                        }
                    }
                }

                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }

    /**
     * Rebuilds the Instagram posts and their product links in two passes over the same array,
     * inside one transaction.
     */
    public static void saveInstagramPosts(Context context, JSONArray instagramPosts) {
        if (instagramPosts != null && instagramPosts.length() > 0) {
            SSQueriesLibrary database = null;
            SQLiteDatabase db = null;

            try {
                SSQueriesLibrary.lockBase();

                database = new SSQueriesLibrary(context);
                db = database.getWritableDatabase();
                db.execSQL("BEGIN;");
                // The product links are cleared before the posts they refer to. Both tables are
                // then refilled before COMMIT.
                db.execSQL("DELETE FROM instagram_produits");
                db.execSQL("DELETE FROM instagram_posts");

                String query = "INSERT INTO instagram_posts (";
                query += "id_post, ";
                query += "link, ";
                query += "image_small, ";
                query += "image_medium, ";
                query += "image_large, ";
                query += "presentation ";
                query += ") VALUES (?, ?, ?, ?, ?, ?) ";
                String idInstaPost;
                JSONObject instagramPost;
                for (int i = 0; i < instagramPosts.length(); i++) {
                    instagramPost = instagramPosts.getJSONObject(i);

                    idInstaPost = SSJSONUtils.getStringValue(instagramPost, "id_insta_post");
                    String link = SSJSONUtils.getStringValue(instagramPost, "link");
                    // The source sizes are mapped as follows: image_thumbnail to image_small,
                    // image_low_resolution to image_medium, and image_standard_resolution to
                    // image_large.
                    String imageTmp = SSJSONUtils.getStringValue(instagramPost, "image_thumbnail");
                    String imageEco = SSJSONUtils.getStringValue(instagramPost, "image_low_resolution");
                    String imageLow = SSJSONUtils.getStringValue(instagramPost, "image_standard_resolution");
                    String presentation = SSJSONUtils.getStringValue(instagramPost, "presentation");

                    // Each post is inserted without checking any field, even when its id is empty.
                    List<String> arguments = new ArrayList<String>();
                    arguments.add(idInstaPost);
                    arguments.add(link);
                    arguments.add(imageTmp);
                    arguments.add(imageEco);
                    arguments.add(imageLow);
                    arguments.add(presentation);

                    db.execSQL(query, arguments.toArray(new String[arguments.size()]));
                }

                query = "INSERT INTO instagram_produits (";
                query += "post_id, ";
                query += "produit_id, ";
                query += "position ";
                query += ") VALUES (?, ?, ?) ";
                JSONArray products;
                // The second pass reads the array again. For each post it writes one row per
                // product id, with the product's index as position.
                for (int i = 0; i < instagramPosts.length(); i++) {
                    instagramPost = instagramPosts.getJSONObject(i);

                    idInstaPost = SSJSONUtils.getStringValue(instagramPost, "id_insta_post");
                    products = SSJSONUtils.getJSONArray(instagramPost, "products");
                    String product;
                    if (products != null && products.length() > 0) {
                        for (int j = 0; j < products.length(); j++) {
                            // A non-string array entry is converted by getString. The product id
                            // is not checked before it is inserted.
                            product = products.getString(j);

                            List<String> arguments = new ArrayList<String>();
                            arguments.add(idInstaPost);
                            arguments.add(product);
                            arguments.add(String.valueOf(j));

                            db.execSQL(query, arguments.toArray(new String[arguments.size()]));
                        }
                    }
                }

                db.execSQL("COMMIT;");
            } catch (Exception e) {
                SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
            } finally {
                if (database != null) {
                    try {
                        database.close();
                    } catch (Exception e) {
                        SSUtils.log("SSCmsDAO", "Error saveInstagramCategories : " + e.getMessage());
                    }
                }
                SSQueriesLibrary.baseIsLocked = false;
            }
        }
    }
    // end functions

    // function définitions : jobs
    public static List<SSJob> jobs(Context context) {
        // Lists the stored jobs ordered by id. Each job's icon id is replaced by its fonticon
        // unicode, or by '' when there is no match.
        List<SSJob> jobs = new ArrayList<SSJob>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            // A writable handle is opened even for this read-only query, the same way as in every
            // other read.
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_job, 0), ";
            query += "COALESCE(name, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(unicode, '') ";
            query += "FROM jobs ";
            // The LEFT JOIN keeps jobs whose icon has no matching fonticon. COALESCE then gives
            // them an empty glyph.
            query += "LEFT JOIN fonticons ";
            query += "ON (icone = id_fonticon) ";
            query += "ORDER BY id_job ASC ";
            curseur = db.rawQuery(query, null);

            SSJob job = null;
            // Each row becomes one SSJob, with its columns taken in the order of the SELECT list.
            while (curseur.moveToNext()) {
                job = new SSJob();

                job.setIdJob(curseur.getInt(0));
                job.setNom(curseur.getString(1));
                job.setDescription(curseur.getString(2));
                job.setPicto(curseur.getString(3));

                jobs.add(job);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error jobs : " + e.getMessage());
        } finally {
            // The cursor is closed before the database, both inside the null check on the helper.
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error jobs : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        // If the loop throws part way, the jobs built before the error are still returned.
        return jobs;
    }
    // end functions

    // function définitions : videos
    public static SSVideo video(Context context, String configKey) {
        // Starts from an empty SSVideo, so a missing configuration key or an unknown video still
        // returns an object rather than null.
        SSVideo video = new SSVideo();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_video, 0), ";
            query += "COALESCE(slug, '') ";
            // The configurations row named by configKey supplies, in its value column, the id of
            // the video to return.
            query += "FROM configurations, ";
            query += "videos ";
            query += "WHERE id_configuration = ? ";
            query += "AND value = id_video ";

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(configKey));
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            // If several rows match, each one overwrites the previous, so the last row wins.
            while (curseur.moveToNext()) {
                video = new SSVideo();
                video.setIdVideo(curseur.getInt(0));
                video.setSlug(curseur.getString(1));
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error video : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error video : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return video;
    }
    // end functions

    // function définitions : splascreen
    public static List<SSSplashscreen> splashscreens(Context context) {
        // Returns the splash-screen banners that apply at this moment. A banner must be in the
        // splash-screen group and visible today at the current HHmm time. The current time must
        // also fall inside its date range, and the banner must target one of the user's customer
        // groups.
        List<SSSplashscreen> splashscreens = new ArrayList<SSSplashscreen>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            Date date = new Date();

            int time = 0;
            int day = 0;
            try {
                // The current time is formatted as HHmm and parsed as an int. For example, 14:05
                // gives 1405, which can be compared directly with the stored visibility_from and
                // visibility_to values.
                time = Integer.parseInt(SSFormatters.string(context, date, SSFormattersTemplate.HHmm));
                day = SSFormatters.dayOfWeek(date);
            } catch (Exception e) {
                // On failure the time is 0. The day keeps any value already assigned, or stays 0
                // if dayOfWeek was not reached.
                time = 0;
            }

            List<String> args = new ArrayList<String>();
            // The day is the first bind argument because v.jour_id = ? is the first placeholder in
            // the query. The group values follow in the order of their placeholders.
            args.add(String.valueOf(day));

            String query = "SELECT COALESCE(b.id_banniere, 0), ";
            query += "COALESCE(b.link, ''), ";
            query += "COALESCE(b.link_text, ''), ";
            query += "COALESCE(b.picture, 0), ";
            query += "COALESCE(b.id_push_campaign, ''), ";
            query += "COALESCE(b.name_campaign, ''), ";
            query += "COALESCE(b.name_design, ''), ";
            query += "COALESCE(b.location_design, ''), ";
            query += "COALESCE(b.nbr_visibility_day, 0) ";
            query += "FROM bannieres b, ";
            query += "configurations c, ";
            query += "bannieres_visibilites v ";
            query += "WHERE b.banniere_groupe_id = c.value ";
            // The group id comes from the configurations row with this key, compared against
            // banniere_groupe_id.
            query += "AND c.id_configuration = '_APP_BANNER_GROUP_SPLASHSCREEN_ID_' ";
            query += "AND b.id_banniere = v.banniere_id ";
            query += "AND v.jour_id = ? ";
            // The time is pasted into the SQL as a number. Missing bounds default to 0 and 2359.
            // For example, at 1405 a window from 930 to 1800 matches, but one from 1500 to 2359
            // does not.
            query += "AND COALESCE(v.visibility_from, 0) <= " + time + " ";
            query += "AND COALESCE(v.visibility_to, 2359) >= " + time + " ";
            // The current instant is divided to whole seconds, and compared with the second-based
            // date bounds written by saveBannieres.
            query += "AND COALESCE(b.visibility_from, 0) <= " + date.getTime()/1000 + " ";
            query += "AND COALESCE(b.visibility_to, 3000000000) >= " + date.getTime()/1000 + " ";

            // Each customer group adds one OR clause with its own placeholder. With the groups
            // [7], the pattern '%,7,%' matches a stored value of ",3,7,". With no groups, only
            // rows whose customer_groupes IS NULL pass.
            query += "AND (b.customer_groupes IS NULL ";
            for (String groupe: SSGeolocation.shared().getGroupes()) {
                query += "OR b.customer_groupes LIKE '%,'||?||',%' ";
                args.add(String.valueOf(groupe));
            }
            query += ") ";
            // Banners are ordered by their position field, and by id when positions are equal.
            query += "ORDER BY b.position ASC, ";
            query += "b.id_banniere ASC ";

            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            SSSplashscreen splascreen = null;
            // Each matching row becomes one SSSplashscreen. The result can hold several banners.
            while (curseur.moveToNext()) {
                splascreen = new SSSplashscreen();

                splascreen.setIdBanniere(curseur.getInt(0));
                splascreen.setLink(curseur.getString(1));
                splascreen.setLinkText(curseur.getString(2));
                splascreen.setPicture(curseur.getInt(3));
                splascreen.setIdPushCampaign(curseur.getString(4));
                splascreen.setNameCampaign(curseur.getString(5));
                splascreen.setNameDesign(curseur.getString(6));
                splascreen.setLocationDesign(curseur.getString(7));
                splascreen.setNbrVisibilityDay(curseur.getInt(8));

                splashscreens.add(splascreen);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error splascreens : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error splascreens : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return splashscreens;
    }
    // end functions

    // function définitions : tutoriels
    public static List<SSTutoriel> tutoriels(Context context) {
        // Returns the onboarding banners: those whose group matches the configuration key
        // _APP_BANNER_GROUP_ONBOARDING_ID_, ordered by id. No day, time or customer group filter
        // applies.
        List<SSTutoriel> tutoriels = new ArrayList<SSTutoriel>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_banniere, 0), ";
            query += "COALESCE(legende, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(picture, 0) ";
            query += "FROM bannieres, ";
            query += "configurations ";
            query += "WHERE banniere_groupe_id = value ";
            query += "AND id_configuration = '_APP_BANNER_GROUP_ONBOARDING_ID_' ";
            query += "ORDER BY id_banniere ASC ";
            curseur = db.rawQuery(query, null);
            // DatabaseUtils.dumpCursor writes every row to the log and moves the cursor back to
            // where it started. The loop below therefore still sees all rows.
            DatabaseUtils.dumpCursor(curseur);

            SSTutoriel tuto = null;
            while (curseur.moveToNext()) {
                tuto = new SSTutoriel();

                tuto.setIdBanniere(curseur.getInt(0));
                tuto.setLegende(curseur.getString(1));
                tuto.setDescription(curseur.getString(2));
                tuto.setPicture(curseur.getInt(3));

                tutoriels.add(tuto);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error tutoriels : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error tutoriels : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return tutoriels;
    }
    // end functions

    // function définitions : temoignages
    public static List<SSTemoignage> temoignages(Context context) {
        // Returns the news entries linked to the flag whose id is stored under
        // _JOBS_TEMOIGNAGE_ID. They are ordered by their position within that flag.
        List<SSTemoignage> temoignages = new ArrayList<SSTemoignage>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_actualite, 0), ";
            query += "COALESCE(title, ''), ";
            query += "COALESCE(description_short, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(picture, 0) ";
            query += "FROM actualites, ";
            query += "actualites_flags, ";
            query += "configurations ";
            query += "WHERE id_actualite = actualite_id ";
            query += "AND flag_id = value ";
            query += "AND id_configuration = '_JOBS_TEMOIGNAGE_ID' ";
            // position here comes from actualites_flags, the order of the news in the flag's
            // source list.
            query += "ORDER BY position ASC ";
            curseur = db.rawQuery(query, null);

            SSTemoignage temoignage = null;
            while (curseur.moveToNext()) {
                temoignage = new SSTemoignage();

                temoignage.setIdActualite(curseur.getInt(0));
                temoignage.setTitle(curseur.getString(1));
                temoignage.setDescriptionShort(curseur.getString(2));
                temoignage.setDescription(curseur.getString(3));
                temoignage.setPicture(curseur.getInt(4));

                temoignages.add(temoignage);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error temoignages : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error temoignages : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return temoignages;
    }
    // end functions

    // function définitions : idActualite
    public static String idActualite(Context context, String link) {
        // Looks up a news id by its exact link. It returns "" when nothing matches, and the last
        // match when several do.
        String idActualite = "";

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            // The id is read as a string. COALESCE to '' keeps a NULL id from coming back as null.
            String query = "SELECT COALESCE(id_actualite, '') ";
            query += "FROM actualites ";
            query += "WHERE link = ? ";

            ArrayList<String> args = new ArrayList<String>();
            args.add(link);

            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            while (curseur.moveToNext()) {
                idActualite = curseur.getString(0);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error idActualite : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error idActualite  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return idActualite;
    }
    // end functions

    // function définitions : flags
    public static List<SSFlag> flags(Context context) {
        // Returns the visible news flags, each filled with its news. It turns the flat join into
        // groups by starting a new SSFlag whenever the flag id changes from one row to the next.
        List<SSFlag> flags = new ArrayList<SSFlag>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_flag, 0), ";
            query += "COALESCE(name, ''), ";
            query += "COALESCE(id_actualite, 0), ";
            query += "COALESCE(date, 0), ";
            query += "COALESCE(title, ''), ";
            query += "COALESCE(description_short, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(picture, 0), ";
            query += "COALESCE(picture2, 0), ";
            query += "COALESCE(link, ''), ";
            query += "COALESCE(app_text, ''), ";
            query += "COALESCE(app_link, ''), ";
            query += "COALESCE(app_link_direct, 0) ";
            query += "FROM flags, ";
            query += "actualites_flags, ";
            query += "actualites ";
            // The inner joins keep only flags that have at least one linked news entry that is
            // still present in actualites.
            query += "WHERE id_flag = flag_id ";
            query += "AND actualite_id = id_actualite ";
            query += "AND is_visible = 1 ";
            query += "AND is_news = 1 ";
            // Sorting by name puts each flag's rows next to each other. The grouping below relies
            // on that, and position then orders the news inside each flag.
            query += "ORDER BY name ASC, ";
            query += "position ASC ";
            curseur = db.rawQuery(query, null);

            // 0 stands for "no flag seen yet", so the first row always starts a new group.
            int flag = 0;
            while (curseur.moveToNext()) {
                // The id is compared with the previous row's id. A change means the rows of a new
                // flag have begun.
                int idFlag = curseur.getInt(0);

                // nouveau flag
                if (idFlag != flag) {
                    SSFlag f = new SSFlag();
                    f.setIdFlag(idFlag);
                    f.setNom(curseur.getString(1));

                    flags.add(f);

                    flag = idFlag;
                }

                SSActualite actualite = new SSActualite();
                actualite.setIdActualite(curseur.getInt(2));
                // The stored seconds are turned back into milliseconds. For example, 1500 gives
                // new Date(1500000).
                actualite.setDate(new Date(curseur.getLong(3) * 1000));
                actualite.setTitle(curseur.getString(4));
                actualite.setDescriptionShort(curseur.getString(5));
                actualite.setDescription(curseur.getString(6));
                actualite.setPicture(curseur.getInt(7));
                actualite.setPicture2(curseur.getInt(8));
                actualite.setLink(curseur.getString(9));
                actualite.setAppText(curseur.getString(10));
                actualite.setAppLink(curseur.getString(11));
                actualite.setAppLinkDirect(curseur.getInt(12));

                // Each news entry is added to the most recently created flag, which the sort
                // guarantees is the current row's flag.
                flags.get(flags.size() - 1).getActualites().add(actualite);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error flags : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error flags  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return flags;
    }
    // end functions

    // function définitions : flux d'actualités dans Accueil
    public static List<SSActualite> actualitesInHome(Context context) {
        // Returns the home-page news: the entries linked to the flag whose id is stored under
        // _APP_NEWS_FLAG_TOP_NEWS_ID_, in their position order.
        List<SSActualite> actualites = new ArrayList<SSActualite>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_actualite, 0), ";
            query += "COALESCE(date, 0), ";
            query += "COALESCE(title, ''), ";
            query += "COALESCE(description_short, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(picture, 0), ";
            query += "COALESCE(picture2, 0), ";
            query += "COALESCE(link, ''), ";
            query += "COALESCE(app_text, ''), ";
            query += "COALESCE(app_link, ''), ";
            query += "COALESCE(app_link_direct, 0) ";
            query += "FROM configurations, ";
            query += "actualites_flags, ";
            query += "actualites ";
            query += "WHERE id_configuration = '_APP_NEWS_FLAG_TOP_NEWS_ID_' ";
            query += "AND value = flag_id ";
            query += "AND actualite_id = id_actualite ";

            query += "ORDER BY position ASC ";
            curseur = db.rawQuery(query, null);

            SSActualite actualite = null;
            while (curseur.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(curseur.getInt(0));
                // The date is rebuilt from stored seconds by multiplying by 1000.
                actualite.setDate(new Date(curseur.getLong(1) * 1000));
                actualite.setTitle(curseur.getString(2));
                actualite.setDescriptionShort(curseur.getString(3));
                actualite.setDescription(curseur.getString(4));
                actualite.setPicture(curseur.getInt(5));
                actualite.setPicture2(curseur.getInt(6));
                actualite.setLink(curseur.getString(7));
                actualite.setAppText(curseur.getString(8));
                actualite.setAppLink(curseur.getString(9));
                actualite.setAppLinkDirect(curseur.getInt(10));

                actualites.add(actualite);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return actualites;
    }
    // end functions

    // function définitions : flux d'actualités dans produit
    public static List<SSActualite> actualites(Context context, int idProduit) {
        // Returns the news linked to one product through produits_actualites, in that link's
        // position order. Each entry carries the name of its flag.
        List<SSActualite> actualites = new ArrayList<SSActualite>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(a.id_actualite, 0), ";
            query += "COALESCE(a.date, 0), ";
            query += "COALESCE(a.title, ''), ";
            query += "COALESCE(a.description_short, ''), ";
            query += "COALESCE(a.description, ''), ";
            query += "COALESCE(a.picture, 0), ";
            query += "COALESCE(a.picture2, 0), ";
            query += "COALESCE(a.link, ''), ";
            query += "COALESCE(a.app_text, ''), ";
            query += "COALESCE(a.app_link, ''), ";
            query += "COALESCE(a.app_link_direct, 0), ";
            query += "COALESCE(f.name, '') ";
            query += "FROM produits_actualites pa, ";
            query += "actualites a ";
            // The flags are attached with LEFT JOINs. However, the WHERE test on f.is_visible
            // drops any row without a visible flag, so a news entry appears once for each visible
            // flag it belongs to.
            query += "LEFT JOIN actualites_flags af ON (a.id_actualite = af.actualite_id) ";
            query += "LEFT JOIN flags f ON (af.flag_id = f.id_flag) ";
            query += "WHERE pa.produit_id = ? ";
            query += "AND pa.actualite_id = a.id_actualite ";
            query += "AND f.is_visible = 1 ";
            query += "ORDER BY pa.position ASC ";

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(idProduit));
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            SSActualite actualite = null;
            while (curseur.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(curseur.getInt(0));
                // The Calendar only converts the stored seconds to a Date. The result is the same
                // instant as multiplying by 1000 directly.
                Calendar calendrier = Calendar.getInstance(Locale.FRANCE);
                calendrier.setTimeInMillis(curseur.getLong(1) * 1000);
                actualite.setDate(calendrier.getTime());
                actualite.setTitle(curseur.getString(2));
                actualite.setDescriptionShort(curseur.getString(3));
                actualite.setDescription(curseur.getString(4));
                actualite.setPicture(curseur.getInt(5));
                actualite.setPicture2(curseur.getInt(6));
                actualite.setLink(curseur.getString(7));
                actualite.setAppText(curseur.getString(8));
                actualite.setAppLink(curseur.getString(9));
                actualite.setAppLinkDirect(curseur.getInt(10));
                // The flag name, from the last column, is set only by this read.
                actualite.setFlag(curseur.getString(11));

                actualites.add(actualite);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualites : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return actualites;
    }

    public static SSActualite actualite(Context context, int idActualite) {
        // Stays null when no news entry has this id, so callers must handle a null result.
        SSActualite actualite = null;

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_actualite, 0), ";
            query += "COALESCE(date, 0), ";
            query += "COALESCE(title, ''), ";
            query += "COALESCE(description_short, ''), ";
            query += "COALESCE(description, ''), ";
            query += "COALESCE(picture, 0), ";
            query += "COALESCE(picture2, 0), ";
            query += "COALESCE(link, ''), ";
            query += "COALESCE(app_text, ''), ";
            query += "COALESCE(app_link, ''), ";
            query += "COALESCE(app_link_direct, 0) ";
            query += "FROM actualites ";
            query += "WHERE id_actualite = ? ";

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(idActualite));
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            // Each matching row overwrites the result, so with several matches the last one wins.
            while (curseur.moveToNext()) {
                actualite = new SSActualite();
                actualite.setIdActualite(curseur.getInt(0));
                Calendar calendrier = Calendar.getInstance(Locale.FRANCE);
                calendrier.setTimeInMillis(curseur.getLong(1) * 1000);
                actualite.setDate(calendrier.getTime());
                actualite.setTitle(curseur.getString(2));
                actualite.setDescriptionShort(curseur.getString(3));
                actualite.setDescription(curseur.getString(4));
                actualite.setPicture(curseur.getInt(5));
                actualite.setPicture2(curseur.getInt(6));
                actualite.setLink(curseur.getString(7));
                actualite.setAppText(curseur.getString(8));
                actualite.setAppLink(curseur.getString(9));
                actualite.setAppLinkDirect(curseur.getInt(10));
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error actualite : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error actualite : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return actualite;
    }
    // end functions

    // function définitions : instagram
    public static List<SSInstagram> instagrams(Context context, int idProduit) {
        // Returns Instagram posts with their product ids. When idProduit is positive, it returns
        // the posts linked to that product. Otherwise it returns the posts of the category stored
        // under _APP_INSTAGRAM_CATEGORY_TOP_ID_. Rows are grouped into posts by watching for
        // changes in post id.
        List<SSInstagram> instagrams = new ArrayList<SSInstagram>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(po.id_post, 0), ";
            query += "COALESCE(po.presentation, ''), ";
            query += "COALESCE(po.image_small, ''), ";
            query += "COALESCE(po.image_medium, ''), ";
            query += "COALESCE(po.image_large, ''), ";
            query += "COALESCE(p.name, ''), ";
            query += "COALESCE(pr.produit_id, '') ";
            query += "FROM instagram_posts po ";
            query += "LEFT JOIN instagram_categories ca ";
            query += "ON (po.id_post = ca.post_id) ";
            query += "LEFT JOIN instagram_produits pr ";
            query += "ON (po.id_post = pr.post_id) ";
            query += "LEFT JOIN produits p ";
            query += "ON (pr.produit_id = p.id_produit) ";
            // The product filter binds one argument. The category filter uses a subquery on
            // configurations and binds none, which is why args is filled only in the first case.
            if (idProduit > 0) {
                query += "WHERE po.id_post IN ( ";
                query += " SELECT post_id ";
                query += " FROM instagram_produits ";
                query += " WHERE produit_id = ? ";
                query += ") ";
            } else {
                query += "WHERE ca.id_categorie IN ( ";
                query += " SELECT value ";
                query += " FROM configurations ";
                query += " WHERE id_configuration = '_APP_INSTAGRAM_CATEGORY_TOP_ID_' ";
                query += ") ";
            }
            // The sort keeps all rows of one post next to each other, products in their link
            // order, which the grouping depends on. It places posts by their category position,
            // then by id from highest to lowest.
            query += "ORDER BY ca.position ASC, ";
            query += "id_post DESC, ";
            query += "pr.position ASC ";

            List<String> args = new ArrayList<String>();
            if (idProduit > 0) {
                args.add(String.valueOf(idProduit));
            }
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            SSInstagram instagram = null;
            // -1 acts as "no post yet", so the first row always opens a new SSInstagram.
            int idInstagram = -1;
            while (curseur.moveToNext()) {
                int idPost = curseur.getInt(0);

                if (idPost != idInstagram) {
                    instagram = new SSInstagram();
                    instagram.setIdPost(idPost);
                    instagram.setPresentation(curseur.getString(1));
                    instagram.setImageSmall(curseur.getString(2));
                    instagram.setImageMedium(curseur.getString(3));
                    instagram.setImageLarge(curseur.getString(4));
                    // The name of the product on the post's first row, in product position order,
                    // becomes the post's first product.
                    instagram.setPremierProduit(curseur.getString(5));

                    instagrams.add(instagram);

                    idInstagram = idPost;
                }

                // A post with no linked product comes back as '' because of COALESCE. That value
                // is skipped, so the post's product list stays empty.
                String produit = curseur.getString(6);
                if (produit != null && produit.length() > 0) {
                    instagrams.get(instagrams.size()-1).getProduits().put(produit);
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error instagrams : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instagrams : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return instagrams;
    }

    public static SSInstagram instagram(Context context, int idPost) {
        // Loads one post with all its linked product ids. It returns null when the post id is
        // unknown.
        SSInstagram instagram = null;

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(po.id_post, 0), ";
            query += "COALESCE(po.presentation, ''), ";
            query += "COALESCE(po.image_small, ''), ";
            query += "COALESCE(po.image_medium, ''), ";
            query += "COALESCE(po.image_large, ''), ";
            query += "COALESCE(p.name, ''), ";
            query += "COALESCE(pr.produit_id, '') ";
            query += "FROM instagram_posts po ";
            query += "LEFT JOIN instagram_produits pr ";
            query += "ON (po.id_post = pr.post_id) ";
            query += "LEFT JOIN produits p ";
            query += "ON (pr.produit_id = p.id_produit) ";
            query += "WHERE po.id_post = ? ";
            query += "ORDER BY pr.position ASC ";

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(idPost));
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            while (curseur.moveToNext()) {
                // The post fields are set only from the first row. Later rows differ only in the
                // product columns.
                if (instagram == null) {
                    instagram = new SSInstagram();
                    instagram.setIdPost(curseur.getInt(0));
                    instagram.setPresentation(curseur.getString(1));
                    instagram.setImageSmall(curseur.getString(2));
                    instagram.setImageMedium(curseur.getString(3));
                    instagram.setImageLarge(curseur.getString(4));
                    instagram.setPremierProduit(curseur.getString(5));
                }

                String produit = curseur.getString(6);
                if (produit != null && produit.length() > 0) {
                    // Each row adds its product id in position order. An empty value means the
                    // post has no linked product.
                    instagram.getProduits().put(produit);
                }
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error instagram : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instagram : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return instagram;
    }
    // end functions

    // function définitions : instances
    public static List<SSInstance> instances(Context context, String identifiant) {
        // Returns the widget instances of the group whose slug is identifiant. The group gives its
        // default collection, and the collection gives its instances in position order.
        List<SSInstance> instances = new ArrayList<SSInstance>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_instance, 0), ";
            query += "COALESCE(name, ''), ";
            query += "COALESCE(content, '') ";
            query += "FROM instances, ";
            query += "collections_instances, ";
            query += "groupes ";
            // Three tables are chained: instance to collection link, collection to the group's
            // default collection, and group to the slug bind argument.
            query += "WHERE id_instance = instance_id ";
            query += "AND collection_id = default_collection_id ";
            query += "AND slug = ? ";
            query += "ORDER BY position ASC ";

            List<String> args = new ArrayList<String>();
            args.add(String.valueOf(identifiant));
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            SSInstance instance = null;
            while (curseur.moveToNext()) {
                instance = new SSInstance();
                instance.setIdInstance(curseur.getInt(0));
                instance.setNom(curseur.getString(1));
                instance.setContent(curseur.getString(2));

                instances.add(instance);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error instances : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error instances  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return instances;
    }
    // end functions

    // function définitions : menusItems
    public static List<SSMenuItem> menusItems(Context context) {
        // Returns all stored menu items ordered by their id. An item with no target gets "_self"
        // through COALESCE.
        List<SSMenuItem> menusItems = new ArrayList<SSMenuItem>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(id_menu_item, 0), ";
            query += "COALESCE(label, ''), ";
            query += "COALESCE(deeplink, ''), ";
            query += "COALESCE(target, '_self') ";
            query += "FROM menus_items ";
            query += "ORDER BY id_menu_item ASC ";
            curseur = db.rawQuery(query, null);

            SSMenuItem menuItem = null;
            while (curseur.moveToNext()) {
                menuItem = new SSMenuItem();
                menuItem.setIdMenuItem(curseur.getInt(0));
                menuItem.setLabel(curseur.getString(1));
                menuItem.setDeeplink(curseur.getString(2));
                menuItem.setTarget(curseur.getString(3));

                menusItems.add(menuItem);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error menusItems : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error menusItems  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return menusItems;
    }
    // end functions

    // function définitions : bannieres
    public static List<SSBanniere> bannieres(Context context, int jour, int time, Date date, boolean vae) {
        // Returns the category banners visible on day jour at the HHmm time, at the instant date.
        // They are filtered by the current store or the delivery mode, by the vae or vad channel,
        // and by customer group, then ordered by category and position.
        List<SSBanniere> bannieres = new ArrayList<SSBanniere>();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            // In the default catalogue, only banners flagged show_if_no_store are kept. Otherwise
            // banners are filtered by the store of the current address.
            boolean livraison = SSGeolocation.shared().isDefaultCatalogue();

            List<String> args = new ArrayList<String>();
            // jour is the first bind argument, for v.jour_id. It must use the 0 to 6 numbering
            // written by saveBannieres.
            args.add(String.valueOf(jour));

            String query = "SELECT COALESCE(b.id_banniere, 0), ";
            query += "COALESCE(b.link, ''), ";
            query += "COALESCE(b.picture_landscape, 0), ";
            query += "COALESCE(b.discount, ''), ";
            query += "COALESCE(b.nb_rows, 0), ";
            query += "COALESCE(b.mode_display, 0), ";
            query += "COALESCE(b.product_id, 0), ";
            query += "COALESCE(c.categorie_id, 0), ";
            query += "COALESCE(c.position, 0) ";
            query += "FROM bannieres b, ";
            query += "bannieres_categories c, ";
            query += "bannieres_visibilites v ";
            query += "WHERE b.id_banniere = c.banniere_id ";
            query += "AND b.id_banniere = v.banniere_id ";
            query += "AND v.jour_id = ? ";
            // time is pasted in as an HHmm number. Missing window bounds default to 0 and 2359,
            // the same as in splashscreens().
            query += "AND COALESCE(v.visibility_from, 0) <= " + time + " ";
            query += "AND COALESCE(v.visibility_to, 2359) >= " + time + " ";
            query += "AND COALESCE(b.visibility_from, 0) <= " + date.getTime()/1000 + " ";
            query += "AND COALESCE(b.visibility_to, 3000000000) >= " + date.getTime()/1000 + " ";

            if (livraison == true) {
                query += "AND b.show_if_no_store = 1 ";
            } else {
                JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
                int pdv = 0;
                if (adresse != null) {
                    pdv = SSJSONUtils.getIntValue(adresse, "id_store");
                }

                // The store id is pasted into the SQL inside comma framing. For example, 12
                // matches a stores value of ",5,12,". With no current address, pdv stays 0.
                query += "AND (b.all_stores = 1 OR b.stores LIKE '%,'||" + pdv + "||',%') ";
            }

            // vae chooses which channel flag must be 1. Each banner stores both flags separately.
            if (vae == true) {
                query += "AND b.vae = 1 ";
            } else {
                query += "AND b.vad = 1 ";
            }
            // Each customer group adds a bound LIKE clause. These placeholders come after the jour
            // placeholder, which matches the order of args.
            query += "AND (b.customer_groupes IS NULL ";
            for (String groupe: SSGeolocation.shared().getGroupes()) {
                query += "OR b.customer_groupes LIKE '%,'||?||',%' ";
                args.add(String.valueOf(groupe));
            }
            query += ") ";
            // Rows come grouped by category, then by the banner's position within that category.
            query += "ORDER BY c.categorie_id ASC, ";
            query += "c.position ASC ";

            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            SSBanniere banniere = null;
            while (curseur.moveToNext()) {
                banniere = new SSBanniere();

                banniere.setIdBanniere(curseur.getInt(0));
                banniere.setLink(curseur.getString(1));
                banniere.setPicture(curseur.getInt(2));
                banniere.setDiscount(curseur.getString(3));
                banniere.setNbRows(curseur.getInt(4));
                banniere.setModeDisplay(curseur.getInt(5));
                banniere.setIdProduct(curseur.getInt(6));
                banniere.setIdCategorie(curseur.getInt(7));
                banniere.setPosition(curseur.getInt(8));

                bannieres.add(banniere);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error bannieres : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error bannieres  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return bannieres;
    }
    // end functions

    // function définitions : widget
    public static SSWidget widget(Context context, int idInstance, String className, String indentifiant, String template) {
        // Finds one widget instance. With a non-empty indentifiant, it uses the default collection
        // of that group slug. Otherwise it uses the instance id or the class name. When template
        // is given, only rows whose params template equals it are accepted, and the last accepted
        // row is returned. It returns null when none match.
        SSWidget widget = null;

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            String query = "SELECT COALESCE(i.id_instance, 0), ";
            query += "COALESCE(i.name, ''), ";
            query += "COALESCE(i.content, ''), ";
            query += "COALESCE(i.params, '') ";
            query += "FROM instances i ";
            // The extra tables are joined only in slug mode, so the id and class-name mode queries
            // instances alone.
            if (indentifiant != null && indentifiant.length() > 0) {
                query += ", ";
                query += "collections_instances ci, ";
                query += "groupes g ";
            }
            if (indentifiant != null && indentifiant.length() > 0) {
                query += "WHERE i.id_instance = ci.instance_id ";
                query += "AND ci.collection_id = g.default_collection_id ";
                query += "AND g.slug = ? ";
            } else {
                // The OR means a row whose class name matches is returned even when its id
                // differs, and the other way round.
                query += "WHERE i.id_instance = ? ";
                query += "OR i.class_name = ? ";
            }


            List<String> args = new ArrayList<String>();
            // The bind arguments follow the same branch as the WHERE clause. Slug mode binds one
            // value, and the other mode binds two.
            if (indentifiant != null && indentifiant.length() > 0) {
                args.add(indentifiant);
            } else {
                args.add(String.valueOf(idInstance));
                args.add(className);
            }
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            // le dernier widget correspondant au template est retenu
            while (curseur.moveToNext()) {
                // params starts empty, so a row with empty or unparsable params JSON still has a
                // non-null object. It fails any template test unless its "template" value equals
                // the one asked for.
                JSONObject params = new JSONObject();
                try {
                    String p = curseur.getString(3);
                    params = new JSONObject(p);
                } catch (Exception e) {
                    SSUtils.log("SSCmsDAO", "Error widget : " + e.getMessage());
                }

                // Rows whose template differs are skipped with continue, so they cannot replace an
                // earlier accepted widget.
                if (template != null && template.length() > 0) {
                    if (SSJSONUtils.getStringValue(params, "template").contentEquals(template) == false) {
                        continue;
                    }
                }

                // A new SSWidget is built for each accepted row. The one from the last accepted
                // row is what gets returned.
                widget = new SSWidget();

                widget.setIdInstance(curseur.getInt(0));
                widget.setNom(curseur.getString(1));
                widget.setContent(curseur.getString(2));
                widget.setParams(params);
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error widget : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error widget  : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return widget;
    }

    public static SSWidget widget(Context context, String indentifiant) {
        // This overload passes the string as className with id 0 and no slug. The lookup therefore
        // runs in id or class-name mode, not by group slug.
        return widget(context, 0, indentifiant, null, null);
    }

    public static SSWidget widget(Context context, int idInstance, String className) {
        // Looks up by instance id or class name, with no slug and no template filter.
        return widget(context, idInstance, className, null, null);
    }
    // end functions

    // function définitions : fonticons
    public static JSONObject fonticons(Context context, List<String> ids) {
        // Returns a JSON object that maps each requested fonticon id to its unicode value. Ids not
        // found in the table are left out.
        JSONObject fonticons = new JSONObject();

        SSQueriesLibrary database = null;
        SQLiteDatabase db = null;
        Cursor curseur = null;

        try {
            SSQueriesLibrary.lockBase();

            database = new SSQueriesLibrary(context);
            db = database.getWritableDatabase();

            List<String> args = new ArrayList<String>();

            String query = "SELECT COALESCE(id_fonticon, ''), ";
            query += "COALESCE(unicode, '') ";
            query += "FROM fonticons ";
            query += "WHERE id_fonticon IN ( ";
            // One placeholder is added per id, separated by commas. Three ids give "IN ( ?, ?, ?
            // )". A null list throws at ids.size(), and the outer catch then returns the empty
            // object.
            for (int k = 0; k < ids.size(); k++) {
                query += "?";
                args.add(String.valueOf(ids.get(k)));

                if (k < ids.size()-1) {
                    query += ", ";
                }
            }
            query += " ) ";
            curseur = db.rawQuery(query, args.toArray(new String[args.size()]));

            while (curseur.moveToNext()) {
                // Each row writes the id as key and the unicode as value. A repeated id would
                // simply overwrite the same key.
                SSJSONUtils.setValue(fonticons, curseur.getString(0), curseur.getString(1));
            }
        } catch (Exception e) {
            SSUtils.log("SSCMSDAO", "Error fonticons : " + e.getMessage());
        } finally {
            if (database != null) {
                if (curseur != null) {
                    curseur.close();
                }
                try {
                    database.close();
                } catch (Exception e) {
                    SSUtils.log("SSCMSDAO", "Error fonticons : " + e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        return fonticons;
    }
    // end functions
}
