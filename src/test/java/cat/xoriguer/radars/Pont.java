/*
 * Stands in for the web side and for device services so that MainActivity can run under
 * Robolectric. engega resets shared static state and starts the activity, and envia posts JSON
 * messages to the androidBridge interface. The WebView shadow captures every fromNative reply into
 * tornats, which crida and de search by callbackId while espera runs the main looper. The session
 * shadow records installer writes and commits, and acabaSessio reports an outcome for the last
 * commit. All state is static, so only one activity is driven at a time.
 */
package cat.xoriguer.radars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * La part web i el que el dispositiu dona i Robolectric no, per als tests i l'arrencada: engega MainActivity,
 * envia missatges a androidBridge, recull el que torna per window.Capacitor.fromNative(...) i fa
 * d'instal·lador de paquets.
 */
public final class Pont {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    /** Les respostes i els esdeveniments que han tornat, en ordre. */
    static final List<JSONObject> tornats = new CopyOnWriteArrayList<>();
    /**
     * Never reset, so callback ids stay unique across starts in the same process and an old reply
     * cannot match a new call.
     */
    private static int darrerId = 0;
    /**
     * Controller of the latest start; tests use it to pause, stop or destroy the activity, and
     * acabaSessio uses its activity as the context.
     */
    static ActivityController<MainActivity> controlador;

    private Pont() {}

    /** MainActivity com l'arrenca Android, amb un paquet de WebView com el del dispositiu. */
    static MainActivity engega() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Drops replies and commits from earlier starts; escrit is not cleared here but on each
        // openWrite.
        tornats.clear();
        OmbraSessio.comeses.clear();
        // L'estat estàtic de XoriguerObliga és del procés; cada arrencada en fa de procés nou.
        try {
            // These names must match XoriguerObliga's static fields, or the start fails with an
            // AssertionError.
            Field registrat = XoriguerObliga.class.getDeclaredField("registrat");
            Field obert = XoriguerObliga.class.getDeclaredField("obert");
            registrat.setAccessible(true);
            obert.setAccessible(true);
            registrat.set(null, false);
            obert.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // setup() takes the activity through create, start and resume, so it is fully resumed when
        // returned.
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        return controlador.get();
    }

    /** Envia un missatge com el de la part web; en torna el callbackId. */
    static String envia(MainActivity a, String plugin, String metode, String opcions) {
        String id = String.valueOf(++darrerId);
        // The options are spliced in raw, so they must already be valid JSON object text.
        envia(a, "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + metode + "\",\"options\":" + opcions + "}");
        return id;
    }

    static void envia(MainActivity a, String missatge) {
        WebView w = a.getBridge().getWebView();
        ((MessageHandler) shadowOf(w).getJavascriptInterface("androidBridge")).postMessage(missatge);
    }

    /** Crida un mètode i n'espera la resposta. */
    static JSONObject crida(MainActivity a, String plugin, String metode, String opcions) {
        String id = envia(a, plugin, metode, opcions);
        // Takes the first reply for the id; later events on the same id, as for listeners, stay in
        // tornats.
        espera(() -> !de(id).isEmpty());
        return de(id).get(0);
    }

    /** El que ha tornat per a un callbackId. */
    static List<JSONObject> de(String id) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : tornats) if (id.equals(o.optString("callbackId"))) r.add(o);
        return r;
    }

    /** Fa córrer el fil principal fins que es compleix la condició (10 s com a molt). */
    static void espera(BooleanSupplier condicio) {
        long fi = System.currentTimeMillis() + 10000;
        // Each turn advances the looper clock by 10 ms and sleeps 5 ms of real time, so both
        // posted main-thread work and real threads such as HTTP transfers can progress; after 10 s
        // of real time the wait fails.
        while (!condicio.getAsBoolean()) {
            if (System.currentTimeMillis() > fi) throw new AssertionError("temps esgotat");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** El diàleg que es veu ara (l'espera si cal). */
    static Dialog dialeg() {
        espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Els textos visibles d'una vista, un per línia. */
    static String textos(View v) {
        // A hidden view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each non-empty TextView, buttons included, adds a newline and two spaces before its
        // text, which is why expected dialog texts start with that prefix.
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? "\n  " + ((TextView) v).getText() : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(textos(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static String textos(Dialog d) {
        return textos(d.getWindow().getDecorView());
    }

    /** La vista d'un diàleg que mostra aquest text. */
    static View troba(Dialog d, String text) {
        return troba(d.getWindow().getDecorView(), text);
    }

    private static View troba(View v, String text) {
        // Needs an exact text match; the depth-first search returns the first match in child
        // order.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View t = troba(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** L'instal·lador acaba la darrera sessió comesa amb aquest estat. */
    static void acabaSessio(int estat, Intent confirmacio) throws IntentSender.SendIntentException {
        Intent resultat = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, estat);
        if (confirmacio != null) resultat.putExtra(Intent.EXTRA_INTENT, confirmacio);
        // Answers only the latest commit; with none recorded, get(-1) throws.
        OmbraSessio.comeses.get(OmbraSessio.comeses.size() - 1)
                .sendIntent(controlador.get(), 0, resultat, null, null);
    }

    @Implements(WebView.class)
    public static class OmbraWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only bridge replies are recorded; other scripts are ignored and their callback is
            // never called.
            if (script.startsWith(PREFIX)) {
                try {
                    // Strips the prefix and the final closing parenthesis, leaving the JSON
                    // argument.
                    tornats.add(new JSONObject(script.substring(PREFIX.length(), script.length() - 1)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** El dispositiu dona un ServiceWorkerController; Robolectric no. */
    @Implements(ServiceWorkerController.class)
    public static class OmbraServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /**
     * L'instal·lador de paquets del dispositiu: guarda el que s'escriu a la sessió i, en cometre-la, a qui
     * ha de dir com acaba (l'ombra de Robolectric la dona per bona sense dir-ne l'estat).
     */
    @Implements(PackageInstaller.Session.class)
    public static class OmbraSessio extends ShadowPackageInstaller.ShadowSession {
        /**
         * One buffer for all sessions, reset at every openWrite, so it holds only the latest
         * write; the name and offsets are ignored.
         */
        static final ByteArrayOutputStream escrit = new ByteArrayOutputStream();
        static final List<IntentSender> comeses = new CopyOnWriteArrayList<>();

        @Implementation
        protected OutputStream openWrite(String nom, long desDe, long mida) {
            escrit.reset();
            return escrit;
        }

        /**
         * Nothing to flush, since the data is held in memory.
         */
        @Implementation
        protected void fsync(OutputStream out) { }

        @Implementation
        protected void commit(IntentSender resultat) {
            // Only records the sender; the result comes later, when a test calls acabaSessio.
            comeses.add(resultat);
        }
    }
}
