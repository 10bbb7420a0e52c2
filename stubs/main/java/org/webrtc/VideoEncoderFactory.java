// Stand-in for the WebRTC library's VideoEncoderFactory: what makes the video encoders of a
// PeerConnectionFactory (the stand-in encodes nothing).
package org.webrtc;

public interface VideoEncoderFactory {
}
