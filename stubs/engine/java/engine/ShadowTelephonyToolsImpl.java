// Stand-in for the native engine's telephony events: the phone states and SMS it is handed are recorded.
package engine;

import com.e1c.mobile.TelephonyToolsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TelephonyToolsImpl.class)
public class ShadowTelephonyToolsImpl {
    @Implementation
    protected static void NativeOnSmsReceive(long nativeHandle, String phoneNumber, String text, long time) {
        Engine.record("TelephonyToolsImpl.NativeOnSmsReceive", nativeHandle, phoneNumber, text, time);
    }

    @Implementation
    protected static void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int type) {
        Engine.record("TelephonyToolsImpl.NativePhoneStateChanged", nativeHandle, number, time, state, type);
    }
}
