/*
 * Holds one side-menu entry: label, id, deep link and target text, all set through setters with ""
 * or 0 defaults.
 */
package com.ixdavan.common.models.commons;

/**
 * An entry of the side menu.
 */
public class SSMenuItem {

    /**
     * deeplink and target are kept as plain text; this class does not parse or check them.
     */
    private String deeplink = "";
    private int idMenuItem = 0;
    private String label = "";
    private String target = "";

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public int getIdMenuItem() {
        return idMenuItem;
    }

    public void setIdMenuItem(int idMenuItem) {
        this.idMenuItem = idMenuItem;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

}
