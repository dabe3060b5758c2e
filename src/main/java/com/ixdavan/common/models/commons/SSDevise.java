/*
 * Holds one currency: ISO code, sign, name, id and number of decimals, each filled through
 * setters.
 */
package com.ixdavan.common.models.commons;

/**
 * A currency of the platform.
 */
public class SSDevise {

    private String codeIso = "";
    /**
     * Count of decimals for this currency; 0 until setDecimales is called.
     */
    private int decimales = 0;
    private int idDevise = 0;
    private String nom = "";
    private String signe = "";

    public String getCodeIso() {
        return codeIso;
    }

    public void setCodeIso(String codeIso) {
        this.codeIso = codeIso;
    }

    public int getDecimales() {
        return decimales;
    }

    public void setDecimales(int decimales) {
        this.decimales = decimales;
    }

    public int getIdDevise() {
        return idDevise;
    }

    public void setIdDevise(int idDevise) {
        this.idDevise = idDevise;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getSigne() {
        return signe;
    }

    public void setSigne(String signe) {
        this.signe = signe;
    }

}
