/*
 * Detects an installed FM radio app from a fixed list of package names and launches it, since no
 * tuner is driven here. Both plugin methods call the detection again, so the result reflects the
 * apps installed at that moment.
 */
package co.ke.antlia.wevs;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WevzFmRadio")
public class WevzFmRadioPlugin extends Plugin {
    /**
     * The candidates are probed in this order, and the first installed one wins, even when several
     * are present.
     */
    private static final String[] FM_PACKAGES = {
        "com.android.fmradio",
        "com.mediatek.fmradio",
        "com.miui.fm",
        "com.sec.android.app.fm",
        "com.motorola.fmplayer"
    };

    private String findSystemFmPackage() {
        PackageManager manager = getContext().getPackageManager();
        for (String candidate : FM_PACKAGES) {
            try {
                // The lookup throws for a package that is not installed, which moves the loop on
                // to the next candidate. Any other exception also skips the candidate.
                manager.getPackageInfo(candidate, 0);
                return candidate;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    @PluginMethod
    public void capabilities(PluginCall call) {
        JSObject data = new JSObject();
        String systemPackage = findSystemFmPackage();
        // The tuning capabilities are always reported as false. Only the system-app fields depend
        // on the device.
        data.put("standardApi", false);
        data.put("tunable", false);
        data.put("scan", false);
        data.put("systemApp", systemPackage != null);
        data.put("systemPackage", systemPackage == null ? "" : systemPackage);
        data.put("reason", "Android does not provide a public cross-device FM tuner API. WEVZ will not simulate stations.");
        call.resolve(data);
    }

    @PluginMethod
    public void openSystemRadio(PluginCall call) {
        String systemPackage = findSystemFmPackage();
        if (systemPackage == null) {
            call.reject("No supported system FM Radio app was detected on this phone.");
            return;
        }

        // An installed package can still lack a launcher activity, and then no launch intent is
        // returned.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(systemPackage);
        if (intent == null) {
            call.reject("The detected FM Radio app cannot be opened.");
            return;
        }

        // NEW_TASK allows the launch from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);

        JSObject data = new JSObject();
        data.put("opened", true);
        data.put("package", systemPackage);
        call.resolve(data);
    }
}
