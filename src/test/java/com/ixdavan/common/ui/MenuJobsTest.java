package com.ixdavan.common.ui;

import android.view.View;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.webservices.SSWebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    private static View row(AppDriver app, String nom) {
        View v = app.viewWithText(nom);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void explore() throws Exception {
        AppDriver app = AppDriver.startAsReturningGuest();
        app.click("Commander sans compte");
        app.click("Makis");
        View r = row(app, "Maki saumon");
        TextView prix = r.findViewById(R.id.produitPrixTextView);
        System.out.println("S3 prix=[" + prix.getText() + "] vis=" + prix.getVisibility() + " h=" + prix.getHeight() + " rowh=" + r.getHeight());
        android.view.ViewGroup ll = (android.view.ViewGroup) prix.getParent();
        System.out.println("S3 ll h=" + ll.getHeight() + " top=" + ll.getTop());
        for (int i = 0; i < ll.getChildCount(); i++) { TextView t = (TextView) ll.getChildAt(i); System.out.println("S3 c" + i + " h=" + t.getHeight() + " lh=" + t.getLineHeight() + " lines=" + t.getLineCount() + " w=" + t.getWidth() + " [" + t.getText() + "]"); }
        r.findViewById(R.id.produitAjouterTextView).performClick();
        app.settle();
        System.out.println("S4 " + app.topFragmentName() + " " + app.texts());
        System.out.println("S4 cart " + SSWebServices.cart(app.activity));
        app.click("Maki saumon");
        System.out.println("S5 " + app.topFragmentName() + " " + app.texts());
        app.screenshot("target/m5.png");
    }
}
