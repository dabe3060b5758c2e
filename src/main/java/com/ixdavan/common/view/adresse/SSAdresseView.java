/*
 * Shows one saved address as a row of a tinted picto, a medium-weight alias, a description and
 * light extra details. construct() inflates view_adresse into this view and keeps the four child
 * views. loadWithAdresse() then fills them and can be called again for another address. If the
 * system gives no inflater, construct() returns before inflating anything.
 */
package com.ixdavan.common.view.adresse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.adresse.SSAdresse;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.utils.SSFonts;

/**
 * One row of the customer's saved addresses: alias picto, alias, description and extra details.
 */
public class SSAdresseView extends LinearLayout {

    private final Context context;

    private ImageView adresseTypeImageView;
    private TextView adresseAliasTextView;
    private TextView adresseDescriptionTextView;
    private TextView adresseDataTextView;

    public SSAdresseView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    public SSAdresseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSAdresseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Construit la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View view = inflater.inflate(R.layout.view_adresse, this, true);
        adresseTypeImageView = view.findViewById(R.id.adresseTypeImageView);
        // The tint is set once here, so every picto set later by loadWithAdresse is drawn in the
        // medium colour.
        adresseTypeImageView.setColorFilter(ContextCompat.getColor(context, R.color.ss_color_medium));
        adresseAliasTextView = view.findViewById(R.id.adresseAliasTextView);
        adresseAliasTextView.setTypeface(SSFonts.getHelveticaneueMedium(context));
        adresseDescriptionTextView = view.findViewById(R.id.adresseDescriptionTextView);
        adresseDescriptionTextView.setTypeface(SSFonts.getHelveticaneue(context));
        adresseDataTextView = view.findViewById(R.id.adresseDataTextView);
        adresseDataTextView.setTypeface(SSFonts.getHelveticaneueLight(context));
    }

    /**
     * Charge l'adresse. A type above 0 shows the picto of its alias type, as the edition screen
     * reads it; any other address with an alias shows the custom alias picto.
     */
    public void loadWithAdresse(SSAdresse adresse) {
        if (adresse.getType() > 0) {
            // The type is used directly as an index into SSAliasType.values(), so it must be
            // smaller than the number of constants. For example, type 2 shows the picto of
            // values()[2]. Type 0 falls through to the alias test.
            adresseTypeImageView.setImageDrawable(SSAliasType.values()[adresse.getType()].getPicto(context));
        } else if (adresse.getAlias() != null && adresse.getAlias().length() > 0) {
            adresseTypeImageView.setImageResource(R.drawable.ss_compte_comein);
        } else {
            // Neither a type nor an alias: the picto left by an earlier call is cleared.
            adresseTypeImageView.setImageDrawable(null);
        }

        String alias = adresse.getAlias();
        adresseAliasTextView.setText(alias);
        // A null or empty alias removes the line with GONE, so it takes no space in the row.
        adresseAliasTextView.setVisibility((alias != null && alias.length() > 0) ? View.VISIBLE : View.GONE);

        // The description is shown as given, with no visibility test, unlike the alias and the
        // extra details.
        adresseDescriptionTextView.setText(adresse.getDescription());

        CharSequence data = adresse.getData();
        adresseDataTextView.setText(data);
        // The extra details follow the same rule as the alias: the line is hidden when null or
        // empty.
        adresseDataTextView.setVisibility((data != null && data.length() > 0) ? View.VISIBLE : View.GONE);
    }
}
