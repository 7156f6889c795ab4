/*
 * Checks the main screen from a first launch to a live connection. It covers the language and
 * manufacturer taken from stored preferences, the search that lists bonded and discovered devices,
 * and a connection that updates the device row and opens the ready screen. The helpers row and
 * rows read the device list, and most tests set up a Generador for the device they use. Bluetooth
 * runs through Robolectric's shadows and the stubbed BluetoothService, so discovery results arrive
 * as ACTION_FOUND broadcasts sent by the test itself.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.globales;
import static com.selronia.ozonoapp.Generador.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.github.douglasjunior.bluetoothclassiclibrary.BluetoothService;
import com.selronia.ozonoapp.Utilidades.Globales;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Start, search and connect, on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartSearchConnectTest {

    /**
     * The list is measured and laid out first so its rows exist as children; position is a child
     * index, so it matches the adapter position only while every row fits in 480 by 800.
     */
    private static String row(MainActivity main, int position, int view) {
        RecyclerView rv = main.findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return ((TextView) rv.getChildAt(position).findViewById(view)).getText().toString();
    }

    /**
     * Counts the adapter's items, including rows that are not laid out.
     */
    private static int rows(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.rv)).getAdapter().getItemCount();
    }

    @Test
    public void newUserRestartsOnceIntoStoredLanguageAndSettles() {
        // The default starts as English, so finding Spanish later shows that the app switched it
        // itself.
        Locale.setDefault(Locale.ENGLISH);
        // A first run finishes at once and restarts; the first started intent is skipped and the
        // next must be MainActivity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        shadowOf(first).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // The second run stays open with Spanish, an empty list, the central-auto bar and colour,
        // manufacturer 1111, an initialized BluetoothService and a permission request as its first
        // started intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("Pulse el botón para buscar equipos", ((TextView) main.findViewById(R.id.listTextCenter)).getText().toString());
        assertEquals(0, rows(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.appBarLayoutCA).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appBarAutodiag).getVisibility());
        assertEquals(main.getColor(R.color.Central_auto_orange),
                ((ColorDrawable) main.findViewById(R.id.view_fabricante_color_top).getBackground()).getColor());
        assertEquals(1111, globales().getFabricante_selecionado());
        assertNotNull(BluetoothService.getDefaultInstance());
        Intent permission = shadowOf(main).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", permission.getAction());
    }

    @Test
    public void storedLanguageAndManufacturerAreApplied() {
        // commit writes the preferences before the activity starts, so it reads "fr" and "3333";
        // the French text and the autodiag bar in place of the central-auto one follow from them.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("lang", "fr").putString("fabricante", "3333").commit();
        MainActivity main = Generador.startMain();
        assertEquals("Appuyez sur le bouton pour chercher des appareils", ((TextView) main.findViewById(R.id.listTextCenter)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.appBarAutodiag).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.appBarLayoutCA).getVisibility());
    }

    @Test
    public void searchListsBondedO3genOnlyThenScansAndUpdatesFoundDevices() {
        Generador g = new Generador("O3GEN-0001");
        // A bonded device whose name lacks O3GEN must be left out of the list.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        shadowOf(phone).setName("Telefono");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(g.device, phone)));
        MainActivity main = Generador.startMain();
        View fab = main.findViewById(R.id.fab);

        // The first tap lists only the bonded O3GEN device, with its address and a disconnected
        // state, and starts discovery.
        fab.performClick();
        idle();
        assertEquals(1, rows(main));
        assertEquals("O3GEN-0001", row(main, 0, R.id.device_name));
        assertEquals("00:11:22:33:44:55", row(main, 0, R.id.device_address));
        assertEquals("Desconectado", row(main, 0, R.id.device_state));
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(found).setName("O3GEN-0002");
        // The same found device is broadcast twice and the phone once, so exactly one new row must
        // appear: duplicates and non-O3GEN names are dropped. The RSSI is put as a short because
        // the stub's receiver reads it with getShortExtra.
        for (BluetoothDevice d : new BluetoothDevice[]{found, found, phone}) {
            main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
            idle();
        }
        assertEquals(2, rows(main));
        assertEquals("O3GEN-0002", row(main, 1, R.id.device_name));

        // A second tap stops discovery and keeps the rows already found.
        fab.performClick();
        idle();
        assertFalse(adapter.isDiscovering());
        assertEquals(2, rows(main));
    }

    @Test
    public void searchWithoutO3genShowsNotFoundAndAdapterOffAsksToEnable() {
        // The only device is named Altavoz, without O3GEN, and the adapter is off; startup's
        // intents are cleared so the next one checked is the enable request from the tap.
        Generador g = new Generador("Altavoz");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Generador.startMain();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.fab).performClick();
        idle();
        TextView text = main.findViewById(R.id.listTextCenter);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("No se ha encontrado ningún equipo", text.getText().toString());
        assertEquals(0, rows(main));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void connectMarksRowKeepsDeviceOpensPreparadoAndAsksStatus() throws Exception {
        Generador g = new Generador("O3GEN-0001");
        // While the connect is held the row reads Conectando…; releasing it must reach CONECTADO,
        // after which '#STS' is asked and the ready screen opens.
        BluetoothSocket socket = g.tap();
        assertEquals("Conectando…", row(g.main, 0, R.id.device_state));
        shadowOf(socket).unblockConnect();
        g.settle(Globales.CONECTADO);
        g.expect("#STS");
        assertEquals("Conectado", row(g.main, 0, R.id.device_state));
        assertEquals("O3GEN-0001", globales().getDevice().getName());
        assertEquals(PreparadoActivity.class.getName(), shadowOf(g.main).getNextStartedActivity().getComponent().getClassName());

        // After the link drops the state is DESCONECTADO, and the row stays listed, marked
        // Desconectado, rather than being removed.
        g.drop();
        assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());
        assertEquals(1, rows(g.main));
        assertEquals("Desconectado", row(g.main, 0, R.id.device_state));
    }

    @Test
    public void dropWithSeveralRowsMarksTheConnectedRow() throws Exception {
        // With two bonded O3GEN devices the connected one is row 0, and the drop must mark that
        // row while both rows remain.
        Generador g = new Generador("O3GEN-0001");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("O3GEN-0002");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(g.device, other)));
        shadowOf(g.tap()).unblockConnect();
        g.settle(Globales.CONECTADO);
        g.expect("#STS");
        assertEquals("Conectado", row(g.main, 0, R.id.device_state));
        g.drop();
        assertEquals(2, rows(g.main));
        assertEquals("Desconectado", row(g.main, 0, R.id.device_state));
    }

    @Test
    public void failedConnectLeavesRowDisconnected() throws Exception {
        Generador g = new Generador("O3GEN-0001");
        // Closing the socket before releasing the connect makes the connection fail; the state
        // stays DESCONECTADO and no device is kept.
        BluetoothSocket socket = g.tap();
        socket.close();
        shadowOf(socket).unblockConnect();
        Generador.await();
        assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());
        assertEquals("Desconectado", row(g.main, 0, R.id.device_state));
        assertNull(globales().getDevice());
    }
}
