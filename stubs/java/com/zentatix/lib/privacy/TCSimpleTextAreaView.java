// Stand-in for the consent SDK (com.zentatix.lib.privacy, private, not served): a block of text of the privacy
// center, followed by the partners link (a ClickableSpan) when given.
package com.zentatix.lib.privacy;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.lib.privacy.models.json.privacy.Customisation;

public class TCSimpleTextAreaView extends LinearLayout {

    public TCSimpleTextAreaView(Context context, String content, String vendorsLinkString,
                                ClickableSpan partnersLink, Customisation customisation) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.DKGRAY);
        addView(contentView);
        addLink(this, vendorsLinkString, partnersLink);
    }

    static void addLink(LinearLayout parent, String linkText, ClickableSpan link) {
        if (linkText == null || linkText.isEmpty() || link == null) {
            return;
        }
        SpannableString text = new SpannableString(linkText);
        text.setSpan(link, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView linkView = new TextView(parent.getContext());
        linkView.setText(text);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
        parent.addView(linkView);
    }
}
