/*
 * Immutable data of one row in the found-device list, fixed by the constructor; getters expose
 * only the name, MAC address and row id, while the device class and graphic are just stored.
 */
package com.beltavio.android.backend.utils.bluetooth;

/** A row of the list of found devices: the device and the id of its row view. */
class DeviceListItem {
    private final String deviceName;
    private final String deviceMacId;
    private final long deviceClass;
    private final int deviceGraphic;
    /**
     * DeviceListAdapter.getItemId gives this back as the row's id.
     */
    private final int deviceId;

    DeviceListItem(String deviceName, String deviceMacId, long deviceClass, int deviceGraphic, int deviceId) {
        this.deviceName = deviceName;
        this.deviceMacId = deviceMacId;
        this.deviceClass = deviceClass;
        this.deviceGraphic = deviceGraphic;
        this.deviceId = deviceId;
    }

    String getDeviceName() {
        return deviceName;
    }

    String getDeviceMacId() {
        return deviceMacId;
    }

    int getDeviceId() {
        return deviceId;
    }
}
