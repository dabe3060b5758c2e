/*
 * Builds one ImageView page per photo id in the owner's list for a ViewPager. Each page asks the
 * product for the URL of that id at the produitFiche size and loads it with Glide, fitted to the
 * centre. The page view is itself the page object, so isViewFromObject compares identity and
 * destroyItem only detaches it. A height passed to setImageHeight reaches only pages built after
 * the call, which is why getItemPosition makes notifyDataSetChanged rebuild all of them.
 */
package com.ixdavan.common.adapter.carte;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;

import java.util.List;

/**
 * Pages of the product photos. The list is the owner's and is refilled in place; an image height
 * above 0 fixes the height of every page.
 */
public class SSPhotoPagerAdapter extends PagerAdapter {

    private final BaseActivity activity;
    private final SSProduit produit;
    private final List<Integer> photos;

    /**
     * 0 means no fixed height, so pages take MATCH_PARENT and fill the pager.
     */
    private int imageHeight = 0;

    public SSPhotoPagerAdapter(BaseActivity activity, SSProduit produit, List<Integer> photos) {
        this.activity = activity;
        this.produit = produit;
        this.photos = photos;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        // For example, a height of 600 gives pages 600 px tall, while 0 or any negative value
        // falls back to MATCH_PARENT.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight > 0 ? imageHeight : ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        String url = produit.pictureURL(activity, SSPictureType.produitFiche, photos.get(position));
        // With no URL the page stays blank but is still added, so the number of pages still
        // matches the list.
        if (url != null) {
            Glide.with(activity).load(url).fitCenter().into(imageView);
        }

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, since the list and the height change in place.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
