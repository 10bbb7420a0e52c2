/*
 * Process-wide registry of WebRTC video tracks keyed by an int surface id, all sharing one
 * EglBase. getInstance lazily creates the singleton, and also a new EglBase if release has cleared
 * the old one.
 */
package app.graphics;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class VideoManager {
	public SparseArray<VideoTrack> tracks =
		new SparseArray<VideoTrack>();
	public int activeTrackId = -1;
	public EglBase eglBase;
	public static VideoManager instance;

	public void removeTrack(int videoSurId) {
		tracks.remove(videoSurId);
	}

	public EglBase getEglBase() {
		return eglBase;
	}

	public boolean isActiveTrack(int videoSurId) {
		return videoSurId == activeTrackId;
	}

	/**
	 * Marks the id as active and stores the track under it. Only one id is active at a time, and
	 * removeTrack does not reset activeTrackId.
	 */
	public void setActiveTrack(int videoSurId, VideoTrack track) {
		activeTrackId = videoSurId;
		putTrack(videoSurId, track);
	}

	public void putTrack(int videoSurId, VideoTrack track) {
		tracks.put(videoSurId, track);
	}

	public static VideoManager getInstance() {
		if (instance == null) {
			instance = new VideoManager();
		}
		if (instance.eglBase == null) {
			instance.eglBase = EglBase.create();
		}
		return instance;
	}

	public VideoTrack getTrack(int videoSurId) {
		return tracks.get(videoSurId);
	}

	public void release() {
		tracks.clear();
		eglBase.release();
		eglBase = null;
	}
}
