// Stand-in for the native engine's strings: an IDS_ id is its own text.
package engine;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils {
    @Implementation
    protected static String NativeLoadString(String id) {
        Engine.record("Utils.NativeLoadString", id);
        return id;
    }

    @Implementation
    protected static String NativeLoadStringWithParam(String id, String param) {
        Engine.record("Utils.NativeLoadStringWithParam", id, param);
        return id + " " + param;
    }
}
