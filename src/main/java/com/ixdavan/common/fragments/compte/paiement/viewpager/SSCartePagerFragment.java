/*
 * Second page of a payment pager. The host calls setSelectedPaiement and
 * setOnCartePagerAdapterListener, and onViewCreated then builds one of two panels from the
 * selected mode. A cash-on-delivery mode shows an amount field whose value goes to selectCash. Any
 * other mode lists its brands that the current shop does not exclude, and a tap goes to
 * selectMarque. The back button goes to back. The mode is read only in onViewCreated, so it must
 * be set before the view is created.
 */
package com.ixdavan.common.fragments.compte.paiement.viewpager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSJSONUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Second page of the payment pager, for the selected mode: the card brands of a card mode, or the
 * amount of cash the customer will hand over for cash on delivery.
 */
public class SSCartePagerFragment extends Fragment {

    /**
     * Callbacks to the host. Each one passes this fragment, so the host can tell which page raised
     * it.
     */
    public interface OnCartePagerAdapterListener {
        void back(SSCartePagerFragment cartePagerFragment);
        void selectCash(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, double cashToRender);
        void selectMarque(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, SSMarque marque);
    }

    /**
     * Read only in onViewCreated; changing it later does not redraw an existing view.
     */
    private SSPaiement selectedPaiement;

    private OnCartePagerAdapterListener onCartePagerAdapterListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SSCartePagerFragment() {
    }

    public void setSelectedPaiement(SSPaiement selectedPaiement) {
        this.selectedPaiement = selectedPaiement;
    }

    public void setOnCartePagerAdapterListener(OnCartePagerAdapterListener onCartePagerAdapterListener) {
        this.onCartePagerAdapterListener = onCartePagerAdapterListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carte_pager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button cartePagerBackButton = view.findViewById(R.id.cartePagerBackButton);
        TextView cartePagerTitleTextView = view.findViewById(R.id.cartePagerTitleTextView);
        TextView cartePagerDescriptionTextView = view.findViewById(R.id.cartePagerDescriptionTextView);
        LinearLayout cartePagerMarquesLayout = view.findViewById(R.id.cartePagerMarquesLayout);
        LinearLayout cartePagerCashLayout = view.findViewById(R.id.cartePagerCashLayout);
        EditText cartePagerCashEditText = view.findViewById(R.id.cartePagerCashEditText);
        Button cartePagerCashValiderButton = view.findViewById(R.id.cartePagerCashValiderButton);

        // Wired before the null check, so back still works on a page that has no mode.
        cartePagerBackButton.setOnClickListener(v -> {
            if (onCartePagerAdapterListener != null) {
                onCartePagerAdapterListener.back(SSCartePagerFragment.this);
            }
        });

        // Without a mode, both panels stay as the layout inflates them and only back is active.
        if (selectedPaiement == null) {
            return;
        }

        cartePagerTitleTextView.setText(selectedPaiement.getNom());

        // Matched exactly against the provider name; every other provider takes the brand branch.
        if (selectedPaiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
            // Cash: the amount handed over, so the delivery brings change. An empty or invalid
            // amount counts as 0, meaning the exact amount.
            cartePagerMarquesLayout.setVisibility(View.GONE);
            cartePagerCashLayout.setVisibility(View.VISIBLE);
            cartePagerDescriptionTextView.setText(getString(R.string.avec_quel_montant_allez_vous_payer));
            cartePagerCashValiderButton.setOnClickListener(v -> {
                double cash = 0;
                // A comma is accepted as decimal separator, so "20,50" parses to 20.5. Any parse
                // failure keeps the 0 set above.
                try { cash = Double.parseDouble(cartePagerCashEditText.getText().toString().replace(",", ".")); } catch (Exception ignored) {}
                if (onCartePagerAdapterListener != null) {
                    onCartePagerAdapterListener.selectCash(SSCartePagerFragment.this, selectedPaiement, cash);
                }
            });
            // Returning here means no brand list is built for cash.
            return;
        }

        // Card modes: the brands of the mode, less those the shop excludes.
        cartePagerCashLayout.setVisibility(View.GONE);
        cartePagerMarquesLayout.setVisibility(View.VISIBLE);
        // Card modes describe the redirection to the payment page instead of asking a question.
        cartePagerDescriptionTextView.setText(selectedPaiement.getYouWillBeRedirect());

        // Shop id from the current address, or 0 when there is none, as on the first page.
        int shopId = 0;
        JSONObject adresse = SSGeolocation.shared().getCurrentAdresse();
        if (adresse != null) {
            shopId = SSJSONUtils.getIntValue(adresse, "id_store");
        }
        List<Integer> marquesExclues = SSSetupDAO.marquesRestrictions(getContext(), shopId);
        List<SSMarque> marques = SSSetupDAO.marques(getContext(), selectedPaiement.getIdPaiement());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        cartePagerMarquesLayout.removeAllViews();
        for (SSMarque marque : marques) {
            // Excluded brands are skipped before any row is added.
            if (marquesExclues.contains(marque.getIdMarque())) { continue; }

            View item = inflater.inflate(R.layout.view_paiement_item, cartePagerMarquesLayout, false);
            ImageView imageView = item.findViewById(R.id.paiementItemImageView);
            TextView titleTextView = item.findViewById(R.id.paiementItemTitleTextView);
            TextView descriptionTextView = item.findViewById(R.id.paiementItemDescriptionTextView);

            String url = marque.pictureURL(getContext(), SSPictureType.paiement);
            if (url != null && url.length() > 0) {
                Glide.with(this).load(url).fitCenter().into(imageView);
            }
            titleTextView.setText(marque.getNom());
            descriptionTextView.setVisibility(View.GONE);
            // The listener receives the mode together with the brand tapped.
            item.setOnClickListener(v -> {
                if (onCartePagerAdapterListener != null) {
                    onCartePagerAdapterListener.selectMarque(SSCartePagerFragment.this, selectedPaiement, marque);
                }
            });
            cartePagerMarquesLayout.addView(item);

            // A mode that ignores the brand choice offers its first brand only.
            if (selectedPaiement.isIgnoreBrandSelection()) {
                // The single remaining row is titled with the mode's name instead of the brand's,
                // so it reads as the mode itself. Since excluded brands are skipped above, this
                // row is the mode's first brand that is not excluded.
                titleTextView.setText(selectedPaiement.getNom());
                break;
            }
        }
    }
}
