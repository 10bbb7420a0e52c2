package com.e1c.mobile;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.View;
import android.view.ViewGroup;

import app.graphics.VideoManager;
import app.graphics.VideoSurfaceView;

import org.webrtc.Size;
import org.webrtc.VideoTrack;

/**
 * Shows one video: the VideoSurfaceView child is fitted inside this view, centred, at the aspect
 * ratio of its frames. Before the first frame the child fills the view.
 */
public class UIVideoRenderer extends ViewGroup
{
    public VideoSurfaceView video;

    @Keep
    public UIVideoRenderer(Context context)
    {
        super(context);
        video = new VideoSurfaceView(context);
        // The view draws in the EGL context that the call's video shares; it drops frames until then.
        video.init(VideoManager.getInstance().getEglBase().getEglBaseContext(), null);
        addView(video);
    }

    /**
     * Shows the track that VideoManager keeps under videoSurId (the call's peerId): its frames go
     * to the video child. Nothing is shown while there is no such track.
     */
    @Keep
    public void showTrack(int videoSurId)
    {
        VideoTrack track = VideoManager.getInstance().getTrack(videoSurId);
        if (track != null)
            track.addSink(video);
    }

    /**
     * Called again on the UI thread whenever the frame size changes. Example: a 640x480 frame in a
     * 1000x1000 view takes 1000x750 at y 125.
     */
    public void layoutVideo()
    {
        int width = getWidth();
        int height = getHeight();
        int w = width;
        int h = height;
        Size frame = video.getFrameSize();
        if (frame.width > 0 && frame.height > 0)
        {
            if ((long) width * frame.height > (long) height * frame.width)
                w = (int) ((long) height * frame.width / frame.height);
            else
                h = (int) ((long) width * frame.height / frame.width);
        }
        video.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        video.layout(left, top, left + w, top + h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        layoutVideo();
    }
}
