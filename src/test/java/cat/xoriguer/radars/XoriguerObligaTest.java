/*
 * Exercises the update dialog raised when the server publishes version 2 with the second versio
 * argument set to true, clicking its buttons under Robolectric. The tests follow the
 * install-permission check, the APK download and SHA-256 check, and the bytes written into the
 * installer session recorded by Pont.OmbraSessio. They also cover the session outcomes fed back
 * through Pont.acabaSessio and the Back key. The dialeg helper must run inside a Servidor block,
 * since it publishes the version before starting the activity.
 */
package cat.xoriguer.radars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** El diàleg d'actualització: permís, baixada, SHA-256, sessió de l'instal·lador, fallades i enrere. */
@RunWith(RobolectricTestRunner.class)
public class XoriguerObligaTest {

    /** Arrenca amb una versió obligatòria al servidor i en torna el diàleg. */
    private static Dialog dialeg(Servidor s, String sha, boolean permes) throws Exception {
        // The version is published before Pont.engega, so the dialog is there to fetch without a
        // manual busca call.
        s.versio(2, true, sha);
        MainActivity a = Pont.engega();
        // Sets whether the app may request package installs; with false, Instal·la opens settings
        // instead of downloading.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(permes);
        return Pont.dialeg();
    }

    /**
     * Polls until a view showing exactly this text exists in the dialog.
     */
    private static void espera(Dialog d, String text) {
        Pont.espera(() -> Pont.troba(d, text) != null);
    }

    @Test
    public void installaLAPKALaSessioIDemanaConfirmacio() throws Exception {
        try (Servidor s = new Servidor()) {
            Dialog d = dialeg(s, null, true);
            Pont.troba(d, "Instal·la").performClick();
            // Waits for one committed session, then requires the written bytes to equal
            // Servidor.APK exactly.
            Pont.espera(() -> Pont.OmbraSessio.comeses.size() == 1);
            assertArrayEquals(Servidor.APK, Pont.OmbraSessio.escrit.toByteArray());
            espera(d, "Instal·lant…");

            Intent confirma = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // Simulates the installer asking the user to confirm: the dialog must start the
            // supplied intent and show the prompt.
            Pont.acabaSessio(PackageInstaller.STATUS_PENDING_USER_ACTION, confirma);
            espera(d, "Toca «Instal·la» o «Actualitza» a la finestra d'Android.");
            assertEquals(confirma.getAction(), shadowOf(Pont.controlador.get()).getNextStartedActivity().getAction());

            // A failed install puts up the retry message and leaves Instal·la enabled.
            Pont.acabaSessio(PackageInstaller.STATUS_FAILURE, null);
            espera(d, "No s'ha instal·lat. Torna-ho a provar; si no va, desinstal·la l'app i baixa-la de app-downloads.example.");
            assertTrue(Pont.troba(d, "Instal·la").isEnabled());
        }
    }

    @Test
    public void unSha256DolentAbandonaLaSessioIATresFalladesDeixaContinuar() throws Exception {
        try (Servidor s = new Servidor()) {
            // A hash of "00" is passed, so every download fails the SHA-256 check.
            Dialog d = dialeg(s, "00", true);
            PackageInstaller pi = Pont.controlador.get().getPackageManager().getPackageInstaller();
            View continua = Pont.troba(d, "Continua de moment");
            // Three attempts are made. Before each one "Continua de moment" stays hidden, and each
            // failure must leave no open installer session.
            for (int i = 1; i <= 3; i++) {
                assertEquals(View.GONE, continua.getVisibility());
                View instal = Pont.troba(d, "Instal·la");
                instal.performClick();
                Pont.espera(instal::isEnabled);
                assertNotNull(Pont.troba(d, "No s'ha pogut baixar. Mira la connexió i torna-ho a provar."));
                assertTrue(pi.getAllSessions().isEmpty());
            }
            // No session was ever committed, and only after the third failure does the escape
            // button appear; clicking it dismisses the dialog.
            assertTrue(Pont.OmbraSessio.comeses.isEmpty());
            assertEquals(View.VISIBLE, continua.getVisibility());
            continua.performClick();
            assertFalse(d.isShowing());
        }
    }

    @Test
    @Config(qualifiers = "es")
    public void senseElPermisObreLaConfiguracio() throws Exception {
        try (Servidor s = new Servidor()) {
            Dialog d = dialeg(s, null, false);
            Pont.troba(d, "Instalar").performClick();
            assertNotNull(Pont.troba(d, "Activa «Permitir de esta fuente» y vuelve aquí."));
            Intent obert = shadowOf(Pont.controlador.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, obert.getAction());
            // Settings opens for this app's own package URI.
            assertEquals("package:cat.xoriguer.radars", obert.getDataString());
            // Without the permission, no download starts.
            assertNull(Pont.troba(d, "Descargando… "));
        }
    }

    @Test
    public void enrereAmagaLAppAmbLObligatoriITancaLOpcional() throws Exception {
        try (Servidor s = new Servidor()) {
            Dialog d = dialeg(s, null, true);
            // A full Back press on the required-update dialog keeps it showing and moves the task
            // to the back instead.
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(d.isShowing());
            assertTrue(shadowOf(Pont.controlador.get()).isTaskMovedToBack());

            // The first activity is torn down before a fresh one starts with an optional version.
            Pont.controlador.pause().stop().destroy();
            s.versio(2, false, null);
            MainActivity a = Pont.engega();
            Pont.crida(a, "XoriguerActualitza", "busca", "{}");
            Dialog opcional = Pont.dialeg();
            // On the optional dialog a Back release simply closes it, and the task stays in front.
            opcional.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(opcional.isShowing());
            assertFalse(shadowOf(a).isTaskMovedToBack());
        }
    }
}
