/*
 * Callback through which a started activity's request code, result code and data are returned.
 */
package com.beltavio.android.backend.utils;

import android.content.Intent;

/**
 * Receives the result of an activity started for a result on its behalf.
 */
public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
