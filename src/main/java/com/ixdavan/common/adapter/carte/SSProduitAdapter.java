/*
 * Binds a list of cells, each holding a banner or a product, to a ListView. getItemViewType picks
 * the layout by whether the cell's banner is non-null. getView inflates a layout only when there
 * is no recycled view, and keeps the looked-up children in a holder stored as the view's tag.
 * Product rows read the cart quantity, the adding flag and the geolocation's set of unavailable
 * ids on every bind, so those show up only when the owner calls notifyDataSetChanged. A tap on the
 * add button is handed to the listener, and the adapter changes no state itself.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.carte.SSProduitCellModel;
import com.ixdavan.common.models.cms.SSBanniere;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSGeolocation;

import java.util.List;

/**
 * Product list of the carte: product rows with their quick add button, and banner rows whose
 * height follows the screen width and the banner's number of rows.
 */
public class SSProduitAdapter extends BaseAdapter {

    /**
     * Receives this adapter and the product whose add button was tapped.
     */
    public interface OnProduitAdapterListener {
        void ajouter(SSProduitAdapter adapter, SSProduit produit);
    }

    /**
     * getItemViewType returns these values, and ListView needs them to lie in 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_PRODUIT = 0;
    private static final int TYPE_BANNIERE = 1;

    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<SSProduitCellModel> objects;
    /**
     * Width that banner heights are derived from; see initializeBanniere.
     */
    private final double screenWidth;

    /**
     * May stay null, and taps on the add button are then ignored.
     */
    private OnProduitAdapterListener onProduitAdapterListener;

    public SSProduitAdapter(Context context, List<SSProduitCellModel> objects, double screenWidth) {
        super();

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
        this.screenWidth = screenWidth;
    }

