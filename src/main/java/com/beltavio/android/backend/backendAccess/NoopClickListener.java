/*
 * Ignores clicks, so a button using it only gets the dialog's own default handling.
 */
package com.beltavio.android.backend.backendAccess;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
