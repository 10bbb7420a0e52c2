// Stand-in for the native engine's ads object: it records the ad unit states and closes it is told of.
package engine;

import com.e1c.mobile.AdvertisingManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingManagerImpl.class)
public class ShadowAdvertisingManagerImpl {
    @Implementation
    protected void NativeOnAdUnitChangedStatus(long handle, String unitId, int status) {
        Engine.record("AdvertisingManagerImpl.NativeOnAdUnitChangedStatus", handle, unitId, status);
    }

    @Implementation
    protected void NativeOnAdUnitClosed(long handle, String unitId, int rewardValue, String rewardType) {
        Engine.record("AdvertisingManagerImpl.NativeOnAdUnitClosed", handle, unitId, rewardValue, rewardType);
    }
}
