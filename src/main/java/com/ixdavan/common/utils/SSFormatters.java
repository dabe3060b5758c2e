package com.ixdavan.common.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.ixdavan.common.models.commons.SSDevise;
import com.ixdavan.common.sqlite.SSSetupDAO;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and prices as the app shows and reads them, in the app's locale and currency.
 */
public class SSFormatters {

    /**
     * The currency that prices are shown in: the platform's default one once refreshDevise has read it.
     */
    private static String signe = "€";
    private static int decimales = 2;

    /**
     * The app's locale (SSLocaleManager sets it as the default one).
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * The country code of the app's locale, e.g. "FR".
     */
    public static String getLocaleCountry() {
        return getLocale().getCountry();
    }

    public static boolean is12HoursFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    /**
     * Reads the platform's default currency saved by the setup; the current one stays when none is saved.
     */
    public static void refreshDevise(Context context) {
        SSDevise devise = SSSetupDAO.defaultDevise(context);
        if (devise != null && devise.getIdDevise() > 0) {
            signe = devise.getSigne();
            decimales = devise.getDecimales();
        }
    }

    /**
     * A price with the currency's decimals and sign, e.g. 12.5 gives "12,50 €" in French.
     */
    public static String prix(double prix) {
        NumberFormat format = NumberFormat.getNumberInstance(getLocale());
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(decimales);
        format.setMaximumFractionDigits(decimales);
        return format.format(prix) + " " + signe;
    }

    /**
     * Reads a date written with the template in the device's time zone; null when it can't be read.
     */
    public static Date date(Context context, String value, SSFormattersTemplate template) {
        return date(context, value, template, false);
    }

    /**
     * Reads a date written with the template, in GMT when gmt is true; null when it can't be read.
     */
    public static Date date(Context context, String value, SSFormattersTemplate template, boolean gmt) {
        if (value == null || value.length() == 0) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(template.dateFormat(context), getLocale());
            if (gmt) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            return format.parse(value);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Writes a date with the template in the device's time zone.
     */
    public static String string(Context context, Date date, SSFormattersTemplate template) {
        return new SimpleDateFormat(template.dateFormat(context), getLocale()).format(date);
    }

    /**
     * Today's day of the week, Monday = 0 ... Sunday = 6.
     */
    public static int dayOfWeek() {
        return dayOfWeek(new Date());
    }

    /**
     * The day of the week of date, Monday = 0 ... Sunday = 6.
     */
    public static int dayOfWeek(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }
}