    public void setOnProduitAdapterListener(OnProduitAdapterListener onProduitAdapterListener) {
        this.onProduitAdapterListener = onProduitAdapterListener;
    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

    @Override
    public SSProduitCellModel getItem(int position) {
        return this.objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One pool per layout, product and banner, so ListView hands each row a recycled view of
        // its own type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A cell that has a banner is a banner row even if it also holds a product.
        return getItem(position).getBanniere() != null ? TYPE_BANNIERE : TYPE_PRODUIT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SSProduitCellModel cell = getItem(position);

        // The view type picks the layout, so a recycled convertView here already carries the
        // matching holder in its tag and the cast holds.
        if (getItemViewType(position) == TYPE_BANNIERE) {
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.adapter_produit_banniere, parent, false);
                convertView.setTag(new BanniereViewHolder(convertView));
            }
            initializeBanniere(cell.getBanniere(), (BanniereViewHolder) convertView.getTag());
        } else {
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.adapter_produit, parent, false);
                convertView.setTag(new ProduitViewHolder(convertView));
            }
            initializeProduit(cell.getProduit(), (ProduitViewHolder) convertView.getTag());
        }

        return convertView;
    }

    /**
     * A one-row banner is a third of the screen width high, any other two thirds.
     */
    private void initializeBanniere(SSBanniere banniere, BanniereViewHolder holder) {
        // For example, with screenWidth 1080 a one-row banner is 1080 * 1 / 3 = 360 high and any
        // other is 1080 * 2 / 3 = 720; the cast to int drops any fraction.
        holder.banniereImageView.getLayoutParams().height = (int) (screenWidth * (banniere.getNbRows() == 1 ? 1 : 2) / 3);

        String url = banniere.pictureURL(this.context);
        if (url != null) {
            Glide.with(this.context)
                    .applyDefaultRequestOptions(new RequestOptions().centerCrop())
                    .load(url)
                    .into(holder.banniereImageView);
        } else {
            // Clearing cancels a pending load on the recycled view, so an earlier banner cannot
            // show up late, and the bitmap is then emptied.
            Glide.with(this.context).clear(holder.banniereImageView);
            holder.banniereImageView.setImageBitmap(null);
        }
    }

    private void initializeProduit(final SSProduit produit, ProduitViewHolder holder) {
        holder.produitNomTextView.setText(produit.getNom());
        holder.produitDescriptionTextView.setText(produit.getDescriptionShort());
        holder.produitPrixTextView.setText(SSFormatters.prix(produit.prix()));

        // Quantity 1 uses the singular string. Above 1 the plural string has {{0}} replaced, so 6
        // puts "6" in it. Zero or a negative quantity shows an empty text.
        if (produit.getQuantity() == 1) {
            holder.produitPiecesTextView.setText(this.context.getString(R.string.une_piece));
        } else if (produit.getQuantity() > 1) {
            holder.produitPiecesTextView.setText(this.context.getString(R.string.n_pieces).replace("{{0}}", String.valueOf(produit.getQuantity())));
        } else {
            holder.produitPiecesTextView.setText("");
        }

        String url = produit.pictureURL(this.context, SSPictureType.produitListe);
        if (url != null) {
            Glide.with(this.context).load(url).fitCenter().into(holder.produitImageView);
        } else {
            // A recycled row must not keep the picture of the product it showed before.
            Glide.with(this.context).clear(holder.produitImageView);
            holder.produitImageView.setImageBitmap(null);
        }

        // The badge shows how many of this product the cart holds.
        if (produit.getCartQuantity() > 0) {
            holder.produitQuantiteTextView.setVisibility(View.VISIBLE);
            holder.produitQuantiteTextView.setText(String.valueOf(produit.getCartQuantity()));
        } else {
            holder.produitQuantiteTextView.setVisibility(View.GONE);
        }

        // While the product is being added the button gives way to a spinner; an unavailable
        // product shows no button.
        boolean unavailable = SSGeolocation.shared().getUnavailableProducts().contains(produit.getIdProduit());
        holder.produitAjouterProgressBar.setVisibility(produit.isAdding() ? View.VISIBLE : View.GONE);
        // An unavailable product that is also being added shows both the spinner and the
        // unavailable label, and never the button.
        holder.produitAjouterTextView.setVisibility(produit.isAdding() || unavailable ? View.GONE : View.VISIBLE);
        holder.produitIndisponibleTextView.setVisibility(unavailable ? View.VISIBLE : View.GONE);
        // The listener is set again on each bind so a recycled row reports its current product;
        // the field is read at click time, so a listener set later still applies.
        holder.produitAjouterTextView.setOnClickListener(v -> {
            if (onProduitAdapterListener != null) {
                onProduitAdapterListener.ajouter(this, produit);
            }
        });

        // INVISIBLE keeps the separator's space, so the last row of a section stays as high as the
        // others.
        holder.produitSeparatorView.setVisibility(produit.isLastOfSection() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The row's child views, found once at inflate time and stored as the row's tag so a rebind
     * skips findViewById.
     */
    protected static class ProduitViewHolder {
        private final ImageView produitImageView;
        private final TextView produitNomTextView;
        private final TextView produitDescriptionTextView;
        private final TextView produitPiecesTextView;
        private final TextView produitPrixTextView;
        private final TextView produitQuantiteTextView;
        private final TextView produitAjouterTextView;
        private final TextView produitIndisponibleTextView;
        private final ProgressBar produitAjouterProgressBar;
        private final View produitSeparatorView;

        public ProduitViewHolder(View rootLayout) {
            this.produitImageView = rootLayout.findViewById(R.id.produitImageView);
            this.produitNomTextView = rootLayout.findViewById(R.id.produitNomTextView);
            this.produitDescriptionTextView = rootLayout.findViewById(R.id.produitDescriptionTextView);
            this.produitPiecesTextView = rootLayout.findViewById(R.id.produitPiecesTextView);
            this.produitPrixTextView = rootLayout.findViewById(R.id.produitPrixTextView);
            this.produitQuantiteTextView = rootLayout.findViewById(R.id.produitQuantiteTextView);
            this.produitAjouterTextView = rootLayout.findViewById(R.id.produitAjouterTextView);
            this.produitIndisponibleTextView = rootLayout.findViewById(R.id.produitIndisponibleTextView);
            this.produitAjouterProgressBar = rootLayout.findViewById(R.id.produitAjouterProgressBar);
            this.produitSeparatorView = rootLayout.findViewById(R.id.produitSeparatorView);
        }
    }

    protected static class BanniereViewHolder {
        private final ImageView banniereImageView;

        public BanniereViewHolder(View rootLayout) {
            this.banniereImageView = rootLayout.findViewById(R.id.banniereImageView);
        }
    }
}
