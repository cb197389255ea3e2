package com.beltavio.android.backend.utils.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.beltavio.android.backend.AppStrings;
import com.beltavio.android.backend.utils.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * An Activity that scans for and lists devices. Its constructor can also connect straight to a
 * known MAC address.
 */
@SuppressWarnings("deprecation")
public class BluetoothConnector extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int SCAN_BUTTON_ID = 2;                            //Button ID
    public static final int DEVICE_ID_BASE = 101;
    private static final int MAX_DEVICES = 50;        //Max shown devices

    public static BluetoothAdapter defaultAdapter;        //Default BT Adapter

    /**
     * The standard Serial Port Profile service UUID, used only by the insecure socket path.
     */
    private static final java.util.UUID SPP_UUID =    //UUID for SPP service
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");    //SPP Profile UUID

    private final int msgStart = 1;

    private final int msgStop = 2;


    private TabHost tabHost;
    private ListView resultListView;

    public BluetoothSocket socket;

    private TextView infoText;
    private TextView statusText;
    private TextView messageText;
    private ProgressDialog progressDialog;


    ArrayAdapter<String> deviceAdapter;
    ListView deviceListView;

    BtDeviceRecord[] devices;            //Array of device records
    int deviceCount;                //Number of devices shown
    String defaultName = "mobile IPS Bluetooth Connector Module";

    volatile boolean discovering = false;
    int scanResult = -1;            //Scan result: -1=bluetooth error, 0=no devices, >0=num devices


    final Handler handler = new Handler();

    private Thread readThread;

    /** The activity: onCreate shows a scan button over the list of devices found. */
    public BluetoothConnector() {
    }

    /**
     * Connects during construction with 3 retries, so up to 4 attempts. The result of
     * connectToSensor is not kept.
     */
    public BluetoothConnector(String levaDeviceMac, boolean isAddressSecuredRfcomSocket) {
        initBluetooth();

        connectToSensor(levaDeviceMac, 3, isAddressSecuredRfcomSocket);
    }

    /***
     * Initializes bluetooth by getting the default adapter and enabling it
     */
    private void initBluetooth() {
        // The adapter must already be set in AppUtils. Otherwise a RuntimeException is thrown.
        defaultAdapter = AppUtils.getBluetoothAdapter();
        if (defaultAdapter == null) {
            throw new RuntimeException("Default BT Adapter has to be gathered with "
                    + "BluetoothAdapter.getDefaultAdapter()" + "outside in an activity context and set here.");
        }

        if (defaultAdapter == null) {
            Toast.makeText(BluetoothConnector.this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Calls enable() once a second until the adapter reports enabled, or until enable() says
        // it cannot switch Bluetooth on. Interruptions are ignored.
        while (!defaultAdapter.isEnabled() && defaultAdapter.enable()) {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
        }
    }


    /**
     * Connects to the sensor with the given MAC address.
     *
     * @param levaDeviceMac MAC Address of the sensor as String
     * @param connectRetries amount of retries to connect to the sensor when
     *            connection request fails
     * @return 0 if connection established, all other: connection failed
     */
    public int connectToSensor(String levaDeviceMac, int connectRetries, boolean isAddressSecuredRfcomSocket) {
        boolean connectedToDevice = false;
        int connectRetry = connectRetries + 1;

        do {
            AppUtils.showShortToast("Connecting to BT Sensor " + levaDeviceMac + "...");
            if (!BluetoothAdapter.checkBluetoothAddress(levaDeviceMac)) { // check MAC address formatting
                throw new RuntimeException("Invalid Mac Adress: " + levaDeviceMac);
            }

            BluetoothDevice device =
                    BluetoothConnector.this.defaultAdapter.getRemoteDevice(levaDeviceMac);
            try {

                // Calls createRfcommSocket(int) by reflection on fixed channel 1, so no service
                // lookup by UUID happens. Reflection failures are printed and leave no socket,
                // which counts as a failed attempt below.
                if (isAddressSecuredRfcomSocket) {
                    Class<?> BTClass = device.getClass();
                    Method createRfcommMethod =
                            BTClass.getMethod("createRfcommSocket", new Class[] { int.class });

                    // Create secure connection to paired device over the
                    // provided Rfcomm channel
                    socket =
                            (BluetoothSocket) createRfcommMethod.invoke(device,
                                    Integer.valueOf(1));

                } else {

                    // Looks up the service by SPP_UUID and opens an unauthenticated RFCOMM socket.
                    try {
                        socket =
                                device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            try {
                if (socket == null) {
                    throw new IOException("No socket to " + levaDeviceMac);
                }
                socket.connect();
                connectedToDevice = true;

                AppUtils.showShortToast("Connected to " + device.getName() + " (MAC " + levaDeviceMac
                        + ")");

            } catch (IOException e2) {
                Log.e("BTConnector", "Error on connection", e2);

                String errMessage = e2.getMessage();
                try {

                    // Failures are classified by substrings of the lowercased exception message.
                    if (errMessage.toLowerCase().contains("discovery")) {
                        AppUtils.showShortToast("Not Connected: " + device.getName() + " (MAC "
                                + levaDeviceMac + ") not found!");

                    } else if (errMessage.toLowerCase().contains("busy")) {
                        AppUtils.showShortToast("Already Connected to " + device.getName()
                                + " (MAC " + levaDeviceMac + ")");
                        // A "busy" error counts as success and returns 0 immediately, without the
                        // close and pause below.
                        return 0;

                    } else
                        if ((errMessage.toLowerCase().contains("exchange"))
                                || (errMessage.toLowerCase().contains("timed out"))) {
                        // Lowering connectRetry to 2 means at most one more attempt follows. With 5
                        // retries, a pairing failure on the first try gives 2 attempts in total.
                        AppUtils.showShortToast("Waiting for Pairing. Enter PIN");
                        // allow at most one more attempt after this one
                        connectRetry = Math.min(connectRetry, 2);
                    }

                    // Each attempt gets a fresh socket, with a 500 ms pause before the next one.
                    if (socket != null)
                        socket.close();
                    socket = null;
                    try {
                        // wait for 500 ms
                        Thread.sleep(500);
                    } catch (InterruptedException e3) {
                        e3.printStackTrace();
                    }

                } catch (IOException e2a) {
                    e2a.printStackTrace();
                }

            }
            if (connectedToDevice) {
                break;
            }

            connectRetry--;

        } while (connectRetry > 0);

        if (!connectedToDevice) {
            AppUtils.showShortToast("Attemped to reconnect for " + (connectRetries + 1) + " "
                    + ((connectRetries + 1) > 1 ? "times" : "time") + "...");
            AppUtils.showShortToast("Please check if Sensor with MAC address " + levaDeviceMac
                    + " is switched on and restart positioning.");
            return -2;
        }

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds MAX_DEVICES records, filled in order by discoveryReceiver. deviceCount is the
        // number of valid entries.
        devices = new BtDeviceRecord[MAX_DEVICES];

        initBluetooth();

        //Register as receiver for discovery intents
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered per action. onReceive tells them apart by the action string.
        registerReceiver(discoveryReceiver, foundFilter);
        IntentFilter finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, finishedFilter);

        IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectRequestedFilter = new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(discoveryReceiver, connectedFilter);
        registerReceiver(discoveryReceiver, disconnectRequestedFilter);
        registerReceiver(discoveryReceiver, disconnectedFilter);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button scanButton = new Button(this);
        scanButton.setId(SCAN_BUTTON_ID);
        scanButton.setText(AppStrings.scan_for_sensors);
        scanButton.setOnClickListener(this);
        layout.addView(scanButton);
        resultListView = new ListView(this);
        resultListView.setOnItemClickListener(this);
        layout.addView(resultListView);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == SCAN_BUTTON_ID) {
            startScan();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int devAtIndex, long id) {
        int selectedDevice = -1;
        // A list position p maps to record p. Positions outside 0..deviceCount-1 leave -1, which
        // connectDevice rejects.
        for (int i = 0; i < deviceCount; i++) {
            if (devAtIndex == i) {
                selectedDevice = i;
                break;
            }
        }
        // Connecting blocks through its attempts and pauses, so it runs off the UI thread.
        final int chosenDevice = selectedDevice;
        new Thread() {
            @Override
            public void run() {
                connectDevice(chosenDevice);

                onDeviceSelected(chosenDevice);
            }
        }.start();

    }

    private void showDeviceList()        //Display a list of all discovered devices
    {
        ArrayList<DeviceListItem> deviceListItems = new ArrayList<DeviceListItem>();
        DeviceListItem item;

        //Add each discovered device
        for (int i = 0; i < deviceCount; i++) {
            item = new DeviceListItem(
                    devices[i].name,            /* String deviceName */
                    devices[i].macAddress,        /* String deviceMacId */
                    devices[i].deviceClass,    /* deviceClass */
                    0, /* int deviceGraphic */
                    DEVICE_ID_BASE + i);                            /* int deviceId */
            deviceListItems.add(item);        //Add this item to the array list
        }
        DeviceListAdapter adapter = new DeviceListAdapter(this, deviceListItems);
        if (adapter != null) {
            resultListView.setAdapter(adapter);
        }
    }

    //Function to discover bluetooth devices. This function will block until the discovery process is
    //complete or the discovery process could not be started. discoverDevices() returns the number
    //of devices that were found during this discovery.
    final int discoverDevices() {
        // Cancels a running discovery first so the count covers only this scan.
        if (defaultAdapter.isDiscovering())            //Already discovering?
        {
            defaultAdapter.cancelDiscovery();                //Then cancel the current discovery process
        }

        // Records accumulate across scans and only the difference is returned: 4 before and 7
        // after gives 3.
        int start_count = deviceCount;            //Keep track of the initial device count

        if (defaultAdapter.startDiscovery() == false)                //Start the discovery process
        {
            return -1;                                                    //Return -1 if scan could not be started
        }

        discovering = true;                //Set discovering to true

        // Waits until discoveryReceiver sees ACTION_DISCOVERY_FINISHED. Receivers registered this
        // way run on the main thread, so this must not run there.
        while (discovering) {
        }        //Block (wait) while discovering

        int end_count = deviceCount;                //Keep track of the final device count

        return (end_count - start_count);            //Return the number of new devices found
    }


    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Scanning functions
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -


    protected void startScan() {
        progressDialog =
                ProgressDialog.show(this, "mobileIPS for Android", "Scanning for BT Devices", true);
        // Discovery blocks, so it runs on a worker thread. The result is posted back through
        // handler, which was created with the Activity on the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {

                scanResult = discoverDevices();        //Run the device discovery process
                handler.post(scanRunnable);                //Make sure we're back on the UI thread
            }
        };

        thread.start();
    }

    // Called when discovery is finished: shows the result or the found devices.
    final void onScanFinished() {
        progressDialog.dismiss();

        // -1 means discovery could not start and 0 means no new devices. Otherwise the full list
        // is shown, including devices from earlier scans.
        if (scanResult == -1) {
            AppUtils.showShortToast("Bluetooth ERROR (is bluetooth on?)");
        } else
            if (scanResult == 0) {
            AppUtils.showShortToast("No Bluetooth devices found");
        } else {
            showDeviceList();
        }
    }

    // Posted to the UI thread when discovery is finished.
    final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            onScanFinished();
        }
    };

    private final Runnable uiRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    private int connectDevice(int index) {
        // Returns -1 for an index outside the record range. Otherwise connects with 5 retries over
        // the reflective channel-1 socket.
        if ((index >= deviceCount) || (index < 0)) {
            return -1;
        }

        return connectToSensor(devices[index].macAddress, 5, true);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Disconnect a device connection
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private int disconnectDevice(int index) {
        if ((index >= deviceCount) || (index < 0)) {
            return -1;
        }

        // The index is only range-checked. The one shared socket is closed whichever device is
        // meant, and close errors are ignored.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }
        return 0;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Thread functions
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private int onDeviceSelected(int index) {
        handleMessage(msgStart, index, null);

        readThread = new Thread() {
            @Override
            public void run() {
                //Start the message loop: each packet read from the device, until the connection ends
                BluetoothSocket connection = socket;
                if (connection == null) {
                    return;
                }
                try {
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while (index >= 0 && (length = in.read(buffer)) >= 0) {
                        handleMessage(3, index, Arrays.copyOf(buffer, length));
                    }
                } catch (IOException e) {
                    Log.i("BTConnector", "connection ended", e);
                }
            }
        };
        readThread.start();

        return 0;        //Return 0 if device was selected
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // Callback for handling messages
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    private int handleMessage(int command, int index, byte[] readBuffer) {
        // Returns -1 when index is at least deviceCount. msgStop disconnects, and command 3 with
        // an empty buffer also returns -1.
        //Index should be less than devicecount
        if (index >= deviceCount) {
            return -1;
        }

        if (command == msgStop) {
            disconnectDevice(index);
        }

        // packet received: split the header byte into its two nibbles
        if (command == 3) {
            if (readBuffer.length == 0) {
                return -1;
            }
            // The & 0xFF turns the signed byte into 0..255 before splitting it. Byte -91 (0xA5)
            // becomes 165, giving high nibble 10 and low nibble 5.
            int header = readBuffer[0] & 0xFF;
            int highNibble = (header >>> 4) & 0x0F;
            int lowNibble = header & 0x0F;
        }

        return 0;
    }

    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A record is added only when both the device and class extras are present and a slot
            // is free. RSSI defaults to 0 when missing.
            if (BluetoothDevice.ACTION_FOUND.equals(action))                    //Device was found
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                if ((device != null) && (btClass != null) && (deviceCount < MAX_DEVICES)) {
                    String deviceName = device.getName();                            //Get the device name, address and class
                    String deviceAddress = device.getAddress();
                    long deviceClass = btClass.getDeviceClass();
                    BtDeviceRecord dev = new BtDeviceRecord(deviceName, deviceAddress, deviceClass, rssi);
                    devices[deviceCount] = dev;
                    deviceCount++;                                    //Increment the device count
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Releases the wait loop in discoverDevices.
                discovering = false;            //Device discovery is over
            }
        }
    };
}
