package cat.xoriguer.radars;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void elPontTeElsTresPluginsIRespon() {
        MainActivity a = Pont.engega();
        assertNotNull(a.getBridge().getPlugin("Mapes"));
        assertNotNull(a.getBridge().getPlugin("VeuRadar"));
        assertNotNull(a.getBridge().getPlugin("XoriguerActualitza"));
        JSONObject r = Pont.crida(a, "Mapes", "espai", "{}");
        assertTrue(r.toString(), r.optBoolean("success"));
        assertTrue(r.optJSONObject("data").optLong("lliure") > 0);
    }
}
