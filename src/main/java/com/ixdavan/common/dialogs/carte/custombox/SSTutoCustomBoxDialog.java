package com.ixdavan.common.dialogs.carte.custombox;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.ixdavan.common.R;

/**
 * Tutorial shown the first time a custom box opens: how to fill the box part by part. Its button
 * closes it.
 */
public class SSTutoCustomBoxDialog extends Dialog {

    public SSTutoCustomBoxDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tuto_custom_box);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button tutoCustomBoxOkButton = findViewById(R.id.tutoCustomBoxOkButton);
        tutoCustomBoxOkButton.setOnClickListener(v -> dismiss());
    }
}
