/*
 * Checks how each connected screen reacts when Bluetooth goes away. An adapter turning off or a
 * dropped link shows a "Bluetooth desconectado" dialog whose neutral button asks to enable
 * Bluetooth and returns to the main list. The title then reads "Desconectado" and the shared link
 * state drops to DESCONECTADO. A destroyed screen ignores the same broadcasts.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.globales;
import static com.selronia.ozonoapp.Generador.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.selronia.ozonoapp.Utilidades.Globales;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Bluetooth lost on every connected screen. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLostTest {

    private static AlertDialog warn(Activity screen, Intent broadcast) {
        screen.sendBroadcast(broadcast);
        // Idling runs the screen's receiver on the main looper before the dialog is read.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bluetooth desconectado", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void assertBackToListAskingToEnable(Activity screen, AlertDialog dialog) {
        // The neutral button starts two activities, read back in order: the enable request first,
        // then the main list with FLAG_ACTIVITY_CLEAR_TOP so the screens above it are removed.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent enable = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void everyConnectedScreenWarnsAndGoesBackToTheList() throws Exception {
        new Generador("O3GEN-0001").connect();
        Intent turningOff = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF);
        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        for (Class<? extends Activity> type : new Class[]{PreparadoActivity.class, MenuActivity.class, AutomocionActivity.class,
                LocalActivity.class, AjustesActivity.class}) {
            // Set before the screen starts, so its title is built as "Conectado a" followed by the
            // device name.
            globales().setDevice_bluetoothState(Globales.CONECTADO);
            Activity screen = Generador.start(type);
            TextView title = screen.findViewById(R.id.conectadoTitleText);
            assertEquals(type.getSimpleName(), "Conectado a O3GEN-0001", title.getText().toString());

            // Turning off only warns here; the title and the state are checked after STATE_OFF
            // below.
            assertBackToListAskingToEnable(screen, warn(screen, turningOff));
            screen.sendBroadcast(off);
            idle();
            assertEquals("Desconectado", title.getText().toString());
            assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());

            globales().setDevice_bluetoothState(Globales.CONECTADO);
            // The state is reset and the title blanked, so the disconnect broadcast has to write
            // both again.
            title.setText("");
            AlertDialog lost = warn(screen, new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            assertEquals("Desconectado", title.getText().toString());
            // This dialog cannot be dismissed by back or an outside tap, which leaves only its
            // button.
            assertFalse(shadowOf(lost).isCancelable());
            assertBackToListAskingToEnable(screen, lost);
            assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());
        }
    }

    @Test
    public void closedScreensStopListening() throws Exception {
        new Generador("O3GEN-0001").connect();
        for (Class<? extends Activity> type : new Class[]{PreparadoActivity.class, MenuActivity.class, AutomocionActivity.class,
                LocalActivity.class, AjustesActivity.class}) {
            // Taken through destroy, so the screen has stopped listening before the broadcasts are
            // sent.
            Activity screen = Robolectric.buildActivity(type).setup().pause().stop().destroy().get();
            TextView title = screen.findViewById(R.id.conectadoTitleText);
            screen.getApplicationContext().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            screen.getApplicationContext().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            idle();
            // The state stays CONECTADO from connect(), the title stays as built and no dialog
            // appears, so neither broadcast reached the screen.
            assertEquals(type.getSimpleName(), Globales.CONECTADO, globales().getDevice_bluetoothState());
            assertEquals("Conectado a O3GEN-0001", title.getText().toString());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }
}
