package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static lookups on the local catalogue database; each call holds SSQueriesLibrary.baseIsLocked
 * for the whole query.
 */
public class SSCarteDAO {

    /**
     * Récupérer l'id_categorie d'une catégorie connaissant sa slug/link
     */
    public static String idCategorie(Context ctx, String pSlug) {
        String idCategorie = "";
        Cursor cursor = null;
        SSQueriesLibrary dbHelper = null;
        // Polls every 100 ms until no other call holds the shared flag; the calling thread blocks
        // for as long as that takes.
        while(SSQueriesLibrary.baseIsLocked) {
            SystemClock.sleep(100);
        }
        try{
            SSQueriesLibrary.baseIsLocked = true;
            dbHelper = new SSQueriesLibrary(ctx);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // SELECT
            String query = "SELECT COALESCE(id_categorie, '') ";
            query += "FROM categories ";
            // WHERE
            query += "WHERE link = ? ";

            // Arguments
            ArrayList<String> params = new ArrayList<>();
            params.add(pSlug);

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));

            // Parcours
            while(cursor.moveToNext()) {
                // If several categories share the link, the last row read wins; no match leaves
                // the empty string.
                idCategorie = cursor.getString(0);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error idCategorie : "+e.getMessage());
        } finally {
            if(dbHelper != null) {
                if(cursor != null) {
                    cursor.close();
                }
                try{dbHelper.close();} catch(Exception e) {
                    SSUtils.log("SSCarteDAO", "Error idCategorie : "+e.getMessage());
                }
            }
            // Cleared in finally so the flag is released even after an error; otherwise every
            // later call would wait forever.
            SSQueriesLibrary.baseIsLocked = false;
        }
        // Errors are only logged, so callers get the empty string both for no match and for a
        // failure.
        return idCategorie;
    }

    /**
     * Récupérer les visibilités d'un produit
     */
    public static JSONArray visibilites(Context ctx, int pid_produit) {
        JSONArray jsonVisibilites = new JSONArray();

        Cursor cursor = null;
        SSQueriesLibrary dbHelper = null;
        while(SSQueriesLibrary.baseIsLocked) {
            SystemClock.sleep(100);
        }
        try{
            SSQueriesLibrary.baseIsLocked = true;

            dbHelper = new SSQueriesLibrary(ctx);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // SELECT
            String query = "SELECT COALESCE(jour_id, 0), ";
            query += "COALESCE(visibility_from, 0), ";
            // A null bound falls back to 0 or 2359, so each row always carries both ends.
            query += "COALESCE(visibility_to, 2359) ";
            query += "FROM produits_visibilites ";
            // WHERE
            query += "WHERE produit_id = ? ";
            // ORDER BY
            query += "ORDER BY jour_id ASC ";

            // Arguments
            ArrayList<String> params = new ArrayList<>();
            // rawQuery only takes string arguments, so the id is passed as text.
            params.add(String.valueOf(pid_produit));

            cursor = db.rawQuery(query, params.toArray(new String[params.size()]));

            // Parcours
            while(cursor.moveToNext()) {
                /*
                 * Parcours et renseignement des données
                 */
                JSONObject jsonVisibilite = new JSONObject();
                SSJSONUtils.setValue(jsonVisibilite, "jour_id", cursor.getInt(0));
                SSJSONUtils.setValue(jsonVisibilite, "visibility_from", cursor.getInt(1));
                SSJSONUtils.setValue(jsonVisibilite, "visibility_to", cursor.getInt(2));

                jsonVisibilites.put(jsonVisibilite);
            }

        } catch (Exception e) {
            SSUtils.log("SSCarteDAO", "Error visibilites : "+e.getMessage());
        } finally {
            if(dbHelper != null) {
                if(cursor != null) {
                    cursor.close();
                }
                try{dbHelper.close();} catch(Exception e) {
                    SSUtils.log("SSCarteDAO", "Error visibilites : "+e.getMessage());
                }
            }
            SSQueriesLibrary.baseIsLocked = false;
        }

        // Empty when no rows match; on an error, rows added before it are kept.
        return jsonVisibilites;
    }

}
