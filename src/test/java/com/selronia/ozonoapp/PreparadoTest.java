/*
 * Drives the ready screen against a Generador connected before each test. Frames go in through
 * g.reply, sent commands are checked with g.expect, and results are read from the visible panel,
 * the text fields and the latest dialog. The helper u sends 'u' status frames with fixed readings,
 * and panel checks that at most one of the six panels shows. The tests cover one-second polling,
 * the two flag bits, the status-to-panel map, the arm, generate and cancel cycle, and leaving the
 * screen.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.globales;
import static com.selronia.ozonoapp.Generador.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.selronia.ozonoapp.Utilidades.Globales;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The ready screen, the ozone cycle and leaving the screen. */
@RunWith(RobolectricTestRunner.class)
public class PreparadoTest {
    private static final int[] PANELS = {R.id.linearInicializando, R.id.linearPreparado, R.id.linearAbandone,
            R.id.linearGenerando, R.id.linearCompletado, R.id.linearCancelando};
    private Generador g;
    private PreparadoActivity p;

    @Before
    public void connect() throws Exception {
        g = new Generador("O3GEN-0001").connect();
        p = Generador.start(PreparadoActivity.class);
    }

    private String text(int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    /**
     * Fixed readings, high byte first as UtilTest reads them: 0x01 0xB8 is 440, shown as "44.0"; 0
     * 9 is a time of 9; 0 25 is 25, shown as "2.5". Only the status and the flags byte vary.
     */
    private void u(int status, int flags) throws Exception {
        g.reply('u', status, 3, 2, 0x01, 0xB8, 0, 9, 0, 25, 0, flags);
    }

    /**
     * Returns the visible panel's id, or -1 when none shows; a second visible panel fails at once.
     */
    private int panel() {
        int shown = -1;
        for (int id : PANELS) {
            if (p.findViewById(id).getVisibility() == View.VISIBLE) {
                assertEquals("one panel at a time", -1, shown);
                shown = id;
            }
        }
        return shown;
    }

    /**
     * Clicks a button of the latest dialog, which must be an AlertDialog, then idles so callers
     * can assert right after.
     */
    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Generador.idle();
    }

    @Test
    public void pollsValuesEverySecondAndFillsTheReadyPanel() throws Exception {
        // One second of idling must bring a 'u' request, and the next second another.
        idleFor(1000);
        g.expect("u");
        u(2, 0);
        assertEquals("FURGÓN", text(R.id.edit_tipo));
        assertEquals("44.0", text(R.id.edit_vr));
        assertEquals("2", text(R.id.edit_nd));
        assertEquals("9", text(R.id.edit_tiempo));
        assertEquals("2.5", text(R.id.edit_nivel));
        assertEquals(R.id.linearPreparado, panel());
        idleFor(1000);
        g.expect("u");
    }

    @Test
    public void spentSensorBlanksLevelAndAsksBeforeArming() throws Exception {
        // Flags 1 is the spent-sensor bit, so the level is blank and Start only opens a
        // confirmation; nothing is sent until its positive button sends 'a'.
        u(2, 1);
        assertEquals("", text(R.id.edit_nivel));
        p.findViewById(R.id.start_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        g.expect();
        click(DialogInterface.BUTTON_POSITIVE);
        g.expect("a");
    }

    @Test
    public void eachStatusShowsItsPanel() throws Exception {
        // Each pair is a status and the panel it must show; 5 and 6 share linearGenerando and
        // differ in the heading checked below.
        int[][] cases = {{0, R.id.linearInicializando}, {4, R.id.linearAbandone}, {5, R.id.linearGenerando},
                {6, R.id.linearGenerando}, {7, R.id.linearCompletado}, {8, R.id.linearCancelando}, {2, R.id.linearPreparado}};
        for (int[] c : cases) {
            u(c[0], 0);
            assertEquals("status " + c[0], c[1], panel());
        }
        u(5, 0);
        assertEquals("Generando ozono", text(R.id.text_generando));
        u(6, 0);
        assertEquals("Limpiando", text(R.id.text_generando));
        assertEquals(View.VISIBLE, p.findViewById(R.id.linearTempGenerando).getVisibility());
        // Statuses 1 and 9 open a dialog instead of a panel, and status 2 must close it; each pass
        // starts from 2 so the checked dialog is the one just opened.
        for (int options : new int[]{1, 9}) {
            u(2, 0);
            u(options, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("status " + options, dialog.isShowing());
            u(2, 0);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void ozoneCycleArmsStartsCountsDownGeneratesAndCancels() throws Exception {
        // Each command waits for the device's answer to the last one: 'a', then 'g', then '#STS'.
        p.findViewById(R.id.start_button).performClick();
        g.expect("a");
        g.reply('a');
        g.expect("g");
        g.reply('g');
        g.expect("#STS");

        // After the status, 'w' carries a time and an O3 level, high byte first, then flags; 0 30
        // is 30 s. Status 4 shows the countdown panel, and '#STS' is asked again.
        g.reply('w', 4, 0, 30, 0, 0, 0, 0);
        g.expect("#STS");
        assertEquals(R.id.linearAbandone, panel());
        g.reply('w', 4, 0, 29, 0, 0, 0, 0);
        assertEquals("29 s, espere", text(R.id.tiempo_abandone));
        assertEquals(29, ((ProgressBar) p.findViewById(R.id.progressTemp)).getProgress());

        g.reply('w', 5, 0, 30, 0, 0, 0, 0);
        assertEquals(R.id.linearGenerando, panel());
        // 125 s shows as 3 minutos, so a part minute counts as whole; 0 35 is 35, shown as 3.5
        // while the bar takes 3, with the tenths dropped.
        g.reply('w', 5, 0, 125, 0, 35, 0, 0);
        assertEquals("3 minutos", text(R.id.text_temp_generando));
        assertEquals("3.5", text(R.id.text_o3_generando));
        assertEquals(3, ((ProgressBar) p.findViewById(R.id.progressO3)).getProgress());
        g.reply('w', 5, 0, 45, 0, 35, 0, 1);
        assertEquals("45 segundos", text(R.id.text_temp_generando));
        assertEquals("", text(R.id.text_o3_generando));

        p.findViewById(R.id.cancelar_button_generando).performClick();
        g.expect("q");
        g.reply('w', 5, 0, 0, 0, 0, 0, 0);
        g.expect("#STS");
    }

    @Test
    public void systemErrorShowsDialogThatDisconnects() throws Exception {
        // Flags 2 is the system-error bit: confirming its dialog disconnects, and Start then sends
        // nothing.
        g.reply('w', 5, 0, 30, 0, 0, 0, 2);
        assertEquals("Error del sistema", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());
        p.findViewById(R.id.start_button).performClick();
        g.expect();
    }

    @Test
    public void cancelOpensMenuAndBackAsksBeforeDisconnecting() throws Exception {
        // Cancel opens the menu without finishing; Back asks first, the negative button keeps the
        // connection, and only the positive one disconnects and finishes.
        p.findViewById(R.id.cancel_button).performClick();
        assertEquals(MenuActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        p.onBackPressed();
        assertFalse(p.isFinishing());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Globales.CONECTADO, globales().getDevice_bluetoothState());
        p.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Globales.DESCONECTADO, globales().getDevice_bluetoothState());
        assertTrue(p.isFinishing());
    }
}
