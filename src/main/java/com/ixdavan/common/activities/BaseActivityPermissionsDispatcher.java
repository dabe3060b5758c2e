/*
 * Runs BaseActivity.initLocation once fine-location permission is held, asking the system first
 * when it is missing and finishing the call from the permission result.
 */
package com.ixdavan.common.activities;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BaseActivityPermissionsDispatcher {
    private static final int REQUEST_INITLOCATION = 0;

    private static final String[] PERMISSION_INITLOCATION = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private BaseActivityPermissionsDispatcher() {
    }

    static void initLocationWithPermissionCheck(BaseActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_INITLOCATION))
            target.initLocation();
        else
            ActivityCompat.requestPermissions(target, PERMISSION_INITLOCATION, REQUEST_INITLOCATION);
    }

    /**
     * Results for any request code other than 0 are ignored, and a denial leaves initLocation
     * uncalled with nothing further done.
     */
    static void onRequestPermissionsResult(BaseActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_INITLOCATION:
                if (PermissionUtils.verifyPermissions(grantResults))
                    target.initLocation();
                break;
            default:
                break;
        }
    }
}
