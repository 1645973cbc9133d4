package cat.xoriguer.radars;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * La part web i el que la WebView del dispositiu dona, per als tests i l'arrencada: engega MainActivity,
 * envia missatges a androidBridge i recull el que torna per window.Capacitor.fromNative(...).
 */
public final class Pont {
    private static final String PREFIX = "window.Capacitor.fromNative(";
    /** Les respostes i els esdeveniments que han tornat, en ordre. */
    static final List<JSONObject> tornats = new CopyOnWriteArrayList<>();
    private static int darrerId = 0;

    private Pont() {}

    /** MainActivity com l'arrenca Android, amb un paquet de WebView com el del dispositiu. */
    static MainActivity engega() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        tornats.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Envia un missatge com el de la part web; en torna el callbackId. */
    static String envia(MainActivity a, String plugin, String metode, String opcions) {
        String id = String.valueOf(++darrerId);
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
        while (!condicio.getAsBoolean()) {
            if (System.currentTimeMillis() > fi) throw new AssertionError("temps esgotat");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Implements(WebView.class)
    public static class OmbraWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            if (script.startsWith(PREFIX)) {
                try {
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
}
