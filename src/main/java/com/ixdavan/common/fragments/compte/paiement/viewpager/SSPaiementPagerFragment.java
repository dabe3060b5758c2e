/*
 * First page of the payment pager. The host sets the saved cards, the cart's payment restrictions
 * and a listener before the view is created. onViewCreated then calls reloadDatas, which computes
 * the offered modes once with paiementsDisponibles. It uses that list both to judge each saved
 * card and to draw one row per mode. Taps report either a card, with a flag asking for a new card,
 * or a mode to the listener.
 */
package com.ixdavan.common.fragments.compte.paiement.viewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First page of the payment pager: the saved cards, then the payment modes that the shop and the
 * cart's products allow.
 */
public class SSPaiementPagerFragment extends Fragment {

    public interface OnPaiementPagerFragmentListener {
        void selectCarte(SSPaiementPagerFragment paiementPagerFragment, JSONObject carte, boolean forceNewCarte);
        void selectPaiement(SSPaiementPagerFragment paiementPagerFragment, SSPaiement paiement);
    }

    /**
     * Card objects read for "id_payment_mode", "marque_id", "marque_image_url", "marque_nom" and
     * "cardNum".
     */
    private JSONArray cartesEnregistrees;
    /**
     * Keyed by payment mode id. A TRUE value marks a mode that is still offered when the other
     * rules leave none.
     */
    private HashMap<Integer, Boolean> restrictions;

    private OnPaiementPagerFragmentListener onPaiementPagerFragmentListener;

    public SSPaiementPagerFragment() {
    }

    public void setCartesEnregistrees(JSONArray cartesEnregistrees) {
        this.cartesEnregistrees = cartesEnregistrees;
    }

    public void setRestrictions(HashMap<Integer, Boolean> restrictions) {
        this.restrictions = restrictions;
    }

    public void setOnPaiementPagerFragmentListener(OnPaiementPagerFragmentListener onPaiementPagerFragmentListener) {
        this.onPaiementPagerFragmentListener = onPaiementPagerFragmentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paiement_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reloadDatas(view);
    }

    /**
     * A mode is listed when the shop offers it for the current mode (vae or delivery) and, if some
     * products of the cart restrict payment, when it is one of their modes. When nothing is left,
     * the products' modes marked force_if_empty are listed.
     */
    private List<SSPaiement> paiementsDisponibles() {
        int shopId = 0;
        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
        if (adresse != null) {
            shopId = SSJSONUtils.getIntValue(adresse, "id_store");
        }
        // Mode ids the shop allows for the current mode; an empty list means the shop sets no
        // limit.
        List<Integer> paiementsShop = SSSetupDAO.paiementsRestrictions(getContext(), shopId, SSGeolocation.shared().isVae());

        List<SSPaiement> tous = SSSetupDAO.paiements(getContext());
        List<SSPaiement> paiements = new ArrayList<>();
        for (SSPaiement paiement : tous) {
            // For example, with shop list {1, 2}, mode 3 fails here while modes 1 and 2 pass.
            boolean shopOk = paiementsShop.isEmpty() || paiementsShop.contains(paiement.getIdPaiement());
            // A null or empty map means the cart's products set no limit.
            boolean produitsOk = restrictions == null || restrictions.isEmpty() || restrictions.containsKey(paiement.getIdPaiement());
            if (shopOk && produitsOk) {
                paiements.add(paiement);
            }
        }

        // The fallback ignores the shop list. For example, with shop list {1, 2} and restrictions
        // {3: TRUE, 4: FALSE}, the first pass keeps nothing and this pass lists mode 3 only. With
        // a null map an empty result stays empty.
        if (paiements.isEmpty() && restrictions != null) {
            for (SSPaiement paiement : tous) {
                if (Boolean.TRUE.equals(restrictions.get(paiement.getIdPaiement()))) {
                    paiements.add(paiement);
                }
            }
        }
        return paiements;
    }

