/*
 * Receives the outcome of a runtime permission request, keyed by request code.
 */
package com.beltavio.android.backend.utils;

public interface PermissionResultCallback {

    void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults);
}
