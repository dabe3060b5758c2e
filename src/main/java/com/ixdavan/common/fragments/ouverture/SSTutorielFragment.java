/*
 * Fills one onboarding page from the SSTutoriel given to setTutoriel. The caption is shown as
 * plain text, the description is rendered from HTML, and the splashscreen picture is loaded with
 * Glide.
 */
package com.ixdavan.common.fragments.ouverture;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentModaleFragment;
import com.ixdavan.common.models.cms.SSTutoriel;
import com.ixdavan.common.models.commons.SSPictureType;

/**
 * One page of the onboarding pager: the tutorial's picture, caption and description.
 */
public class SSTutorielFragment extends SSFragmentModaleFragment {

    private SSTutoriel tutoriel;

    /**
     * Must be set before construct; without it the page is left blank.
     */
    public void setTutoriel(SSTutoriel value) {
        tutoriel = value;
    }

    @Override
    protected int getModaleViewLayout() {
        return R.layout.fragment_tutoriel;
    }

    @Override
    protected String getModaleTitle() {
        return null;
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        if (getView() == null || tutoriel == null) {
            return;
        }

        ImageView tutorielImageView = getView().findViewById(R.id.tutorielImageView);
        TextView tutorielLegendeTextView = getView().findViewById(R.id.tutorielLegendeTextView);
        TextView tutorielDescriptionTextView = getView().findViewById(R.id.tutorielDescriptionTextView);

        tutorielLegendeTextView.setText(tutoriel.getLegende());
        // HTML tags in the description are rendered, using the legacy mode of HtmlCompat.
        tutorielDescriptionTextView.setText(HtmlCompat.fromHtml(tutoriel.getDescription(), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // A null URL loads nothing, and the image view stays empty.
        String imageUrl = tutoriel.pictureURL(activity, SSPictureType.splashscreen);
        if (imageUrl != null) {
            Glide.with(activity).load(imageUrl).into(tutorielImageView);
        }
    }
}
