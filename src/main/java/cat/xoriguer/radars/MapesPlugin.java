/*
 * Downloads map files over HTTPS into an app-private "mapes" folder on a two-thread pool and
 * reports progress to JS as "progres" events. A download resumes from a versioned .part file when
 * the server answers the Range request with 206. A finished .part is renamed to its final name
 * under the object's lock, which is the same lock that guards the shared cache of open
 * RandomAccessFile readers. Reads run on a separate four-thread pool and return any byte range of
 * a finished file as Base64. Stop requests travel through a per-name flag map that the download
 * loop checks before each chunk; listing, deleting and free-space queries work on the same folder.
 */
package cat.xoriguer.radars;

import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Descàrregues de mapes fora del JS. Cada descàrrega es fa amb
 * HttpURLConnection en un fil a part i va emetent el progrés com un
 * esdeveniment a JS. Reprenem amb capçalera Range quan el servidor la suporta.
 */
@CapacitorPlugin(name = "Mapes")
public class MapesPlugin extends Plugin {

    /**
     * At most two downloads run at once; further calls wait in the queue until a thread frees.
     */
    private final ExecutorService baixades = Executors.newFixedThreadPool(2);
    /**
     * Reads have their own four threads, so they do not wait behind queued downloads.
     */
    private final ExecutorService lectures = Executors.newFixedThreadPool(4);
    /**
     * Stop flag per file name, written by atura and descarrega on the plugin thread and polled by
     * the download thread, hence a concurrent map.
     */
    private final Map<String, Boolean> aturar = new ConcurrentHashMap<>();
    // Fitxers oberts per a lectura a trossos, compartits entre lectures.
    private final Map<String, RandomAccessFile> oberts = new HashMap<>();

