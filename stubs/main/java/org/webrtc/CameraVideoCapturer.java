// Stand-in for the WebRTC library's CameraVideoCapturer: a VideoCapturer over one camera.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
	/**
	 * The type of the listener for the camera's events, which the app does not give.
	 */
	interface CameraEventsHandler {
	}
}
