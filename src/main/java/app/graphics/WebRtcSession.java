package app.graphics;

import android.Manifest;
import android.content.pm.PackageManager;

import app.audio.AudioRouter;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

import org.webrtc.VideoTrack;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The state of a call: one connection per peer and one local stream. Each command updates it and
 * queues the events that the engine reads back, one per takeEvent():
 * - createOffer: OnSDPOffer; createAnswer (after setRemoteOffer): OnSDPAnswer.
 * - a connection whose local and remote descriptions are both set, and whose remote side sends
 *   media: OnOpenStream, once.
 * - startStream, setLocalTracksEnabled, setMuted, switchCamera: OnChangeStream for the local
 *   stream; switchCamera also OnChangeCaptureDevice.
 * - storeFrameFormat: OnMediaInfo; applyBitrateLimit: OnQuality.
 * - disposeStream: OnCloseStream; release: OnShutdown.
 * The media engine is not part of the tree: there is no transport, so no ICE candidates are
 * gathered (the remote ones are kept with their connection), and the descriptions are built here.
 * The session hands on the call's media: the local camera's track (the active one) and each remote
 * video go to VideoManager under their peerId, for UIVideoRenderer to show; the call's sound is
 * routed by audioRouter from the first connection to release, to the earpiece while the phone is
 * held to the ear.
 */
public class WebRtcSession {
	public static final String directions = " sendrecv sendonly recvonly inactive ";

	public static class Peer {
		public String localSdp;
		public String remoteSdp;
		public ArrayList<CallEvent> remoteCandidates = new ArrayList<>();
		public boolean streamOpen;
		/**
		 * Bits per second allowed for the video sent to this peer; 0 means no limit.
		 */
		public int maxVideoBitrate;
	}

	/**
	 * One media section ("m=" line and its attributes) of a description.
	 */
	public static class Section {
		public String kind;
		public int port = 9;
		public String proto = "UDP/TLS/RTP/SAVPF";
		public String formats;
		public String mid;
		public String direction = "sendrecv";
		public ArrayList<String> codecs = new ArrayList<>();

		public Section(String kind, String mid, String formats, String codec) {
			this.kind = kind;
			this.mid = mid;
			this.formats = formats;
			if (codec != null)
				codecs.add(codec);
		}

		public boolean sends() {
			return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
		}

		public boolean receives() {
			return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
		}
	}

	public final HashMap<Integer, Peer> peers = new HashMap<>();
	public final ArrayDeque<CallEvent> events = new ArrayDeque<>();
	public final long sessionId = new SecureRandom().nextLong() & Long.MAX_VALUE;
	public int sdpVersion;
	/**
	 * The peerId given to startStream; -1 while there is no local stream.
	 */
	public int localStreamId = -1;
	public CallEvent.TrackState micStatus = CallEvent.TrackState.Unknown;
	public CallEvent.TrackState webcamStatus = CallEvent.TrackState.Unknown;
	public boolean audioEnabled = true;
	public boolean videoEnabled = true;
	/**
	 * Set while the phone is held to the ear: the camera is covered, so no video is sent.
	 */
	public boolean muted;
	public CallEvent.CaptureDevice captureDevice = CallEvent.CaptureDevice.FrontCamera;
	public CallEvent.VideoProfile frameFormat = defaultFrameFormat();
	public final AudioRouter audioRouter = new AudioRouter();

	public static CallEvent.VideoProfile defaultFrameFormat() {
		CallEvent.VideoProfile p = new CallEvent.VideoProfile();
		p.width = 640;
		p.height = 480;
		p.frameRate = 30;
		p.defaultProfile = true;
		return p;
	}

	/**
	 * Returns an event of type None when nothing is pending.
	 */
	public synchronized CallEvent takeEvent() {
		CallEvent event = events.poll();
		return event != null ? event : new CallEvent();
	}

	public final CallEvent queue(CallEvent.EventType type, int peerId) {
		CallEvent event = new CallEvent(type, peerId);
		events.add(event);
		return event;
	}

	public final Peer peer(int peerId) {
		Peer peer = peers.get(peerId);
		if (peer == null)
			Utils.logQuietly("WebRtcSession: no connection " + peerId);
		return peer;
	}

	/**
	 * A new connection replaces any earlier one with the same peer.
	 */
	public synchronized void createConnection(int peerId) {
		peers.put(peerId, new Peer());
		audioRouter.start();
	}

