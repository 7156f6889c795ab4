package com.selronia.ozonoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.selronia.ozonoapp.Utilidades.Globales;
import com.selronia.ozonoapp.Utilidades.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The ozone generator, played by a test: bonds, connects from the main screen, feeds replies and reads frames. */
class Generador {
    final BluetoothDevice device;
    MainActivity main;
    private InputStream sink;
    private OutputStream feeder;
    private InputStream socketIn;

    Generador(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    static Globales globales() {
        return (Globales) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Starts the main screen as the launcher does, following its one restart into the stored language. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.isFinishing() ? Robolectric.buildActivity(MainActivity.class).setup().get() : main;
    }

    /** Lists the device on the main screen and taps its row; the socket's connect stays blocked. */
    BluetoothSocket tap() throws Exception {
        main = startMain();
        main.findViewById(R.id.fab).performClick();
        idle();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        sink = shadowOf(socket).getOutputStreamSink();
        feeder = shadowOf(socket).getInputStreamFeeder();
        socketIn = socket.getInputStream();
        shadowOf(socket).blockConnect();
        RecyclerView rv = main.findViewById(R.id.rv);
        rv.getChildAt(0).performClick();
        idle();
        return socket;
    }

    /** Waits for the app's reader to report the link's end state. */
    void settle(int state) throws Exception {
        for (int i = 0; i < 500 && globales().getDevice_bluetoothState() != state; i++) {
            Thread.sleep(5);
            idle();
        }
    }

    /** Connects from the main screen; the app's #STS is read. */
    Generador connect() throws Exception {
        shadowOf(tap()).unblockConnect();
        settle(Globales.CONECTADO);
        expect("#STS");
        return this;
    }

    /** Feeds one reply frame and runs what the app's reader hands to the main thread. */
    void reply(int... frame) throws Exception {
        idle();
        feeder.write(frame(frame));
        feeder.flush();
        for (int i = 0; i < 1000 && socketIn.available() > 0; i++) Thread.sleep(2);
        await();
    }

    /** Waits until the app's reader thread hands something to the main thread, then runs it. */
    static void await() throws Exception {
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(2);
        idle();
    }

    void drop() throws Exception {
        feeder.close();
        settle(Globales.DESCONECTADO);
    }

    /** Reads exactly the frames given, each decrypted on its own, and nothing more. */
    void expect(Object... frames) throws Exception {
        for (Object frame : frames) {
            byte[] want = frame instanceof String ? ((String) frame).getBytes() : (byte[]) frame;
            byte[] got = new byte[want.length];
            assertTrue("frame missing: " + new String(want), sink.available() >= want.length);
            assertEquals(want.length, sink.read(got));
            assertArrayEquals(want, Util.setEncryptMethod(got));
        }
        assertEquals("unexpected frames", 0, sink.available());
    }

    static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }
}
