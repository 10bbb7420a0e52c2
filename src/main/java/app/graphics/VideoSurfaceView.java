/*
 * Renders WebRTC frames as its parent class does, while tracking the rotated size of the latest
 * frame. When that size changes, it asks the enclosing UIVideoRenderer to redo its layout on the
 * UI thread.
 */
package app.graphics;

import android.content.Context;

import com.e1c.mobile.App;
import com.e1c.mobile.UIVideoRenderer;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

public class VideoSurfaceView extends SurfaceViewRenderer
{
    /**
     * Updated in place by onFrame and returned as is by getFrameSize, so callers hold the live
     * object.
     */
    public Size frameSize = new Size(0, 0);

    public VideoSurfaceView(Context context)
    {
        super(context);
    }

    public Size getFrameSize()
    {
        return frameSize;
    }

    @Override
    public void onFrame(VideoFrame frame)
    {
        int nw = frame.getRotatedWidth();
        int nh = frame.getRotatedHeight();
        if (frameSize.width != nw
            || frameSize.height != nh)
        {
            frameSize.width = nw;
            frameSize.height = nh;
            // getParent is cast, so this view must sit directly inside a UIVideoRenderer;
            // layoutVideo is posted because onFrame is not assumed to run on the UI thread.
            final UIVideoRenderer renderer = (UIVideoRenderer)getParent();
            if (renderer != null)
            {
                App.sActivity.runOnUiThread(renderer::layoutVideo);
            }
        }
        super.onFrame(frame);
    }
}
