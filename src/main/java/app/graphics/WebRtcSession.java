package app.graphics;

import android.Manifest;
import android.content.pm.PackageManager;

import app.audio.AudioRouter;

import com.e1c.mobile.App;
import com.e1c.mobile.Utils;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The state of a call: one connection per peer and one local stream, run through the WebRTC
 * library. Each command updates it and queues the events that the engine reads back, one per
 * takeEvent():
 * - createOffer: OnSDPOffer, once the offer is set as the local description; createAnswer (after
 *   setRemoteOffer): OnSDPAnswer likewise; then OnICECandidate for each local candidate gathered.
 * - a connection whose local and remote descriptions are both set, and whose remote side sends
 *   media: OnOpenStream, once.
 * - startStream, setLocalTracksEnabled, setMuted, switchCamera: OnChangeStream for the local
 *   stream; switchCamera also OnChangeCaptureDevice.
 * - storeFrameFormat: OnMediaInfo; applyBitrateLimit: OnQuality.
 * - disposeStream: OnCloseStream; release: OnShutdown.
 * The library makes the descriptions, the candidates and the tracks: the microphone's, the chosen
 * camera's (captured at the stored frame format) and the remote side's. Its callbacks may come on its
 * own threads. The local camera's track (the active one) and each remote video go to VideoManager
 * under their peerId, for UIVideoRenderer to show; the call's sound is routed by audioRouter from
 * the first connection to release, to the earpiece while the phone is held to the ear.
 */
public class WebRtcSession {
	public static final String STREAM_ID = "stream0";

	/**
	 * One connection; it observes its PeerConnection.
	 */
	public class Peer implements PeerConnection.Observer {
		public final int peerId;
		public final PeerConnection connection;
		public RtpSender audioSender;
		public RtpSender videoSender;
		public boolean localSet;
		public boolean remoteSet;
		public boolean remoteMedia;
		public boolean streamOpen;
		/**
		 * Bits per second allowed for the video sent to this peer; 0 means no limit.
		 */
		public int maxVideoBitrate;

		public Peer(int peerId) {
			this.peerId = peerId;
			connection = factory().createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			synchronized (WebRtcSession.this) {
				if (peers.get(peerId) != this)
					return;
				CallEvent event = queue(CallEvent.EventType.OnICECandidate, peerId);
				event.sdp = candidate.sdp;
				event.sdpMid = candidate.sdpMid;
				event.sdpMLineIndex = candidate.sdpMLineIndex;
			}
		}

		@Override
		public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
			synchronized (WebRtcSession.this) {
				if (peers.get(peerId) != this)
					return;
				remoteMedia = true;
				if (receiver.track() instanceof VideoTrack)
					VideoManager.getInstance().putTrack(peerId, (VideoTrack) receiver.track());
			}
		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState newState) {
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
		}

		@Override
		public void onIceConnectionReceivingChange(boolean receiving) {
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
		}

		@Override
		public void onIceCandidatesRemoved(IceCandidate[] candidates) {
		}

		@Override
		public void onAddStream(MediaStream stream) {
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
		}

		@Override
		public void onDataChannel(DataChannel dataChannel) {
		}

