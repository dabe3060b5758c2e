/*
 * A ViewPager adapter that builds one full page per SSInstagram item. Each page has an image, a
 * presentation text and a two-column grid of product buttons inside a ScrollView; pulling that
 * view past its top zooms and shifts the image. The product ids in the item's JSON array are
 * resolved through SSCarteDAO. Tapping a product resolves it again for the current day, hour and
 * date from SSGeolocation, then pushes a product or custom-box fragment on the hosting
 * BaseActivity or shows an alert. Pages are never reused: instantiateItem inflates and attaches a
 * new view and returns it as the page key, and destroyItem removes it.
 */
package com.ixdavan.common.adapter.actualites;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.carte.SSCustomBoxFragment;
import com.ixdavan.common.fragments.carte.SSProduitFragment;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.cms.SSInstagram;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSGeolocation;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.actualite.SSProduitInstagramButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator;
import me.everything.android.ui.overscroll.adapters.ScrollViewOverScrollDecorAdapter;

public class SSInstagramPagerAdapter extends PagerAdapter
{
    // ---------------------------------------------------
    // Member variables
    // ---------------------------------------------------

    private final Context context;
    private final List<SSInstagram> instagrams;

    // ---------------------------------------------------
    // Constructors
    // ---------------------------------------------------

    public SSInstagramPagerAdapter(Context context, List<SSInstagram> instagrams)
    {
        this.context = context;
        this.instagrams = instagrams;
    }

    // ---------------------------------------------------
    // PagerAdapter
    // ---------------------------------------------------

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page key is the page's root view, so removing that object detaches the whole page.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return this.instagrams.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the inflated root view itself as the key.
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching, so the page can be filled in first; it is added to the
        // container just before being returned.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.adapter_pager_instagram, container, false);

        ScrollView scrollView = viewGroup.findViewById(R.id.instagramScrollView);
        ImageView imageView = viewGroup.findViewById(R.id.instagramPostImageView);
        TextView textView = viewGroup.findViewById(R.id.instagramPresentationTextView);
        LinearLayout produitsLayout = viewGroup.findViewById(R.id.instagramProduitsLayout);

        //-------------------------------------------------------------------------------

        SSInstagram instagram = this.instagrams.get(position);

        //-------------------------------------------------------------------------------

        OverScrollDecoratorHelper.setUpOverScroll(scrollView);

        // This decorator's update listener drives the zoom; its adapter tracks the same
        // ScrollView.
        IOverScrollDecor decor = new VerticalOverScrollBounceEffectDecorator(new ScrollViewOverScrollDecorAdapter(scrollView));

        // Zoom and move the image while the scroll view is pulled down
        decor.setOverScrollUpdateListener((d, state, offset) -> {
            // Only positive offsets, reached by pulling the content past its top, change the
            // image; other offsets are ignored.
            if (offset > 0) {
                float newHeight = offset;
                // The scale grows by 1/800 per pixel of offset. For example, offset 200 gives
                // 200/400 = 0.5, then 0.25, then a scale of 1.25; offset 400 gives 1.5.
                float scale = (newHeight / 400) / 2f + 1;

                // The image moves up by the offset. With zero durations, the animator set jumps
                // straight to the end values, so each overscroll update sets the transform at
                // once.
                ObjectAnimator y = ObjectAnimator.ofFloat(imageView, "translationY", imageView.getY(), - newHeight);
                ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(imageView, "scaleX", imageView.getScaleX(), scale);
                ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(imageView, "scaleY", imageView.getScaleY(), scale);

                y.setDuration(0);
                scaleDownX.setDuration(0);
                scaleDownY.setDuration(0);

                AnimatorSet scaleDown = new AnimatorSet();
                scaleDown.play(y).with(scaleDownX).with(scaleDownY);
                scaleDown.start();
            }
        });

        //-------------------------------------------------------------------------------

        HashMap<String, SSProduit> produitsHashMap = SSCarteDAO.produitsWithIds(this.context, instagram.getProduits());
        List<SSProduit> produits = new ArrayList<>();

        // Keeps the JSON array's order; an index whose id cannot be read is logged and skipped.
        for (int i = 0; i < instagram.getProduits().length(); i++) {
            try {
                produits.add(produitsHashMap.get(instagram.getProduits().getString(i)));
            } catch (Exception e) {
                SSUtils.log("SSInstagramPagerAdapter", "Error instantiateItem : " + e.getMessage());
            }
        }

        // No clearing is needed here because every page view is newly inflated.
        if (instagram.getImageLarge().length() > 0) {
            Glide.with(this.context)
                    .load(instagram.getImageLarge())
                    .into(imageView);

        } else {
            imageView.setImageDrawable(null);
        }

