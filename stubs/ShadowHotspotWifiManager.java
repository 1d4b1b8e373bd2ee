// Stand-in for the phone's Wi-Fi radio, which Robolectric does not play: a shadow of WifiManager that
// answers startLocalOnlyHotspot at once with onStarted and a reservation for the soft-AP configuration
// that the device holds (the one set with setSoftApConfiguration, else a generated SSID and passphrase).
// It keeps the callback, so that a run can play the system stopping the hotspot with stopBySystem().
package co.ke.antlia.wevs;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Random;

@Implements(WifiManager.class)
public class ShadowHotspotWifiManager extends ShadowWifiManager {
    @RealObject
    private WifiManager realWifiManager;
    private WifiManager.LocalOnlyHotspotCallback hotspotCallback;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SoftApConfiguration config = (SoftApConfiguration) getSoftApConfiguration();
        if (config == null) {
            Random random = new Random();
            config = new SoftApConfiguration.Builder()
                    .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
                    .setPassphrase(Long.toHexString(random.nextLong() | Long.MIN_VALUE), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                    .build();
        }
        hotspotCallback = callback;
        callback.onStarted(realWifiManager.new LocalOnlyHotspotReservation(config));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        hotspotCallback = null;
    }

    /** Plays the system stopping the hotspot. */
    public void stopBySystem() {
        if (hotspotCallback != null) {
            hotspotCallback.onStopped();
            hotspotCallback = null;
        }
    }
}
