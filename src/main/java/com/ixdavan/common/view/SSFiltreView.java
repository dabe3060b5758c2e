/*
 * Builds a filter popup from an inflated layout and fills it with tappable items, one per tag
 * given by setTagsList and one per allergen read from the menu database; each tap flips that
 * item's selection. The allergen list and the last tag list live in static fields, so selections
 * carry over between instances. Callers set the listener, call setTagsList, then generate. Closing
 * and validating hide the popup through the hosting BaseActivity, then notify the listener.
 */
package com.ixdavan.common.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.models.carte.SSAllergene;
import com.ixdavan.common.models.carte.SSTag;
import com.ixdavan.common.sqlite.SSCarteDAO;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter popup of the product list: one switch per flavour tag and per allergen. A selected item
 * is kept in the list; the unselected ones are what the owner excludes on validation.
 */
public class SSFiltreView extends LinearLayout {

    /**
     * onTagClicked fires on each tag tap straight away. onValid receives both whole lists, with
     * their selection flags, only when the validate button is pressed.
     */
    public interface OnActionClicked {
        void onCloseClicked();
        void onTagClicked(SSTag tag);
        void onValid(List<SSTag> tags, List<SSAllergene> allergenes);
    }

    /**
     * Read once, then kept, so the allergen choice survives from one opening to the next like the
     * tags the owner keeps.
     */
    private static List<SSAllergene> allergenes = null;

    /**
     * The last tag list given, so an empty selection the customer chose is not reset on reopening.
     */
    private static List<SSTag> tagsListInitialised = null;

    /**
     * The close and validate actions cast this to BaseActivity, so the view must be created with
     * that activity as its context.
     */
    private final Context context;

    private LinearLayout filtreTagsLayout;
    private LinearLayout filtreAllergenesLayout;
    private TextView filtreAllergenesTitleTextView;

    /**
     * Starts empty, so generate can run before setTagsList and simply shows no tags.
     */
    private List<SSTag> tagsList = new ArrayList<>();

    private OnActionClicked onActionClicked;

    public SSFiltreView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSFiltreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public void setOnActionClicked(OnActionClicked onActionClicked) {
        this.onActionClicked = onActionClicked;
    }

    /**
     * On the first opening of a tag list, with no tag selected yet, every tag starts selected, so
     * nothing is filtered until the customer removes one.
     */
    public void setTagsList(List<SSTag> tagsList) {
        // A null list becomes a new empty list, which is never the same object as
        // tagsListInitialised.
        this.tagsList = tagsList != null ? tagsList : new ArrayList<>();

        boolean oneSelected = false;
        for (SSTag tag : this.tagsList) {
            if (tag.isSelected()) {
                oneSelected = true;
                break;
            }
        }
        // This compares by identity. Passing the same list object again leaves an all-unselected
        // list as the customer left it. A different list object with nothing selected gets every
        // tag selected, so a first call with 3 unselected tags selects all 3.
        if (!oneSelected && this.tagsList != tagsListInitialised) {
            for (SSTag tag : this.tagsList) {
                tag.setSelected(true);
            }
        }
        // Kept in a static field, so the check holds across every instance of this view.
        tagsListInitialised = this.tagsList;
    }

    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            // Without an inflater nothing is inflated, and the layout fields stay null.
            return;
        }

        // With attachToRoot true, the layout's views are added under this LinearLayout and the
        // call returns this view, so the lookups below search it.
        View view = inflater.inflate(R.layout.view_filtre, this, true);

        ImageButton filtreCloseButton = view.findViewById(R.id.filtreCloseButton);
        filtreTagsLayout = view.findViewById(R.id.filtreTagsLayout);
        filtreAllergenesTitleTextView = view.findViewById(R.id.filtreAllergenesTitleTextView);
        filtreAllergenesLayout = view.findViewById(R.id.filtreAllergenesLayout);
        Button filtreValiderButton = view.findViewById(R.id.filtreValiderButton);

        filtreCloseButton.setOnClickListener(v -> closeAction());
        filtreValiderButton.setOnClickListener(v -> validerAction());

        // Loaded only once per process. The first instance reads the allergens and selects them
        // all; later instances reuse those same objects with their current selection.
        if (allergenes == null) {
            allergenes = SSCarteDAO.allergenes(context, 0);
            for (SSAllergene allergene : allergenes) {
                allergene.setSelected(true);
            }
        }
    }

    /**
     * Builds the switches from the tags given and the allergens read from the database.
     */
    public void generate() {
        // Removing the old items first lets generate run again after a new setTagsList without
        // doubling the items.
        filtreTagsLayout.removeAllViews();
        for (SSTag tag : tagsList) {
            final TextView item = createItem(tag.getNom());
            reloadItem(item, tag.isSelected());
            // The lambda holds the caller's own SSTag object, so a tap changes the tag in the
            // caller's list, which onValid then returns.
            item.setOnClickListener(v -> {
                tag.setSelected(!tag.isSelected());
                reloadItem(item, tag.isSelected());
                if (onActionClicked != null) {
                    onActionClicked.onTagClicked(tag);
                }
            });
            filtreTagsLayout.addView(item);
        }

        filtreAllergenesLayout.removeAllViews();
        for (SSAllergene allergene : allergenes) {
            final TextView item = createItem(allergene.getNom());
            reloadItem(item, allergene.isSelected());
            // Allergen taps notify no one. Their selection is only reported through onValid.
            item.setOnClickListener(v -> {
                allergene.setSelected(!allergene.isSelected());
                reloadItem(item, allergene.isSelected());
            });
            filtreAllergenesLayout.addView(item);
        }
        // The allergen title is hidden when the database gave no allergens.
        filtreAllergenesTitleTextView.setVisibility(allergenes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private TextView createItem(String nom) {
        TextView item = new TextView(context);
        // Each item is 36dp tall with a 6dp top gap. The 18dp corner radius in reloadItem is half
        // that height, which gives round ends.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SSUtils.getValueInDP(context, 36));
        params.setMargins(0, SSUtils.getValueInDP(context, 6), 0, 0);
        item.setLayoutParams(params);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(SSUtils.getValueInDP(context, 15), 0, SSUtils.getValueInDP(context, 15), 0);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        item.setText(nom);
        return item;
    }

    /**
     * A selected item is filled and light; a removed one is outlined and grey.
     */
    private void reloadItem(TextView item, boolean selected) {
        if (selected) {
            SSUtils.setCustomBackground(item, ContextCompat.getColor(context, R.color.ss_color_medium), SSUtils.getValueInDP(context, 18));
            item.setTextColor(Color.WHITE);
        } else {
            SSUtils.setCustomBackground(item, Color.TRANSPARENT, SSUtils.getValueInDP(context, 18), SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_color_medium));
            item.setTextColor(ContextCompat.getColor(context, R.color.ss_color_gray));
        }
    }

    private void closeAction() {
        ((BaseActivity) context).hidePopupView();
        if (onActionClicked != null) {
            // Closing does not undo any taps: flags changed during this opening stay on the shared
            // tag and allergen objects.
            onActionClicked.onCloseClicked();
        }
    }

    private void validerAction() {
        ((BaseActivity) context).hidePopupView();
        if (onActionClicked != null) {
            // These are the same list objects the view holds, not copies, so the caller reads the
            // current flags directly.
            onActionClicked.onValid(tagsList, allergenes);
        }
    }
}
