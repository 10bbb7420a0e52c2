// Stand-in for the WebRTC library's DefaultVideoEncoderFactory: the hardware and software video
// encoders, sharing the given EGL context.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
	final EglBase.Context eglContext;

	public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
		this.eglContext = eglContext;
	}
}