	/**
	 * Offers audio and video; each is sent when the local stream has it, and received either way.
	 */
	public synchronized void createOffer(int peerId) {
		Peer peer = peer(peerId);
		if (peer == null)
			return;
		ArrayList<Section> sections = new ArrayList<>();
		sections.add(new Section("audio", "0", "111", "a=rtpmap:111 opus/48000/2"));
		sections.add(new Section("video", "1", "96", "a=rtpmap:96 VP8/90000"));
		sections.get(0).direction = hasAudio() ? "sendrecv" : "recvonly";
		sections.get(1).direction = hasVideo() ? "sendrecv" : "recvonly";
		peer.localSdp = describe(sections);
		queue(CallEvent.EventType.OnSDPOffer, peerId).sdp = peer.localSdp;
		openStream(peerId, peer);
	}

	public synchronized void setRemoteOffer(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer != null)
			peer.remoteSdp = event.sdp;
	}

	/**
	 * Answers each offered section in order (RFC 3264): audio and video are accepted with the
	 * offered formats, sent back when the offer receives them and the local stream has them; other
	 * kinds are rejected with port 0.
	 */
	public synchronized void createAnswer(int peerId) {
		Peer peer = peer(peerId);
		if (peer == null || peer.remoteSdp == null)
			return;
		ArrayList<Section> sections = parse(peer.remoteSdp);
		for (Section s : sections) {
			boolean known = s.kind.equals("audio") || s.kind.equals("video");
			boolean send = s.receives() && (s.kind.equals("audio") ? hasAudio() : s.kind.equals("video") && hasVideo());
			boolean receive = s.sends();
			s.port = known && s.port != 0 ? 9 : 0;
			s.direction = !known ? "inactive" : send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
		}
		peer.localSdp = describe(sections);
		queue(CallEvent.EventType.OnSDPAnswer, peerId).sdp = peer.localSdp;
		openStream(peerId, peer);
	}

	public synchronized void setRemoteAnswer(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer == null)
			return;
		peer.remoteSdp = event.sdp;
		openStream(event.peerId, peer);
	}

	public synchronized void applyIceCandidate(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer != null)
			peer.remoteCandidates.add(event);
	}

	public final void openStream(int peerId, Peer peer) {
		if (peer.streamOpen || peer.localSdp == null || peer.remoteSdp == null)
			return;
		for (Section s : parse(peer.remoteSdp)) {
			if (s.sends() && s.kind.equals("video"))
				VideoManager.getInstance().putTrack(peerId, new VideoTrack());
			if (s.sends() && !peer.streamOpen) {
				peer.streamOpen = true;
				queue(CallEvent.EventType.OnOpenStream, peerId);
			}
		}
	}

	public final boolean hasAudio() {
		return localStreamId != -1 && micStatus == CallEvent.TrackState.Acquired;
	}

	public final boolean hasVideo() {
		return localStreamId != -1 && webcamStatus == CallEvent.TrackState.Acquired;
	}

	public final void changeStream() {
		if (localStreamId == -1)
			return;
		CallEvent event = queue(CallEvent.EventType.OnChangeStream, localStreamId);
		event.videoTrack = hasVideo() && videoEnabled && !muted;
		event.micStatus = micStatus;
		event.webcamStatus = webcamStatus;
	}

	public synchronized void setLocalTracksEnabled(boolean audio, boolean video) {
		audioEnabled = audio;
		videoEnabled = video;
		changeStream();
	}

	/**
	 * The default profile stands for 640x480 at 30 frames per second.
	 */
	public synchronized void storeFrameFormat(CallEvent event) {
		CallEvent.VideoProfile p = event.videoProfile;
		frameFormat = p.defaultProfile ? defaultFrameFormat() : p;
		queue(CallEvent.EventType.OnMediaInfo, event.peerId).videoProfile = frameFormat;
	}

	/**
	 * 0.1 bit per pixel of each frame: 640x480 at 30 fps gives 921,600 bit/s.
	 */
	public static int bitrateFor(CallEvent.VideoProfile p) {
		return (int) Math.min(Integer.MAX_VALUE, (long) p.width * p.height * p.frameRate / 10);
	}

	/**
	 * Limits the video sent to the peer to what the profile needs, and rates it against the stored
	 * frame format: all of it is good, at least half average, less bad.
	 */
	public synchronized void applyBitrateLimit(CallEvent event) {
		int bitrate = bitrateFor(event.videoProfile.defaultProfile ? defaultFrameFormat() : event.videoProfile);
		Peer peer = peers.get(event.peerId);
		if (peer != null)
			peer.maxVideoBitrate = bitrate;
		int needed = bitrateFor(frameFormat);
		queue(CallEvent.EventType.OnQuality, event.peerId).quality =
			(long) bitrate >= needed ? CallEvent.Quality.eRTC_Quality_Good
				: (long) bitrate * 2 >= needed ? CallEvent.Quality.eRTC_Quality_Average
				: CallEvent.Quality.eRTC_Quality_Bad;
	}

	/**
	 * A track is NotFound when the device lacks the hardware, Error without the permission.
	 */
	public static CallEvent.TrackState acquire(String permission, String feature) {
		if (!App.sActivity.getPackageManager().hasSystemFeature(feature))
			return CallEvent.TrackState.NotFound;
		if (App.sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			return CallEvent.TrackState.Error;
		return CallEvent.TrackState.Acquired;
	}

	public final CallEvent.TrackState acquireCamera() {
		if (captureDevice == CallEvent.CaptureDevice.None)
			return CallEvent.TrackState.NotFound;
		return acquire(Manifest.permission.CAMERA, captureDevice == CallEvent.CaptureDevice.FrontCamera ?
			PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA);
	}

	public synchronized void startStream(int peerId) {
		localStreamId = peerId;
		micStatus = acquire(Manifest.permission.RECORD_AUDIO, PackageManager.FEATURE_MICROPHONE);
		webcamStatus = acquireCamera();
		if (hasVideo())
			VideoManager.getInstance().setActiveTrack(peerId, new VideoTrack());
		changeStream();
	}

	/**
	 * Closes the local stream when peerId is its id, and the connection with that peer.
	 */
	public synchronized void disposeStream(int peerId) {
		boolean closed = peers.remove(peerId) != null;
		VideoManager.getInstance().removeTrack(peerId);
		if (peerId == localStreamId) {
			localStreamId = -1;
			micStatus = CallEvent.TrackState.Unknown;
			webcamStatus = CallEvent.TrackState.Unknown;
			closed = true;
		}
		if (closed)
			queue(CallEvent.EventType.OnCloseStream, peerId);
	}

	/**
	 * Events still pending are kept, followed by OnShutdown.
	 */
	public synchronized void release() {
		peers.clear();
		localStreamId = -1;
		micStatus = CallEvent.TrackState.Unknown;
		webcamStatus = CallEvent.TrackState.Unknown;
		VideoManager.getInstance().release();
		audioRouter.stop();
		queue(CallEvent.EventType.OnShutdown, 0);
	}

	public synchronized void setMuted(boolean muted) {
		this.muted = muted;
		audioRouter.setUseEarpiece(muted);
		changeStream();
	}

	public synchronized void switchCamera(CallEvent.CaptureDevice device) {
		captureDevice = device;
		if (localStreamId != -1)
			webcamStatus = acquireCamera();
		queue(CallEvent.EventType.OnChangeCaptureDevice, localStreamId).captureDevice = device;
		changeStream();
	}

	public final String describe(ArrayList<Section> sections) {
		StringBuilder sdp = new StringBuilder();
		sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion).append(" IN IP4 127.0.0.1\r\n");
		sdp.append("s=-\r\nt=0 0\r\na=group:BUNDLE");
		for (Section s : sections) {
			if (s.port != 0)
				sdp.append(' ').append(s.mid);
		}
		sdp.append("\r\n");
		for (Section s : sections) {
			sdp.append("m=").append(s.kind).append(' ').append(s.port).append(' ').append(s.proto).append(' ').append(s.formats).append("\r\n");
			sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(s.mid).append("\r\na=").append(s.direction).append("\r\na=rtcp-mux\r\n");
			for (String codec : s.codecs)
				sdp.append(codec).append("\r\n");
		}
		return sdp.toString();
	}

	/**
	 * Reads the media sections of a description; the session part before the first "m=" is
	 * skipped.
	 */
	public static ArrayList<Section> parse(String sdp) {
		ArrayList<Section> sections = new ArrayList<>();
		Section s = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				String[] f = line.substring(2).split(" ", 4);
				s = new Section(f[0], String.valueOf(sections.size()), f.length > 3 ? f[3] : "", null);
				if (f.length > 2)
					s.proto = f[2];
				try {
					s.port = Integer.parseInt(f.length > 1 ? f[1] : "0");
				} catch (NumberFormatException e) {
					s.port = 0;
				}
				sections.add(s);
			} else if (s != null && line.startsWith("a=mid:")) {
				s.mid = line.substring(6);
			} else if (s != null && line.length() > 2 && directions.contains(" " + line.substring(2) + " ")) {
				s.direction = line.substring(2);
			} else if (s != null && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) {
				s.codecs.add(line);
			}
		}
		return sections;
	}
}
