// Stand-in for the WebRTC library's VideoSource: hands the frames that a capturer gives its
// observer to the video tracks made from it, until it is disposed.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {
	final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
	final CapturerObserver capturerObserver = new CapturerObserver() {
		@Override
		public void onFrameCaptured(VideoFrame frame) {
			if (!disposed)
				for (VideoTrack track : tracks)
					track.deliver(frame);
		}
	};

	public CapturerObserver getCapturerObserver() {
		return capturerObserver;
	}
}
