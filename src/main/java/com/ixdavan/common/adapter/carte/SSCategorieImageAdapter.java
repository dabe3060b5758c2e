/*
 * Shows categories as tall rows, one picture each, with each row's content sized to fill most of
 * the screen height. Rows are inflated from adapter_categorie_image and recycled through a
 * ViewHolder tag. initializeViews first recomputes the content height from the window metrics and
 * the activity's navigation footer. It then loads the SSPictureType.categorieListe picture with
 * centre-inside scaling, or clears the image when the category has none.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSCategorie;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

public class SSCategorieImageAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<SSCategorie> objects;

    public SSCategorieImageAdapter(Context context, List<SSCategorie> objects) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_categorie_image, parent, false);

            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        this.initializeViews(this.getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(SSCategorie categorie, final ViewHolder holder) {
        //getting height of the screen
        BaseActivity activity = (BaseActivity) this.context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Metrics are read again on each bind rather than cached. The content height set next is
        // heightPixels minus the footer height minus SSUtils.getValueInDP(context, 20); with
        // heightPixels 1920, a footer of 150 and 60 returned for the margin, the content layout
        // gets 1710.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        //resizing layout content
        holder.categorieImageContentLayout.getLayoutParams().height = displayMetrics.heightPixels - activity.getNavigationFooterHeight() - SSUtils.getValueInDP(this.context, 20);

        // A picture value of 0 means no picture.
        if (categorie.getPicture() != 0) {
            // Asks for the categorieListe form of the picture URL, where SSCategorieAdapter asks
            // for categorieBanner.
            String url = categorie.pictureURL(this.context, SSPictureType.categorieListe);

            Glide.with(this.context)
                    .applyDefaultRequestOptions(new RequestOptions().centerInside())
                    .load(url)
                    .into(holder.categorieImageView);

        } else {
            // Cancels any Glide load still pending for the previous item of a recycled row before
            // blanking the image, so a stale picture cannot arrive later.
            Glide.with(this.context).clear(holder.categorieImageView);
            holder.categorieImageView.setImageBitmap(null);
        }
    }

    protected class ViewHolder {
        private RelativeLayout categorieImageContentLayout;
        private ImageView categorieImageView;

        public ViewHolder(View rootLayout) {
            this.categorieImageContentLayout = rootLayout.findViewById(R.id.categorieImageContentLayout);
            this.categorieImageView = rootLayout.findViewById(R.id.categorieImageView);
        }
    }
}
