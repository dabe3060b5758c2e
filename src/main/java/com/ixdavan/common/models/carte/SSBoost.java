/*
 * Mutable holder for one upsell. It stores which product triggers it, which product it offers, and
 * display settings such as theme, colours, picture, texts and the banner and push flags. Every
 * field has a getter and setter with no checks, and each starts at 0, false or an empty string.
 */
package com.ixdavan.common.models.carte;

/**
 * The upsell ("boost") offered when a trigger product is added: the target product and how to show it.
 */
public class SSBoost {

    private boolean banner = false;
    /**
     * bgAlign and bgColor are kept as raw strings; no format is parsed or checked here.
     */
    private String bgAlign = "";
    private String bgColor = "";
    private int bgPicture = 0;
    private String cta = "";
    private int image = 0;
    private int mapping = 0;
    private String message = "";
    private boolean push = false;
    /**
     * target and trigger are plain ints that stay 0 until set; nothing here links them or stops
     * them from being equal.
     */
    private int target = 0;
    private String theme = "";
    private String titre = "";
    private int trigger = 0;

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    public String getBgAlign() {
        return bgAlign;
    }

    public void setBgAlign(String bgAlign) {
        this.bgAlign = bgAlign;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public int getBgPicture() {
        return bgPicture;
    }

    public void setBgPicture(int bgPicture) {
        this.bgPicture = bgPicture;
    }

    public String getCta() {
        return cta;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public int getMapping() {
        return mapping;
    }

    public void setMapping(int mapping) {
        this.mapping = mapping;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

}
