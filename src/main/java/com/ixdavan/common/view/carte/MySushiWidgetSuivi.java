/*
 * Shows the customer's current status level and how many points the order earned. setDatas sets
 * the label's colour and text from the status, then builds a message with the earned-points phrase
 * highlighted. The button sends taps to an optional listener that can be set at any time after
 * construction.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSComeInStatus;

public class MySushiWidgetSuivi extends LinearLayout {

    // Interface
    public interface OnMySushiWidgetSuiviListener {
        /**
         * Called when the advantages button is tapped, but only if a listener has been set.
         */
        void avantagesSelected();
    }

    // Context
    private final Context context;

    // Interface
    private OnMySushiWidgetSuiviListener onMySushiWidgetSuiviListener;

    // Layout
    private TextView mySushiWidgetSuiviStateTextView;
    private TextView mySushiWidgetSuiviMessageTextView;

    public void setOnMySushiWidgetSuiviListener(OnMySushiWidgetSuiviListener listener){
        this.onMySushiWidgetSuiviListener = listener;
    }

    // Constructor
    public MySushiWidgetSuivi(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public MySushiWidgetSuivi(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public MySushiWidgetSuivi(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    // Private
    private void construct(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View view = inflater.inflate(R.layout.view_my_sushi_widget_suivi, this, true);

        mySushiWidgetSuiviStateTextView = view.findViewById(R.id.mySushiWidgetSuiviStateTextView);
        mySushiWidgetSuiviMessageTextView = view.findViewById(R.id.mySushiWidgetSuiviMessageTextView);

        Button avatagesButton = view.findViewById(R.id.mySushiWidgetSuiviAvantagesButton);
        // Taps go through avantagesAction, which reads the listener field at tap time, so a
        // listener set or replaced later still receives them.
        avatagesButton.setOnClickListener(view1 -> avantagesAction());
    }

    // Replaces {{0}} and {{1}}; a missing second parameter becomes empty
    private String getFormattedString(String baseString, Object... parameters) {
        // parameters[0] is required; with a single argument, {{1}} is replaced by an empty string.
        return baseString.replace("{{0}}", String.valueOf(parameters[0]))
                .replace("{{1}}", String.valueOf(parameters.length > 1 ? parameters[1] : ""));
    }

    private SpannableString getSpannableString(String string, String subString) {
        SpannableString spannableString = new SpannableString(string);

        // Only the first match is coloured; if the phrase is not found, indexOf returns -1 and the
        // text stays plain.
        int startIndex = string.indexOf(subString);
        int endIndex = startIndex + subString.length();

        if (startIndex >= 0)
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.my_sushi_widget_selected_color)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * codeStatus must not be null, because a switch on a null enum throws NullPointerException.
     */
    public void setDatas(SSComeInStatus codeStatus, int currentStampsCount, int nextLevelStampsCount){

        switch (codeStatus) {
            case ichi: {
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item1_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.explorateur));

                break;
            }
            case ni: {
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item2_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.gourmet));

                break;
            }
            case san: {
                mySushiWidgetSuiviStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item3_color));
                mySushiWidgetSuiviStateTextView.setText(context.getString(R.string.epicurien));

                break;
            }
            // Any other status empties the label but keeps whatever text colour it had before.
            default: {
                mySushiWidgetSuiviStateTextView.setText("");

                break;
            }
        }

        String fullString = getFormattedString(context.getString(R.string.avec_cette_commande_vous_avez_gagne_x_points_plus_que_y_points_avant_de_passer_au_statut_suivant), currentStampsCount, nextLevelStampsCount);
        // The phrase is lowercased with the default locale before the search; it is highlighted
        // only if the filled-in lowercase text appears exactly inside the full sentence.
        String subString = getFormattedString(context.getString(R.string.vous_avez_gagne_x_points).toLowerCase(), currentStampsCount);

        SpannableString spannableString = getSpannableString(fullString, subString);

        mySushiWidgetSuiviMessageTextView.setText(spannableString);
    }

    private void avantagesAction(){
        if (onMySushiWidgetSuiviListener != null)
            onMySushiWidgetSuiviListener.avantagesSelected();
    }

}
