package com.beltavio.android.backend.utils;

/**
 * Listener kept by a ViewState.
 */
public interface ViewStateListener {
}
