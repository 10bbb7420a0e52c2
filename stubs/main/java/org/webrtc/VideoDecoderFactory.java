// Stand-in for the WebRTC library's VideoDecoderFactory: what makes the video decoders of a
// PeerConnectionFactory (the stand-in decodes nothing).
package org.webrtc;

public interface VideoDecoderFactory {
}
