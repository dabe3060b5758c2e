/*
 * Enumerates date and time format templates, each holding a rawValue that is either a literal date
 * pattern or the name of an Android string resource. The static block fills rawValue for every
 * constant once the constants exist. localized() tells which of the two kinds a constant holds,
 * and dateFormat(Context) resolves it, looking up a resource by name only for the localized ones.
 * Callers get back a pattern string to hand to a date formatter.
 */
package com.ixdavan.common.utils;

import android.content.Context;

public enum SSFormattersTemplate {
    HHmm,
    HH_mm,
    HHhmm,
    hhmma,
    HHmmss,
    yyyyMMdd,
    ddMM,
    ddMMyyyy,
    ddMMyyyySlashes,
    yyyyMMddHHmmss ,
    ddMMHHmm,
    ddMMhhmma,
    dMMMMyyyy,
    duddMMyyyy,
    EddMMM,
    EEEEdMMMMaHHmm,
    EEEEdMMMMahhmma,
    DisponibleledMMMM,
    DisponibleledMMMMaHHmm,
    DisponibleledMMMMahhmma,
    LivraisonledMMMM,
    LivraisonledMMMMaHHmm,
    LivraisonledMMMMahhmma,
    LedMMMM,
    LedMMMMyyyy,
    LedMMMMyyyyjusquaHHmm,
    LedMMMMyyyyapartirdeHHmm,
    LedMMMMyyyydexay,
    PublieledMMMMyyyy,
    aHHhmm,
    ahhmma,
    CemidiaHHhmm,
    CemidiaHHmma,
    CesoiraHHhmm,
    Cesoirahhmma,
    LedMMMMaHHhmm,
    LedMMMMahhmma;
    /**
     * Set only in the static block below; a new constant left out there keeps null, and dateFormat
     * then returns null for it.
     */
    private String rawValue ;

    static {
        // Quoted text is literal in these patterns, so HH'h'mm renders 9:05 pm as 21h05, and
        // hh':'mm' 'a renders it as 09:05 followed by the locale's pm marker.
        HHmm.rawValue = "HHmm";
        HH_mm.rawValue = "HH:mm";
        HHhmm.rawValue = "HH'h'mm";
        hhmma.rawValue = "hh':'mm' 'a";
        HHmmss.rawValue = "HH':'mm':'ss";
        yyyyMMdd.rawValue = "yyyy'-'MM'-'dd";
        ddMM.rawValue = "dd'/'MM";
        ddMMyyyy.rawValue = "dd'-'MM'-'yyyy";
        ddMMyyyySlashes.rawValue = "dd'/'MM'/'yyyy";
        yyyyMMddHHmmss.rawValue = "yyyy'-'MM'-'dd' 'HH':'mm':'ss";
        ddMMHHmm.rawValue = "dd'/'MM' 'HH':'mm";
        ddMMhhmma.rawValue = "dd'/'MM' 'hh':'mm' 'a";
        dMMMMyyyy.rawValue = "d MMMM yyyy";
        // This value and every value from EEEEdMMMMaHHmm onward are string resource names, not
        // patterns; EddMMM between them is a pattern. A resource name that localized() does not
        // list would be returned unchanged and used as a pattern.
        duddMMyyyy.rawValue = "du_date_formatter";
        EddMMM.rawValue = "E dd MMM";
        EEEEdMMMMaHHmm.rawValue = "jour_heure_formatter";
        EEEEdMMMMahhmma.rawValue = "jour_heure_ae_formatter";
        DisponibleledMMMM.rawValue = "disponible_le_d_mmmm_formatter";
        DisponibleledMMMMaHHmm.rawValue = "disponible_le_d_mmmm_a_hhhmm_formatter";
        DisponibleledMMMMahhmma.rawValue = "disponible_le_d_mmmm_a_hhmma_formatter";
        LivraisonledMMMM.rawValue = "livraison_le_d_mmmm_formatter";
        LivraisonledMMMMaHHmm.rawValue = "livraison_le_d_mmmm_a_hhhmm_formatter";
        LivraisonledMMMMahhmma.rawValue = "livraison_le_d_mmmm_a_hhmma_formatter";
        LedMMMM.rawValue = "le_d_mmmm_formatter";
        LedMMMMyyyy.rawValue = "le_d_mmmm_yyyy_formatter";
        LedMMMMyyyyjusquaHHmm.rawValue = "le_d_mmmm_yyyy_jusqu_a_hhmm_formatter";
        LedMMMMyyyyapartirdeHHmm.rawValue = "le_d_mmmm_yyyy_a_partir_de_hhmm_formatter";
        LedMMMMyyyydexay.rawValue = "le_d_mmmm_yyyy_de_x_a_y_formatter";
        PublieledMMMMyyyy.rawValue = "publie_le_formatter";
        aHHhmm.rawValue = "a_HHhmm_formatter";
        ahhmma.rawValue = "a_hhmma_formatter";
        CemidiaHHhmm.rawValue = "ce_midi_a_hhhmm_formatter";
        CemidiaHHmma.rawValue = "ce_midi_a_hhmma_formatter";
        CesoiraHHhmm.rawValue = "ce_soir_a_hhhmm_formatter";
        Cesoirahhmma.rawValue = "ce_soir_a_hhmma_formatter";
        LedMMMMaHHhmm.rawValue = "le_d_mmmm_a_hhhmm_formatter";
        LedMMMMahhmma.rawValue = "le_d_mmmm_a_hhmma_formatter";
    }