    private void reloadDatas(View view) {
        LinearLayout paiementPagerCartesLayout = view.findViewById(R.id.paiementPagerCartesLayout);
        LinearLayout paiementPagerPaiementsLayout = view.findViewById(R.id.paiementPagerPaiementsLayout);

        // Computed once and used for both lists, so a card is judged against exactly the modes
        // shown below it.
        List<SSPaiement> paiements = paiementsDisponibles();

        int shopId = 0;
        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
        if (adresse != null) {
            shopId = SSJSONUtils.getIntValue(adresse, "id_store");
        }
        List<Integer> marquesExclues = SSSetupDAO.marquesRestrictions(getContext(), shopId);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        // Saved cards. A card whose mode is not offered here, or whose brand the shop excludes,
        // asks for a new card instead.
        paiementPagerCartesLayout.removeAllViews();
        if (cartesEnregistrees != null) {
            for (int i = 0; i < cartesEnregistrees.length(); i++) {
                JSONObject carte = SSJSONUtils.getJSONObject(cartesEnregistrees, i);
                if (carte == null) { continue; }

                SSPaiement paiementCarte = null;
                // The card's mode is looked up among the offered modes only, so a mode filtered
                // out above counts as not found.
                int idPaiement = SSJSONUtils.getIntValue(carte, "id_payment_mode");
                for (SSPaiement paiement : paiements) {
                    if (paiement.getIdPaiement() == idPaiement) { paiementCarte = paiement; break; }
                }
                // A card is usable only if its mode is offered and its brand id is not excluded by
                // the shop.
                boolean disponible = paiementCarte != null && !marquesExclues.contains(SSJSONUtils.getIntValue(carte, "marque_id"));

                View item = inflater.inflate(R.layout.view_paiement_item, paiementPagerCartesLayout, false);
                ImageView imageView = item.findViewById(R.id.paiementItemImageView);
                TextView titleTextView = item.findViewById(R.id.paiementItemTitleTextView);
                TextView descriptionTextView = item.findViewById(R.id.paiementItemDescriptionTextView);

                String url = SSJSONUtils.getStringValue(carte, "marque_image_url");
                if (url.length() > 0) {
                    Glide.with(this).load(url).fitCenter().into(imageView);
                }
                titleTextView.setText(SSJSONUtils.getStringValue(carte, "marque_nom"));
                String cardNum = SSJSONUtils.getStringValue(carte, "cardNum");
                if (disponible) {
                    descriptionTextView.setText(cardNum);
                } else {
                    // An unusable card stays tappable but is drawn at half opacity. Its
                    // description shows the mode's unavailable-card text when the mode is found
                    // and has one, and otherwise the card number.
                    item.setAlpha(0.5f);
                    descriptionTextView.setText((paiementCarte != null && paiementCarte.getUnavailableCard().length() > 0) ? paiementCarte.getUnavailableCard() : cardNum);
                }
                item.setOnClickListener(v -> {
                    if (onPaiementPagerFragmentListener != null) {
                        // Passes forceNewCarte as true for an unusable card, so the host asks for
                        // a new card instead of reusing this one.
                        onPaiementPagerFragmentListener.selectCarte(SSPaiementPagerFragment.this, carte, !disponible);
                    }
                });
                paiementPagerCartesLayout.addView(item);
            }
        }

        // Payment modes.
        paiementPagerPaiementsLayout.removeAllViews();
        for (SSPaiement paiement : paiements) {
            View item = inflater.inflate(R.layout.view_paiement_item, paiementPagerPaiementsLayout, false);
            ImageView imageView = item.findViewById(R.id.paiementItemImageView);
            TextView titleTextView = item.findViewById(R.id.paiementItemTitleTextView);
            TextView descriptionTextView = item.findViewById(R.id.paiementItemDescriptionTextView);

            String url = paiement.pictureURL(getContext(), SSPictureType.paiement);
            if (url != null && url.length() > 0) {
                Glide.with(this).load(url).fitCenter().into(imageView);
            }
            titleTextView.setText(paiement.getNom());
            descriptionTextView.setText(paiement.getYouWillBeRedirect());
            // Modes without redirection text show no description line.
            descriptionTextView.setVisibility(paiement.getYouWillBeRedirect().length() > 0 ? View.VISIBLE : View.GONE);
            item.setOnClickListener(v -> {
                if (onPaiementPagerFragmentListener != null) {
                    onPaiementPagerFragmentListener.selectPaiement(SSPaiementPagerFragment.this, paiement);
                }
            });
            paiementPagerPaiementsLayout.addView(item);
        }
    }
}
