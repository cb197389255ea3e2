/*
 * DbTask that calls BackendAccess.retryStartup; the callback it receives is never called.
 */
package com.beltavio.android.backend.backendAccess;

import com.beltavio.android.backend.utils.taskapi.DbTask;
import com.beltavio.android.backend.utils.taskapi.TaskCallback;

final class RestartStartupTask implements DbTask {

    @Override
    public void execute(TaskCallback callback) {
        BackendAccess.retryStartup();
    }

}
