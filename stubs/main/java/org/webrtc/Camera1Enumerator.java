// Stand-in for the WebRTC library's Camera1Enumerator: the cameras that android.hardware.Camera
// lists, named "Camera <id>". Its capturer stands in for the camera's frames: on each start and
// format change it hands the observer one frame of the asked size, turned by the camera's mounting
// orientation.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
	public Camera1Enumerator(boolean captureToTexture) {
	}

	@Override
	public String[] getDeviceNames() {
		String[] names = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < names.length; i++)
			names[i] = "Camera " + i;
		return names;
	}

	static Camera.CameraInfo info(String deviceName) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Integer.parseInt(deviceName.substring("Camera ".length())), info);
		return info;
	}

	@Override
	public boolean isFrontFacing(String deviceName) {
		return info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	@Override
	public boolean isBackFacing(String deviceName) {
		return info(deviceName).facing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	@Override
	public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
		int orientation = info(deviceName).orientation;
		return new CameraVideoCapturer() {
			CapturerObserver observer;
			boolean capturing;

			@Override
			public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
				observer = capturerObserver;
			}

			@Override
			public void startCapture(int width, int height, int framerate) {
				capturing = true;
				observer.onFrameCaptured(new VideoFrame(width, height, orientation));
			}

			@Override
			public void stopCapture() {
				capturing = false;
			}

			@Override
			public void changeCaptureFormat(int width, int height, int framerate) {
				if (capturing)
					observer.onFrameCaptured(new VideoFrame(width, height, orientation));
			}

			@Override
			public void dispose() {
				stopCapture();
			}
		};
	}
}
