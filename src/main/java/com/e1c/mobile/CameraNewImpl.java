/*
 * Runs the device camera through the camera2 API for a capture screen, either taking JPEG photos
 * or feeding a MediaRecorder. init() stores the settings, and resume() starts a handler thread and
 * opens the camera. The open callback asks the preview view to configure itself on the UI thread,
 * while startPreviewSession() builds the repeating preview request. takePicture() drives
 * captureCallback through focus and exposure states to a still capture, whose JPEG arrives in
 * onImageAvailable() and goes back to the activity, and processPhoto() writes a result to a cache
 * file. A one-permit semaphore makes release() wait while an open is still pending, and pause()
 * releases the camera before stopping the thread.
 */
package com.e1c.mobile;

import static android.content.Context.CAMERA_SERVICE;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import app.graphics.PreviewTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The same object is registered as the ImageReader listener in openCamera(), so photo frames come
 * back to onImageAvailable() on the background handler.
 */
@SuppressLint("NewApi")
public class CameraNewImpl implements CaptureActivity.CaptureController, ImageReader.OnImageAvailableListener
{
    @Keep
    public CameraNewImpl() { }
    
    private CaptureActivity	activity;
    private FrameLayout		previewContainer;
    /**
     * Created anew by addPreviewView() on each openCamera(), then removed from the container and
     * cleared by release().
     */
    private PreviewTextureView preview;
    
    /**
     * Holds one permit: openCamera() takes it for up to 2.5 seconds and the device state callbacks
     * give it back, and release() takes it before closing, so closing waits for a pending open to
     * report.
     */
    private Semaphore		cameraLock = new Semaphore(1);
    /**
     * Set in onOpened and cleared on disconnect, on error and by release(); startPreviewSession()
     * and captureStillPicture() return early while it is null.
     */
    private CameraDevice	cameraDevice;
    /**
     * Starts as the lens match found by init(), possibly null. It is overwritten with the opened
     * device's id, which is what switchCamera() looks up and resume() reopens.
     */
    private String			cameraId;
    /**
     * These four flags are refreshed from the camera characteristics on every openCamera() and
     * steer flash requests, focus handling and image rotation.
     */
    private boolean			flashSupported;
    private boolean         focusSupported;
    private boolean         backFacing;
    private boolean         continuousAfSupported;
    private boolean         effectEnabled;
    private boolean         watermarkEnabled;
    /**
     * Exists only in photo mode (captureMode 0); its surface joins the preview session so still
     * captures can target it without a new session.
     */
    private ImageReader		imageReader;
    
    /**
     * Shared by the preview repeating request, the AF and precapture triggers and the recording
     * request; values set on it, such as a trigger, stay in every later build until overwritten.
     */
    private CaptureRequest.Builder requestBuilder;
    private CameraCaptureSession   captureSession;
    /**
     * The AF state of the previous preview result, so the manual focus loop reacts only when the
     * state changes; null is recorded too.
     */
    private Integer         lastAfState;
    
    /**
     * Zero selects the photo path in openCamera(); any other value selects the video path.
     */
    private int             captureMode;
    private int             flashMode;
    private int				targetWidth;
    private int				targetHeight;
    /**
     * Kept as a byte because the CaptureRequest.JPEG_QUALITY key takes a Byte; it also feeds
     * Bitmap.compress() and, when nonzero, makes prepareRecorder() choose the low-quality profile.
     */
    private byte			jpegQuality;
    
    /**
     * PREVIEW runs the manual focus loop, and FOCUS waits for AF to settle. PRECAPTURE and
     * WAITING_NON_PRECAPTURE wait on auto-exposure metering, and PICTURE_TAKEN ignores results
     * after the still request is sent.
     */
    private static final int CAPTURE_STATE_PREVIEW = 0;
    private static final int CAPTURE_STATE_FOCUS = 1;
    private static final int CAPTURE_STATE_PRECAPTURE = 2;
    private static final int CAPTURE_STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int CAPTURE_STATE_PICTURE_TAKEN = 4;
    /**
     * Driven by takePicture() and the capture callback. Only cancelAutoFocus()
     * sets it back to PREVIEW.
     */
    private int			    captureState = CAPTURE_STATE_PREVIEW;
    
    /**
     * Created by resume() and torn down by pause(); device, capture and reader callbacks are
     * delivered on its handler.
     */
    private HandlerThread	backgroundThread;
    private Handler			backgroundHandler;
    /**
     * True from a configured preview session until release(); isCaptureReady() reports it, and
     * setFlashMode() only sends requests while it is set.
     */
    private boolean			running;
    
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object; it
     * only runs resetFocusTask.
     */
    private Handler uiHandler = new Handler();
    /**
     * Posted two seconds after each manual AF trigger in preview, so the trigger is cancelled and
     * the repeating request goes back to IDLE.
     */
    private Runnable resetFocusTask = new Runnable() {
        @Override
        public void run() {
            cancelAutoFocus();
        }
    };
    
