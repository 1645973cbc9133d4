/*
 * Drives MainActivity interactively from standard input and prints everything observable to
 * standard output. A daemon thread reads lines into a queue, and the main loop takes at most one
 * line per turn. It sends a JSON line to the bridge, or clicks the dialog button with that text,
 * then advances the main looper by 20 ms. It then prints any new bridge replies, toasts, spoken
 * texts, installer commits and dialog changes, using index counters to remember how much of each
 * cumulative list was already printed. Once input ends, the loop stops after four seconds in which
 * nothing new is printed.
 */
package cat.xoriguer.radars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * L'arrencada (arrenca.sh): MainActivity sota Robolectric, com l'arrenca Android. Cada línia de l'entrada
 * és un missatge del pont (JSON) que va a androidBridge, o el text d'un botó del diàleg obert, que es prem.
 * Escriu les respostes i els esdeveniments, els toasts, els diàlegs i el que diu la veu.
 */
@RunWith(RobolectricTestRunner.class)
public class Inici {
    /**
     * A fresh String object compared with == in the loop, so a typed line "fi" is never mistaken
     * for the end-of-input marker.
     */
    private static final String FI = new String("fi");

    @Test
    public void arrenca() throws Exception {
        // El motor de veu del dispositiu té el català.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ca", "ES"));
        MainActivity a = Pont.engega();
        // Calls the init listener with SUCCESS so the app treats the speech engine as ready, after
        // the Catalan voice has been registered.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // L'usuari ja ha permès instal·lar des d'aquesta app.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);

        BlockingQueue<String> entrada = new LinkedBlockingQueue<>();
        Thread lector = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                for (String l; (l = in.readLine()) != null; ) if (!l.isBlank()) entrada.put(l.trim());
            } catch (Exception ignorada) { }
            // Added whether input ended normally or reading failed, so the loop always receives
            // its end marker.
            entrada.add(FI);
        });
        lector.setDaemon(true);
        lector.start();

        int tornats = 0, toasts = 0, dites = 0, comeses = 0;
        String dialeg = "";
        // Long.MAX_VALUE keeps the loop running for as long as input may still arrive.
        long fi = Long.MAX_VALUE;
        while (System.currentTimeMillis() < fi) {
            String l = entrada.poll();
            if (l == FI) fi = System.currentTimeMillis() + 4000;
            else if (l != null && l.startsWith("{")) Pont.envia(a, l);
            else if (l != null) prem(ShadowDialog.getLatestDialog(), l);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);

            boolean res = false;
            for (; tornats < Pont.tornats.size(); tornats++, res = true) System.out.println("<- " + Pont.tornats.get(tornats));
            for (; toasts < ShadowToast.shownToastCount(); toasts++, res = true)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            List<String> veu = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
            for (; dites < veu.size(); dites++, res = true) System.out.println("veu: " + veu.get(dites));
            // L'instal·lador del sistema demana a l'usuari que confirmi la instal·lació.
            for (; comeses < Pont.OmbraSessio.comeses.size(); comeses++, res = true) {
                System.out.println("instal·lador: sessió comesa amb " + Pont.OmbraSessio.escrit.size() + " bytes");
                Pont.acabaSessio(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
            }
            Dialog d = ShadowDialog.getLatestDialog();
            String ara = d != null && d.isShowing() ? Pont.textos(d) : "";
            if (!ara.equals(dialeg)) {
                System.out.println(ara.isEmpty() ? "diàleg tancat" : "diàleg:" + ara);
                dialeg = ara;
                res = true;
            }
            // Any output after input ends pushes the deadline another 4 s, so a long sequence such
            // as a download followed by an install keeps printing until it goes quiet.
            if (res && fi != Long.MAX_VALUE) fi = System.currentTimeMillis() + 4000;
        }
    }

    /**
     * Reports a missing button instead of failing when no dialog is showing or no view has exactly
     * that text.
     */
    private static void prem(Dialog d, String boto) {
        View v = d == null || !d.isShowing() ? null : Pont.troba(d, boto);
        if (v != null) v.performClick();
        else System.out.println("no hi ha cap botó «" + boto + "»");
    }
}
