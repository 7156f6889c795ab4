/* Stand-in for the Bluetooth Classic library com.github.douglasjunior.bluetoothclassiclibrary,
 * which no registry serves: writes frames to the service's connected socket. */
package com.github.douglasjunior.bluetoothclassiclibrary;

public class BluetoothWriter {
    private final BluetoothService service;

    public BluetoothWriter(BluetoothService service) {
        this.service = service;
    }

    public void write(byte[] bytes) {
        service.write(bytes);
    }
}
