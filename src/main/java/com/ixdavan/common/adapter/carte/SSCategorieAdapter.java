/*
 * Binds SSCategorie objects to rows showing the category name and a banner picture. getView
 * inflates adapter_categorie only for a new row and stores a ViewHolder as its tag.
 * initializeViews always sets the name, then either loads the SSPictureType.categorieBanner URL
 * through Glide with centre-crop scaling or clears the image when the category has no picture.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.List;

public class SSCategorieAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final List<SSCategorie> objects;

    public SSCategorieAdapter(Context context, List<SSCategorie> objects) {
        super();

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    @Override
    public int getCount() {
        return this.objects.size();
    }

    @Override
    public SSCategorie getItem(int position) {
        return this.objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent with attachToRoot false lets the layout params from the
            // XML take effect while leaving attachment to the list itself.
            convertView = this.layoutInflater.inflate(R.layout.adapter_categorie, parent, false);
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        this.initializeViews(this.getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(SSCategorie categorie, ViewHolder holder) {
        holder.categorieLabelTextView.setText(categorie.getNom());

        // A picture value of 0 is treated as no picture.
        if (categorie.getPicture() != 0) {
            String url = categorie.pictureURL(this.context, SSPictureType.categorieBanner);

            Glide.with(this.context)
                    .applyDefaultRequestOptions(new RequestOptions().centerCrop())
                    .load(url)
                    .into(holder.categorieImageView);
        } else {
            // Clearing cancels any Glide load still pending for the item this recycled row showed
            // before, so that image cannot land after this bind; the null bitmap then blanks the
            // view.
            Glide.with(this.context).clear(holder.categorieImageView);
            holder.categorieImageView.setImageBitmap(null);
        }
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    protected static class ViewHolder {
        private final TextView categorieLabelTextView;
        private final ImageView categorieImageView;

        public ViewHolder(View rootLayout) {
            this.categorieLabelTextView = rootLayout.findViewById(R.id.categorieLabelTextView);
            this.categorieImageView = rootLayout.findViewById(R.id.categorieImageView);
        }
    }
}
