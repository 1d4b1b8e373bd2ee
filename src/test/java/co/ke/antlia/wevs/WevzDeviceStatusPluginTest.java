/*
 * Checks WevzDeviceStatus.getStatus against device state set up through Robolectric. Battery level
 * and charging come from the sticky battery broadcast. Network type, connected, validated and
 * signal bars come from the active network's capabilities and the Wi-Fi RSSI. Each case changes
 * one input and then reads the status again through the same page.
 */
package co.ke.antlia.wevs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WevzDeviceStatusPluginTest {
    /**
     * Returns only the reply's data object; a failed call has no data, so getJSONObject throws and
     * the test fails.
     */
    private JSONObject status(PageStandIn page) throws Exception {
        return page.call("WevzDeviceStatus", "getStatus", "{}").getJSONObject("data");
    }

    @Test
    public void batteryLevelIsTheShareOfTheScale() throws Exception {
        PageStandIn page = PageStandIn.open();
        // A sticky broadcast stays available after it is sent, so getStatus can read it later
        // without having registered a receiver beforehand.
        page.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        JSONObject data = status(page);
        // The level is scaled to a percentage: 45 of a scale of 50 gives 45 * 100 / 50 = 90. Using
        // a scale other than 100 shows that the division is really done.
        assertEquals(90, data.getInt("batteryLevel"));
        assertEquals(true, data.get("charging"));
    }

    @Test
    public void networkTypeAndBarsFollowTheActiveNetwork() throws Exception {
        PageStandIn page = PageStandIn.open();
        ConnectivityManager connectivity = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An RSSI of -50 dBm is a strong Wi-Fi signal; with a validated connection the test
        // expects it to give 3 bars.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the current active network, so getStatus sees Wi-Fi
        // with internet access and validation.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        JSONObject data = status(page);
        assertEquals("wifi", data.getString("networkType"));
        assertEquals(true, data.get("connected"));
        assertEquals(true, data.get("validated"));
        assertEquals(3, data.getInt("bars"));

        // Only VALIDATED is dropped and the RSSI is kept, yet the bars fall from 3 to 1, so the
        // bar count depends on validation and not only on signal.
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        data = status(page);
        assertEquals(false, data.get("validated"));
        assertEquals(1, data.getInt("bars"));

        // With no active network info, the phone is offline: networkType is offline, connected is
        // false and bars are 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        data = status(page);
        assertEquals("offline", data.getString("networkType"));
        assertEquals(false, data.get("connected"));
        assertEquals(0, data.getInt("bars"));
    }
}