		@Override
		public void onRenegotiationNeeded() {
		}
	}

	/**
	 * A description of the peer's connection: a local one is set as soon as it is made, and sent to
	 * the engine once set.
	 */
	public class Description implements SdpObserver {
		public final Peer peer;
		public final boolean local;
		public SessionDescription sdp;

		public Description(Peer peer, boolean local) {
			this.peer = peer;
			this.local = local;
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			this.sdp = sdp;
			peer.connection.setLocalDescription(this, sdp);
		}

		@Override
		public void onSetSuccess() {
			synchronized (WebRtcSession.this) {
				if (peers.get(peer.peerId) != peer)
					return;
				if (local) {
					peer.localSet = true;
					queue(sdp.type == SessionDescription.Type.OFFER ? CallEvent.EventType.OnSDPOffer
						: CallEvent.EventType.OnSDPAnswer, peer.peerId).sdp = sdp.description;
				} else {
					peer.remoteSet = true;
				}
				openStream(peer);
			}
		}

		@Override
		public void onCreateFailure(String error) {
			Utils.logQuietly("WebRtcSession: " + peer.peerId + ": " + error);
		}

		@Override
		public void onSetFailure(String error) {
			Utils.logQuietly("WebRtcSession: " + peer.peerId + ": " + error);
		}
	}

	public final HashMap<Integer, Peer> peers = new HashMap<>();
	public final ArrayDeque<CallEvent> events = new ArrayDeque<>();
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
	public final CameraEnumerator cameras = new Camera1Enumerator(true);
	public PeerConnectionFactory factory;
	public AudioSource audioSource;
	public AudioTrack audioTrack;
	public VideoSource videoSource;
	public VideoTrack videoTrack;
	public SurfaceTextureHelper textureHelper;
	public VideoCapturer capturer;

	public static CallEvent.VideoProfile defaultFrameFormat() {
		CallEvent.VideoProfile profile = new CallEvent.VideoProfile();
		profile.width = 640;
		profile.height = 480;
		profile.frameRate = 30;
		profile.defaultProfile = true;
		return profile;
	}

	/**
	 * The library's factory, made on first use; its video codecs share VideoManager's EGL context.
	 */
	public final PeerConnectionFactory factory() {
		if (factory == null) {
			PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(App.sActivity.getApplicationContext())
				.createInitializationOptions());
			EglBase.Context egl = VideoManager.getInstance().getEglBase().getEglBaseContext();
			factory = PeerConnectionFactory.builder()
				.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl, true, true))
				.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl))
				.createPeerConnectionFactory();
		}
		return factory;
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
		Peer earlier = peers.put(peerId, new Peer(peerId));
		if (earlier != null)
			earlier.connection.dispose();
		audioRouter.start();
	}

	/**
	 * Sends the peer the local stream's tracks that its connection does not send yet.
	 */
	public final void addLocalTracks(Peer peer) {
		if (peer.audioSender == null && hasAudio())
			peer.audioSender = peer.connection.addTrack(audioTrack, Collections.singletonList(STREAM_ID));
		if (peer.videoSender == null && hasVideo()) {
			peer.videoSender = peer.connection.addTrack(videoTrack, Collections.singletonList(STREAM_ID));
			limitBitrate(peer);
		}
	}

	/**
	 * Offers audio and video; each is sent when the local stream has it, and received either way.
	 */
	public synchronized void createOffer(int peerId) {
		Peer peer = peer(peerId);
		if (peer == null)
			return;
		addLocalTracks(peer);
		MediaConstraints constraints = new MediaConstraints();
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
		constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
		peer.connection.createOffer(new Description(peer, true), constraints);
	}

	public synchronized void setRemoteOffer(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer != null)
			peer.connection.setRemoteDescription(new Description(peer, false),
				new SessionDescription(SessionDescription.Type.OFFER, event.sdp));
	}

	/**
	 * The library answers each offered section, sending the local stream's tracks where the offer
	 * receives them. It runs the answer after the remote offer is set.
	 */
	public synchronized void createAnswer(int peerId) {
		Peer peer = peer(peerId);
		if (peer == null)
			return;
		addLocalTracks(peer);
		peer.connection.createAnswer(new Description(peer, true), new MediaConstraints());
	}

	public synchronized void setRemoteAnswer(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer != null)
			peer.connection.setRemoteDescription(new Description(peer, false),
				new SessionDescription(SessionDescription.Type.ANSWER, event.sdp));
	}

	public synchronized void applyIceCandidate(CallEvent event) {
		Peer peer = peer(event.peerId);
		if (peer != null && !peer.connection.addIceCandidate(new IceCandidate(event.sdpMid, event.sdpMLineIndex, event.sdp)))
			Utils.logQuietly("WebRtcSession: candidate refused: " + event.sdp);
	}

	public final void openStream(Peer peer) {
		if (peer.streamOpen || !peer.localSet || !peer.remoteSet || !peer.remoteMedia)
			return;
		peer.streamOpen = true;
		queue(CallEvent.EventType.OnOpenStream, peer.peerId);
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

	public final void enableTracks() {
		if (audioTrack != null)
			audioTrack.setEnabled(audioEnabled);
		if (videoTrack != null)
			videoTrack.setEnabled(videoEnabled && !muted);
	}

	public synchronized void setLocalTracksEnabled(boolean audio, boolean video) {
		audioEnabled = audio;
		videoEnabled = video;
		enableTracks();
		changeStream();
	}

	/**
	 * The default profile stands for 640x480 at 30 frames per second; the camera is captured at it.
	 */
	public synchronized void storeFrameFormat(CallEvent event) {
		CallEvent.VideoProfile profile = event.videoProfile;
		frameFormat = profile.defaultProfile ? defaultFrameFormat() : profile;
		if (capturer != null)
			capturer.changeCaptureFormat(frameFormat.width, frameFormat.height, frameFormat.frameRate);
		queue(CallEvent.EventType.OnMediaInfo, event.peerId).videoProfile = frameFormat;
	}

	/**
	 * 0.1 bit per pixel of each frame: 640x480 at 30 fps gives 921,600 bit/s.
	 */
	public static int bitrateFor(CallEvent.VideoProfile profile) {
		return (int) Math.min(Integer.MAX_VALUE, (long) profile.width * profile.height * profile.frameRate / 10);
	}

	/**
	 * Puts the peer's limit on the encodings of the video sent to it.
	 */
	public static void limitBitrate(Peer peer) {
		if (peer.videoSender == null || peer.maxVideoBitrate == 0)
			return;
		RtpParameters parameters = peer.videoSender.getParameters();
		for (RtpParameters.Encoding encoding : parameters.encodings)
			encoding.maxBitrateBps = peer.maxVideoBitrate;
		peer.videoSender.setParameters(parameters);
	}

	/**
	 * Limits the video sent to the peer to what the profile needs, and rates it against the stored
	 * frame format: all of it is good, at least half average, less bad.
	 */
	public synchronized void applyBitrateLimit(CallEvent event) {
		int bitrate = bitrateFor(event.videoProfile.defaultProfile ? defaultFrameFormat() : event.videoProfile);
		Peer peer = peers.get(event.peerId);
		if (peer != null) {
			peer.maxVideoBitrate = bitrate;
			limitBitrate(peer);
		}
		int needed = bitrateFor(frameFormat);
		queue(CallEvent.EventType.OnQuality, event.peerId).quality =
			(long) bitrate >= needed ? CallEvent.Quality.eRTC_Quality_Good
				: (long) bitrate * 2 >= needed ? CallEvent.Quality.eRTC_Quality_Average
				: CallEvent.Quality.eRTC_Quality_Bad;
	}

	/**
	 * A track is NotFound when the device lacks the hardware, Error without the permission.
	 */
	public static CallEvent.TrackState acquire(String permission, boolean present) {
		if (!present)
			return CallEvent.TrackState.NotFound;
		if (App.sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			return CallEvent.TrackState.Error;
		return CallEvent.TrackState.Acquired;
	}

	/**
	 * The name of the first camera facing as captureDevice asks; null when there is none.
	 */
	public final String findCamera() {
		if (captureDevice == CallEvent.CaptureDevice.None)
			return null;
		for (String name : cameras.getDeviceNames()) {
			if (captureDevice == CallEvent.CaptureDevice.FrontCamera ? cameras.isFrontFacing(name) : cameras.isBackFacing(name))
				return name;
		}
		return null;
	}

	/**
	 * Captures the chosen camera into the local video track (made on first use) at the stored
	 * frame format; without the camera or its permission the track gets no frames.
	 */
	public final void startCamera() {
		stopCamera();
		String camera = findCamera();
		webcamStatus = acquire(Manifest.permission.CAMERA, camera != null);
		if (!hasVideo())
			return;
		if (videoTrack == null) {
			videoSource = factory().createVideoSource(false);
			videoTrack = factory().createVideoTrack("video0", videoSource);
			textureHelper = SurfaceTextureHelper.create("CaptureThread", VideoManager.getInstance().getEglBase().getEglBaseContext());
		}
		VideoManager.getInstance().setActiveTrack(localStreamId, videoTrack);
		capturer = cameras.createCapturer(camera, null);
		capturer.initialize(textureHelper, App.sActivity.getApplicationContext(), videoSource.getCapturerObserver());
		capturer.startCapture(frameFormat.width, frameFormat.height, frameFormat.frameRate);
	}

	public final void stopCamera() {
		if (capturer == null)
			return;
		try {
			capturer.stopCapture();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		capturer.dispose();
		capturer = null;
	}

	public synchronized void startStream(int peerId) {
		localStreamId = peerId;
		micStatus = acquire(Manifest.permission.RECORD_AUDIO,
			App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE));
		if (hasAudio() && audioTrack == null) {
			audioSource = factory().createAudioSource(new MediaConstraints());
			audioTrack = factory().createAudioTrack("audio0", audioSource);
		}
		startCamera();
		enableTracks();
		changeStream();
	}

	/**
	 * Closes the local stream when peerId is its id, and the connection with that peer.
	 */
	public synchronized void disposeStream(int peerId) {
		Peer peer = peers.remove(peerId);
		boolean closed = peer != null;
		if (peer != null)
			peer.connection.dispose();
		VideoManager.getInstance().removeTrack(peerId);
		if (peerId == localStreamId) {
			stopCamera();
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
		for (Peer peer : peers.values())
			peer.connection.dispose();
		peers.clear();
		stopCamera();
		if (videoSource != null)
			videoSource.dispose();
		if (audioSource != null)
			audioSource.dispose();
		if (textureHelper != null)
			textureHelper.dispose();
		if (factory != null)
			factory.dispose();
		factory = null;
		audioSource = null;
		audioTrack = null;
		videoSource = null;
		videoTrack = null;
		textureHelper = null;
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
		enableTracks();
		changeStream();
	}

	public synchronized void switchCamera(CallEvent.CaptureDevice device) {
		captureDevice = device;
		if (localStreamId != -1)
			startCamera();
		queue(CallEvent.EventType.OnChangeCaptureDevice, localStreamId).captureDevice = device;
		changeStream();
	}
}
