/*
 * Exposes the manual update check to the web side: busca queues XoriguerObliga.busca for "radars"
 * and resolves the call without waiting, so the call carries no result of the check.
 */
package cat.xoriguer.radars;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** "Buscar actualitzacions" des del JS: la comprovació a mà de XoriguerObliga. */
@CapacitorPlugin(name = "XoriguerActualitza")
public class XoriguerActualitza extends Plugin {

    @PluginMethod
    public void busca(PluginCall call) {
        // Mostra toasts i diàlegs: va al fil de la UI, no al dels plugins.
        getActivity().runOnUiThread(() -> XoriguerObliga.busca(getActivity(), "radars"));
        call.resolve();
    }
}
