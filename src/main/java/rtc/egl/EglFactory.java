package rtc.egl;

import org.webrtc.EglBase;

/**
 * Makes the EGL context shared by the video views.
 */
public class EglFactory {
	public static EglBase create() {
		return EglBase.create();
	}
}
