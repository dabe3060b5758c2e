/*
 * Describes one form field: its string id, name, type, validation pattern, required flag and
 * options. The option list has no setter and is filled in place through getOptions.
 */
package com.ixdavan.common.models.zendesk;

import java.util.ArrayList;
import java.util.List;

/**
 * A field of a contact form with its options.
 */
public class ZDChamp {

    private boolean hasOptionsSections = false;
    private String idChamp = "";
    private String nom = "";
    private List<ZDOption> options = new ArrayList<>();
    /**
     * An empty string means no pattern was given; nothing in this class applies it.
     */
    private String regexp = "";
    /**
     * False unless set, so a field is optional by default.
     */
    private boolean required = false;
    private String type = "";

    public boolean isHasOptionsSections() {
        return hasOptionsSections;
    }

    public void setHasOptionsSections(boolean hasOptionsSections) {
        this.hasOptionsSections = hasOptionsSections;
    }

    public String getIdChamp() {
        return idChamp;
    }

    public void setIdChamp(String idChamp) {
        this.idChamp = idChamp;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public List<ZDOption> getOptions() {
        return options;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
