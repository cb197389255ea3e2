package com.beltavio.android.backend.backendAccess;

/** A PositionListener that registers itself with the sensor access (RegisterPositionObserverTask). */
public interface PositionObserver extends PositionListener {
}
