package com.ixdavan.common.fragments.menu.cgv;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.menu.SSInstanceFragment;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.sqlite.SSCmsDAO;

import java.util.List;

/**
 * The terms of sale: the instances of the CMS group "cgv", one numbered article each.
 */
public class SSCgvFragment extends SSInstanceFragment {

    @Override
    public List<SSInstance> getInstanceList() {
        return SSCmsDAO.instances(activity, "cgv");
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.cgv);
    }
}
