/*
 * Tests the vehicle screen. Choosing a type asks the generator for its VR and fills it in, and the
 * time comes from a fixed table by type and N. Saving sends a selection frame, or, after a status
 * check, a favourite frame; each is confirmed by a reply before the ready screen opens.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.frame;
import static com.selronia.ozonoapp.Generador.idle;
import static com.selronia.ozonoapp.PreparadoTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The vehicle screen, and the time table that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AutomocionTest {
    private Generador g;
    private AutomocionActivity a;

    @Before
    public void connect() throws Exception {
        g = new Generador("O3GEN-0001").connect();
        a = Generador.start(AutomocionActivity.class);
        idle();
        // Opening the screen asks for type 0.
        g.expect(frame('n', 0));
    }

    private void select(int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position, false);
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void save(int button) {
        a.findViewById(button).performClick();
        // Every save goes through a confirmation dialog, whose positive button is pressed here.
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private String opened() {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void typeAsksDeviceAndSelectionIsSaved() throws Exception {
        select(R.id.autocomplete_tipo_automocion, 3);
        g.expect(frame('n', 3));
        // 0x01B8 is 440 tenths, shown as 44.0; type 3 gives 5.0 minutes at N position 0 and 9.0 at
        // position 1.
        g.reply('n', 3, 0x01, 0xB8);
        assertEquals("44.0", text(R.id.edit_vr_automocion));
        assertEquals("5.0", text(R.id.edit_tiempo_automocion));
        select(R.id.spinner_nd_automocion, 1);
        assertEquals("9.0", text(R.id.edit_tiempo_automocion));

        save(R.id.guardar_seleccion_vehiculo);
        // Type 3 and N position 1 go out as 3 and 2; the 's' reply then opens the ready screen.
        g.expect(frame('s', 1, 3, 2, 44, 0));
        g.reply('s');
        assertEquals(PreparadoActivity.class.getName(), opened());

        ((EditText) a.findViewById(R.id.edit_vr_automocion)).setText("");
        // With the VR blank, saving the selection sends nothing, and the favourite stops after the
        // status check, leaving no frame.
        save(R.id.guardar_seleccion_vehiculo);
        save(R.id.guardar_favorito_vehiculo);
        g.expect("#STS");
        g.reply('#', 2);
        g.expect();
    }

    @Test
    public void favouriteIsRefusedDuringACycleThenSavedAndCancelReturns() throws Exception {
        g.reply('n', 0, 0x00, 0x64);
        // Statuses 4, 5, 6 and 13 each show an "Atención" dialog and send no favourite.
        for (int busy : new int[]{4, 5, 6, 13}) {
            save(R.id.guardar_favorito_vehiculo);
            g.expect("#STS");
            g.reply('#', busy);
            assertEquals("Atención", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
            g.expect();
        }
        save(R.id.guardar_favorito_vehiculo);
        g.expect("#STS");
        g.reply('#', 2);
        // The reply above, 0x0064 = 100 tenths, set a VR of 10.0 for type 0; the favourite is
        // acknowledged with 'r', then "h" is sent and its 'h' reply opens the ready screen.
        g.expect(frame('r', 0, 0, 1, 10, 1));
        g.reply('r');
        g.expect("h");
        g.reply('h');
        assertEquals(PreparadoActivity.class.getName(), opened());

        a.findViewById(R.id.cancelar_button_seleccion).performClick();
        g.expect("h");
        g.reply('h');
        assertEquals(PreparadoActivity.class.getName(), opened());

        // Back only shows a dialog; the screen stays open.
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void timeFollowsTypeAndN() {
        // Rows are types 0 to 5 and columns are N positions 0 to 2, in minutes.
        String[][] minutes = {{"1.0", "1.0", "2.0"}, {"1.0", "2.0", "3.0"}, {"2.0", "3.0", "4.0"},
                {"5.0", "9.0", "14.0"}, {"6.0", "12.0", "18.0"}, {"10.0", "20.0", "30.0"}};
        for (int type = 0; type < minutes.length; type++) {
            select(R.id.autocomplete_tipo_automocion, type);
            for (int n = 0; n < 3; n++) {
                select(R.id.spinner_nd_automocion, n);
                assertEquals("type " + type + " N " + n, minutes[type][n], text(R.id.edit_tiempo_automocion));
            }
        }
    }
}
