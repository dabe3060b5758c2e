package com.ixdavan.common.models.commons;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web link of the shop (universalLink, a regular expression) and the deep link that opens the
 * same page in the app ($1, $2... stand for the groups of the expression).
 */
public class SSUniversalLink {

    private String deeplink = "";
    private int idUniversalLink = 0;
    private String universalLink = "";

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    public int getIdUniversalLink() {
        return idUniversalLink;
    }

    public void setIdUniversalLink(int idUniversalLink) {
        this.idUniversalLink = idUniversalLink;
    }

    public String getUniversalLink() {
        return universalLink;
    }

    public void setUniversalLink(String universalLink) {
        this.universalLink = universalLink;
    }

    /**
     * The deep link for url when url matches universalLink, else null.
     */
    public String matchAndConvert(String url) {
        if (url == null || universalLink == null || universalLink.length() == 0) {
            return null;
        }
        try {
            Matcher matcher = Pattern.compile(universalLink).matcher(url);
            if (!matcher.find()) {
                return null;
            }
            String converted = deeplink;
            for (int i = matcher.groupCount(); i >= 1; i--) {
                converted = converted.replace("$" + i, matcher.group(i) != null ? matcher.group(i) : "");
            }
            return converted;
        } catch (Exception e) {
            return null;
        }
    }

}
