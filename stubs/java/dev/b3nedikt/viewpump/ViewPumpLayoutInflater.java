// Stand-in for ViewPump (dev.b3nedikt.viewpump, not served in this API): the inflater behind ViewPumpContextWrapper.
// Views made by a factory set on it (e.g. AppCompat's), by its own class-name lookup, or for full class names,
// go through ViewPump.intercept.
package dev.b3nedikt.viewpump;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

class ViewPumpLayoutInflater extends LayoutInflater {

    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    ViewPumpLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new ViewPumpLayoutInflater(this, newContext);
    }

    @Override
    public void setFactory(Factory factory) {
        setFactory2(factory instanceof Factory2 ? (Factory2) factory : new Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return factory.onCreateView(name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return factory.onCreateView(name, context, attrs);
            }
        });
    }

    @Override
    public void setFactory2(Factory2 factory) {
        if (factory instanceof PumpFactory) {
            super.setFactory2(factory);
        } else {
            super.setFactory2(new PumpFactory(factory));
        }
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }

    @Override
    public View onCreateView(Context viewContext, View parent, String name, AttributeSet attrs)
            throws ClassNotFoundException {
        return ViewPump.intercept(super.onCreateView(viewContext, parent, name, attrs), viewContext, attrs);
    }

    /** Runs the given factory first; full class names it leaves are created here so they are intercepted too. */
    private class PumpFactory implements Factory2 {

        private final Factory2 delegate;

        PumpFactory(Factory2 delegate) {
            this.delegate = delegate;
        }

        @Override
        public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
            View view = delegate.onCreateView(parent, name, context, attrs);
            if (view == null && name.indexOf('.') > 0) {
                try {
                    view = createView(context, name, null, attrs);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
            return ViewPump.intercept(view, context, attrs);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            return onCreateView(null, name, context, attrs);
        }
    }
}
