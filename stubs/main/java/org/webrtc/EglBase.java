// Stand-in for the WebRTC library's EglBase: the EGL context that video renderers, capture and the
// video codecs share.
package org.webrtc;

public interface EglBase {
	/**
	 * The context that other EGL users are given to share with.
	 */
	interface Context {
	}

	static EglBase create() {
		Context context = new Context() {
		};
		return new EglBase() {
			@Override
			public Context getEglBaseContext() {
				return context;
			}

			@Override
			public void release() {
			}
		};
	}

	Context getEglBaseContext();

	void release();
}
