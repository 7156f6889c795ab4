/*
 * Main menu screen that opens the other screens, sends selection and status frames to the ozone
 * device over the shared Bluetooth classic service, and reacts when the adapter turns off or a
 * link drops. Some buttons open an activity directly; the last-test and favourite buttons first
 * write a six-byte selection frame, then open PreparadoActivity. State shared with other screens
 * lives in the Globales application object: the connected device, the connection state, and the
 * selected customer code that drives the toolbar and top colour. onResume arms a one-second timer
 * that sends one status request, and onPause cancels it. Two broadcast receivers are registered in
 * onCreate and unregistered in onDestroy, and their dialogs send the user back to MainActivity
 * with a request to enable Bluetooth.
 */
package com.selronia.ozonoapp;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

/**
 * Implements both library callback interfaces so it can register itself on the shared service in
 * onCreate; of these callbacks, only onDataRead has a body, and it takes no action yet.
 */
public class MenuActivity extends AppCompatActivity implements BluetoothService.OnBluetoothScanCallback, BluetoothService.OnBluetoothEventCallback {

    private Button ultima_prueba_button, automocion_button, local_button, favorito_button, ajustes_button, apariencia_button;
    /**
     * Null until the first onResume; each onResume replaces it, and onPause and getStatusScreen
     * cancel whichever timer is current.
     */
    private CountDownTimer countTimer;
    Globales globales;
    private View viewFabricanteColorTop;
    private Toolbar  appBarLayoutCA, appBarLayoutAD;
    private TextView  conectadoTitleText;
    /**
     * mService is the library's default shared instance, so a connection opened on another screen
     * is reused here; mWriter writes through it, and every frame sent from this class is passed
     * through Util.setEncryptMethod first.
     */
    private BluetoothService mService;
    private BluetoothWriter mWriter;

