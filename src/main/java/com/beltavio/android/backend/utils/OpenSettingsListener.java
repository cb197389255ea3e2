package com.beltavio.android.backend.utils;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Positive button of the permission-denied dialog: opens this app's system details settings, which
 * report back under APP_SETTINGS_REQUEST_CODE.
 */
final class OpenSettingsListener implements DialogInterface.OnClickListener {


    final Activity activity;

    OpenSettingsListener(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.openAppSettings(activity);
    }
}
