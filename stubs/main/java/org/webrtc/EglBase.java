// Stand-in for the WebRTC library's EglBase: the EGL context that video renderers share.
package org.webrtc;

public class EglBase {
	public boolean released;

	public static EglBase create() {
		return new EglBase();
	}

	public void release() {
		released = true;
	}
}
