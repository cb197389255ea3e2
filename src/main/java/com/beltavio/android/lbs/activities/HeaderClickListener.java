/*
 * Click handler for the launcher header. It opens the link from the launcher_header_weblink string
 * resource through AppUtils.openUrl and ignores the clicked view.
 */
package com.beltavio.android.lbs.activities;

import android.view.View;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.lbs.R;

class HeaderClickListener implements View.OnClickListener {
  final BELTAVIOLbsAppLauncher launcher;

  HeaderClickListener(BELTAVIOLbsAppLauncher activity) {
    this.launcher = activity;
  }

  @Override
  public void onClick(View view) {
      AppUtils.openUrl(AppUtils.getStringRes(R.string.launcher_header_weblink));
  }
}
