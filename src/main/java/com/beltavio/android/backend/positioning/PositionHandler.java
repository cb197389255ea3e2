package com.beltavio.android.backend.positioning;

import com.beltavio.android.backend.session.SensorSession;

/** The positioning run an activity started (BasePositioningActivity.positionListener). */
public interface PositionHandler extends SensorSession {
}