    /**
     * Creates the folder on first use; every file the plugin touches lives directly inside it.
     */
    private File dir() {
        File d = new File(getContext().getFilesDir(), "mapes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Accepts only letters, digits, dot, underscore and hyphen, so a name cannot carry a path
     * separator; null or any other name becomes an IOException, which callers turn into a
     * rejection.
     */
    private File fitxer(String nom) throws IOException {
        if (nom == null || !nom.matches("[A-Za-z0-9._-]+"))
            throw new IOException("Nom de fitxer no vàlid");
        return new File(dir(), nom);
    }

    /**
     * The call returns at once and the work runs on baixades; it resolves with the name and byte
     * count only once the file is complete and renamed into place.
     */
    @PluginMethod
    public void descarrega(final PluginCall call) {
        final String url = call.getString("url");
        final String nom = call.getString("fitxer");
        // Only https addresses are accepted; anything else is rejected before a thread is used.
        if (url == null || !url.startsWith("https://")) {
            call.reject("Cal una adreça https");
            return;
        }
        // The flag is reset before queuing, so a stop left over from an earlier atura does not
        // cancel this download.
        aturar.put(nom, false);
        baixades.execute(() -> {
            File desti = null;
            File part = null;
            try {
                desti = fitxer(nom);
                // Only letters, digits and hyphens are kept, so version "v2.1" for mapa.bin gives
                // mapa.bin.v21.part; a missing version gives mapa.bin.x.part.
                String versio = call.getString("versio", "x").replaceAll("[^A-Za-z0-9-]", "");
                part = new File(desti.getPath() + "." + versio + ".part");

                // Neteja parcials d'altres versions d'aquest mapa
                File[] vells = dir().listFiles((d, n) -> n.startsWith(nom + ".") && n.endsWith(".part"));
                // Parts of other versions are deleted so bytes of one version are not appended to
                // another; the part for the current version is kept for resuming.
                if (vells != null) for (File v : vells) if (!v.getName().equals(part.getName())) v.delete();

                // The length of the existing part is the resume offset; zero means a full
                // download.
                long des = part.exists() ? part.length() : 0;
                HttpURLConnection con = obre(url, des);
                // Appending happens only when the server honoured the Range with 206; on a 200 or
                // a fresh start the part is opened without append and rewritten from byte zero.
                boolean continua = des > 0 && con.getResponseCode() == 206;
                if (!continua) des = 0;
                long total = con.getContentLengthLong();
                // On a 206, Content-Length counts only the remaining bytes, so the part already on
                // disk is added: 30 MB kept plus 70 MB sent gives 100 MB. An unknown length stays
                // -1.
                if (continua) total = total >= 0 ? total + des : total;

                long descarregat = des;
                long darrerAvis = 0;
                try (InputStream in = con.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, continua)) {
                    // 256 KiB chunks; the stop flag is checked once per chunk, before that chunk
                    // is written.
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (Boolean.TRUE.equals(aturar.get(nom))) throw new IOException("aturat");
                        out.write(buf, 0, n);
                        descarregat += n;
                        // An event goes out each time more than 2 MiB have arrived since the last
                        // one, so JS is not flooded; total is -1 when the server sent no length.
                        if (descarregat - darrerAvis > 2 * 1024 * 1024) {
                            darrerAvis = descarregat;
                            JSObject avis = new JSObject();
                            avis.put("fitxer", nom);
                            avis.put("bytes", descarregat);
                            avis.put("total", total);
                            notifyListeners("progres", avis);
                        }
                    }
                } finally {
                    // The connection is released whether reading ends normally, fails or is
                    // stopped.
                    con.disconnect();
                }
                // Checked only when the length is known; a short body leaves the part on disk for
                // a later resume.
                if (total > 0 && descarregat != total)
                    throw new IOException("Descàrrega incompleta");

                // Tanquem un possible lector obert i canviem el fitxer, amb el mateix bloqueig que
                // obert, perquè cap lectura no torni a obrir el fitxer vell entremig
                synchronized (this) {
                    tanca(nom);
                    if (desti.exists()) desti.delete();
                    if (!part.renameTo(desti))
                        throw new IOException("No s'ha pogut desar");
                }
                JSObject r = new JSObject();
                r.put("fitxer", nom);
                r.put("bytes", descarregat);
                call.resolve(r);
            } catch (Exception e) {
                // Only a stop deletes the part; other failures keep it so the next call can resume
                // with Range.
                if (part != null && "aturat".equals(e.getMessage())) part.delete();
                call.reject("aturat".equals(e.getMessage()) ? e.getMessage() : "Error de descàrrega: " + e.getMessage());
            } finally {
                // Removed in every outcome, so a finished download leaves no flag behind.
                aturar.remove(nom);
            }
        });
    }

