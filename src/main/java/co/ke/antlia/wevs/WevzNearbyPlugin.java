/*
 * Lets devices on the same local network find each other over DNS-SD and exchange one-line JSON
 * messages over TCP, with an optional local-only Wi-Fi hotspot. startNearby opens a listening
 * socket, advertises its port under SERVICE_TYPE and starts discovery. Resolved peers reach
 * JavaScript as nearbyDeviceFound events with a host and port, which JavaScript passes back to
 * sendLocalSignal. Incoming connections are read on a shared pool and emitted as nearbySignal
 * events. The listener, socket and reservation fields hold the running state, and stopNearby and
 * handleOnDestroy tear it all down.
 */
package co.ke.antlia.wevs;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The nearbyWifi alias applies on Android 13 and later, and location applies below that.
 * hasNearbyPermission and permissionCallback use the same version split.
 */
@CapacitorPlugin(name = "WevzNearby", permissions = {@Permission(alias = "nearbyWifi", strings = {Manifest.permission.NEARBY_WIFI_DEVICES}), @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION})})
public class WevzNearbyPlugin extends Plugin {
    private static final String SERVICE_TYPE = "_wevz._tcp.";
    // One cached pool serves both incoming reads and outgoing sends, so a slow peer holds up only
    // its own task. After handleOnDestroy calls shutdownNow, the pool accepts no further tasks.
    private final ExecutorService ioPool = Executors.newCachedThreadPool();
    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private ServerSocket serverSocket;
    private Thread serverThread;
    // Holds the name the system actually registered, which NSD may change to resolve a conflict.
    // Discovery compares against it to skip this device's own advertisement.
    private String registeredServiceName = "";
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;

