// Stand-in for the native engine's map entry point: it records that the map screen closed.
package engine;

import com.e1c.mobile.MapImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MapImpl.class)
public class ShadowMapImpl extends ShadowActivity {
    @Implementation
    protected void NativeOnFinish(long nativeHandle) {
        Engine.record("MapImpl.NativeOnFinish", nativeHandle);
    }
}
