// Stand-in for the WebRTC library's VideoTrack: a video track of a media stream, whose frames go to
// its sinks.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {
	public final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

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
