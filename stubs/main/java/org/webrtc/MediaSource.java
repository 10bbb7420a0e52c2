// Stand-in for the WebRTC library's MediaSource: what a local track takes its media from.
package org.webrtc;

public class MediaSource {
	boolean disposed;

	public void dispose() {
		disposed = true;
	}
}
