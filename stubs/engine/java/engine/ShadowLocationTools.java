// Stand-in for the native engine's location entry points: it records the fixes, provider switches,
// operation results and geofence crossings it is handed.
package engine;

import android.location.Location;

import com.e1c.mobile.LocationTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationTools.class)
public class ShadowLocationTools {
    @Implementation
    protected static void NativeOnOperationFinished(long nativeHandle, boolean status, int operation) {
        Engine.record("LocationTools.NativeOnOperationFinished", nativeHandle, status, operation);
    }

    @Implementation
    protected static void NativeOnGeofenceBorderCrossed(long nativeHandle, LocationTools.SimpleGeofence value, int enterExitFlag, String base) {
        Engine.record("LocationTools.NativeOnGeofenceBorderCrossed", nativeHandle, value, enterExitFlag, base);
    }

    @Implementation
    protected static void NativeOnLocationChanged(long nativeHandle, long listenerHandle, Location location) {
        Engine.record("LocationTools.NativeOnLocationChanged", nativeHandle, listenerHandle, location);
    }

    @Implementation
    protected static void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled) {
        Engine.record("LocationTools.NativeOnProviderStatusChanged", nativeHandle, provider, enabled);
    }
}
