/*
 * Immutable record of one device seen in a Bluetooth scan: its name, MAC address, device class and
 * signal strength, all fixed by the constructor.
 */
package com.beltavio.android.backend.utils.bluetooth;

/** A device found by a Bluetooth scan. */
class BtDeviceRecord {
    final String name;
    final String macAddress;
    final long deviceClass;
    final int rssi;

    BtDeviceRecord(String name, String macAddress, long deviceClass, int rssi) {
        this.name = name;
        this.macAddress = macAddress;
        this.deviceClass = deviceClass;
        this.rssi = rssi;
    }
}
