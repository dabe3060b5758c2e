package com.ixdavan.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixdavan.common.utils.SSUtils;

import java.util.Locale;

/**
 * Applies the chosen language and country to the app.
 */
public class SSLocaleManager {

    /**
     * Makes the chosen language and country (SSUtils.getSSAppLanguage / getSSAppCountry) the default
     * locale and the locale of context's resources.
     */
    public static void setLocale(Context context) {
        Locale locale = new Locale(SSUtils.getSSAppLanguage(context), SSUtils.getSSAppCountry(context).toUpperCase(Locale.ROOT));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