        if (instagram.getPresentation().length() > 0) {
            textView.setText(instagram.getPresentation());
            textView.setVisibility(View.VISIBLE);

        } else {
            textView.setVisibility(View.GONE);
        }

        // The layout is emptied before the grid is built, so only the rows added below are shown.
        produitsLayout.removeAllViews();

        //-------------------------------------------------------------------------------

        SSProduitInstagramButton.OnProduitInstagramButtonListener produitButtonListener = (button, produit) -> {
            // Day, hour and date are read when the button is tapped, not when the page was built,
            // so availability reflects the moment of the tap.
            int jourCommande = SSGeolocation.shared().currentJour(this.context);
            int heureCommande = SSGeolocation.shared().currentHeure(this.context);
            Date dateCommande = SSGeolocation.shared().currentDate(this.context);

            // The cast requires the adapter's context to be a BaseActivity.
            BaseActivity baseActivity = (BaseActivity)this.context;
            SSProduit firstMatchingProduit = SSCarteDAO.produit(this.context, produit.getIdProduit(), jourCommande, heureCommande, dateCommande);

            // A null result means the product is not offered at that day, hour and date, so an
            // alert is shown instead of a page.
            if (firstMatchingProduit != null) {
                // Custom boxes open in their own fragment; every other product opens the standard
                // product fragment.
                if (SSCarteDAO.isCustomBox(this.context, produit.getIdProduit())) {
                    SSCustomBoxFragment customBoxFragment = new SSCustomBoxFragment();
                    customBoxFragment.setProduit(firstMatchingProduit);
                    baseActivity.addFragmentToBackStack(customBoxFragment, true, true);
                }
                else {
                    SSProduitFragment produitFragment = new SSProduitFragment();
                    produitFragment.setProduit(firstMatchingProduit);
                    baseActivity.addFragmentToBackStack(produitFragment, true, true);
                }
                SSTracking.trackViewItem(this.context, firstMatchingProduit, null);

            } else {
                baseActivity.showAlertDialog(this.context.getString(R.string.action_impossible), this.context.getString(R.string.ce_produit_n_est_pas_disponible_pour_cet_horaire), this.context.getString(R.string.ok), null);
            }
        };

        //-------------------------------------------------------------------------------

        LinearLayout lineLayout = null;

        for (int i = 0; i < produits.size(); i++) {
            SSProduit produit = produits.get(i);

            // Even indexes start a new row. For three products, the layout becomes row [A | B], a
            // horizontal line, then row [C, blank space].
            if (i % 2 == 0) {
                lineLayout = new LinearLayout(this.context);
                lineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                produitsLayout.addView(lineLayout);
            }

            SSProduitInstagramButton produitButton = new SSProduitInstagramButton(this.context);
            // Width 0 with weight 1 makes the buttons in a row share its width equally; the height
            // is fixed at 280 dp.
            produitButton.setLayoutParams(new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(this.context, 280), 1f));
            produitButton.setOnProduitInstagramButtonListener(produitButtonListener);
            produitButton.loadProduit(produit);
            // lineLayout is never null here, because index 0 is even and creates the first row
            // before any button is added.
            lineLayout.addView(produitButton);

            // A vertical divider follows the left button only when another product comes after it
            // to fill the right slot.
            if (i % 2 == 0 && i < produits.size() - 1) {
                View separatorView = new View(this.context);
                separatorView.setLayoutParams(new LinearLayout.LayoutParams(SSUtils.getValueInDP(this.context, 0.5f), ViewGroup.LayoutParams.MATCH_PARENT));
                separatorView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
                separatorView.setAlpha(0.5f);
                lineLayout.addView(separatorView);

            } else if (i % 2 == 1 && i < produits.size() - 1) {
                // After a full row that is not the last, a horizontal divider with 20 dp margins
                // is added between rows.
                View separatorView = new View(this.context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(this.context, 0.5f));
                layoutParams.setMargins(SSUtils.getValueInDP(this.context, 20), SSUtils.getValueInDP(this.context, 20), SSUtils.getValueInDP(this.context, 20), SSUtils.getValueInDP(this.context, 20));
                separatorView.setLayoutParams(layoutParams);
                separatorView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
                separatorView.setAlpha(0.5f);
                produitsLayout.addView(separatorView);
            }

            // A lone final product on an even index gets an equal-weight spacer, so it keeps half
            // the width instead of stretching.
            if (i % 2 == 0 && i == produits.size() - 1) {
                Space space = new Space(this.context);
                space.setLayoutParams(new LinearLayout.LayoutParams(0, SSUtils.getValueInDP(this.context, 280), 1f));
                lineLayout.addView(space);
            }
        }

        //-------------------------------------------------------------------------------

        container.addView(viewGroup);

        // The returned root view is the key later passed to isViewFromObject and destroyItem.
        return viewGroup;
    }
}
