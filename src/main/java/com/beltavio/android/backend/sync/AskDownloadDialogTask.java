/*
 * Builds the download question, tracks it as the handler's askDialog and dismisses whichever
 * dialog was tracked before. The handler supplies the startup checkbox, the message text and the
 * sync thread; the dismiss listener clears askDialog only for this dialog.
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
 * Runs on the UI thread and shows the dialog asking whether to download pending images. "Yes"
 * starts the sync thread.
 */
class AskDownloadDialogTask implements Runnable {

	final HighResImageSyncHandler handler;

	AskDownloadDialogTask(HighResImageSyncHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		final Context context = AppUtils.getContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(AppUtils.getStringRes(AppStrings.app_expansion));
		
		// Same checkbox as the no-connection dialog, so the startup choice can be made from
		// either.
		handler.addStartupCheckbox(builder);

		builder.setPositiveButton(
				AppUtils.getStringRes(AppStrings.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						handler.startSyncThread();
						// Dismissing after starting the sync also fires the dismiss listener,
						// which clears askDialog while it is still this dialog.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(
				BackgroundService.getActivity().getString(AppStrings.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		
		final AlertDialog dialog = builder.create();
		// The identity check stops an older dialog's dismissal from clearing the reference to a
		// newer dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dismissedDialog) {
				if (dialog == handler.askDialog) {
					handler.askDialog = null;
					Log.d(HighResImageSyncHandler.TAG, "Dialog askDownloadDialog dismissed");
				}
			}
		});
		// The message is filled in before showing; later ImageDownloadedTask runs refresh it
		// through askDialog.
		handler.updateAskDialogMessage(dialog);
		dialog.show();
		
		// Any previous dialog is replaced, so at most one dialog is tracked in askDialog.
		if (handler.askDialog != null)
			handler.askDialog.dismiss();
		// Assigned only after the old reference was read and dismissed.
		handler.askDialog = dialog;
		Log.d(HighResImageSyncHandler.TAG, "New dialog askDownloadDialog");
	}
}
