/*
 * After each downloaded image, refreshes the tracked dialog's message and checks the pending
 * count. When nothing is pending, it stops the sync and replaces the tracked dialog with one
 * saying the sync has finished. askDialog is shared with the other dialog tasks, which follow the
 * same show, dismiss and replace order.
 */
package com.beltavio.android.backend.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.utils.AppUtils;

/**
 * Posted to the UI thread after each downloaded image. It refreshes any open dialog's status text.
 */
class ImageDownloadedTask implements Runnable {

	final HighResImageSyncHandler handler;

	ImageDownloadedTask(HighResImageSyncHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		// Whatever dialog is tracked gets the refresh, whether the question, the no-connection
		// notice or an earlier finished notice.
		if (handler.askDialog != null) {
			handler.updateAskDialogMessage(handler.askDialog);
		}
			
		// A count of zero or below, including -1 when no CadmsDB is available, ends the sync and
		// shows the finished dialog.
		if (handler.getPendingImageCount() <= 0) {
			Log.i(HighResImageSyncHandler.TAG, "Image Sync finished");
			handler.stopSync();
							
			final Context context = AppUtils.getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(AppUtils
					.getStringRes(AppStrings.app_expansion));
			builder.setMessage(
					AppUtils.getStringRes(AppStrings.high_res_image_sync_finished));
			
			builder.setPositiveButton(
					BackgroundService.getActivity().getString(AppStrings.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							// OK only dismisses; the dismiss listener then clears askDialog if it
							// is still this notice.
							dialog.dismiss();
						}
					});
			final AlertDialog dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dismissedDialog) {
					if (dialog == handler.askDialog) {
						handler.askDialog = null;
						Log.d(HighResImageSyncHandler.TAG, "Dialog downloadFinishedDialog dismissed");
					}
				}
			});
			// Shown first; then the old tracked dialog is dismissed and the reference moved, as in
			// the other dialog tasks.
			dialog.show();
			
			// The finished dialog replaces any tracked dialog and becomes askDialog itself, so a
			// later connectivity change can replace it.
			if (handler.askDialog != null)
				handler.askDialog.dismiss();
			handler.askDialog = dialog;
			Log.d(HighResImageSyncHandler.TAG, "New dialog downloadFinishedDialog");
		}
	}
}
