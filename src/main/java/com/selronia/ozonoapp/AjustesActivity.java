/*
 * Drives the settings screen of a Bluetooth-connected device. It sends encrypted byte commands
 * through the shared BluetoothService and reacts to the replies in onDataRead. On creation it
 * sends a configuration command with all fields zero; a reply whose first byte is 99 fills the
 * language spinner and sound checkbox and may switch the app locale, which restarts the screen.
 * Pressing save first sends a status request, and the status reply either raises a warning dialog
 * or triggers a configuration write built from the spinner position and checkbox. Language changes
 * reach later resumes through the cambioLang flag in the Globales application object, and two
 * broadcast receivers, registered in onCreate and removed in onDestroy, report Bluetooth switching
 * off or disconnecting.
 */
package com.selronia.ozonoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selronia.ozonoapp.Utilidades.Globales;
import com.selronia.ozonoapp.Utilidades.LocaleHelper;
import com.selronia.ozonoapp.Utilidades.Util;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothStatus;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothWriter;

import java.util.Locale;

/**
 * Clase que implementa la funcionalidad del la pantalla configuraciones.
 */
public class AjustesActivity extends AppCompatActivity implements BluetoothService.OnBluetoothScanCallback, BluetoothService.OnBluetoothEventCallback {

    /**
     * Spinner positions follow LANG_VALUES. The position is sent to the device as its language
     * index, and setCValues sets it from the device's reply.
     */
    private Spinner spinner_idioma;
    /**
     * Application-wide object cast from getApplicationContext. It holds the connected device,
     * manufacturer code, Bluetooth state and the cambioLang flag read in onResume.
     */
    Globales globales;
    private Button guardarAjustesButton;
    private TextView conectadoTitleText;
    private CheckBox checkBoxSonido;
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Default shared instance from the library. onCreate installs this activity as its scan and
     * event callback, so device data arrives in onDataRead.
     */
    private BluetoothService mService;
    private BluetoothWriter mWriter;
    /**
     * Assigned only by setTimer. getStatusScreen cancels it, so setTimer must have run before
     * getStatusScreen receives status 2.
     */
    private  CountDownTimer countTimer;
    private View viewFabricanteColorTop;
    private Toolbar appBarLayoutCA ,appBarLayoutAD;
    private Button cancelarButtonSeleccion;
    /**
     * Order matters: index i here is the language code exchanged with the device, and setLanguage
     * maps 0 to 4 to es, en, pt, fr, it in this same order.
     */
    String [] LANG_VALUES  ={  "ES","EN", "PT", "FR","IT" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ajustes_screen);
        globales = (Globales) getApplicationContext();
        spinner_idioma         = findViewById(R.id.spinner_idioma);
        guardarAjustesButton   = findViewById(R.id.guardar_ajustes_button);
        cancelarButtonSeleccion =findViewById(R.id.cancelar_button_ajustes);


        checkBoxSonido         = findViewById(R.id.check_sonido);
        appBarLayoutCA     = findViewById(R.id.appBarLayoutCA);
        appBarLayoutAD     = findViewById(R.id.appBarAutodiag);
        viewFabricanteColorTop          = findViewById(R.id.view_fabricante_color_top);
        // Must come after the three views above are looked up, because it changes their visibility
        // and colour.
        setToolbarFabricante();

        guardarAjustesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save does not write settings directly. It asks for the device status, and only a
                // status reply without a blocking code leads controlConfiguracion to send the
                // configuration.
                setStatus();
            }
        });

        cancelarButtonSeleccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the single-byte command 104. A reply starting with 104 opens
                // PreparadoActivity from onDataRead.
                setH_seleccion();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, LANG_VALUES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_idioma.setAdapter(adapter);

        spinner_idioma.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        globales=(Globales) getApplicationContext();
        // The writer wraps the shared service, so it must exist before the setC_configuration call
        // at the end of onCreate.
        mService=BluetoothService.getDefaultInstance();
        mWriter=new BluetoothWriter(mService);
        conectadoTitleText     = findViewById(R.id.conectadoTitleText);

        // With no stored device, the label keeps the text from the layout.
        if(globales.getDevice() != null){
            conectadoTitleText.setText(getResources().getString(R.string.conectado_a)+" "+globales.getDevice().getName());
        }

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Both receivers write to conectadoTitleText, so it is looked up above before they are
        // registered. They stay registered until onDestroy.
        registerReceiver(mReceiver, filter);

        IntentFilter filterDesconect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);// Indicates a low level disconnection.
        registerReceiver(mReceiverDesconnect, filterDesconect);
        mService.setOnScanCallback(this);
        mService.setOnEventCallback(this);

        // Sends mode, language and sound as zero as soon as the screen opens. A reply whose first
        // byte is 99 is then applied by setCValues.
        setC_configuration(0,0,0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // setLocale and setApplicationLanguage set this flag to 1. Resetting it before recreate()
        // keeps the recreated instance from recreating again in its own onResume.
        if(globales.getCambioLang() == 1){
           globales.setCambioLang(0);
           recreate();
        }
    }

    @Override
    protected void onDestroy() {
        // These pair with the registerReceiver calls in onCreate. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so both sides must be kept in step.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverDesconnect);
        super.onDestroy();
    }

    //Metodo que se encarga de aplicar el color de acuerdo al fabricante selecionado
    public void setToolbarFabricante (){
        // Codes other than 1111, 2222 and 3333 match no case and leave both toolbars and the top
        // bar as the layout defines them.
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

    /**
     * Metodo que convierte los 16 bits bajos de un entero en un array de dos bytes.
     */
    byte[] IntToByteArray(int n) {
        byte[] b = new byte[2];
        // The result is big-endian. For n = 300 (0x012C), b[0] = 1 and b[1] = 44. Bits above 16
        // are dropped, so 65836 (0x1012C) gives the same result.
        b[0] = (byte) ((n & 0xFF00) >> 8);
        b[1] = (byte) ((n & 0xFF) >> 0);
        return b;
    }

    //Metodo que envia al dispositivo el comando de configuracion (modo, idioma y sonido)
    public void setC_configuration(int modoOzono, int idioma, int sonido){
        // The casts keep only the low 8 bits, so modoOzono 128 from controlConfiguracion becomes
        // byte -128, bit pattern 0x80.
        byte[] mess = {99, (byte) modoOzono, (byte) idioma, (byte) sonido};

        // Each command in this class passes through Util.setEncryptMethod before reaching the
        // writer.
        mWriter.write(Util.setEncryptMethod(mess));
    }

    //Metodo para pedir a el dispositivo que envie los valores del status readding
    public void setStatus(){
        // Status request: first byte 35 followed by the characters S, T, S. The reply also starts
        // with 35 and carries a code in its second byte.
        byte [] mess = {35, 'S', 'T', 'S'};
        mWriter.write(Util.setEncryptMethod(mess));
    }

    public void setH_seleccion(){
        byte [] mess = {104};
        mWriter.write(Util.setEncryptMethod(mess));
    }

    @Override
    public void onStartScan(){}

    @Override
    public void onToast(String text){}

    @Override
    public void onDeviceName(String deviceName){}

    @Override
    public void onStatusChange(BluetoothStatus status){}

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi){}

    //Procesa la respuesta del dispositivo segun el comando recibido
    @Override
    public void onDataRead(byte[] buffer, int length){
        // Dispatches on the first byte: 35 status, 99 configuration, 104 the command sent by
        // setH_seleccion. Any other first byte is ignored.
        if(buffer[0] == 35) {
            controlConfiguracion(buffer[1]);
        }else if(buffer[0] == 99){
            setCValues(buffer);
        }else if(buffer[0] == 104){
            startActivity(new Intent(AjustesActivity.this,PreparadoActivity.class));
        }
    }

    @Override
    public void onStopScan(){}

    @Override
    public void onDataWrite(byte[] buffer){

    }

    //Muestra un aviso si el estado indica un error de control; si no, guarda la configuracion
    private void controlConfiguracion(int error){

        // Codes 4, 5, 6 and 13 stop the save and show the warning. Any other code, for example 0,
        // sends the settings with mode 128, the spinner position as language and 1 or 0 for the
        // sound box.
        if(error == 4 || error == 5 || error == 6 || error == 13){
            dialogAlertControl();
        }else {
            int sonido = 0;
            if (checkBoxSonido.isChecked()) {
                sonido = 1;
            } else {
                sonido = 0;
            }
            setC_configuration(128, spinner_idioma.getSelectedItemPosition(), sonido);
        }

    }

    public void setCValues(byte[] buffer){
        // The second byte is the language index and the third is the sound flag, where only 1
        // ticks the box. Example: reply {99, 3, 1} selects FR, checks sound and calls
        // setLanguage(3), which asks for "fr".
        int idioma = buffer[1];
        spinner_idioma.setSelection(idioma);
        if(buffer[2] == 1){
            checkBoxSonido.setChecked(true);
        }else {
            checkBoxSonido.setChecked(false);
        }
        // Runs after the widgets are updated. If the language differs from the stored one, the
        // activity is restarted and finished.
        setLanguage(buffer[1]);
    }

    public void setLanguage(int st){
        // Indexes outside 0 to 4, including negative byte values, match no case and leave the
        // language unchanged.
        switch (st){
            case 0:
                setApplicationLanguage("es");
                break;
            case 1:
                setApplicationLanguage("en");
                break;
            case 2:
                setApplicationLanguage("pt");
                break;
            case 3:
                setApplicationLanguage("fr");
                break;
            case 4:
                setApplicationLanguage("it");
                break;
        }
    }

    //Metodo que ejecuta el codigo despues de 1 segundo.
   public void setTimer(){
       // One interval of 1000 ms, so onFinish fires once after a second and sends a status
       // request.
       countTimer =  new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() {
                setStatus();
            }
        }.start();
    }

    //Metodo que abre la pantalla de preparado cuando el estado es 2.
    public void getStatusScreen(int st){
        if(st == 2){
            countTimer.cancel();
            startActivity(new Intent(AjustesActivity.this,PreparadoActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void dialogAlertControl() {
        // Both buttons only dismiss the dialog. No configuration is sent, and the user can press
        // save again to repeat the status check.
        AlertDialog alertDialog = new AlertDialog.Builder(AjustesActivity.this).create();

        alertDialog.setTitle(getResources().getString(R.string.atencion_control_automocion));
        alertDialog.setMessage(getResources().getString(R.string.control_automocion));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void dialogGuardarFavorito(String title, String menssage) {
        AlertDialog alertDialog = new AlertDialog.Builder(AjustesActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(menssage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private void dialogGuardarSeleccion(String title, String menssage) {
        AlertDialog alertDialog = new AlertDialog.Builder(AjustesActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(menssage);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }


    /**
     * Stores under the same "prefs"/"lang" key that setApplicationLanguage compares against. It
     * also raises cambioLang so that onResume recreates the screen with the new locale.
     */
    public void setLocale(String lang) {
        LocaleHelper.setLocale(this, lang);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE).edit();
        editor.putString("lang", lang);
        editor.commit();
        globales.setCambioLang(1);

    }

    private void setApplicationLanguage(String lang){

        SharedPreferences mPrefs = getApplicationContext().    getSharedPreferences("prefs", MODE_PRIVATE);

        // Android 8.0 o superior
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The default "any" never equals a two-letter code, so the first call with no stored
            // value always applies the language. The comparison also stops the restart from
            // repeating: after the restart, a configuration reply with the same language finds it
            // already stored and does nothing.
            String prefLang = mPrefs.getString("lang", "any");
            if (!prefLang.equals(lang)) {

                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("lang", lang);
                // commit writes synchronously, so the new value is stored before the activity is
                // restarted below.
                editor.commit();

                // Application restart
                globales.setCambioLang(1);

                // On Android 8.0 and later, both the activity's and the application's Resources
                // are updated in place, so strings loaded afterwards through either context use
                // the new locale.
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                Locale locale = new Locale(lang);
                configuration.setLocale(locale);
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                configuration = getApplicationContext().getResources().getConfiguration();
                configuration.setLocale(locale);
                getApplicationContext().getResources().updateConfiguration(configuration, getApplicationContext().getResources().getDisplayMetrics());



                // Application restart
                Intent refresh = new Intent(this, AjustesActivity.class);
                // Starts a fresh instance of this screen and finishes the current one. Because
                // cambioLang is now 1, that instance's onResume will also recreate it once.
                startActivity(refresh);
                finish();
            }
        } else {
            String prefLang = mPrefs.getString("lang", "any");
            if (!prefLang.equals(lang)) {

                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString("lang", lang);
                editor.commit();

                // Application restart
                globales.setCambioLang(1);

                // Below Android 8.0 the locale change is handed to LocaleHelper instead of
                // updating Resources here.
                LocaleHelper.setLocale(this, lang);

                Intent refresh = new Intent(this, AjustesActivity.class);
                startActivity(refresh);
                finish();
            }
        }
    }

    //Metodo que se recibe el cambio de Bluetooth.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                // ERROR is the fallback when the extra is missing, and it matches neither case
                // below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state){
                    // Fires while Bluetooth is shutting down. OK returns to MainActivity with
                    // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above it if it is already
                    // in the task, and then shows the system request to turn Bluetooth back on.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AlertDialog alertDialog = new AlertDialog.Builder(AjustesActivity.this).create();
                        alertDialog.setTitle(AjustesActivity.this.getResources().getString(R.string.titleBluetoothOff));
                        alertDialog.setMessage(AjustesActivity.this.getResources().getString(R.string.textBluetoothOff));
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(AjustesActivity.this,MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    }
                                });
                        alertDialog.show();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        // Reached once the adapter is fully off. It records the disconnected state
                        // in Globales, where other screens can read it, and updates the label.
                        globales.setDevice_bluetoothState(globales.DESCONECTADO);
                        conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                        break;

                }
            }
        }
    };

    private final BroadcastReceiver mReceiverDesconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter is not tied to one device, so the low-level disconnection of any remote
            // device reaches this branch.
            if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                conectadoTitleText.setText(getResources().getString(R.string.desconectadoBluetooth));
                AlertDialog alertDialog = new AlertDialog.Builder(AjustesActivity.this).create();
                alertDialog.setTitle(AjustesActivity.this.getResources().getString(R.string.titleBluetoothOff));
                alertDialog.setMessage(AjustesActivity.this.getResources().getString(R.string.textBluetoothOff));
                // Non-cancelable, so the dialog can only be left through OK, which also records
                // the disconnected state in Globales.
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(AjustesActivity.this,MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                globales.setDevice_bluetoothState(globales.DESCONECTADO);
                            }
                        });
                alertDialog.show();
            }
        }
    };
}
