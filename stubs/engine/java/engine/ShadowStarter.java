// Stand-in for the native engine's command entry.
package engine;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(Starter.class)
public class ShadowStarter extends ShadowBroadcastReceiver {
    @Implementation
    protected static void startCmd(String cmdLine) {
        Engine.record("Starter.startCmd", cmdLine);
    }
}
