/*
 * A dialog with no title bar and a transparent window background that shows a cashback amount
 * formatted by SSFormatters.prix. onCreate picks one of two message strings from the vae flag and
 * puts the amount in place of its {{0}} marker. It also sets the title and the OK text, makes OK
 * dismiss the dialog, and records a screen view with SSTracking.
 */
package com.ixdavan.common.dialogs.carte.panier;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSFormatters;

/**
 * Explains the Come In cashback of the cart: the amount this order earns in click and collect, or
 * the amount it would have earned when the order is delivered.
 */
public class SSComeInDialog extends Dialog {

    /**
     * The amount is passed to SSFormatters.prix without any range check, so zero or a negative
     * value is formatted like any other.
     */
    private final double cagnotte;
    /**
     * When true, onCreate uses the en_passant_cette_commande string; when false, it uses the
     * en_clic_collect string.
     */
    private final boolean vae;

    public SSComeInDialog(Context context, double cagnotte, boolean vae) {
        super(context);
        this.cagnotte = cagnotte;
        this.vae = vae;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because the platform refuses a
        // window feature once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_come_in);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView comeInDialogTitleTextView = findViewById(R.id.comeInDialogTitleTextView);
        TextView comeInDialogMessageTextView = findViewById(R.id.comeInDialogMessageTextView);
        Button comeInDialogOkButton = findViewById(R.id.comeInDialogOkButton);

        comeInDialogTitleTextView.setText(getContext().getString(R.string.come_in));

        String montant = SSFormatters.prix(cagnotte);
        if (vae) {
            // replace swaps every literal {{0}}, so a translation can put the amount anywhere or
            // repeat it, and a string without the marker shows no amount.
            comeInDialogMessageTextView.setText(getContext().getString(R.string.en_passant_cette_commande_vous_cagnotterez_n_grace_a_come_in).replace("{{0}}", montant));
        } else {
            comeInDialogMessageTextView.setText(getContext().getString(R.string.en_clic_collect_le_montant_cagnotte_pour_cette_commande_aurait_ete_de_n_grace_a_come_in).replace("{{0}}", montant));
        }

        comeInDialogOkButton.setText(getContext().getString(R.string.ok));
        comeInDialogOkButton.setOnClickListener(v -> dismiss());

        SSTracking.trackScreen(getContext(), "panier", "come in", true);
    }
}
