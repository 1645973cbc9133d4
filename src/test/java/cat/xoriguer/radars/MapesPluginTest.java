/*
 * Tests the Mapes plugin through the bridge against a local HTTPS server that serves a 3 MiB
 * random map. Downloads go to a partial file named file.version.part in the app's mapes directory,
 * and only complete files appear under their final name in the listing. The tests cover redirects,
 * progress events, resuming only a partial of the same version, servers that ignore or refuse
 * ranges, stopping, truncated transfers, reading slices, listing and deleting.
 */
package cat.xoriguer.radars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Els fitxers de mapes pel pont: descàrrega, aturada, lectura, llista, esborrat. */
@RunWith(RobolectricTestRunner.class)
public class MapesPluginTest {
    /**
     * Seeded with 7, so the content is the same in every run and a restart from the wrong partial
     * shows up as a byte mismatch.
     */
    private static final byte[] MAPA = new byte[3 * 1024 * 1024];
    private static final int MIB = 1024 * 1024;
    static { new Random(7).nextBytes(MAPA); }

    /** Les capçaleres Range que ha rebut el servidor. */
    private final List<String> rangs = new CopyOnWriteArrayList<>();

    /** Serveix el mapa amb Range (206), com un servidor de debò. */
    private HttpHandler ambRang() {
        return e -> {
            String rang = e.getRequestHeaders().getFirst("Range");
            // Stored as "null" when the header is absent, so the list shows which requests tried
            // to resume.
            rangs.add(String.valueOf(rang));
            // Expects the open-ended form bytes=N-, where removing the non-digits leaves N. For
            // example, bytes=1048576- gives 1048576 and a 206 with the remaining 2 MiB, while no
            // header gives 0 and the whole map with 200.
            int des = rang == null ? 0 : Integer.parseInt(rang.replaceAll("\\D", ""));
            if (des > 0) e.getResponseHeaders().add("Content-Range", "bytes " + des + "-" + (MAPA.length - 1) + "/" + MAPA.length);
            Servidor.respon(e, des > 0 ? 206 : 200, Arrays.copyOfRange(MAPA, des, MAPA.length));
        };
    }

    private static File dir(MainActivity a) {
        File d = new File(a.getFilesDir(), "mapes");
        // Created up front so tests can plant partial or complete files before the plugin has made
        // the directory.
        d.mkdirs();
        return d;
    }

    /**
     * Builds the request by string concatenation, so the arguments must not contain quotes.
     */
    private static JSONObject descarrega(MainActivity a, String cami, String fitxer, String versio) {
        return Pont.crida(a, "Mapes", "descarrega", "{\"url\":\"" + Servidor.ADRECA + cami + "\",\"fitxer\":\""
                + fitxer + "\",\"versio\":\"" + versio + "\"}");
    }

    @Test
    public void unaDescarregaEnviaProgresIQuedaLlistadaSencera() throws Exception {
        try (Servidor s = new Servidor()) {
            // /vell answers 302 to /mapa, so the download succeeds only if the redirect is
            // followed.
            s.a("/mapa", ambRang()).a("/vell", e -> {
                e.getResponseHeaders().add("Location", "/mapa");
                Servidor.respon(e, 302, new byte[0]);
            });
            MainActivity a = Pont.engega();
            String escolta = Pont.envia(a, "Mapes", "addListener", "{\"eventName\":\"progres\"}");
            JSONObject r = descarrega(a, "/vell", "cat.map", "1");
            assertEquals(MAPA.length, r.getJSONObject("data").getLong("bytes"));
            // The first progress event for the listener already reports more than 2 MiB of the 3
            // MiB total.
            JSONObject progres = Pont.de(escolta).get(0).getJSONObject("data");
            assertEquals("cat.map", progres.getString("fitxer"));
            assertEquals(MAPA.length, progres.getLong("total"));
            assertTrue(progres.getLong("bytes") > 2 * MIB);
            assertArrayEquals(MAPA, Files.readAllBytes(new File(dir(a), "cat.map").toPath()));

            // A partial of another map must not show up in the listing.
            Files.write(new File(dir(a), "altre.map.2.part").toPath(), new byte[10]);
            assertEquals("[{\"fitxer\":\"cat.map\",\"bytes\":" + MAPA.length + "}]",
                    Pont.crida(a, "Mapes", "llista", "{}").getJSONObject("data").getJSONArray("fitxers").toString());
        }
    }