    private NsdManager nsd() {
        if (nsdManager == null) {
            nsdManager = (NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        }
        return nsdManager;
    }

    // Checks the grant directly at call time, using the same version split as the permission
    // aliases.
    private boolean hasNearbyPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void requestNearbyPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAlias("nearbyWifi", call, "permissionCallback");
        } else {
            requestPermissionForAlias("location", call, "permissionCallback");
        }
    }

    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        JSObject result = new JSObject();
        // Must choose the same alias that requestNearbyPermissions asked for, otherwise the result
        // reflects the wrong permission.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "nearbyWifi" : "location";
        result.put("granted", getPermissionState(alias) == PermissionState.GRANTED);
        call.resolve(result);
    }

    // Synchronized with closeSignalServer so that opening and closing do not interleave on
    // serverSocket. If a socket is already open, its port is reused, so repeated startNearby calls
    // advertise the same port. Port 0 lets the OS pick any free port.
    private synchronized int ensureSignalServer() throws Exception {
        if (serverSocket != null && !serverSocket.isClosed()) return serverSocket.getLocalPort();
        serverSocket = new ServerSocket(0);
        serverThread = new Thread(() -> {
            // The loop ends when closeSignalServer closes the socket, because accept then throws
            // and the catch breaks out.
            while (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // Each connection is handed to the pool, so the accept loop can take the next
                    // peer at once.
                    ioPool.execute(() -> readSignal(socket));
                } catch (Exception ignored) {
                    break;
                }
            }
        }, "wevz-nearby-server");
        serverThread.setDaemon(true);
        serverThread.start();
        return serverSocket.getLocalPort();
    }

    // Each peer sends a single JSON line, forwarded to JS with the sender's address.
    private void readSignal(Socket socket) {
        // Try-with-resources closes the socket and the reader on every path. The 5000 ms timeout
        // stops a silent peer from holding a pool thread for longer than that.
        try (Socket current = socket; BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream()))) {
            current.setSoTimeout(5000);
            StringBuilder line = new StringBuilder();
            // Reads one character at a time until a newline or the end of the stream. If the line
            // reaches 1,048,576 characters, the message is dropped without any event.
            for (int next; (next = reader.read()) != -1 && next != '\n'; line.append((char) next)) {
                if (line.length() == 1_048_576) return;
            }
            // Text that is not a JSON object throws here. The exception is swallowed, so no event
            // is emitted for it.
            JSObject payload = new JSObject(line.toString());
            // Adds the sender's IP so JavaScript can reply through sendLocalSignal. This
            // overwrites any _remote_host key the peer sent.
            payload.put("_remote_host", current.getInetAddress() == null ? "" : current.getInetAddress().getHostAddress());
            // The true flag has Capacitor hold the event until a listener is attached.
            notifyListeners("nearbySignal", payload, true);
        } catch (Exception ignored) {
        }
    }

    // Example: the label " My Phone! " is trimmed to "My Phone!" and sanitized to "My-Phone-".
    // With millis & 0xFFFF = 43981, this gives "WEVZ-My-Phone--ABCD". The base is capped at 38
    // characters and the suffix at 4 hex digits, so a name is at most 48 characters.
    private String cleanServiceName(String label) {
        String base = label == null ? "WEVZ" : label.trim();
        if (base.isEmpty()) base = "WEVZ";
        base = base.replaceAll("[^A-Za-z0-9_-]", "-");
        if (base.length() > 38) base = base.substring(0, 38);
        return "WEVZ-" + base + "-" + Integer.toHexString((int) (System.currentTimeMillis() & 0xFFFF)).toUpperCase(Locale.US);
    }

    @PluginMethod
    public void startNearby(PluginCall call) {
        try {
            if (!hasNearbyPermission()) {
                call.reject("Nearby Wi-Fi permission is required.");
                return;
            }
            // The server has to exist before registration because its port goes into the
            // advertisement. Any earlier discovery and registration are stopped first, so a second
            // start replaces them instead of running alongside.
            final int port = ensureSignalServer();
            stopDiscoveryInternal();
            unregisterServiceInternal();

            final String serviceName = cleanServiceName(call.getString("label", "device"));
            NsdServiceInfo info = new NsdServiceInfo();
            info.setServiceName(serviceName);
            info.setServiceType(SERVICE_TYPE);
            info.setPort(port);

            registrationListener = new NsdManager.RegistrationListener() {
                // The failure callbacks do nothing. A failed registration leaves
                // registeredServiceName empty while the call still resolves as active.
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    registeredServiceName = serviceInfo.getServiceName();
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                    registeredServiceName = "";
                }
            };
            // Registration and discovery both run asynchronously. The call resolves without
            // waiting for either one to start.
            nsd().registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
            startDiscoveryInternal();

            JSObject result = new JSObject();
            result.put("active", true);
            result.put("port", port);
            result.put("serviceName", serviceName);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage() == null ? "Unable to start nearby discovery" : error.getMessage());
        }
    }

    private void startDiscoveryInternal() {
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String regType) {
                notifySimple("nearbyDiscoveryState", "state", "scanning");
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Drops any result whose type does not equal SERVICE_TYPE exactly, as well as this
                // device's own advertisement.
                if (!SERVICE_TYPE.equals(service.getServiceType())) return;
                if (service.getServiceName().equals(registeredServiceName)) return;
                try {
                    nsd().resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            // Before Android 14 one resolve runs at a time: ask again a moment later.
                            if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                                // The retry goes back through onServiceFound with a fresh resolve
                                // listener. It repeats for as long as this error persists. Any
                                // other error code drops the service silently.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> onServiceFound(service), 250);
                            }
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo resolved) {
                            InetAddress host = resolved.getHost();
                            // A resolved service without a host is not reported.
                            if (host == null) return;
                            JSObject data = new JSObject();
                            data.put("name", resolved.getServiceName());
                            data.put("host", host.getHostAddress());
                            data.put("port", resolved.getPort());
                            notifyListeners("nearbyDeviceFound", data, true);
                        }
                    });
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                JSObject data = new JSObject();
                data.put("name", service.getServiceName());
                notifyListeners("nearbyDeviceLost", data, true);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                notifySimple("nearbyDiscoveryState", "state", "stopped");
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // After a failure, the listener field is cleared so a later start can register a
                // new one. JavaScript receives no failure event.
                stopDiscoveryInternal();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                stopDiscoveryInternal();
            }
        };
        nsd().discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    private void notifySimple(String event, String key, String value) {
        JSObject data = new JSObject();
        data.put(key, value);
        notifyListeners(event, data, true);
    }

    @PluginMethod
    public void stopNearby(PluginCall call) {
        // Each teardown step does nothing when its resource is already gone, so calling stop
        // twice, or before start, is harmless.
        stopDiscoveryInternal();
        unregisterServiceInternal();
        stopHotspotInternal();
        closeSignalServer();
        JSObject result = new JSObject();
        result.put("active", false);
        call.resolve(result);
    }

    private void stopDiscoveryInternal() {
        if (discoveryListener != null) {
            try {
                nsd().stopServiceDiscovery(discoveryListener);
            } catch (Exception ignored) {
            }
            // The field is cleared even if stopping threw, so the next start begins from a clean
            // state.
            discoveryListener = null;
        }
    }

    private void unregisterServiceInternal() {
        if (registrationListener != null) {
            try {
                nsd().unregisterService(registrationListener);
            } catch (Exception ignored) {
            }
            registrationListener = null;
            // Cleared here as well as in onServiceUnregistered, because that callback arrives
            // later or may not arrive at all.
            registeredServiceName = "";
        }
    }

    private synchronized void closeSignalServer() {
        if (serverSocket != null) {
            try {
                // Closing the socket unblocks accept in the server thread and ends its loop.
                serverSocket.close();
            } catch (Exception ignored) {
            }
            serverSocket = null;
        }
        serverThread = null;
    }

    @PluginMethod
    public void sendLocalSignal(PluginCall call) {
        String host = call.getString("host", "");
        Integer port = call.getInt("port");
        JSObject payload = call.getObject("payload", new JSObject());
        // An empty host, a missing port or a non-positive port is rejected before any work starts.
        // A port above 65535 makes InetSocketAddress throw inside the task, and that rejects the
        // call there.
        if (host.isEmpty() || port == null || port <= 0) {
            call.reject("Invalid nearby endpoint");
            return;
        }
        // The connect timeout is 2500 ms. println appends the newline that readSignal waits for,
        // and autoflush sends it at once. Resolving means the line was written, not that the peer
        // handled it.
        ioPool.execute(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 2500);
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
                writer.println(payload.toString());
                JSObject result = new JSObject();
                result.put("sent", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage() == null ? "Nearby signal failed" : error.getMessage());
            }
        });
    }

    @PluginMethod
    public void createHotspot(PluginCall call) {
        // Android 8 corresponds to API level O, where startLocalOnlyHotspot first appears.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("Local hotspot requires Android 8 or newer.");
            return;
        }
        if (!hasNearbyPermission()) {
            call.reject("Nearby Wi-Fi permission is required.");
            return;
        }
        WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // The null handler delivers the callbacks on the main looper. The call is settled
            // later in onStarted or onFailed, not on return.
            wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    hotspotReservation = reservation;
                    JSObject result = new JSObject();
                    result.put("active", true);
                    // From Android 11, the credentials come from SoftApConfiguration. Older
                    // releases expose them through WifiConfiguration, which may be null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        SoftApConfiguration config = reservation.getSoftApConfiguration();
                        result.put("ssid", config.getSsid() == null ? "" : config.getSsid());
                        // The SSID and passphrase go back to JavaScript so another device can join
                        // this network.
                        result.put("password", config.getPassphrase() == null ? "" : config.getPassphrase());
                    } else {
                        WifiConfiguration config = reservation.getWifiConfiguration();
                        result.put("ssid", config == null || config.SSID == null ? "" : config.SSID);
                        result.put("password", config == null || config.preSharedKey == null ? "" : config.preSharedKey);
                    }
                    call.resolve(result);
                }

                @Override
                public void onStopped() {
                    hotspotReservation = null;
                    // The system can stop the hotspot after the call has already resolved, so the
                    // stop is reported as a separate event.
                    notifySimple("nearbyHotspotState", "state", "stopped");
                }

                @Override
                public void onFailed(int reason) {
                    // The system's numeric reason code is passed through unchanged in the message.
                    call.reject("Android could not start the local hotspot (" + reason + ").");
                }
            }, null);
        } catch (SecurityException error) {
            // startLocalOnlyHotspot throws SecurityException when the required permission is
            // missing at the moment of the call.
            call.reject("Nearby Wi-Fi permission is required.");
        }
    }

    @PluginMethod
    public void stopHotspot(PluginCall call) {
        stopHotspotInternal();
        JSObject result = new JSObject();
        result.put("active", false);
        call.resolve(result);
    }

    private void stopHotspotInternal() {
        if (hotspotReservation != null) {
            try {
                // Closing the reservation releases this app's claim on the local hotspot.
                hotspotReservation.close();
            } catch (Exception ignored) {
            }
            hotspotReservation = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Runs the same teardown as stopNearby, then interrupts the pool's tasks. super runs last,
        // after all resources are released.
        stopDiscoveryInternal();
        unregisterServiceInternal();
        stopHotspotInternal();
        closeSignalServer();
        ioPool.shutdownNow();
        super.handleOnDestroy();
    }
}
