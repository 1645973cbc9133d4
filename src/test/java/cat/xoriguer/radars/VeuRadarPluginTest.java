/*
 * Tests the VeuRadar plugin through the bridge with Robolectric's text-to-speech, audio and
 * vibration shadows. engega finishes the engine start and can add a Bluetooth SCO call device,
 * which decides whether the automatic output is the speaker or the call route. avisa calls the
 * plugin and then waits until the engine has spoken the expected cumulative count of texts.
 */
package cat.xoriguer.radars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Collections;
import java.util.Locale;

/** Els avisos per veu pel pont: l'estat del motor i l'avís amb la seva sortida, xiulets i vibració. */
@RunWith(RobolectricTestRunner.class)
public class VeuRadarPluginTest {

    /** Arrenca l'app i acaba l'arrencada del motor de veu; amb Bluetooth, hi ha un dispositiu de trucada. */
    private static MainActivity engega(boolean bluetooth) {
        MainActivity a = Pont.engega();
        if (bluetooth) shadowOf(am(a)).setAvailableCommunicationDevices(Collections.singletonList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
        shadowOf(tts()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return a;
    }

    private static TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private static AudioManager am(MainActivity a) {
        return a.getSystemService(AudioManager.class);
    }

    /** Demana un avís i espera que el motor el digui; en torna la resposta. */
    private static JSONObject avisa(MainActivity a, String opcions, int dits) throws Exception {
        JSONObject r = Pont.crida(a, "VeuRadar", "avisa", opcions);
        // The spoken list grows across calls within one test, so dits is the total so far, for
        // example 2 for the second avís.
        Pont.espera(() -> shadowOf(tts()).getSpokenTextList().size() == dits);
        return r.getJSONObject("data");
    }

    @Test
    public void avisaAbansQueLaVeuSiguiAPuntEsRefusa() {
        MainActivity a = Pont.engega();
        JSONObject r = Pont.crida(a, "VeuRadar", "avisa", "{\"text\":\"Radar\"}");
        // No init listener was called, so the engine is not ready and the call fails.
        assertEquals("La veu encara no és a punt", r.optJSONObject("error").optString("message"));
    }

    @Test
    public void estatDonaCaAmbCatalaIEsSense() throws Exception {
        JSONObject r = Pont.crida(engega(false), "VeuRadar", "estat", "{}").getJSONObject("data");
        // Without a Catalan voice registered, the language falls back to "es"; the JSON key order
        // is also part of the check.
        assertEquals("{\"preparat\":true,\"idioma\":\"es\",\"bluetooth\":false}", r.toString());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ca", "ES"));
        // The second start adds the SCO device, which turns bluetooth true.
        r = Pont.crida(engega(true), "VeuRadar", "estat", "{}").getJSONObject("data");
        assertEquals("{\"preparat\":true,\"idioma\":\"ca\",\"bluetooth\":true}", r.toString());
    }

    @Test
    public void senseBluetoothAutoVaALAltaveuAmbXiuletsIVibracio() throws Exception {
        MainActivity a = engega(false);
        JSONObject r = avisa(a, "{\"text\":\"Radar a 500 metres\",\"xiulets\":9,\"vibra\":true}", 1);
        assertEquals("altaveu", r.getString("sortida"));
        assertEquals("Radar a 500 metres", shadowOf(tts()).getLastSpokenText());
        // The speaker route plays on the alarm stream.
        assertEquals(AudioManager.STREAM_ALARM, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // Nine requested beeps give four played tones and a pattern of three 300 ms pulses with
        // 120 ms gaps.
        assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
        Vibrator v = a.getSystemService(Vibrator.class);
        assertArrayEquals(new long[]{0, 300, 120, 300, 120, 300}, shadowOf(v).getPattern());
        assertNotNull(shadowOf(am(a)).getLastAudioFocusRequest());
        // Focus is requested for the avís and given back later, on the main looper.
        Pont.espera(() -> shadowOf(am(a)).getLastAbandonedAudioFocusRequest() != null);

        avisa(a, "{\"text\":\"Radar\",\"xiulets\":2,\"vibra\":true}", 2);
        // Two beeps give two shorter pulses of 250 ms.
        assertArrayEquals(new long[]{0, 250, 120, 250}, shadowOf(v).getPattern());
    }

    @Test
    public void ambBluetoothAutoVaALaTrucadaIHoAlliberaEnAcabar() throws Exception {
        MainActivity a = engega(true);
        assertEquals("trucada", avisa(a, "{\"text\":\"Radar\"}", 1).getString("sortida"));
        // The call route uses the voice-call stream, communication mode and the Bluetooth SCO
        // device while speaking.
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am(a).getMode());
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, am(a).getCommunicationDevice().getType());
        // Once speech is done, the mode returns to normal and the communication device is cleared.
        Pont.espera(() -> am(a).getMode() == AudioManager.MODE_NORMAL);
        assertNull(am(a).getCommunicationDevice());
    }

    @Test
    public void unAvisNouAturaElVellIElFinalTardaNoAlliberaRes() throws Exception {
        MainActivity a = engega(true);
        avisa(a, "{\"text\":\"Primer\",\"sortida\":\"trucada\"}", 1);
        // El primer acaba ara i s'alliberaria d'aquí a 500 ms; el segon n'espera 800 per obrir el SCO.
        Pont.crida(a, "VeuRadar", "avisa", "{\"text\":\"Segon\",\"sortida\":\"trucada\"}");
        // A new avís first stops the speech of the previous one.
        assertTrue(shadowOf(tts()).isStopped());
        Pont.espera(() -> "Segon".equals(shadowOf(tts()).getLastSpokenText()));
        // The first avís's delayed release must not tear down the route that the second one
        // opened.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am(a).getMode());
        assertNotNull(am(a).getCommunicationDevice());
    }
}
