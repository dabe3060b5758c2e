// Stand-in for Reword (dev.b3nedikt.reword, not served): the ViewPump interceptor that sets again, from the view's
// context's resources (Restring-wrapped in the app), the texts and hints that a layout gives as string resources.
package dev.b3nedikt.reword;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dev.b3nedikt.viewpump.ViewPump;

public final class RewordInterceptor implements ViewPump.Interceptor {

    public static final RewordInterceptor INSTANCE = new RewordInterceptor();

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private RewordInterceptor() {
    }

    @Override
    public View intercept(View view, Context context, AttributeSet attrs) {
        if (view instanceof TextView && attrs != null) {
            TextView textView = (TextView) view;
            int textId = attrs.getAttributeResourceValue(ANDROID, "text", 0);
            if (textId != 0) {
                textView.setText(view.getContext().getResources().getText(textId));
            }
            int hintId = attrs.getAttributeResourceValue(ANDROID, "hint", 0);
            if (hintId != 0) {
                textView.setHint(view.getContext().getResources().getText(hintId));
            }
        }
        return view;
    }
}
