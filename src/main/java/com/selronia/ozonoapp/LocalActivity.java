/*
 * Lets the user set a VR value and an ND level (1 to 3) and send them to the Bluetooth device as a
 * favorite ('r') or as the current selection ('s'), or skip ahead with 'h'. Every outgoing command
 * is a small byte array passed through Util.setEncryptMethod and written by one BluetoothWriter
 * over the library's default BluetoothService. Replies arrive in onDataRead, which branches on
 * their first byte. onCreate wires the views, registers two broadcast receivers that onDestroy
 * unregisters, installs this activity as the service callbacks and sends the 'n' request whose
 * reply fills the VR field. Replies 'h' and 's' open PreparadoActivity, while an 'r' reply
 * triggers an 'h', so a saved favorite ends on the same screen.
 */
package com.selronia.ozonoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronia.ozonoapp.Utilidades.Globales;
import com.selronia.ozonoapp.Utilidades.Util;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothStatus;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothWriter;

/**
 * Implements both service callback interfaces so onCreate can register it as scan and event
 * listener; of these callbacks only onDataRead has a body that does anything.
 */
public class LocalActivity extends AppCompatActivity  implements BluetoothService.OnBluetoothScanCallback,
        BluetoothService.OnBluetoothEventCallback {

    /**
     * Request code attached to the system enable-Bluetooth request that both disconnect dialogs
     * start.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private EditText editVR, editTiempo;
    private Toolbar appBarLayoutCA, appBarLayoutAD;
    private Spinner spinner_ND;
    /**
     * Spinner labels; a selected position of 0 to 2 becomes ND 1 to 3 because the dialogs add 1 to
     * the position.
     */
    String[] ND_values = {"1", "2", "3"};
    private BluetoothService mService;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothWriter mWriter;
    private TextView conectadoTitleText;
    Globales globales;
    private View viewFabricanteColorTop;
    private Button guardarSeleccionLocalButton, guardarFavoritoLocalButton, cancelarButtonLocal;
    /**
     * Assigned only in setTimer; getStatusScreen cancels it, so that method needs setTimer to have
     * run first.
     */
    private CountDownTimer countTimer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seleccion_local_recinto_screen);
        // The Application object, cast to Globales, holds the connected device and the connection
        // state shared with other screens.
        globales = ((Globales) getApplicationContext());
        editVR = findViewById(R.id.edit_vr_local);
        spinner_ND = findViewById(R.id.spinner_nd_local);
        editTiempo = findViewById(R.id.edit_tiempo_local);
        guardarSeleccionLocalButton = findViewById(R.id.guardar_seleccion_local);
        guardarFavoritoLocalButton = findViewById(R.id.guardar_favorito_local);
        cancelarButtonLocal = findViewById(R.id.cancelar_button_local);
        appBarLayoutCA = findViewById(R.id.appBarLayoutCA);
        appBarLayoutAD = findViewById(R.id.appBarAutodiag);
        viewFabricanteColorTop = findViewById(R.id.view_fabricante_color_top);

        // Reads the selected manufacturer from globales, so it must run after globales and the
        // toolbar and color views are assigned.
        setToolbarFabricante();

        cancelarButtonLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 'h'; the device's 'h' reply, handled in onDataRead, then opens
                // PreparadoActivity.
                setH_seleccion();
            }
        });

        guardarFavoritoLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogGuardarFavorito(getResources().getString(R.string.guardar_favorito),
                        getResources().getString(R.string.guardar_favorito_text));
            }
        });

        guardarSeleccionLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogGuardarSeleccion(getResources().getString(R.string.guardar_seleccion),
                        getResources().getString(R.string.guardar_seleccion_text));
            }
        });

        // The adapter shows the three ND labels; the empty selection listener means the spinner is
        // only read when a dialog is confirmed.
        ArrayAdapter<String> adapter  = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ND_values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_ND.setAdapter(adapter);
        spinner_ND.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        globales = ((Globales) getApplicationContext());
        // The default instance is the service shared with the other screens, so the connection
        // made elsewhere is reused; the writer sends through it.
        mService = BluetoothService.getDefaultInstance();
        mWriter = new BluetoothWriter(mService);

        conectadoTitleText = findViewById(R.id.conectadoTitleText);
        // With no stored device the title keeps the text from the layout.
        if (globales.getDevice() != null) {
            conectadoTitleText.setText(getResources().getString(R.string.conectado_a) +  " " + globales.getDevice().getName());
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Watches the adapter being switched off; mReceiverDesconnect below watches a link
        // dropping while the adapter stays on.
        registerReceiver(mReceiver, filter);

        // Register Broadcast --> BluetoothDevice.ACTION_ACL_DISCONNECTED
        IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiverDesconnect, filter2);

        // Pointing both callbacks at this activity makes replies read by the service arrive in
        // onDataRead here.
        mService.setOnScanCallback(this);
        mService.setOnEventCallback(this);

        // Sent after the callbacks are set so the 'n' reply reaches setLocalNvalues.
        getN(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Matches the two registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverDesconnect);
        super.onDestroy();
    }

    public void setToolbarFabricante(){

        // Only the two listed values change the toolbars and color; any other value leaves them as
        // the layout defines.
        switch(globales.getFabricante_selecionado()){
            case 1111:
                appBarLayoutCA.setVisibility(View.VISIBLE);
                appBarLayoutAD.setVisibility(View.GONE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_orange));
                break;

            case 3333:
                appBarLayoutCA.setVisibility(View.GONE);
                appBarLayoutAD.setVisibility(View.VISIBLE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_red));
                break;
        }
    }

    /**
     * Builds a 6-byte frame: command letter, then five values each cast to a byte, which keeps
     * only the low 8 bits (300 becomes 44).
     */
    public void setR_favorito(int parametro, int Automocion, int ND, int VR_inf, int VR_sup) {
        // Enviamos el comando 'r' (guardar favorito)
        byte[] buffer = new byte[6];

        buffer[0] = 'r';
        buffer[1] = (byte) parametro;
        buffer[2] = (byte) Automocion;
        buffer[3] = (byte) ND;
        buffer[4] = (byte) VR_inf;
        buffer[5] = (byte) VR_sup;

        // The frame goes through Util.setEncryptMethod before the writer sends it; setS_seleccion
        // below uses the same layout with 's' and Modo.
        mWriter.write(Util.setEncryptMethod(buffer));
    }

    public void setS_seleccion(int Modo, int Automocion, int ND, int VR_inf, int VR_sup) {
        // Enviamos el comando 's' (guardar seleccion)
        byte[] buffer = new byte[6];

        buffer[0] = 's';
        buffer[1] = (byte) Modo;
        buffer[2] = (byte) Automocion;
        buffer[3] = (byte) ND;
        buffer[4] = (byte) VR_inf;
        buffer[5] = (byte) VR_sup;

        mWriter.write(Util.setEncryptMethod(buffer));
    }

    /**
     * Single-byte frame; used both by the cancel button and as the follow-up to an 'r' reply.
     */
    public void setH_seleccion() {
        // Enviamos el comando 'h'
        byte[] buffer = new byte[1];

        buffer[0] = 'h';

        mWriter.write(Util.setEncryptMethod(buffer));
    }

    /**
     * The reply, starting with 'n', is handled by setLocalNvalues through onDataRead.
     */
    public void getN(int parametro) {
        // Pedimos el valor de N al servicio
        byte[] buffer = new byte[2];

        buffer[0] = 'n';
        buffer[1] = (byte) parametro;

        mWriter.write(Util.setEncryptMethod(buffer));
    }

    /**
     * Sent when the one-second timer from setTimer finishes.
     */
    public void setStatus() {
        // Pedimos el estado al servicio (#STS)
        byte[] buffer = new byte[4];

        buffer[0] = '#';
        buffer[1] = 'S';
        buffer[2] = 'T';
        buffer[3] = 'S';

        mWriter.write(Util.setEncryptMethod(buffer));
    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi) {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onDeviceName(String deviceName) {

    }

    @Override
    public void onToast(String message) {

    }

    @Override
    public void onDataWrite(byte[] buffer) {

    }

    @Override
    public void onStatusChange(BluetoothStatus status) {

    }

    @Override
    public void onDataRead(byte[] buffer, int length) {

        // Dispatches on the first byte only; replies starting with any other byte are dropped.
        if (buffer[0] == '#'
                || buffer[0] == 'u') {
            // Estas respuestas se ignoran aqui
        } else if (buffer[0] == 'n') {

            setLocalNvalues(buffer);

        } else if (buffer[0] == 'r') {

            // After the device confirms the favorite, 'h' is sent, and its 'h' reply then opens
            // PreparadoActivity.
            setH_seleccion();

        } else if (buffer[0] == 'h' ||
                buffer[0] == 's') {

            // Each 'h' or 's' reply starts a new PreparadoActivity; this screen stays in the back
            // stack.
            Intent intent1 = new Intent(getBaseContext(), PreparadoActivity.class);
            startActivity(intent1);
        }
    }

    private void setLocalNvalues(byte[] value) {
        // VR comes from Util.getVRAutomocion applied to the whole reply; the time field is always
        // reset to "1", whatever the reply holds.
        editVR.setText(String.valueOf(Util.getVRAutomocion(value)));
        editTiempo.setText("1");
    }

    public void setTimer() {
        // Duration and interval are both 1000 ms, so it runs once and onTick has nothing to do;
        // the status request is sent on finish.
        countTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setStatus();
            }
        }.start();
    }

    public void getStatusScreen(int status) {
        // status == 2: pasamos a la pantalla de preparado
        if (status == 2) {
            // Stops a pending timer so no extra #STS request follows the screen change.
            countTimer.cancel();
            Intent intent1 = new Intent(getBaseContext(), PreparadoActivity.class);
            startActivity(intent1);
        }
    }

    @Override
    public void onBackPressed() {
        // When connected, leaving needs confirmation because confirming also disconnects; in any
        // other state back works as usual.
        if (globales.device_bluetoothState == globales.CONECTADO) {
            dialogAlertSalir();
            return;
        }
        super.onBackPressed();
    }

    private void dialogAlertSalir() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.salir_desconexion_ozono));
        alertDialog.setMessage(getResources().getString(R.string.pulsarsi_desconexion));

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.si),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        mService.disconnect();
                        // Calls the superclass directly; calling onBackPressed here would reach
                        // the override again and could show this dialog once more if the state is
                        // not yet updated.
                        LocalActivity.super.onBackPressed();
                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });

        alertDialog.show();
    }

    private void dialogGuardarFavorito(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.si),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The field holds VR with one decimal; multiplying by 10 sends it as a
                        // whole number of tenths. The int cast drops the extra decimals, so
                        // "12.34" becomes 123.4 and then 123. Text that is not a number sends
                        // nothing.
                        double VRValue;
                        try {
                            VRValue = Double.parseDouble(editVR.getText().toString()) * 10;
                        } catch (NumberFormatException e) {
                            return;
                        }
                        byte[] byte_array = IntToByteArray((int) VRValue);
                        // The constants 0 and 6 fill the parametro and Automocion bytes, ND is the
                        // spinner position plus 1, and VR goes high byte first.
                        setR_favorito(0, 6, spinner_ND.getSelectedItemPosition() + 1, byte_array[0], byte_array[1]);

                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });

        alertDialog.show();
    }

    private void dialogGuardarSeleccion(String title, String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.si),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        double VRValue;
                        try {
                            // Same tenths conversion as the favorite dialog: "25.5" gives 255,
                            // sent as bytes 0x00 and 0xFF.
                            VRValue = Double.parseDouble(editVR.getText().toString()) * 10;
                        } catch (NumberFormatException e) {
                            return;
                        }
                        byte[] byte_array = IntToByteArray((int) VRValue);
                        // Same frame values as the favorite, but with Modo 2 in the second byte
                        // and command 's'.
                        setS_seleccion(2, 6, spinner_ND.getSelectedItemPosition() + 1, byte_array[0], byte_array[1]);

                    }
                });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.cancel();
                    }
                });

        alertDialog.show();
    }

    byte[] IntToByteArray(int x)
    {
        // Byte alto primero, byte bajo despues
        byte[] array = new byte[2];

        // Keeps the low 16 bits of x, high byte first: 300 (0x012C) gives 0x01 then 0x2C; 70000
        // (0x11170) gives 0x11 then 0x70, so the 0x10000 part is lost.
        array[0] = (byte) ((x & 0xff00) >> 8);
        array[1] = (byte) ((x & 0x00ff) >> 0);

        return array;
    }
    /**
     * Detectar cuando el Bluetooth se apaga o se está apagando
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is absent, and it matches neither case, so
                // nothing happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Off: the shared state becomes DESCONECTADO at once and the title shows the
                    // disconnected text.
                    case BluetoothAdapter.STATE_OFF:
                        globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                        conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                        break;
                    // Turning off only warns; the shared state is updated when the STATE_OFF
                    // broadcast follows.
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        AlertDialog alertDialog = new AlertDialog.Builder(LocalActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                        alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                        // CLEAR_TOP makes an existing MainActivity in the task
                                        // come forward and removes the screens above it, this one
                                        // included.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        // Asks the system to turn Bluetooth back on; the request
                                        // code ties the result to REQUEST_ENABLE_BT.
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    }
                                });

                        alertDialog.show();
                        break;
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mReceiverDesconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Only the action is checked, so a disconnect of any remote device, not just the
            // stored one, opens this dialog.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
                conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                AlertDialog alertDialog = new AlertDialog.Builder(LocalActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));

                // Not cancelable, so the user must press OK, which always leaves the screen.
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

                                // The shared state is set to DESCONECTADO only after OK is
                                // pressed, so until then it can still read as connected.
                                globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                            }
                        });

                alertDialog.show();

            }
        }
    };


}