    // Segueix redireccions (fins a 6) fins a un 200/206.
    // Un 416 (el Range supera el fitxer: part ja completa o obsoleta) es
    // resol refent la conexio sencera, no tancant amb error.
    private HttpURLConnection obre(String url, long desDe) throws IOException {
        // Each pass opens a fresh connection with redirects followed by hand, so the Range header
        // and timeouts are set again on every hop; a relative Location is resolved against the
        // current URL.
        for (int i = 0; i < 6; i++) {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(20000);
            con.setReadTimeout(60000);
            con.setRequestProperty("User-Agent", "XoriguerRadars");
            if (desDe > 0) con.setRequestProperty("Range", "bytes=" + desDe + "-");
            int code = con.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = con.getHeaderField("Location");
                con.disconnect();
                if (loc == null) throw new IOException("Redirecció sense destí");
                url = new URL(new URL(url), loc).toString();
                continue;
            }
            // The retry uses offset zero and the already redirected URL, with a fresh six-hop
            // budget; descarrega then sees a non-206 code and rewrites the part from the start.
            if (code == 416 && desDe > 0) {
                con.disconnect();
                return obre(url, 0);
            }
            // Any other status, 4xx or 5xx included, fails the download with its code.
            if (code == 200 || code == 206) return con;
            con.disconnect();
            throw new IOException("HTTP " + code);
        }
        throw new IOException("Massa redireccions");
    }

    /**
     * Only raises the flag and resolves at once; the download thread notices it at its next chunk
     * and rejects its own call with "aturat". A stop for a name with no download keeps its flag
     * until the next descarrega resets it.
     */
    @PluginMethod
    public void atura(PluginCall call) {
        aturar.put(call.getString("fitxer", ""), true);
        call.resolve();
    }

    /**
     * Returns up to length bytes from offset as Base64 in data. Fewer bytes come back near the end
     * of the file, and past the end a -1 read becomes an empty string. Opening failures such as a
     * missing file or a bad name reject with "Lectura:".
     */
    @PluginMethod
    public void llegeix(PluginCall call) {
        final String nom = call.getString("fitxer");
        // A JSON number that fits in an int arrives as Integer, which getLong would ignore.
        final long offset = call.getData().optLong("offset", 0L);
        final int length = call.getInt("length", 0);
        lectures.execute(() -> {
            try {
                byte[] buf = new byte[length];
                RandomAccessFile raf = obert(nom);
                int llegits;
                // Seek and read must happen together on the shared handle; locking on the handle
                // stops another read from moving its file pointer in between, while reads of other
                // files still run in parallel.
                synchronized (raf) {
                    raf.seek(offset);
                    llegits = raf.read(buf, 0, length);
                }
                if (llegits < 0) llegits = 0;
                JSObject r = new JSObject();
                r.put("data", Base64.encodeToString(buf, 0, llegits, Base64.NO_WRAP));
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Lectura: " + e.getMessage());
            }
        });
    }

    /**
     * Opens each file once and reuses the handle for later reads; it holds the object's lock, so
     * it cannot interleave with tanca or with the swaps in descarrega and esborra.
     */
    private synchronized RandomAccessFile obert(String nom) throws IOException {
        RandomAccessFile raf = oberts.get(nom);
        if (raf == null) {
            raf = new RandomAccessFile(fitxer(nom), "r");
            oberts.put(nom, raf);
        }
        return raf;
    }

    /**
     * Drops and closes the cached handle, so the next read reopens whatever file is now on disk;
     * close errors are ignored.
     */
    private synchronized void tanca(String nom) {
        RandomAccessFile raf = oberts.remove(nom);
        if (raf != null) try { raf.close(); } catch (IOException ignorada) {}
    }

    /**
     * Lists finished files with their sizes; .part files still in progress are skipped, and an
     * unreadable folder gives an empty list.
     */
    @PluginMethod
    public void llista(PluginCall call) {
        JSArray arr = new JSArray();
        File[] fs = dir().listFiles();
        if (fs != null) for (File f : fs) {
            if (f.getName().endsWith(".part")) continue;
            JSObject o = new JSObject();
            o.put("fitxer", f.getName());
            o.put("bytes", f.length());
            arr.put(o);
        }
        JSObject r = new JSObject();
        r.put("fitxers", arr);
        call.resolve(r);
    }

    /**
     * esborrat is true when the file was absent or has been deleted, and false only when the
     * delete fails.
     */
    @PluginMethod
    public void esborra(PluginCall call) {
        try {
            String nom = call.getString("fitxer");
            // The reader is closed first so the delete is not blocked by an open handle. Both
            // happen under obert's lock, so no read reopens the file in between.
            synchronized (this) {
                tanca(nom);
                File f = fitxer(nom);
                JSObject r = new JSObject();
                r.put("esborrat", !f.exists() || f.delete());
                call.resolve(r);
            }
        } catch (IOException e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Bytes usable by this app on the volume that holds the maps folder.
     */
    @PluginMethod
    public void espai(PluginCall call) {
        JSObject r = new JSObject();
        r.put("lliure", dir().getUsableSpace());
        call.resolve(r);
    }
}
