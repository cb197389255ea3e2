package com.beltavio.android.backend.utils.bluetooth;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectorTest {

    /** A sensor that is switched off: the connection fails. */
    @Implements(BluetoothSocket.class)
    public static class UnreachableSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("Service discovery failed");
        }
    }

    /** Scans while the shadowed adapter finds two devices; returns the list shown. */
    private static ListView scan(BluetoothConnector connector) throws InterruptedException {
        connector.findViewById(BluetoothConnector.SCAN_BUTTON_ID).performClick();
        for (int i = 0; i < 500 && !BluetoothAdapter.getDefaultAdapter().isDiscovering(); i++) {
            Thread.sleep(10);
        }
        // the scan thread marks itself discovering right after starting the discovery
        Thread.sleep(100);
        connector.sendBroadcast(found("Foot IMU", "00:11:22:33:44:55"));
        connector.sendBroadcast(found("Headset", "66:77:88:99:AA:BB"));
        connector.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ListView list = (ListView) ((ViewGroup) connector.findViewById(BluetoothConnector.SCAN_BUTTON_ID).getParent())
                .getChildAt(1);
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return list;
    }

    private static Intent found(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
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
        assertEquals(2, list.getAdapter().getCount());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("66:77:88:99:AA:BB", ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getText());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        return connector;
    }

    @Test
    public void scanListsTheDevicesFoundAndPickingOneConnects() throws Exception {
        BluetoothConnector connector = pickFirst();
        assertTrue(connector.socket.isConnected());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("(MAC 00:11:22:33:44:55)"));
        connector.socket.close();
    }

    @Test
    @Config(shadows = UnreachableSocket.class)
    public void pickingAnUnreachableSensorReportsFailure() throws Exception {
        BluetoothConnector connector = pickFirst();
        assertNull(connector.socket);
        assertEquals("Please check if Sensor with MAC address 00:11:22:33:44:55 is switched on and restart positioning.",
                ShadowToast.getTextOfLatestToast());
    }
}
