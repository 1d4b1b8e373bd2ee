/*
 * Exercises WevzNearby end to end through PageStandIn: the nearby Wi-Fi permission request,
 * NsdManager discovery and registration, the phone's TCP listener that receives signals, and the
 * local-only hotspot answered by ShadowHotspotWifiManager. Events are caught with listen() and
 * read with await(). The shadows' NSD listeners are called by hand to play what the network would
 * do. Each permission-guarded call is first shown failing, and allowNearby then grants the
 * permission.
 */
package co.ke.antlia.wevs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WevzNearbyPluginTest {
    /**
     * Must equal the type the plug-in registers and discovers, since the shadow's listeners are
     * looked up by it.
     */
    private static final String SERVICE_TYPE = "_wevz._tcp.";

    /**
     * Grants through the application's shadow, so later permission checks in the same test see it
     * as granted.
     */
    private static void allowNearby() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    /**
     * Sets only name and type, which is enough to look up the listeners that the shadow keeps for
     * this service.
     */
    private static NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    private static void assertRejected(String message, JSONObject reply) throws Exception {
        assertEquals(false, reply.get("success"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONObject("data");
    }

    /** The page asks for the permission and the user answers the system's dialog. */
    private static boolean requestAnswered(boolean allow) throws Exception {
        // Opens a fresh page for each request, so each answer is checked against its own request
        // and callback.
        PageStandIn page = PageStandIn.open();
        // post is used instead of call, because the reply arrives only after the permission dialog
        // has been answered.
        String callbackId = page.post("WevzNearby", "requestNearbyPermissions", "{}");
        ShadowActivity activity = shadowOf(page.activity);
        // The request is made off this thread, so this polls up to 500 times at 10 ms (about 5 s)
        // until the activity records it.
        for (int tries = 0; activity.getLastRequestedPermission() == null && tries < 500; tries++) Thread.sleep(10);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, request.requestedPermissions[0]);
        // The grant is applied before the result is delivered, so the permission is already
        // granted when the plug-in looks at it after the dialog.
        if (allow) allowNearby();
        int answer = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Delivering the result by hand plays the user's answer to the system dialog.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        return data(page.await(callbackId)).getBoolean("granted");
    }

    @Test
    public void requestNearbyPermissionsAnswersTheUsersChoice() throws Exception {
        assertEquals(false, requestAnswered(false));
        assertEquals(true, requestAnswered(true));
    }

    @Test
    public void discoveryAnnouncesThisPhoneAndReportsPeers() throws Exception {
        PageStandIn page = PageStandIn.open();
        // Without the permission, startNearby fails with this message.
        assertRejected("Nearby Wi-Fi permission is required.", page.call("WevzNearby", "startNearby", "{\"label\":\"Kitchen Tab\"}"));
        allowNearby();
        // The listeners are added before startNearby, which leads to the scanning state event
        // awaited below.
        String state = page.listen("WevzNearby", "nearbyDiscoveryState");
        String found = page.listen("WevzNearby", "nearbyDeviceFound");
        String lost = page.listen("WevzNearby", "nearbyDeviceLost");

        JSONObject started = data(page.call("WevzNearby", "startNearby", "{\"label\":\"Kitchen Tab\"}"));
        assertEquals(true, started.get("active"));
        int port = started.getInt("port");
        String name = started.getString("serviceName");
        // The label's space becomes a hyphen and one to four upper-case hex digits follow, for
        // example WEVZ-Kitchen-Tab-3F.
        assertTrue(name, name.matches("WEVZ-Kitchen-Tab-[0-9A-F]{1,4}"));
        ShadowNsdManager nsd = Shadow.extract(page.activity.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo own = service(name);
        // The port in the reply is the one the phone's service was registered with in NsdManager.
        assertEquals(port, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(own)).getPort());
        assertEquals("scanning", data(page.await(state)).getString("state"));

        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(SERVICE_TYPE).get(0);
        // Finding its own service starts no resolve, so the phone never reports itself as a peer.
        discovery.onServiceFound(own);
        assertNull(nsd.getResolveListeners(own));
        NsdServiceInfo peer = service("WEVZ-Hall-TV-1A2B");
        discovery.onServiceFound(peer);
        // Older Android resolves one service at a time and fails the others: the phone asks again.
        nsd.getResolveListeners(peer).get(0).onResolveFailed(peer, NsdManager.FAILURE_ALREADY_ACTIVE);
        // Idling one second of main-looper time lets the retry that is scheduled there run, which
        // adds the second resolve listener used below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NsdServiceInfo resolved = service("WEVZ-Hall-TV-1A2B");
        resolved.setHost(InetAddress.getByName("127.0.0.2"));
        resolved.setPort(4040);
        // The retried resolve succeeds, and its host and port become the data of the
        // nearbyDeviceFound event.
        nsd.getResolveListeners(peer).get(1).onServiceResolved(resolved);
        JSONObject device = data(page.await(found));
        assertEquals("WEVZ-Hall-TV-1A2B", device.getString("name"));
        assertEquals("127.0.0.2", device.getString("host"));
        assertEquals(4040, device.getInt("port"));
        // Losing the service reports its name to nearbyDeviceLost.
        discovery.onServiceLost(peer);
        assertEquals("WEVZ-Hall-TV-1A2B", data(page.await(lost)).getString("name"));

        // stopNearby unregisters discovery and the phone's service and closes its listening
        // socket, so a new connection to the port is refused.
        assertEquals(false, data(page.call("WevzNearby", "stopNearby", "{}")).get("active"));
        assertNull(nsd.getDiscoveryListeners(SERVICE_TYPE));
        assertNull(nsd.getRegistrationListener(own));
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    /** Whether the phone hangs up on a peer that is still connected, before the peer gives up. */
    private static boolean hungUp(Socket peer) throws IOException {
        // Waits up to 8 s for the connection. read returns -1 once the phone closes it, and a
        // timeout means it is still open.
        peer.setSoTimeout(8000);
        try {
            return peer.getInputStream().read() == -1;
        } catch (SocketTimeoutException stillOpen) {
            return false;
        }
    }

    @Test
    public void signalsReachThePageOfThePhoneTheyAreSentTo() throws Exception {
        PageStandIn page = PageStandIn.open();
        allowNearby();
        String signal = page.listen("WevzNearby", "nearbySignal");
        int port = data(page.call("WevzNearby", "startNearby", "{\"label\":\"Kitchen Tab\"}")).getInt("port");

        // Sending to this phone's own address and port loops the payload back to it as a
        // nearbySignal event.
        String options = "{\"host\":\"127.0.0.1\",\"port\":" + port + ",\"payload\":{\"text\":\"hello\"}}";
        assertEquals(true, data(page.call("WevzNearby", "sendLocalSignal", options)).get("sent"));
        JSONObject received = data(page.await(signal));
        assertEquals("hello", received.getString("text"));
        // The receiver adds _remote_host, the sender's address, to the payload it hands to the
        // page.
        assertEquals("127.0.0.1", received.getString("_remote_host"));
        try (Socket silent = new Socket("127.0.0.1", port); Socket endless = new Socket("127.0.0.1", port)) {
            // 1,048,577 bytes with no line end is one byte over 1,048,576, so the phone must close
            // the connection for a line over the limit.
            endless.getOutputStream().write("x".repeat(1_048_577).getBytes());
            assertTrue("a line over the limit is dropped", hungUp(endless));
            // A peer that sends nothing is also closed within 8 s, so an idle connection is not
            // held forever.
            assertTrue("a silent peer is let go", hungUp(silent));
        }

        // An empty host and a missing port both fail with the same message.
        assertRejected("Invalid nearby endpoint", page.call("WevzNearby", "sendLocalSignal", "{\"host\":\"\",\"port\":" + port + "}"));
        assertRejected("Invalid nearby endpoint", page.call("WevzNearby", "sendLocalSignal", "{\"host\":\"127.0.0.1\"}"));
    }

    @Test
    public void hotspotSharesTheDevicesConfigurationAndReportsItsStop() throws Exception {
        PageStandIn page = PageStandIn.open();
        assertRejected("Nearby Wi-Fi permission is required.", page.call("WevzNearby", "createHotspot", "{}"));
        allowNearby();
        WifiManager wifi = (WifiManager) page.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The device's soft-AP configuration; the reply is expected to pass its SSID and
        // passphrase on unchanged.
        wifi.setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid("WEVZ-Kitchen")
                .setPassphrase("kitchen-pass", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
        String state = page.listen("WevzNearby", "nearbyHotspotState");

        JSONObject hotspot = data(page.call("WevzNearby", "createHotspot", "{}"));
        assertEquals(true, hotspot.get("active"));
        assertEquals("WEVZ-Kitchen", hotspot.getString("ssid"));
        assertEquals("kitchen-pass", hotspot.getString("password"));
        ((ShadowHotspotWifiManager) Shadow.extract(wifi)).stopBySystem();
        assertEquals("stopped", data(page.await(state)).getString("state"));
        // Calling stopHotspot after the system has already stopped the hotspot still succeeds and
        // reports it as inactive.
        assertEquals(false, data(page.call("WevzNearby", "stopHotspot", "{}")).get("active"));
    }
}
