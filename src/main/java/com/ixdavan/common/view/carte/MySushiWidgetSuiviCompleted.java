/*
 * Announces the status level just reached, with a matching colour, image and message, and a button
 * that sends taps to an optional listener. With first set, the first level is shown whatever
 * codeStatus is. Otherwise the level shown is one above codeStatus: ichi shows the second level's
 * label and image, ni the third.
 */
package com.ixdavan.common.view.carte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSComeInStatus;

public class MySushiWidgetSuiviCompleted extends LinearLayout {

    // Interface
    public interface OnMySushiWidgetSuiviCompletedListener {
        /**
         * Called on a tap of the advantages button, only when a listener is set.
         */
        void avantagesSelected();
    }

    // Context
    private final Context context;

    // Interface
    private OnMySushiWidgetSuiviCompletedListener onMySushiWidgetSuiviCompletedListener;

    // Layout
    private ImageView mySushiWidgetSuiviCompletedSateImageView;
    private TextView mySushiWidgetSuiviCompletedStateTextView;
    private TextView mySushiWidgetSuiviCompletedMessageTextView;

    public void setOnMySushiWidgetSuiviCompletedListener(OnMySushiWidgetSuiviCompletedListener listener){
        this.onMySushiWidgetSuiviCompletedListener = listener;
    }

    // Constructor
    public MySushiWidgetSuiviCompleted(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public MySushiWidgetSuiviCompleted(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public MySushiWidgetSuiviCompleted(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    // Private
    private void construct(){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;
        View view = inflater.inflate(R.layout.view_my_sushi_widget_suivi_completed, this, true);

        mySushiWidgetSuiviCompletedSateImageView = view.findViewById(R.id.mySushiWidgetSuiviCompletedSateImageView);
        mySushiWidgetSuiviCompletedStateTextView = view.findViewById(R.id.mySushiWidgetSuiviCompletedStateTextView);
        mySushiWidgetSuiviCompletedMessageTextView = view.findViewById(R.id.mySushiWidgetSuiviCompletedMessageTextView);

        Button avatagesButton = view.findViewById(R.id.mySushiWidgetSuiviCompletedAvantagesButton);
        // The listener is read when the tap happens, so setting it after construction is enough.
        avatagesButton.setOnClickListener(view1 -> avantagesAction());
    }

    /**
     * When first is true, codeStatus is never read and may be null; when it is false, a null
     * codeStatus throws NullPointerException in the switch.
     */
    public void setDatas(SSComeInStatus codeStatus, boolean first){
        String state = "";

        if (first) {
            state = context.getString(R.string.explorateur);

            mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item1_color));
            mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_1);


        } else {
            switch (codeStatus) {
                case ichi: {
                    state = context.getString(R.string.gourmet);

                    mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item2_color));
                    mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_2);

                    break;
                }
                case ni: {
                    state = context.getString(R.string.epicurien);

                    mySushiWidgetSuiviCompletedStateTextView.setTextColor(ContextCompat.getColor(context, R.color.my_sushi_item3_color));
                    mySushiWidgetSuiviCompletedSateImageView.setImageResource(R.drawable.my_sushi_completed_state_3);

                    break;
                }
                default: {
                    // For any other status, the image is cleared and state stays empty, so the
                    // label is blank, the message's {{0}} becomes empty, and the label's previous
                    // text colour stays.
                    mySushiWidgetSuiviCompletedSateImageView.setImageDrawable(null);

                    break;
                }
            }
        }

        mySushiWidgetSuiviCompletedStateTextView.setText(state);
        // Only the {{0}} placeholder is replaced, and every occurrence of it gets the same state
        // text.
        mySushiWidgetSuiviCompletedMessageTextView.setText(context.getString(R.string.vous_etes_maintenant_un_x_decouvrez_tous_les_avantages_lies_a_votre_nouveau_statut).replace("{{0}}", state));
    }

    private void avantagesAction(){
        if (onMySushiWidgetSuiviCompletedListener != null)
            onMySushiWidgetSuiviCompletedListener.avantagesSelected();
    }

}
