/*
 * Holds the title of one tab and whether it is selected; a new tab starts unselected with an empty
 * title.
 */
package com.ixdavan.common.models.commons;

/**
 * A tab of a paged web view.
 */
public class SSWebViewIndex {

    private boolean selected = false;
    private String title = "";

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
