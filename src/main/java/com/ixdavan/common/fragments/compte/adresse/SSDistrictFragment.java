/*
 * Lets the user pick a district from a list supplied as JSON, filtering it live as they type into
 * a search field. setDistricts stores the source array and starts the filtered list as a full copy
 * of it. Each text change rebuilds filtredDistricts, and reloadDatas redraws one prediction row
 * per entry. Tapping a row hands its JSON object to OnDistrictFragmentListener and navigates back.
 * The keyboard opens on resume and closes on pause.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.view.adresse.SSPredictionView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSDistrictFragment extends SSFragmentParent {

    //ui
    private EditText districtEditText;
    private LinearLayout districtPredictionsLayout;

    //datas
    private JSONArray districts;
    /**
     * The entries currently displayed, in source order. Both the filter and reloadDatas work from
     * this list, while districts stays unchanged.
     */
    private final List<JSONObject> filtredDistricts = new ArrayList<>();

    //interfaces
    private OnDistrictFragmentListener onDistrictFragmentListener;

    /**
     * Can be called before construct, so the first reloadDatas shows every district. A null array
     * leaves the list empty and disables filtering.
     */
    public void setDistricts(JSONArray districts) {
        this.districts = districts;
        this.filtredDistricts.clear();
        if (this.districts != null) {
            for (int i = 0; i < this.districts.length(); i++) {
                JSONObject district = SSJSONUtils.getJSONObject(this.districts, i);
                this.filtredDistricts.add(district);
            }
        }
    }
    public void setOnDistrictFragmentListener(OnDistrictFragmentListener onDistrictFragmentListener) {
        this.onDistrictFragmentListener = onDistrictFragmentListener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_district;
    }

    @Override
    protected String getNavigationBarTitle() {
        return getString(R.string.chercher_un_quartier);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_district, container, false);
    }

    @Override
    public void construct(Bundle args) {
        //layout
        if (getView() == null) {
            return;
        }
        this.districtEditText = getView().findViewById(R.id.districtEditText);
        this.districtPredictionsLayout = getView().findViewById(R.id.districtPredictionsLayout);

        //configure
        this.districtEditText.setTypeface(SSFonts.getHelveticaneue(activity));
        this.districtEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Without source data there is nothing to filter, and the current rows are left as
                // they are.
                if (districts == null) {
                    return;
                }
                filtredDistricts.clear();
                // An empty query restores the full list.
                if (editable.toString().length() == 0) {
                    if (filtredDistricts.size() == 0) {
                        //get all
                        for (int i = 0; i < districts.length(); i++) {
                            JSONObject district = SSJSONUtils.getJSONObject(districts, i);
                            filtredDistricts.add(district);
                        }
                    }
                } else {
                    // Case-insensitive substring match on the "nom" field. For example, typing
                    // "VILLE" keeps a district whose name is "Belleville".
                    for (int i = 0; i < districts.length(); i++) {
                        JSONObject district = SSJSONUtils.getJSONObject(districts, i);
                        String name = SSJSONUtils.getStringValue(district, "nom");
                        if (name.toLowerCase().contains(editable.toString().toLowerCase())) {
                            filtredDistricts.add(district);
                        }
                    }
                }
                reloadDatas();
            }
        });

        //reload datas
        reloadDatas();
    }

    /**
     * Assumes construct has already assigned districtEditText. Focusing it and showing the
     * keyboard lets the user start typing immediately.
     */
    @Override
    public void onResume() {
        super.onResume();

        //navigation bar
        activity.showFooter(false);
        activity.getNavigationBar().showBack(true);

        //focus
        this.districtEditText.requestFocus();
        SSUtils.showKeyboard(activity);

        //track
        SSTracking.trackScreen(activity, "livraison", "search", true);
    }
    @Override
    public void onPause() {
        super.onPause();

        //keyboard
        SSUtils.hideKeyboard(activity);
    }
    @Override
    public boolean isChildren() {
        return true;
    }

    /**
     * datas
     */

    private void reloadDatas() {
        //clear
        this.districtPredictionsLayout.removeAllViews();

        //listener
        View.OnClickListener onClickListener = view -> {
            // Each row carries its district JSON as its view tag, so this one shared listener can
            // serve every row. Views without such a tag are ignored.
            if (view.getTag() instanceof JSONObject) {
                JSONObject district = (JSONObject) view.getTag();
                if (onDistrictFragmentListener != null) {
                    onDistrictFragmentListener.selectDistrict(district);
                }
                activity.back(true);
            }
        };

        //add predictions
        try {
            for (JSONObject district : this.filtredDistricts) {
                SSPredictionView predictionView = new SSPredictionView(activity);
                // Each row is full width and 45dp tall, converted to pixels for the current screen
                // density.
                predictionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(activity, 45)));
                predictionView.setTag(district);
                predictionView.loadDistrict(district);
                predictionView.setOnClickListener(onClickListener);
                this.districtPredictionsLayout.addView(predictionView);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * interfaces
     */

    public interface OnDistrictFragmentListener {
        void selectDistrict(JSONObject district);
    }

}
