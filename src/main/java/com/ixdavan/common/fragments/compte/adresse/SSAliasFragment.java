/*
 * Lets the user name a delivery address, either by choosing one of five fixed alias types in a
 * list or by typing a custom name in an edit field shown as the list footer. The caller sets the
 * current type or custom name and a listener before the view is built. construct then wires the
 * list, adds the header and footer, and fills the list, and reloadDatas uses the current selection
 * to style the footer. Picking a row or confirming the typed text reports the choice through
 * OnAliasFragmentListener and pops back to the previous screen.
 */
package com.ixdavan.common.fragments.compte.adresse;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.adapter.adresse.SSAliasTypeAdapter;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

public class SSAliasFragment extends SSFragmentParent {

    private ListView aliasTypeListView;
    private SSAliasTypeAdapter aliasTypeAdapter;
    private final List<SSAliasType> aliases = new ArrayList<>();
    /**
     * Type to highlight in the list. It is read only in construct and reloadDatas, so it must be
     * set before the view is built.
     */
    private SSAliasType selectedAliasType;
    /**
     * A custom name that was already saved. When it is non-empty it takes priority over
     * selectedAliasType for filling and styling the footer field.
     */
    private String selectedCustomAlias;
    private ImageView footerAliasCustomPictoImageView;
    private EditText footerAliasCustomEditText;

    //interface
    private OnAliasFragmentListener onAliasFragmentListener;

    public void setSelectedAliasType(SSAliasType selectedAliasType) {
        this.selectedAliasType = selectedAliasType;
    }
    public void setSelectedCustomAlias(String selectedCustomAlias) {
        this.selectedCustomAlias = selectedCustomAlias;
    }
    public void setOnAliasFragmentListener(OnAliasFragmentListener onAliasFragmentListener) {
        this.onAliasFragmentListener = onAliasFragmentListener;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_alias;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.nom_de_l_adresse);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    /**
     * The order matters: the adapter must exist before reloadDatas notifies it, and initFooter
     * must run before reloadDatas because reloadDatas writes into the footer field.
     */
    @Override
    public void construct(Bundle args) {
        //layout
        if (getView() == null) {
            return;
        }
        this.aliasTypeListView = getView().findViewById(R.id.aliasTypeListView);
        this.aliasTypeListView.setOnItemClickListener((adapterView, view, index, l) -> {
            //index is shifted by the header view
            SSAliasType type = aliases.get(index - 1);
            selectAliasType(type);
        });
        this.aliasTypeAdapter = new SSAliasTypeAdapter(activity, this.aliases);
        this.aliasTypeAdapter.setSelectedAlias(this.selectedAliasType);
        this.aliasTypeListView.setAdapter(this.aliasTypeAdapter);

        //init header/footer
        initHeader();
        initFooter();

        //reload datas
        reloadDatas();
    }

    @Override
    public void onResume() {
        super.onResume();

        //track
        SSTracking.trackScreen(activity, "livraison", "nom adresse", true);
    }

    /**
     * header/footer
     */

    private void initHeader() {
        View layout = activity.getLayoutInflater().inflate(R.layout.list_header_alias, this.aliasTypeListView, false);
        this.aliasTypeListView.addHeaderView(layout, null, false);
    }
    private void initFooter() {
        View footerLayoyt = activity.getLayoutInflater().inflate(R.layout.list_footer_alias, this.aliasTypeListView, false);
        this.aliasTypeListView.addFooterView(footerLayoyt, null, false);

        //get controls
        this.footerAliasCustomPictoImageView = footerLayoyt.findViewById(R.id.footerAliasCustomPictoImageView);
        this.footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_light));
        this.footerAliasCustomEditText = footerLayoyt.findViewById(R.id.footerAliasCustomEditText);
        this.footerAliasCustomEditText.setTypeface(SSFonts.getHelveticaneue(activity));
        // Once the user has typed anything, the footer switches back to the medium color, undoing
        // the gray dimming reloadDatas applies when a predefined type is selected. The icon shows
        // an add sign while the field is empty and a confirm sign once it has text.
        this.footerAliasCustomEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
                footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
                footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));

                int resource = R.drawable.ss_navigation_ajout;
                if (editable.length() > 0) {
                    resource = R.drawable.ss_compte_comein;
                }
                footerAliasCustomPictoImageView.setImageResource(resource);
            }
        });
        // Any editor action hides the keyboard, reports the current text (which can be empty) as
        // the custom alias, and navigates back. Returning true consumes the action.
        this.footerAliasCustomEditText.setOnEditorActionListener((view, i, keyEvent) -> {
            SSUtils.hideKeyboard(activity, footerAliasCustomEditText);
            if (onAliasFragmentListener != null) {
                onAliasFragmentListener.selectCustomAlias(this, footerAliasCustomEditText.getText().toString());
            }
            activity.back(true);
            return true;
        });
    }

    /**
     * utils
     */

    private void reloadDatas() {
        //get datas
        this.aliases.clear();
        this.aliases.add(SSAliasType.home);
        this.aliases.add(SSAliasType.work);
        this.aliases.add(SSAliasType.holiday);
        this.aliases.add(SSAliasType.friends);
        this.aliases.add(SSAliasType.family);

        //reload
        this.aliasTypeAdapter.notifyDataSetChanged();

        // setText fires the TextWatcher above, which resets the footer to the medium color. A
        // restored custom name therefore appears in medium with the confirm icon.
        if (this.selectedCustomAlias != null && this.selectedCustomAlias.length() > 0) {
            this.footerAliasCustomEditText.setText(this.selectedCustomAlias);
        } else {
            // The field is cleared before coloring because the setText call runs the watcher.
            // Coloring afterwards makes the gray or medium choice below stick instead of being
            // overwritten.
            this.footerAliasCustomEditText.setText("");
            // When a predefined type is active, the empty custom field is dimmed to gray.
            // Otherwise it stays medium, inviting input.
            if (this.selectedAliasType != null) {
                this.footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_gray));
                this.footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
                this.footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_gray));
            } else {
                this.footerAliasCustomPictoImageView.setColorFilter(ContextCompat.getColor(activity, R.color.ss_color_medium));
                this.footerAliasCustomEditText.setTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
                this.footerAliasCustomEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.ss_color_medium));
            }
        }
    }

    /**
     * Updates the highlighted row, notifies the listener if one is set, then leaves the screen.
     * Unlike the footer path, no custom text is reported.
     */
    private void selectAliasType(SSAliasType type) {
        //hide keyboard
        SSUtils.hideKeyboard(activity);

        //set alias type
        this.aliasTypeAdapter.setSelectedAlias(type);
        this.aliasTypeAdapter.notifyDataSetChanged();

        //callback
        if (this.onAliasFragmentListener != null) {
            this.onAliasFragmentListener.selectAliasType(this, type);
        }

        //go back
        activity.back(true);
    }

    /**
     * interfaces
     */

    public interface OnAliasFragmentListener {
        void selectAliasType(SSAliasFragment aliasFragment, SSAliasType type);
        void selectCustomAlias(SSAliasFragment aliasFragment, String customAlias);
    }
}
