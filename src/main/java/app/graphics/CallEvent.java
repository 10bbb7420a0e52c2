package app.graphics;

/**
 * One call message: a command decoded by RTCProcessImpl, or an event of the WebRtcSession for the
 * engine. Fields that a type does not use keep their defaults.
 */
public class CallEvent {
	public enum EventType {
		/**
		 * No message: an undecodable command, or no pending event (serialised as "{}").
		 */
		None,
		// commands
		Connect, Receive, Mute, SDPOffer, SDPAnswer, ICECandidate, SetMediaInfo, SetVideoProfile,
		CreateLocalStream, CloseStream, Shutdown, SetProximityState, SetCaptureDevice,
		// events
		OnQuality, OnMediaInfo, OnOpenStream, OnCloseStream, OnSDPAnswer, OnICECandidate, OnShutdown,
		OnChangeStream, OnSDPOffer, OnChangeCaptureDevice
	}

	public enum CaptureDevice {
		FrontCamera, BackCamera, None
	}

	public enum TrackState {
		Acquired, Busy, Error, Unknown, NotFound
	}

	public enum Quality {
		eRTC_Quality_Good, eRTC_Quality_Average, eRTC_Quality_Bad
	}

	public static class VideoProfile {
		public int width;
		public int height;
		public int frameRate;
		public boolean defaultProfile;
	}

	public EventType type = EventType.None;
	public int peerId;
	public String sdp;
	public String sdpMid;
	public int sdpMLineIndex;
	/**
	 * Bit 0 video, bit 1 audio; or the proximity state.
	 */
	public int flags;
	public VideoProfile videoProfile = new VideoProfile();
	public Quality quality = Quality.eRTC_Quality_Good;
	public CaptureDevice captureDevice = CaptureDevice.None;
	/**
	 * Whether the stream sends video.
	 */
	public boolean videoTrack;
	public TrackState micStatus = TrackState.Unknown;
	public TrackState webcamStatus = TrackState.Unknown;

	public CallEvent() {
	}

	public CallEvent(EventType type, int peerId) {
		this.type = type;
		this.peerId = peerId;
	}
}
