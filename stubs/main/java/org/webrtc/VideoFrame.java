// Stand-in for the WebRTC library's VideoFrame: a decoded frame's size and rotation (no pixel data).
package org.webrtc;

public class VideoFrame {
	public final int width;
	public final int height;
	public final int rotation;

	public VideoFrame(int width, int height, int rotation) {
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}

	public int getRotatedWidth() {
		return rotation % 180 == 0 ? width : height;
	}

	public int getRotatedHeight() {
		return rotation % 180 == 0 ? height : width;
	}
}
