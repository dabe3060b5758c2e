// Stand-in for Restring (dev.b3nedikt.restring, not served): strings put at run time, per locale, override the
// app's string resources. wrapContext gives a context whose resources return the string put under the
// resource's name for the current locale, and the app's own string otherwise.
package dev.b3nedikt.restring;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class Restring {

    private static final Map<Locale, Map<String, String>> strings = new HashMap<>();
    private static final Map<Resources, RestringResources> wrapped = new WeakHashMap<>();
    private static Locale locale = Locale.getDefault();
    private static Context appContext;

    private Restring() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void putStrings(Locale locale, Map<String, String> newStrings) {
        Map<String, String> map = strings.get(locale);
        if (map == null) {
            map = new HashMap<>();
            strings.put(locale, map);
        }
        map.putAll(newStrings);
    }

    public static synchronized void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    /** The string put under this name for the current locale, or null. */
    static synchronized String getString(String name) {
        Map<String, String> map = strings.get(locale);
        return map == null ? null : map.get(name);
    }

    public static Context wrapContext(Context base) {
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resourcesFor(super.getResources());
            }
        };
    }

    private static synchronized Resources resourcesFor(Resources base) {
        if (base instanceof RestringResources) {
            return base;
        }
        RestringResources resources = wrapped.get(base);
        if (resources == null) {
            resources = new RestringResources(base);
            wrapped.put(base, resources);
        } else if (!resources.getConfiguration().equals(base.getConfiguration())) {
            resources.updateConfiguration(base.getConfiguration(), base.getDisplayMetrics());
        }
        return resources;
    }
}
