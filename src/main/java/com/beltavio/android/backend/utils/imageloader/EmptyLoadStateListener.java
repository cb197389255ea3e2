package com.beltavio.android.backend.utils.imageloader;

/**
 * null implementation in case you don't want to be notified
 */
public class EmptyLoadStateListener implements TaskCallback {
    @Override
    public void onStart() {
        ;
    }

    @Override
    public void onFinish() {
        ;
    }
}
