// Stand-in for the WebRTC library's SdpObserver: what is told of a session description that was
// created (createOffer, createAnswer) or set (setLocalDescription, setRemoteDescription).
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription sdp);

	void onSetSuccess();

	void onCreateFailure(String error);

	void onSetFailure(String error);
}
