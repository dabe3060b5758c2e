/*
 * Lists the help centre's categories and opens the chosen one. construct wires the list and starts
 * LoadDatasTask, which refreshes the stored help centre data, reads the categories into the
 * categories field and redraws the list through reloadDatas. A tap starts SelectCategorieTask for
 * the category at that position. The task reads the category's sections, then pushes the detail
 * screen for a lone section or the section list otherwise.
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
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Customer service: the help centre's categories (refreshed from the server when a week old). A
 * category opens its sections, or straight the one section it has.
 */
public class SSServiceClientFragment extends SSFragmentParent {

    /**
     * Backs the list: row positions index it directly, and it is replaced as a whole only in
     * onPostExecute on the main thread.
     */
    private final List<ZDCategorie> categories = new ArrayList<>();

    private ListView serviceClientListView;
    private TextView serviceClientEmptyTextView;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client;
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

        serviceClientListView = getView().findViewById(R.id.serviceClientListView);
        serviceClientEmptyTextView = getView().findViewById(R.id.serviceClientEmptyTextView);

        serviceClientListView.setOnItemClickListener((parent, view, position, id) -> {
            // Ignores a position outside the current categories.
            if (position < categories.size()) {
                new SelectCategorieTask(categories.get(position)).startTask();
            }
        });

        activity.showLoader(true);
        // LoadDatasTask.onPostExecute hides the loader again.
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(true, true);

        SSTracking.trackScreen(activity, "compte", "service client");
    }

    private void reloadDatas() {
        List<String> noms = new ArrayList<>();
        for (ZDCategorie categorie : categories) {
            noms.add(categorie.getNom());
        }
        // The names follow the order of categories, so a row position is the index the click
        // listener uses.
        serviceClientListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, noms));
        // The empty message shows both when the help centre has no categories and when loading
        // failed.
        serviceClientEmptyTextView.setVisibility(categories.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class LoadDatasTask extends SSAsyncTask {
        /**
         * Starts empty so that a failed load shows an empty list instead of leaving a null.
         */
        private List<ZDCategorie> categoriesResult = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The refresh runs before the read; if it throws, the read is skipped and the list
                // ends up empty.
                SSZendeskDAO.updateZendesk(activity);
                categoriesResult = SSZendeskDAO.categories(activity);
            } catch (Exception e) {
                SSUtils.log("SSServiceClientFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // The loader is hidden even when the view is already gone.
            if (getView() == null) return;

            categories.clear();
            categories.addAll(categoriesResult);
            reloadDatas();
        }
    }

    private class SelectCategorieTask extends SSAsyncTask {
        private final ZDCategorie categorie;
        /**
         * Stays empty if the lookup throws, which sends the user to an empty section list.
         */
        private ArrayList<ZDSection> sections = new ArrayList<>();

        private SelectCategorieTask(ZDCategorie categorie) {
            this.categorie = categorie;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                sections = SSZendeskDAO.sectionsInCategorie(activity, categorie.getIdCategorie());
            } catch (Exception e) {
                SSUtils.log("SSServiceClientFragment", "Error SelectCategorieTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // No loader is shown for this lookup; if the view is gone when it ends, no screen is
            // pushed.
            if (getView() == null) return;

            // Tracked for every selection that gets this far, before the next screen is pushed.
            SSTracking.trackEvent(activity, "compte", "service client", categorie.getNom(), "compte/service client");
            // As for the deep link, a category with one section skips the section list.
            if (sections.size() == 1) {
                SSServiceClientDetailFragment serviceClientDetailFragment = new SSServiceClientDetailFragment();
                serviceClientDetailFragment.setSection(sections.get(0));
                activity.addFragmentToBackStack(serviceClientDetailFragment, true);
            } else {
                SSServiceClientSectionFragment serviceClientSectionFragment = new SSServiceClientSectionFragment();
                serviceClientSectionFragment.setCategorie(categorie);
                serviceClientSectionFragment.setSections(sections);
                activity.addFragmentToBackStack(serviceClientSectionFragment, true);
            }
        }
    }
}