    /**
     * True for the constants whose rawValue is a resource name: duddMMyyyy and every constant from
     * EEEEdMMMMaHHmm to the end. EddMMM and all earlier constants give false. The result is a
     * boxed Boolean that dateFormat unboxes.
     */
    public Boolean localized() {
        return this == SSFormattersTemplate.duddMMyyyy ||
                this == SSFormattersTemplate.EEEEdMMMMaHHmm ||
                this == SSFormattersTemplate.EEEEdMMMMahhmma ||
                this == SSFormattersTemplate.DisponibleledMMMM ||
                this == SSFormattersTemplate.DisponibleledMMMMaHHmm ||
                this == SSFormattersTemplate.DisponibleledMMMMahhmma ||
                this == SSFormattersTemplate.LivraisonledMMMM ||
                this == SSFormattersTemplate.LivraisonledMMMMaHHmm ||
                this == SSFormattersTemplate.LivraisonledMMMMahhmma ||
                this == SSFormattersTemplate.LedMMMM ||
                this == SSFormattersTemplate.LedMMMMyyyy ||
                this == SSFormattersTemplate.LedMMMMyyyyjusquaHHmm ||
                this == SSFormattersTemplate.LedMMMMyyyyapartirdeHHmm ||
                this == SSFormattersTemplate.LedMMMMyyyydexay ||
                this == SSFormattersTemplate.PublieledMMMMyyyy ||
                this == SSFormattersTemplate.aHHhmm ||
                this == SSFormattersTemplate.ahhmma ||
                this == SSFormattersTemplate.CemidiaHHhmm ||
                this == SSFormattersTemplate.CemidiaHHmma ||
                this == SSFormattersTemplate.CesoiraHHhmm ||
                this == SSFormattersTemplate.Cesoirahhmma ||
                this == SSFormattersTemplate.LedMMMMaHHhmm ||
                this == SSFormattersTemplate.LedMMMMahhmma;
    }

    public String dateFormat(Context context) {
        if (localized()) {
            // getIdentifier searches the app's string resources by name and returns 0 when none
            // matches; getString(0) then throws Resources.NotFoundException to the caller.
            int id = context.getResources().getIdentifier(this.rawValue, "string", context.getPackageName());
            return context.getResources().getString(id);
        }
        // Non-localized constants return their pattern unchanged, so HH_mm gives HH:mm.
        return  this.rawValue;
    }
}
