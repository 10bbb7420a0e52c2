// Stand-in for the WebRTC library's SurfaceTextureHelper: the capture thread's texture, made in the
// shared EGL context. The stand-in capturers hand their frames on directly, so it holds nothing else.
package org.webrtc;

public class SurfaceTextureHelper {
	final String threadName;
	final EglBase.Context sharedContext;

	SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
		this.threadName = threadName;
		this.sharedContext = sharedContext;
	}

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		return new SurfaceTextureHelper(threadName, sharedContext);
	}

	public void dispose() {
	}
}
