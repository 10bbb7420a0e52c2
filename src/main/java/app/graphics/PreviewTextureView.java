/*
 * Sizes a TextureView to a camera preview size, then asks CameraNewImpl to start its preview
 * session. setSizes or setSizesForSurface stores the supported sizes, clears the fitted size and
 * registers this view as the texture listener. When the texture becomes available or resizes,
 * configureSize chooses a preview size if none is set, fits it to the texture, requests a layout
 * so onMeasure reports the fitted size, and calls startPreviewSession. A non-null fittedSize makes
 * later configureSize calls return at once until it is cleared.
 */
package app.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.TextureView;

import com.e1c.mobile.CameraNewImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({"NewApi", "ViewConstructor"})
public class PreviewTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	public int surfaceWidth;
	public int surfaceHeight;
	public Size[] supportedSizes;
	public Size previewSize;
	public Point fittedSize;
	public CameraNewImpl callback;

	public PreviewTextureView(Context context, CameraNewImpl callback) {
		super(context);
		this.callback = callback;
	}

	// Same fit as the surface preview: the frame's sides are swapped to match the canvas
	// orientation, the smaller scale is taken so the frame fits, and the result is ordered so x is
	// never larger than y.
	public Point computeFittedSize(Size previewSize, int implSurfaceWidth, int implSurfaceHeight) {
		final float canvasWidth = implSurfaceWidth,
				canvasHeight = implSurfaceHeight;
		float frameWidth = previewSize.getWidth(),
				frameHeight = previewSize.getHeight();

		if ((frameHeight < frameWidth && canvasHeight > canvasWidth)
				 || (frameHeight > frameWidth && canvasHeight < canvasWidth)) {
			final float tmp = frameHeight;
			frameHeight = frameWidth;
			frameWidth = tmp;
		}

		boolean scaleByHeight = canvasHeight / frameHeight < canvasWidth / frameWidth;

		float scale;
		if (scaleByHeight) {
			scale = canvasHeight / frameHeight;
		} else {
			scale = canvasWidth / frameWidth;
		}

		float width = frameHeight * scale,
				height = frameWidth * scale;

		Point size = new Point();
		if (width < height) {
			size.x = (int) width;
			size.y = (int) height;
		} else {
			size.x = (int) height;
			size.y = (int) width;
		}
		return size;
	}

	// Chooses in two passes: the first finds the smallest ratio gap among options within
	// 1920x1080, and the second keeps only options with exactly that gap. Options that cover the
	// requested size, upright or rotated, count as suitable, and a side at the cap counts as
	// covering; for 1080x1920, 1920x1080 is suitable but 1280x720 is not. Returns the minimum
	// suitable option, else the maximum unsuitable one under CameraNewImpl.SizeAreaComparator,
	// else the first option within the caps, else choices[0], so choices must not be empty.
	public Size chooseOptimalSize(Size[] choices, int width, int height) {

		final int MAX_WIDTH = 1920;
		final int MAX_HEIGHT = 1080;

		final boolean isPortrait = width < height;
		final float cameraDisplayRatio = (isPortrait ? (float) width / height : (float) height / width);

		// находим минимально возможное отклонение между real ratio и desired ratio
		float minRatioDiff = Float.MAX_VALUE;
		for (Size option: choices) {
			if (option.getWidth() > MAX_WIDTH || option.getHeight() > MAX_HEIGHT) {
				continue;
			}

			final float ratio = (option.getWidth() < option.getHeight()
					? (float) option.getWidth() / option.getHeight()
					: (float) option.getHeight() / option.getWidth());

			final float diff = Math.abs(cameraDisplayRatio - ratio);
			if (diff < minRatioDiff) {
				minRatioDiff = diff;
			}
		}

		// вычисляем все подходящие по минимальному отклонению размеры
		// а также фильтруем неподходящие по размеру
		List<Size> suitable = new ArrayList<>();
		List<Size> unsuitable = new ArrayList<>();

		for (Size option: choices) {
			if (option.getWidth() > MAX_WIDTH || option.getHeight() > MAX_HEIGHT) {
				continue;
			}

			final boolean optionIsPortrait = option.getWidth() < option.getHeight();
			final float ratio = (optionIsPortrait
					? (float) option.getWidth() / option.getHeight()
					: (float) option.getHeight() / option.getWidth());

			final float diff = Math.abs(cameraDisplayRatio - ratio);

			// Exact float equality holds because diff is computed the same way as in the first
			// pass.
			if (diff == minRatioDiff) {
				final boolean isSuitable = ((isPortrait == optionIsPortrait) && (option.getWidth() >= width || option.getWidth() >= MAX_WIDTH) && (option.getHeight() >= height || option.getHeight() >= MAX_HEIGHT))
						|| (((option.getWidth() >= height || option.getWidth() >= MAX_HEIGHT) && (option.getHeight() >= width || option.getHeight() >= MAX_WIDTH)));
				if (isSuitable) {
					suitable.add(option);
				} else {
					unsuitable.add(option);
				}
			}
		}

		// если есть подходящие размеры, выбираем минимальный из них
		if (suitable.size() > 0) {
			return Collections.min(suitable, new CameraNewImpl.SizeAreaComparator());
		}

		// иначе выбираем максимальный
		if (unsuitable.size() > 0) {
			return Collections.max(unsuitable, new CameraNewImpl.SizeAreaComparator());
		}

		// иначе выбираем первый размер, не превышающий ограничения
		for (Size option: choices) {
			if (option.getWidth() > MAX_WIDTH || option.getHeight() > MAX_HEIGHT) {
				continue;
			}
			return option;
		}

		return choices[0];
	}

	// Reuses the dimensions stored by the last configureSize, which are 0 before any call.
	public void configureIfAvailable() {
		if (isAvailable()) {
			configureSize(surfaceWidth, surfaceHeight);
		}
	}

	public void configureSize(int implSurfaceWidth, int implSurfaceHeight) {
		if (fittedSize != null) {
			return;
		}

		surfaceWidth = implSurfaceWidth;
		surfaceHeight = implSurfaceHeight;

		if (previewSize == null) {
			previewSize = chooseOptimalSize(supportedSizes, implSurfaceWidth, implSurfaceHeight);
		}
		fittedSize = computeFittedSize(previewSize, implSurfaceWidth, implSurfaceHeight);
		requestLayout();
		callback.startPreviewSession();
	}

	public void setSizesForSurface(Size[] sizes, Size surfaceSize) {
		supportedSizes = sizes;
		// The preview size is chosen ahead of time from the given surface size, so configureSize
		// keeps it instead of choosing from the texture's size.
		previewSize = chooseOptimalSize(sizes, surfaceSize.getWidth(), surfaceSize.getHeight());
		fittedSize = null;
		setSurfaceTextureListener(this);
	}

	public Size getPreviewSize() {
		return previewSize;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width, height;
		if (fittedSize == null) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			width = fittedSize.x;
			height = fittedSize.y;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		configureSize(width, height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		previewSize = null;
		fittedSize = null;
		// Returning true lets the TextureView release the SurfaceTexture; clearing both sizes
		// makes the next available texture configure afresh.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		configureSize(width, height);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	public void setSizes(Size[] sizes) {
		supportedSizes = sizes;
		// Unlike setSizesForSurface, this leaves the preview size to be chosen from the texture's
		// own size in configureSize.
		previewSize = null;
		fittedSize = null;
		setSurfaceTextureListener(this);
	}
}
