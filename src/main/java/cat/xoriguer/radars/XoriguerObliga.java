/*
 * Checks a remote JSON version descriptor for this app and, when it offers a higher version code
 * with an https APK link, shows a full-screen dialog that downloads, verifies and installs the new
 * APK over the current one. comprova starts a silent check at launch and registers the Cicle
 * lifecycle observer once; busca runs the same check on demand and adds toasts for progress,
 * errors and being up to date. Every check goes through mira, which fetches on a background thread
 * and handles the result on the main looper. mostra builds the dialog, and baixaIInstalla streams
 * the APK into a PackageInstaller session. Static fields shared by these paths hold the app name
 * used in the URL, the time of the last check and the dialog now on screen, which later checks and
 * the observer dismiss.
 */
package cat.xoriguer.radars;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Comprovació i instal·lació d'actualitzacions de l'app. */
public final class XoriguerObliga {

    /**
     * Appended to the package name to form the broadcast action that carries install results, so
     * each app using this class gets its own action.
     */
    private static final String ACCIO_FI = ".XORIGUER_INSTALLACIO";

    /**
     * Every member is static; the private constructor prevents instances.
     */
    private XoriguerObliga() {}

    /**
     * Root of the descriptor URL; mira appends the app name, then "/versio.json" and a timestamp
     * query.
     */
    private static final String BASE = "https://app-downloads.example/versions/";
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); Cicle re-checks on resume only once
     * this much time has passed since darrera.
     */
    private static final long TORNA = 60 * 60 * 1000L;
    /**
     * Set by mira before its request starts, so a failed check also restarts the hourly wait.
     */
    private static long darrera = 0;
    /**
     * Keeps repeated comprova calls from registering more than one Cicle.
     */
    private static boolean registrat = false;
    /**
     * Path segment for the descriptor URL; each comprova or busca call overwrites it.
     */
    private static String app = "";
    /**
     * Assigned in mostra just before show and cleared wherever the dialog is dismissed; while it
     * is non-null, Cicle re-checks on every resume.
     */
    private static Dialog obert = null;                // diàleg d'actualització visible ara mateix
    private static JSONObject pendent = null;          // versio.json del darrer diàleg mostrat

    /** Llança la comprovació automàtica a l'arrencada + una vigilant que torna
     *  a mirar en tornar al primer pla. Crida-la des de la principal. */
    public static void comprova(Activity a, String nomApp) {
        try {
            app = nomApp;
            // The observer watches only the class of the activity passed on the first call; later
            // calls with another activity do not change it.
            if (!registrat) {
                registrat = true;
                a.getApplication().registerActivityLifecycleCallbacks(new Cicle(a.getClass()));
            }
            // Automatic mode: the dialog appears only if the descriptor sets obliga, and errors or
            // an up-to-date result stay silent.
            mira(a, false);
        } catch (Throwable t) { /* mai tombar l'app per això */ }
    }

    /** "Buscar actualitzacions": mira el versio.json i diu si hi ha versió nova o no. */
    public static void busca(Activity a, String nomApp) {
        app = nomApp;
        // Unlike comprova, this does not register the observer, and the toast appears before the
        // background fetch starts.
        Toast.makeText(a, t(a, "buscant"), Toast.LENGTH_SHORT).show();
        // manual=true lets mira show the optional dialog as well as the error and up-to-date
        // toasts.
        mira(a, true);
    }

    private static void mira(final Activity a, final boolean manual) {
        darrera = System.currentTimeMillis();
        // Bound to the main looper so the decision below runs on the UI thread whichever thread
        // called mira.
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            JSONObject info = null;
            // The timestamp query makes every URL distinct, so caches do not serve an old
            // descriptor. A network error, a non-200 status, too many redirects or malformed JSON
            // all leave info null.
            try { info = new JSONObject(llegeix(BASE + app + "/versio.json?t=" + System.currentTimeMillis())); }
            catch (Throwable ignorat) { /* info queda null → el UI mostra l'error "manual" */ }
            final JSONObject fi = info;
            h.post(() -> {
                try {
                    // The activity may have finished during the request, and a dialog cannot be
                    // shown on it then.
                    if (a.isFinishing()) return;
                    if (fi == null) {           // sense descarregar el versio.json no es pot saber res
                        if (manual) Toast.makeText(a, t(a, "error"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    long codiNou = fi.optLong("apk_codi", 0);
                    String url = fi.optString("apk", "");
                    boolean nova = codiNou > codiInstal(a) && url.startsWith("https://");
                    boolean obliga = fi.optBoolean("obliga", false);
                    // A newer optional version found by an automatic check matches none of these
                    // branches and shows nothing.
                    if (nova && (obliga || manual)) mostra(a, fi, obliga);   // obliga o tocada a mà
                    else if (!nova && obert != null) { obert.dismiss(); obert = null; }   // s'ha posat al dia mentres tenia l'app oberta
                    else if (!nova && manual)        // tenia la darrera: diu la versió instal·lada
                        Toast.makeText(a, t(a, "darrera").replace("{v}", versioInstal(a)), Toast.LENGTH_LONG).show();
                } catch (Throwable ignorat) { }
            });
        }).start();
    }

    /** Diàleg d'actualització. Si és obligatori, després de 3 instal·lacions fallades deixa continuar. */
    private static void mostra(final Activity a, final JSONObject fi, final boolean obliga) {
        if (obert != null && obert.isShowing()) return;   // ja n'hi ha un (obliga o no): no en superposar
        pendent = fi;
        SharedPreferences prefs = a.getSharedPreferences("xoriguer_obliga", Context.MODE_PRIVATE);
        // The counter is keyed by the target version code, for example "fallades_42", so failures
        // against one release do not carry over to the next.
        final String intentsKey = "fallades_" + fi.optLong("apk_codi");
        // The full-screen theme plus setCancelable(false) stop outside touches and the default
        // back handling from closing it; back is handled by the key listener below.
        final Dialog dlg = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(false);

        // Converts dp to pixels; at density 2.0, 20 dp of padding becomes 40 px.
        float dp = a.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(a);
        root.setGravity(Gravity.CENTER);
        root.setPadding((int) (20 * dp), (int) (20 * dp), (int) (20 * dp), (int) (20 * dp));
        GradientDrawable fons = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF24344A, 0xFF1A2533});
        root.setBackground(fons);

        LinearLayout targeta = new LinearLayout(a);
        targeta.setOrientation(LinearLayout.VERTICAL);
        targeta.setPadding((int) (22 * dp), (int) (22 * dp), (int) (22 * dp), (int) (18 * dp));
        GradientDrawable bgT = new GradientDrawable();
        bgT.setColor(0xFF27354A);
        bgT.setCornerRadius(20 * dp);
        bgT.setStroke((int) (dp), 0xFF41506A);
        targeta.setBackground(bgT);
        // The card width is the screen width minus 40 dp, capped at 440 dp. At density 2.0 on a
        // 1080 px screen: 1080 − 80 = 1000 against 880, so 880 px.
        int amplada = Math.min(a.getResources().getDisplayMetrics().widthPixels - (int) (40 * dp), (int) (440 * dp));
        root.addView(targeta, new LinearLayout.LayoutParams(amplada, ViewGroup.LayoutParams.WRAP_CONTENT));

        targeta.addView(text(a, t(a, obliga ? "titol" : "titolNo"), 21, 0xFFF6EFE2, true));

        // Uses apk_versio first, then versio, then an empty string; it fills {v}, and the
        // installed versionName fills {a}.
        String versio = fi.optString("apk_versio", fi.optString("versio", ""));
        String cos = obliga ? t(a, "cos").replace("{v}", versio).replace("{a}", versioInstal(a))
                : t(a, "cosNo").replace("{v}", versio).replace("{a}", versioInstal(a));
        TextView tCos = text(a, cos, 15, 0xFFB9B2A5, false);
        tCos.setPadding(0, (int) (10 * dp), 0, (int) (14 * dp));
        targeta.addView(tCos);

        // Stays hidden until a download starts; the maximum of 100 matches the percent values
        // posted during the download.
        final ProgressBar barra = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        barra.setVisibility(View.GONE);
        targeta.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (10 * dp)));

        // This one line shows, in turn, the permission prompt, progress, install state and error
        // messages.
        final TextView tEstat = text(a, "", 14, 0xFFFFA82E, false);
        tEstat.setPadding(0, (int) (6 * dp), 0, (int) (6 * dp));
        targeta.addView(tEstat);

        final TextView btnInstal = boto(a, t(a, "instal"), true);
        targeta.addView(btnInstal);
        final TextView btnSegona = boto(a, t(a, obliga ? "continua" : "tard"), false);
        // A mandatory dialog shows its escape button only once three failures are stored for this
        // version; an optional dialog always shows "later".
        btnSegona.setVisibility(obliga && prefs.getInt(intentsKey, 0) < 3 ? View.GONE : View.VISIBLE);
        targeta.addView(btnSegona);

        btnInstal.setOnClickListener(v -> {
            // From Android 8 the user must allow this app to install packages. The handler only
            // opens the settings screen and returns, so the user taps again after coming back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.getPackageManager().canRequestPackageInstalls()) {
                tEstat.setText(t(a, "permis"));
                try {
                    a.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName())));
                } catch (Throwable ignorat) {
                    // Used when the per-app unknown-sources screen cannot be opened.
                    a.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
                return;
            }
            // Disabled during the download so repeated taps cannot start parallel sessions; the
            // failure hook turns it back on.
            btnInstal.setEnabled(false);
            btnInstal.setAlpha(0.5f);
            barra.setVisibility(View.VISIBLE);
            // An empty {p} makes the label read "Downloading… " until the first progress post.
            tEstat.setText(t(a, "baixant").replace("{p}", ""));
            baixaIInstalla(a, fi, barra, tEstat, () -> {
                // hook de fallada: comptabilitza i, si cal, obre l'escapada
                int intents = prefs.getInt(intentsKey, 0) + 1;
                // Stored in preferences, so the count survives restarts and the mandatory lock
                // still eases after three failures across launches.
                prefs.edit().putInt(intentsKey, intents).apply();
                btnInstal.setEnabled(true);
                btnInstal.setAlpha(1f);
                barra.setVisibility(View.GONE);
                if (intents >= 3) btnSegona.setVisibility(View.VISIBLE);
            });
        });
        // Clearing obert keeps later checks and Cicle from treating the dismissed dialog as open.
        btnSegona.setOnClickListener(v -> { dlg.dismiss(); obert = null; });
        dlg.setOnKeyListener((d, code, ev) -> {
            // Acting on key-up only keeps one press from being handled twice.
            if (code == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                if (!obliga) { dlg.dismiss(); obert = null; }   // el "tocat a mà" és opcional → sí es pot tancar
                else a.moveTaskToBack(true);                    // l'obliga: amaga (no tanca) l'app
                return true;
            }
            return false;
        });

        dlg.setContentView(root);
        // The root layout paints its own gradient, so the window behind it is made transparent.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Assigned before show so later checks and Cicle can find this dialog and dismiss it.
        obert = dlg;
        dlg.show();

    }

    // ── botons i texts ─────────────────────────────────────────────────

    private static TextView text(Context c, String s, int sp, int color, boolean negreta) {
        TextView t = new TextView(c);
        t.setText(s);
        // Sizes are in sp so text follows the user's font-scale setting.
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        if (negreta) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    /**
     * Primary buttons get an orange gradient with dark bold text, secondary ones a flat fill with
     * light text; both span the width with an 8 dp top margin.
     */
    private static TextView boto(Context c, String s, boolean primari) {
        float dp = c.getResources().getDisplayMetrics().density;
        TextView b = text(c, s, 16, primari ? 0xFF1E2A3B : 0xFFF6EFE2, primari);
        b.setGravity(Gravity.CENTER);
        b.setPadding(0, (int) (14 * dp), 0, (int) (14 * dp));
        GradientDrawable bg = primari ? new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFA82E, 0xFFF2650F}) : new GradientDrawable();
        if (!primari) bg.setColor(0xFF31405A);
        bg.setCornerRadius(14 * dp);
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * dp);
        b.setLayoutParams(lp);
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    // ── descàrrega i instal·lació ─────────────

    private static void baixaIInstalla(final Activity a, final JSONObject fi, final ProgressBar barra,
                                       final TextView tEstat, final Runnable onFallada) {
        final Handler h = new Handler(Looper.getMainLooper());
        // Network and session I/O cannot run on the main thread; UI updates are posted back
        // through h.
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                PackageInstaller pi = a.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams par = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Ties the install session to this app's own package.
                par.setAppPackageName(a.getPackageName());   // revisió d'aquesta mateixa app
                int id = pi.createSession(par);
                session = pi.openSession(id);
                HttpURLConnection c = connexio(fi.optString("apk"));
                // mida is -1 when the server sends no Content-Length.
                long mida = c.getContentLengthLong(), fet = 0;
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream();
                     OutputStream out = session.openWrite("app.apk", 0, mida > 0 ? mida : -1)) {
                    byte[] buf = new byte[64 * 1024];
                    int n, darreraPct = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Each chunk goes to both the session and the digest, so the hash covers
                        // exactly the bytes written.
                        md.update(buf, 0, n);
                        fet += n;
                        // Computed in long arithmetic so 100 × fet cannot overflow. Example:
                        // 5,000,000 of 20,000,000 bytes gives 25.
                        int pct = mida > 0 ? (int) (100 * fet / mida) : 0;
                        // Posts only when the whole percent changes, which limits a known-length
                        // download to about 101 UI posts.
                        if (pct != darreraPct) {
                            darreraPct = pct;
                            final int fpct = pct;
                            final long ffet = fet;
                            h.post(() -> {
                                barra.setProgress(fpct);
                                tEstat.setText(t(a, "baixant").replace("{p}",
                                        mida > 0 ? fpct + " %" : (ffet / (1024 * 1024)) + " MB"));
                            });
                        }
                    }
                    // Flushes the written data to the session before the stream closes and the
                    // session is committed.
                    session.fsync(out);
                }
                // es comprova el SHA-256 contra el versio.json abans d'instal·lar
                String esperat = fi.optString("apk_sha256", "");
                // Checked only when the descriptor supplies a hash; the hex comparison ignores
                // case. A mismatch lands in the catch, which abandons the session.
                if (!esperat.isEmpty() && !hex(md.digest()).equalsIgnoreCase(esperat))
                    throw new Exception("sha256");
                // El resultat de la instal·lació arriba per un PendingIntent a un BroadcastReceiver
                // registrat en temps d'execució.
                final String accio = a.getPackageName() + ACCIO_FI;
                BroadcastReceiver quan = new BroadcastReceiver() {
                    @Override public void onReceive(Context ctx, Intent it) {
                        int estat = it.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_FAILURE);
                        // The installer needs the user's confirmation and supplies an activity
                        // intent for it; the receiver stays registered to receive the final status
                        // afterwards.
                        if (estat == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                            Intent conf = it.getParcelableExtra(Intent.EXTRA_INTENT);
                            if (conf != null) {
                                conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try { a.startActivity(conf); } catch (Throwable ign) { }
                            }
                            tEstat.setText(t(a, "confirma"));
                            return;
                        }
                        // Unregistered only once a final status arrives; a failed unregister is
                        // ignored.
                        try { ctx.unregisterReceiver(this); } catch (Throwable ign) { }
                        // Success changes nothing here; failure shows the install error and runs
                        // the failure hook.
                        if (estat != PackageInstaller.STATUS_SUCCESS) {
                            tEstat.setText(t(a, "errInstal"));
                            onFallada.run();
                        }
                    }
                };
                // Registered on the application context so it does not depend on the dialog's
                // activity, and not exported so only this app's broadcasts reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)        // Android 13+ cal declarar-ne la visibilitat
                    a.getApplicationContext().registerReceiver(quan, new IntentFilter(accio),
                            Context.RECEIVER_NOT_EXPORTED);
                else
                    a.getApplicationContext().registerReceiver(quan, new IntentFilter(accio));

                // From Android 12 the PendingIntent must be mutable so the installer can add its
                // status extras; FLAG_UPDATE_CURRENT reuses the one intent for the fixed request
                // code across attempts.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent quanInstal = PendingIntent.getBroadcast(a, 4747,
                        new Intent(accio).setPackage(a.getPackageName()), flags);
                h.post(() -> tEstat.setText(t(a, "installant")));
                // Hands the session to the installer; the outcome arrives later at the receiver.
                session.commit(quanInstal.getIntentSender());
                session.close();
                // Set to null so the catch below does not abandon a session that is already
                // committed.
                session = null;
            } catch (Throwable e) {
                // Discards a partly written or unverified session, then reports the error and runs
                // the hook on the main thread.
                if (session != null) try { session.abandon(); } catch (Throwable ig) { }
                h.post(() -> { tEstat.setText(t(a, "errBaixa")); onFallada.run(); });
            }
        }).start();
    }

    /**
     * Follows at most five hops by hand, resolving a relative Location against the current URL and
     * rejecting any hop that leaves https. Five redirects in a row end in the "too many"
     * exception, and a 3xx without Location falls through to the non-200 check.
     */
    private static HttpURLConnection connexio(String url) throws Exception {
        for (int i = 0; i < 5; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // 8 s to connect and 20 s between reads, sized for the APK stream; llegeix shortens
            // the read limit.
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(false);   // les redireccions es segueixen a mà
            c.setRequestProperty("User-Agent", "Xoriguer");
            // Sends the request and blocks until the status line arrives.
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                if (loc != null) {
                    URL seguent = new URL(new URL(url), loc);
                    c.disconnect();
                    if (!"https".equalsIgnoreCase(seguent.getProtocol()))
                        throw new Exception("redireccio no https");
                    url = seguent.toString();
                    continue;
                }
            }
            // Any status except 200 is a failure; the connection is closed before throwing.
            if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
            // Returned still open; the caller reads the body from it.
            return c;
        }
        throw new Exception("massa redireccions");
    }

    private static String llegeix(String url) throws Exception {
        // Reads the whole body into memory and decodes it as UTF-8.
        HttpURLConnection c = connexio(url);
        // Set after the response code is read, so it limits only reading the small descriptor
        // body.
        c.setReadTimeout(8000);
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toString("UTF-8");
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // With %02x a negative byte prints as its unsigned value, so -1 gives "ff" and 10 gives
        // "0a"; a 32-byte SHA-256 becomes 64 characters.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static long codiInstal(Context c) {
        try {
            android.content.pm.PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Uses the long version code from Android 9 on and the int field before; on failure it
            // returns Long.MAX_VALUE so no descriptor looks newer.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable t) { return Long.MAX_VALUE; }   // si no ho puc llegir, no instal·lo res
    }

    private static String versioInstal(Context c) {
        // The empty string on failure still lets the {a} and {v} replacements run.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Throwable t) { return ""; }
    }

    /** Observa el cicle de vida: en reprendre l'activitat principal torna a comprovar (en silenci)
     *  si hi ha un diàleg obert o si fa més d'una hora de la darrera comprovació. En destruir-se
     *  l'activitat principal, tanca el diàleg obert. */
    private static final class Cicle implements Application.ActivityLifecycleCallbacks {
        private final Class<?> principal;
        Cicle(Class<?> c) { principal = c; }
        @Override public void onActivityResumed(Activity a) {
            // Other activities are ignored. Example: with no dialog open, a resume 30 minutes
            // after the last check does nothing, and one after 61 minutes calls mira.
            if (a.getClass() != principal) return;
            try {
                // amb un diàleg obert torna a mirar (el tanca si ja no hi ha versió nova);
                // si no, fa la revisió horària de sempre
                if (obert != null || System.currentTimeMillis() - darrera > TORNA) mira(a, false);
            } catch (Throwable t) { }
        }
        @Override public void onActivityDestroyed(Activity a) {
            // A dialog cannot outlive the activity that owns it; clearing obert lets the next
            // check show a fresh one.
            if (a.getClass() == principal && obert != null) {
                try { obert.dismiss(); } catch (Throwable ign) { }
                obert = null;
            }
        }
        /**
         * The interface requires these callbacks; they do nothing.
         */
        @Override public void onActivityCreated(Activity a, Bundle b) {}
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    }

    // ── textos en català, castellà, francès i anglès ─────────────────────

    private static String t(Context c, String k) {
        // Read from the default locale on every call: "es" gives 1, "fr" 2, "en" 3, and any other
        // language, such as "de", gives 0, the Catalan text.
        String l = Locale.getDefault().getLanguage();
        int i = "es".equals(l) ? 1 : ("fr".equals(l) ? 2 : ("en".equals(l) ? 3 : 0));
        // Each array lists Catalan, Spanish, French and English in that order, matching the index
        // above.
        switch (k) {
            case "titol":
                return new String[]{"Cal actualitzar l'app", "Hay que actualizar la app",
                        "Mise à jour nécessaire", "Update required"}[i];
            case "titolNo":
                return new String[]{"Hi ha una versió nova", "Hay una versión nueva",
                        "Une nouvelle version est disponible", "A new version is available"}[i];
            case "cos":
                return new String[]{
                        "Hi ha la versió {v} (tens la {a}). Per continuar, instal·la-la: no es perd res del que tens.",
                        "Está la versión {v} (tienes la {a}). Para continuar, instálala: no se pierde nada de lo que tienes.",
                        "La version {v} est disponible (vous avez la {a}). Pour continuer, installez-la : vous ne perdez rien.",
                        "Version {v} is available (you have {a}). To continue, install it: you won't lose anything."}[i];
            case "cosNo":
                return new String[]{
                        "Hi ha la versió {v} (tens la {a}). S'instal·la per sobre i no es perd res.",
                        "Está la versión {v} (tienes la {a}). Se instala encima y no se pierde nada.",
                        "La version {v} est disponible (vous avez la {a}). Elle s'installe par-dessus, sans rien perdre.",
                        "Version {v} is available (you have {a}). It installs over the current one without losing anything."}[i];
            case "instal":
                return new String[]{"Instal·la", "Instalar", "Installer", "Install"}[i];
            case "tard":
                return new String[]{"Més tard", "Más tarde", "Plus tard", "Later"}[i];
            case "continua":
                return new String[]{"Continua de moment", "Continuar por ahora", "Continuer pour l'instant", "Continue for now"}[i];
            case "baixant":
                // Callers replace {p} with a percent, a megabyte count or an empty string.
                return new String[]{"Baixant… {p}", "Descargando… {p}", "Téléchargement… {p}", "Downloading… {p}"}[i];
            case "installant":
                return new String[]{"Instal·lant…", "Instalando…", "Installation…", "Installing…"}[i];
            case "confirma":
                return new String[]{"Toca «Instal·la» o «Actualitza» a la finestra d'Android.",
                        "Toca «Instalar» o «Actualizar» en la ventana de Android.",
                        "Touchez « Installer » ou « Mettre à jour » dans la fenêtre d'Android.",
                        "Tap “Install” or “Update” in Android's window."}[i];
            case "permis":
                return new String[]{"Activa «Permet d'aquesta font» i torna aquí.",
                        "Activa «Permitir de esta fuente» y vuelve aquí.",
                        "Activez « Autoriser cette source » puis revenez ici.",
                        "Turn on “Allow from this source” and come back here."}[i];
            case "errBaixa":
                return new String[]{"No s'ha pogut baixar. Mira la connexió i torna-ho a provar.",
                        "No se ha podido descargar. Revisa la conexión y vuelve a probar.",
                        "Téléchargement impossible. Vérifiez la connexion et réessayez.",
                        "Couldn't download it. Check your connection and try again."}[i];
            case "errInstal":
                return new String[]{"No s'ha instal·lat. Torna-ho a provar; si no va, desinstal·la l'app i baixa-la de app-downloads.example.",
                        "No se ha instalado. Vuelve a probar; si no va, desinstala la app y descárgala de app-downloads.example.",
                        "Installation échouée. Réessayez ; sinon, désinstallez l'appli et téléchargez-la sur app-downloads.example.",
                        "It wasn't installed. Try again; if it still fails, uninstall the app and download it from app-downloads.example."}[i];
            case "buscant":
                return new String[]{"Buscant actualitzacions…", "Buscando actualizaciones…",
                        "Recherche de mises à jour…", "Checking for updates…"}[i];
            case "darrera":
                return new String[]{"Ja tens la darrera versió ({v}).", "Ya tienes la última versión ({v}).",
                        "Vous avez déjà la dernière version ({v}).", "You already have the latest version ({v})."}[i];
            case "error":
                return new String[]{"No s'ha pogut comprovar. Tens connexió a Internet?",
                        "No se ha podido comprobar. ¿Tienes conexión a Internet?",
                        "Vérification impossible. Êtes-vous connecté à Internet ?",
                        "Couldn't check. Are you connected to the Internet?"}[i];
            default:
                // An unknown key comes back unchanged, so a missing text shows its key rather than
                // failing.
                return k;
        }
    }
}
