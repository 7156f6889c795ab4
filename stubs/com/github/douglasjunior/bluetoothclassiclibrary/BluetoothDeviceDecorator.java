/* Stand-in for the Bluetooth Classic library com.github.douglasjunior.bluetoothclassiclibrary,
 * which no registry serves: a device with the RSSI it was seen at, equal for the same device. */
package com.github.douglasjunior.bluetoothclassiclibrary;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceDecorator {
    private BluetoothDevice device;
    private int rssi;

    public BluetoothDeviceDecorator(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getName() {
        return device.getName();
    }

    public int getRSSI() {
        return rssi;
    }

    public void setRSSI(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothDeviceDecorator && device.equals(((BluetoothDeviceDecorator) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
