package com.ixdavan.common.models.commons;

import com.ixdavan.common.utils.SSJSONUtils;

import org.json.JSONObject;

/**
 * The Come In loyalty status of a customer: ichi, ni and san are the first, second and third levels.
 */
public enum SSComeInStatus {
    none,
    ichi,
    ni,
    san;

    /**
     * The status in the customer's "comein_status" ("ichi", "ni", "san" or its level 1 to 3); none otherwise.
     */
    public static SSComeInStatus getSSComeInStatus(JSONObject customer) {
        if (customer == null) {
            return none;
        }
        String status = SSJSONUtils.getStringValue(customer, "comein_status");
        for (SSComeInStatus comeInStatus : values()) {
            if (comeInStatus.name().contentEquals(status) || String.valueOf(comeInStatus.ordinal()).contentEquals(status)) {
                return comeInStatus;
            }
        }
        return none;
    }
}
