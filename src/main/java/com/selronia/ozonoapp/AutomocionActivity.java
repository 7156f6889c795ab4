/*
 * Lets the user pick a vehicle type, an N level and a volume, and trades short byte commands with
 * a connected Bluetooth device to store that setup as the current selection or as a favourite.
 * Each outgoing frame passes through Util.setEncryptMethod and the shared BluetoothService writer.
 * Replies arrive in onDataRead, which switches on the first byte to refill the form, continue the
 * favourite sequence or open PreparadoActivity. The favourite path runs in a fixed order: status
 * request, status check, favourite write, then the same one-byte command the cancel button sends.
 * Two broadcast receivers, registered in onCreate and released in onDestroy, react to Bluetooth
 * being switched off or a link dropping.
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronia.ozonoapp.Utilidades.Globales;
import com.selronia.ozonoapp.Utilidades.Util;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothStatus;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothWriter;

public class AutomocionActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, BluetoothService.OnBluetoothScanCallback, BluetoothService.OnBluetoothEventCallback {

    /**
     * Application object shared across screens; it holds the stored device, the connection state
     * and the selected maker code read by setToolbarFabricante.
     */
    Globales globales;
    private Spinner spinnerTipoVehiculo;
    private EditText editVR;
    private Spinner spinner_ND;
    private EditText editTiempo;
    private Button guardarSeleccionButton;
    private Button cancelarButtonSeleccion;
    private Button guardarFavoritoButton;
    private CountDownTimer countTimer;
    private Toolbar appBarLayoutCA;
    private Toolbar appBarLayoutAD;
    /**
     * Filled in onCreate; the index of each entry (0 to 5) is the vehicle code sent to the device
     * and the case key in setNDValues.
     */
    String[] tipo_vehiculos = {};
    /**
     * Only labels for the spinner; the code works with the spinner position and sends position
     * plus one.
     */
    String[] ND_values = {"1", "2", "3"};
    private BluetoothWriter mWriter;
    private View viewFabricanteColorTop;
    /**
     * Gates replies whose first byte is 35, so they are acted on only after the user confirms the
     * favourite dialog; nothing in this class sets it back to false.
     */
    private boolean controlAutomocion = false;
    /**
     * Request code passed with the enable-Bluetooth prompt launched from both receivers.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared service instance whose scan and event callbacks are pointed at this activity at the
     * end of onCreate.
     */
    private BluetoothService mService;
    private TextView conectadoTitleText;

    /**
     * Binds the views, fills both spinners, wires the three buttons, then hooks the Bluetooth
     * service and the two receivers; setToolbarFabricante depends on the toolbar and colour views
     * being looked up first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seleccion_automocion_screen);

        globales = (Globales) getApplicationContext();
        spinnerTipoVehiculo = findViewById(R.id.autocomplete_tipo_automocion);
        editVR = findViewById(R.id.edit_vr_automocion);
        spinner_ND = findViewById(R.id.spinner_nd_automocion);
        editTiempo = findViewById(R.id.edit_tiempo_automocion);
        guardarSeleccionButton = findViewById(R.id.guardar_seleccion_vehiculo);
        guardarFavoritoButton = findViewById(R.id.guardar_favorito_vehiculo);
        cancelarButtonSeleccion = findViewById(R.id.cancelar_button_seleccion);
        appBarLayoutCA = findViewById(R.id.appBarLayoutCA);
        appBarLayoutAD = findViewById(R.id.appBarAutodiag);
        viewFabricanteColorTop = findViewById(R.id.view_fabricante_color_top);

        // Strings come from resources and are upper-cased; their order must stay aligned with the
        // cases in setNDValues and setAutomocionValues.
        tipo_vehiculos = new String[]{
                getResources().getString(R.string.turismo).toUpperCase(),
                getResources().getString(R.string.turismo_grande).toUpperCase(),
                getResources().getString(R.string.furgoneta).toUpperCase(),
                getResources().getString(R.string.furgon).toUpperCase(),
                getResources().getString(R.string.minibus).toUpperCase(),
                getResources().getString(R.string.autobus).toUpperCase()
        };

        setToolbarFabricante();

        guardarSeleccionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only opens a confirmation; nothing is sent until the user answers yes.
                dialogGuardarSeleccion(getResources().getString(R.string.guardar_seleccion),
                                        getResources().getString(R.string.guardar_seleccion_text));
            }
        });
        guardarFavoritoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogGuardarFavorito(getResources().getString(R.string.guardar_favorito),
                        getResources().getString(R.string.guardar_favorito_text));
            }
        });
        cancelarButtonSeleccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sends the one-byte command straight away with no dialog; a reply starting
                // with 104 then opens PreparadoActivity.
                setH_seleccion();
            }
        });
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tipo_vehiculos);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerTipoVehiculo.setAdapter(dataAdapter);

        spinnerTipoVehiculo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each selection asks the device for the N data of that vehicle index; the reply,
                // first byte 110, is handled by setAutomocionNvalues.
                getN(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner_ND.setOnItemSelectedListener(this);

        ArrayAdapter<String> dataAdapterND = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ND_values);
        dataAdapterND.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_ND.setAdapter(dataAdapterND);
        // Written with a dot so Float.parseFloat in the save paths reads it as 5.0.
        editVR.setText("5.0");
        spinner_ND.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recomputes the time from the current vehicle index and the chosen N position,
                // e.g. vehicle 2 with position 2 gives 4, shown as "4.0".
                editTiempo.setText(String.valueOf(setNDValues(spinnerTipoVehiculo.getSelectedItemPosition(), position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        globales = (Globales) getApplicationContext();
        mService = BluetoothService.getDefaultInstance();
        mWriter = new BluetoothWriter(mService);
        conectadoTitleText = findViewById(R.id.conectadoTitleText);
        // The title is set only when a device is already stored; otherwise the layout text stays.
        if(globales.getDevice() != null){
            conectadoTitleText.setText(getResources().getString(R.string.conectado_a) + " " +  globales.getDevice().getName() );
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Watches adapter on/off changes for the lifetime of the activity.
        registerReceiver(mReceiver, filter);
        IntentFilter filterDesconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Watches low-level link drops from any device.
        registerReceiver(mReceiverDesconnect, filterDesconnect);
        // Routes the service callbacks, onDataRead included, to this activity, so device replies
        // land here while it is set.
        mService.setOnScanCallback(this);
        mService.setOnEventCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Must match the two registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverDesconnect);
        super.onDestroy();
    }

    //TOOLBAR FABRICANTE
    public void setToolbarFabricante(){
        // Picks toolbar visibility and top colour from the stored maker code; a code other than
        // the three listed leaves the layout defaults.
        switch (globales.getFabricante_selecionado()){
            case 1111:
                appBarLayoutCA.setVisibility(View.VISIBLE);
                appBarLayoutAD.setVisibility(View.GONE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_orange));
                break;
            case 2222:
                appBarLayoutCA.setVisibility(View.GONE);
                appBarLayoutAD.setVisibility(View.GONE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_green));
                break;
            case 3333:
                appBarLayoutCA.setVisibility(View.GONE);
                appBarLayoutAD.setVisibility(View.VISIBLE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_red));

                break;
        }
    }

    public void setR_favorito(int comprobar_dispositivo, int tipo_vehiculo, int N, int VR){
        // Six-byte frame: command code, device-check flag, vehicle index, N (1 to 3), whole VR,
        // trailing 1. The byte casts keep only the low 8 bits, so a VR of 200 is sent as -56
        // (0xC8).
        byte[] buf={114, (byte) comprobar_dispositivo, (byte) tipo_vehiculo, (byte) N, (byte) VR, 1};
        mWriter.write(Util.setEncryptMethod(buf));

    }

    public void setS_seleccion(int comprobar_dispositivo, int tipo_vehiculo, int N, int VR){
        // Same layout as setR_favorito but with its own command code and a trailing 0; the
        // selection dialog passes 1 as the check flag where the favourite path passes 0.
        byte[] buf={115, (byte) comprobar_dispositivo, (byte) tipo_vehiculo, (byte) N, (byte) VR, 0};
        mWriter.write(Util.setEncryptMethod(buf));

    }

    public void setH_seleccion(){
        // One-byte command; the device's reply starting with 104 makes onDataRead open
        // PreparadoActivity.
        byte[] buf={104};
        mWriter.write(Util.setEncryptMethod(buf));
    }

    public void getN(int tipo_vehiculo){
        // The reply starts with 110 and is routed by onDataRead to setAutomocionNvalues.
        byte[] buf={110, (byte) tipo_vehiculo};
        mWriter.write(Util.setEncryptMethod(buf));
    }

    public void setStatus(){
        // Status request; the favourite path waits for a reply whose first byte is 35 and whose
        // second byte is the status code.
        byte[] buf={35, 83, 84, 83};
        mWriter.write(Util.setEncryptMethod(buf));
    }

    @Override
    public void onDataRead(byte[] data, int length) {
        if (data[0] == 35 && controlAutomocion){
            controlSetfavorito(data[1]);
        }else if (data[0] == 110){
            setAutomocionNvalues(data);
        }else if (data[0] == 114){
            // The favourite write was acknowledged, so the one-byte command follows; its own 104
            // reply then opens PreparadoActivity.
            setH_seleccion();
        }else if (data[0] == 104 || data[0] == 115) {
            Intent intentPreparado = new Intent(this,  PreparadoActivity.class);
            startActivity(intentPreparado);
        }
    }

    private void controlSetfavorito(int status){
        // Status codes 4, 5, 6 and 13 block the favourite write and show a warning; any other
        // value lets it go ahead. The byte arrives signed and widens to int unchanged.
        if (status == 4 || status == 5 ||
                status == 6 || status == 13){
            dialogAlertControl();
        }else {
            // N is the spinner position plus one, so positions 0 to 2 are sent as 1 to 3, matching
            // the labels in ND_values.
            // VR goes as whole m3; a field that holds no number sends nothing.
            try {
                setR_favorito(0, spinnerTipoVehiculo.getSelectedItemPosition(), spinner_ND.getSelectedItemPosition() + 1,
                        (int) Float.parseFloat(editVR.getText().toString()));
            } catch (NumberFormatException e) {
                // Nada que enviar
            }
        }
    }

    private void setAutomocionNvalues(byte[] data){
        // VR comes from the reply through Util.getVRAutomocion, while the time is worked out from
        // the current spinner positions rather than from the reply.
        editVR.setText(String.valueOf(Util.getVRAutomocion(data)));
        editTiempo.setText(String.valueOf(setNDValues(spinnerTipoVehiculo.getSelectedItemPosition(),
                            spinner_ND.getSelectedItemPosition())));
    }

    public void setTimer(){
        // One-shot countdown: total and interval are both 1000 ms, so after one second it sends a
        // single status request.
        countTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                setStatus();
            }
        }.start();
    }

    public void getStatusScreen(int statusAnalizador){
        // Shows the raw status number before checking it.
        Toast.makeText(getApplicationContext(),String.valueOf(statusAnalizador),Toast.LENGTH_SHORT).show();
        // Only status 2 leaves the screen; countTimer must already have been created by setTimer,
        // since calling cancel on null throws.
        if (statusAnalizador == 2){
            countTimer.cancel();
            Intent intentPreparado = new Intent(this,  PreparadoActivity.class);
            startActivity(intentPreparado);
        }
    }

    @Override
    public void onBackPressed() {
        // While connected, leaving needs confirmation; otherwise back works as usual.
        if (globales.device_bluetoothState == globales.CONECTADO) {
            dialogAlertSalir();
            return;
        }

        super.onBackPressed();

    }

    private void dialogAlertSalir(){
        final AlertDialog alertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();

        alertDialog.setTitle(getResources().getString(R.string.salir_desconexion_ozono));
        alertDialog.setMessage(getResources().getString(R.string.pulsarsi_desconexion));

        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Calls the superclass handler directly so this class's onBackPressed is not
                // entered again and the dialog does not reopen.
                AutomocionActivity.super.onBackPressed();
            }
        });
        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void dialogAlertControl(){
        final AlertDialog alertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();

        alertDialog.setTitle(getResources().getString(R.string.atencion_control_automocion));
        alertDialog.setMessage(getResources().getString(R.string.control_automocion));

        // Both buttons only close this dialog; it is a warning and sends nothing.
        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void dialogGuardarFavorito(String title, String menssage){

        final AlertDialog alertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(menssage);

        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set before setStatus so the 35 reply is recognised when it arrives.
                controlAutomocion = true;
                setStatus();
            }
        });
        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void dialogGuardarSeleccion(String title, String menssage){

        final AlertDialog alertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(menssage);

        alertDialog.setButton(alertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Sends check flag 1 and the N position plus one; VR is cut to whole units,
                    // e.g. "12.9" becomes 12. The reply starting with 115 opens PreparadoActivity.
                    setS_seleccion(1, spinnerTipoVehiculo.getSelectedItemPosition(), spinner_ND.getSelectedItemPosition()+1,
                            (int) Float.parseFloat(editVR.getText().toString()));
                } catch (NumberFormatException e) {
                    // Nada que enviar
                }
            }
        });
        alertDialog.setButton(alertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    //SPINNERS SELECT
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        setAutomocionValues(position);

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    private void setAutomocionValues(int tipoVehiculo){

        switch (tipoVehiculo){
            case 0:
                editVR.setText("5,0 m3");
                break;
            case 1:
                editVR.setText("9,0 m3");
                break;
            case 2:
                editVR.setText("13,0 m3");
                break;
            case 3:
                editVR.setText("44,0 m3");
                break;
            case 4:
                editVR.setText("57,0 m3");
                break;
            case 5:
                editVR.setText("100,0 m3");
                break;
        }
        editTiempo.setText(String.valueOf(setNDValues(spinnerTipoVehiculo.getSelectedItemPosition(),
                            spinner_ND.getSelectedItemPosition())));
    }

    /**
     * Table lookup of time by vehicle index and N position, returned as double so the field shows
     * e.g. "9.0". Example: vehicle 3, position 1 gives 9. Positions above 1 fall to the last
     * branch of each case, a vehicle index outside 0 to 5 (such as -1 when nothing is selected)
     * gives 1, and the starting 5 is replaced on every path.
     */
    private double setNDValues(int tipoVehiculo, int N) {
        int i = 5;
        switch (tipoVehiculo) {
            case 0:
                // For vehicle 0, positions 0 and 1 share a time of 1, and any other position gives
                // 2.
                if (N == 0 || N == 1) {
                    i = 1;
                } else {
                    i = 2;
                }
                break;

            case 1:
                if (N == 0) {
                    i = 1;
                } else if (N == 1) {
                    i = 2;
                } else {
                    i = 3;
                }
                break;

            case 2:
                if (N == 0) {
                    i = 2;
                } else if (N == 1) {
                    i = 3;
                } else {
                    i = 4;
                }
                break;

            case 3:
                if (N == 0) {
                    i = 5;
                } else if (N == 1) {
                    i = 9;
                } else {
                    i = 14;
                }
                break;

            case 4:
                if (N == 0) {
                    i = 6;
                } else if (N == 1) {
                    i = 12;
                } else {
                    i = 18;
                }
                break;

            case 5:
                if (N == 0) {
                    i = 10;
                } else if (N == 1) {
                    i = 20;
                } else {
                    i = 30;
                }
                break;

            default:
                i = 1;
        }
        return i;
    }

    /****************************** BROADCAST RECEIVER *****************************************
     * ***********************************************************
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as ERROR; only the off and turning-off states are handled,
                // the others are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Marks the shared state disconnected so onBackPressed no longer asks for
                        // confirmation.
                        globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                        conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // While the adapter is turning off, the dialog's OK returns to
                        // MainActivity, clearing activities above it, then shows the system prompt
                        // to turn Bluetooth on.
                        final AlertDialog mAlertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();
                        mAlertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                        mAlertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));
                        mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent conectarBluetooth = new Intent(AutomocionActivity.this, MainActivity.class);
                                        conectarBluetooth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(conectarBluetooth);
                                        Intent enableBtIntent = new Intent(
                                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    }
                                });
                        mAlertDialog.show();
                        break;
                }

            }
        }
    };

    //Desconexion
    private final BroadcastReceiver mReceiverDesconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts to a disconnect from any device, not only the stored one.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                final AlertDialog mAlertDialog = new AlertDialog.Builder(AutomocionActivity.this).create();
                mAlertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                mAlertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));
                // Cannot be dismissed without OK, so the user must go back to MainActivity.
                mAlertDialog.setCancelable(false);
                mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent conectarBluetooth = new Intent(AutomocionActivity.this, MainActivity.class);
                                conectarBluetooth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(conectarBluetooth);
                                Intent enableBtIntent = new Intent(
                                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                // The shared state turns disconnected only once OK is pressed, not
                                // when the link drops.
                                globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                            }
                        });
                mAlertDialog.show();
            }
        }
    };

    /**
     * The callbacks from here to the end are required by the two service interfaces and do
     * nothing; only onDataRead carries behaviour.
     */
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
    public void onDeviceName(String deviceName) {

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
}
