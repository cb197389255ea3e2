/*
 * Opens a URL with whichever app handles ACTION_VIEW for it, started from the current Activity;
 * the callback is never called. The cast fails if the context from AppUtils is not an Activity.
 */
package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.taskapi.DbTask;
import com.beltavio.android.backend.utils.taskapi.TaskCallback;

final class OpenUrlTask implements DbTask {

    final String url;

    OpenUrlTask(String url) {
        this.url = url;
    }

    @Override
    public void execute(TaskCallback callback) {
        Activity activity = (Activity) AppUtils.getContext();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        activity.startActivity(intent);
    }

}
