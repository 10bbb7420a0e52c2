/*
 * Drives a device camera through the legacy android.hardware.Camera API for a capture activity.
 * init stores the requested camera, mode, quality, size, flash, monochrome and watermark settings.
 * resume opens the camera and adds a preview view, and takePicture runs an autofocus pass whose
 * callback takes the shot. onPictureTaken decodes the JPEG bytes and hands them to the activity,
 * which later calls processPhoto to write either the raw bytes or a mirrored, rotated, grayscaled
 * or stamped copy to a cache file. The running flag is shared state that setRunning mirrors into
 * the activity's controls on the UI thread, and several operations check it or the camera field
 * before touching the device.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.graphics.AutoFocusManager;
import app.graphics.PreviewSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraOldImpl implements CaptureActivity.CaptureController, Camera.AutoFocusCallback, Camera.PictureCallback
{
	public Camera camera;
	public CaptureActivity activity;
	public FrameLayout container;
	public PreviewSurfaceView preview;
	/**
	 * Only mode 0 makes openCamera configure picture size, JPEG quality and flash; other values
	 * leave those parameters at their defaults.
	 */
	public int pictureMode;
	/**
	 * Serves as the JPEG quality for both the camera parameter and bitmap compression; in
	 * prepareRecorder, zero selects the high camcorder profile and anything else the low one.
	 */
	public int jpegQuality;
	/**
	 * When both width and height are nonzero, findBestPictureSize picks the closest supported
	 * size; otherwise openCamera uses the largest size by area.
	 */
	public int requestedWidth;
	public int requestedHeight;
	public boolean monochrome;
	public String flashMode;
	/**
	 * Index passed to Camera.open. A value of 1 is mirrored and checked against the front-camera
	 * feature, and 0 against the plain camera feature.
	 */
	public int cameraId;
	/**
	 * True between a successful openCamera and release; it is changed only through setRunning, so
	 * the activity's controls stay in step.
	 */
	public boolean running;
	/**
	 * Created for each opened camera, then stopped and cleared before takePicture's own autofocus
	 * call and before recording.
	 */
	public AutoFocusManager focusHelper;
	public boolean watermark;

	@Keep
	public CameraOldImpl()
	{
	}
	
	/**
	 * Orders sizes by pixel count. The products are taken as long so large dimensions cannot
	 * overflow int before the subtraction, and signum keeps the result in -1..1.
	 */
	public static class CompareSizesByArea implements Comparator<Camera.Size>
    {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs)
        {
        	return Long.signum((long) lhs.width * lhs.height - (long) rhs.width * rhs.height);
        }
    }		
	
	/**
	 * True only if the front-camera feature is present and the device reports more than one
	 * camera.
	 */
	@Keep
	public static boolean hasSeveralCameras()
	{
		return isSpecificDeviceCameraSupported(1) && Camera.getNumberOfCameras() > 1;
	}	

	// Returns -1 when the device has no camera at all
	public static int toCameraId(int index)
	{
		int cameraId;
		// Indexes 0 and 1 map straight through. Any other index picks camera 0 if that feature
		// exists, else the front one; for example, index 2 on a front-only device yields 1.
		switch (index)
		{
		case 0:
			cameraId = 0;
			break;
		case 1:
			cameraId = 1;
			break;
		default:
			PackageManager pm = App.sActivity.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				cameraId = 0;
			else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				cameraId = 1;
			else
				cameraId = -1;
		}
		return cameraId;
	}
		
	/**
	 * Resolves the index with toCameraId first, so an unknown index reports whether its fallback
	 * camera exists, and a device without cameras reports false.
	 */
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int cameraId)
	{
		boolean result;
		switch (toCameraId(cameraId))
		{
		case 0:
			result = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			break;
		case 1:
			result = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
			break;
		default:
			result = false;
		}
		return result;
	}

    /**
     * Builds the transform for a captured picture: a rotation from the activity plus a horizontal
     * mirror for camera 1, or for a device that only has the front feature.
     */
    public final Matrix getPictureMatrix()
    {
    	Matrix matrix = new Matrix();
    	if (cameraId == 1 || 
    		(!isSpecificDeviceCameraSupported(0) && isSpecificDeviceCameraSupported(1)))
    	{
    		Matrix mirror = new Matrix();
    		// Scales x by -1 and keeps y, a mirror with no translation; transformBitmap later
    		// shifts the mapped bounds back to the origin.
    		mirror.setValues(new float[] { -1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0, 0, 1.0f });
    		matrix.postConcat(mirror);
    	}
		// The turn is applied first, so the mirror flips the upright picture left to right.
		matrix.preRotate(getRotation());
		return matrix;
    }

	/**
	 * Takes the picture whether or not focusing succeeded; only the JPEG callback is requested, so
	 * the result arrives in onPictureTaken.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		try
		{
			this.camera.takePicture(null, null, this);
		}
		catch (RuntimeException ex)
		{
			// A failing takePicture ends the activity with the stack trace as its error text.
			ex.printStackTrace();
			activity.finishWithError(Utils.stackTraceToString(ex));
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		Utils.logQuietly(this + ".onPictureTaken()");
		// Focus and preview are stopped first, even when the activity is already gone.
		camera.cancelAutoFocus();
		camera.stopPreview();
		if (activity == null)
		{
			return;
		}
		
		Bitmap bitmap = null;
		// On out of memory, native code is told to free memory, a collection is requested and
		// decoding is retried once; a second failure cancels the capture.
		try
		{
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (OutOfMemoryError ex)
		{
			App.NativeOnLowMemory();
			System.gc();

			try
			{
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
			catch (OutOfMemoryError ex2)
			{
				activity.finishWithCancel();
				return;
			}
		}
		
		Matrix matrix = getPictureMatrix();
		// When no rotation, mirror, gray or stamp is needed, the original JPEG bytes are passed on
		// and processPhoto writes them unchanged. Otherwise the matrix is passed and the bytes are
		// dropped, which makes processPhoto re-encode the transformed bitmap.
		if (matrix.isIdentity() && !monochrome && !watermark)
		{
			activity.onPictureTaken(bitmap, null, data);
		}
		else
		{
			System.gc();
			activity.onPictureTaken(bitmap, matrix, null);
		}
	}

	public final float getRotation()
	{
		// Tells the activity only whether cameraId is 0.
		return activity.computeCameraRotation((cameraId == 0));
	}

	/**
	 * These static accessors let the Runnable in setRunning read the instance's state at run time.
	 */
	public static boolean isRunningOf(CameraOldImpl camera)
	{
		return camera.running;
	}
	
    public static CaptureActivity getActivity(CameraOldImpl camera)
    {
    	return camera.activity;
    }

	/**
	 * Tears down in order: flag off, focus helper stopped, preview stopped and camera released,
	 * then the preview view removed. Each step is skipped if already done, so repeated calls do
	 * nothing extra.
	 */
	@Override
	public void release()
	{
		setRunning(false);
		if (focusHelper != null)
		{
			focusHelper.stopAutoFocus();
			focusHelper = null;
		}
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (container != null && preview != null)
		{
			container.removeView(preview);
			preview = null;
		}
	}

	public final void setRunning(boolean value)
	{
		// Only a real change posts a UI update, so repeated calls with the same value queue no
		// work.
		if (running != value)
		{
			running = value;
			activity.runOnUiThread( 
				new Runnable() 
				{
					@Override
					public void run() 
					{ 
						// Reads running when the Runnable executes, not when it was posted, so the
						// controls show the latest value even if it changed again meanwhile.
						getActivity(CameraOldImpl.this).updateControls(isRunningOf(CameraOldImpl.this));
					}
				});		
		}
	}
	
	/**
	 * Opens the camera briefly to list its picture sizes as a flat array: element 0 is the count,
	 * followed by width and height pairs. For example, 640x480 and 320x240 give {2, 640, 480, 320,
	 * 240}. Returns null when no camera opens or no sizes are reported.
	 */
	@Keep
	public static int[] getSupportedCameraResolutions(int index)
	{
		int[] result = null;
		int cameraId = toCameraId(index);
		Camera camera = null;
		try
		{
			camera = Camera.open(cameraId);
		}
		catch (Exception ex)
		{
			// If camera 1 cannot be opened but the front feature is declared, camera 0 is tried
			// instead; a failure there leaves camera null.
			try
			{
				if (cameraId == 1 &&
					App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					camera = Camera.open(0);
			}
			catch (Exception e)
			{ }
		}
		try
		{
			if (camera != null)
			{				
				Camera.Parameters params = camera.getParameters();
				List<Camera.Size> sizes = params.getSupportedPictureSizes();
				if (sizes != null)
				{
					result = new int[sizes.size() * 2 + 1];
					result[0] = sizes.size();
					for (int i = 0; i < sizes.size(); i++)
					{
						result[i * 2 + 1] = sizes.get(i).width;
						result[i * 2 + 2] = sizes.get(i).height;
					}
				}
				camera.release();
			}
		}
		catch (Exception ex) { }
		return result;
	}

	/**
	 * An exact match returns at once. Otherwise, among sizes whose ratio is within 0.1 of the
	 * request, the nearest width wins. For a 1280x720 request (ratio 1.78) with 1920x1080 and
	 * 1280x960, 1280x960 fails at ratio 1.33, so 1920x1080 is returned.
	 */
	public final Camera.Size findBestPictureSize(List<Camera.Size> sizes)
	{
		Camera.Size result = null;
		double referenceRatio = (double) requestedWidth / requestedHeight;
		if (sizes == null)
			return result;
		double delta = Double.MAX_VALUE;
		double referenceDelta = Double.MAX_VALUE;
		for (Camera.Size size : sizes)
		{
			if (size.width == requestedWidth && size.height == requestedHeight)
			{
				return size;
			}
			else if ((Math.abs((double) size.width / size.height - referenceRatio) <= 0.1D) &&
					 Math.abs(size.width - requestedWidth) < referenceDelta)
			{
				referenceDelta = Math.abs(size.width - requestedWidth);
				result = size;
			}
		}
		// The fallback ignores ratio; ties keep the earlier size because the comparison is strict.
		if (result == null)
		{
			for (Camera.Size size : sizes)
			{
				if (Math.abs(size.width - requestedWidth) < delta)
				{
					delta = Math.abs(size.width - requestedWidth);
					result = size;
				}
			}
		}      
		return result;
	}	

	public final void addPreview(Camera.Size size)
	{
		preview = new PreviewSurfaceView(activity, camera, size);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		// Index 0 places the preview beneath any other children of the container.
		container.addView(preview, 0, params);
	}
			
	public final String flashModeName(int index)
	{
		String mode;
		// Maps 1 to "on", 0 to "off" and everything else to "auto", the Camera.Parameters flash
		// mode strings.
		switch (index)
		{
		case 1:
			mode = "on";
			break;
		case 0:
			mode = "off";
			break;
		default:
			mode = "auto";
		}
		return mode;
	}
	
	public final void openCamera(int newCameraId)
	{
		// Cleared first, so a failed open leaves camera null and a later resume tries again.
		camera = null;
		Camera.Size size = null;
		try
		{
			if (Camera.getNumberOfCameras() > 0)
			{
				try
				{
					camera = Camera.open(newCameraId);
				}
				catch (Exception ex)
				{
					if (newCameraId == 1 &&
						App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					{
						camera = Camera.open(0);
						// cameraId must follow the camera actually opened, since mirroring,
						// rotation and the recording profile are chosen from it.
						newCameraId = 0;
					}
				}
				if (camera != null)
				{
					cameraId = newCameraId;
					// The preview is always turned by 90 degrees, independent of getRotation,
					// which is used for the saved picture.
					camera.setDisplayOrientation(90);
					Camera.Parameters params = camera.getParameters();
					List<String> focusModes = params.getSupportedFocusModes();
					if (pictureMode == 0)
					{
						List<Camera.Size> sizes = params.getSupportedPictureSizes();
						List<String> flashModes = params.getSupportedFlashModes();						
						params.setJpegQuality(jpegQuality);
						// The stored flash mode is applied only if the device lists it.
						if (flashModes != null && flashModes.contains(flashMode))
							params.setFlashMode(flashMode);
						if (requestedWidth != 0 && requestedHeight != 0)
							size = findBestPictureSize(sizes);
						else 
							size = Collections.max(sizes, new CompareSizesByArea());
						params.setPictureSize(size.width, size.height);
					}
		            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
		            {
		                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		            }
					// All parameter changes take effect here in one setParameters call.
					camera.setParameters(params);
					focusHelper = new AutoFocusManager(camera);
					addPreview(size);
					setRunning(true);
				}
				else
					activity.finishWithError("Camera opening error.");			
			}
			else
				activity.finishWithError("Camera opening error.");			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			activity.finishWithError(Utils.stackTraceToString(ex));
		}
	}

	@Override
	public void setFlashMode(int mode)
	{
		// When running, the new mode is remembered even if unsupported, but it reaches the camera
		// only when the device lists it.
		if (running)
		{
			Camera.Parameters params = camera.getParameters();  
	        List<String> flashModes = params.getSupportedFlashModes();  
	        flashMode = flashModeName(mode);			    
	        if (flashModes != null && flashModes.contains(flashMode))
	        {
	        	params.setFlashMode(flashMode);
	        	camera.setParameters(params);
	        }
		}
	}
    
	@Override
	public void init(CaptureActivity form, FrameLayout capturerContainer, 
					 int requestedCamera, int requestedMode, int requestedQuality, 
					 int width, int height, boolean needMonochrome, int requestedFlashMode, boolean needWatermark)
	{
		// Stores settings only; resume opens the camera later because camera is still null.
		activity = form;
		container = capturerContainer;
		pictureMode = requestedMode;
		jpegQuality = requestedQuality;
		requestedWidth = width;
		requestedHeight = height;
		monochrome = needMonochrome;
		flashMode = flashModeName(requestedFlashMode);
		watermark = needWatermark;
		cameraId = toCameraId(requestedCamera);
	}

	@Override
	public void switchCamera()
	{
		if (running)
		{
			release();
			// openCamera may still land on camera 0 if camera 1 fails to open.
			openCamera(cameraId == 0 ? 1 : 0);
		}
	}

	@Override
	public void pause()
	{
		release();
	}

	@Override
	public void resume()
	{
		// Opens only when no camera is held, so repeated resumes do not reopen it.
		if (camera == null)
			openCamera(cameraId);
	}
	
	/**
	 * Draws source into a new bitmap through matrix, sized to the mapped bounds. On out of memory,
	 * the matrix is shrunk in place by 0.75 and allocation is retried, returning null after the
	 * third failure. For example, a 4000x3000 source rotated 90 degrees tries 3000x4000, then
	 * 2250x3000, then 1688x2250.
	 */
	public final Bitmap transformBitmap(final Bitmap source, Matrix matrix, final boolean toGray, final boolean stamp)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		RectF src = new RectF(0, 0, width, height);
		RectF box = null;
		Bitmap dest = null;
		int attempt = 0;
		do
		{
			if (!matrix.isIdentity())
			{
				box = new RectF();
				matrix.mapRect(box, src);
				width = Math.round(box.width());
				height = Math.round(box.height());
			}
			try 
			{
				// Gray output uses RGB_565, half the bytes per pixel of ARGB_8888.
				dest = Bitmap.createBitmap(width, height, !toGray ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			} 
			catch (OutOfMemoryError e)
			{
				attempt++;
				if (attempt > 2)
					return null;
				App.NativeOnLowMemory();
				System.gc();
				matrix.postScale(0.75f, 0.75f);
			}
		} while (dest == null);

		dest.setDensity(source.getDensity());
		Canvas c = new Canvas(dest);
		Paint paint = null;
		if (toGray)
		{
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(cm));
		}
		// Shifting by the mapped top-left brings a rotated or mirrored image, whose bounds may
		// start at negative coordinates, back inside dest.
		if (box != null)
		{
			c.translate(-box.left, -box.top);
			c.concat(matrix);
		}
		c.drawBitmap(source, 0, 0, paint);
		if (stamp)
		{
			String text = activity.getPhotoStampText();
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(Color.YELLOW);
			textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
			// Text scales with the shorter side, taking 288 pixels as density 1. A 1080-pixel
			// short side gives density 3.75, text size 45 and padding 30.
			int size = width < height ? width : height;
			float density = (float) size / 288.0f;
			textPaint.setTextSize((int) (12.0f * density + 0.5f));
			int padding = (int)(8.0f * density + 0.5f);
	        StaticLayout layout = new StaticLayout(text, textPaint, c.getWidth() - padding * 2,
	                Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
			// Resets the transform so the stamp is placed in dest pixels: a right-aligned block
			// one padding in from the left, right and bottom edges.
			c.setMatrix(null);
	        float offsetX = width - (c.getWidth() - padding * 2) - padding;
	        float offsetY = height - layout.getHeight() - padding;
	        c.translate(offsetX, offsetY);
	        layout.draw(c);
		}
		// Detaches the canvas from dest before returning it.
		c.setBitmap(null);
		return dest;
	}	
	
	@Override
	public boolean isCaptureReady()
	{
		return running;
	}	
	
	@Override
	public void takePicture()
	{
		// Stops the focus helper, then starts one autofocus pass; onAutoFocus takes the picture.
		if (focusHelper != null)
		{
			focusHelper.stopAutoFocus();
			focusHelper = null;
		}
		camera.autoFocus(this);
	}
	
	@Override
	public boolean hasFlash()
	{
		boolean result = false;
		if (camera != null)
		{
			Camera.Parameters params = camera.getParameters();  
		    List<String> flashModes = params.getSupportedFlashModes();
		    // Requires more than one supported mode, since a single-entry list leaves nothing to
		    // switch.
		    if (flashModes != null && flashModes.size() > 1)
		    	result = true;
		}
		return result;
	}

	@Override
	public void prepareRecorder(MediaRecorder recorder)
	{
		if (focusHelper != null)
		{
			focusHelper.stopAutoFocus();
			focusHelper = null;
		}
		// The preview is stopped and the camera unlocked before the recorder is given the camera.
		// Output path, prepare and start are not set here.
		camera.stopPreview();
		camera.unlock();

		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		CamcorderProfile profile;
		// Quality 0 selects the high profile, using camera 1's profile when cameraId is not 0.
		// Anything else selects the low profile; if none exists for the default camera, camera 0's
		// is taken and set to MPEG-4 at 15 frames per second.
		if (jpegQuality == 0)
			profile = cameraId == 0 ? 
				CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH) : CamcorderProfile.get(1, CamcorderProfile.QUALITY_HIGH);
		else
		{
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			if (profile == null)
			{
				profile =  CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
				profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
				profile.videoFrameRate = 15;
			}
		}
		recorder.setProfile(profile);
		recorder.setOrientationHint(activity.computeCameraRotation(cameraId == 0));
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
	}

	@Override
	public void startRecorder(MediaRecorder recorder)
	{
		// Only notifies the activity; the recorder is not touched.
		activity.onRecordingStarted();
	}	

	/**
	 * Writes the photo to a timestamped .jpg in the photo directory and returns its absolute path,
	 * or null on failure. Raw bytes are written as they are; otherwise the bitmap is transformed
	 * and compressed at jpegQuality.
	 */
	@Override
    public String processPhoto(Bitmap bitmap, Matrix matrix, byte[] data)
	{
    	String pathname = null;
		File file = Utils.createTimestampedCacheFile(CaptureActivity.mPhotoDir, ".jpg");
		if (file != null)
    	{
			FileOutputStream fos = null;
			try 
			{
				fos = new FileOutputStream(file);
				if (data != null)
				{
					fos.write(data);
					fos.flush();
	    	    	pathname = file.getAbsolutePath(); 
				}
				else
				{
		    		Bitmap dest = transformBitmap(bitmap, matrix, monochrome, watermark);
		    		// A transform that ran out of memory cancels the capture and leaves pathname
		    		// null.
		    		if (dest == null)
		    		{
		    			activity.finishWithCancel();
		    		}
		    		else
		    		{ 	 
		    			boolean result = dest.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
		    			if (!result)
		    				activity.finishWithWarning("Bitmap to JPEG compressing error.");
		    			else
		    			{
		    				fos.flush();
		    				pathname = file.getAbsolutePath(); 
		    			}
		    		}	    		
				}
			} 
			catch (IOException ex) 
			{
				ex.printStackTrace();
				activity.finishWithWarning(Utils.stackTraceToString(ex));
			}
			finally
			{
				// The stream is closed in every case; close errors are ignored because the result
				// is already decided.
				try
				{
					if (fos != null)
						fos.close();
				}
				catch(IOException ex) { }
			}
    	}
		return pathname;
	}
}
