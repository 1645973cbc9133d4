/*
 * Checks start-up through the test bridge: the three plugins are registered and answer, and the
 * automatic update check shows the blocking dialog only for a newer mandatory version. Each update
 * test serves a version file from Servidor and starts the activity again with Pont.engega, which
 * also resets the checker's static state.
 */
package cat.xoriguer.radars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** L'arrencada: el pont amb els tres plugins i la comprovació automàtica d'actualitzacions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void elPontTeElsTresPluginsIRespon() {
        MainActivity a = Pont.engega();
        assertNotNull(a.getBridge().getPlugin("Mapes"));
        assertNotNull(a.getBridge().getPlugin("VeuRadar"));
        assertNotNull(a.getBridge().getPlugin("XoriguerActualitza"));
        JSONObject r = Pont.crida(a, "Mapes", "espai", "{}");
        assertTrue(r.toString(), r.optBoolean("success"));
        // espai reports free space in "lliure"; any positive value passes.
        assertTrue(r.optJSONObject("data").optLong("lliure") > 0);
    }

    @Test
    public void unaVersioObligatoriaObreElDialegQueEsTornaAMirarITancaAmbLActivitat() throws Exception {
        try (Servidor s = new Servidor().versio(2, true, null)) {
            Pont.engega();
            Dialog d = Pont.dialeg();
            assertEquals("\n  Cal actualitzar l'app"
                    + "\n  Hi ha la versió 1.1 (tens la 1.0). Per continuar, instal·la-la: no es perd res del que tens."
                    + "\n  Instal·la", Pont.textos(d));

            // En tornar a l'app amb el diàleg obert es torna a mirar: ja no hi ha versió nova i es tanca.
            s.versio(1, true, null);
            Pont.controlador.pause().resume();
            Pont.espera(() -> !d.isShowing());

            s.versio(2, true, null);
            Pont.engega();
            Dialog altre = Pont.dialeg();
            // Destroying the activity must also dismiss the dialog it owns.
            Pont.controlador.pause().stop().destroy();
            assertFalse(altre.isShowing());
        }
    }

    @Test
    public void niUnaVersioOpcionalNiLaInstalladaObrenCapDialegEnArrencar() throws Exception {
        try (Servidor s = new Servidor()) {
            // Code 2 is offered as optional and code 1 as mandatory but equal to the installed
            // one; neither may show a dialog.
            for (long codi : new long[]{2, 1}) {
                s.versio(codi, codi == 1, null);
                int abans = s.lectures;
                Pont.engega();
                // Waits for this start's read of the version file, then 500 ms more, so a late
                // dialog would have had time to appear.
                Pont.espera(() -> s.lectures > abans);
                long fi = System.currentTimeMillis() + 500;
                Pont.espera(() -> System.currentTimeMillis() > fi);
                assertNull(ShadowDialog.getLatestDialog());
            }
        }
    }
}
