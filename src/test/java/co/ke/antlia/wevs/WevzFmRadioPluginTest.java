/*
 * Checks how WevzFmRadio detects and opens a system FM app, using a package installed into
 * Robolectric's package manager. capabilities reports whether the app is present, and with no app
 * it marks the tuner API, tuning and scanning as unavailable. openSystemRadio starts the app's
 * launcher activity, or fails with a message that tells whether the package or a launcher activity
 * is missing.
 */
package co.ke.antlia.wevs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WevzFmRadioPluginTest {
    /**
     * The package name of the FM app these tests install; the test expects the plug-in to
     * recognise it as a system FM app.
     */
    private static final String FM_APP = "com.miui.fm";

    /**
     * Installs the package. withLauncher adds a RadioActivity with a MAIN/LAUNCHER filter; without
     * it the package exists but has no activity to open.
     */
    private void install(PageStandIn page, boolean withLauncher) {
        PackageManager manager = page.activity.getPackageManager();
        PackageInfo app = new PackageInfo();
        app.packageName = FM_APP;
        shadowOf(manager).installPackage(app);
        if (withLauncher) {
            ComponentName radio = new ComponentName(FM_APP, FM_APP + ".RadioActivity");
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is made known to the package manager first, and only then is the
            // launcher filter attached to it.
            shadowOf(manager).addActivityIfNotPresent(radio);
            shadowOf(manager).addIntentFilterForActivity(radio, launcher);
        }
    }

    /**
     * A failed reply carries success false and an error object, and its message is compared word
     * for word.
     */
    private void assertRejected(String message, JSONObject reply) throws Exception {
        assertEquals(false, reply.get("success"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void capabilitiesTellWhetherASystemFmAppIsInstalled() throws Exception {
        PageStandIn page = PageStandIn.open();
        JSONObject data = page.call("WevzFmRadio", "capabilities", "{}").getJSONObject("data");
        assertEquals(false, data.get("systemApp"));
        // With no app found, systemPackage is the empty string, not left out of the reply.
        assertEquals("", data.getString("systemPackage"));
        assertEquals(false, data.get("standardApi"));
        assertEquals(false, data.get("tunable"));
        assertEquals(false, data.get("scan"));
        assertEquals("Android does not provide a public cross-device FM tuner API. WEVZ will not simulate stations.", data.getString("reason"));

        // Installing with no launcher activity is enough for capabilities to report the app, so
        // detection goes by the installed package and not by an activity that can be opened.
        install(page, false);
        data = page.call("WevzFmRadio", "capabilities", "{}").getJSONObject("data");
        assertEquals(true, data.get("systemApp"));
        assertEquals(FM_APP, data.getString("systemPackage"));
    }

    @Test
    public void openSystemRadioStartsTheAppsLauncherActivityAsANewTask() throws Exception {
        PageStandIn page = PageStandIn.open();
        install(page, true);
        JSONObject data = page.call("WevzFmRadio", "openSystemRadio", "{}").getJSONObject("data");
        assertEquals(true, data.get("opened"));
        assertEquals(FM_APP, data.getString("package"));
        // getNextStartedActivity returns the intent that the activity passed to startActivity.
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(FM_APP + ".RadioActivity", started.getComponent().getClassName());
        // NEW_TASK is masked out of the flags because other flags may be set as well; it makes the
        // radio app start in its own task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openSystemRadioIsRejectedWithoutAnAppToOpen() throws Exception {
        PageStandIn page = PageStandIn.open();
        // The two failures differ: first no package at all, then a package that has no launcher
        // activity.
        assertRejected("No supported system FM Radio app was detected on this phone.", page.call("WevzFmRadio", "openSystemRadio", "{}"));
        install(page, false);
        assertRejected("The detected FM Radio app cannot be opened.", page.call("WevzFmRadio", "openSystemRadio", "{}"));
    }
}
