// Stand-in for the native engine's side of user verification and secure data: it records each
// completion with its status, message, data and the engine's callback value.
package engine;

import com.e1c.mobile.Biometrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Biometrics.class)
public class ShadowBiometrics {
    @Implementation
    protected static void verificationFinished(int status, String message, long callback) {
        Engine.record("Biometrics.verificationFinished", status, message, callback);
    }

    @Implementation
    protected static void putDataComplete(int status, String message, long callback) {
        Engine.record("Biometrics.putDataComplete", status, message, callback);
    }

    @Implementation
    protected static void getDataComplete(int status, String message, String data, long callback) {
        Engine.record("Biometrics.getDataComplete", status, message, data, callback);
    }

    @Implementation
    protected static void deleteDataComplete(int status, String message, long callback) {
        Engine.record("Biometrics.deleteDataComplete", status, message, callback);
    }
}
