/*
 * Shows a camera preview in a SurfaceView and sizes the view to fit the chosen preview frame.
 * onMeasure records the space it is offered. When the surface changes, surfaceChanged picks a
 * supported preview size nearest in aspect ratio, computes a fitted size, starts the preview and
 * requests a layout, after which onMeasure reports the fitted size. The fitted size also works as
 * a once-only flag: later surface changes are ignored until surfaceDestroyed clears it.
 */
package app.graphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.Utils;

import java.io.IOException;
import java.util.List;

/**
 * A basic Camera preview class
 */
@SuppressLint("ViewConstructor")
public class PreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;
	public Point surfaceSize;
	public Camera.Size previewSize;
	public Point fittedSize;
	/**
	 * Short side over long side of the size passed to the constructor, so 640x480 gives 0.75. It
	 * stays 0 when none was passed, which turns off the enlargement in surfaceChanged.
	 */
	public float aspectRatio;

	public PreviewSurfaceView(CaptureActivity context, Camera camera, Camera.Size previewSize) {
		super(context);
		this.surfaceSize = new Point();
		this.camera = camera;

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if (previewSize != null) {
			Camera.Parameters cameraParams = camera.getParameters();
			this.previewSize = chooseOptimalPreviewSize(cameraParams.getSupportedPreviewSizes(),
					previewSize.width, previewSize.height);
			if (previewSize.width > previewSize.height) {
				this.aspectRatio = (float) previewSize.height / previewSize.width;
			} else {
				this.aspectRatio = (float) previewSize.width / previewSize.height;
			}
		}
	}

	public static Point computeFittedSize(Camera.Size previewSize, float surfaceWidth, float surfaceHeight) {
		float frameWidth = previewSize.width,
				frameHeight = previewSize.height;

		// Swaps the frame's sides when its orientation differs from the surface's, so the two
		// scales compare like with like.
		if ((frameHeight < frameWidth && surfaceHeight > surfaceWidth)
				|| (frameHeight > frameWidth && surfaceHeight < surfaceWidth)) {
			final float tmp = frameHeight;
			frameHeight = frameWidth;
			frameWidth = tmp;
		}

		// Takes the smaller of the two scales so the frame fits inside the surface.
		boolean scaleByHeight = surfaceHeight / frameHeight < surfaceWidth / frameWidth;

		float scale;
		if (scaleByHeight) {
			scale = surfaceHeight / frameHeight;
		} else {
			scale = surfaceWidth / frameWidth;
		}

		float width = frameHeight * scale,
				height = frameWidth * scale;

		// The result always has x no larger than y. For example, a 1280x720 frame on a 1080x1920
		// surface is swapped to 720x1280, scaled by 1.5, and returned as 1080x1920.
		if (width < height) {
			return new Point((int) width, (int) height);
		} else {
			return new Point((int) height, (int) width);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		surfaceSize.x = MeasureSpec.getSize(widthMeasureSpec);
		surfaceSize.y = MeasureSpec.getSize(heightMeasureSpec);
		// surfaceSize is updated from the spec on every measure, so surfaceChanged sees the space
		// offered even while the view reports fittedSize.
		Point measuredSize = this.fittedSize != null ? this.fittedSize : this.surfaceSize;
		setMeasuredDimension(measuredSize.x, measuredSize.y);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, now tell the camera where to draw the preview.
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.fittedSize = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || this.fittedSize != null) {
			return;
		}

		// set preview size and make any resize, rotate or
		// reformatting changes here
		float surfaceWidth = surfaceSize.x;
		float surfaceHeight = surfaceSize.y;

		// start preview with new settings
		Camera.Parameters parameters = camera.getParameters();

		if (previewSize == null) {
			previewSize = chooseOptimalPreviewSize(parameters.getSupportedPreviewSizes(), surfaceWidth, surfaceHeight);
		}

		fittedSize = computeFittedSize(previewSize, surfaceWidth, surfaceHeight);
		if (this.aspectRatio > 0) {
			float surfaceAr = (float) fittedSize.x / fittedSize.y;
			float diff = Math.abs(this.aspectRatio - surfaceAr);
			// Enlarges both sides by 1 plus the ratio gap: ratio 0.75 against a fitted 1080x1920
			// (0.5625) scales by 1.1875, giving 1282x2280.
			if (diff > 0.01f) {
				// increase container size
				diff += 1;
				fittedSize.set((int) (fittedSize.x * diff), (int) (fittedSize.y * diff));
			}
		}

		parameters.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(parameters);

		try {
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			((CaptureActivity) getContext()).finishWithError(Utils.stackTraceToString(e));
		}

		requestLayout();
	}

	public final Camera.Size chooseOptimalPreviewSize(List<Camera.Size> choices, float width, float height) {

		// The target ratio is short side over long side, so the orientation of the requested size
		// does not matter.
		final float cameraDisplayRatio = (width > height ? height / width : width / height);

		float minRatioDiff = Float.MAX_VALUE;
		Camera.Size result = null;

		// вычисляем размер экрана - ограничение на размер превью
		Point displaySize = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Display display = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay();
			display.getRealSize(displaySize);
		} else {
			Display display = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay();
			display.getSize(displaySize);
		}

		// Options wider than the display's long side or taller than its short side are skipped.
		// The first option with the smallest ratio gap wins, and null is returned when no option
		// passes.
		int MAX_WIDTH = displaySize.x > displaySize.y ? displaySize.x : displaySize.y;
		int MAX_HEIGHT = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;

		// selecting optimal camera preview size
		for (Camera.Size option: choices) {

			if (option.width > MAX_WIDTH || option.height > MAX_HEIGHT) {
				continue;
			}

			final float ratio = (option.height > option.width ? (float) option.width / option.height : (float) option.height / option.width);
			final float diff = Math.abs(cameraDisplayRatio - ratio);
			if (diff < minRatioDiff) {
				result = option;
				minRatioDiff = diff;
			}
		}
		return result;
	}
}
