// Stand-in for the native engine's view callbacks: touches and animation ends are recorded.
package engine;

import com.e1c.mobile.UIView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIView.class)
public class ShadowUIView extends ShadowViewGroup {
    @Implementation
    protected static void NativeOnAnimationEnd(long handle, boolean finished) {
        Engine.record("UIView.NativeOnAnimationEnd", handle, finished);
    }

    @Implementation
    protected static void NativeOnTouchEvent(long handle, int action, long time, int pointerId, int count,
                                             int[] ids, float[] xs, float[] ys, boolean last) {
        Engine.record("UIView.NativeOnTouchEvent", handle, action, time, pointerId, count, ids, xs, ys, last);
    }
}
