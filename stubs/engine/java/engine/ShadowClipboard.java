// Stand-in for the native engine's clipboard listener.
package engine;

import com.e1c.mobile.Clipboard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only logs the call.
 */
@Implements(Clipboard.class)
public class ShadowClipboard {
    @Implementation
    protected static void NativeOnClipboardChange() {
        Engine.record("Clipboard.NativeOnClipboardChange");
    }
}
