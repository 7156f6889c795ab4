/*
 * Tests the room screen. The VR from the generator's reply is shown in units, and typed values are
 * sent as tenths in two bytes, high byte first. Blank or unparsable input sends nothing.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.frame;
import static com.selronia.ozonoapp.PreparadoTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The room screen, with its VR sent in tenths as two bytes. */
@RunWith(RobolectricTestRunner.class)
public class LocalTest {

    @Test
    public void asksVrThenSavesSelectionAndFavourite() throws Exception {
        Generador g = new Generador("O3GEN-0001").connect();
        LocalActivity l = Generador.start(LocalActivity.class);
        g.expect(frame('n', 0));
        // 0x0BB8 is 3000 tenths, shown as 300.0.
        g.reply('n', 0, 0x0B, 0xB8);
        assertEquals("300.0", ((TextView) l.findViewById(R.id.edit_vr_local)).getText().toString());
        assertEquals("1", ((TextView) l.findViewById(R.id.edit_tiempo_local)).getText().toString());
        ((Spinner) l.findViewById(R.id.spinner_nd_local)).setSelection(2);

        // Each row holds a typed VR and the expected high and low bytes: 3000 tenths is
        // 11·256+184, 125 is 0·256+125, and 65535 fills both bytes, the largest value two bytes
        // hold.
        String[][] vrs = {{"300.0", "11", "184"}, {"12.5", "0", "125"}, {"6553.5", "255", "255"}};
        for (String[] vr : vrs) {
            ((EditText) l.findViewById(R.id.edit_vr_local)).setText(vr[0]);
            l.findViewById(R.id.guardar_seleccion_local).performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            // Each confirmed save sends its own frame, with N position 2 going out as 3; a single
            // 's' reply after the loop opens the ready screen.
            g.expect(frame('s', 2, 6, 3, Integer.parseInt(vr[1]), Integer.parseInt(vr[2])));
        }
        g.reply('s');
        assertEquals(PreparadoActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());

        l.findViewById(R.id.guardar_favorito_local).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // The favourite reuses the last VR typed, 6553.5; its 'r' reply makes the app send "h",
        // and the 'h' reply opens the ready screen.
        g.expect(frame('r', 0, 6, 3, 0xFF, 0xFF));
        g.reply('r');
        g.expect("h");
        g.reply('h');
        assertEquals(PreparadoActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());

        for (String bad : new String[]{"", "."}) {
            ((EditText) l.findViewById(R.id.edit_vr_local)).setText(bad);
            l.findViewById(R.id.guardar_seleccion_local).performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            l.findViewById(R.id.guardar_favorito_local).performClick();
            click(DialogInterface.BUTTON_POSITIVE);
            // Neither save sends a frame for these inputs.
            g.expect();
        }

        l.onBackPressed();
        // Confirming the exit finishes the screen and closes the dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(l.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
