/*
 * Hosts the Capacitor bridge with the app's four plug-ins and holds a fullscreen flag read through
 * isFullscreenMode and set through setFullscreenMode. Setting it records the flag at once and
 * applies the matching system-UI flags to the window later, on the UI thread.
 */
package co.ke.antlia.wevs;

import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Sticky immersive mode hides the status and navigation bars. The LAYOUT_ flags lay the
     * content out as if the bars were gone, so hiding or showing them does not resize the page.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * volatile, so a value written by setFullscreenMode on one thread is seen by isFullscreenMode
     * on another without locking.
     */
    private volatile boolean fullscreenMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These calls come before super.onCreate, because BridgeActivity builds the bridge there
        // from the plug-ins registered so far.
        registerPlugin(WevzDeviceStatusPlugin.class);
        registerPlugin(WevzDisplayPlugin.class);
        registerPlugin(WevzFmRadioPlugin.class);
        registerPlugin(WevzNearbyPlugin.class);
        super.onCreate(savedInstanceState);
    }

    public boolean isFullscreenMode() {
        return fullscreenMode;
    }

    // Plug-in methods run on the bridge's thread; the window is changed on the UI thread.
    public void setFullscreenMode(boolean enabled) {
        // The flag is stored before the window change is posted, so isFullscreenMode reports the
        // new value even before the UI thread has applied it.
        fullscreenMode = enabled;
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag that IMMERSIVE_FLAGS sets.
        runOnUiThread(() -> getWindow().getDecorView().setSystemUiVisibility(enabled ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE));
    }
}