    /**
     * Rewrites the profile's frame size to one the camera can record when its own size is not in
     * videoSizes. The same-orientation size with the smallest area difference wins; a square size
     * counts as portrait and a tie keeps the earlier size. With no same-orientation size, or no
     * videoSizes, the profile stays as it is. Example: against 1280x720, 1440x1080 and 1080x1920,
     * a 1920x1080 profile (area 2073600) skips the portrait size and compares diffs of 1152000 and
     * 518400, so it becomes 1440x1080.
     */
    private void fitProfileToSizes(CamcorderProfile profile)
    {
        Size[] sizes = videoSizes;
        if(sizes == null)
            return;
        
        for(Size size : sizes) {
            if(size.getWidth() == profile.videoFrameWidth && size.getHeight() == profile.videoFrameHeight)
                return; // Ok, equals
        }
        
        int orientation = (profile.videoFrameWidth > profile.videoFrameHeight) ? 1 : 0; // 1 - landscape, 0 - portrait
        long profileArea = profile.videoFrameWidth * profile.videoFrameHeight;
        
        // Search for the most suitable size for matching orientation, minimal delta of area...
        Size bestSize = null;
        long minDiff = 0;
        for(Size size : sizes) {
            int sizeOrientation = (size.getWidth() > size.getHeight()) ? 1 : 0;
            if(orientation != sizeOrientation) // skip different orientation (landscape vs portrait)
                continue;
            long diff = Math.abs(profileArea - (size.getWidth() * size.getHeight()));
            if(bestSize == null || diff < minDiff) { // better match
                bestSize = size;
                minDiff = diff;
            }
        }
        
        if(bestSize != null) {
            profile.videoFrameWidth = bestSize.getWidth();
            profile.videoFrameHeight = bestSize.getHeight();
        }
    }
    
