/*
 * Keeps a camera refocusing in a loop: each finished focus pass schedules a background task that
 * sleeps and then starts the next pass, and that pass's callback schedules the next task. The
 * constructor starts the loop with its first task. stopAutoFocus ends the loop by cancelling the
 * pending pass and task and clearing active, which each step checks under this object's monitor.
 * The loop repeats only when the camera's current focus mode is one of FOCUS_MODES.
 */
package app.graphics;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

public final class AutoFocusManager implements Camera.AutoFocusCallback {

	public static final Collection<String> FOCUS_MODES = new ArrayList<>(4);
	static {
		FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_AUTO);
		FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_MACRO);
		FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		FOCUS_MODES.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	}

	public final Camera camera;
	public final boolean supportsAutoFocus;
	public boolean active;
	/**
	 * Sleep before the next pass. It grows by 1000 ms after each task up to 4000 (1000, 2000,
	 * 3000, 4000, 4000, ...) and is never reset; an interrupted sleep skips the increment.
	 */
	public long autoFocusInterval = 1000L;
	public AutoFocusTask autoFocusTask;

	public AutoFocusManager(Camera camera) {
		this.camera = camera;
		String currentFocusMode = camera.getParameters().getFocusMode();
		supportsAutoFocus = FOCUS_MODES.contains(currentFocusMode);
		active = true;
		onAutoFocus(false, camera);
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		if (active) {
			autoFocusTask = new AutoFocusTask();
			try {
				Executor executor = (Executor) AsyncTask.class.getField("THREAD_POOL_EXECUTOR")
						.get(AsyncTask.class);
				autoFocusTask.executeOnExecutor(executor, (Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void startAutoFocus() {
		if (supportsAutoFocus) {
			active = true;
			try {
				camera.autoFocus(this);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void stopAutoFocus() {
		if (supportsAutoFocus) {
			try {
				camera.cancelAutoFocus();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		if (autoFocusTask != null) {
			autoFocusTask.cancel(true);
			autoFocusTask = null;
		}
		active = false;
	}

	@SuppressLint("StaticFieldLeak")
	public final class AutoFocusTask extends AsyncTask<Object, Object, Object> {

		@Override
		public Object doInBackground(Object... params) {
			try {
				Thread.sleep(autoFocusInterval);
				if (autoFocusInterval < 4000L) {
					autoFocusInterval += 1000;
				}
			} catch (InterruptedException e) {

			}

			// cancel(true) from stopAutoFocus interrupts the sleep while stop still holds this
			// monitor, so the task waits here and then sees active as false.
			synchronized (AutoFocusManager.this) {
				if (active) {
					startAutoFocus();
				}
			}
			return null;
		}
	}
}
