package com.ixdavan.common.fragments.menu;

import com.ixdavan.common.R;
import com.ixdavan.common.models.cms.SSInstance;
import com.ixdavan.common.sqlite.SSCmsDAO;

import java.util.List;

/**
 * The legal notice: the instances of the CMS group "mentions", one numbered article each.
 */
public class SSMentionsLegalesFragment extends SSInstanceFragment {

    @Override
    public List<SSInstance> getInstanceList() {
        return SSCmsDAO.instances(activity, "mentions");
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.mentions_legales);
    }
}
