/*
 * Starts the Capacitor app, registering three native plugins before super.onCreate builds the
 * bridge, then calls XoriguerObliga.comprova with "radars".
 */
package cat.xoriguer.radars;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VeuRadarPlugin.class);
        registerPlugin(MapesPlugin.class);
        registerPlugin(XoriguerActualitza.class);
        super.onCreate(savedInstanceState);
        XoriguerObliga.comprova(this, "radars");
    }
}
