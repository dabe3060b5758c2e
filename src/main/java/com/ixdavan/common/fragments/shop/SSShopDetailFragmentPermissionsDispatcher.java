/*
 * Gates SSShopDetailFragment.phoneAction behind CALL_PHONE. When the permission is held,
 * phoneAction runs at once; otherwise it is requested under code 3, and the fragment must pass the
 * result to onRequestPermissionsResult.
 */
package com.ixdavan.common.fragments.shop;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import permissions.dispatcher.PermissionUtils;

final class SSShopDetailFragmentPermissionsDispatcher {

  private static final int REQUEST_PHONEACTION = 3;

  private static final String[] PERMISSION_PHONEACTION = new String[]{
      android.Manifest.permission.CALL_PHONE
  };

  private SSShopDetailFragmentPermissionsDispatcher() {
  }

  static void phoneActionWithPermissionCheck(@NonNull SSShopDetailFragment target) {
    FragmentActivity activity = target.getActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_PHONEACTION)) {
      target.phoneAction();
    } else {
      target.requestPermissions(PERMISSION_PHONEACTION, REQUEST_PHONEACTION);
    }
  }

  static void onRequestPermissionsResult(@NonNull SSShopDetailFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PHONEACTION:
        // phoneAction runs only when every returned result is granted; a denial does nothing.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.phoneAction();
        }
        break;
      default:
        break;
    }
  }
}
