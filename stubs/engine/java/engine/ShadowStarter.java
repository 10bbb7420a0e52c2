// Stand-in for the native engine's command entry.
package engine;

import com.e1c.mobile.Starter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Starter.class)
public class ShadowStarter {
    @Implementation
    protected static void startCmd(String cmdLine) {
        Engine.record("Starter.startCmd", cmdLine);
    }
}
