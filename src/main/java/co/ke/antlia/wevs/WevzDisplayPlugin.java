/*
 * Lets JavaScript read and toggle fullscreen mode, with MainActivity holding the actual state.
 */
package co.ke.antlia.wevs;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WevzDisplay")
public class WevzDisplayPlugin extends Plugin {
    @PluginMethod
    public void getFullscreen(PluginCall call) {
        // The cast requires the hosting activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        JSObject result = new JSObject();
        result.put("enabled", activity.isFullscreenMode());
        call.resolve(result);
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // A missing or non-boolean value rejects the call. This way the mode is never set from a
        // default.
        Boolean enabled = call.getBoolean("enabled");
        if (enabled == null) {
            call.reject("Fullscreen setting is required");
            return;
        }

        MainActivity activity = (MainActivity) getActivity();
        activity.setFullscreenMode(enabled);

        JSObject result = new JSObject();
        result.put("enabled", enabled);
        call.resolve(result);
    }
}
