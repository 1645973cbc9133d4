/*
 * Runs the manual update check through the web bridge call "XoriguerActualitza" / "busca" under
 * Robolectric, then checks what the user is shown. That is either the latest toast or, when the
 * server offers a newer version, the dialog's text. Each Servidor is opened in try-with-resources
 * so it is closed after its test; the last test opens none, so the check cannot reach a server.
 */
package cat.xoriguer.radars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Buscar actualitzacions a mà, des de la part web. */
@RunWith(RobolectricTestRunner.class)
public class XoriguerActualitzaTest {

    /**
     * toasts is the total number of toasts to wait for. The bridge call must report success before
     * waiting, and the text returned is always the latest toast's.
     */
    private static String busca(MainActivity a, int toasts) {
        assertTrue(Pont.crida(a, "XoriguerActualitza", "busca", "{}").optBoolean("success"));
        Pont.espera(() -> ShadowToast.shownToastCount() == toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void ambLaDarreraVersioHoDiu() throws Exception {
        try (Servidor s = new Servidor().versio(1, true, null)) {
            // Two toasts are expected: the searching notice followed by the result.
            assertEquals("Ja tens la darrera versió (1.0).", busca(Pont.engega(), 2));
        }
    }

    @Test
    public void unaVersioNovaOpcionalObreElDialeg() throws Exception {
        try (Servidor s = new Servidor().versio(2, false, null)) {
            // Only one toast appears because a newer version is shown as a dialog, so the latest
            // toast is still the searching notice.
            assertEquals("Buscant actualitzacions…", busca(Pont.engega(), 1));
            assertEquals("\n  Hi ha una versió nova"
                    + "\n  Hi ha la versió 1.1 (tens la 1.0). S'instal·la per sobre i no es perd res."
                    + "\n  Instal·la\n  Més tard", Pont.textos(Pont.dialeg()));
        }
    }

    @Test
    public void senseServidorDiuQueNoHaPogutComprovar() {
        assertEquals("No s'ha pogut comprovar. Tens connexió a Internet?", busca(Pont.engega(), 2));
    }
}
