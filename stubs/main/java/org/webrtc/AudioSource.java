// Stand-in for the WebRTC library's AudioSource: the microphone's sound for a local audio track.
package org.webrtc;

public class AudioSource extends MediaSource {
}
