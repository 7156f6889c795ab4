/*
 * Drives the settings screen against a generator played by the test. On open the screen asks for
 * the device configuration, and the reply fills the language spinner and the sound box and
 * switches the app language. Saving first checks the device status, then writes the new settings.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and the language switch. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {
    private Generador g;
    private AjustesActivity a;

    @Before
    public void connect() throws Exception {
        g = new Generador("O3GEN-0001").connect();
        a = Generador.start(AjustesActivity.class);
        // Opening the screen sends frame 99 with three zero bytes and nothing else.
        g.expect(frame(99, 0, 0, 0));
    }

    @Test
    public void deviceConfigSetsSpinnerSoundAndLanguageOfEveryScreen() throws Exception {
        // Language position 1 with sound on: storing "en" makes the screen finish and start itself
        // again, and later screens come up in English.
        g.reply(99, 1, 1);
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinner_idioma)).getSelectedItemPosition());
        assertTrue(((CheckBox) a.findViewById(R.id.check_sonido)).isChecked());
        assertEquals("en", a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("lang", null));
        assertTrue(a.isFinishing());
        assertEquals(AjustesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MenuActivity menu = Generador.start(MenuActivity.class);
        assertEquals("Last test", ((Button) menu.findViewById(R.id.menu_ultima_medida)).getText().toString());
    }

    @Test
    public void saveChecksStatusThenWritesConfigAndCancelReturns() throws Exception {
        ((Spinner) a.findViewById(R.id.spinner_idioma)).setSelection(4);
        ((CheckBox) a.findViewById(R.id.check_sonido)).setChecked(true);
        a.findViewById(R.id.guardar_ajustes_button).performClick();
        g.expect("#STS");
        // Status 13 is refused with a dialog and no write; status 2 below lets the write through.
        g.reply('#', 13);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        g.expect();
        a.findViewById(R.id.guardar_ajustes_button).performClick();
        g.expect("#STS");
        g.reply('#', 2);
        // The write carries spinner position 4 and 1 for the checked sound box.
        g.expect(frame(99, 128, 4, 1));

        a.findViewById(R.id.cancelar_button_ajustes).performClick();
        // Cancel sends "h", and only the 'h' reply opens the ready screen.
        g.expect("h");
        g.reply('h');
        assertEquals(PreparadoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
