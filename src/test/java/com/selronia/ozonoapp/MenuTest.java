/*
 * Tests the main menu. Its buttons either send a selection frame or open a screen, and leaving
 * with back needs confirmation. The appearance code entered in a dialog picks the manufacturer,
 * which every screen then shows through one of two toolbars and a colour strip.
 */
package com.selronia.ozonoapp;

import static com.selronia.ozonoapp.Generador.frame;
import static com.selronia.ozonoapp.Generador.globales;
import static com.selronia.ozonoapp.Generador.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu and the appearance code. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Generador g;
    private MenuActivity m;

    @Before
    public void connect() throws Exception {
        g = new Generador("O3GEN-0001").connect();
        m = Generador.start(MenuActivity.class);
    }

    private String opened(int button) {
        m.findViewById(button).performClick();
        return shadowOf(m).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsSendSelectionsAndOpenScreens() throws Exception {
        // Running one second of main-looper time lets the menu send "#STS".
        Generador.idleFor(1000);
        g.expect("#STS");
        assertEquals(PreparadoActivity.class.getName(), opened(R.id.menu_ultima_medida));
        // The last-measure and favourite buttons send 's' frames that differ only in their second
        // byte, 0 and 3, and both open the ready screen; the other three buttons send nothing.
        g.expect(frame('s', 0, 0, 1, 0, 0));
        assertEquals(PreparadoActivity.class.getName(), opened(R.id.menu_favorito));
        g.expect(frame('s', 3, 0, 1, 0, 0));
        assertEquals(AutomocionActivity.class.getName(), opened(R.id.menu_automocion));
        assertEquals(LocalActivity.class.getName(), opened(R.id.menu_local));
        assertEquals(AjustesActivity.class.getName(), opened(R.id.menu_ajustes));
        g.expect();

        // The first back press only opens a confirmation; its positive button finishes the menu.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        PreparadoTest.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(m.isFinishing());
    }

    /**
     * Types the code into the dialog, presses next and idles, so the result toast and any restart
     * are posted.
     */
    private void code(String code) {
        m.findViewById(R.id.menu_apariencia).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.codigo_cliente)).setText(code);
        dialog.findViewById(R.id.next_button_dialog).performClick();
        idle();
    }

    /**
     * Passing 0 as toolbar expects both bars to be GONE.
     */
    private static void assertFabricante(Activity screen, int toolbar, int color) {
        for (int bar : new int[]{R.id.appBarLayoutCA, R.id.appBarAutodiag}) {
            assertEquals(bar == toolbar ? View.VISIBLE : View.GONE, screen.findViewById(bar).getVisibility());
        }
        assertEquals(screen.getColor(color), ((ColorDrawable) screen.findViewById(R.id.view_fabricante_color_top).getBackground()).getColor());
    }

    @Test
    public void appearanceCodeSetsManufacturerOnEveryScreen() {
        // A wrong code keeps the dialog open and leaves the manufacturer at 1111, the value it
        // holds at this point.
        code("2222");
        assertEquals("Código erroneo", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1111, globales().getFabricante_selecionado());

        // Code 3333 is stored in preferences and the menu restarts; every screen then shows the
        // second bar and the red strip.
        code("3333");
        assertEquals("Código AD", ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(m).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("3333", m.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("fabricante", null));
        for (Class<? extends Activity> screen : new Class[]{MenuActivity.class, PreparadoActivity.class, AutomocionActivity.class,
                LocalActivity.class, AjustesActivity.class, MainActivity.class}) {
            assertFabricante(Generador.start(screen), R.id.appBarAutodiag, R.color.Central_auto_red);
        }
        m = Generador.start(MenuActivity.class);
        code("1111");
        assertEquals("Código CA", ShadowToast.getTextOfLatestToast());
        assertFabricante(Generador.start(MenuActivity.class), R.id.appBarLayoutCA, R.color.Central_auto_orange);
        // 2222 is refused as a code, yet set directly it hides both bars and turns the strip
        // green.
        globales().setFabricante_selecionado(2222);
        assertFabricante(Generador.start(MenuActivity.class), 0, R.color.Central_auto_green);
    }
}
