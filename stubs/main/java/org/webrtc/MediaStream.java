// Stand-in for the WebRTC library's MediaStream: here only the type that PeerConnection.Observer
// names (remote tracks are reported one by one, with no stream).
package org.webrtc;

public class MediaStream {
}
