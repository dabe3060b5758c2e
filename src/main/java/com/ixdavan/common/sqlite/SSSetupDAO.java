package com.ixdavan.common.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSDevise;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPays;
import com.ixdavan.common.models.commons.SSUniversalLink;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set up DAO des principales données du site. 
 */
public class SSSetupDAO {
	
	/**
	 * Checks the server's setup version and, only when it is higher than the locally stored one,
	 * downloads the full setup and rewrites the local tables. Returns false only when the version
	 * is newer but the setup download returns null. If the sync call itself fails, the method
	 * still returns true so the app can start on its existing data.
	 */
	public static boolean updateSetup(Context context) {
		
		boolean success = true;
		
		int local_version = SSUtils.getSharedPreferenceIntValue(context, "local_setup_version");
		
		//Synchronisation du setup
		JSONObject objectSync = SSWebServices.sync(context);
		
		if(objectSync != null) {
			
			String stringVersion = SSJSONUtils.getStringValue(objectSync, "version");
			// A version string that is not a number throws NumberFormatException here, and it is
			// not caught in this method. For example, with a local version of 12, a server version
			// of 13 triggers the download, while 12 or lower skips it.
			int server_version = Integer.parseInt(stringVersion);
			
			//Synchronisation des datas du setup
			if(server_version > local_version) {
				
				JSONObject setup = SSWebServices.setup(context);
				
				if(setup != null) {
					
					JSONArray configurations = SSJSONUtils.getJSONArray(setup, "configuration");
					
					if(configurations != null && configurations.length() > 0) {
						// Configurations are saved before anything else because the domain
						// sharding step below reads them back from the configurations table.
						// Moving this call later would make that step read the previous setup's
						// value.
						SSSetupDAO.saveConfigurations(context, configurations);
					}
					
					JSONArray pays = SSJSONUtils.getJSONArray(setup, "country");
					
					if(pays != null && pays.length() > 0) {
						SSSetupDAO.savePays(context, pays);
					}
					
					JSONArray devises = SSJSONUtils.getJSONArray(setup, "currency");
					
					if(devises != null && devises.length() > 0) {
						SSSetupDAO.saveDevises(context, devises);
					}
					
					JSONArray langues = SSJSONUtils.getJSONArray(setup, "language");
					
					if(langues != null && langues.length() > 0) {
						SSSetupDAO.saveLangues(context, langues);
					}
					
					JSONArray paiements = SSJSONUtils.getJSONArray(setup, "paymentMode");
					JSONArray marques = SSJSONUtils.getJSONArray(setup, "paymentBrand");
					
					// Payment modes and brands are saved together or not at all. savePaiements
					// empties both tables and the link table between them, so saving one list
					// alone would wipe the other.
					if(paiements != null && paiements.length() > 0 && marques != null && marques.length() > 0) {
						SSSetupDAO.savePaiements(context, paiements, marques);
					}
					
					JSONArray fonticons = SSJSONUtils.getJSONArray(setup, "fontIcon");
					
					if(fonticons != null && fonticons.length() > 0) {
						SSSetupDAO.saveFonticons(context, fonticons);
					}
					
					JSONArray universalLinks = SSJSONUtils.getJSONArray(setup, "universalLink");
					
					if(universalLinks != null && universalLinks.length() > 0) {
						SSSetupDAO.saveUniversalLinks(context, universalLinks);
					}
					
					//Cms
					JSONArray groupes_widgets = SSJSONUtils.getJSONArray(setup, "widgetGroup");
					
					if(groupes_widgets != null && groupes_widgets.length() > 0) {
						SSCmsDAO.saveGroupes(context, groupes_widgets);
					}
					
					JSONArray collections = SSJSONUtils.getJSONArray(setup, "widgetCollection");
					
					if(collections != null && collections.length() > 0) {
						SSCmsDAO.saveCollections(context, collections);
					}
					
					//Shops
					JSONArray postcodes = SSJSONUtils.getJSONArray(setup, "postcode");
					
					if(postcodes != null && postcodes.length() > 0) {
						SSShopDAO.savePostcodes(context, postcodes);
					}
					
					JSONArray shops = SSJSONUtils.getJSONArray(setup, "store");
					
					if(shops != null && shops.length() > 0) {
						SSShopDAO.saveShops(context, shops);
					}
					
					JSONArray prestations = SSJSONUtils.getJSONArray(setup, "storeBenefit");
					
					if(prestations != null && prestations.length() > 0) {
						SSShopDAO.savePrestations(context, prestations);
					}
					
					//Carte
					JSONArray macarons = SSJSONUtils.getJSONArray(setup, "macaron");
					
					if(macarons != null && macarons.length() > 0) {
						SSCarteDAO.saveMacarons(context, macarons);
					}
					
					JSONArray tags = SSJSONUtils.getJSONArray(setup, "tag");
					
					if(tags != null && tags.length() > 0) {
						SSCarteDAO.saveTags(context, tags);
					}
					
					JSONArray allergenes = SSJSONUtils.getJSONArray(setup, "allergengroup");
					
					if(allergenes != null && allergenes.length() > 0) {
						SSCarteDAO.saveAllergenes(context, allergenes);
					}
					
					JSONArray ingredients = SSJSONUtils.getJSONArray(setup, "ingredient");
					
					if(ingredients != null && ingredients.length() > 0) {
						SSCarteDAO.saveIngredients(context, ingredients);
					}
					
					JSONArray produits = SSJSONUtils.getJSONArray(setup, "product");
					
					if(produits != null && produits.length() > 0) {
						SSCarteDAO.saveProduits(context, produits);
					}
					
					JSONArray categories = SSJSONUtils.getJSONArray(setup, "category");
					
					if(categories != null && categories.length() > 0) {
						SSCarteDAO.saveCategories(context, categories);
					}
					
					JSONArray actualites = SSJSONUtils.getJSONArray(setup, "news");
					
					if(actualites != null && actualites.length() > 0) {
						SSActualiteDAO.saveActualites(context, actualites);
					}
					
					//flags des actualités
					JSONArray flags = SSJSONUtils.getJSONArray(setup, "newsFlag");
					
					if(flags != null && flags.length() > 0) {
						SSCmsDAO.saveFlags(context, flags);
					}
					
					//Jobs
					JSONArray jobs = SSJSONUtils.getJSONArray(setup, "jobs");
					
					if(jobs != null && jobs.length() > 0) {
						SSCmsDAO.saveJobs(context, jobs);
					}
					
					//Vidéos
					JSONArray videos = SSJSONUtils.getJSONArray(setup, "video");
					
					if(videos != null && videos.length() > 0) {
						SSCmsDAO.saveVideos(context, videos);
					}
					
					//Bannieres
					JSONArray bannieres = SSJSONUtils.getJSONArray(setup, "banner");
					
					if(bannieres != null && bannieres.length() > 0) {
						SSCmsDAO.saveBannieres(context, bannieres);
					}
					
					JSONArray instances = SSJSONUtils.getJSONArray(setup, "widgetInstance");
					
					if(instances != null && instances.length() > 0) {
						SSCmsDAO.saveInstances(context, instances);
					}
					
					//Menu
					JSONArray menus = SSJSONUtils.getJSONArray(setup, "menu");
					
					if(menus != null && menus.length() > 0) {
						SSCmsDAO.saveMenus(context, menus);
					}
					
					//Instagram
					JSONArray instagram_categories = SSJSONUtils.getJSONArray(setup, "instagramCategory");
					
					if(instagram_categories != null && instagram_categories.length() > 0) {
						SSCmsDAO.saveInstagramCategories(context, instagram_categories);
					}
					
					JSONArray instagram_posts = SSJSONUtils.getJSONArray(setup, "instagramPost");
					
					if(instagram_posts != null && instagram_posts.length() > 0) {
						SSCmsDAO.saveInstagramPosts(context, instagram_posts);
					}	
					
					//gestion des configs particulières
					//gestion du domain sharding
					String domain_sharding = SSSetupDAO.configuration(context, "_DOMAIN_SHARDING_IMG_");
					
					// configuration() returns an empty string rather than null when the key is
					// missing. In that case the empty-length test sends execution to the app base
					// URL branch.
					if(domain_sharding != null && domain_sharding.length() > 0) {
						
						
						SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey),"https://" + domain_sharding);
						
					}else {
						
						SSUtils.setSharedPreferenceValue(context, context.getString(R.string.SSBaseImageUrlKey),SSUtils.getSSAppBaseUrl(context));
					}
					
					//MAJ de la version en locale
					SSUtils.setSharedPreferenceValue(context, "local_setup_version", Integer.parseInt(stringVersion));
					
				}else {
					//Il y a eu une erreur lors de l'acquisition des données. On ne relance pas la mise à jour.
					success = false;
				}
			}
		}else {
			//Il y a eu une erreur lors de l'acquisition des données. On laisse l'app se lancer.
		}
		
		// This runs after every call, whether or not the sync or the download succeeded.
		SSProduit.prepareAvisVerifie(context);
		
		return success;
	}
	
	/**
	 * Sauvegarde des langues gérées par la plateforme.
	 * @param context Le contexte 
	 * @param langues Les langues à sauvegarder
	 */
	public static void saveLangues(Context context, JSONArray langues) {
		
		if(langues != null && langues.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			try{
				
				queryLibrary = new SSQueriesLibrary(context);
				
				//opérations écritures
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				// The table is emptied and refilled between BEGIN and COMMIT, so the replacement
				// is written as a single unit. If an exception occurs, COMMIT is skipped and the
				// error is only logged.
				baseWriter.execSQL("BEGIN;");
				
				baseWriter.execSQL("DELETE FROM langues");
				
				String query = "INSERT INTO langues (" +
								"id_langue ";
				
				query += ") VALUES (?) ";
				
				// Each entry is stored as a plain string. An entry that cannot be read as a string
				// is logged and skipped, and the loop moves on to the next one.
				for(int i=0; i<langues.length(); i++) {
					
					//récupération de la langue à sauvegarder
					String langue = null;
					
					try {
						langue = langues.getString(i);
					}catch(JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
					
					if(langue != null) {							
							
						java.util.List<String> arguments = new java.util.ArrayList<String>();
						
						arguments.add(langue);
						
						baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
						
					}
					
				}
				
				baseWriter.execSQL("COMMIT;");
				
				System.out.println("saveLangues");
			}
			catch (Exception ex) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while saveLangues : " + ex.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception ex){
						SSUtils.log("SSSetupDAO", "Error while saveLangues : " + ex.getMessage());
					}
				}
				// The flag is cleared here even when the save failed or closing failed, so the
				// next caller is not blocked.
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des configurations de l'application.
	 * @param context Le contexte 
	 * @param configurations Les configurations à sauvegarder
	 */
	private static void saveConfigurations(Context context, JSONArray configurations) {
		
		if(configurations != null && configurations.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			try{
				
				queryLibrary = new SSQueriesLibrary(context);
				
				//opérations écritures
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				baseWriter.execSQL("BEGIN;");
				
				baseWriter.execSQL("DELETE FROM configurations");
				
				java.util.List<String> arguments = new java.util.ArrayList<String>();
				
				String query = "INSERT INTO configurations (" +
								"id_configuration, " + 
								"value ";
				
				query += ") VALUES (?, ?) ";
				
				for(int i=0; i<configurations.length(); i++) {
					
					//récupération de la configuration à sauvegarder
					JSONObject configuration = null;
					
					try {
						configuration = configurations.getJSONObject(i);
					}catch(JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
					
					if(configuration != null) {							
						
						// Rows without a name are skipped, because the name is the only key that
						// configuration() can look up.
						String id_configuration = SSJSONUtils.getNullableStringValue(configuration, "name");
						
						String value = SSJSONUtils.getStringValue(configuration, "value");
						
						if(id_configuration != null) {
							
							arguments = new java.util.ArrayList<String>();
							
							arguments.add(id_configuration);
							
							arguments.add(value);
							
							baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
							
						}
					}
					
				}
				
				baseWriter.execSQL("COMMIT;");
				
				System.out.println("saveConfigurations");
			}
			catch (Exception ex) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while saveConfigurations : " + ex.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception ex){
						SSUtils.log("SSSetupDAO", "Error while saveConfigurations : " + ex.getMessage());
					}
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des pays de l'application.
	 * @param context Le contexte 
	 * @param pays Les pays à sauvegarder
	 */
	private static void savePays(Context context, JSONArray pays) {
		
		if(pays != null && pays.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			try{
				
				queryLibrary = new SSQueriesLibrary(context);
				
				//opérations écritures
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				baseWriter.execSQL("BEGIN;");
				
				baseWriter.execSQL("DELETE FROM pays");
				
				java.util.List<String> arguments = new java.util.ArrayList<String>();
				
				String query = "INSERT INTO pays (" +
								"id_pays, " +
								"name, " +
								"iso ";
				
				query += ") VALUES (?, ?, ?) ";
				
				for(int i=0; i<pays.length(); i++) {
					
					//récupération du pays à sauvegarder
					JSONObject pays_obj = null;
					
					try {
						pays_obj = pays.getJSONObject(i);
					}catch(JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
					
					if(pays_obj != null) {							
						
						// A country is written only when its id, name and ISO code are all
						// present. Rows missing any of the three are dropped.
						String id_pays = SSJSONUtils.getNullableStringValue(pays_obj, "id_country");
						String nom = SSJSONUtils.getStringValue(pays_obj, "name");
						String iso = SSJSONUtils.getStringValue(pays_obj, "iso_code");
						
						if(id_pays != null && nom != null && iso != null) {
							
							arguments = new java.util.ArrayList<String>();
							
							arguments.add(id_pays);
							
							arguments.add(nom);
							
							arguments.add(iso);
							
							baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
							
						}
					}
					
				}
				
				baseWriter.execSQL("COMMIT;");
				
				System.out.println("savePays");
			}
			catch (Exception ex) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while savePays : " + ex.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception ex){
						SSUtils.log("SSSetupDAO", "Error while savePays : " + ex.getMessage());
					}
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des devises gérées par la plateforme.
	 * @param context Le contexte 
	 * @param devises Les devises à sauvegarder
	 */
	private static void saveDevises(Context context, JSONArray devises) {
		
		if(devises != null && devises.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			try{
				
				queryLibrary = new SSQueriesLibrary(context);
				
				//opérations écritures
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				baseWriter.execSQL("BEGIN;");
				
				baseWriter.execSQL("DELETE FROM devises");
				
				java.util.List<String> arguments = new java.util.ArrayList<String>();
				
				String query = "INSERT INTO devises (" +
								"id_devise, " + 
								"nom, " +
								"code_iso, " +
								"signe, " +
								"decimales ";
				
				query += ") VALUES (?, ?, ?, ?, ?) ";
				
				for(int i=0; i<devises.length(); i++) {
					
					//récupération de la devise à sauvegarder
					JSONObject devise = devises.getJSONObject(i);
					
					String id_devise = SSJSONUtils.getStringValue(devise, "id_currency");
					String nom = SSJSONUtils.getStringValue(devise, "name");
					String codeIso = SSJSONUtils.getStringValue(devise, "iso_code");
					String signe = SSJSONUtils.getStringValue(devise, "sign");
					int decimales = SSJSONUtils.getIntValue(devise, "decimals");
					
					arguments = new java.util.ArrayList<String>();
					
					arguments.add(id_devise);
					
					arguments.add(nom);
					
					arguments.add(codeIso);
					
					arguments.add(signe);
					
					// decimals is read as an int and stored as its text form. For example, 2 is
					// stored as "2".
					arguments.add(String.valueOf(decimales));
					
					baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
					
				}
				
				baseWriter.execSQL("COMMIT;");
			}
			catch (Exception ex) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while saveDevises : " + ex.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception ex){
						SSUtils.log("SSSetupDAO", "Error while saveDevises : " + ex.getMessage());
					}
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des paiements gérés par la plateforme.
	 * @param context Le contexte 
	 * @param paiements Les paiements à sauvegarder
	 * @param marques Les marques à sauvegarder
	 */
	private static void savePaiements(Context context, JSONArray paiements, JSONArray marques) {
		
		if(paiements != null && paiements.length() > 0 && marques != null && marques.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			try{
				
				//attente de la libération de la base
				SSQueriesLibrary.lockBase();
								
				queryLibrary = new SSQueriesLibrary(context);
				
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				baseWriter.execSQL("BEGIN;");
				
				// The link table is emptied first, then brands, then payment modes, so no link row
				// remains that points at a deleted brand or mode.
				baseWriter.execSQL("DELETE FROM paiements_marques");
				
				baseWriter.execSQL("DELETE FROM marques");
				
				baseWriter.execSQL("DELETE FROM paiements");
				
				java.util.List<String> arguments = new java.util.ArrayList<String>();
				
				String query = "INSERT INTO marques (" +
								"id_marque, " +
								"name, " +
								"brand, " +
								"directlink, " +
								"picture ";
				
				query += ") VALUES (?, ?, ?, ?, ?) ";
				
				for(int i=0; i<marques.length(); i++) {
					
					//récupération de la marque à sauvegarder
					JSONObject marque = SSJSONUtils.getJSONObject(marques, i);
					
					if(marque != null) {

						//marque
						int id = SSJSONUtils.getIntValue(marque, "id_payment_brand");
						String nom = SSJSONUtils.getStringValue(marque, "name");
						String brand = SSJSONUtils.getStringValue(marque, "brand");
						boolean directlink = SSJSONUtils.getBooleanValue(marque, "directlink");
						
						// A brand is written only if it has a positive id and a non-empty name and
						// brand. Brands that fail this test are not inserted, but the link loop
						// below can still reference their ids.
						if(id > 0 && nom.length() > 0 && brand.length() > 0) {
							
							arguments = new java.util.ArrayList<String>();
							
							arguments.add(String.valueOf(id));
							
							arguments.add(nom);
							
							arguments.add(brand);
							
							arguments.add(directlink ? "1" : "0");
							
							//recherche de la première image disponible
							int id_object_picture = 0;
							
							JSONArray pictures = SSJSONUtils.getJSONArray(marque, "pictures");
							
							if(pictures != null) {
								
								for(int j=0; j<pictures.length(); j++) {
									
									JSONObject picture = SSJSONUtils.getJSONObject(pictures, j);
									
									if(picture != null) {
										
										id_object_picture = SSJSONUtils.getIntValue(picture, "id_object_picture");
										
										if(id_object_picture > 0) {
											break;
										}
									}
								}
							}
							
							arguments.add(String.valueOf(id_object_picture));
							
							baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
							
						}
					}
				}
				
				query = "INSERT INTO paiements (" +
						"id_paiement, " +
						"nom, " +
						"provider, " +
						"ignore_brand_selection, " +
						"can_use_in_multi_payment, " +
						"cvc_title, " +
						"cvc_label, " +
						"unavailable_card, " +
						"pay_without_save_label, " +
						"pay_without_save_only_label, " +
						"pay_and_save_label, " +
						"you_will_be_redirect, " +
						"require_valid_brand_message, " +
						"url_payment_ok, " +
						"url_payment_nok, " +
						"url_cancel, " +
						"picture, " + 
						"allow_fees ";
		
				query += ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
				
				for(int i=0; i<paiements.length(); i++) {
					
					//récupération du paiement à sauvegarder
					JSONObject paiement = SSJSONUtils.getJSONObject(paiements, i);
					
					if(paiement != null) {
						
						//paiement
						int id = SSJSONUtils.getIntValue(paiement, "id_payment_mode");
						String nom = SSJSONUtils.getStringValue(paiement, "name");
						String provider = SSJSONUtils.getStringValue(paiement, "provider");
						
						JSONObject params = SSJSONUtils.getJSONObject(paiement, "params");
						
						// A payment mode without a params object is skipped entirely, because
						// every column after provider is read from params.
						if(id > 0 && nom.length() > 0 && provider.length() > 0 && params != null) {
							
							arguments = new java.util.ArrayList<String>();
							
							arguments.add(String.valueOf(id));
							
							arguments.add(nom);
							
							arguments.add(provider);
							
							arguments.add(SSJSONUtils.getBooleanValue(params, "ignore_brand_selection") ? "1" : "0");
							
							arguments.add(SSJSONUtils.getBooleanValue(params, "can_use_in_multi_payment") ? "1" : "0");
							
							arguments.add(SSJSONUtils.getStringValue(params, "cvc_title"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "cvc_label"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "unavailable_card"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "pay_without_save_label"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "pay_without_save_only_label"));

							arguments.add(SSJSONUtils.getStringValue(params, "pay_and_save_label"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "you_will_be_redirect"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "require_valid_brand_message"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "url_payment_ok"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "url_payment_nok"));
							
							arguments.add(SSJSONUtils.getStringValue(params, "url_cancel"));
							
							//recherche de la première image disponible
							int id_object_picture = 0;
							
							JSONArray pictures = SSJSONUtils.getJSONArray(paiement, "pictures");
							
							if(pictures != null) {
								
								for(int j=0; j<pictures.length(); j++) {
									
									JSONObject picture = SSJSONUtils.getJSONObject(pictures, j);
									
									if(picture != null) {
										
										id_object_picture = SSJSONUtils.getIntValue(picture, "id_object_picture");
										
										if(id_object_picture > 0) {
											break;
										}
									}
								}
							}
							
							arguments.add(String.valueOf(id_object_picture));
							
							// The column order in the query decides the order of these arguments.
							// picture must come immediately before allow_fees to match the 18
							// placeholders.
							arguments.add(SSJSONUtils.getBooleanValue(params, "allow_fees") ? "1" : "0");
							
							baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
							
						}
					}
					
				}
				
				//génération des liaisons entre paiements et marques
				query = "INSERT INTO paiements_marques (" +
						"paiement_id, " +
						"marque_id, " +
						"position ";
				
				query += ") VALUES (?, ?, ?) ";
				
				//intégration des liaisons entre la sauvegarde des paiements et des marques
				for(int i=0; i<paiements.length(); i++) {
					
					//récupération du paiement à sauvegarder
					JSONObject paiement = SSJSONUtils.getJSONObject(paiements, i);
					
					if(paiement != null) {
						
						//paiement
						int id = SSJSONUtils.getIntValue(paiement, "id_payment_mode");
						
						JSONObject params = SSJSONUtils.getJSONObject(paiement, "params");
						
						if(params != null) {
							
							//liaisons entre les paiements et les marques
							JSONArray brand = SSJSONUtils.getJSONArray(params, "brand");
							
							if(id > 0 && brand != null) {
								
								for(int j=0; j<brand.length(); j++) {
									
									//marque
									int brand_id = SSJSONUtils.getIntValue(brand, j);
									
									if(brand_id > 0) { 
										
										arguments = new java.util.ArrayList<String>();
										
										arguments.add(String.valueOf(id));
										
										arguments.add(String.valueOf(brand_id));
										
										// position is the index in the brand array, counting
										// entries that were skipped. For example, brand ids [4, 0,
										// 9] give rows at positions 0 and 2 and nothing at 1.
										// marques() orders by this value.
										arguments.add(String.valueOf(j));
										
										baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
										
									}
								}
							}
						}
					}
				}
				
				baseWriter.execSQL("COMMIT;");
			}
			catch (Exception e) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while savePaiements : " + e.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception e){
						SSUtils.log("SSSetupDAO", "Error while savePaiements : " + e.getMessage());
					}
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des font icon de l'application.
	 * @param context Le contexte 
	 * @param fonticons Les fonts icon à sauvegarder
	 */
	private static void saveFonticons(Context context, JSONArray fonticons) {
		
		if(fonticons != null && fonticons.length() > 0){
				
			SSQueriesLibrary queryLibrary = null;
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			try{
				
				queryLibrary = new SSQueriesLibrary(context);
				
				//opérations écritures
				SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
				
				baseWriter.execSQL("BEGIN;");
				
				baseWriter.execSQL("DELETE FROM fonticons");
				
				java.util.List<String> arguments = new java.util.ArrayList<String>();
				
				String query = "INSERT INTO fonticons (" +
								"id_fonticon, " + 
								"unicode ";
				
				query += ") VALUES (?, ?) ";
				
				for(int i=0; i<fonticons.length(); i++) {
					
					//récupération de la font icon à sauvegarder
					JSONObject fonticon = null;
					
					try {
						fonticon = fonticons.getJSONObject(i);
					}catch(JSONException e) {
						e.printStackTrace();
						System.out.println(e.getMessage());
					}
					
					if(fonticon != null) {							
						
						String id_fonticon = SSJSONUtils.getNullableStringValue(fonticon, "name");
						
						String unicode = SSJSONUtils.getStringValue(fonticon, "unicode");
						
						if(id_fonticon != null && unicode != null) {
							
							arguments = new java.util.ArrayList<String>();
							
							arguments.add(id_fonticon);
							
							arguments.add(unicode);
							
							baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
							
						}
					}
					
				}
				
				baseWriter.execSQL("COMMIT;");
				
				System.out.println("saveFonticons");
			}
			catch (Exception ex) {
				//erreur lors de la sauvegarde
				SSUtils.log("SSSetupDAO", "Error while saveFonticons : " + ex.getMessage());
			}
			finally {
				if (queryLibrary != null) {
					try{
						queryLibrary.close();
					}catch(Exception ex){
						SSUtils.log("SSSetupDAO", "Error while saveFonticons : " + ex.getMessage());
					}
				}
				SSQueriesLibrary.baseIsLocked = false;
			}
		}
		
	}
	
	/**
	 * Sauvegarde des modifiers associé à une boutique
	 * @param context Le context
	 * @param modifiers Les modifiers
	 * @param shopId Le shopId
	 */
	public static void saveModifiers(Context context, JSONArray modifiers, Integer shopId) {
		
		SSQueriesLibrary queryLibrary = null;
		
		try{
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			queryLibrary = new SSQueriesLibrary(context);
			
			//opérations d'écritures
			SQLiteDatabase baseWriter = queryLibrary.getWritableDatabase();
			
			baseWriter.execSQL("BEGIN;");
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			//nettoyage des marques enregistrées
			String query = "DELETE FROM marques_modifiers " +
							"WHERE shop_id = ? ";
			
			arguments.add(String.valueOf(shopId));
			
			baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
			
			//nettoyage des paiements enregistrés
			query = "DELETE FROM paiements_modifiers " +
					"WHERE shop_id = ? ";
			
			arguments.clear();
			
			arguments.add(String.valueOf(shopId));
			
			baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
			
			//enregistrement des paiements exclus par type de commande
			query = "INSERT INTO paiements_modifiers (" +
					"paiement_id, " +
					"shop_id, " +
					"vae, " +
					"vad ";
			
			query += ") VALUES (?, ?, ?, ?) ";
			
			// Each modifier with a non-empty id_payment_mode gives one row. vae and vad are stored
			// as "1" or "0" and read back by paiementsRestrictions(context, shopId, vae) and
			// paiement().
			for(int i=0; i<modifiers.length(); i++) {
				
				//récupération du modifier à sauvegarder
				JSONObject modifier = modifiers.getJSONObject(i);
				
				if(modifier != null) {
					
					//paiement
					String id_payment_mode = SSJSONUtils.getStringValue(modifier, "id_payment_mode");
					
					if(id_payment_mode != null && id_payment_mode.length() > 0) {
						
						arguments.clear();
						
						//id du paiement
						arguments.add(id_payment_mode);
						
						//id du shop
						arguments.add(String.valueOf(shopId));
						
						//vae
						arguments.add(SSJSONUtils.getBooleanValue(modifier, "vae") ? "1" : "0");
						
						//vad
						arguments.add(SSJSONUtils.getBooleanValue(modifier, "vad") ? "1" : "0");
						
						baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
						
					}
				}
			}
			
			//enregistrement des marques exclus
			query = "INSERT INTO marques_modifiers (" +
					"marque_id, " +
					"shop_id ";
			
			query += ") VALUES (?, ?) ";
			
			// This second pass stores every brand id listed in params.brand, read as a string and
			// not checked for a positive value. A modifier without params is skipped in this pass
			// even if its payment row was written above.
			for(int i=0; i<modifiers.length(); i++) {
				
				//récupération du modifier à sauvegarder
				JSONObject modifier = modifiers.getJSONObject(i);
				
				if(modifier != null) {
					
					JSONObject params = SSJSONUtils.getJSONObject(modifier, "params");
					
					if(params != null) {
						
						JSONArray brands = SSJSONUtils.getJSONArray(params, "brand");
						
						if(brands != null) {
							
							for(int j=0; j<brands.length(); j++) {
								
								//marque
								String id_payment_brand = brands.getString(j);
								
								arguments.clear();
								
								//id de la marque
								arguments.add(id_payment_brand);
								
								//id du shop
								arguments.add(String.valueOf(shopId));
								
								baseWriter.execSQL(query, arguments.toArray(new String[arguments.size()]));
								
							}
						}
					}
				}
			}
			
			baseWriter.execSQL("COMMIT;");
		}
		catch (Exception ex) {
			//erreur lors de la sauvegarde
			SSUtils.log("SSSetupDAO", "Error while saveModifiers : " + ex.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				try{
					queryLibrary.close();
				}catch(Exception ex){
					SSUtils.log("SSSetupDAO", "Error while saveModifiers : " + ex.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
	}
	
	/**
	 * Sauvegarde des universal links de l'application.
	 * @param context Le contexte 
	 * @param universalLinks Les universal links à sauvegarder
	 */
	public static void saveUniversalLinks(Context context, JSONArray universalLinks) {
		
		SSQueriesLibrary queryLibrary = null;
		
		//attente de la libération de la base
		SSQueriesLibrary.lockBase();
		
		try{
			
			queryLibrary = new SSQueriesLibrary(context);
			
			//opérations d'écriture
			SQLiteDatabase writer = queryLibrary.getWritableDatabase();
			
			writer.execSQL("BEGIN;");
			
			//nettoyage
			writer.execSQL("DELETE FROM universal_links ");
			
			//Enregistrement des différents éléments
			java.util.List<String> arguments;
			
			String query = "INSERT INTO universal_links (" +
							"id_universal_link, " +
							"universal_link, " +
							"deeplink ";
			
			query += ") VALUES (?, ?, ?) ";
			
			for(int i=0; i<universalLinks.length(); i++) {
				
				//récupération de l'universal link à sauvegarder
				JSONObject universalLink = universalLinks.getJSONObject(i);
				
				if(universalLink != null) {
					
					String universal_link = SSJSONUtils.getStringValue(universalLink, "universal_link");
					
					String deeplink = SSJSONUtils.getStringValue(universalLink, "deeplink");
					
					// Links with an empty universal link or an empty deeplink are skipped.
					if(universal_link.length() > 0 && deeplink.length() > 0) {
						
						arguments = new java.util.ArrayList<String>();
						
						//id du universal link
						int id_universal_link = i;
						
						arguments.add(String.valueOf(id_universal_link));
						
						//le lien universel
						arguments.add(universal_link);
						
						//le deeplink
						arguments.add(deeplink);
						
						writer.execSQL(query, arguments.toArray(new String[arguments.size()]));
						
					}
				}
			}
			
			writer.execSQL("COMMIT;");
			
		}
		catch (Exception ex) {
			//erreur lors de la sauvegarde
			SSUtils.log("SSSetupDAO", "Error while saveUniversalLinks : " + ex.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				try{
					queryLibrary.close();
				}catch(Exception ex){
					SSUtils.log("SSSetupDAO", "Error while saveUniversalLinks : " + ex.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer l'id_configuration entré en paramètre
	 * @param context Le contexte
	 * @param idConfiguration La configuration cherchée 
	 * @return La configuration demandée
	 */
	public static String configuration(Context context, String idConfiguration) {
		
		String configuration = "";
		
		SSQueriesLibrary queryLibrary = null;
		
		Cursor queryCursor = null;
		
		try{
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			queryLibrary = new SSQueriesLibrary(context);
			
			SQLiteDatabase baseReader = queryLibrary.getWritableDatabase();
			
				
			// COALESCE turns a null value into "", so callers only need to check for an empty
			// string.
			String query = "SELECT COALESCE(value, '') " +
							"FROM configurations ";
			
			query += "WHERE id_configuration = ? ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			arguments.add(String.valueOf(idConfiguration));
			
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			while(queryCursor.moveToNext()) {
				
				configuration = queryCursor.getString(0);				
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error configuration : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error configuration : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return configuration;
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer les langues gérées par l'ecommerce.
	 * @param context Le contexte
	 * @return Les langues enregistrées
	 */
	public static java.util.List<String> langues(Context context) {
		
		java.util.List<String> langues = new java.util.ArrayList<String>();
		
		SSQueriesLibrary queryLibrary = null;
		
		Cursor queryCursor = null;
		
		try{
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
							
			queryLibrary = new SSQueriesLibrary(context);
			
			SQLiteDatabase baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des langues
			String query = "SELECT COALESCE(id_langue, '') " + 
							"FROM langues ";
			
			//tri des langues
			query += "ORDER BY id_langue ASC ";

			//exécution de la requête
			queryCursor = baseReader.rawQuery(query, null);
			
			while(queryCursor.moveToNext()) {
				
				String id_langue = queryCursor.getString(0);
				
				langues.add(id_langue);
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error langues : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error langues : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return langues;
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer le pays cherché
	 * @param context Le contexte
	 * @param idPays Le pays cherché
	 * @return Le pays demandé
 	 */
	public static SSPays pays(Context context, int idPays) {
		
		SSPays pays = new SSPays();
		
		SSQueriesLibrary queryLibrary = null;
		
		Cursor queryCursor = null;
		
		try{
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
			
			queryLibrary = new SSQueriesLibrary(context);
			
			SQLiteDatabase baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des pays
			String query = "SELECT COALESCE(id_pays, 0), " + 
							"COALESCE(name, ''), " + 
							"COALESCE(iso, '') " + 
							"FROM pays ";
			
			//filtre sur le pays cherché
			query += "WHERE id_pays = ? ";
				
			//arguments de la requête
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			arguments.add(String.valueOf(idPays));

			//exécution de la requête
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			//parcourt des pays enregistrès
			while(queryCursor.moveToNext()) {
	
				pays = new SSPays();
				pays.setIdPays(queryCursor.getInt(0));
				pays.setNom(queryCursor.getString(1));
				pays.setIso(queryCursor.getString(2));
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error pays : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error pays : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return pays;
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer la devise par défaut
	 * @param context Le contexte
	 * @return La devise demandée
	 */
	public static SSDevise defaultDevise(Context context) {
		
		SSDevise devise = new SSDevise();
		
		SSQueriesLibrary queryLibrary = null;
		
		Cursor queryCursor = null;
		
		try{
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
			
			queryLibrary = new SSQueriesLibrary(context);
			
			SQLiteDatabase baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des devises
			String query = "SELECT COALESCE(id_devise, 0), " + 
							"COALESCE(nom, ''), " + 
							"COALESCE(code_iso, ''), " + 
							"COALESCE(signe, ''), " + 
							"COALESCE(decimales, '') " + 
							"FROM devises ";
			
			query += "WHERE id_devise IN ( " + 
					" SELECT value " +
					" FROM configurations " +
					" WHERE id_configuration = '_ID_CURRENCY_DEFAULT_' " + 
					") ";
	
			//exécution de la requête
			queryCursor = baseReader.rawQuery(query, null);
			
			//parcourt des devises enregistrèes
			while(queryCursor.moveToNext()) {
				
				devise.setIdDevise(queryCursor.getInt(0));
				
				devise.setNom(queryCursor.getString(1));
				
				devise.setCodeIso(queryCursor.getString(2));
				
				devise.setSigne(queryCursor.getString(3));
				
				// The decimals column is read back as an int. Its COALESCE default is '', which
				// getInt returns as 0.
				devise.setDecimales(queryCursor.getInt(4));
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error devise : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error devise : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return devise;
	}

	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer les paiements disponibles en fonction d'un provider
	 * @param context Le contexte
	 * @param providers Les providers recherchés
	 * @param idPaiement L'id du paiement recherchés
	 * @return Les paiements disponibles
	 */
	public static java.util.List<SSPaiement> paiements(Context context, java.util.List<String> providers, Integer idPaiement) {
		
		java.util.List<SSPaiement> paiements = new java.util.ArrayList<SSPaiement>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des paiements
			String query = "SELECT COALESCE(id_paiement, 0), " + 
							"COALESCE(nom, ''), " +
							"COALESCE(provider, ''), " +
							"COALESCE(ignore_brand_selection, 0), " +
							"COALESCE(can_use_in_multi_payment, 0), " +
							"COALESCE(cvc_title, ''), " +
							"COALESCE(cvc_label, ''), " +
							"COALESCE(unavailable_card, ''), " +
							"COALESCE(pay_without_save_label, ''), " +
							"COALESCE(pay_without_save_only_label, ''), " +
							"COALESCE(pay_and_save_label, ''), " + 
							"COALESCE(you_will_be_redirect, ''), " +
							"COALESCE(require_valid_brand_message, ''), " +
							"COALESCE(url_payment_ok, ''), " +
							"COALESCE(url_payment_nok, ''), " +
							"COALESCE(url_cancel, ''), " + 
							"COALESCE(picture, 0), " + 
							"COALESCE(allow_fees, 0) " + 
							"FROM paiements ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			//filtre par id ou par providers
			if(idPaiement != null && idPaiement > 0) {
				
				query += "WHERE id_paiement = ? ";
				
			}else if(providers != null && providers.size() > 0){
				
				// Each provider is bound as its own placeholder. For example, the providers ["a",
				// "b"] produce "WHERE provider IN ( ?, ? ) ".
				query += "WHERE provider IN ( ";
										
				for(int i=0; i<providers.size(); i++) {
					
					if(i>0) {
						query += ", ";
					}
					
					query += "?";
					
					arguments.add(String.valueOf(providers.get(i)));
				}
				
				query += " ) ";
				
			}
						
			query += "ORDER BY nom ASC ";
			
			// The id argument is added only after the query text is built. This works because the
			// providers branch is not taken when an id is given, so the id is the only
			// placeholder.
			if(idPaiement != null && idPaiement > 0) {
				
				arguments.add(String.valueOf(idPaiement));
				
				queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
				
			}else {
				
				queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			}
			
			//parcourt des paiements enregistrèes
			while(queryCursor.moveToNext()) {
				
				SSPaiement paiement = new SSPaiement();
				
				paiement.setIdPaiement(queryCursor.getInt(0));
				paiement.setNom(queryCursor.getString(1));
				paiement.setProvider(queryCursor.getString(2));
				// Flags are stored as 1 or 0, and any value other than 1 is read back as false.
				paiement.setIgnoreBrandSelection(queryCursor.getInt(3) == 1 ? true : false);
				paiement.setCanUseInMultiPayment(queryCursor.getInt(4) == 1 ? true : false);
				paiement.setCvcTitle(queryCursor.getString(5));
				paiement.setCvcLabel(queryCursor.getString(6));
				paiement.setUnavailableCard(queryCursor.getString(7));
				paiement.setPayWithoutSaveLabel(queryCursor.getString(8));
				paiement.setPayWithoutSaveOnlyLabel(queryCursor.getString(9));
				paiement.setPayAndSaveLabel(queryCursor.getString(10));
				paiement.setYouWillBeRedirect(queryCursor.getString(11));
				paiement.setRequireValidBrandMessage(queryCursor.getString(12));
				// The three URL columns are mapped to confirmation, error and cancellation in this
				// order: url_payment_ok, url_payment_nok, url_cancel.
				paiement.setConfirmation(queryCursor.getString(13));
				paiement.setErreur(queryCursor.getString(14));
				paiement.setAnnulation(queryCursor.getString(15));
				paiement.setPicture(queryCursor.getInt(16));
				paiement.setAllowFees(queryCursor.getInt(17) == 1 ? true : false);
				
				paiements.add(paiement);
			}
		}
		catch (Exception e) {
			//erreur lors de la récupération
			SSUtils.log("SSSetupDAO", "Error paiements : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error paiements : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return paiements;
		
	}
	
	/**
	 * Same as the full lookup, with no id filter.
	 */
	public static java.util.List<SSPaiement> paiements(Context context, java.util.List<String> providers) {
		
		return SSSetupDAO.paiements(context, providers, null);
	}
	
	/**
	 * Returns every stored payment mode, ordered by name.
	 */
	public static java.util.List<SSPaiement> paiements(Context context) {
		
		return SSSetupDAO.paiements(context, null, null);
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer les restrictions de paiements des produits
	 * @param context Le contexte
	 * @param providers Les providers recherchés
	 * @return Les restrictions de paiements
	 */
	public static HashMap<Integer, Boolean> paiementsRestrictions(Context context, java.util.List<String> providers) {
		
		HashMap<Integer, Boolean> restrictions = new HashMap<Integer, Boolean>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des paiements
			String query = "SELECT pa.paiement_id, " +
							"MIN(pa.force_if_empty) AS force_if_empty " +
							"FROM produits pr, " +
							"produits_paiements pa ";
			
			query += "WHERE pr.id_produit = pa.produit_id ";
			
			//filtre sur les produits
			if(providers != null && providers.size() > 0){
				
				query += "AND pa.paiement_id IN ( SELECT id_paiement FROM paiements WHERE provider IN ( ";
										
				for(int i=0; i<providers.size(); i++) {
					
					if(i>0) {
						query += ", ";
					}
					
					query += "'" + providers.get(i) + "'";
				}
				
				query += " ) ) ";
				
			}
			
			query += "AND pr.has_payment_restrictions = 1 ";
						
			query += "GROUP BY pa.paiement_id ";
			
			queryCursor = baseReader.rawQuery(query, null);
			
			//parcourt des paiements enregistrèes
			while(queryCursor.moveToNext()) {
				
				int idPaiement = queryCursor.getInt(0);
				
				boolean forceIfEmpty = queryCursor.getInt(1) == 1 ? true : false;
				
				restrictions.put(idPaiement, forceIfEmpty);
				
			}
		}
		catch (Exception e) {
			//erreur lors de la récupération
			SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return restrictions;
		
	}
	
	/**
	 * Récupération des id paiements correspondant à la boutique sélectionnée pour la récupération des paiements sans erreur. 
	 * @param context Le contexte
	 * @param shopId Le shopId
	 * @param vae Vae ou vad
	 * @return Les paiements disponibles pour la boutique
	 */
	public static java.util.List<Integer> paiementsRestrictions(Context context, int shopId, boolean vae) {
		
		java.util.List<Integer> paiements = new java.util.ArrayList<Integer>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des paiements
			String query = "SELECT COALESCE(p.id_paiement, 0) " +
							"FROM paiements p, " +
							"paiements_modifiers pm ";
			
			//jointure avec les modifiers
			query += "WHERE p.id_paiement = pm.paiement_id ";
			
			//par shopid
			query += "AND pm.shop_id = ? ";
			
			//par mode de commande vae ou vad
			query += vae ? "AND pm.vae = 1 " : "AND pm.vad = 1 ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			arguments.add(String.valueOf(shopId));
			
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			//parcourt des restrictions de paiements
			while(queryCursor.moveToNext()) {
				
				//id du paiement
				int idPaiement = queryCursor.getInt(0);
				
				paiements.add(idPaiement);
				
			}
		}
		catch (Exception e) {
			//erreur lors de la récupération
			SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error paiementsRestrictions : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return paiements;
		
	}
	
	/**
	 * Récupération des id marques correspondant à la boutique sélectionnée pour la récupération des paiements sans erreurs. 
	 * @param context Le contexte
	 * @param shopId Le shopId
	 * @return Les marques disponibles pour la boutique
	 */
	public static java.util.List<Integer> marquesRestrictions(Context context, int shopId) {
		
		java.util.List<Integer> marques = new java.util.ArrayList<Integer>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des marques de la boutique
			String query = "SELECT COALESCE(marque_id, 0) " +
							"FROM marques_modifiers ";
			
			//par shopid
			query += "WHERE shop_id = ? ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			arguments.add(String.valueOf(shopId));
			
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			//parcourt des marques enregistrées
			while(queryCursor.moveToNext()) {
				
				//id de la marque à exclure
				int idMarque = queryCursor.getInt(0);
				
				marques.add(idMarque);
				
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error marquesRestrictions : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error marquesRestrictions : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return marques;
		
	}
	
	/**
	 * Fonction retournant le paiement enregistré s'il correspond à un des providers donnés.
	 * @param context Le contexte
	 * @param providers Les providers ou le paiement peut être inclus
	 * @param shopId Le shopId 
	 * @param vae Le mode de commande forcé (vae ou non)
	 * @return Le paiement correspondant s'il est trouvé
	 */
	public static SSPaiement paiement(Context context, java.util.List<String> providers, int shopId, boolean vae) {
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSPaiement paiement = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
			
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des paiements enregistrés
			String query = "SELECT COALESCE(p.id_paiement, 0), " + 
						"COALESCE(p.provider, ''), " + 
						"COALESCE(p.url_payment_ok, ''), " + 
						"COALESCE(p.url_payment_nok, ''), " + 
						"COALESCE(p.url_cancel, '') " +
						"FROM paiements p, " + 
						"paiements_modifiers pm ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			//filtre sur les providers
			query += "WHERE p.provider IN (";
			
			// One placeholder is added per provider, and the shop id placeholder comes after them.
			// This keeps the arguments list in the same order as the question marks.
			for(int i=0; i<providers.size(); i++) {
				
				if(i==0) {
					
					query += "?";
					
				}else {
					
					query += ", ?";
					
				}
				
				arguments.add(String.valueOf(providers.get(i)));
			}
			
			query += ") ";
			
			//par le shopId
			query += "AND p.id_paiement = pm.paiement_id ";
			query += "AND pm.shop_id = ? ";
			
			//par mode de commande vae ou vad
			query += vae ? "AND pm.vae = 1 " : "AND pm.vad = 1 ";
			
			arguments.add(String.valueOf(shopId));
			
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			//parcourt des paiements correspondants
			while(queryCursor.moveToNext()) {
				
				paiement = new SSPaiement();
				
				paiement.setIdPaiement(queryCursor.getInt(0));
				paiement.setProvider(queryCursor.getString(1));
				paiement.setConfirmation(queryCursor.getString(2));
				paiement.setErreur(queryCursor.getString(3));
				paiement.setAnnulation(queryCursor.getString(4));
			}
		}
		catch (Exception e) {
			//erreur lors de la récupération
			SSUtils.log("SSSetupDAO", "Error paiement : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error paiement : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return paiement;
		
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer les marques enregistrées
	 * @param context Le contexte
	 * @param idPaiement facultatif pour ne donner que les marque de ce paiement
	 * @return Les marques disponibles
	 */
	public static java.util.List<SSMarque> marques(Context context, Integer idPaiement) {
		
		java.util.List<SSMarque> marques = new java.util.ArrayList<SSMarque>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des marques enregistrées
			String query = "SELECT COALESCE(id_marque, 0), " +
							"COALESCE(p.paiement_id, 0), " + 
							"COALESCE(name, ''), " + 
							"COALESCE(brand, ''), " + 
							"COALESCE(directlink, 0), " + 
							"COALESCE(picture, 0) " + 
							"FROM marques m, " + 
							"paiements_marques p ";
			
			query += "WHERE m.id_marque = p.marque_id ";
			
			//par paiement
			if(idPaiement != null) {
				query += "AND p.paiement_id = ? ";
			}
				
			query += "ORDER BY p.position ASC ";
			
			java.util.List<String> arguments = new java.util.ArrayList<String>();
			
			if(idPaiement != null) {
				
				arguments.add(String.valueOf(idPaiement));
			}
			
			queryCursor = baseReader.rawQuery(query, arguments.toArray(new String[arguments.size()]));
			
			//parcourt des marques enregistrées
			while(queryCursor.moveToNext()) {
				
				SSMarque marque = new SSMarque();
				
				marque.setIdMarque(queryCursor.getInt(0));
				marque.setIdPaiement(queryCursor.getInt(1));
				marque.setNom(queryCursor.getString(2));
				marque.setBrand(queryCursor.getString(3));
				marque.setDirectlink(queryCursor.getInt(4) == 1 ? true : false);
				marque.setPicture(queryCursor.getInt(5));
				
				marques.add(marque);
				
			}
		}
		catch (Exception e) {
			//erreur lors de la lecture
			SSUtils.log("SSSetupDAO", "Error marques : " + e.getMessage());
		}
		finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error marques : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return marques;
		
	}
	
	/**
	 * Returns the brands of every payment mode.
	 */
	public static java.util.List<SSMarque> marques(Context context) {
		
		return SSSetupDAO.marques(context, null);
	}
	
	/**
	 * Fonction donnant l'accès à la base de données afin de récupérer les universal link enregistrés
	 * @param context Le contexte
	 * @return Les universal link disponibles
	 */
	public static java.util.List<SSUniversalLink> universalLinks(Context context) {
		
		java.util.List<SSUniversalLink> universalLinks = new java.util.ArrayList<SSUniversalLink>();
		
		SQLiteDatabase baseReader;
		
		Cursor queryCursor = null;
		
		SSQueriesLibrary queryLibrary = null;
		
		try {
			
			//attente de la libération de la base
			SSQueriesLibrary.lockBase();
				
			queryLibrary = new SSQueriesLibrary(context);
			
			baseReader = queryLibrary.getWritableDatabase();
			
			//lecture des universal links enregistrés
			String query = "SELECT COALESCE(id_universal_link, 0), " +
							"COALESCE(universal_link, ''), " +
							"COALESCE(deeplink, '') " +
							"FROM universal_links ";
			
			//tri par id
			query += "ORDER BY id_universal_link ASC ";
			
			queryCursor = baseReader.rawQuery(query, null);
			
			//parcourt des universal links enregistrés
			while(queryCursor.moveToNext()) {
				
				SSUniversalLink universalLink = new SSUniversalLink();
				
				universalLink.setIdUniversalLink(queryCursor.getInt(0));
				universalLink.setUniversalLink(queryCursor.getString(1));
				universalLink.setDeeplink(queryCursor.getString(2));
				
				universalLinks.add(universalLink);
				
			}
			
		}catch (Exception e) {
			//erreur lors de la récupération
			SSUtils.log("SSSetupDAO", "Error universalLinks : " + e.getMessage());
		}finally {
			if (queryLibrary != null) {
				if (queryCursor != null) {
					queryCursor.close();
				}
				try{
					queryLibrary.close();
				}catch(Exception e){
					SSUtils.log("SSSetupDAO", "Error universalLinks : " + e.getMessage());
				}
			}
			SSQueriesLibrary.baseIsLocked = false;
		}
		
		return universalLinks;
		
	}
	
	public static boolean shouldShowPaiements(Context context) {
		
		boolean exist = false;

		return exist;
	}
	
	
}
