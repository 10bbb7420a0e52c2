// Stand-in for the WebRTC library's DataChannel: here only the type that PeerConnection.Observer
// names (a call opens no data channel).
package org.webrtc;

public class DataChannel {
}
