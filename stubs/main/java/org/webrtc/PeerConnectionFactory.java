// Stand-in for the WebRTC library's PeerConnectionFactory: after initialize(), its Builder makes the
// factory of peer connections, audio and video sources and their tracks.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
	static boolean initialized;
	final VideoEncoderFactory videoEncoderFactory;
	final VideoDecoderFactory videoDecoderFactory;
	boolean disposed;

	public static class InitializationOptions {
		final Context applicationContext;

		InitializationOptions(Context applicationContext) {
			this.applicationContext = applicationContext;
		}

		public static Builder builder(Context applicationContext) {
			return new Builder(applicationContext);
		}

		public static class Builder {
			final Context applicationContext;

			Builder(Context applicationContext) {
				this.applicationContext = applicationContext;
			}

			public InitializationOptions createInitializationOptions() {
				return new InitializationOptions(applicationContext);
			}
		}
	}

	public static class Builder {
		VideoEncoderFactory videoEncoderFactory;
		VideoDecoderFactory videoDecoderFactory;

		public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
			this.videoEncoderFactory = videoEncoderFactory;
			return this;
		}

		public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
			this.videoDecoderFactory = videoDecoderFactory;
			return this;
		}

		public PeerConnectionFactory createPeerConnectionFactory() {
			if (!initialized)
				throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
			return new PeerConnectionFactory(videoEncoderFactory, videoDecoderFactory);
		}
	}

	PeerConnectionFactory(VideoEncoderFactory videoEncoderFactory, VideoDecoderFactory videoDecoderFactory) {
		this.videoEncoderFactory = videoEncoderFactory;
		this.videoDecoderFactory = videoDecoderFactory;
	}

	public static void initialize(InitializationOptions options) {
		if (options.applicationContext == null)
			throw new IllegalArgumentException("no application context");
		initialized = true;
	}

	public static Builder builder() {
		return new Builder();
	}

	final void checkLive() {
		if (disposed)
			throw new IllegalStateException("PeerConnectionFactory has been disposed.");
	}

	/**
	 * The configuration is ignored in this stub, unlike the library, which builds the connection
	 * from it.
	 */
	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
		checkLive();
		return new PeerConnection(observer);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) {
		checkLive();
		return new AudioSource();
	}

	/**
	 * The source is ignored here, unlike the library, whose audio track takes its audio from that
	 * source.
	 */
	public AudioTrack createAudioTrack(String id, AudioSource source) {
		checkLive();
		return new AudioTrack(id);
	}

	/**
	 * isScreencast is ignored in this stub, unlike the library, which uses it to tune the source.
	 */
	public VideoSource createVideoSource(boolean isScreencast) {
		checkLive();
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		checkLive();
		VideoTrack track = new VideoTrack(id);
		source.tracks.add(track);
		return track;
	}

	public void dispose() {
		disposed = true;
	}
}
