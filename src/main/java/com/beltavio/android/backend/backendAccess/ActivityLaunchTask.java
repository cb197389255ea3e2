/*
 * Starts an activity of this app's own package by class name with the given action; the callback
 * passed to execute is never called.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.content.Intent;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.taskapi.DbTask;
import com.beltavio.android.backend.utils.taskapi.TaskCallback;

final class ActivityLaunchTask implements DbTask {

    final String className;
    final String action;

    ActivityLaunchTask(String className, String action) {
        this.className = className;
        this.action = action;
    }

    @Override
    public void execute(TaskCallback callback) {
        // The cast fails unless the context held by AppUtils is an Activity.
        Activity activity = (Activity) AppUtils.getContext();
        Intent intent = new Intent();
        intent.setClassName(activity.getPackageName(), className);
        intent.setAction(action);
        activity.startActivity(intent);
    }

}
