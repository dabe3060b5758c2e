/*
 * Shows the sections handed over by SSServiceClientFragment under the category's name and opens
 * the detail screen for the tapped section. setCategorie and setSections must be called before the
 * view is built, because construct builds the list once from what they stored.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.zendesk.ZDCategorie;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.tracking.SSTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of one help centre category; a section opens its article and contact form.
 */
public class SSServiceClientSectionFragment extends SSFragmentParent {

    private ZDCategorie categorie;
    /**
     * The fragment's own list of the sections, so later changes to the caller's list do not change
     * the rows.
     */
    private final ArrayList<ZDSection> sections = new ArrayList<>();

    public void setCategorie(ZDCategorie categorie) {
        this.categorie = categorie;
    }

    public void setSections(ArrayList<ZDSection> sections) {
        this.sections.clear();
        // A null list is taken as no sections.
        if (sections != null) {
            this.sections.addAll(sections);
        }
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client_section;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.compte_service_client);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        TextView serviceClientSectionTitleTextView = getView().findViewById(R.id.serviceClientSectionTitleTextView);
        ListView serviceClientSectionListView = getView().findViewById(R.id.serviceClientSectionListView);

        // Without a category the title is hidden, and onResume tracks an empty name.
        serviceClientSectionTitleTextView.setText(categorie != null ? categorie.getNom() : "");
        serviceClientSectionTitleTextView.setVisibility(categorie != null ? View.VISIBLE : View.GONE);

        List<String> noms = new ArrayList<>();
        for (ZDSection section : sections) {
            noms.add(section.getNom());
        }
        // Row positions match the indexes of sections, which the click listener relies on.
        serviceClientSectionListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, noms));
        serviceClientSectionListView.setOnItemClickListener((parent, view, position, id) -> {
            if (position < sections.size()) {
                SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                // Each tap builds a new detail screen for that section and pushes it on the back
                // stack.
                serviceClientDetailFragment.setSection(sections.get(position));
                activity.addFragmentToBackStack(serviceClientDetailFragment, true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "service client", categorie != null ? categorie.getNom() : "");
    }
}
