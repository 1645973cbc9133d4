/*
 * Speaks radar alerts through text-to-speech on the loudspeaker or over Bluetooth call audio
 * (SCO), optionally preceded by vibration and up to four beeps. avisa resolves the output, then on
 * the main thread stops any speech, releases the previous alert's route and takes transient
 * ducking focus; for 'trucada' it waits for SCO before beeping and speaking. When the utterance
 * ends or fails, finalitza releases SCO and focus after half a second. A generation counter lets
 * each alert ignore delayed callbacks from older ones, while rutaActiva, focusRequest and
 * scoReceiver hold what the current alert must undo.
 */
package cat.xoriguer.radars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

/**
 * Avisos de radar per veu (TTS), amb xiulets i vibració opcionals, per
 * l'altaveu o pel Bluetooth de trucada (SCO). Abans de parlar es pren el
 * focus d'àudio i, si cal, s'obre el SCO.
 */
@CapacitorPlugin(name = "VeuRadar")
public class VeuRadarPlugin extends Plugin {

    private TextToSpeech tts;
    /**
     * Set by the engine's init callback; until then avisa rejects and estat reports false.
     */
    private boolean ttsReady = false;
    /**
     * Empty until init picks "ca" or "es".
     */
    private String idioma = "";
    private AudioManager am;
    /**
     * The alert sequence, its delayed steps and every release run on this handler, so they never
     * overlap each other.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Estat per avis: què sonava, a quin canal i el focus pres.
    private String rutaActiva = null;
    /**
     * Held as Object and cast back to AudioFocusRequest on API 26+; it stays null on older
     * releases, which abandon focus by listener instead.
     */
    private Object focusRequest = null;
    /**
     * No-op: losing or regaining focus does not change an alert in progress.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focus -> { };
    /**
     * Used only below API 31, to learn when SCO audio has connected; tancaSco unregisters it.
     */
    private BroadcastReceiver scoReceiver = null;
    // Cada avis nou incrementa la generació; els callbacks vells (TTS, SCO...)
    // se n'adonen i no parlen ni tanquen res damunt el nou.
    private int generacio = 0;

    // Temps màxim d'espera perquè s'obri el SCO abans de parlar igualment.
    private static final int SCO_TIMEOUT_MS = 3500;

