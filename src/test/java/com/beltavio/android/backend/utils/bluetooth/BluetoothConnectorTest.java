/*
 * Robolectric tests of BluetoothConnector, both as a scanning activity and as a direct connector
 * for a MAC address. Scanning lists every device found, and picking one connects or reports
 * failure through a toast. The tests also cover a sensor that keeps timing out, socket creation
 * failing, an adapter that will not switch on, and the 50-record cap. Nested shadows swap in
 * failing socket, device or adapter behaviour for single tests through @Config. Their static
 * counters are reset by the test and throw past ten calls, so an endless retry fails instead of
 * hanging. scan and pickFirst drive the UI and poll the main looper.
 */
package com.beltavio.android.backend.utils.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppUtils;

import java.io.IOException;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

    /** A sensor that is switched off: the connection fails. */
    @Implements(BluetoothSocket.class)
    public static class UnreachableSocket extends ShadowBluetoothSocket {
        /**
         * Records which thread called connect, so a test can show the connection was not made on
         * the main thread.
         */
        static Thread caller;

        @Implementation
        @Override
        protected void connect() throws IOException {
            caller = Thread.currentThread();
            throw new IOException("Service discovery failed");
        }
    }

    /** A sensor waiting for its PIN: every attempt times out; a test fails past ten attempts. */
    @Implements(BluetoothSocket.class)
    public static class PairingSocket extends ShadowBluetoothSocket {
        /**
         * Static because Robolectric creates the shadow instances. The test resets it to 0 before
         * use and reads it afterwards.
         */
        static int attempts;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Pre-increment: attempts 1 to 10 time out with IOException, and the eleventh throws
            // IllegalStateException instead.
            if (++attempts > 10) {
                throw new IllegalStateException("still connecting after 10 attempts");
            }
            throw new IOException("Connection timed out");
        }
    }

    /** Bluetooth switched off meanwhile: no socket can be made. */
    @Implements(BluetoothDevice.class)
    public static class SwitchedOffDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            throw new IOException("Bluetooth is off");
        }
    }

    /** Bluetooth that is off and may not be switched on; a test fails past ten requests. */
    @Implements(BluetoothAdapter.class)
    public static class BlockedAdapter extends ShadowBluetoothAdapter {
        /**
         * Static count of enable() calls. The test resets it before building the activity.
         */
        static int requests;

        @Implementation
        @Override
        protected boolean isEnabled() {
            // Always reports off, so the connector has to ask to switch Bluetooth on.
            return false;
        }

        @Implementation
        @Override
        protected boolean enable() {
            if (++requests > 10) {
                throw new IllegalStateException("still switching on after 10 requests");
            }
            return false;
        }
    }

    /** Scans while the shadowed adapter finds two devices; returns the list shown. */
    private static ListView scan(BluetoothConnector connector) throws InterruptedException {
        connector.findViewById(BluetoothConnector.SCAN_BUTTON_ID).performClick();
        // After the click the scan runs off the test thread. This waits at most 500 times 10 ms
        // until the adapter reports discovering.
        for (int i = 0; i < 500 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
            Thread.sleep(10);
        }
        // the scan thread marks itself discovering right after starting the discovery
        Thread.sleep(100);
        // Two ACTION_FOUND broadcasts, then DISCOVERY_FINISHED, which is when the list is expected
        // to get its adapter.
        connector.sendBroadcast(found("Foot IMU", "00:11:22:33:44:55"));
        connector.sendBroadcast(found("Headset", "66:77:88:99:AA:BB"));
        connector.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The device list is taken as the second child of the scan button's parent.
        ListView list = (ListView) ((ViewGroup) connector.findViewById(BluetoothConnector.SCAN_BUTTON_ID).getParent())
                .getChildAt(1);
        // Idles the main looper and waits up to about 5 s for the finish broadcast to give the
        // list its adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list;
    }

    private static Intent found(String name, String mac) {
        // Builds a device with the given MAC and sets its name through its shadow.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // BluetoothClass is built from a parcel holding one int, the MISC major class.
        // setDataPosition(0) rewinds so createFromParcel reads that int back and not past it.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.MISC);
        parcel.setDataPosition(0);
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.CREATOR.createFromParcel(parcel));
    }

    private static BluetoothConnector pickFirst() throws InterruptedException {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        BluetoothConnector connector = Robolectric.buildActivity(BluetoothConnector.class).setup().get();
        ListView list = scan(connector);
        // Both devices appear, the headset too, so the list does not filter by name.
        assertEquals(2, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        // Row 1 is the second broadcast device, so rows keep broadcast order. The MAC sits in the
        // second text view of the row's second child group.
        assertEquals("66:77:88:99:AA:BB", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText());
        // Clicks row 0, the Foot IMU device.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // Waits up to about 10 s for a success or failure toast. String.valueOf turns a missing
        // toast into "null", so matches() has a string before any toast is shown.
        for (int i = 0; i < 1000 && !String.valueOf(ShadowToast.getTextOfLatestToast()).matches("(Connected to|Please check) .*"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return connector;
    }

    @Test
    public void scanListsTheDevicesFoundAndPickingOneConnects() throws Exception {
        BluetoothConnector connector = pickFirst();
        // With the default socket shadow the connect succeeds and the socket is kept.
        assertTrue(connector.socket.isConnected());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(MAC 00:11:22:33:44:55)"));
        connector.socket.close();
    }

    @Test
    @Config(shadows = UnreachableSocket.class)
    public void pickingAnUnreachableSensorReportsFailure() throws Exception {
        BluetoothConnector connector = pickFirst();
        // A failed connect leaves no socket behind.
        assertNull(connector.socket);
        assertEquals("Please check if Sensor with MAC address 00:11:22:33:44:55 is switched on and restart positioning.",
                ShadowToast.getTextOfLatestToast());
        // connect() ran off the main looper's thread.
        assertNotSame(Looper.getMainLooper().getThread(), UnreachableSocket.caller);
    }

    @Test
    @Config(shadows = PairingSocket.class)
    public void aSensorThatKeepsAskingForItsPinIsGivenUp() {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        PairingSocket.attempts = 0;
        // With these arguments the constructor gives up with a null socket.
        assertNull(new BluetoothConnector("00:11:22:33:44:55", true).socket);
        // Exactly two connect attempts are made before it gives up.
        assertEquals(2, PairingSocket.attempts);
    }

    @Test
    @Config(shadows = SwitchedOffDevice.class)
    public void noSocketIsAFailedAttempt() {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        assertNull(new BluetoothConnector("00:11:22:33:44:55", false).socket);
        // The failure toast only shows once the main looper has run what was posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please check if Sensor with MAC address 00:11:22:33:44:55 is switched on and restart positioning.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = BlockedAdapter.class)
    public void bluetoothThatMayNotBeSwitchedOnLeavesTheScreenUsable() {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        BlockedAdapter.requests = 0;
        BluetoothConnector connector = Robolectric.buildActivity(BluetoothConnector.class).setup().get();
        // The screen is still built with its scan button.
        assertNotNull(connector.findViewById(BluetoothConnector.SCAN_BUTTON_ID));
        // Exactly one enable request is made, not repeated.
        assertEquals(1, BlockedAdapter.requests);
    }

    @Test
    public void aBusyAreaFillsTheFiftyRecords() {
        AppUtils.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        BluetoothConnector connector = Robolectric.buildActivity(BluetoothConnector.class).setup().get();
        // Sixty devices with distinct MACs. %02X pads to two uppercase hex digits, so i = 59 gives
        // "...:3B".
        for (int i = 0; i < 60; i++) {
            connector.sendBroadcast(found("Sensor " + i, String.format("00:11:22:33:44:%02X", i)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first 50 of the 60 found devices are recorded.
        assertEquals(50, connector.deviceCount);
    }
}
