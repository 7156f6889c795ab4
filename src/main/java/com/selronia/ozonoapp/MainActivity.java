package com.selronia.ozonoapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selronia.ozonoapp.Controllers.DeviceItemAdapter;
import com.selronia.ozonoapp.Utilidades.Globales;
import com.selronia.ozonoapp.Utilidades.LocaleHelper;
import com.selronia.ozonoapp.Utilidades.Util;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothDeviceDecorator;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothStatus;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothWriter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements DeviceItemAdapter.OnAdapterItemClickListener, BluetoothService.OnBluetoothScanCallback, BluetoothService.OnBluetoothEventCallback
{
    public static final String TAG = "DeviceConnection";
    private static final int REQUEST_ENABLE_BT = 1;
    private final int REQUEST_LOCATION_PERMISSION = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothService mService;
    private BluetoothWriter mWriter;
    private RecyclerView mRecyclerView;
    private DeviceItemAdapter mAdapter;
    private boolean mScanning;
    private int position_list = -1;
    private Toolbar appBarLayoutCA;
    private Toolbar appBarLayoutAD;
    private View viewFabricanteColorTop;
    private TextView listTextCenter;
    Globales globales;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //LECTURA DEL IDIOMA SELECCIONADO EN EL ULTIMO USO DE LA APP
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE); //CARGA LAS CONFIGURACIONES
        String sysRelease = Build.VERSION.RELEASE.substring(0, 1); //TRAE EL PRIMER DIGITO DE LA VERSION
        // Only the first character of the release is read, so "8.1" gives 8.0 and any release
        // starting with "1" (10, 11, 12, 14…) is treated as 10. The value is only compared against
        // 7 below.
        double osAPI = (sysRelease.equals("1")) ? 10 : Double.parseDouble(sysRelease); //SI EMPIEZA POR 1 ES ANDROID 10 O SUPERIOR, SE TOMA COMO 10
        //AHORA SI COMPARA LA VERSION PARA TOMAR LA DECISION DEL IDIOMA DE INICIO

        //IDIOMA
        if (osAPI > 7)  // si la version es mayor a la V7
        {
            // Above 7, the stored language (default "es") goes through setApplicationLanguage,
            // which restarts the activity only when it differs from the default locale language.
            setApplicationLanguage(preferences.getString("lang", "es")); //LLAMA A LA FUNCION PARA CARGAR EL IDIOMA EN TODA LA APP
        } else
        {
            // The default here is "any", so a missing key is not treated as empty. Only an
            // explicitly stored empty string leaves the locale as it is.
            if (preferences.getString("lang", "any").equals("")) //SI ESTA VACIO
            {
                //LO DEJARA QUEDADO COMO ESTA
            } else
            {
                String lang = Locale.getDefault().getLanguage();

                // The relaunch happens only when the stored language differs from the current
                // default language.
                if (!preferences.getString("lang", "es").equals(lang))
                {
                    LocaleHelper.setLocale(this, preferences.getString("lang", "es"));
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    // finish() does not return early, so the rest of onCreate still runs on this
                    // instance before it is destroyed.
                    finish();
                }
            }
        }

        //GLOBALES
        globales = ((Globales) getApplicationContext());

        //CARGA LOS ELEMENTOS
        FloatingActionButton fab = findViewById(R.id.fab);
        listTextCenter = findViewById(R.id.listTextCenter);
        appBarLayoutCA = findViewById(R.id.appBarLayoutCA);
        appBarLayoutAD = findViewById(R.id.appBarAutodiag);
        viewFabricanteColorTop = findViewById(R.id.view_fabricante_color_top);
        // The manufacturer is stored as a string and parsed to int. The default "1111" selects the
        // first branch of setToolbarFabricante.
        globales.setFabricante_selecionado(Integer.parseInt(preferences.getString("fabricante", "1111")));  //CARGA EL DATO DEL TIPO DE FABRICANTE ELEGIDO ANTES POR EL USO O CARGA POR DEFECTO EL 1111
        setToolbarFabricante(); //CARGA LOS DATOS QUE VAN AL TOOLBAR TOP

        //PERMISOS
        requestLocationPermission(); //SOLICITA PERMISO PARA USAR EL GPS

        //LISTENERS
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When the adapter is off, the user is asked to enable it. The bonded-device
                // listing below still runs in the same click.
                if (mBluetoothAdapter != null) //VERRIFICA QUE TENGA LA COMPATIBILIDAD
                {
                    //VERRIFICA SI SE HA DADO EL CLICK AL BLUETOOTH O ESTA APAGADO AUN
                    if (mBluetoothAdapter.isEnabled())
                    {
                        startStopScan();  //INICIA O DETIENE LA BUSQUEDA DE DISPOSITIVOS
                    } else
                    {
                        Intent adapterIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); //PREGUNTA QUE SI QUIERE PRENDER EL BLUETOOTH
                        startActivityForResult(adapterIntent, REQUEST_ENABLE_BT); //RESPUESTA SI O NO
                    }
                }

                listTextCenter.setText(getResources().getString(R.string.textBuscandoBluetooth)); //PONE EL TEXTO INDICANDO QUE SE ESTA BUSCANDO EL BLUETOOTH
                listTextCenter.setVisibility(View.GONE); //DESAPARECE EL TEXTO DE AHI

                // Bonded devices are loaded only while the list is empty, so repeated clicks do
                // not add duplicates.
                if (mBluetoothAdapter != null && mAdapter.getDevices().size() == 0) //SI EL LISTADO DE DISPOSITIVOS CONECTADOS VINCULADOS ESTA VACIO
                {
                    //CARGA LOS DISPOSITIVOS DE BLUETOOTH VINCULADOS
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices(); //CREA EL BONDED DEVICE

                    if (pairedDevices.size() > 0) //SI ESTA MAYOR A 0
                    {
                        mRecyclerView.setVisibility(View.VISIBLE); //LO HACE VISIBLE

                        for (BluetoothDevice device : pairedDevices) //PASA POR CADA UNO PROBANDO SI ES UNO DE LOS NUESTROS
                        {
                            // Bonded entries get a fixed RSSI of 2 instead of a measured one. The
                            // same RSSI field is later overwritten with connection-state markers.
                            BluetoothDeviceDecorator btDevice = new BluetoothDeviceDecorator(device,2);

                            // This filter accepts "O3GEN" anywhere in the name. The disconnect
                            // reload and scan discovery accept only names starting with it.
                            if (btDevice.getName() != null && btDevice.getName().contains("O3GEN")) //SI EL DISPOSITIVO NO ES NULL Y CONTIENE ESA LECTURA PASA
                            {
                                mAdapter.getDevices().add(btDevice);  //SI ES ASI LO PASA A UN DISPOSITIVO LOCAL ACA Y LO AÑADE A LA LISTA
                                mAdapter.notifyItemInserted(mAdapter.getDevices().size() - 1); //NOTIFICA QUE HAY VARIACIONES EN LA LISTA
                            }
                        }

                        if (mAdapter.getDevices().size() == 0) //SI TODA LA LISTA SE PROCESO Y NO TIENE DEDOS CONECTADOS ENTONCES HACE ESO
                        {
                            listTextCenter.setVisibility(View.VISIBLE); //DEJA VISIBLE EL TEXTO
                            listTextCenter.setText(getResources().getString(R.string.bluetoothNoEncontrado)); //CAMBIA EL MENSAJE A BLUTOOTH NO ENCONTRADO
                        }
                    } else //SI NO ESTA VINCULADO ENTONCES
                    {
                        listTextCenter.setVisibility(View.VISIBLE); //SE HACE VISIBLE EL MENSAJE EN LA LISTA
                        listTextCenter.setText(getResources().getString(R.string.bluetoothNoEncontrado)); //CAMBIA EL MENSAJE A BLUTOOTH NO ENCONTRADO
                    }
                }
                Snackbar.make(view, "buscando...", Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        });

        //ACA VA TODO EL DESARROLLO DEL BUSCADOR DE BLUETOOTH
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); //CARGA EL ADAPTADOR BLUETOOTH DEL EQUIPO

        // UI ELEMENTOS
        mRecyclerView = findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false); //ORDEN DE LISTADO VERTICAL
        mRecyclerView.setLayoutManager(llm);

        ArrayList<BluetoothDevice> devices = new ArrayList<>(); //CREA UNA LISTA VACIA DE TIPO BLUETOOTH DEVICE
        mAdapter = new DeviceItemAdapter(this, devices); //CARGA LA LISTA AL ADAPTADOR
        mAdapter.setOnAdapterItemClickListener(this); //PONE EL ADAPTADOR A ESCHUCAR EVENTOS DE CLICK
        mRecyclerView.setAdapter(mAdapter); //CARGA EL ADAPTADOR EN EL RECICLERVIEW

        // Get BluetoothService instance
        mService = BluetoothService.getDefaultInstance();

        // CARGA EL ESTADO DEL BLUETOOTH (OFF-ON)
        mService.getStatus();

        //CREA EL OBJETO DE LA LIBRERIA PARA ESRIBIR CONTENIDO
        mWriter = new BluetoothWriter(mService);

        //LISTENERS DE LA LIBRERIA BLUETOOTH
        mService.setOnScanCallback(this); //BUSCADOR DE EVENTO
        mService.setOnEventCallback(this); //EVENTOS EN ESCUCHA
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // mService is the library's shared default instance, so the event callback is pointed back
        // at this activity on every resume.
        mService.setOnEventCallback(this); ////EVENTOS EN ESCUCHA
        setToolbarFabricante();
        startingObjects();

        // The flag is cleared before recreate() so the new instance's onResume does not recreate
        // again.
        if (globales.getCambioLang() == 1) //SI HUBO UN CAMBIO DE IDIOMA RECREA LA ACTIVITY
        {
            globales.setCambioLang(0);
            this.recreate();
        }
    }

    public void setToolbarFabricante() //CARGA EL FABRICANTE EN EL TOOL BAR
    {
        // Only 1111 and 3333 are handled. Any other value leaves both toolbars and the color bar
        // as the layout defines them.
        switch (globales.getFabricante_selecionado()) //VERRIFICA QUE FABRICANTE HAY SELECCIONADO
        {
            case 1111: //SI ES CENTRAL AUTO
                appBarLayoutCA.setVisibility(View.VISIBLE);
                appBarLayoutAD.setVisibility(View.GONE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_orange));
                break;
            case 3333: //SI ES AUTODIAGNOS
                appBarLayoutCA.setVisibility(View.GONE);
                appBarLayoutAD.setVisibility(View.VISIBLE);
                viewFabricanteColorTop.setBackgroundColor(getResources().getColor(R.color.Central_auto_red));
                break;
        }
    }

    /**
     * The RSSI field of each entry doubles as its connection marker. While globally disconnected,
     * every entry is reset to DESCONECTADO.
     */
    public void startingObjects() //SI NO HAY CONEXION MARCA TODOS LOS DISPOSITIVOS DE LA LISTA COMO DESCONECTADOS
    {
        if (globales.getDevice_bluetoothState() == globales.DESCONECTADO && mAdapter.getDevices().size() >= 1)
        {
            for (int x = 0; x < mAdapter.getDevices().size(); x++)
            {
                mAdapter.getDevices().get(x).setRSSI(globales.DESCONECTADO);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    private void startStopScan() //PERMITE INICIALIZAR O FINALIZAR EL BUSCADOR DE BLUETOOTH
    {
        // mScanning changes only in the onStartScan and onStopScan callbacks. A second click
        // before the callback arrives calls startScan again.
        if (!mScanning)
        {
            mService.startScan();
        } else
        {
            mService.stopScan();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) //CREA EL MENU
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChange(BluetoothStatus status) //CADA ESTADO DE CAMBIO DEL BLUTOOTH, AL CONECTAR VA Y LLAMA LA PANTALLA SIGUIENTE
    {
        Log.d(TAG, "onStatusChange: " + status);

        // position_list must hold the index stored by onItemClick. It is -1 until an item is
        // clicked.
        if (status == BluetoothStatus.CONNECTING) //SI ESTA CONECTANDO
        {
            mAdapter.getDevices().get(position_list).setRSSI(globales.CONECTANDO);
        } else if (status == BluetoothStatus.CONNECTED) //SI CONECTO, GUARDA EL DISPOSITIVO EN GLOBALES Y ABRE LA PANTALLA SIGUIENTE
        {
            mAdapter.getDevices().get(position_list).setRSSI(globales.CONECTADO);
            globales.setDevice_bluetoothState(globales.CONECTADO);
            globales.setDevice_list_pos(position_list);
            globales.setDevice(mAdapter.getDevices().get(position_list));
            mAdapter.notifyItemChanged(position_list);
            // Reset after a successful connection so the index is not reused for a later attempt.
            position_list = -1;
            Intent intent = new Intent(this, PreparadoActivity.class);
            startActivity(intent);
        } else //SI SE DESCONECTA: CON MAS DE UN DISPOSITIVO LO MARCA, SINO VUELVE A CARGAR LOS VINCULADOS EN EL RECICLERVIEW
        {
            // With more than one entry, only the clicked one is marked (after a connection, the one
            // kept in Globales). Otherwise the list is rebuilt from bonded devices only, and devices
            // that were found by scanning but not bonded are dropped.
            if (position_list < 0) position_list = mAdapter.getDevices().indexOf(globales.getDevice());
            if (mAdapter.getDevices().size() > 1)
            {
                mAdapter.getDevices().get(position_list).setRSSI(globales.DESCONECTADO);
            } else
            {
                // Removing the list from itself empties it.
                mAdapter.getDevices().removeAll(mAdapter.getDevices());
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                for (BluetoothDevice device : pairedDevices)
                {
                    BluetoothDeviceDecorator btDevice = new BluetoothDeviceDecorator(device, 2);

                    if (btDevice.getName() != null && btDevice.getName().startsWith("O3GEN"))
                    {
                        mAdapter.getDevices().add(btDevice);
                        mAdapter.notifyItemInserted(mAdapter.getDevices().size() - 1);
                    }
                }
                // Setting the adapter again rebinds every row after the rebuild.
                mRecyclerView.setAdapter(mAdapter);
            }
            globales.setDevice_bluetoothState(globales.DESCONECTADO);
        }
        mAdapter.notifyItemChanged(position_list);
        Toast.makeText(this, status.toString(), Toast.LENGTH_SHORT).show();

        // The status request is sent only on CONNECTED, after the next activity has been started.
        if (status == BluetoothStatus.CONNECTED) //AL CONECTAR PIDE EL ESTADO AL DISPOSITIVO
        {
            setStatus();
        }
    }

    public void setStatus() //ENVIA AL DISPOSITIVO LA INSTRUCCION #STS CIFRADA
    {
        byte[] instruction = new byte[4];
        instruction[0] = 0x23; //#
        instruction[1] = 0x53; //S
        instruction[2] = 0x54; //T
        instruction[3] = 0x53; //S

        // The encrypted result replaces the array, so only the encrypted form is written.
        instruction = Util.setEncryptMethod(instruction); //CIFRA LA INSTRUCCION
        mWriter.write(instruction);
    }

    @Override
    public void onDataRead(byte[] buffer, int length)
    {

    }

    @Override
    public void onDataWrite(byte[] buffer)
    {

    }

    @Override
    public void onDeviceName(String deviceName)
    {

    }

    @Override
    public void onToast(String message)
    {

    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device, int rssi) //AGREGA O ACTUALIZA EN LA LISTA LOS DISPOSITIVOS ENCONTRADOS
    {
        Log.d(TAG, "onDeviceDiscovered: " + device.getName() + " - " + device.getAddress() + " - " + Arrays.toString(device.getUuids()));

        // Scan results are kept only for names starting with "O3GEN". A match already in the list
        // is updated in place instead of being added again.
        if (device.getName() != null && device.getName().startsWith("O3GEN"))
        {
            listTextCenter.setVisibility(View.GONE);
            BluetoothDeviceDecorator btDevice = new BluetoothDeviceDecorator(device, rssi);
            int pos = mAdapter.getDevices().indexOf(btDevice);

            if (pos < 0)
            {
                mAdapter.getDevices().add(btDevice);
                mAdapter.notifyItemInserted(mAdapter.getDevices().size() - 1);
            } else
            {
                mAdapter.getDevices().get(pos).setDevice(device);
                mAdapter.getDevices().get(pos).setRSSI(rssi);
                mAdapter.notifyItemChanged(pos);
            }
        }
    }

    @Override
    public void onStartScan()
    {
        Log.d(TAG, "onStartScan");
        mScanning = true;
    }

    @Override
    public void onStopScan()
    {
        Log.d(TAG, "onStopScan");
        mScanning = false;
    }

    @Override
    public void onItemClick(BluetoothDeviceDecorator device, int position)
    {
        // Clicks are ignored while a device is connected. This keeps position_list from changing
        // under an active connection.
        if (globales.getDevice_bluetoothState() != globales.CONECTADO)
        {
            mService.connect(device.getDevice());
            // The CONNECTING and CONNECTED callbacks read this index to mark and store the device.
            position_list = position;
        }
    }//AL HACER CLICK, LO CARGA CON ESA POSICION EN ESPECIFICO PARA PODER APARECER LUEGO LO QUE UNO QUIERA

    public void getStatusScreen(int status)
    {
        Toast.makeText(getApplicationContext(), String.valueOf(status), Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, PreparadoActivity.class);
        startActivity(intent); //LLAMA LA OTRA PANTALLA
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) //RECIBE EL RESULTADO DE LA SOLICITUD DE PERMISOS
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the @AfterPermissionGranted method once
        // the request is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Runs again after a grant of REQUEST_LOCATION_PERMISSION and then finds the permission already
     * held. REQUEST_ENABLE_BT is also 1, but it arrives through activity results, not permission
     * results.
     */
    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    public void requestLocationPermission()
    {
        // Classic Bluetooth discovery needs location permission on Android 6 and later.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms))
        {
            EasyPermissions.requestPermissions(this, "Please grant the location permission", REQUEST_LOCATION_PERMISSION, perms);
        }
    }

    private void setApplicationLanguage(String lang) //SETEA EL LENGUAJE DE LA APP
    {
        // The configuration is changed and the activity restarted only when the requested language
        // differs from the default locale language.
        if (!lang.equals(Locale.getDefault().getLanguage()))
        {

            // Change locale settings in the app.
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            Locale loc = new Locale(lang);
            Locale.setDefault(loc);
            conf.setLocale(loc);
            res.updateConfiguration(conf, dm);

            // The application resources are updated too, so strings loaded through
            // getApplicationContext use the same language as the activity.
            Resources resourcesFromApp = getApplicationContext().getResources();
            DisplayMetrics dmFromApp = resourcesFromApp.getDisplayMetrics();
            android.content.res.Configuration confFromApp = resourcesFromApp.getConfiguration();
            Locale localeFromApp = new Locale(lang);
            confFromApp.setLocale(localeFromApp);
            resourcesFromApp.updateConfiguration(confFromApp, dmFromApp);


            //Re create the activity to reflect to the locale changes
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
