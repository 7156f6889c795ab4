/* Stand-in for the Bluetooth Classic library com.github.douglasjunior.bluetoothclassiclibrary,
 * which no registry serves. It does the work through android.bluetooth: discovery from the
 * adapter's broadcasts, one RFCOMM socket to the configured UUID, a reader thread that hands each
 * chunk to onDataRead, and every callback on the main thread. */
package com.github.douglasjunior.bluetoothclassiclibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BluetoothService {

    public interface OnBluetoothScanCallback {
        void onDeviceDiscovered(BluetoothDevice device, int rssi);

        void onStartScan();

        void onStopScan();
    }

    public interface OnBluetoothEventCallback {
        void onDataRead(byte[] buffer, int length);

        void onStatusChange(BluetoothStatus status);

        void onDeviceName(String deviceName);

        void onToast(String message);

        void onDataWrite(byte[] buffer);
    }

    private static BluetoothService defaultInstance;

    private final BluetoothConfiguration config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBluetoothScanCallback scanCallback;
    private OnBluetoothEventCallback eventCallback;
    private volatile BluetoothStatus status = BluetoothStatus.NONE;
    private volatile BluetoothSocket socket;
    private boolean scanning;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                if (scanCallback != null) scanCallback.onDeviceDiscovered(device, rssi);
            } else {
                finishScan();
            }
        }
    };

    private BluetoothService(BluetoothConfiguration config) {
        this.config = config;
    }

    public static void init(BluetoothConfiguration config) {
        defaultInstance = new BluetoothService(config);
    }

    /**
     * Gives null before init in this stub, where the library's getDefaultInstance throws
     * IllegalStateException instead.
     */
    public static BluetoothService getDefaultInstance() {
        return defaultInstance;
    }

    public BluetoothStatus getStatus() {
        return status;
    }

    public void setOnScanCallback(OnBluetoothScanCallback callback) {
        scanCallback = callback;
    }

    public void setOnEventCallback(OnBluetoothEventCallback callback) {
        eventCallback = callback;
    }

    public void startScan() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        if (!scanning) config.context.registerReceiver(scanReceiver, filter);
        scanning = true;
        if (BluetoothAdapter.getDefaultAdapter().startDiscovery() && scanCallback != null) scanCallback.onStartScan();
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        finishScan();
    }

    private void finishScan() {
        if (scanning) config.context.unregisterReceiver(scanReceiver);
        scanning = false;
        if (scanCallback != null) scanCallback.onStopScan();
    }

    public void connect(final BluetoothDevice device) {
        disconnect();
        setStatus(BluetoothStatus.CONNECTING);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(config.uuid);
                    socket = s;
                    s.connect();
                    setStatus(BluetoothStatus.CONNECTED);
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        final byte[] data = Arrays.copyOf(buffer, length);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (eventCallback != null) eventCallback.onDataRead(data, data.length);
                            }
                        });
                    }
                } catch (IOException ignored) {
                }
                if (s != null && socket == s) {
                    close(s);
                    socket = null;
                    setStatus(BluetoothStatus.NONE);
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        if (s != null) {
            socket = null;
            close(s);
            setStatus(BluetoothStatus.NONE);
        }
    }

    void write(final byte[] bytes) {
        BluetoothSocket s = socket;
        if (s == null || status != BluetoothStatus.CONNECTED) return;
        try {
            s.getOutputStream().write(bytes);
            s.getOutputStream().flush();
        } catch (IOException e) {
            return;
        }
        if (eventCallback != null) eventCallback.onDataWrite(bytes);
    }

    private void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void setStatus(final BluetoothStatus newStatus) {
        status = newStatus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventCallback != null) eventCallback.onStatusChange(newStatus);
            }
        });
    }
}
