// Stand-in for the WebRTC library's SurfaceViewRenderer: a SurfaceView that video frames are sent
// to. As in the library, it draws nothing until init() has given it the shared EGL context: frames
// that come before are dropped.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
	EglBase.Context sharedContext;
	/**
	 * The last frame drawn; the stand-in frames carry no pixels to draw.
	 */
	public VideoFrame lastFrame;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
		if (this.sharedContext != null)
			throw new IllegalStateException("Already initialized");
		this.sharedContext = sharedContext;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		if (sharedContext != null)
			lastFrame = frame;
	}
}
