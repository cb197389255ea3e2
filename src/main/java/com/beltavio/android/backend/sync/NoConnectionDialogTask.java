/*
 * Builds a notice that external resources can't be downloaded without a network, with the startup
 * checkbox and a single OK button. It makes the notice the tracked askDialog in place of any
 * previous dialog.
 */
package com.beltavio.android.backend.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;

/**
 * Shown when no network is available. It is also stored in askDialog, so reconnecting replaces it
 * with the ask dialog.
 */
class NoConnectionDialogTask implements Runnable {

	final HighResImageSyncHandler handler;

	NoConnectionDialogTask(HighResImageSyncHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		final Context context = AppUtils.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppUtils
				.getStringRes(AppStrings.app_expansion));
		builder.setMessage(AppUtils
				.getStringRes(AppStrings.download_of_external_resources_not_possible_network_unavailable));
		
		// The checkbox lets the user set the startup-only preference from this notice too.
		handler.addStartupCheckbox(builder);
		
		// There is only a negative button, so nothing here starts the sync.
		builder.setNegativeButton(
				AppUtils.getStringRes(AppStrings.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		
		final AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissedDialog) {
				// Clears askDialog only if it still refers to this dialog.
				if (dialog == handler.askDialog) {
					handler.askDialog = null;
					Log.d(HighResImageSyncHandler.TAG, "Dialog noConnectionDialog dismissed");
				}
			}
		});
		
		// The previous dialog is dismissed only after this one is shown, and its reference is
		// overwritten last.
		dialog.show();
		
		if (handler.askDialog != null)
			handler.askDialog.dismiss();
		handler.askDialog = dialog;
		Log.d(HighResImageSyncHandler.TAG, "New dialog noConnectionDialog");
	}
}
