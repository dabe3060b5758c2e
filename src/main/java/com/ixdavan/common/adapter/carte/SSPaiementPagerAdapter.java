/*
 * Drives a ViewPager2 for choosing a payment. Page 0 lists payment methods and saved cards; page 1
 * exists only while selectedPaiement is set and offers card or cash options for that payment.
 * Choices made on either page come back through the listeners wired in createFragment and are
 * passed on to one OnPaiementPagerAdapterListener, which may be unset. Choosing an Ogone provider,
 * or cash on delivery when SSGeolocation reports isVae false, sets selectedPaiement, adds page 1
 * and scrolls to it; back scrolls to page 0 and then removes page 1.
 */
package com.ixdavan.common.adapter.carte;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.ixdavan.common.fragments.compte.paiement.viewpager.SSCartePagerFragment;
import com.ixdavan.common.fragments.compte.paiement.viewpager.SSPaiementPagerFragment;
import com.ixdavan.common.models.commons.SSMarque;
import com.ixdavan.common.models.commons.SSPaiement;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPaiementPagerAdapter extends FragmentStateAdapter {
    private final ViewPager2 viewPager;
    private final JSONArray cartesEnregistrees;
    private final HashMap<Integer, Boolean> restrictions;
    private SSPaiement selectedPaiement = null;
    /**
     * Id of page 1. It starts at 1 so it never equals page 0's fixed id 0, and it grows each time
     * a different payment is chosen.
     */
    private long carteItemId = 1;

    //listener
    private OnPaiementPagerAdapterListener onPaiementPagerAdapterListener;

    public SSPaiementPagerAdapter(FragmentActivity fragmentActivity, ViewPager2 viewPager, JSONArray cartesEnregistrees, HashMap<Integer, Boolean> restrictions) {
        super(fragmentActivity);
        this.viewPager = viewPager;
        this.cartesEnregistrees = cartesEnregistrees;
        this.restrictions = restrictions;
    }

    public void setOnPaiementPagerAdapterListener(OnPaiementPagerAdapterListener onPaiementPagerAdapterListener) {
        this.onPaiementPagerAdapterListener = onPaiementPagerAdapterListener;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            SSPaiementPagerFragment fragment = new SSPaiementPagerFragment();
            // Page 0 receives the card array and restrictions map exactly as given to the
            // constructor.
            fragment.setCartesEnregistrees(this.cartesEnregistrees);
            fragment.setRestrictions(this.restrictions);
            fragment.setOnPaiementPagerFragmentListener(new SSPaiementPagerFragment.OnPaiementPagerFragmentListener() {
                @Override
                public void selectCarte(SSPaiementPagerFragment paiementPagerFragment, JSONObject carte, boolean forceNewCarte) {
                    selectCarteAction(carte, forceNewCarte);
                }

                @Override
                public void selectPaiement(SSPaiementPagerFragment paiementPagerFragment, SSPaiement paiement) {
                    selectPaiementAction(paiement);
                }
            });

            return fragment;
        } else {
            SSCartePagerFragment fragment = new SSCartePagerFragment();
            // The payment is read once, at creation, so showing a different payment needs a new
            // fragment, which the change of carteItemId forces.
            fragment.setSelectedPaiement(this.selectedPaiement);
            fragment.setOnCartePagerAdapterListener(new SSCartePagerFragment.OnCartePagerAdapterListener() {
                @Override
                public void back(SSCartePagerFragment cartePagerFragment) {
                    viewPager.setCurrentItem(0, true);

                    //removing last added paiement
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                        selectedPaiement = null;
                        notifyDataSetChanged();
                    }, 300);
                }

                @Override
                public void selectCash(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, double cashToRender) {
                    if (onPaiementPagerAdapterListener != null) {
                        // Forwards the adapter's selectedPaiement, not the paiement argument
                        // received from the fragment.
                        onPaiementPagerAdapterListener.selectCash(SSPaiementPagerAdapter.this, selectedPaiement, cashToRender);
                    }
                }

                @Override
                public void selectMarque(SSCartePagerFragment cartePagerFragment, SSPaiement paiement, SSMarque marque) {
                    if (onPaiementPagerAdapterListener != null) {
                        onPaiementPagerAdapterListener.selectMarque(SSPaiementPagerAdapter.this, paiement, marque);
                    }
                }
            });

            return fragment;
        }
    }

    @Override
    public int getItemCount() {
        // One page until a payment is chosen, two afterwards.
        return (this.selectedPaiement == null)?1:2;
    }

    @Override
    public long getItemId(int position) {
        // FragmentStateAdapter keys its fragments by these ids, so returning a new id for position
        // 1 makes it call createFragment again instead of reusing the old card page.
        return (position == 0) ? 0 : this.carteItemId;
    }

    @Override
    public boolean containsItem(long itemId) {
        // Must accept exactly the ids getItemId can currently return: 0 always, and carteItemId
        // only while page 1 exists.
        return itemId == 0 || (this.selectedPaiement != null && itemId == this.carteItemId);
    }

    private void selectCarteAction(JSONObject carte, boolean forceNewCarte) {
        if (this.onPaiementPagerAdapterListener != null) {
            this.onPaiementPagerAdapterListener.selectCarte(this, carte, forceNewCarte);
        }
    }

    private void selectPaiementAction(SSPaiement paiement) {
        // Routing is by provider name; a provider that matches none of the three branches does
        // nothing.
        if (paiement.getProvider().contentEquals("CashOnDeliveryProvider")) {
            // When isVae is true, cash on delivery skips page 1: the listener gets selectCash with
            // 0, then selectPaiement, in that order.
            if (SSGeolocation.shared().isVae()) {
                if (this.onPaiementPagerAdapterListener != null) {
                    this.onPaiementPagerAdapterListener.selectCash(this, paiement, 0);
                    this.onPaiementPagerAdapterListener.selectPaiement(this, paiement);
                }
            } else {
                //setting paiement
                if (this.selectedPaiement != paiement) this.carteItemId++;
                // The id is bumped only for a different payment, so choosing the payment already
                // shown keeps its page; after back has cleared it, the same payment counts as
                // different, and id 2 becomes 3. notifyDataSetChanged runs before
                // setCurrentItem(1) so the pager already has two pages to scroll to.
                this.selectedPaiement = paiement;
                this.notifyDataSetChanged();
                this.viewPager.setCurrentItem(1, true);
            }
        } else if (paiement.getProvider().contentEquals("OgoneProvider") ||  paiement.getProvider().contentEquals("OgoneDirectProvider")) {
            //setting paiement
            if (this.selectedPaiement != paiement) this.carteItemId++;
            // The same sequence as the cash case: a changed id, a stored payment, a refresh, then
            // a scroll to page 1.
            this.selectedPaiement = paiement;
            this.notifyDataSetChanged();
            this.viewPager.setCurrentItem(1, true);
        } else if (paiement.getProvider().contentEquals("CBOnDeliveryProvider") || paiement.getProvider().contentEquals("PaytabsProvider") || paiement.getProvider().contentEquals("EdenredProvider")) {
            // These providers complete the selection at once, without showing page 1.
            if (this.onPaiementPagerAdapterListener != null) {
                this.onPaiementPagerAdapterListener.selectPaiement(this, paiement);
            }
        }
    }

    /**
     * Every callback receives this adapter as its first argument.
     */
    public interface OnPaiementPagerAdapterListener {
        void selectCarte(SSPaiementPagerAdapter paiementPagerAdapter, JSONObject carte, boolean forceNewCarte);
        void selectCash(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, double cashToRender);
        void selectMarque(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement, SSMarque marque);
        void selectPaiement(SSPaiementPagerAdapter paiementPagerAdapter, SSPaiement paiement);
    }
}
