// Stand-in for the WebRTC library's VideoTrack: a local track fed by a VideoSource, or a remote one;
// its frames go to its sinks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
	final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

	VideoTrack(String id) {
		super(id, "video");
	}

	public void addSink(VideoSink sink) {
		sinks.add(sink);
	}

	/**
	 * What the media engine does with each frame it captures or decodes for the track.
	 */
	public void deliver(VideoFrame frame) {
		for (VideoSink sink : sinks)
			sink.onFrame(frame);
	}
}
