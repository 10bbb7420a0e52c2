// Stand-in for the native engine's App natives: it loads (or not, as Engine.libsLoad says),
// takes the command line, shows its root view, and records the rest.
package engine;

import com.e1c.mobile.App;
import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Every native here only logs its name and arguments through Engine.record, except that
 * NativeAppInit also posts, through App.sActivity.runOnUiThread, an App.show of a UIView made from
 * a new Engine handle, so App.sActivity must be set before it runs.
 */
@Implements(App.class)
public class ShadowApp extends ShadowActivity {
    @Implementation
    protected static boolean NativeLoadLibs() {
        Engine.record("App.NativeLoadLibs");
        return Engine.libsLoad;
    }

    @Implementation
    protected static void NativeUnLoadLibs() {
        Engine.record("App.NativeUnLoadLibs");
    }

    @Implementation
    protected static void NativeAppInit(String cmdLine) {
        Engine.record("App.NativeAppInit", cmdLine);
        App.sActivity.runOnUiThread(() -> App.show(UIView.create(Engine.put("root view"))));
    }

    @Implementation
    protected static void NativeAppTerm() {
        Engine.record("App.NativeAppTerm");
    }

    @Implementation
    protected static void NativeOnDesktopVisibleAreaChanged(int width, int height, int top) {
        Engine.record("App.NativeOnDesktopVisibleAreaChanged", width, height, top);
    }

    @Implementation
    protected static void NativeApplicationStateChanged(boolean active) {
        Engine.record("App.NativeApplicationStateChanged", active);
    }

    @Implementation
    protected static void NativeOnKeyEvent(int eventAction, int keyCode, int metaState, int unicodeChar) {
        Engine.record("App.NativeOnKeyEvent", eventAction, keyCode, metaState, unicodeChar);
    }

    @Implementation
    protected static void NativeOnLocaleChanged() {
        Engine.record("App.NativeOnLocaleChanged");
    }

    @Implementation
    protected static void NativeOnOrientationChanged(int orientation) {
        Engine.record("App.NativeOnOrientationChanged", orientation);
    }

    @Implementation
    protected static void NativeOnLowMemory() {
        Engine.record("App.NativeOnLowMemory");
    }

    @Implementation
    protected static void NativeOnPermission(long requestId, boolean granted) {
        Engine.record("App.NativeOnPermission", requestId, granted);
    }

    @Implementation
    protected static void NativeOnProximityStateChanged(boolean active) {
        Engine.record("App.NativeOnProximityStateChanged", active);
    }

    @Implementation
    protected static void NativeOnBack() {
        Engine.record("App.NativeOnBack");
    }
}
