// Stand-in for the native engine's capture requests: the object behind a request id (its photo
// stamp text, or the MultimediaToolsImpl that records for the audio screen) and the results.
package engine;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.MultimediaToolsImpl;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity {
    @Implementation
    protected static MultimediaToolsImpl NativeGetMultimediaToolsImpl(long id) {
        Engine.record("CaptureActivity.NativeGetMultimediaToolsImpl", id);
        Object request = Engine.get(id);
        return request instanceof MultimediaToolsImpl ? (MultimediaToolsImpl) request : null;
    }

    @Implementation
    protected static String NativeGetPhotoStampString(long id) {
        Engine.record("CaptureActivity.NativeGetPhotoStampString", id);
        Object request = Engine.get(id);
        return request instanceof String ? (String) request : "";
    }

    @Implementation
    protected static void NativeOnResult(long id, String path, String mimeType, int code, String error) {
        Engine.record("CaptureActivity.NativeOnResult", id, path, mimeType, code, error);
    }
}
