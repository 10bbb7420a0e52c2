// Stand-in for the WebRTC library's MediaStreamTrack: a local or remote audio or video track, with
// its id, kind and whether it is enabled.
package org.webrtc;

public class MediaStreamTrack {
	final String id;
	final String kind;
	boolean enabled = true;

	MediaStreamTrack(String id, String kind) {
		this.id = id;
		this.kind = kind;
	}

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}
}
