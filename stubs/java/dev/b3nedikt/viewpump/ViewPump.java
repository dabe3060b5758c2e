// Stand-in for ViewPump (dev.b3nedikt.viewpump; the served 4.0.7 has another API): interceptors that each view
// inflated through a ViewPumpContextWrapper passes through once it is created.
package dev.b3nedikt.viewpump;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ViewPump {

    /** Sees each inflated view with the attributes it was inflated from, and returns the view to use. */
    public interface Interceptor {
        View intercept(View view, Context context, AttributeSet attrs);
    }

    private static ViewPump instance;

    private final List<Interceptor> interceptors;

    private ViewPump(List<Interceptor> interceptors) {
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(interceptors));
    }

    public static void init(ViewPump viewPump) {
        instance = viewPump;
    }

    public static Builder builder() {
        return new Builder();
    }

    static View intercept(View view, Context context, AttributeSet attrs) {
        if (instance == null || view == null) {
            return view;
        }
        for (Interceptor interceptor : instance.interceptors) {
            view = interceptor.intercept(view, context, attrs);
        }
        return view;
    }

    public static final class Builder {

        private final List<Interceptor> interceptors = new ArrayList<>();

        private Builder() {
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public ViewPump build() {
            return new ViewPump(interceptors);
        }
    }
}
