// Stand-in for the WebRTC library's Size: a width and height in pixels.
package org.webrtc;

public class Size {
	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
