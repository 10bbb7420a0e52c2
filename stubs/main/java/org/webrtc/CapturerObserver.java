// Stand-in for the WebRTC library's CapturerObserver: what a VideoCapturer hands its frames to.
package org.webrtc;

public interface CapturerObserver {
	void onFrameCaptured(VideoFrame frame);
}