    /**
     * Request code sent with the enable-Bluetooth request from both receiver dialogs.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        // The cast only succeeds because the application class is Globales; any other Application
        // subclass would throw ClassCastException here.
        globales = (Globales) getApplicationContext();

        ultima_prueba_button = findViewById(R.id.menu_ultima_medida);
        automocion_button = findViewById(R.id.menu_automocion);
        local_button = findViewById(R.id.menu_local);
        favorito_button = findViewById(R.id.menu_favorito);
        ajustes_button = findViewById(R.id.menu_ajustes);
        apariencia_button = findViewById(R.id.menu_apariencia);
        appBarLayoutCA = findViewById(R.id.appBarLayoutCA);
        appBarLayoutAD = findViewById(R.id.appBarAutodiag);
        viewFabricanteColorTop = findViewById(R.id.view_fabricante_color_top);
        // Applied before the listeners so the first frame already shows the stored code's toolbar;
        // onResume applies it again after the code may have changed.
        setToolbarFabricante();

        apariencia_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(MenuActivity.this);
            }
        });

        ultima_prueba_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0, time 0, one cycle, rest 0 gives the frame {0x73, 0, 0, 1, 0, 0x00}; it
                // is written before startActivity, so the device gets the selection before
                // PreparadoActivity appears.
                setS_seleccion_favorito(0, 0, 1, 0);
                Intent intent = new Intent(MenuActivity.this, PreparadoActivity.class);
                startActivity(intent);
            }
        });
        automocion_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, AutomocionActivity.class);
                startActivity(intent);
            }
        });
        local_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, LocalActivity.class);
                startActivity(intent);
            }
        });
        favorito_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same frame as the last-test button but with mode 3: {0x73, 3, 0, 1, 0, 0x00}.
                setS_seleccion_favorito(3, 0, 1, 0);
                Intent intent = new Intent(MenuActivity.this, PreparadoActivity.class);
                startActivity(intent);
            }
        });
        ajustes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MenuActivity.this, AjustesActivity.class);
                startActivity(intent);
            }
        });

        this.mService = BluetoothService.getDefaultInstance();
        this.mWriter = new BluetoothWriter(mService);
        conectadoTitleText = findViewById(R.id.conectadoTitleText);
        // The device name is shown only when one is stored; otherwise the text keeps its layout
        // value.
        if (globales.getDevice() != null) {
            conectadoTitleText.setText(getResources().getString(R.string.conectado_a) + " " + globales.getDevice().getName());
        }
        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Each receiver registered here is unregistered in onDestroy; Android throws
        // IllegalArgumentException when unregistering a receiver that was never registered, so the
        // two places must stay paired.
        registerReceiver(mReceiver, filter);

        // Register for broadcasts on BluetoothAdapter Desconnect
        IntentFilter filterDesconnect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiverDesconnect, filterDesconnect);

        // Registering this activity on the shared service is what routes device replies to
        // onDataRead below.
        mService.setOnScanCallback(this);
        mService.setOnEventCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new timer on every resume means a status request goes out about one second after the
        // menu returns to the front.
        setTimer();
        setToolbarFabricante();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The status request of onResume is not sent once another screen is in front.
        countTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so neither receiver can touch views of a destroyed
        // activity.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverDesconnect);
        super.onDestroy();
    }


    public void setToolbarFabricante() {
        // Only codes 1111, 2222 and 3333 are handled: 1111 shows the first bar, 3333 the second,
        // 2222 hides both; any other value leaves visibility and colour as they were.
        switch (globales.getFabricante_selecionado()) {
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


    public void setS_seleccion_favorito(int modo_trabajo, int tiempo_aplicacion, int numero_ciclos, int tiempo_reposo)
    {
        // The casts keep only the low eight bits, so a value above 255 wraps, e.g. 300 becomes 44;
        // the frame always ends with a 0x00 sixth byte.
        byte[] array = {0x73, (byte)modo_trabajo, (byte)tiempo_aplicacion, (byte)numero_ciclos, (byte)tiempo_reposo, 0x00};
        mWriter.write(Util.setEncryptMethod(array));
    }

    /*OBTENER LA PANTALLA DE OZONO EN QUE ESTA EL DISPOSITIVO*/
    public void setStatus() {
        // The status request is the four characters #STS, sent through the same encryption step as
        // the selection frame.
        byte[] array = {'#', 'S', 'T', 'S'};
        mWriter.write(Util.setEncryptMethod(array));
    }

    /*RECONOCER RESPUESTA DEL DISPOSITVO OZONO POR BLUETOOTH*/
    @Override
    public void onDataRead(final byte[] buffer, int length) {
        // Replies starting with '#' are skipped; others are dispatched on their first byte, where
        // 0x73 matches the command byte of setS_seleccion_favorito but triggers nothing yet. The
        // length argument is not consulted.
        if(buffer[0] != '#') {
            switch (buffer[0]) {
                case 0x73:
                    break;
            }
        }
    }

