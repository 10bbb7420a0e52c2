// Stand-in for the native engine's notification entry points: it is present (NativeFake returns)
// and records the notifications it is handed or asked to store.
package engine;

import com.e1c.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService {
    @Implementation
    protected static void NativeFake() {
    }

    @Implementation
    protected static void NativeProcessNotification(String base, String text, String title, String data,
                                                    boolean isLocal, boolean withoutAction) {
        Engine.record("PushNotificationService.NativeProcessNotification", base, text, title, data, isLocal, withoutAction);
    }

    @Implementation
    protected static void NativeStoreNotification(String base, String text, String title, String data, boolean isLocal) {
        Engine.record("PushNotificationService.NativeStoreNotification", base, text, title, data, isLocal);
    }
}
