/*
 * Application object made once per process, before any screen: it sets up the library's Bluetooth
 * service and holds the values the screens share. These are the link state, the selected
 * manufacturer, a language value, a list position and the chosen device, each read or written
 * through plain accessors.
 */
package com.selronia.ozonoapp.Utilidades;

import android.app.Application;

import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothConfiguration;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothDeviceDecorator;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;

import java.util.UUID;

/**
 * Estado compartido por todas las pantallas: conexion, fabricante, idioma y dispositivo.
 * Los marcadores de conexion se guardan tambien en el RSSI de cada dispositivo de la lista.
 */
public class Globales extends Application {

    /**
     * None of the three link markers is zero, so an int still at its default matches none of them.
     */
    public static final int CONECTADO = 1;
    public static final int DESCONECTADO = 2;
    public static final int CONECTANDO = 3;

    /**
     * Reachable directly as well as through the accessors; starts as DESCONECTADO until something
     * sets another marker.
     */
    public int device_bluetoothState = DESCONECTADO;
    private int fabricante_selecionado;
    private int cambioLang;
    private int device_list_pos = -1;
    private BluetoothDeviceDecorator device;

    @Override
    public void onCreate() {
        super.onCreate();
        //CONFIGURA EL SERVICIO BLUETOOTH (PUERTO SERIE)
        BluetoothConfiguration config = new BluetoothConfiguration();
        config.context = getApplicationContext();
        config.uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // Runs in onCreate, so the service is set up once per process with the application
        // context, before the first activity starts.
        BluetoothService.init(config);
    }

    public int getDevice_bluetoothState() {
        return device_bluetoothState;
    }

    public void setDevice_bluetoothState(int device_bluetoothState) {
        this.device_bluetoothState = device_bluetoothState;
    }

    public int getFabricante_selecionado() {
        return fabricante_selecionado;
    }

    public void setFabricante_selecionado(int fabricante_selecionado) {
        this.fabricante_selecionado = fabricante_selecionado;
    }

    public int getCambioLang() {
        return cambioLang;
    }

    public void setCambioLang(int cambioLang) {
        this.cambioLang = cambioLang;
    }

    public void setDevice_list_pos(int device_list_pos) {
        this.device_list_pos = device_list_pos;
    }

    public BluetoothDeviceDecorator getDevice() {
        return device;
    }

    public void setDevice(BluetoothDeviceDecorator device) {
        this.device = device;
    }
}
