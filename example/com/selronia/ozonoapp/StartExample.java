package com.selronia.ozonoapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Start example: does the launcher's part under Robolectric, the app's host. One bonded device named
 * O3GEN-0001 is on the phone; MainActivity is launched (through Globales, as the manifest joins them),
 * the search button is pressed and the screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("O3GEN-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (main.isFinishing()) { // first start: restarts once into the stored language
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (int bar : new int[]{R.id.appBarLayoutCA, R.id.appBarAutodiag}) {
            Toolbar toolbar = main.findViewById(bar);
            if (toolbar.getVisibility() == View.VISIBLE) System.out.println("== " + toolbar.getTitle() + " ==");
        }
        TextView text = main.findViewById(R.id.listTextCenter);
        if (text.getVisibility() == View.VISIBLE) System.out.println(text.getText());
        RecyclerView list = main.findViewById(R.id.rv);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.device_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.device_address)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.device_state)).getText());
        }
    }
}