    /**
     * Returns the JPEG output sizes of the first camera matching the type as a flat array: the
     * count, then width and height pairs. Example: sizes 4000x3000 and 1920x1080 give [2, 4000,
     * 3000, 1920, 1080]. Returns null when no camera matches, when there is no camera service or
     * stream map, or when any call throws.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int type) {
        String cameraId = findCameraId(type);
        if (cameraId != null) {
            CameraManager manager = (CameraManager)App.sActivity.getSystemService(CAMERA_SERVICE);
            if (manager != null) {
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    StreamConfigurationMap streamMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (streamMap != null) {
                        Size[] sizes = streamMap.getOutputSizes(ImageFormat.JPEG);
                        int[] result = new int[sizes.length * 2 + 1];
                        result[0] = sizes.length;
                        for (int i = 0; i < sizes.length; i++) {
                            Size size = sizes[i];
                            result[i * 2 + 1] = size.getWidth();
                            result[i * 2 + 2] = size.getHeight();
                        }
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * True only when the camera service lists more than one camera id; false when the service is
     * missing or the list cannot be read.
     */
    @Keep
    public static boolean hasSeveralCameras() {
        CameraManager manager = (CameraManager)App.sActivity.getSystemService(CAMERA_SERVICE);
        if (manager != null) {
            try {
                String[] ids = manager.getCameraIdList();
                return ids.length > 1;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    @Keep
    public static boolean isCamera2ApiSupported() {
        CameraManager manager = (CameraManager)App.sActivity.getSystemService(CAMERA_SERVICE);
        if (manager != null) {
            try {
                String[] identities = manager.getCameraIdList();
                if (identities.length > 0) {
                    CameraCharacteristics cc = manager.getCameraCharacteristics(identities[0]);
                    Integer supportedHardwareLevel = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    Utils.logQuietly("CameraNewImpl.isCamera2ApiSupported() INFO_SUPPORTED_HARDWARE_LEVEL = " + supportedHardwareLevel);
                    // Only the first camera in the list is checked; FULL (1) and LEVEL_3 (3) and up count,
                    // LIMITED (0) and LEGACY (2) do not. Any exception reports false.
                    if (supportedHardwareLevel != null && (supportedHardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                            || supportedHardwareLevel >= CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3))
                        return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    /**
     * With a type other than 0 or 1 this is true whenever any camera exists, because
     * findCameraId() then accepts the first id.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int type) {
        String cameraId = findCameraId(type);
        return cameraId != null;
    }
    
    /**
     * Type 0 asks for a back lens and type 1 for a front lens. The first id in list order with
     * that facing is returned, and a camera that reports no facing never matches a specific type.
     * Returns null when nothing matches or the list cannot be read.
     */
    private static String findCameraId(int type) {
        CameraManager manager = (CameraManager)App.sActivity.getSystemService(CAMERA_SERVICE);
        if (manager != null) {
            // Any other type accepts the first camera
            Integer lookingForLensFacing = null;
            switch (type) {
                case 0:
                    lookingForLensFacing = CameraMetadata.LENS_FACING_BACK;
                    break;
                case 1:
                    lookingForLensFacing = CameraMetadata.LENS_FACING_FRONT;
                    break;
            }
            
            try {
                String[] identities = manager.getCameraIdList();
                for (String id : identities) {
                    CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                    Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
                    // compareTo compares the Integer values, so boxed facings of equal value match
                    // even when they are distinct objects.
                    if (lookingForLensFacing == null || (lensFacing != null && lookingForLensFacing.compareTo(lensFacing) == 0)) {
                        return id;
                    }
                }
            } catch (CameraAccessException e) {
            }
        }
        return null;
    }
    
    /**
     * Only records settings and resolves the camera id; nothing is opened until resume(). The id
     * is null when no camera has the requested facing.
     */
    @Override
    public void init(CaptureActivity activity, FrameLayout previewContainer, int cameraType, int captureMode, int jpegQuality,
                     int width, int height, boolean effectEnabled, int flashMode, boolean watermarkEnabled) {
        this.activity = activity;
        this.previewContainer = previewContainer;
        this.captureMode = captureMode;
        this.jpegQuality = (byte)jpegQuality;
        this.targetWidth = width;
        this.targetHeight = height;
        this.effectEnabled = effectEnabled;
        this.flashMode = flashMode;
        this.watermarkEnabled = watermarkEnabled;
        this.cameraId = findCameraId(cameraType);
    }
    
    @Override
    public void prepareRecorder(MediaRecorder recorder) {
        // The preview session is closed here because startRecorder() builds a new session that
        // includes the recorder surface.
        closeCaptureSession();
        // MediaRecorder needs its audio and video sources set before setProfile(), so these calls
        // come first; the SURFACE source means the camera writes frames into
        // recorder.getSurface().
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        int cameraId = 0;
        try {
            // CamcorderProfile wants an integer camera index; a non-numeric id leaves index 0.
            cameraId = Integer.parseInt(this.cameraId);
        } catch (NumberFormatException ignored) { }
        // A nonzero JPEG quality selects the low profile and zero selects the high one.
        CamcorderProfile profile = CamcorderProfile.get(cameraId,
                jpegQuality != 0 ? CamcorderProfile.QUALITY_LOW : CamcorderProfile.QUALITY_HIGH);
        // When no profile exists for the camera, camera 0's low profile is taken and forced to
        // MPEG-4 at 15 frames per second.
        if (profile == null) {
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }
        fitProfileToSizes(profile);
        recorder.setProfile(profile);
        // The orientation hint records the rotation the activity computes for this lens, so
        // players turn the video to match.
        recorder.setOrientationHint(activity.computeCameraRotation(backFacing));
    }
    
    /**
     * Filled with the MediaRecorder output sizes only in video mode; until then
     * fitProfileToSizes() leaves profiles alone.
     */
    private Size		videoSizes[];
    
    @Override
    public boolean isCaptureReady() {
        return running;
    }
    
    @Override
    public void pause() {
        // The camera is closed before the handler thread stops; resume() reverses the order.
        release();
        stopBackgroundThread();
    }
    
    /**
     * Reopens cameraId, which after switchCamera() is the camera switched to, not the one chosen
     * in init().
     */
    @Override
    public void resume() {
        startBackgroundThread();
        openCamera(cameraId);
    }
    
    @Override
    public boolean hasFlash() {
        return flashSupported;
    }
    
    @Override
    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
        // While not running, the mode is only stored and takes effect when the next request is
        // built. While running, the repeating preview request is rebuilt so the preview shows the
        // new mode.
        if (running) {
            try {
                applyFlashMode(requestBuilder);
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only starts the sequence. The AF trigger goes out in one capture with the state already set
     * to FOCUS, so its result reaches the focus step of captureCallback, which ends in
     * captureStillPicture() and onImageAvailable().
     */
    @Override
    public void takePicture() {
        try {
            // Start AF trigger, the picture is taken from the capture callback
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureState = CAPTURE_STATE_FOCUS;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the photo to a new timestamped file in the photo cache directory and returns its
     * absolute path. Raw JPEG bytes, passed when no transform is needed, are written unchanged;
     * otherwise the bitmap is transformed, stamped if watermarking is on, and compressed at
     * jpegQuality. A failed transform cancels the activity, while failed compression or an
     * IOException ends it with a warning. Each of these returns null, as does a null cache file,
     * which finishes nothing.
     */
    @Override
    public String processPhoto(Bitmap bitmap, Matrix sourceMatrix, byte[] jpeg) {
        File cacheFile = Utils.createTimestampedCacheFile(CaptureActivity.mPhotoDir, ".jpg");
        FileOutputStream outputStream = null;
        if (cacheFile != null) {
            try {
                outputStream = new FileOutputStream(cacheFile);
                if (jpeg != null) {
                    outputStream.write(jpeg);
                    outputStream.flush();
                    return cacheFile.getAbsolutePath();
                }
                Bitmap transformedBitmap = transformBitmap(bitmap, sourceMatrix, watermarkEnabled);
                if (transformedBitmap == null) {
                    activity.finishWithCancel();
                    return null;
                }
                if (!transformedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream)) {
                    activity.finishWithWarning("Bitmap to JPEG compressing error.");
                    return null;
                }
                outputStream.flush();
                return cacheFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
                activity.finishWithWarning(Utils.stackTraceToString(e));
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) { }
                }
            }
        }
        
        return null;
    }
    
    @Override
    public void startRecorder(MediaRecorder recorder) {
        // A start that fails throws, so CaptureActivity.startVideoRecording releases the recorder and
        // gives the capture button back.
        Size previewSize = preview.getPreviewSize();
        if (previewSize == null)
            throw new IllegalStateException("No preview size to record with.");
        SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
        // The texture buffer is set to the preview size so the recording session's on-screen
        // output matches the view.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        try {
            // A new TEMPLATE_RECORD builder replaces the shared requestBuilder and targets both
            // the on-screen surface and the recorder surface, so the preview keeps showing while
            // frames are recorded.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            Surface surface = new Surface(surfaceTexture);
            requestBuilder.addTarget(surface);
            requestBuilder.addTarget(recorder.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(surface, recorder.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                    try {
                        // No capture callback is passed, so the focus loop and the capture state
                        // machine stay idle while recording.
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The recorder starts here, outside startVideoRecording, so a start
                            // that fails ends the screen as a failed session configuration does.
                            try {
                                activity.onRecordingStarted();
                            } catch (RuntimeException e) {
                                activity.finishWithError(Utils.stackTraceToString(e));
                            }
                        }
                    });
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    activity.finishWithError("Configure Failed.");
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            // Access errors are rethrown unchecked so the caller sees the failed start.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Moves to the next camera id in list order, wrapping at the end: with ids "0", "1", "2" and
     * current "2" it opens "0". Does nothing unless running with more than one camera and the
     * current id appears in the list. release() comes first because only one device is held at a
     * time, and the handler thread stays up for the new open.
     */
    @Override
    public void switchCamera() {
        if (!running)
            return;
        CameraManager manager = (CameraManager)activity.getSystemService(CAMERA_SERVICE);
        if (manager == null)
            return;
        
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length <= 1)
                return;
            
            for (int i = 0; i < ids.length; i++) {
                if (ids[i].compareTo(cameraId) == 0) {
                    release();
                    openCamera(ids[(i + 1) % ids.length]);
                    break;
                }
            }
        } catch (CameraAccessException e) {
        }
    }
    
    /**
     * Works in two phases. First it reads the characteristics, adds a fresh preview view, picks
     * the JPEG reader size or stores the video sizes, and records flash, facing and focus support;
     * any failure there ends the activity. Then it takes the lock and asks the service to open the
     * device, with callbacks on the background handler that give the lock back.
     */
    @SuppressLint("MissingPermission")
    private void openCamera(String id) {
        CameraManager manager = (CameraManager)activity.getSystemService(CAMERA_SERVICE);
        if (manager == null) {
            activity.finishWithError(null);
            return;
        }

        try {
            CameraCharacteristics cc = manager.getCameraCharacteristics(id);
            StreamConfigurationMap streamMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamMap == null) {
                activity.finishWithError(null);
                return;
            }

            // The view exists before the sizes below are handed to it.
            addPreviewView();

            // Computing ideal size
            // Video size is fitted just before recording in fitProfileToSizes()
            if (captureMode == 0) {
                // With both target dimensions set, chooseSize() picks an exact or near-ratio
                // match; otherwise the largest JPEG size by area is used.
                Size targetSize;
                Size[] sizes = streamMap.getOutputSizes(ImageFormat.JPEG);
                if (targetWidth != 0 && targetHeight != 0) {
                    targetSize = chooseSize(sizes);
                } else {
                    targetSize = Collections.max(Arrays.asList(sizes), new SizeAreaComparator());
                }
                // The reader holds one image, so onImageAvailable() must close each image before
                // the next capture can arrive.
                imageReader = ImageReader.newInstance(targetSize.getWidth(), targetSize.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(this, backgroundHandler);

                preview.setSizesForSurface(streamMap.getOutputSizes(SurfaceTexture.class), targetSize);
            } else {
                videoSizes = streamMap.getOutputSizes(MediaRecorder.class);
                preview.setSizes(streamMap.getOutputSizes(SurfaceTexture.class));
            }

            // Querying for FLASH feature
            Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashSupported = flashAvailable == null ? false : flashAvailable;

            // Querying for direction
            Integer lensFacing = cc.get(CameraCharacteristics.LENS_FACING);
            // A camera that reports no facing is treated as back-facing, which means no mirroring
            // and the back-lens rotation.
            backFacing = (lensFacing == null) || (lensFacing == CameraCharacteristics.LENS_FACING_BACK);

            // Querying for focus
            Float minFocusDistance = cc.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            // A fixed-focus lens reports a minimum focus distance of 0, so only a positive value
            // enables AF handling.
            focusSupported = minFocusDistance != null && minFocusDistance > 0;

            // Check for is continuous af supported
            continuousAfSupported = false;
            // When continuous-picture AF is listed, it becomes the preview AF mode and the manual
            // focus loop in captureCallback stays off.
            int[] afModes = cc.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null && afModes.length > 0) {
                for (int afMode : afModes) {
                    if (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        continuousAfSupported = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithError(Utils.stackTraceToString(e));
            return;
        }

        try {
            // If the permit is not returned within 2.5 seconds, the activity ends with an error
            // instead of blocking longer.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                activity.finishWithError(null);
                return;
            }

            manager.openCamera(id, new CameraDevice.StateCallback() {
                // Each of the three outcomes returns the lock, so release() and a later open can
                // proceed.
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    cameraLock.release();
                    CameraNewImpl.this.cameraDevice = cameraDevice;
                    cameraId = CameraNewImpl.this.cameraDevice.getId();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because release() may have cleared
                            // the device in between.
                            if (CameraNewImpl.this.cameraDevice != null) {
                                preview.configureIfAvailable();
                            }
                        }
                    });
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    cameraLock.release();
                    cameraDevice.close();
                    CameraNewImpl.this.cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int errorCode) {
                    cameraLock.release();
                    cameraDevice.close();
                    CameraNewImpl.this.cameraDevice = null;
                    activity.finishWithError("Error code: " + errorCode);
                }
            }, backgroundHandler);
        } catch (Exception e) {
            // The lock is released here because no device callback runs when the open request
            // itself throws.
            cameraLock.release();
            e.printStackTrace();
            activity.finishWithError(Utils.stackTraceToString(e));
        }
    }

    /**
     * Inserted at index 0 so the preview is drawn beneath the container's other children, centred
     * at its own size.
     */
    private void addPreviewView() {
        preview = new PreviewTextureView(activity, this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        previewContainer.addView(preview, 0, flp);
    }
    
    /**
     * Closes the capture session, the device and the reader while holding the lock, then removes
     * the preview view. Each step checks for null, so a second call finds nothing left to close.
     */
    @Override
    public void release() {
        // Running is switched off first, so controls are updated and setFlashMode() stops
        // sending requests to the session being closed.
        setRunning(false);
        
        if(cameraLock != null) {
            try {
                // acquire() waits without a limit for an open in progress to report through its
                // callback.
                cameraLock.acquire();
                closeCaptureSession();
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }
            } catch (InterruptedException ignored) {
            } finally {
                cameraLock.release();
            }
        }
        
        if (previewContainer != null && preview != null) {
            previewContainer.removeView(preview);
            preview = null;
        }
    }

    private void closeCaptureSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }
    
    /**
     * Posts a UI update only when the value changes. The posted task reads the field when it runs,
     * so it shows the latest value even if the value flipped again in the meantime.
     */
    private void setRunning(boolean running) {
        if (this.running != running) {
            this.running = running;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.updateControls(CameraNewImpl.this.running);
                }
            });
        }
    }
    
