package com.beltavio.android.backend.utils.imageloader;

import android.support.annotation.Nullable;

/**
 * Task run by an ImageRequest, reporting to an optional listener.
 */
public interface DbTask {
    /**
     * The listener may be null; ImageRequest passes null from load and invokeCallback.
     */
    void deliver(@Nullable TaskCallback listener);
}
