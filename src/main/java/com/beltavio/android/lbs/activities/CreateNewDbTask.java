/*
 * Task run when the create-new-database entry is chosen. It casts the AppUtils context to an
 * Activity and starts DatabaseDetailsInput for a result under its REQUEST_CODE, without calling
 * the callback.
 */
package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.content.Intent;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.tasks.DbTask;
import com.beltavio.android.backend.utils.tasks.TaskCallback;

final class CreateNewDbTask implements DbTask {
  @Override
  public void execute(TaskCallback callback) {
    Activity activity = (Activity) AppUtils.getContext();
    activity.startActivityForResult(
            new Intent(activity, DatabaseDetailsInput.class),
            DatabaseDetailsInput.REQUEST_CODE);
  }
}
