/*
 * Detail screen for one SSActualite, which has to be given through setCurrentActualite before the
 * view is built. construct fills the picture, date, title, HTML description and optional link
 * button, hiding each part whose data is missing. onResume shows the navigation bar with the menu
 * and without close, shows or hides the footer from showFooter, and records a screen view. The
 * link button goes through SSActualitesFragment.openLink, the same routine the news home uses.
 */
package com.ixdavan.common.fragments.actualites;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSActualite;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;

/**
 * One news: its picture, date, title and text, and its button (the news' own link) when it has
 * one. Opened from the product page, the footer stays hidden.
 */
public class SSActualiteDetailFragment extends SSFragmentParent {

    private SSActualite currentActualite;
    /**
     * Defaults to true and is read only in onResume, so it has to be set before the fragment
     * resumes for the first time.
     */
    private boolean showFooter = true;

    public void setCurrentActualite(SSActualite currentActualite) {
        this.currentActualite = currentActualite;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_actualite_detail;
    }

    @Override
    protected String getNavigationBarTitle() {
        // This reads activity, so it only works once the fragment is attached; SSFragmentParent
        // calls it from onResume.
        return activity.getString(R.string.actualites);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // With no news set, the inflated layout is left untouched: nothing is filled and nothing
        // is hidden.
        if (getView() == null || currentActualite == null) return;

        ImageView actualiteDetailImageView = getView().findViewById(R.id.actualiteDetailImageView);
        TextView actualiteDetailDateTextView = getView().findViewById(R.id.actualiteDetailDateTextView);
        TextView actualiteDetailTitleTextView = getView().findViewById(R.id.actualiteDetailTitleTextView);
        TextView actualiteDetailDescriptionTextView = getView().findViewById(R.id.actualiteDetailDescriptionTextView);
        Button actualiteDetailButton = getView().findViewById(R.id.actualiteDetailButton);

        // The first picture comes first and the second is only the fallback, which is the reverse
        // of the order the news home uses for its background.
        String pictureURL = currentActualite.pictureURL(activity, SSPictureType.actualiteBackground);
        if (pictureURL == null) {
            pictureURL = currentActualite.picture2URL(activity, SSPictureType.actualiteBackground);
        }
        if (pictureURL != null) {
            Glide.with(activity).load(pictureURL).into(actualiteDetailImageView);
            actualiteDetailImageView.setVisibility(View.VISIBLE);
        } else {
            actualiteDetailImageView.setVisibility(View.GONE);
        }

        // A news saved without a display date has the date 0.
        if (currentActualite.getDate() != null && currentActualite.getDate().getTime() > 0) {
            actualiteDetailDateTextView.setText(SSFormatters.string(activity, currentActualite.getDate(), SSFormattersTemplate.PublieledMMMMyyyy));
            actualiteDetailDateTextView.setVisibility(View.VISIBLE);
        } else {
            actualiteDetailDateTextView.setVisibility(View.GONE);
        }

        actualiteDetailTitleTextView.setText(currentActualite.getTitle());

        // An empty full description falls back to the short one, so a news with only a short text
        // still shows a body.
        String description = currentActualite.getDescription().length() > 0 ? currentActualite.getDescription() : currentActualite.getDescriptionShort();
        // The text is parsed as HTML, and LinkMovementMethod makes the links inside it respond to
        // taps.
        actualiteDetailDescriptionTextView.setText(Html.fromHtml(description));
        actualiteDetailDescriptionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The button appears only for a non-empty link. Its label is the news' own app text, or
        // the en_savoir_plus string when that text is empty.
        if (currentActualite.getAppLink().length() > 0) {
            actualiteDetailButton.setVisibility(View.VISIBLE);
            actualiteDetailButton.setText(currentActualite.getAppText().length() > 0 ? currentActualite.getAppText() : activity.getString(R.string.en_savoir_plus));
            actualiteDetailButton.setOnClickListener(v -> {
                // The listener reads currentActualite when the tap happens, so the tracked title
                // and the link follow the news set at that moment.
                SSTracking.trackEvent(activity, "actualites", "lien", currentActualite.getTitle(), "actualites/detail");
                SSActualitesFragment.openLink(activity, currentActualite.getAppLink());
            });
        } else {
            actualiteDetailButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This follows super.onResume, so any title the base class sets is in place before the bar
        // is shown and its buttons changed.
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(showFooter);

        // When no news is set, the screen still resumes, but no screen view is recorded.
        if (currentActualite != null) {
            SSTracking.trackScreen(activity, "actualites", "detail", currentActualite.getTitle());
        }
    }
}
