// Stand-in for the web page that the app's WebView would load. Robolectric runs no JavaScript, so this
// starts MainActivity under Robolectric, on a phone whose user has allowed the app's permissions, posts
// each line of a JSON-lines file to the bridge's `androidBridge` interface in order, as the page's
// JavaScript posts it, and prints each reply and event that the native side hands back to the page.
// Run it with: mvn -q test -Dtest=PageStandIn -Dmessages=FILE
// The tests drive the app through the same page with open(), call(), listen() and await(); both run with
// the shadows that src/test/resources/robolectric.properties names.
package co.ke.antlia.wevs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PageStandIn {
    /** The WebView as the page sees it: keeps every reply and event handed to window.Capacitor.fromNative. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<JSONObject> received = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) return;
            try {
                synchronized (received) {
                    received.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                }
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public MainActivity activity;
    private MessageHandler bridge;
    private List<JSONObject> received;
    private final Set<JSONObject> awaited = new HashSet<>();
    private int nextCallbackId;
    private int printed;

    public static PageStandIn open() {
        PageStandIn page = new PageStandIn();
        page.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = page.activity.getBridge().getWebView();
        page.bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        page.received = ((PageWebView) Shadow.extract(webView)).received;
        return page;
    }

    /** Posts a plug-in call as the page does and answers its callback id. */
    public String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", new JSONObject(options)).put("type", "message");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Adds the page's listener for an event; each event then answers the returned callback id. */
    public String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", new JSONObject().put("eventName", eventName).toString());
    }

    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return await(post(pluginId, methodName, options));
    }

    /** Waits for the next reply to the callback id that has not been awaited yet. */
    public JSONObject await(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (received) {
                for (JSONObject reply : received) {
                    if (callbackId.equals(reply.optString("callbackId")) && awaited.add(reply)) {
                        return reply;
                    }
                }
            }
        }
        throw new AssertionError("no reply to callback " + callbackId);
    }

    /** Lets the bridge and the app's threads work until the page has heard nothing new for a while. */
    private void settle() throws Exception {
        int seen = -1;
        for (int quiet = 0; quiet < 30; quiet = seen == received.size() ? quiet + 1 : 0) {
            seen = received.size();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(packages.getPackageInfo("co.ke.antlia.wevs", PackageManager.GET_PERMISSIONS).requestedPermissions);
        PageStandIn page = open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (line.isBlank()) continue;
            page.bridge.postMessage(line);
            page.settle();
            for (; page.printed < page.received.size(); page.printed++) {
                System.out.println(page.received.get(page.printed));
            }
        }
    }
}
