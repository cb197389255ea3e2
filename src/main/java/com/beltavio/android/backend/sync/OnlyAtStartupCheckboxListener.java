/*
 * Persists the startup-only checkbox of the sync dialogs as soon as it changes.
 */
package com.beltavio.android.backend.sync;

import android.widget.CompoundButton;

import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.Preferences.Keys;

/**
 * Writes the checkbox state to preferences on every toggle. Nothing else about the handler is
 * changed.
 */
class OnlyAtStartupCheckboxListener implements
		CompoundButton.OnCheckedChangeListener {

	final HighResImageSyncHandler handler;

	final Preferences preferences;

	OnlyAtStartupCheckboxListener(HighResImageSyncHandler handler,
			Preferences preferences) {
		this.handler = handler;
		this.preferences = preferences;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The choice is saved even if the dialog is dismissed without pressing a button; the last
		// toggle wins.
		preferences.putBoolean(
				Keys.ASK_FOR_HIGH_RES_IMAGE_SYNC_ONLY_AT_STARTUP, isChecked);
	}
}
