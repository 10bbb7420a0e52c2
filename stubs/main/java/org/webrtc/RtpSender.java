// Stand-in for the WebRTC library's RtpSender: what sends one local track of a peer connection,
// with its parameters. getParameters() gives a copy; setParameters() applies one.
package org.webrtc;

public class RtpSender {
	final MediaStreamTrack track;
	final String streamId;
	Integer maxBitrateBps;

	RtpSender(MediaStreamTrack track, String streamId) {
		this.track = track;
		this.streamId = streamId;
	}

	public RtpParameters getParameters() {
		return new RtpParameters(maxBitrateBps);
	}

	public boolean setParameters(RtpParameters parameters) {
		if (parameters.encodings.size() != 1)
			return false;
		Integer bitrate = parameters.encodings.get(0).maxBitrateBps;
		if (bitrate != null && bitrate <= 0)
			return false;
		maxBitrateBps = bitrate;
		return true;
	}
}