    /*TIME ELECTRONIC*/
    public void setTimer() {
        // A one-shot, one-second countdown that sends a single status request when it finishes. It
        // does not repeat. Each onResume builds a new timer and replaces countTimer; onPause
        // cancels it.
        countTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                // CountDownTimer calls back on the looper of the thread that created it, here the
                // main thread, so the write happens on the UI thread.
                setStatus();
            }
        }.start();
    }

    /**
     * Screen number 2 cancels the pending timer before opening PreparadoActivity, so no status
     * request fires after this screen leaves; other numbers are ignored.
     */
    public void getStatusScreen(int numberPantalla) {
        switch (numberPantalla) {
            case 2:
                countTimer.cancel();
                startActivity(new Intent(MenuActivity.this, PreparadoActivity.class));
                break;
        }
    }

    /*DETECTAR BACK*/
    @Override
    public void onBackPressed() {
        // Only a connected state asks for confirmation; in any other state back leaves the screen
        // at once.
        if (globales.device_bluetoothState == globales.CONECTADO) {
            dialogAlertSalir();
        } else {
            super.onBackPressed();
        }
    }

    /*SHOW ALERT*/
    private void dialogAlertSalir(){
        final AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.salir_desconexion_ozono));
        alertDialog.setMessage(getResources().getString(R.string.pulsarsi_desconexion));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Disconnects before leaving; calling MenuActivity.super.onBackPressed bypasses
                // this class's override, so the confirmation dialog does not open again.
                mService.disconnect();
                MenuActivity.super.onBackPressed();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    @Override
    public void onDeviceName(String s) {

    }

    @Override
    public void onToast(String message) {

    }

    @Override
    public void onDataWrite(byte[] buffer) {

    }


    // Create a BroadcastReceiver for ACTION_STATE_CHANGED
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra defaults to BluetoothAdapter.ERROR, which matches no case and is
                // ignored, as are the turning-on and on states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // When the adapter is fully off, the state is marked disconnected and the
                        // title updated, with no dialog; the dialog comes from the earlier
                        // turning-off broadcast.
                        globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                        conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                        alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));

                        // OK clears back to MainActivity and then asks the system to turn
                        // Bluetooth on. This dialog stays cancelable, unlike the disconnect one.
                        alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
                                    }
                                });
                        alertDialog.show();
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mReceiverDesconnect = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter is by action only and the code does not read the device extra, so a link
            // drop of any device triggers this dialog.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));
                // Not cancelable, so tapping OK is the only way out.
                alertDialog.setCancelable(false);
                alertDialog.setButton(alertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MenuActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);

                                // The shared state becomes disconnected only when OK is tapped,
                                // not when the broadcast arrives.
                                globales.setDevice_bluetoothState(Globales.DESCONECTADO);
                            }
                        });
                alertDialog.show();
            }
        }
    };

    @Override
    public void onDeviceDiscovered(BluetoothDevice bluetoothDevice, int i) {

    }

    @Override
    public void onStatusChange(BluetoothStatus bluetoothStatus) {

    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    /*CUTSTOM DIALOG*/
    public void showDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close it; only the close button or a matching code does.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.personalizacion);

        final EditText editCodigo_Cliente = dialog.findViewById(R.id.codigo_cliente);
        TextView  peticionCodigo = dialog.findViewById(R.id.peticion_codigo);

        ImageButton closeButton = dialog.findViewById(R.id.close_button_dialog);
        Button nextButton = dialog.findViewById(R.id.next_button_dialog);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text must equal the digits exactly, so "1111 " with a trailing space is
                // rejected; code 2222 is not accepted here.
                if(editCodigo_Cliente.getText().toString().equals(String.valueOf(1111))) {
                    globales.setFabricante_selecionado(1111);
                    Toast.makeText(dialog.getContext(), "Código CA", Toast.LENGTH_SHORT).show();
                    dialog.cancel();

                    // ACTUALIZAR LA ACTIVITY
                    Intent intent = new Intent(MenuActivity.this, MenuActivity.class);
                    // Under the default launch mode, CLEAR_TOP finishes this instance and
                    // recreates it, so onCreate reruns and the toolbar follows the new code.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else if(editCodigo_Cliente.getText().toString().equals(String.valueOf(3333))) {
                    globales.setFabricante_selecionado(3333);
                    Toast.makeText(dialog.getContext(), "Código AD", Toast.LENGTH_SHORT).show();
                    dialog.cancel();

                    // ACTUALIZAR LA ACTIVITY
                    Intent intent = new Intent(MenuActivity.this, MenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }else {
                    Toast.makeText(dialog.getContext(), "Código erroneo", Toast.LENGTH_SHORT).show();
                }
                /*PERSISTENCIA DATOS*/
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE).edit();
                editor.putString("fabricante",String.valueOf(globales.getFabricante_selecionado()));
                editor.commit();
            }
        });

        dialog.show();
    }
}
