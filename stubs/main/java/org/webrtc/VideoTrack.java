// Stand-in for the WebRTC library's VideoTrack: a video track of a media stream.
package org.webrtc;

public class VideoTrack {
}
