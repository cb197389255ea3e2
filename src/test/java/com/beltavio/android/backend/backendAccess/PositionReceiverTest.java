/*
 * Starts a PositionReceiver on its own thread and points the backend network client at it. Checks
 * that two manual positions arrive as tab-separated lines that begin with the client id. It also
 * checks that a client aimed at a wrong address reports failure. The receiver's output goes to an
 * in-memory PrintStream that the test polls.
 */
package com.beltavio.android.backend.backendAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.comm.PositionReceiver;
import at.ixdavan.bauinf.i14y.FilterProvider;
import at.ixdavan.bauinf.utils.CommRegistry;
import at.ixdavan.bauinf.utils.GeoPoint;
import at.ixdavan.bauinf.utils.SettingsManager;

import com.beltavio.android.backend.imu.ImuFilter;
import com.beltavio.android.backend.positioning.PositionListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionReceiverTest {

    @Test
    public void positionsReachTheReceiverAndAWrongAddressFails() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Port 0 is passed and getPort() later gives the port actually used. The PrintStream
        // flushes on every line, so printed lines reach the buffer at once.
        PositionReceiver receiver = new PositionReceiver(0, new PrintStream(printed, true, "UTF-8"));
        new Thread(receiver).start();
        // The port is stored in the General settings before either client start is tried.
        SettingsManager.getSettings("General").putString("position_receiver_port", String.valueOf(receiver.getPort()));
        assertFalse(BackendAccess.startNetworkClient("127.0.0.2"));
        assertTrue(BackendAccess.startNetworkClient("127.0.0.1"));

        FilterProvider.setImplementation(new ImuFilter());
        BELTAVIOSensorAccess access = BELTAVIOSensorAccess.getInstance();
        access.startManualPositioning(new GeoPoint(48.2, 16.37), new PositionListener());
        access.setPosition(new GeoPoint(48.2001, 16.37));
        // Polls at most 500 times 10 ms, about 5 s, until two lines have been printed.
        for (int i = 0; i < 500 && printed.toString("UTF-8").split("\n").length < 2; i++) {
            Thread.sleep(10);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        assertEquals(2, lines.length);
        // Each line starts with the client UUID and a tab. Each ends with latitude, longitude and
        // NaN as the last field for points given without height.
        assertTrue(lines[0].startsWith(BackendAccess.getClientUuid() + "\t"));
        assertTrue(lines[0].endsWith("\t48.2\t16.37\tNaN"));
        assertTrue(lines[1].endsWith("\t48.2001\t16.37\tNaN"));
        // Once sent, the positions no longer sit in the comm channel's payload.
        assertTrue(CommRegistry.getCommChannel().getPayload().getEntries().isEmpty());
        // Cleanup runs from sensor access to channel to receiver.
        access.release();
        CommRegistry.getCommChannel().close();
        receiver.close();
    }
}
