/*
 * Runs a local HTTPS server for the download tests, loading its key from a PKCS12 store and
 * handling each request on a pooled thread. Tests register handlers per path with a, or use versio
 * to publish an update description together with its APK. The server must be closed, which the
 * tests do with try-with-resources.
 */
package cat.xoriguer.radars;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * El servidor de descàrregues dels tests: HTTPS a 127.0.0.1:443, on el fitxer de hosts apunta
 * app-downloads.example, amb el certificat de la construcció. Cada test hi posa el que ha de respondre.
 */
final class Servidor implements AutoCloseable {
    static final String ADRECA = "https://app-downloads.example";
    static final byte[] APK = "APK de prova".getBytes(StandardCharsets.UTF_8);
    private final HttpsServer servidor;
    /** Quants cops s'ha llegit el versio.json. */
    volatile int lectures = 0;

    Servidor() throws Exception {
        char[] clau = "radars".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/servidor.p12")) { ks.load(in, clau); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clau);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
    }

    /** Posa (o canvia) el que respon un camí. */
    Servidor a(String cami, HttpHandler h) {
        // removeContext throws IllegalArgumentException when the path has no handler yet, so a
        // both adds and replaces handlers.
        try { servidor.removeContext(cami); } catch (IllegalArgumentException cap) { }
        servidor.createContext(cami, h);
        return this;
    }

    /** Un versio.json que ofereix l'APK de prova amb aquest codi, amb el SHA-256 donat (o el seu si és null). */
    Servidor versio(long codi, boolean obliga, String sha) throws Exception {
        // Defaults to the lowercase hex SHA-256 of APK, so the published hash is that of the file
        // actually served; any other value is published as given.
        if (sha == null) sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(APK));
        String json = "{\"apk_codi\":" + codi + ",\"apk_versio\":\"1.1\",\"apk\":\"" + ADRECA + "/app.apk\","
                + "\"apk_sha256\":\"" + sha + "\",\"obliga\":" + obliga + "}";
        a("/app.apk", e -> respon(e, 200, APK));
        return a("/versions/radars/versio.json", e -> {
            respon(e, 200, json.getBytes(StandardCharsets.UTF_8));
            // Counted after the body is sent, so a test waiting on lectures knows the reply has
            // already gone out.
            lectures++;
        });
    }

    static void respon(HttpExchange e, int codi, byte[] cos) throws IOException {
        // For HttpServer, -1 means no body and 0 would mean a chunked body, so empty bodies use
        // -1.
        e.sendResponseHeaders(codi, cos.length == 0 ? -1 : cos.length);
        try (OutputStream o = e.getResponseBody()) { o.write(cos); }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        servidor.stop(0);
    }
}
