/*
 * Shows the customer's saved addresses and favourite shop as two collapsible sections, with one
 * open and the other closed after every toggle. construct binds the views and starts
 * LoadDatasTask, which fetches the addresses and the customer record in the background and then
 * rebuilds the address rows and shop labels on the UI thread. Each add or edit screen it opens
 * gets a callback that shows the loader and runs a fresh LoadDatasTask. A long press on a row asks
 * for confirmation and runs DeleteAdresseTask, which hides that row on success. The adresses list,
 * customer and currentShop are shared by the tasks, the click listeners and the shop picker
 * callback.
 */
package com.ixdavan.common.fragments.compte;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireBisFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseFormulaireFragment;
import com.ixdavan.common.fragments.compte.adresse.SSAdresseShopFragment;
import com.ixdavan.common.fragments.compte.adresse.SSEditionAdresseFragment;
import com.ixdavan.common.fragments.compte.adresse.SSRechercheFragment;
import com.ixdavan.common.fragments.shop.SSShopDetailFragment;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.models.shop.SSShop;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.sqlite.SSShopDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSAdresseView;
import com.ixdavan.common.webservices.SSWebServices;
import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited activity field for loaders, alerts and navigation; the tasks and
 * listeners reach back into this fragment's fields through SSAdresseFragment.this.
 */
public class SSAdresseFragment extends SSFragmentParent {
	
	// PRIVATE
	private final List<SSAdresse> adresses = new ArrayList<SSAdresse>();
	
	// VIEWS
	private LinearLayout mainContentLayout;					
	
	/**
	 * Arrow beside the addresses title; rotateView turns it to 180 degrees while the address
	 * section is open and back to 0 when it closes.
	 */
	private ImageView adressesCollapseImageView;
	/**
	 * Outer container of the address section, add button included; its visibility is the one flag
	 * both title actions test to decide which section to open.
	 */
	private LinearLayout adressesMainContentLayout;
	/**
	 * Holds one SSAdresseView per address; LoadDatasTask empties and refills it on each load that
	 * gets a response.
	 */
	private LinearLayout adressesContentLayout;
	
	private ImageView shopCollapseImageView;
	/**
	 * Shop section body, kept in the opposite visibility state to adressesMainContentLayout by the
	 * two title actions.
	 */
	private LinearLayout shopContentLayout;
	private TextView shopNomLabel;
	private TextView shopAdresseLabel;
	/**
	 * Reads Ajouter when no favourite shop is resolved and Modifier when one is; a tap opens the
	 * shop picker in both cases.
	 */
	private TextView shopModifierLabel;
	
	// PROFIL
	private JSONObject	customer;
	/**
	 * Favourite shop resolved from a shopLike id through SSShopDAO; null when no id is set or the
	 * id is unknown locally, in which case shopAction opens the picker instead of the detail
	 * screen.
	 */
	private SSShop 		currentShop;
	
	// *************************************************************************************************
	// FRAGMENTPARENT METHODES
	// *************************************************************************************************
	
	@Override
	protected int getViewLayout() {
		return R.layout.fragment_adresses;
	}
	
	@Override
	protected String getNavigationBarTitle()
	{
		return this.activity.getString(R.string.mes_adresses_et_mes_shops);
	}

	// *************************************************************************************************
	// FRAGMENT METHODES
	// *************************************************************************************************
	
