/*
 * Forwards each position of a run to the current communication channel and ignores the start
 * position.
 */
package com.beltavio.android.backend.positioning;

import at.ixdavan.bauinf.comm.CommChannel;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;

/**
 * The app's positioning run: each position goes to the position receiver, when the app is
 * connected to one (BackendAccess.startNetworkClient).
 */
public class PositionListener implements PositionHandler {

    @Override
    public void onPosition(GeoPoint position, GeoPoint startPosition) {
        // Looked up per position, so a channel opened mid-run is used at once; without one the
        // position is dropped.
        CommChannel channel = CommRegistry.getCommChannel();
        if (channel != null) {
            channel.send(position);
        }
    }

    /** Nothing to end here: the channel stays open for the next run. */
    @Override
    public void stop() {
    }
}
