/*
 * Shows one row per Bluetooth device on the main list, each wrapped in a library decorator whose
 * RSSI slot starts at DESCONECTADO. When a row is bound, that slot becomes a connected, connecting
 * or disconnected label. A tap on a row is handed to the single registered listener together with
 * the row's current position.
 */
package com.selronia.ozonoapp.Controllers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothDeviceDecorator;
import com.selronia.ozonoapp.R;
import com.selronia.ozonoapp.Utilidades.Globales;

import java.util.ArrayList;
import java.util.List;

/**
 * Listado de dispositivos de la pantalla principal. El RSSI de cada uno guarda el marcador de
 * conexion de Globales, que la fila muestra como texto.
 */
public class DeviceItemAdapter extends RecyclerView.Adapter<DeviceItemAdapter.ViewHolder> {

    public interface OnAdapterItemClickListener {
        void onItemClick(BluetoothDeviceDecorator device, int position);
    }

    private final Context context;
    private final List<BluetoothDeviceDecorator> devices = new ArrayList<>();
    private OnAdapterItemClickListener listener;

    /**
     * The given list is only read here: each device is wrapped in a new decorator, so later
     * changes to that list do not reach the adapter.
     */
    public DeviceItemAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        for (BluetoothDevice device : devices) {
            this.devices.add(new BluetoothDeviceDecorator(device, Globales.DESCONECTADO));
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so a marker changed through it shows once
     * the row is bound again.
     */
    public List<BluetoothDeviceDecorator> getDevices() {
        return devices;
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.device_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final BluetoothDeviceDecorator device = devices.get(position);
        holder.name.setText(device.getName());
        holder.address.setText(device.getDevice().getAddress());
        // Only CONECTADO and CONECTANDO have their own label; DESCONECTADO and any other value
        // fall to the disconnected text.
        switch (device.getRSSI()) {
            case Globales.CONECTADO:
                holder.state.setText(R.string.conectado);
                break;
            case Globales.CONECTANDO:
                holder.state.setText(R.string.conectando);
                break;
            default:
                holder.state.setText(R.string.desconectadoBluetooth);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind time, so it
                // follows later moves of the row; with no listener set the tap does nothing.
                if (listener != null) listener.onItemClick(device, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Caches the three text views so binding does no view lookup per row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, address, state;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            address = itemView.findViewById(R.id.device_address);
            state = itemView.findViewById(R.id.device_state);
        }
    }
}
