/*
 * Reports the device's battery, network and signal state to JavaScript in a single call. Every
 * value is read fresh from system services on each call, and nothing is kept between calls. Each
 * missing source falls back to a default: -1 for battery values, "offline" for the network type
 * and zero bars. Any exception rejects the call instead of returning partial data.
 */
package co.ke.antlia.wevs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WevzDeviceStatus")
public class WevzDeviceStatusPlugin extends Plugin {
    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject data = new JSObject();
        try {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // broadcast Intent without subscribing, so nothing has to be unregistered later.
            Intent battery = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Converts the raw level to a percentage, for example level 45 on scale 50 gives
            // round(4500 / 50) = 90. A missing level or a zero scale gives -1.
            data.put("batteryLevel", level >= 0 && scale > 0 ? Math.round((level * 100.0f) / scale) : -1);
            data.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

            ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
            boolean connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean validated = connected && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean wifi = connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            // Wi-Fi takes priority over cellular when a network has both transports. "other"
            // covers connected networks with neither transport, for example Ethernet.
            String type = wifi ? "wifi" : (connected && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : (connected ? "other" : "offline"));
            data.put("connected", connected);
            data.put("validated", validated);
            data.put("networkType", type);

            // Signal strength on a 0..3 scale; unvalidated networks are capped at one bar.
            int bars = connected ? 3 : 0;
            // Cellular and other transports keep the default 3 bars, and so does Wi-Fi when the
            // RSSI falls outside -120..0 dBm.
            if (wifi) {
                WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                    int rssi = wifiManager.getConnectionInfo().getRssi();
                    if (rssi > -120 && rssi < 0) {
                        // calculateSignalLevel with 3 levels yields 0..2, so adding 1 maps it onto
                        // 1..3. A weak RSSI therefore still shows one bar.
                        bars = Math.max(1, Math.min(3, WifiManager.calculateSignalLevel(rssi, 3) + 1));
                    }
                }
            }
            if (connected && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) bars = Math.min(bars, 1);
            data.put("bars", bars);
            call.resolve(data);
        } catch (Exception error) {
            // Some exceptions carry no message, so a fixed text keeps the rejection readable.
            call.reject(error.getMessage() == null ? "Device status unavailable" : error.getMessage());
        }
    }
}
