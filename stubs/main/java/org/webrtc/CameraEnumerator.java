// Stand-in for the WebRTC library's CameraEnumerator: the device's cameras by name, and a capturer
// for each.
package org.webrtc;

public interface CameraEnumerator {
	String[] getDeviceNames();

	boolean isFrontFacing(String deviceName);

	boolean isBackFacing(String deviceName);

	CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
