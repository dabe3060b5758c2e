/*
 * Checks the app's formatters under a fixed French locale and Paris time zone, which setUp
 * installs and tearDown restores. Prices go through prix, and a parsed date is then written with
 * templates and turned into a weekday index.
 */
package com.ixdavan.common.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Prices in the app's locale and currency; dates read from the backend (in GMT) and written with
 * the templates, literal and localized.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SSFormattersTest {

    /**
     * The JVM defaults from before setUp, put back after each test so later tests do not run in
     * France's locale and zone.
     */
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        Locale.setDefault(Locale.FRANCE);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void priceHasTheCurrencyDecimalsAndSign() {
        assertEquals("12,50 €", SSFormatters.prix(12.5));
        assertEquals("0,00 €", SSFormatters.prix(0));
    }

    @Test
    public void datesAreReadInGmtAndWrittenInTheDeviceTimeZone() {
        Application context = RuntimeEnvironment.getApplication();
        Date date = SSFormatters.date(context, "2024-03-15 13:05:00", SSFormattersTemplate.yyyyMMddHHmmss, true);
        // 2024-03-15 13:05 GMT is 1710460800 s (midnight) plus 47100 s, times 1000; Paris is GMT+1
        // until late March, so it prints 14h05.
        assertEquals(1710507900000L, date.getTime());
        assertEquals("14h05", SSFormatters.string(context, date, SSFormattersTemplate.HHhmm));
        assertEquals("le 15 mars à 14h05", SSFormatters.string(context, date, SSFormattersTemplate.LedMMMMaHHhmm));
        // Friday, with Monday = 0
        assertEquals(4, SSFormatters.dayOfWeek(date));
        // Text that does not match the template gives null, not an exception.
        assertEquals(null, SSFormatters.date(context, "15/03/2024", SSFormattersTemplate.yyyyMMddHHmmss));
    }
}
