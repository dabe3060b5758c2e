package com.ixdavan.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version check (forced update) compares dotted versions part by part, as numbers.
 */
public class SSUtilsTest {

    @Test
    public void versionCompareReadsEachPartAsANumber() {
        assertTrue(SSUtils.versionCompare("4.2.0.420", "4.10") < 0);
        assertTrue(SSUtils.versionCompare("5.1.0.51", "5.1") > 0);
        assertEquals(0, SSUtils.versionCompare("3.0", "3.0.0"));
        assertTrue(SSUtils.versionCompare("2.9", "3.0") < 0);
    }
}
