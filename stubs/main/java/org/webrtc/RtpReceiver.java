// Stand-in for the WebRTC library's RtpReceiver: what receives one remote track of a peer
// connection.
package org.webrtc;

public class RtpReceiver {
	final MediaStreamTrack track;

	RtpReceiver(MediaStreamTrack track) {
		this.track = track;
	}

	public MediaStreamTrack track() {
		return track;
	}
}
