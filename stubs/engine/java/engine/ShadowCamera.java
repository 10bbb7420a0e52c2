// Stand-in for the camera's sensor, which Robolectric's Camera lacks: takePicture hands the JPEG
// callback the frame in front of the lens (picture, which a test sets) instead of an empty array.
package engine;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Camera.class)
public class ShadowCamera extends org.robolectric.shadows.ShadowCamera {
    /** The JPEG the sensor produces. */
    public static byte[] picture = new byte[0];

    @RealObject
    private Camera camera;

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, camera);
        }
    }
}
