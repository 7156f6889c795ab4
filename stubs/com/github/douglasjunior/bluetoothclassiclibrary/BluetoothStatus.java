/* Stand-in for the Bluetooth Classic library com.github.douglasjunior.bluetoothclassiclibrary,
 * which no registry serves: the connection states that the screens compare against. */
package com.github.douglasjunior.bluetoothclassiclibrary;

public enum BluetoothStatus {
    CONNECTED, CONNECTING, NONE
}
