/* Stand-in for the Bluetooth Classic library com.github.douglasjunior.bluetoothclassiclibrary,
 * which no registry serves: what BluetoothService.init takes. */
package com.github.douglasjunior.bluetoothclassiclibrary;

import android.content.Context;

import java.util.UUID;

public class BluetoothConfiguration {
    public Context context;
    public UUID uuid;
}
