/*
 * Drives MainActivity through PageStandIn, posting plug-in calls as the page would and checking
 * the replies. One test shows that each of the four plug-ins answers once the bridge is up. The
 * other shows that WevzDisplay's fullscreen setting round-trips and changes the decor view's
 * system-UI flags.
 */
package co.ke.antlia.wevs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Only the two bar-hiding bits are compared, so the immersive and layout bits that
     * MainActivity also sets do not affect the check.
     */
    private static final int BARS_HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    @Test
    public void startsTheBridgeWithTheFourPlugins() throws Exception {
        // One harmless method per plug-in is called; a success reply shows that the plug-in is
        // registered with the bridge.
        PageStandIn page = PageStandIn.open();
        assertTrue(page.call("WevzDeviceStatus", "getStatus", "{}").getBoolean("success"));
        assertTrue(page.call("WevzDisplay", "getFullscreen", "{}").getBoolean("success"));
        assertTrue(page.call("WevzFmRadio", "capabilities", "{}").getBoolean("success"));
        assertTrue(page.call("WevzNearby", "stopHotspot", "{}").getBoolean("success"));
    }

    @Test
    public void fullscreenHidesAndShowsTheSystemBars() throws Exception {
        PageStandIn page = PageStandIn.open();
        View decor = page.activity.getWindow().getDecorView();

        assertEquals(true, page.call("WevzDisplay", "setFullscreen", "{\"enabled\":true}").getJSONObject("data").get("enabled"));
        assertEquals(true, page.call("WevzDisplay", "getFullscreen", "{}").getJSONObject("data").get("enabled"));
        // call returns only after await has idled the main looper, so the window change that
        // setFullscreenMode posted has already run when the decor view is read.
        assertEquals(BARS_HIDDEN, decor.getSystemUiVisibility() & BARS_HIDDEN);

        assertEquals(false, page.call("WevzDisplay", "setFullscreen", "{\"enabled\":false}").getJSONObject("data").get("enabled"));
        assertEquals(false, page.call("WevzDisplay", "getFullscreen", "{}").getJSONObject("data").get("enabled"));
        // With the bars shown again, both bits are zero, because SYSTEM_UI_FLAG_VISIBLE clears
        // them.
        assertEquals(0, decor.getSystemUiVisibility() & BARS_HIDDEN);

        // When enabled is left out, the call fails with an error message instead of falling back
        // to a default value.
        JSONObject rejected = page.call("WevzDisplay", "setFullscreen", "{}");
        assertEquals(false, rejected.get("success"));
        assertEquals("Fullscreen setting is required", rejected.getJSONObject("error").getString("message"));
    }
}
