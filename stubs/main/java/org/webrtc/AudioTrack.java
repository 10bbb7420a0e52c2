// Stand-in for the WebRTC library's AudioTrack: a local track from an AudioSource, or a remote one.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) {
		super(id, "audio");
	}
}
