// Stand-in for the WebRTC library's PeerConnection, with its Observer and RTCConfiguration. It does
// the media engine's part from what it is given, and calls back on the caller's thread:
// - createOffer describes the tracks added to it (a sendrecv section each) and a recvonly section for
//   each kind that the constraints ask to receive and no track sends; createAnswer answers each
//   section of the remote offer in order (RFC 3264), sending a track of that kind where the offer
//   receives it, and rejecting kinds other than audio and video with port 0.
// - setRemoteDescription reports each new section that the remote side sends as a remote track
//   (onAddTrack), with the track id of its msid.
// - the first setLocalDescription gathers a host candidate: a UDP socket bound on 127.0.0.1, for the
//   first bundled section, handed to onIceCandidate. dispose() closes it.
// - addIceCandidate keeps a candidate of a section of the remote description.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeerConnection {
	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
	}

	public enum IceConnectionState {
		NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
	}

	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		}
	}

	/**
	 * A STUN or TURN server; the stand-in gathers host candidates only.
	 */
	public static class IceServer {
	}

	public static class RTCConfiguration {
		public List<IceServer> iceServers;

		public RTCConfiguration(List<IceServer> iceServers) {
			this.iceServers = iceServers;
		}
	}

	static final String DIRECTIONS = " sendrecv sendonly recvonly inactive ";

	/**
	 * One media section ("m=" line and its attributes) of a description.
	 */
	static class Section {
		String kind;
		int port = 9;
		String proto = "UDP/TLS/RTP/SAVPF";
		String formats;
		String mid;
		String direction = "sendrecv";
		/**
		 * The stream and track ids of the track sent in the section, or null.
		 */
		String msid;
		final ArrayList<String> codecs = new ArrayList<>();

		Section(String kind, String mid, String formats, String codec) {
			this.kind = kind;
			this.mid = mid;
			this.formats = formats;
			if (codec != null)
				codecs.add(codec);
		}

		boolean media() {
			return kind.equals("audio") || kind.equals("video");
		}

		boolean sends() {
			return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
		}

		boolean receives() {
			return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
		}
	}

	final Observer observer;
	final ArrayList<RtpSender> senders = new ArrayList<>();
	/**
	 * The remote tracks by the mid of their section.
	 */
	final HashMap<String, RtpReceiver> receivers = new HashMap<>();
	final ArrayList<IceCandidate> remoteCandidates = new ArrayList<>();
	final long sessionId = new SecureRandom().nextLong() & Long.MAX_VALUE;
	int sdpVersion;
	SessionDescription localDescription;
	SessionDescription remoteDescription;
	DatagramSocket socket;
	boolean closed;

	PeerConnection(Observer observer) {
		this.observer = observer;
	}

	public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
		RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
		senders.add(sender);
		return sender;
	}

	static Section section(String kind, String mid, RtpSender sender) {
		Section s = kind.equals("audio") ? new Section(kind, mid, "111", "a=rtpmap:111 opus/48000/2")
			: new Section(kind, mid, "96", "a=rtpmap:96 VP8/90000");
		s.msid = msid(sender);
		return s;
	}

	static String msid(RtpSender sender) {
		return sender == null ? null : sender.streamId + " " + sender.track.id;
	}

	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (closed) {
			sdpObserver.onCreateFailure("closed");
			return;
		}
		ArrayList<Section> sections = new ArrayList<>();
		boolean audio = false, video = false;
		for (RtpSender sender : senders) {
			sections.add(section(sender.track.kind, String.valueOf(sections.size()), sender));
			audio |= sender.track.kind.equals("audio");
			video |= sender.track.kind.equals("video");
		}
		if (!audio && constraints.isTrue("OfferToReceiveAudio"))
			sections.add(section("audio", String.valueOf(sections.size()), null));
		if (!video && constraints.isTrue("OfferToReceiveVideo"))
			sections.add(section("video", String.valueOf(sections.size()), null));
		for (Section s : sections) {
			if (s.msid == null)
				s.direction = "recvonly";
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(sections)));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
			sdpObserver.onCreateFailure("no remote offer to answer");
			return;
		}
		ArrayList<Section> sections = parse(remoteDescription.description);
		ArrayList<RtpSender> unused = new ArrayList<>(senders);
		for (Section s : sections) {
			RtpSender sender = null;
			for (RtpSender u : unused) {
				if (sender == null && s.receives() && u.track.kind.equals(s.kind))
					sender = u;
			}
			unused.remove(sender);
			boolean receive = s.sends();
			s.port = s.media() && s.port != 0 ? 9 : 0;
			s.direction = !s.media() ? "inactive" : sender != null ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
			s.msid = msid(sender);
		}
		sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(sections)));
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		if (closed) {
			sdpObserver.onSetFailure("closed");
			return;
		}
		localDescription = sdp;
		sdpObserver.onSetSuccess();
		if (socket == null)
			gather();
	}

	final void gather() {
		ArrayList<Section> sections = parse(localDescription.description);
		int index = 0;
		while (index < sections.size() && sections.get(index).port == 0)
			index++;
		if (index == sections.size())
			return;
		try {
			socket = new DatagramSocket(0, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
		} catch (IOException e) {
			return;
		}
		observer.onIceGatheringChange(IceGatheringState.GATHERING);
		observer.onIceCandidate(new IceCandidate(sections.get(index).mid, index,
			"candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host generation 0"));
		observer.onIceGatheringChange(IceGatheringState.COMPLETE);
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		if (closed || sdp.description == null) {
			sdpObserver.onSetFailure(closed ? "closed" : "no description");
			return;
		}
		remoteDescription = sdp;
		for (Section s : parse(sdp.description)) {
			if (!s.media() || !s.sends() || receivers.containsKey(s.mid))
				continue;
			String id = s.msid == null ? s.kind + s.mid : s.msid.substring(s.msid.indexOf(' ') + 1);
			RtpReceiver receiver = new RtpReceiver(s.kind.equals("video") ? new VideoTrack(id) : new AudioTrack(id));
			receivers.put(s.mid, receiver);
			observer.onAddTrack(receiver, new MediaStream[0]);
		}
		sdpObserver.onSetSuccess();
	}

	/**
	 * Refuses a candidate before the remote description, or of a section that it lacks.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		if (closed || remoteDescription == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:"))
			return false;
		ArrayList<Section> sections = parse(remoteDescription.description);
		boolean known = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size();
		if (candidate.sdpMid != null) {
			known = false;
			for (Section s : sections)
				known |= candidate.sdpMid.equals(s.mid);
		}
		if (known)
			remoteCandidates.add(candidate);
		return known;
	}

	public void dispose() {
		closed = true;
		if (socket != null)
			socket.close();
	}

	final String describe(ArrayList<Section> sections) {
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
			sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(s.mid).append("\r\na=").append(s.direction).append("\r\n");
			if (s.msid != null)
				sdp.append("a=msid:").append(s.msid).append("\r\n");
			sdp.append("a=rtcp-mux\r\n");
			for (String codec : s.codecs)
				sdp.append(codec).append("\r\n");
		}
		return sdp.toString();
	}

	/**
	 * Reads the media sections of a description; the session part before the first "m=" is
	 * skipped.
	 */
	static ArrayList<Section> parse(String sdp) {
		ArrayList<Section> sections = new ArrayList<>();
		Section section = null;
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("m=")) {
				String[] fields = line.substring(2).split(" ", 4);
				section = new Section(fields[0], String.valueOf(sections.size()), fields.length > 3 ? fields[3] : "", null);
				if (fields.length > 2)
					section.proto = fields[2];
				try {
					section.port = Integer.parseInt(fields.length > 1 ? fields[1] : "0");
				} catch (NumberFormatException e) {
					section.port = 0;
				}
				sections.add(section);
			} else if (section != null && line.startsWith("a=mid:")) {
				section.mid = line.substring(6);
			} else if (section != null && line.startsWith("a=msid:")) {
				section.msid = line.substring(7);
			} else if (section != null && line.length() > 2 && DIRECTIONS.contains(" " + line.substring(2) + " ")) {
				section.direction = line.substring(2);
			} else if (section != null && (line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:"))) {
				section.codecs.add(line);
			}
		}
		return sections;
	}
}
