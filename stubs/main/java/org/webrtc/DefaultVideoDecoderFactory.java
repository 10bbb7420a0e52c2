// Stand-in for the WebRTC library's DefaultVideoDecoderFactory: the hardware and software video
// decoders, sharing the given EGL context.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
	final EglBase.Context eglContext;

	public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
		this.eglContext = eglContext;
	}
}
