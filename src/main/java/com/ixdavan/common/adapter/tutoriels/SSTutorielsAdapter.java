/*
 * Feeds a fragment pager with a new SSTutorielFragment for each position, handing it the tutorial
 * at that index. FragmentStatePagerAdapter keeps only saved state for pages that leave the range,
 * so getItem can run again for a position already shown. A null list gives a pager with no pages.
 */
package com.ixdavan.common.adapter.tutoriels;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.fragments.ouverture.SSTutorielFragment;
import com.ixdavan.common.models.cms.SSTutoriel;

import java.util.List;

/**
 * Pages of the onboarding pager: one SSTutorielFragment per tutorial, in list order.
 */
public class SSTutorielsAdapter extends FragmentStatePagerAdapter {

    private final List<SSTutoriel> tutoriels;

    public SSTutorielsAdapter(BaseActivity activity, FragmentManager fragmentManager, List<SSTutoriel> tutoriels) {
        // Only the visible page's fragment is resumed; the others stop at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tutoriels = tutoriels;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        SSTutorielFragment tutorielFragment = new SSTutorielFragment();
        tutorielFragment.setTutoriel(tutoriels.get(position));
        return tutorielFragment;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return tutoriels != null ? tutoriels.size() : 0;
    }
}
