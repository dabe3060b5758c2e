/*
 * Feeds a list of SSInstagram items to an AdapterView. Each row is inflated from adapter_instagram
 * once and then recycled. A ViewHolder stored in the row's tag caches its image and two text
 * views, and getView rebinds them through initializeViews for each position.
 */
package com.ixdavan.common.adapter.actualites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstagram;

import java.util.List;

public class SSInstagramAdapter extends BaseAdapter
{
    // ---------------------------------------------------
    // Member variables
    // ---------------------------------------------------

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Held as the caller's list, not copied. It must be non-null, because getCount reads its size.
     */
    private List<SSInstagram> instagrams = null;

    // ---------------------------------------------------
    // Constructors
    // ---------------------------------------------------

    public SSInstagramAdapter(Context context, List<SSInstagram> instagrams)
    {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.instagrams = instagrams;
    }

    // ---------------------------------------------------
    // BaseAdapter
    // ---------------------------------------------------

    @Override
    public int getCount() {
        return this.instagrams.size();
    }

    @Override
    public SSInstagram getItem(int position) {
        return this.instagrams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the cached holder
        // is reused from the tag.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_instagram, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        initializeViews(getItem(position), viewHolder);
        return convertView;
    }

    //-----------------------------------------------------
    // Views
    //-----------------------------------------------------

    private void initializeViews(SSInstagram instagram, ViewHolder viewHolder)
    {
        // Recycled rows may still show, or be loading, a previous item's image. Clearing the Glide
        // request and the drawable prevents that image from appearing under an item without one.
        if (instagram.getImageLarge() != null && instagram.getImageLarge().length() > 0) {
            Glide.with(this.context)
                    .load(instagram.getImageLarge())
                    .into(viewHolder.instagramImageView);

        } else {
            Glide.with(this.context).clear(viewHolder.instagramImageView);
            viewHolder.instagramImageView.setImageDrawable(null);
        }

        // The flag label is the same for every row.
        viewHolder.instagramFlagTextView.setText("INSTAGRAM");

        // When the presentation is null or empty, the title falls back to the first product's
        // text.
        if (instagram.getPresentation() != null && instagram.getPresentation().length() > 0) {
            viewHolder.instagramTitleTextView.setText(instagram.getPresentation());

        } else {
            viewHolder.instagramTitleTextView.setText(instagram.getPremierProduit());
        }
    }

    protected class ViewHolder {
        private ImageView instagramImageView;
        private TextView instagramFlagTextView;
        private TextView instagramTitleTextView;

        public ViewHolder(View view) {
            this.instagramImageView = view.findViewById(R.id.instagramImageView);
            this.instagramFlagTextView = view.findViewById(R.id.instagramFlagTextView);
            this.instagramTitleTextView = view.findViewById(R.id.instagramTitleTextView);
        }
    }
}