    /**
     * Runs on the background handler for each finished still capture. The JPEG bytes are copied
     * out and the image closed, freeing the one-image reader. On OutOfMemoryError the copy or the
     * decode is retried once after asking native code and the collector to free memory, and a
     * second failure cancels the activity. The decoded bitmap goes to the activity with either the
     * raw bytes or a transform matrix.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        Utils.logQuietly(this + ".onImageAvailable()");
        
        Image image = reader.acquireNextImage();
        // A null reader means release() already ran, and the frame is dropped.
        if (imageReader == null || image == null)
            return;
        
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        Bitmap bitmap = null;
        byte[] jpeg;

        try {
            jpeg = new byte[buffer.remaining()];
        } catch (OutOfMemoryError outOfMemory) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                jpeg = new byte[buffer.remaining()];
            } catch (OutOfMemoryError outOfMemoryError) {
                activity.finishWithCancel();
                return;
            }
        }
        buffer.get(jpeg);
        image.close();
        
        try {
            bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (OutOfMemoryError outOfMemory) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            } catch (OutOfMemoryError outOfMemoryError) {
                activity.finishWithCancel();
                return;
            }
        }
        
        Matrix matrix = getPreviewMatrix();
        // When the matrix is identity and no watermark is wanted, the bytes are passed so
        // processPhoto() can write the camera's JPEG unchanged; otherwise null bytes force a
        // re-encode through transformBitmap().
        if (matrix.isIdentity() && !watermarkEnabled) {
            activity.onPictureTaken(bitmap, null, jpeg);
        } else {
            System.gc();
            activity.onPictureTaken(bitmap, matrix, null);
        }
    }
    
    /**
     * Builds the transform from the sensor image to the upright picture: a horizontal mirror for a
     * front lens, then the rotation from getJpegOrientation(). It is identity only for a back lens
     * whose computed orientation is 0.
     */
    private Matrix getPreviewMatrix() {
        Matrix matrix = new Matrix();
        if (!backFacing) {
            // These values map x to -x and keep y, a mirror about the left edge; transformBitmap()
            // shifts the mapped bounds back to the origin.
            Matrix mtx = new Matrix();
            mtx.setValues(new float[] {
                    -1, 0, 0,
                    0,  1, 0,
                    0,  0, 1
            });
            matrix.postConcat(mtx);
        }
        // The turn is applied first, so the mirror flips the upright picture left to right.
        matrix.preRotate(getJpegOrientation());
        return matrix;
    }
    