    /**
     * The engine initialises asynchronously. Catalan (ca-ES) is chosen when isLanguageAvailable
     * returns zero or more, meaning the language is available; otherwise Spanish is set without a
     * check. The listener is attached before ttsReady turns true, so every utterance spoken
     * through avisa reports its end.
     */
    @Override
    public void load() {
        am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(getContext(), status -> {
            if (status != TextToSpeech.SUCCESS) return;
            Locale ca = new Locale("ca", "ES");
            if (tts.isLanguageAvailable(ca) >= 0) {
                tts.setLanguage(ca);
                idioma = "ca";
            } else {
                tts.setLanguage(new Locale("es", "ES"));
                idioma = "es";
            }
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { }
                @Override public void onDone(String id) { finalitza(id); }
                @Override public void onError(String id) { finalitza(id); }
            });
            ttsReady = true;
        });
    }

    /**
     * Releases the SCO route and focus of any alert still active before the engine is shut down.
     */
    @Override
    protected void handleOnDestroy() {
        allibera();
        if (tts != null) tts.shutdown();
    }

    /**
     * Lets JS poll readiness, the chosen language and whether Bluetooth call audio is present,
     * without changing any state.
     */
    @PluginMethod
    public void estat(PluginCall call) {
        JSObject r = new JSObject();
        r.put("preparat", ttsReady);
        r.put("idioma", idioma);
        r.put("bluetooth", hiHaBluetoothVeu());
        call.resolve(r);
    }

    /**
     * Parla. `sortida`: 'auto', 'trucada' (vol de trucada), 'altaveu' o
     * 'cotxe'. `xiulets`: 0-4. `vibra`: vibra abans de parlar.
     */
    @PluginMethod
    public void avisa(PluginCall call) {
        // Rejected rather than queued while the engine is still initialising.
        if (!ttsReady) {
            call.reject("La veu encara no és a punt");
            return;
        }
        final String text = call.getString("text", "");
        String sortida = call.getString("sortida", "auto");
        // The beep count is clamped: 7 becomes 4 and -2 becomes 0.
        final int xiulets = Math.max(0, Math.min(4, call.getInt("xiulets", 0)));
        final boolean vibra = Boolean.TRUE.equals(call.getBoolean("vibra", false));

        if ("auto".equals(sortida)) {
            // Amb Bluetooth de trucada, aquest; si no, altaveu.
            sortida = hiHaBluetoothVeu() ? "trucada" : "altaveu";
        }
        final String ruta = sortida;

        // Everything below runs on the main thread, so it is serialised with finalitza and with
        // the delayed steps of earlier alerts.
        main.post(() -> {
            // The previous alert is ended first; if its onDone still arrives later, its id no
            // longer matches the new generation.
            tts.stop();
            allibera();
            // The counter is bumped before the closures below are built, so they capture this
            // alert's number.
            final int gen = ++generacio;
            rutaActiva = ruta;

            // Three or more beeps select the stronger three-pulse vibration.
            if (vibra) vibra(xiulets >= 3);
            // The focus result is not checked, so speech goes ahead even if focus is refused.
            demanaFocus(ruta);

            // Beeps are scheduled only once the route is ready, so for 'trucada' they also go
            // through SCO; speech starts after their returned duration.
            final Runnable parla = () -> {
                if (gen != generacio) return; // quedat vell: l'ha trepitjat un altre
                // Espera que acabin els xiulets abans de parlar.
                int espera = fesXiulets(ruta, xiulets);
                main.postDelayed(() -> {
                    if (gen != generacio) return;
                    parla(text, ruta, gen);
                }, espera);
            };

            // Per la trucada, primer s'obre el Bluetooth (SCO) i després es parla.
            if ("trucada".equals(ruta)) obreSco(gen, parla);
            else parla.run();

            // Resolves as soon as the sequence is started, with the route and language used, not
            // when speech finishes.
            JSObject r = new JSObject();
            r.put("sortida", ruta);
            r.put("idioma", idioma);
            call.resolve(r);
        });
    }

    /** Atributs d'àudio segons la sortida: conversa per a 'trucada', alarma
     * per a 'altaveu' i guia de navegació per a la resta. */
    private AudioAttributes atributs(String ruta) {
        // These attributes serve both the TTS output and the focus request, so focus is asked for
        // the same kind of audio that is spoken.
        int usage;
        switch (ruta) {
            case "trucada": usage = AudioAttributes.USAGE_VOICE_COMMUNICATION; break;
            case "altaveu": usage = AudioAttributes.USAGE_ALARM; break;
            case "cotxe":
            case "auto":
            default: usage = AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE; break;
        }
        return new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /**
     * Legacy stream for the same route, used by the TTS stream parameter, the ToneGenerator and
     * pre-API 26 focus; 'cotxe' and any unknown value fall to music.
     */
    private int stream(String ruta) {
        switch (ruta) {
            case "trucada": return AudioManager.STREAM_VOICE_CALL;
            case "altaveu": return AudioManager.STREAM_ALARM;
            default: return AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * QUEUE_FLUSH drops anything already queued; the id "avis-" plus the generation is what
     * finalitza compares to tell the current alert from an older one.
     */
    private void parla(String text, String ruta, int gen) {
        tts.setAudioAttributes(atributs(ruta));
        Bundle p = new Bundle();
        p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream(ruta));
        p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
        int res = tts.speak(text, TextToSpeech.QUEUE_FLUSH, p, "avis-" + gen);
        if (res != TextToSpeech.SUCCESS) {
            // No ha pogut parlar: no esperem un onDone que no vindrà.
            finalitza("avis-" + gen);
        }
    }

    /** Fa n xiulets al canal de l'avis. Retorna el temps que triguen (ms). */
    private int fesXiulets(String ruta, int n) {
        if (n <= 0) return 0;
        int durada;
        try {
            // Volume 90 on ToneGenerator's 0-100 scale; if the generator cannot be created, the
            // exception is caught and speech starts at once with no beeps.
            ToneGenerator tg = new ToneGenerator(stream(ruta), 90);
            for (int i = 0; i < n; i++) {
                // Beeps start every 260 ms and last 160 ms each: for n = 3 they start at 0, 260
                // and 520 ms, and the last ends at 680 ms.
                main.postDelayed(() -> tg.startTone(ToneGenerator.TONE_PROP_BEEP, 160), i * 260L);
            }
            // Released 200 ms after the returned wait, after the last tone has ended: at 1180 ms
            // for n = 3.
            main.postDelayed(tg::release, n * 260L + 400L);
            // The wait before speaking: 3 × 260 + 200 = 980 ms for three beeps, leaving 300 ms of
            // silence after the last tone.
            durada = n * 260 + 200;
        } catch (RuntimeException e) {
            durada = 0;
        }
        return durada;
    }

    // ---- focus d'àudio ------------------------------------------------

    private void demanaFocus(String ruta) {
        // GAIN_TRANSIENT_MAY_DUCK lets other playback continue at lower volume during the alert;
        // the request is kept so deixaFocus can abandon that same object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest req = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(atributs(ruta))
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
            am.requestAudioFocus(req);
            focusRequest = req;
        } else {
            am.requestAudioFocus(focusListener, stream(ruta),
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
    }

    private void deixaFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null)
                am.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            focusRequest = null;
        } else {
            am.abandonAudioFocus(focusListener);
        }
    }

    // ---- Bluetooth de trucada -----------------------------------------

    @SuppressWarnings("deprecation")
    private boolean hiHaBluetoothVeu() {
        // API 31+: true only when a Bluetooth SCO device is offered as a communication device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
            return false;
        }
        // Older releases: SCO must be usable outside a call, and then any Bluetooth SCO or A2DP
        // output counts.
        if (!am.isBluetoothScoAvailableOffCall()) return false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
        }
        return false;
    }

    /**
     * Obre el Bluetooth de trucada (SCO) i després crida `despres`.
     * Amb timeout: si no s'obre a temps, el crida igualment.
     */
    @SuppressWarnings("deprecation")
    private void obreSco(final int gen, final Runnable despres) {
        // feta is a one-element array so the lambdas can flip it. unCop runs despres at most once,
        // and not at all once a newer alert has bumped generacio, even though the poll, the
        // broadcast and the timeout may each fire.
        final boolean[] feta = {false};
        final Runnable unCop = () -> {
            if (feta[0] || gen != generacio) return;
            feta[0] = true;
            despres.run();
        };
        try {
            // Communication mode is set before routing to SCO; tancaSco puts MODE_NORMAL back.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo sco = null;
                for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) { sco = d; break; }
                }
                // If no SCO device is listed or selecting it fails, speech goes ahead at once on
                // the normal route.
                if (sco != null && am.setCommunicationDevice(sco)) {
                    final long inici = System.currentTimeMillis();
                    // Polls every 200 ms until the chosen device is reported active, then waits
                    // another 600 ms before speaking. Without it, speech goes ahead anyway at the
                    // first poll past 3500 ms, around 3600 ms.
                    Runnable comprova = new Runnable() {
                        @Override public void run() {
                            if (feta[0] || gen != generacio) return;
                            AudioDeviceInfo actual = am.getCommunicationDevice();
                            boolean obert = actual != null
                                    && actual.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                            if (obert) {
                                main.postDelayed(unCop, 600); // petit marge abans de parlar
                            } else if (System.currentTimeMillis() - inici > SCO_TIMEOUT_MS) {
                                unCop.run();
                            } else {
                                main.postDelayed(this, 200);
                            }
                        }
                    };
                    main.postDelayed(comprova, 200);
                    return;
                }
                unCop.run();
            } else {
                // Below API 31, the SCO connected broadcast triggers speech 600 ms later; the
                // timeout posted below covers a broadcast that never comes.
                scoReceiver = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        int st = i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        if (st == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                            main.postDelayed(unCop, 600);
                        }
                    }
                };
                getContext().registerReceiver(scoReceiver,
                        new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                main.postDelayed(unCop, SCO_TIMEOUT_MS);
            }
        } catch (RuntimeException e) {
            // Any runtime failure while routing falls back to speaking at once.
            unCop.run();
        }
    }

    /**
     * Undoes obreSco for either API path and then restores MODE_NORMAL; runtime errors are
     * swallowed so allibera still goes on to release focus.
     */
    @SuppressWarnings("deprecation")
    private void tancaSco() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.clearCommunicationDevice();
            } else {
                if (scoReceiver != null) {
                    // The receiver may already be unregistered, so IllegalArgumentException is
                    // ignored.
                    try { getContext().unregisterReceiver(scoReceiver); }
                    catch (IllegalArgumentException ignorada) { }
                    scoReceiver = null;
                }
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (RuntimeException ignorada) { }
    }

    /**
     * Called from parla and from the TTS callbacks on the engine's thread; the release is posted
     * to the main handler after 500 ms. If a newer alert has started meanwhile, for example avis-3
     * finishing after avis-4 began, the ids differ and nothing is released.
     */
    private void finalitza(String id) {
        // Deixa un respir abans d'alliberar la sortida.
        main.postDelayed(() -> {
            if (id != null && !id.equals("avis-" + generacio)) return; // n'hi ha hagut un altre
            allibera();
        }, 500);
    }

    /**
     * Repeat calls do nothing once rutaActiva is null, so avisa, finalitza and handleOnDestroy may
     * all call it. SCO is closed only for the 'trucada' route.
     */
    private void allibera() {
        if (rutaActiva == null) return;
        if ("trucada".equals(rutaActiva)) tancaSco();
        deixaFocus();
        rutaActiva = null;
    }

    /**
     * Patterns alternate wait and vibrate times, starting with a 0 ms wait: strong is three 300 ms
     * pulses 120 ms apart, normal is two 250 ms pulses, and -1 means no repeat. Devices without a
     * vibrator are skipped.
     */
    private void vibra(boolean fort) {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        long[] patro = fort ? new long[]{0, 300, 120, 300, 120, 300}
                : new long[]{0, 250, 120, 250};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createWaveform(patro, -1));
        else
            v.vibrate(patro, -1);
    }
}
