// Stand-in for the WebRTC library's SurfaceViewRenderer: a SurfaceView that video frames are sent to.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
	/**
	 * The last frame sent to the view; the stand-in frames carry no pixels to draw.
	 */
	public VideoFrame lastFrame;

	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	@Override
	public void onFrame(VideoFrame frame) {
		lastFrame = frame;
	}
}
