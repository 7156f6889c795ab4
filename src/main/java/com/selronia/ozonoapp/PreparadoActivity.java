/*
 * Runs a device session screen for the device stored in Globales. It sends short command byte
 * arrays through the shared BluetoothService, and onDataRead routes each reply by its first byte
 * to handlers that fill the fields and choose which layout panel is visible. A one-second
 * CountDownTimer (countUtimer) re-arms itself through the 'u' replies and keeps polling while the
 * ready panel or the options dialog is up. setTimerStatus schedules status queries for statuses 7
 * and 8. screen_state remembers the last applied status so panels are switched only on a change,
 * and eol_state puts a confirmation dialog in front of the start button. Two broadcast receivers,
 * registered in onCreate and removed in onDestroy, react when the adapter switches off or a link
 * drops.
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
 * Registers itself as both the scan callback and the event callback of the shared service in
 * onCreate, so device replies arrive in onDataRead. The scan and status callbacks are left empty.
 */
public class PreparadoActivity extends AppCompatActivity implements BluetoothService.OnBluetoothScanCallback,
            BluetoothService.OnBluetoothEventCallback {

        private EditText edit_tipo;
        private EditText edit_vr;
        private EditText edit_nd;
        private EditText edit_tiempo;
        private EditText edit_nivel;
        private Button button_cancel;
        private Button button_start;
        private LinearLayout linearPreparado;
        private LinearLayout linearAbandone;
        private LinearLayout linearGenerando;
        private TextView textTiempoAbandone;
        private ProgressBar progressBarTempAbadone;
        private TextView textO3Generando;
        private TextView textTiempoGenerando;
        private ProgressBar progressBarTempGenerando;
        private Button cancelarButtonGenerando;
        private LinearLayout linearTempGenerando;
        private LinearLayout linearCancelando;
        private LinearLayout linearCompletado;
        private TextView textGenerando;
        private LinearLayout linearInicializando;
        private TextView conectadoTitleText;
        private Button comenzarButtonOzono;
        private ProgressBar progressBarO3;

        private Toolbar appBarLayoutCA, appBarLayoutAD;
        private View viewFabricanteColorTop;

        /**
         * The application object, cast in onCreate. It holds the selected device, the manufacturer
         * code and the connection state that other activities read through the application
         * context.
         */
        Globales globales;
        /**
         * mWriter wraps the shared default service instance. Every command method below writes
         * through it after passing its bytes to Util.setEncryptMethod.
         */
        private BluetoothService mService;
        private BluetoothWriter mWriter;
        private BluetoothAdapter mBluetoothAdapter;
        private static final int REQUEST_ENABLE_BT = 1;

        /**
         * Non-null only while a dialog built by showDialogEstadoOpciones is held. Every panel
         * switch that dismisses the dialog also resets this field to null, and that null is how
         * getStatusScreen knows it must show the dialog again.
         */
        private Dialog dialogOpciones;

        /**
         * Last status value applied to the panels. It starts at -1 so that the first non-negative
         * status reported always counts as a change.
         */
        private int screen_state = -1;
        /**
         * Set from Util.getZE25Status on each in-range 'u' reply and on each 'w' reply handled on
         * the generating panel. While it is true the level text is blanked and the start button
         * asks for confirmation before arming.
         */
        private boolean eol_state = false;
        /**
         * Reset to 0 in onCreate and overwritten from Util.getTiempoGeneral on each 'u' reply
         * whose status is in range.
         */
        private int tiempo_generar = 0;

        /**
         * Handle of the pending one-second poll. Null means no poll is scheduled; setUTimer checks
         * this so it never starts a second timer.
         */
        private CountDownTimer countUtimer;
        private CountDownTimer countWTimer;
        /**
         * Newest timer started by setTimerStatus. Case 2 of getStatusScreen cancels it so that a
         * queued status query does not fire after the screen returns to the ready panel.
         */
        private CountDownTimer countTimerStatus;




        /**
         * Follows adapter state changes. On STATE_OFF it marks the link DESCONECTADO and updates
         * the title; on STATE_TURNING_OFF it shows an alert; every other state is ignored.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the fallback used when the extra is absent, and it matches neither
                    // case below.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state){
                        case BluetoothAdapter.STATE_OFF:
                            globales.setDevice_bluetoothState(globales.DESCONECTADO);
                            conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth) );
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            AlertDialog alertDialog = new AlertDialog.Builder(PreparadoActivity.this).create();
                            alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                            alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // CLEAR_TOP returns to an existing MainActivity and removes
                                    // the activities stacked above it. The system is then asked to
                                    // turn Bluetooth back on, with REQUEST_ENABLE_BT as the
                                    // request code.
                                    Intent intent = new Intent( PreparadoActivity.this , MainActivity.class );
                                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity( intent );
                                    Intent enableIntent= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableIntent,
                                            REQUEST_ENABLE_BT);
                                }
                            });
                            alertDialog.show();
                            break;
                    }
                }
            }
        };

        /**
         * Reacts to every ACL disconnection broadcast by updating the title and showing an alert.
         * The shared state is set to DESCONECTADO only when OK is pressed, after navigating to
         * MainActivity and requesting that Bluetooth be enabled.
         */
        private final BroadcastReceiver mReceiverDesconnect = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth) );
                    AlertDialog alertDialog = new AlertDialog.Builder(PreparadoActivity.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.titleBluetoothOff));
                    alertDialog.setMessage(getResources().getString(R.string.textBluetoothOff));
                    // Non-cancelable, so back or a tap outside cannot close the dialog without
                    // taking the OK path that updates the shared state.
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentMain = new Intent( PreparadoActivity.this , MainActivity.class );
                            intentMain.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity( intentMain );
                            Intent enableIntent= new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableIntent,
                            REQUEST_ENABLE_BT);
                            globales.setDevice_bluetoothState(globales.DESCONECTADO);
                        }
                    });
                    alertDialog.show();
                }
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.preparado_screen);
            // The cast needs the application class to be Globales. All view lookups below must
            // finish before setToolbarFabricante and the receivers run, because those write into
            // these views.
            globales = ((Globales) getApplicationContext() );
            edit_tipo = findViewById(R.id.edit_tipo);
            edit_vr = findViewById(R.id.edit_vr);
            edit_nd = findViewById(R.id.edit_nd);
            edit_tiempo = findViewById(R.id.edit_tiempo);
            edit_nivel = findViewById(R.id.edit_nivel);
            button_cancel = findViewById(R.id.cancel_button);
            button_start = findViewById(R.id.start_button);

            linearPreparado= findViewById(R.id.linearPreparado);
            linearAbandone= findViewById(R.id.linearAbandone);
            linearGenerando= findViewById(R.id.linearGenerando);

            textTiempoAbandone= findViewById(R.id.tiempo_abandone);
            progressBarTempAbadone= findViewById(R.id.progressTemp);

            textO3Generando= findViewById(R.id.text_o3_generando);
            textTiempoGenerando= findViewById(R.id.text_temp_generando);
            progressBarTempGenerando= findViewById(R.id.progressGenerando);
            cancelarButtonGenerando = findViewById(R.id.cancelar_button_generando);
            linearTempGenerando= findViewById(R.id.linearTempGenerando);
            linearCancelando= findViewById(R.id.linearCancelando);
            linearCompletado= findViewById(R.id.linearCompletado);
            textGenerando = findViewById(R.id.text_generando);
            linearInicializando = findViewById(R.id.linearInicializando);
            conectadoTitleText = findViewById(R.id.conectadoTitleText);
            comenzarButtonOzono =  findViewById(R.id.comenzar_button_ozono);
            progressBarO3  = findViewById(R.id.progressO3);

            appBarLayoutCA = findViewById(R.id.appBarLayoutCA);
            appBarLayoutAD = findViewById(R.id.appBarAutodiag);
            viewFabricanteColorTop = findViewById(R.id.view_fabricante_color_top);

        setToolbarFabricante();

            // The device name is shown only when a device is stored; otherwise the title keeps the
            // text from the layout.
            if (globales.getDevice()!= null) {
                conectadoTitleText.setText(getResources().getString(R.string.conectado_a) + " " + globales.getDevice().getName());
            }

            // The screen starts on the ready panel, and later status replies move it to other
            // panels through getStatusScreen.
            linearPreparado.setVisibility(View.VISIBLE);
            linearAbandone.setVisibility(View.GONE);
            linearGenerando.setVisibility(View.GONE);

            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the poll before leaving, so this screen's timer does not send another
                    // request after the menu opens.
                    controlUtimerState();
                    Intent intentMenu = new Intent( PreparadoActivity.this , MenuActivity.class );
                    startActivity( intentMenu);

                }
            });

            cancelarButtonGenerando.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCancelar();
                }
            });

            comenzarButtonOzono.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the start command and reveals the time panel at once, without waiting
                    // for the device's reply.
                    setStartOzono();
                    linearTempGenerando.setVisibility(View.VISIBLE);
                }
            });

            button_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When eol_state is set, arming waits for the confirmation dialog. Otherwise
                    // the poll is stopped and the arm command goes out straight away.
                    if (eol_state) {
                        dialogAlertEOL_generar();
                    } else {
                        controlUtimerState();
                        // A reply starting with 'a' makes onDataRead send the start command, and a
                        // following 'g' reply sends the status query. One press therefore runs
                        // arm, start and status in that order, as long as the device answers each
                        // step.
                        setArmado();
                    }

                }
            });

            // Both callbacks are set on the shared default instance so that replies reach this
            // activity's onDataRead.
            mService = BluetoothService.getDefaultInstance();
            mWriter = new BluetoothWriter(mService);
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered here and unregistered in onDestroy. The two pairs of calls must stay
            // matched, because unregisterReceiver throws for a receiver that was never registered.
            registerReceiver(mReceiver, filter);
            IntentFilter filterDisconect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(mReceiverDesconnect,filterDisconect);
            mService.setOnScanCallback(this);
            mService.setOnEventCallback(this);
            tiempo_generar = 0;

            // Always true at this point, because the ready panel was just made visible. The first
            // poll is therefore scheduled one second after creation.
            if (linearPreparado.getVisibility() == View.VISIBLE) {
                setUTimer();
            }

        }

        @Override
        protected void onResume() {
            super.onResume();
            setToolbarFabricante();

            // The null check in setUTimer keeps this call from stacking a second poll when
            // onCreate has already started one.
            if (linearPreparado.getVisibility() == View.VISIBLE) {
                setUTimer();
            }
        }

        @Override
        protected void onDestroy() {
            // Undoes both registerReceiver calls made in onCreate, before the superclass teardown
            // runs.
            unregisterReceiver(mReceiver);
            unregisterReceiver(mReceiverDesconnect);
            super.onDestroy();
        }

        /**
         * Chooses the visible toolbar and the color of the top strip from the manufacturer code in
         * Globales. Any code other than the three handled leaves the views as the layout defines
         * them. It is called from onCreate and again from onResume, so a selection changed on
         * another screen shows on return.
         */
        public void  setToolbarFabricante() {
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

        /**
         * Sent when the poll timer finishes. onDataRead passes replies whose first byte is 'u' to
         * setUValues, which re-arms the poll.
         */
        public void getU() {

            byte MESSAGE_CMD_U[]={0x75};
            mWriter.write(Util.setEncryptMethod(MESSAGE_CMD_U));

        }
        /**
         * Status query. It is sent after a 'g' reply, by each setTimerStatus timer, and from
         * setWValues when the countdown reaches zero or when no countdown panel is visible.
         */
        public void setStatus() {

            byte MESSAGE_CMD[]={0x23, 0x53, 0x54, 0x53};
            mWriter.write(Util.setEncryptMethod(MESSAGE_CMD));

        }

        /**
         * Sent by the start-session button and automatically after an 'a' reply.
         */
        public void setStartOzono() {
            byte MESSAGE_CMD_RUN_g[]={0x67};
            mWriter.write(Util.setEncryptMethod(MESSAGE_CMD_RUN_g));

        }

        /**
         * Sent from the start button, either directly or after confirmation in
         * dialogAlertEOL_generar when eol_state is set.
         */
        public void setArmado() {

            byte MESSAGE_CMD_ARMADO_a[]={0x61};
            mWriter.write(Util.setEncryptMethod(MESSAGE_CMD_ARMADO_a));

        }
        /**
         * Sent by the cancel button on the generating panel. The screen changes only when a later
         * status report brings a new value.
         */
        public void setCancelar() {

            byte MESSAGE_CMD_CANCELAR_q[]={0x71};
            mWriter.write(Util.setEncryptMethod(MESSAGE_CMD_CANCELAR_q));

        }


        @Override
        public void onDeviceDiscovered(BluetoothDevice device, int rssi) {

        }

        @Override
        public void onStartScan() {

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

        /**
         * Routes each reply by its first byte, and ignores bytes other than the five handled. The
         * '#' and 'w' branches read buffer[1]. setWValues reads up to index 7 and setUValues up to
         * index 11, so replies must be at least that long.
         */
        @Override
        public void onDataRead(byte[] buffer, int length) {
            if (buffer[0] == 'u' ) {
                setUValues(buffer);
            } else if (buffer[0] == 'a' ) {
                setStartOzono();
            } else {
                if (buffer[0] == '#') {
                    getStatusScreen(buffer[1]);
                } else if (buffer[0] == 'g') {
                    setStatus();
                } else if (buffer[0] == 'w'){
                    // Values are applied first, against the panel that was visible before
                    // getStatusScreen processes this reply's status.
                    setWValues(buffer);
                    getStatusScreen(buffer[1]);
                }
            }
        }

        @Override
        public void onStatusChange(BluetoothStatus status) {

        }



        /**
         * The status in u[1] is applied only when it lies in 0..14, and outside that range no
         * field changes. For example, a reply with u[1]=2 and u[2]=3 shows linearPreparado and the
         * vehicle label for case 3.
         */
        public void setUValues(byte[] u){

            if (u[1] >= 0  && u[1] < 15){
                getStatusScreen(u[1]);
                getVehiculoState(u[2]);
                // u[3] is a signed Java byte, so stored values above 127 display as negative
                // numbers.
                edit_nd.setText(String.valueOf(u[3]));
                edit_vr.setText(String.valueOf(Util.getVR(u)));
                edit_tiempo.setText(String.valueOf(Util.getTiempoGeneral(u)));
                tiempo_generar = Util.getTiempoGeneral(u);
                edit_nivel.setText(String.valueOf(Util.getNivelO3(u)));
                // u[11] carries the flag read by Util.getZE25Status. When the flag is set, the
                // level field is cleared right after being filled.
                eol_state = Util.getZE25Status(u[11]);
            if (eol_state) {
                    edit_nivel.setText("");
                }
            }
            // Runs on every 'u' reply, in range or not. A late 'u' reply therefore starts the poll
            // again, even after controlUtimerState has stopped it.
            setUTimer();
        }

        /**
         * Updates whichever countdown panel is visible from a 'w' reply. w[7] is tested first for
         * a system error, and on the generating panel it also sets eol_state. On an error only the
         * error dialog is shown; when neither countdown panel is visible, the device is only asked
         * for status.
         */
        public void setWValues(byte[] w){
            if (!Util.getErrorSistema(w[7])) {
                if (linearAbandone.getVisibility() == View.VISIBLE) {
                    int tiempoAbandone = Util.getTiempoAbandone(w);
                    textTiempoAbandone.setText(String.valueOf(tiempoAbandone) + getResources().getString(R.string.espere));
                    progressBarTempAbadone.setProgress(tiempoAbandone);
                } else if (linearGenerando.getVisibility() == View.VISIBLE) {
                    int tiempoAbandone = Util.getTiempoAbandone(w);
                    float nivelO3 = Util.getNivelO3Generando(w);
                    if (nivelO3 > 1) {
                        linearTempGenerando.setVisibility(View.VISIBLE);
                    }

                    linearTempGenerando.setVisibility(View.VISIBLE);
                    // Formatted by timerConversionSecondsAndMinutes, so 90 shows as 2 minutes,
                    // while the progress bar still gets the raw value 90.
                    textTiempoGenerando.setText(timerConversionSecondsAndMinutes(tiempoAbandone));
                    progressBarTempGenerando.setProgress(tiempoAbandone);
                    textO3Generando.setText(String.valueOf(nivelO3));
                    // The int cast drops the fraction, so a level of 3.7 fills the bar to 3.
                    progressBarO3.setProgress((int)nivelO3);
                    eol_state = Util.getZE25Status(w[7]);
                    if (eol_state) {
                        textO3Generando.setText("");
                    }
                    // At zero the device is asked for status, and that status reply can move the
                    // screen to the next panel.
                    if (tiempoAbandone == 0) {
                        setStatus();
                    }

                } else {
                    setStatus();
                }
            } else {
                dialogErrorSistema();
            }
        }

        /**
         * Values up to and including 60 are shown as seconds. Larger values are rounded up to
         * whole minutes with (time + 59) / 60, so 61 and 120 both give 2, while 121 gives 3. Each
         * branch uses a single unit string whatever the count.
         */
        public String timerConversionSecondsAndMinutes(int time) {
            String formatedTime="";
            if (time <=60) {
                formatedTime = time + " " + getResources().getString(R.string.segundos);
            } else {
                int minutes = (time + 59)/60;
                formatedTime = minutes + " " + getResources().getString(R.string.minuto);
            }
            return formatedTime;
        }

        /**
         * Maps the vehicle code taken from u[2] to an upper-cased label. Codes outside 0..6 leave
         * the previous text in place.
         */
        public void getVehiculoState(int vehiculo){
            switch (vehiculo){
                case 0:
                    edit_tipo.setText(getResources().getString(R.string.turismo).toUpperCase());
                    break;
                case 1:
                    edit_tipo.setText(getResources().getString(R.string.turismo_grande).toUpperCase());
                    break;
                case 2:
                    edit_tipo.setText(getResources().getString(R.string.furgoneta).toUpperCase());
                    break;
                case 3:
                    edit_tipo.setText(getResources().getString(R.string.furgon).toUpperCase());
                    break;
                case 4:
                    edit_tipo.setText(getResources().getString(R.string.minibus).toUpperCase());
                    break;
                case 5:
                    edit_tipo.setText(getResources().getString(R.string.autobus).toUpperCase());
                    break;
                case 6:
                    edit_tipo.setText(getResources().getString(R.string.menu_local).toUpperCase());
                    break;
            }
        }

        /**
         * Schedules one getU call a second from now, and onFinish clears the handle so that the
         * next 'u' reply can schedule the following poll. Because of the null check, repeated
         * calls within that second share one pending poll.
         */
        public void setUTimer () {

                if (countUtimer == null) {
                    countUtimer = new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            getU();
                            countUtimer = null;
                        }

                    }.start();
                }


        }

        /**
         * Each call starts a new one-second timer that sends one status query, and only the newest
         * timer is kept in countTimerStatus. getStatusScreen calls this on every report of status
         * 7 or 8, so in those states a status query goes out about a second after each reply.
         */
        public void setTimerStatus () {
                countTimerStatus = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        setStatus();
                    }

                }.start();
        }

        /**
         * Handles a status in two stages. The first block runs on every report and keeps the right
         * requests going; the switch runs only when the status differs from screen_state and swaps
         * the visible panel. For example, repeated reports of 7 each schedule a status query, but
         * only the first one shows linearCompletado.
         */
        public void getStatusScreen(int status) {
            if (status == 2){
                setUTimer();
            } else if (status == 7 || status == 8) {
                setTimerStatus();
            } else if (status>=9)  { //Recibe Estados de Opciones
                if (dialogOpciones == null) {
                    showDialogEstadoOpciones(this);
                } else if (!dialogOpciones.isShowing()) {
                    showDialogEstadoOpciones(this);
                }
                setUTimer();

            }
            // A status of 3, or any other value not listed below, updates screen_state without
            // touching the panels.
            if (screen_state != status) {
                screen_state = status;
                switch (screen_state) {
                    case 0:
                        linearTempGenerando.setVisibility(View.GONE);
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.GONE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.VISIBLE);
                        // Each case that dismisses the dialog also nulls the field, so the next
                        // report of 1 or of 9 and above builds a fresh dialog.
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }
                        break;
                    // Status 1 leaves the panels as they are and only adds the options dialog if
                    // none exists, then keeps the poll running.
                    case 1:
                        if (dialogOpciones == null) {
                            showDialogEstadoOpciones(this);
                        }
                        setUTimer();
                        break;
                    case 2:
                        // Cancels only the newest pending status query. The 'u' poll for status 2
                        // was already started in the first block.
                        if (countTimerStatus != null) {
                            countTimerStatus.cancel();
                        }
                        linearTempGenerando.setVisibility(View.GONE);
                        linearPreparado.setVisibility(View.VISIBLE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.GONE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }

                        break;
                    case 4:
                        // Statuses 4 and 5 stop the 'u' poll, so further updates on these panels
                        // come only from the 'w' replies handled in setWValues.
                        controlUtimerState();
                        linearTempGenerando.setVisibility(View.GONE);
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.VISIBLE);
                        linearGenerando.setVisibility(View.GONE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }

                        break;
                    case 5:
                        controlUtimerState();
                        textGenerando.setText(getResources().getString(R.string.generando));
                        linearTempGenerando.setVisibility(View.GONE);
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.VISIBLE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }
                        break;
                    case 6:
                        // Status 6 reuses the generating panel with a different heading and keeps
                        // the time panel shown. Unlike statuses 4 and 5, it does not stop the 'u'
                        // poll.
                        linearTempGenerando.setVisibility(View.VISIBLE);
                        textGenerando.setText(getResources().getString(R.string.limpiando));
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.VISIBLE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }
                        break;
                    // Statuses 7 and 8 leave linearTempGenerando as it was, unlike the other
                    // panel-switching cases.
                    case 7:
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.GONE);
                        linearCancelando.setVisibility(View.GONE);
                        linearCompletado.setVisibility(View.VISIBLE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }
                        break;
                    case 8:
                        linearPreparado.setVisibility(View.GONE);
                        linearAbandone.setVisibility(View.GONE);
                        linearGenerando.setVisibility(View.GONE);
                        linearCancelando.setVisibility(View.VISIBLE);
                        linearCompletado.setVisibility(View.GONE);
                        linearInicializando.setVisibility(View.GONE);
                        if (dialogOpciones != null) {
                            dialogOpciones.dismiss();
                            dialogOpciones = null;
                        }


                        break;

                }
            }
        }

        /**
         * Stops and forgets the pending poll. Clearing the field lets setUTimer start a new poll
         * later.
         */
        private void controlUtimerState() {
            if (countUtimer != null) {
                countUtimer.cancel();
                countUtimer = null;
            }
        }

        /**
         * Builds a new untitled, non-cancelable dialog on each call and stores it in
         * dialogOpciones, replacing any earlier reference. Callers check that field first so
         * dialogs do not stack.
         */
        public void showDialogEstadoOpciones(Activity activity){
            dialogOpciones = new Dialog(activity);
            dialogOpciones.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogOpciones.setCancelable(false);
            dialogOpciones.setContentView(R.layout.detalle_opciones_screen);
            dialogOpciones.show();

        }


        /**
         * Leaving while the link is marked CONECTADO requires confirmation; otherwise back works
         * as usual.
         */
        @Override
        public void onBackPressed() {
            if (globales.device_bluetoothState == globales.CONECTADO) {
                dialogAlertSalir();
            } else {
                super.onBackPressed();
            }

        }

        /**
         * Yes disconnects the service, marks the shared state DESCONECTADO and then runs the
         * normal back navigation through the superclass. No only closes the dialog.
         */
        private void dialogAlertSalir() {
            final AlertDialog alertDialog = new AlertDialog.Builder(PreparadoActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.salir_desconexion_ozono));
            alertDialog.setMessage(getResources().getString(R.string.pulsarsi_desconexion));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mService.disconnect();
                    globales.setDevice_bluetoothState(globales.DESCONECTADO);
                    PreparadoActivity.super.onBackPressed();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        }

        /**
         * Shown when eol_state is set. Yes stops the poll the same way controlUtimerState does,
         * then sends the arm command.
         */
        private void dialogAlertEOL_generar() {
            final AlertDialog alertDialog = new AlertDialog.Builder(PreparadoActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.sensorO3));
            alertDialog.setMessage(getResources().getString(R.string.sensor03_agotado));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (countUtimer != null) {
                        countUtimer.cancel();
                    }
                    countUtimer = null;
                    setArmado();
                    alertDialog.cancel();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        }

        /**
         * Both buttons disconnect the service and mark the link DESCONECTADO, so either answer
         * ends the session and the dialog only informs the user.
         */
        private void dialogErrorSistema() {
            final AlertDialog alertDialog = new AlertDialog.Builder(PreparadoActivity.this).create();
            alertDialog.setTitle(getResources().getString(R.string.error_sistema_title));
            alertDialog.setMessage(getResources().getString(R.string.error_sistema_text));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    mService.disconnect();
                    globales.setDevice_bluetoothState(globales.DESCONECTADO);
                    alertDialog.cancel();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mService.disconnect();
                    globales.setDevice_bluetoothState(globales.DESCONECTADO);
                    alertDialog.cancel();
                }
            });
            alertDialog.show();
        }



    }
