package com.ixdavan.common.fragments.ouverture;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.utils.SSUtils;

/**
 * Country picker, shown at start while no base URL is saved. The countries are the entries of the
 * pays_* arrays (name, iso, language, currency, base URL at the same index). Choosing one saves its
 * settings under the keys SSUtils reads and restarts the activity, which then loads that country's
 * data.
 */
public class SSCountriesFragment extends SSFragmentParent {

    private String[] isos, langues, devises, baseUrls;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_countries;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.choisissez_votre_pays);
    }

    @Override
    public boolean isChildren() {
        return false;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        super.construct(savedInstanceState);
        if (getView() == null) {
            return;
        }

        TextView countriesTitleTextView = getView().findViewById(R.id.countriesTitleTextView);
        ListView countriesListView = getView().findViewById(R.id.countriesListView);

        countriesTitleTextView.setText(getNavigationBarTitle());

        String[] noms = activity.getResources().getStringArray(R.array.pays_noms);
        isos = activity.getResources().getStringArray(R.array.pays_isos);
        langues = activity.getResources().getStringArray(R.array.pays_langues);
        devises = activity.getResources().getStringArray(R.array.pays_devises);
        baseUrls = activity.getResources().getStringArray(R.array.pays_base_urls);

        countriesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        countriesListView.setAdapter(new ArrayAdapter<>(activity, R.layout.adapter_pays, noms));

        // The country saved before, if any, is shown checked.
        String country = SSUtils.getSharedPreferenceValue(activity, activity.getString(R.string.SSCountryKey));
        for (int i = 0; i < isos.length; i++) {
            if (isos[i].contentEquals(country)) {
                countriesListView.setItemChecked(i, true);
                break;
            }
        }

        countriesListView.setOnItemClickListener((parent, view, position, id) -> selectPays(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(false);
        activity.showFooter(false);
    }

    private void selectPays(int index) {
        // The setting ss.base_url (a system property) points the chosen country at another backend.
        SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSBaseUrlKey), System.getProperty("ss.base_url", baseUrls[index]));
        SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSCountryKey), isos[index]);
        SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSLanguageKey), langues[index]);
        SSUtils.setSharedPreferenceValue(activity, activity.getString(R.string.SSCurrencyKey), devises[index]);
        // The local data belong to the backend used before: the chosen country's setup is
        // downloaded in full at the next start-up refresh.
        SSUtils.setSharedPreferenceValue(activity, "local_setup_version", 0);

        activity.restart();
    }
}
