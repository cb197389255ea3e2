package com.beltavio.android.backend.backendAccess;

import com.beltavio.android.backend.utils.PermissionResultCallback;

/**
 * Passes permission request results unchanged to BackendAccess.handlePermissionResult.
 */
final class PermissionForwarder2 implements PermissionResultCallback {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BackendAccess.handlePermissionResult(requestCode, permissions, grantResults);
    }

}
