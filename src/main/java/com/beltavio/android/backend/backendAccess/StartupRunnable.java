package com.beltavio.android.backend.backendAccess;

/**
 * Wraps BackendAccess.start so it can be posted or run on a thread.
 */
final class StartupRunnable implements Runnable {

    @Override
    public void run() {
        BackendAccess.start();
    }

}
