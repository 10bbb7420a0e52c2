// Stand-in for the WebRTC library's RendererCommon: here only the type of a renderer's event
// listener, which the app does not give.
package org.webrtc;

public class RendererCommon {
	public interface RendererEvents {
	}
}
