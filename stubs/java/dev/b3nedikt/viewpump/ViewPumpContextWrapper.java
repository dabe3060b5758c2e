// Stand-in for ViewPump (dev.b3nedikt.viewpump; the served 4.0.7 has no ViewPumpContextWrapper): a context whose
// LayoutInflater passes every view it creates through ViewPump's interceptors.
package dev.b3nedikt.viewpump;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

public class ViewPumpContextWrapper extends ContextWrapper {

    private LayoutInflater inflater;

    private ViewPumpContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new ViewPumpContextWrapper(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new ViewPumpLayoutInflater(LayoutInflater.from(getBaseContext()), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
