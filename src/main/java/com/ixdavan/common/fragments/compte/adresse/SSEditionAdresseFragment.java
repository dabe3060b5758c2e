/*
 * Lets the user edit one saved address, with its alias (a predefined type or custom text) and
 * free-text details, over a map of its location. setAdresse must be called before the view is
 * built, because construct fills the widgets from that address through reloadDatas. The map
 * callback either centres on the stored coordinates or first fetches them with
 * GetAdresseLocationTask. Choices made on the alias screen come back through a listener that
 * rewrites aliasType and customAlias and redraws. The modify button runs ModifierAdresseTask,
 * which serialises the address with those choices and sends the update; on success it notifies
 * OnEditionAdresseFragmentListener and goes back.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.fragments.SSSupportMapFragment;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSMarkerPredictionView;
import com.ixdavan.common.webservices.SSWebServices;

import org.json.JSONObject;

public class SSEditionAdresseFragment extends SSFragmentParent {

	private GoogleMap googleMap;
	private Button editionAdresseAliasButton;
	private LinearLayout editionAdresseSelectedAliasTypeLayout;
	private ImageView editionAdresseSelectedAliasTypePictoImageView;
	private TextView editionAdresseSelectedAliasTextView;
	private TextView editionAdresseAdresseTextView;
	private EditText editionAdresseDataEditText;
	
	/**
	 * aliasType and customAlias together hold the pending alias choice. The listeners in alias()
	 * set one and clear the other, and reloadDatas checks aliasType first.
	 */
	private SSAliasType aliasType;
	private String customAlias;
	private SSAdresse adresse;
	
	private OnEditionAdresseFragmentListener onEditionAdresseFragmentListener;
	/**
	 * Called only after the server update returns a result, with the JSON that was sent, just
	 * before the fragment navigates back.
	 */
	public interface OnEditionAdresseFragmentListener {
		void adresseModified(SSEditionAdresseFragment editionAdresseFragment, JSONObject adresseJSON);
	}
	
	//******************
	//public methods

	public void setAdresse(SSAdresse adresse) {
		this.adresse = adresse;
		if (this.adresse != null) {
			// A type of 0 or less means no predefined type. A positive value indexes SSAliasType
			// by ordinal, so type 2 selects values()[2].
			if (adresse.getType() > 0) {
				this.aliasType = SSAliasType.values()[adresse.getType()];
			}
			else {
				this.aliasType = null;
				// An address named by the customer's own text shows that name.
				this.customAlias = adresse.getAlias();
			}
		}
	}

	public void setOnEditionAdresseFragmentListener(OnEditionAdresseFragmentListener onEditionAdresseFragmentListener) {
		this.onEditionAdresseFragmentListener  = onEditionAdresseFragmentListener;
	}
	
	//***************
	//SSParent

	@Override
	protected int getViewLayout() {
		return R.layout.fragment_edition_adresse;
	}

	@Override
	protected String getNavigationBarTitle() {
		return getString(R.string.modifier_une_adresse);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edition_adresse, container, false);
	}

	@Override
	public void construct(Bundle savedInstanceState) {

		// Without an inflated view there are no widgets to bind, so nothing is wired up.
		if (getView() == null) return;
		
		View view = getView();
		
		//MapView
		SSSupportMapFragment supportMapFragment = (SSSupportMapFragment) getChildFragmentManager().findFragmentById(R.id.editionAdresseMapFragment);
		if (supportMapFragment != null) {
		    // The map arrives asynchronously and googleMap stays null until this callback runs.
		    // That is why centering, and the lookup task that ends in centering, are started only
		    // from here.
		    supportMapFragment.getMapAsync(googleMap -> {
				SSEditionAdresseFragment.this.googleMap = googleMap;
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setCompassEnabled(false);//boussole
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(true);//zoom digito
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(false);//controle zoom
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(false);//barre d'outils map
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
                SSEditionAdresseFragment.this.googleMap.getUiSettings().setScrollGesturesEnabled(true);

                // A latitude or longitude of exactly 0 counts as "no stored coordinates". The
                // position is then looked up from the place id instead.
                if (SSEditionAdresseFragment.this.adresse != null && SSEditionAdresseFragment.this.adresse.getLatitude() != 0 && SSEditionAdresseFragment.this.adresse.getLongitude() != 0) {
                    centerOnAdresse();
                } else {
                    new GetAdresseLocationTask().startTask();
                }
			});
		}
		
		//Alias
		editionAdresseAliasButton = view.findViewById(R.id.editionAdresseAliasButton);
		editionAdresseAliasButton.setOnClickListener(v -> alias());
		
		//Selected Alias
		editionAdresseSelectedAliasTypeLayout = view.findViewById(R.id.editionAdresseSelectedAliasTypeLayout);
		editionAdresseSelectedAliasTypePictoImageView = view.findViewById(R.id.editionAdresseSelectedAliasTypePictoImageView);
		// The pictos are tinted in code, so any drawable set later by reloadDatas picks up the
		// same colour.
		editionAdresseSelectedAliasTypePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
		editionAdresseSelectedAliasTextView = view.findViewById(R.id.editionAdresseSelectedAliasTextView);
		
		ImageView editionAdresseAdressePictoImageView = view.findViewById(R.id.editionAdresseAdressePictoImageView);
		editionAdresseAdressePictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
		editionAdresseAdresseTextView = view.findViewById(R.id.editionAdresseAdresseTextView);
		
		ImageView editionAdresseDataPictoImageView = view.findViewById(R.id.editionAdresseDataPictoImageView);
		editionAdresseDataPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_light_gray));
		editionAdresseDataEditText = view.findViewById(R.id.editionAdresseDataEditText);
		
		//Button Modifier
		Button editionAdresseModifierButton = view.findViewById(R.id.editionAdresseModifierButton);
		editionAdresseModifierButton.setOnClickListener(v -> modifier());
		
		//datas
		reloadDatas();
		
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// When the view is torn down, the map fragment is removed through the activity's manager,
		// but only if it is still resumed.
		if (getFragmentManager() != null) {
			Fragment supportMapFragment = getFragmentManager().findFragmentById(R.id.editionAdresseMapFragment);
			if (supportMapFragment != null) {
				if (supportMapFragment.isResumed()) {
					FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
					ft.remove(supportMapFragment);
					ft.commit();
				}
			}
		}
		
	}
	
	@Override
	public boolean isChildren() {
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SSTracking.trackScreen(activity, "compte", "mon profil", "profil/adresses/modifier");
	}

	//************************
	//private methodes

	private void reloadDatas() {

		if (adresse == null) return;
		
		// There are three display states: a predefined type shows its picto and label; custom text
		// shows a generic picto with that text; with neither, the button invites the user to name
		// the address and the selected-alias row is hidden.
		if (this.aliasType != null) {
			editionAdresseAliasButton.setText("");
			editionAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
			editionAdresseSelectedAliasTypePictoImageView.setImageDrawable(aliasType.getPicto(activity));
			editionAdresseSelectedAliasTextView.setText(aliasType.getText(activity));
		}
		else {
			
			if (customAlias != null && customAlias.length() > 0) {
				editionAdresseAliasButton.setText("");
				editionAdresseSelectedAliasTypeLayout.setVisibility(View.VISIBLE);
				editionAdresseSelectedAliasTypePictoImageView.setImageResource(R.drawable.ss_compte_comein);
				editionAdresseSelectedAliasTextView.setText(customAlias);
			}
			else {
				editionAdresseAliasButton.setText(getString(R.string.donner_un_nom_a_cette_adresse));
				editionAdresseSelectedAliasTypeLayout.setVisibility(View.GONE);
			}
		}
		
		editionAdresseAdresseTextView.setText(adresse.getDescription());
		editionAdresseDataEditText.setText(adresse.getData());
		
	}

	private void centerOnAdresse() {

		// The same zero sentinel as in construct. It also guards the call from
		// GetAdresseLocationTask when the lookup yields nothing usable.
		if (adresse == null || adresse.getLongitude() == 0 || adresse.getLatitude() == 0) {
			return;
		}
	
		CameraUpdate center =
		        CameraUpdateFactory.newLatLngZoom(new LatLng(adresse.getLatitude(), adresse.getLongitude()), 14);
		googleMap.moveCamera(center);
		
		// The marker icon is a custom view rendered into a bitmap, not a standard pin.
		SSMarkerPredictionView markerView = new SSMarkerPredictionView(activity);
		
		googleMap.addMarker(new MarkerOptions().position(new LatLng(adresse.getLatitude(), adresse.getLongitude()))
				.icon(BitmapDescriptorFactory.fromBitmap(SSUtils.createDrawableFromView(activity, markerView))));
		
	}
	
	private void alias() {
		
		// The keyboard from the details field would otherwise stay open over the alias screen.
		SSUtils.hideKeyboard(activity);
		
		SSAliasFragment aliasFragment = new SSAliasFragment();
		aliasFragment.setParent(SSEditionAdresseFragment.this.getParent(activity));
		aliasFragment.setSelectedAliasType(aliasType);
		aliasFragment.setSelectedCustomAlias(customAlias);
		aliasFragment.setOnAliasFragmentListener(new SSAliasFragment.OnAliasFragmentListener() {
			
			@Override
			public void selectAliasType(SSAliasFragment aliasFragment, SSAliasType aliasType) {
				SSEditionAdresseFragment.this.aliasType = aliasType;
				// Choosing a type clears the custom text, so reloadDatas shows the type.
				// ModifierAdresseTask then sends the type's label, or customAlias when the type is
				// defaut.
				SSEditionAdresseFragment.this.customAlias = "";
				reloadDatas();
			}
			
			@Override
			public void selectCustomAlias(SSAliasFragment aliasFragment, String customAlias) {
				SSEditionAdresseFragment.this.aliasType = null;
				SSEditionAdresseFragment.this.customAlias = customAlias;
				reloadDatas();
			}
		});
		activity.addFragmentToBackStack(aliasFragment, true);
		
	}

	
	private void modifier() {
		// The loader shown here is hidden in ModifierAdresseTask.onPostExecute on both the success
		// and the error path.
		activity.showLoader(true);
		new ModifierAdresseTask().startTask();
	}

	private class ModifierAdresseTask extends SSAsyncTask {

		private String errorMessage = "";
		private JSONObject adresseJSON;
		/**
		 * This field initialiser reads the EditText when the task object is constructed on the UI
		 * thread, before doInBackground runs off it.
		 */
		private final String data = editionAdresseDataEditText.getText().toString();
		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				adresseJSON = adresse.toJSON();

				// The type is written as the ordinal, or 0 when none is chosen. This matches
				// setAdresse, which reads any type of 0 or less back as a custom alias.
				SSJSONUtils.setValue(adresseJSON, "type", aliasType != null ? aliasType.ordinal() : 0);
                // With a non-defaut type, its localized label becomes the alias. With no type and
                // empty custom text, no alias is written here and the value from toJSON is left
                // unchanged.
                if (aliasType != null) {
                    if (aliasType == SSAliasType.defaut) {
                        SSJSONUtils.setValue(adresseJSON, "alias", customAlias);
                    } else {
                        SSJSONUtils.setValue(adresseJSON, "alias", aliasType.getText(activity));
                    }
                } else if(customAlias!=null && customAlias.length()>0){
                    SSJSONUtils.setValue(adresseJSON, "alias", customAlias);
                }

				SSJSONUtils.setValue(adresseJSON, "data", data);//details : etg / bat / villa...

				String idAdresse = SSJSONUtils.getStringValue(adresseJSON, "id_address");
				// An empty id_address means there is no server record to update, so it is reported
				// as an error. A null response is reported the same way. errorMessage staying
				// empty is the only success signal.
				if (idAdresse.length() > 0) {
					JSONObject result = SSWebServices.addressUpdate(activity, idAdresse, adresseJSON);
					if (result == null) {
						errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
					}
				}
				else {
					errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
				}

			} catch (Exception e) {
				// Any exception, from serialising or from the web call, ends up as the same
				// generic retry message shown to the user.
				SSUtils.log("SSEditionAdresseFragment", "Error ModifierAdresseTask : " + e.getMessage());
				errorMessage = getString(R.string.veuillez_reessayer_ulterieurement);
			}
			
			return super.doInBackground(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			activity.showLoader(false);

			// On failure the alert and error tracking fire and the fragment stays open, so the
			// user can retry. On success the listener runs before back(true) pops the screen.
			if (errorMessage.length() > 0) {
				activity.showAlertDialog(getString(R.string.action_impossible), errorMessage, getString(R.string.ok), null);
				SSTracking.trackEvent(activity, "erreur", getString(R.string.action_impossible), getString(R.string.veuillez_reessayer_ulterieurement), "compte/profil/adresses/modifier");
			}
			else {
				if (onEditionAdresseFragmentListener != null) {
					onEditionAdresseFragmentListener.adresseModified(SSEditionAdresseFragment.this, adresseJSON);
				}
				activity.back(true);
			}
		}
	}

	private class GetAdresseLocationTask extends SSAsyncTask {

		private JSONObject details;
		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				// The lookup runs only when both the place id and the description are non-empty.
				// Otherwise details stays null and the map is left uncentred.
				if (adresse.getPlaceId().length() > 0 && adresse.getDescription().length() > 0) {
					details = SSWebServices.place(activity, adresse.getPlaceId(), adresse.getDescription());
				}

			} catch (Exception e) {
				SSUtils.log("SSEditionAdresseFragment", "Error ModifierAdresseTask : " + e.getMessage());
			}

			return super.doInBackground(arg0);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (details != null) {
				double latitude = SSJSONUtils.getDoubleValue(details, "lat");
				double longitude = SSJSONUtils.getDoubleValue(details, "lng");
				// Zero values are skipped to match the sentinel. The coordinates are stored on
				// adresse because centerOnAdresse reads them from there rather than from details.
				if (latitude != 0 && longitude != 0) {
					adresse.setLatitude(latitude);
					adresse.setLongitude(longitude);
					centerOnAdresse();
				}
			}
		}
	}
	
}