    @Test
    public void reprenNomesUnParcialDeLaMateixaVersio() throws Exception {
        try (Servidor s = new Servidor()) {
            s.a("/mapa", ambRang())
                    .a("/sense-rang", e -> Servidor.respon(e, 200, MAPA))
                    .a("/416", e -> {
                        boolean rang = e.getRequestHeaders().containsKey("Range");
                        Servidor.respon(e, rang ? 416 : 200, rang ? new byte[0] : MAPA);
                    });
            MainActivity a = Pont.engega();
            File d = dir(a);
            byte[] inici = Arrays.copyOf(MAPA, MIB);

            // Each 1 MiB partial holds the real first MiB of the map, so a resume that appends the
            // rest yields the exact map.
            Files.write(new File(d, "a.map.1.part").toPath(), inici);
            assertTrue(descarrega(a, "/mapa", "a.map", "1").getBoolean("success"));
            Files.write(new File(d, "b.map.1.part").toPath(), inici);
            assertTrue(descarrega(a, "/mapa", "b.map", "2").getBoolean("success"));
            // Only a.map, with matching version 1, sent a Range from 1 MiB. b.map asked for
            // version 2, so its version 1 partial was ignored, no Range was sent, and the stale
            // partial is gone.
            assertEquals(Arrays.asList("bytes=" + MIB + "-", "null"), rangs);
            assertFalse(new File(d, "b.map.1.part").exists());

            // Un servidor que no fa cas del Range, o que el refusa (416), torna a començar.
            Files.write(new File(d, "c.map.1.part").toPath(), new byte[MIB]);
            // c.map's partial is all zeros, so the final comparison proves the download started
            // over instead of appending.
            assertTrue(descarrega(a, "/sense-rang", "c.map", "1").getBoolean("success"));
            Files.write(new File(d, "e.map.1.part").toPath(), new byte[MIB]);
            // /416 refuses any Range and serves the whole map without one, so success means the
            // plugin retried from the start.
            assertTrue(descarrega(a, "/416", "e.map", "1").getBoolean("success"));
            for (String nom : new String[]{"a.map", "b.map", "c.map", "e.map"})
                assertArrayEquals(nom, MAPA, Files.readAllBytes(new File(d, nom).toPath()));
        }
    }

    @Test
    public void aturaEsborraElParcialIUnaFalladaElGuarda() throws Exception {
        // Holds the /lent handler after the first MiB until the stop has been checked.
        CountDownLatch segueix = new CountDownLatch(1);
        try (Servidor s = new Servidor()) {
            s.a("/lent", e -> {
                e.sendResponseHeaders(200, MAPA.length);
                try (OutputStream o = e.getResponseBody()) {
                    o.write(MAPA, 0, MIB);
                    o.flush();
                    segueix.await();
                    o.write(MAPA, MIB, MAPA.length - MIB);
                } catch (InterruptedException ex) {
                    throw new AssertionError(ex);
                }
            }).a("/talla", e -> {
                // /talla announces the full length but closes after 1 MiB, so the client sees a
                // truncated body.
                e.sendResponseHeaders(200, MAPA.length);
                e.getResponseBody().write(MAPA, 0, MIB);
                e.getResponseBody().flush();
                e.close();
            });
            MainActivity a = Pont.engega();
            File part = new File(dir(a), "a.map.1.part");
            // Sent without waiting, because the call only answers when the transfer ends or is
            // stopped.
            String id = Pont.envia(a, "Mapes", "descarrega",
                    "{\"url\":\"" + Servidor.ADRECA + "/lent\",\"fitxer\":\"a.map\",\"versio\":\"1\"}");
            Pont.espera(() -> part.length() == MIB);
            assertTrue(Pont.crida(a, "Mapes", "atura", "{\"fitxer\":\"a.map\"}").getBoolean("success"));
            // Releases the server thread that is still blocked mid-response.
            segueix.countDown();
            Pont.espera(() -> !Pont.de(id).isEmpty());
            assertEquals("aturat", Pont.de(id).get(0).getJSONObject("error").getString("message"));
            assertFalse(part.exists());

            JSONObject r = descarrega(a, "/talla", "a.map", "1");
            assertFalse(r.getBoolean("success"));
            assertTrue(r.toString(), r.getJSONObject("error").getString("message").startsWith("Error de descàrrega"));
            // Unlike a stop, a failed transfer keeps its 1 MiB partial for a later resume.
            assertEquals(MIB, part.length());
        }
    }

    @Test
    public void nomesHttpsINomsValids() {
        MainActivity a = Pont.engega();
        JSONObject r = Pont.crida(a, "Mapes", "descarrega", "{\"url\":\"http://app-downloads.example/m\",\"fitxer\":\"m\"}");
        assertEquals("Cal una adreça https", r.optJSONObject("error").optString("message"));
        // A name with a path component is refused under the download error prefix.
        r = descarrega(a, "/m", "../m", "1");
        assertEquals("Error de descàrrega: Nom de fitxer no vàlid", r.optJSONObject("error").optString("message"));
    }

    @Test
    public void llegeixUnTrosEnBase64IBuitPassatLaFi() throws Exception {
        MainActivity a = Pont.engega();
        Files.write(new File(dir(a), "m.map").toPath(), Arrays.copyOf(MAPA, 100));
        JSONObject r = Pont.crida(a, "Mapes", "llegeix", "{\"fitxer\":\"m.map\",\"offset\":40,\"length\":16}");
        assertArrayEquals(Arrays.copyOfRange(MAPA, 40, 56), Base64.decode(r.getJSONObject("data").getString("data"), 0));
        // Reading at offset 100 of a 100-byte file gives an empty string, not an error.
        r = Pont.crida(a, "Mapes", "llegeix", "{\"fitxer\":\"m.map\",\"offset\":100,\"length\":16}");
        assertEquals("", r.getJSONObject("data").getString("data"));
    }

    @Test
    public void esborraIUnFitxerQueJaNoHiEsCompta() throws Exception {
        MainActivity a = Pont.engega();
        File f = new File(dir(a), "m.map");
        Files.write(f.toPath(), new byte[10]);
        // The second delete, of a file that is already gone, still reports esborrat true.
        for (int i = 0; i < 2; i++) {
            JSONObject r = Pont.crida(a, "Mapes", "esborra", "{\"fitxer\":\"m.map\"}");
            assertTrue(r.getJSONObject("data").getBoolean("esborrat"));
            assertFalse(f.exists());
        }
    }
}