	@Override
	@SuppressWarnings("ConstantConditions")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		return inflater.inflate(getViewLayout(), container, false);
	}
	
	// * REDEFINITION
	@Override
	public void construct(Bundle savedInstanceState) {
		// Every lookup below goes through getView, so construct does nothing until the view has
		// been inflated.
		if (getView() == null) return;
		
		// Views
		
		this.mainContentLayout = getView().findViewById(R.id.mainContentLayout);						
		
		
		this.adressesCollapseImageView = getView().findViewById(R.id.adressesCollapseImageView);
		this.adressesMainContentLayout = getView().findViewById(R.id.adressesMainContentLayout);
		this.adressesContentLayout = getView().findViewById(R.id.adressesContentLayout);
		
		this.shopCollapseImageView = getView().findViewById(R.id.shopCollapseImageView);
		this.shopContentLayout = getView().findViewById(R.id.shopContentLayout);
		this.shopNomLabel = getView().findViewById(R.id.shopNomLabel);
		this.shopAdresseLabel = getView().findViewById(R.id.shopAdresseLabel);
		this.shopModifierLabel = getView().findViewById(R.id.shopModifierLabel);
		
		LinearLayout adressesAjouterNouvelleAdresseLayout = getView().findViewById(R.id.adressesAjouterNouvelleAdresseLayout);
		RelativeLayout adressesTitleLayout = getView().findViewById(R.id.adressesTitleLayout);
		
		LinearLayout shopLayout = getView().findViewById(R.id.shopLayout);
		RelativeLayout shopTitleLayout = getView().findViewById(R.id.shopTitleLayout);
		
		adressesAjouterNouvelleAdresseLayout.setOnClickListener(v -> ajouterNouvelleAdresseAction());

		adressesTitleLayout.setOnClickListener(v -> adressesTitleAction());

		shopLayout.setOnClickListener(v -> shopAction());

		shopTitleLayout.setOnClickListener(v -> shopTitleAction());

		shopModifierLabel.setOnClickListener(v -> modifierAction());
		
		// UI
		
		rotateView(this.adressesCollapseImageView, true, 0);
		
		// Datas
		
		this.activity.showLoader(true);
		// The loader shown just before is hidden at the start of LoadDatasTask.onPostExecute,
		// whatever the outcome of the load.
		new LoadDatasTask().startTask();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		SSTracking.trackScreen(this.activity, "compte", "mon profil", "profil/adresses");
	}
	
	// *************************************************************************************************
	// PRIVATE METHODES
	// *************************************************************************************************
		
	/**
	 * Permet de sélectionner une SSAdresse de la liste pour l'éditer.
	 */
	private void selectAdresse(SSAdresse adresse) {
		// A null address is ignored, so the editor opens only for a row whose tag holds an
		// address.
		if (adresse == null) return;
		
		// Création et envois adresse au Fragment SSEditionAdresseFragment.
		SSEditionAdresseFragment fragment = new SSEditionAdresseFragment();
		fragment.setAdresse(adresse);
		// The callback reloads the whole list whatever the changed flag says.
		fragment.setOnEditionAdresseFragmentListener((fragment1, changed) -> {
			activity.showLoader(true);
			new LoadDatasTask().startTask();
		});

		activity.addFragmentToBackStack(fragment, true);
	}
	
	// *************************************************************************************************
	// ACTIONS
	// *************************************************************************************************
	
	public void ajouterNouvelleAdresseAction() {
		// The stored setup value decides the creation screen: manual opens a typed form, any other
		// value opens the search screen.
		String type = SSSetupDAO.configuration(this.activity, "_ADDRESS_AUTOCOMPLETE_MODE_");
		if (type.contentEquals("manual") == true) {
			// On vérifie le package de l'application
			if (this.activity.getPackageName().contentEquals("com.ixdavan.ae") == true) {

				// One application package gets its own form variant; every other package uses
				// SSAdresseFormulaireFragment switched to manual mode.
				SSAdresseFormulaireBisFragment fragment = new SSAdresseFormulaireBisFragment();
				fragment.setOnAdresseFormulaireBisFragmentForCreationListener((fragment1, changed) -> {
					activity.showLoader(true);
					new LoadDatasTask().startTask();
				});
				this.activity.addFragmentToBackStack(fragment, true, true);

			} else {

				SSAdresseFormulaireFragment fragment = new SSAdresseFormulaireFragment();
				fragment.setManualMode(true);
				fragment.setOnAdresseFormulaireFragmentForCreationListener((fragment1, changed) -> {
					activity.showLoader(true);
					new LoadDatasTask().startTask();
				});
				this.activity.addFragmentToBackStack(fragment, true, true);
			}
		} else {
			// As with both forms, the creation callback shows the loader and reloads addresses and
			// customer together.
			SSRechercheFragment fragment = new SSRechercheFragment();
			fragment.setOnRechercheFragmentForCreationListener((fragment1, changed) -> {
				activity.showLoader(true);
				new LoadDatasTask().startTask();
			});
			this.activity.addFragmentToBackStack(fragment, true, true);
		}
	}
	
	public void adressesTitleAction()
	{
		
		Transition transition = new AutoTransition();
		transition.setDuration(200);
		// beginDelayedTransition has to run before the visibility changes below so the switch
		// between the two states is animated over 200 ms.
		TransitionManager.beginDelayedTransition(this.mainContentLayout, transition);
		
		// Works as an accordion: whichever section is open closes and the other opens, so after
		// the call one section is visible and the other gone.
		if (this.adressesMainContentLayout.getVisibility() == View.VISIBLE)
		{
			this.adressesMainContentLayout.setVisibility(View.GONE);
			this.shopContentLayout.setVisibility(View.VISIBLE);
			
			// Effectue les rotations des flèches
			this.rotateView(this.adressesCollapseImageView, false, 200);
			this.rotateView(this.shopCollapseImageView, true, 200);
		}
		else
		{
			this.adressesMainContentLayout.setVisibility(View.VISIBLE);
			this.shopContentLayout.setVisibility(View.GONE);
			
			// Effectue les rotations des flèches
			this.rotateView(this.adressesCollapseImageView, true, 200);
			this.rotateView(this.shopCollapseImageView, false, 200);
		}
		SSTracking.trackScreen(this.activity, "compte", "mon profil", "profil/adresses");
	}
	
	public void shopAction()
	{
		// Without a resolved favourite shop the row behaves like the Ajouter label and opens the
		// picker.
		if (this.currentShop == null)
		{
			this.modifierAction();
		}
		else
		{
			SSShopDetailFragment fragment = new SSShopDetailFragment();
			fragment.setShop(this.currentShop);
			this.activity.addFragmentToBackStack(fragment, true);
			SSTracking.trackEvent(this.activity,
					"compte",
					"mes shops",
					this.currentShop.getNom(),
					"compte/profil/adresses");
		}
	}
	
	/**
	 * Same toggle as adressesTitleAction; only the tracked screen name differs, so either title
	 * switches the sections.
	 */
	public void shopTitleAction()
	{
		Transition transition = new AutoTransition();
		transition.setDuration(200);
		TransitionManager.beginDelayedTransition(this.mainContentLayout, transition);
		
		if (this.adressesMainContentLayout.getVisibility() == View.VISIBLE)
		{
			this.adressesMainContentLayout.setVisibility(View.GONE);
			this.shopContentLayout.setVisibility(View.VISIBLE);
			
			// Effectue les rotations des flèches
			this.rotateView(this.adressesCollapseImageView, false, 200);
			this.rotateView(this.shopCollapseImageView, true, 200);
		}
		else
		{
			this.adressesMainContentLayout.setVisibility(View.VISIBLE);
			this.shopContentLayout.setVisibility(View.GONE);
			
			// Effectue les rotations des flèches
			this.rotateView(this.adressesCollapseImageView, true, 200);
			this.rotateView(this.shopCollapseImageView, false, 200);
		}
		SSTracking.trackScreen(this.activity, "compte", "mon profil", "profil/shops");
	}
	
	public void modifierAction()
	{
		SSAdresseShopFragment fragment = new SSAdresseShopFragment();
		// The picker receives the customer record as loaded here, which is still null if
		// LoadDatasTask has not finished or did not get it.
		fragment.setCustomer(this.customer);
		// Labels are reset before the lookup so a shopLike of 0 or an unknown shop id leaves the
		// "no favourite shop" text; currentShop is cleared with them and set again by the lookup.
		fragment.setOnAdresseShopFragmentListener((fragment1, customer, shop) -> {
			// The customer handed back replaces the stored one, so a later picker launch starts
			// from the updated record.
			SSAdresseFragment.this.customer = customer;
			SSAdresseFragment.this.shopNomLabel.setText(getString(R.string.aucun_shop_prefere));
			SSAdresseFragment.this.shopAdresseLabel.setText(getString(R.string.vous_pouvez_en_ajouter_un_depuis_la_liste));
			SSAdresseFragment.this.shopModifierLabel.setText(getString(R.string.ajouter));
			SSAdresseFragment.this.currentShop = null;
			// shopLike is read from the returned shop object, not from customer; a value of 12,
			// for example, looks up shop 12 locally, while 0 or below skips the lookup.
			int value = SSJSONUtils.getIntValue(shop, "shopLike");
			if (value > 0) {
				SSAdresseFragment.this.currentShop = SSShopDAO.shop(SSAdresseFragment.this.activity, value);
				if (SSAdresseFragment.this.currentShop != null)
				{
					SSAdresseFragment.this.shopNomLabel.setText(SSAdresseFragment.this.currentShop.getNom());
					SSAdresseFragment.this.shopAdresseLabel.setText(SSAdresseFragment.this.currentShop.getAdresseCompleteWithCountry());
					SSAdresseFragment.this.shopModifierLabel.setText(getString(R.string.modifier));
					
					// Tracked only when the chosen shop resolves locally.
					SSTracking.trackEvent(SSAdresseFragment.this.activity,
							"compte",
							"mes shops",
							SSAdresseFragment.this.currentShop.getNom(),
							"compte/profil/adresses");
				}
			}
		});
		
		this.activity.addFragmentToBackStack(fragment, true);
	}
	
	// *************************************************************************************************
	// TASKS
	// *************************************************************************************************
	
	/**
	 * Task for load adresses datas. 
	 */
	private class LoadDatasTask extends SSAsyncTask {

		/**
		 * Null when the fetch returned nothing or threw; onPostExecute treats it as the success
		 * flag for the whole load, shop section included.
		 */
		private JSONArray adressesJSONArray;
        
		@Override
        protected Void doInBackground(Void... params) {
			try {
				// Adresses ----------------------------------------------------------------------------------------------------------
				this.adressesJSONArray = SSWebServices.address(SSAdresseFragment.this.activity);
				// The old list is cleared only once a response arrives, so a failed fetch keeps
				// the previous entries in memory.
				if (this.adressesJSONArray != null) {
					SSAdresseFragment.this.adresses.clear();
					
					List<SSAdresse> adressesSortByAlias = new ArrayList<SSAdresse>();
					List<SSAdresse> adressesNoSortByAlias = new ArrayList<SSAdresse>();
					// Entries whose deleted value is not 0 are dropped; the rest are split by
					// alias.
					for (int i=0; i<this.adressesJSONArray.length(); i++) { 
						SSAdresse newAdresse = new SSAdresse(this.adressesJSONArray.getJSONObject(i));
						if (newAdresse.getDeleted() == 0) {
							// Aliased addresses come first, then those without an alias, each
							// group in SSAdresseDescriptionComparator order; for example X
							// (alias), Y (no alias), Z (alias) end as X and Z in comparator order,
							// followed by Y.
							if (newAdresse.getAlias() != null && newAdresse.getAlias().length() > 0) {
								adressesSortByAlias.add(newAdresse);
							} else {
								adressesNoSortByAlias.add(newAdresse);
							}
							
							// Both groups are re-sorted after each accepted entry; the final order
							// is the same as sorting each group once after the loop.
							Collections.sort(adressesSortByAlias, new SSAdresse.SSAdresseDescriptionComparator());
							Collections.sort(adressesNoSortByAlias, new SSAdresse.SSAdresseDescriptionComparator());
						}
					}			
				 	SSAdresseFragment.this.adresses.addAll(adressesSortByAlias);
				 	SSAdresseFragment.this.adresses.addAll(adressesNoSortByAlias);
				 	
				}
				
				// Shop ----------------------------------------------------------------------------------------------------------
				
				SSAdresseFragment.this.customer = SSWebServices.customer(SSAdresseFragment.this.activity);
				
			} catch (Exception e) {
				// An exception here also skips the customer fetch; if parsing throws after the
				// response arrived, adresses stays cleared and onPostExecute builds an empty list
				// with the customer from any earlier load.
				SSUtils.log("SSAdresseFragment", "Error LoadDatasTask : " + e.getMessage());
			}
        	
        	return super.doInBackground(params);
        }

        @SuppressWarnings("ConstantConditions")
		@Override
        protected void onPostExecute(final Void unused) {
        	super.onPostExecute(unused);
        	
        	// The loader is hidden before anything else so an exception caught below cannot leave
        	// it showing.
        	SSAdresseFragment.this.activity.showLoader(false);
        	
        	try {
	        	if (this.adressesJSONArray != null) {
	        		
	        		// ADRESSES ----------------------------------------------------------------------------------------------------------
	        		
	        		// Build
	        		
	        		SSAdresseFragment.this.adressesContentLayout.removeAllViews();
	        	
	        		for (SSAdresse adresse : SSAdresseFragment.this.adresses) {
	        			
	        			SSAdresseView adresseView = new SSAdresseView(SSAdresseFragment.this.activity);
	        			// Each row is full width and a fixed 100 dp high.
	        			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(SSAdresseFragment.this.activity, 100));
						adresseView.setLayoutParams(params);
						// The tag carries the address, so the click and long-press handlers read
						// it from the view they receive.
						adresseView.setTag(adresse);
						adresseView.loadWithAdresse(adresse);
						adresseView.setOnClickListener(view -> {
							SSAdresse adresse1 = (SSAdresse) view.getTag();
							selectAdresse(adresse1);
						});
						adresseView.setOnLongClickListener(view -> {
							// Confirmation avant la suppression de l'adresse
							final SSAdresse adresse12 = (SSAdresse) view.getTag();
							AlertDialog alertDialog = new AlertDialog.Builder(SSAdresseFragment.this.activity).create();

							alertDialog.setMessage(SSAdresseFragment.this.getString(R.string.etes_vous_sur_de_vouloir_supprimer_cette_adresse));
							// Cancel only dismisses the dialog.
							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, SSAdresseFragment.this.getResources().getString(R.string.annuler),
									(dialog, which) -> {
									});

							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, SSAdresseFragment.this.getResources().getString(R.string.supprimer),
									(dialog, which) -> {
										SSAdresseFragment.this.activity.showLoader(true);

										// The row view goes to the task so it can be hidden on
										// success without rebuilding the list.
										DeleteAdresseTask task = new DeleteAdresseTask();
										task.setAdresse(adresse12);
										task.setAdresseView(view);
										task.startTask();
									});

							alertDialog.show();
							// Returning true consumes the long press, so the ordinary click
							// handler does not also open the editor.
							return true;
						});
	        			
	        			SSAdresseFragment.this.adressesContentLayout.addView(adresseView);
	        		}
	        		
	        		// SHOP ----------------------------------------------------------------------------------------------------------
	        		
					SSAdresseFragment.this.shopNomLabel.setText(SSAdresseFragment.this.getString(R.string.aucun_shop_prefere));
					SSAdresseFragment.this.shopAdresseLabel.setText(SSAdresseFragment.this.getString(R.string.vous_pouvez_en_ajouter_un_depuis_la_liste));
					SSAdresseFragment.this.shopModifierLabel.setText(SSAdresseFragment.this.getString(R.string.ajouter));
					
					// Recuperation of the customer and checking that connexion id != zero
					if (SSAdresseFragment.this.customer != null) {
						// id_customer must be non-empty and parse to a positive number; a
						// non-numeric value throws NumberFormatException, caught below, leaving
						// the default shop labels just set.
						String idCustomerAsString = SSJSONUtils.getStringValue(SSAdresseFragment.this.customer, "id_customer");
						
						if (idCustomerAsString.length() > 0 && Integer.parseInt(idCustomerAsString) > 0) {
							
							int idShop = SSJSONUtils.getIntValue(SSAdresseFragment.this.customer, "shopLike");
							// currentShop is cleared first so that an idShop of 0 or an unknown shop
							// leaves no shop from an earlier load or picker result.
							SSAdresseFragment.this.currentShop = null;
							if (idShop > 0) {
								SSAdresseFragment.this.currentShop = SSShopDAO.shop(SSAdresseFragment.this.activity, idShop);
								if (SSAdresseFragment.this.currentShop != null) {
									SSAdresseFragment.this.shopNomLabel.setText(SSAdresseFragment.this.currentShop.getNom());
									SSAdresseFragment.this.shopAdresseLabel.setText(SSAdresseFragment.this.currentShop.getAdresseCompleteWithCountry());
									SSAdresseFragment.this.shopModifierLabel.setText(SSAdresseFragment.this.getString(R.string.modifier));
								}
							}
						}
						
					} else {
						// A missing customer shows the retrieval error even though the address
						// rows have already been rebuilt above.
						SSAdresseFragment.this.activity.showAlertDialog(SSAdresseFragment.this.getString(R.string.recuperation_des_donnees_impossible), 
				        		SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement), 
				        		SSAdresseFragment.this.getString(R.string.ok), 
				        		null);
						
						SSTracking.trackEvent(SSAdresseFragment.this.activity,
								"erreur",
								SSAdresseFragment.this.getString(R.string.recuperation_des_donnees_impossible),
								SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement),
								"compte/profil/adresses");
					}
					
					
	        	} else {
	        		// With no address response, rows and shop labels from any earlier load are
	        		// left as they were.
	        		SSAdresseFragment.this.activity.showAlertDialog(SSAdresseFragment.this.getString(R.string.recuperation_des_donnees_impossible), 
			        		SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement), 
			        		SSAdresseFragment.this.getString(R.string.ok), 
			        		null);
					
					SSTracking.trackEvent(SSAdresseFragment.this.activity,
							"erreur",
							SSAdresseFragment.this.getString(R.string.recuperation_des_donnees_impossible),
							SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement),
							"compte/profil/adresses");
	        	}
	        	
        	} catch (Exception e) {
				e.printStackTrace();
        	}
        }
	}
	
	/**
	 * Task for delete adresses datas. 
	 */
	private class DeleteAdresseTask extends SSAsyncTask {

		/**
		 * Row to hide once the server confirms the delete; set through setAdresseView before
		 * startTask.
		 */
		private View adresseView;
		private SSAdresse adresse;
		
		private void setAdresseView(View adresseView) {
			this.adresseView = adresseView;
		}
		/**
		 * Must be set before startTask; a null address makes the background call throw, which is
		 * caught and reported like a refused delete.
		 */
		private void setAdresse(SSAdresse adresse) {
			this.adresse = adresse;
		}

		private JSONObject addressDelete;
        
		@Override
        protected Void doInBackground(Void... params) {
			try {
				// Adresse ----------------------------------------------------------------------------------------------------------
				this.addressDelete = SSWebServices.addressDelete(SSAdresseFragment.this.activity, this.adresse.getId());
				
			// Erreur --------------------------------------------------------------------------------------------------------------
			} catch (Exception e) {
				// Any failure becomes a null response, so onPostExecute shows the same alert as
				// for a refused delete.
				this.addressDelete = null;
			}
        	
        	return super.doInBackground(params);
        }

        @SuppressWarnings("ConstantConditions")
		@Override
        protected void onPostExecute(final Void unused) {
        	super.onPostExecute(unused);
        	
        	SSAdresseFragment.this.activity.showLoader(false);
        	
        	if (this.addressDelete != null) {
        		// Only a deleted value of exactly 1 counts as success; any other value shows the
        		// action-impossible alert.
        		if (SSJSONUtils.getIntValue(this.addressDelete, "deleted") == 1) {
        	        
        	        Transition transition = new AutoTransition();
        	        transition.setDuration(200);
        	        TransitionManager.beginDelayedTransition(SSAdresseFragment.this.mainContentLayout, transition);
        	        
        	        // Only the row is hidden; the entry stays in adresses until the next
        	        // LoadDatasTask replaces the list.
        	        this.adresseView.setVisibility(View.GONE);
        		} else {
        			SSAdresseFragment.this.activity.showAlertDialog(SSAdresseFragment.this.getString(R.string.action_impossible), 
		        		SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement), 
		        		SSAdresseFragment.this.getString(R.string.ok), 
		        		null);
					
					SSTracking.trackEvent(SSAdresseFragment.this.activity,
							"erreur",
							SSAdresseFragment.this.getString(R.string.action_impossible),
							SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement),
							"compte/profil/adresses");
        		}
        	} else {
        		SSAdresseFragment.this.activity.showAlertDialog(SSAdresseFragment.this.getString(R.string.action_impossible), 
		        		SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement), 
		        		SSAdresseFragment.this.getString(R.string.ok), 
		        		null);
				
				SSTracking.trackEvent(SSAdresseFragment.this.activity,
						"erreur",
						SSAdresseFragment.this.getString(R.string.action_impossible),
						SSAdresseFragment.this.getString(R.string.veuillez_reessayer_ulterieurement),
						"compte/profil/adresses");
        	}
        }
	}

	// *************************************************************************************************
	// UI
	// *************************************************************************************************
	
	public void rotateView(View v, Boolean sense, int duration) {
	    float fromDegrees = 0;
	    float toDegrees = 0;
	    
	    // true turns the view from 0 to 180 degrees and false from 180 to 0, both around its
	    // centre.
	    if (sense)
	    {
		    fromDegrees = 0;
		    toDegrees = 180;
	    }
	    else
	    {
		    fromDegrees = 180;
		    toDegrees = 0;
	    }
	    
	    final RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    rotate.setDuration(duration);
	    // fillAfter keeps the end angle once the animation stops, since the view's own rotation
	    // property is never changed; without it the arrow would snap back to 0.
	    rotate.setFillAfter(true);
	    v.startAnimation(rotate);
	}
	
	// *************************************************************************************************
	// GETTER - SETTER
	// *************************************************************************************************
	@Override
	public boolean isChildren() {
		return true;
	}
}