    /**
     * Orders sizes by pixel area, multiplying in long so large sizes cannot overflow, and returns
     * only -1, 0 or 1.
     */
    public static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long)lhs.getWidth() * (long)lhs.getHeight() - (long)rhs.getWidth() * (long)rhs.getHeight());
        }
    }
    
    /**
     * Picks the JPEG size for the requested target. An exact match returns at once; otherwise the
     * size within 0.1 of the target aspect ratio whose width is closest wins, and failing that the
     * closest width regardless of ratio. Ties keep the earlier size. Example: target 1600x1200
     * (ratio 1.333) with 4000x3000, 1920x1080 and 1280x960 skips 1920x1080 (ratio 1.778) and picks
     * 1280x960, whose width is 320 away against 2400. It is only called with both targets nonzero,
     * so the ratio is finite.
     */
    private Size chooseSize(Size[] choices) {
        double targetRatio = (double)targetWidth / (double)targetHeight;
        if (choices == null)
            return null;
        
        Size closest = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : choices) {
            int width = size.getWidth();
            int height = size.getHeight();
            
            // Exactly equal found
            if (width == targetWidth && height == targetHeight) {
                return size;
            } else if (Math.abs((double)width / height - targetRatio) > 0.1) {
                continue;
            } else if (Math.abs(width - targetWidth) < minDiff) {
                closest = size;
                minDiff = Math.abs(width - targetWidth);
            }
        }
        
        // closest by aspect ratio not found, choose closest by width
        if (closest == null) {
            // The ratio pass found nothing, so the distance is reset for a width-only search.
            minDiff = Double.MAX_VALUE;
            for (Size size : choices) {
                int width = size.getWidth();
                if (Math.abs(width - targetWidth) < minDiff) {
                    closest = size;
                    minDiff = Math.abs(width - targetWidth);
                }
            }
        }
        
        return closest;
    }
    
    /**
     * Receives results on the background handler for the preview repeating request, every AF
     * trigger, the takePicture() capture and the precapture trigger, and feeds each completed
     * result to processResult().
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }
        
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }

        // Advances captureState from each completed result; a state that is not ready yet waits
        // for the next result.
        private void processResult(CaptureResult result) {
            switch (captureState) {
                case CAPTURE_STATE_PREVIEW:
                    // The manual focus loop runs only for a lens that can focus but lacks
                    // continuous AF. On a change to INACTIVE, PASSIVE_FOCUSED or FOCUSED_LOCKED it
                    // starts a new AF scan and schedules a cancel two seconds later; on
                    // NOT_FOCUSED_LOCKED it cancels at once.
                    if (!continuousAfSupported && focusSupported) {
                        // Focus cycle driven manually when continuous AF is not available
                        Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (afState != null) {
                            if (!afState.equals(lastAfState)) {
                                switch (afState) {
                                    case CameraMetadata.CONTROL_AF_STATE_INACTIVE:
                                    case CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                                    case CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED:
                                        triggerAutoFocus();
                                        // Reset AF trigger after 2 sec
                                        uiHandler.postDelayed(resetFocusTask, 2000);
                                        break;
                                    case CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                                        cancelAutoFocus();
                                        break;
                                }
                            }
                        }
                        // Stored even when null, so the next non-null state counts as a change.
                        lastAfState = afState;
                    }
                    break;
                // FOCUS waits for AF to finish, and with no AF state reported the picture is taken
                // at once. Once AF is locked, inactive, or passively scanning on a fixed-focus
                // lens, exposure is checked: a reported state other than CONVERGED starts
                // precapture metering, otherwise the still is captured.
                case CAPTURE_STATE_FOCUS:
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if(afState == null) {
                        captureState = CAPTURE_STATE_PICTURE_TAKEN;
                        captureStillPicture();
                        return;
                    }
                    // afState is an Integer compared with int constants, so each test unboxes it
                    // and compares values.
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE
                            || (afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN && !focusSupported)) {
                        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            startPrecapture();
                        } else {
                            captureState = CAPTURE_STATE_PICTURE_TAKEN;
                            captureStillPicture();
                        }
                    }
                    break;
                // After the precapture trigger, a null, PRECAPTURE or FLASH_REQUIRED exposure
                // state moves on to waiting for metering to end, and CONVERGED shoots at once. Any
                // other state is checked again on the next result.
                case CAPTURE_STATE_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = CAPTURE_STATE_WAITING_NON_PRECAPTURE;
                    } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        captureState = CAPTURE_STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                // The still is captured as soon as exposure leaves PRECAPTURE or stops reporting a
                // state.
                case CAPTURE_STATE_WAITING_NON_PRECAPTURE: {
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = CAPTURE_STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    }
                    break;
                }
                // Results that arrive after the still request are ignored, so one takePicture()
                // yields one capture until cancelAutoFocus() returns to PREVIEW.
                case CAPTURE_STATE_PICTURE_TAKEN:
                    break;
            }
        }
    };

    /**
     * Does nothing when a handler already exists, so repeated resume() calls share one thread.
     */
    private void startBackgroundThread() {
        if (backgroundHandler == null) {
            backgroundThread = new HandlerThread("CameraHandlerThread");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (backgroundHandler != null) {
            // Pending callbacks are dropped and the handler field cleared before quitting, then
            // join() waits for the looper thread to end.
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler = null;
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException ignored) { }
            backgroundThread = null;
        }
    }

    /**
     * Returns quietly while there is no device or the preview has no size yet. In photo mode the
     * session includes the reader surface, so still captures need no reconfiguration, and running
     * turns on only after the session is configured.
     */
    public void startPreviewSession() {
        if (cameraDevice == null)
            return;
        Size previewSize = preview.getPreviewSize();
        if (previewSize == null)
            return;
        try {
            SurfaceTexture surfaceTexture = preview.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);

            List<Surface> surfaces = (imageReader != null ? Arrays.asList(surface, imageReader.getSurface()) : Arrays.asList(surface));
            // The null handler means the session state callbacks run on the calling thread's
            // looper, not on the background thread.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by release() while the session was being
                    // configured.
                    if (cameraDevice == null)
                        return;
                    captureSession = session;
                    try {
                        // Continuous AF is preferred, and plain AUTO is set only for a focusing
                        // lens without it; a fixed-focus lens keeps the template's mode.
                        if (continuousAfSupported) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        } else if (focusSupported) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }
                        applyFlashMode(requestBuilder);

                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    // Set even when sending the repeating request threw, since that exception is
                    // only printed.
                    setRunning(true);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    activity.finishWithError("Configure Failed.");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a single still request aimed only at the reader, carrying the flash mode, the JPEG
     * quality and, when effectEnabled, the mono effect. The repeating preview is stopped first, so
     * the preview holds still until a repeating request is set again, as cancelAutoFocus() and
     * setFlashMode() do. The empty callback keeps this capture's result out of the state machine.
     */
    private void captureStillPicture() {
        if(cameraDevice == null)
            return;
        
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashMode(builder);
            
            builder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            builder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectEnabled ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);
            
            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                }
            };
            captureSession.stopRepeating();
            captureSession.capture(builder.build(), callback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Leaves the builder untouched when the camera has no flash. Mode 0 keeps auto-exposure
     * without flash, mode 1 fires the flash on every capture, and any other value lets
     * auto-exposure decide.
     */
    private void applyFlashMode(CaptureRequest.Builder builder) {
        if (flashSupported) {
            switch (flashMode) {
                case 0:		// Turn OFF
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    break;
                case 1:			// Turn ON
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                    break;
                default:   // Automatic
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
            }
        }
    }
    
    /**
     * Degrees the decoded JPEG must turn to stand upright. Example: a back lens with sensor
     * orientation 90 and a computed camera rotation of 0 gives (90 + 0 + 270) % 360 = 0. A front
     * lens with 270 gives (270 + 0 + 270) % 360 = 180, plus the front-lens 180, so 360. Front
     * results can exceed 359, which Matrix.preRotate() accepts.
     */
    private int getJpegOrientation() {
        CameraManager manager = (CameraManager)App.sActivity.getSystemService(CAMERA_SERVICE);
        int cameraOrientation = 0;
        if (manager != null) {
            try {
                CameraCharacteristics cc = manager.getCameraCharacteristics(cameraId);
                // If the characteristics cannot be read, the sensor orientation is taken as 0.
                cameraOrientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int rotation = activity.computeCameraRotation(backFacing);
        int resultRotation = (cameraOrientation + rotation + 270) % 360;
        if (!backFacing) {
            resultRotation += 180;
        }
        return resultRotation;
    }
    
    /**
     * Draws the source through the matrix into a new bitmap sized to the matrix-mapped bounds,
     * then stamps the watermark text if asked. Example: a 4000x3000 source turned 90 degrees maps
     * to left -3000, top 0, 3000 wide by 4000 high, and the canvas is shifted by 3000 so the
     * picture lands at the origin. Returns null after three failed allocations.
     */
    private Bitmap transformBitmap(Bitmap source, Matrix matrix, boolean needWatermark) {
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        RectF sourceRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
        
        int retryCount = 0;
        Bitmap resultBitmap = null;
        RectF mappedRect = null;
        while (resultBitmap == null) {
            if (!matrix.isIdentity()) {
                mappedRect = new RectF();
                matrix.mapRect(mappedRect, sourceRect); // map the source rect
                // Recalc width/height
                bitmapWidth = Math.round(mappedRect.width());
                bitmapHeight = Math.round(mappedRect.height());
            }
            try {
                resultBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, source.getConfig());
            } catch (OutOfMemoryError outOfMemory) {
                // Each OutOfMemoryError shrinks the matrix by 0.75 and retries, up to two retries.
                // Example: 4000x3000 through an identity matrix becomes 3000x2250, then 2250x1688.
                // The scale also makes an identity matrix non-identity, so the next pass
                // recomputes the size and the draw below shrinks the source to fit.
                if (++retryCount > 2)
                    return null;
                App.NativeOnLowMemory();
                System.gc();
                matrix.postScale(0.75f, 0.75f);
            }
        }
        
        // The source density is copied so the result is drawn at the same scale as the source.
        resultBitmap.setDensity(source.getDensity());
        
        Canvas canvas = new Canvas(resultBitmap);
        // A null mappedRect means the matrix stayed identity, so the source is drawn unscaled at
        // the origin.
        if (mappedRect != null) {
            canvas.translate(-mappedRect.left, -mappedRect.top);
            canvas.concat(matrix);
        }
        canvas.drawBitmap(source, 0, 0, null);
        // Text size and margin scale with the shorter side against a 288-pixel reference: a
        // 3000-pixel side gives scale 10.42, a 125-pixel font and an 83-pixel margin. The text
        // wraps to the width less two margins, ALIGN_OPPOSITE places it at the right edge for
        // left-to-right text, and it sits one margin above the bottom.
        if (needWatermark) {
            String message = activity.getPhotoStampText();
            TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.YELLOW);
            textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            final float referenceSide = 288.0f;
            float shorterSide = (bitmapWidth < bitmapHeight ? bitmapWidth : bitmapHeight);
            float scale = (shorterSide / referenceSide);
            int fontSize = (int)(12 * scale + 0.5f);
            textPaint.setTextSize(fontSize);
            int margin = (int)(8 * scale + 0.5f);
            int textWidth = canvas.getWidth() - margin * 2;
            StaticLayout layout = new StaticLayout(message, textPaint, textWidth, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, false);
            float offsetY = bitmapHeight - layout.getHeight() - margin;
            // Clearing the matrix drops the translate and concat above, so the stamp is placed in
            // output pixels and stays upright.
            canvas.setMatrix(null);
            // This always works out to the margin, because textWidth is the bitmap width minus two
            // margins.
            float offsetX = bitmapWidth - textWidth - margin;
            canvas.translate(offsetX, offsetY);
            layout.draw(canvas);
        }
        
        // Detaches the bitmap from the canvas before it is returned.
        canvas.setBitmap(null);
        return resultBitmap;
    }
    
    /**
     * Starts one AF scan for the manual focus loop. The repeating request is first reset to IDLE
     * so preview frames do not repeat a trigger, then a single START capture is sent; START stays
     * on requestBuilder until cancelAutoFocus() sets IDLE.
     */
    private void triggerAutoFocus() {
        if(captureSession == null)
            return;
        
        try {
            // Reset the AF trigger before starting a new one
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
            // Start AF trigger
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one CANCEL capture, goes back to PREVIEW and restarts the repeating request with IDLE,
     * which also resumes the preview after captureStillPicture() stopped it. It runs from
     * resetFocusTask on the UI handler and from processResult() on the background handler. Without
     * a session it returns and leaves captureState unchanged.
     */
    private void cancelAutoFocus() {
        if(captureSession == null)
            return;

        try {
            // Cancel the current AF trigger
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            applyFlashMode(requestBuilder);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);

            // After this, the camera will go back to the normal state of preview.
            captureState = CAPTURE_STATE_PREVIEW;
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one capture with the auto-exposure precapture trigger; captureState is set before the
     * capture so its first result is read as PRECAPTURE.
     */
    private void startPrecapture() {
        try {
            applyFlashMode(requestBuilder);
            // Start the precapture metering sequence
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            captureState = CAPTURE_STATE_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
