// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): one block of the privacy center:
// a title, one line per category, and the partners link (a ClickableSpan) when given.
package com.zentatix.lib.privacy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.lib.privacy.models.json.privacy.Customisation;

import java.util.List;

public class TCCategoriesView<T> extends LinearLayout {

    public TCCategoriesView(Context context, List<T> categories, String title, String vendorsLinkString,
                            ClickableSpan partnersLink, Customisation customisation) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.BLACK);
        addView(titleView);
        for (T category : categories) {
            TextView line = new TextView(context);
            line.setText("• " + category);
            line.setTextColor(Color.DKGRAY);
            addView(line);
        }
        TCSimpleTextAreaView.addLink(this, vendorsLinkString, partnersLink);
    }
}
