/*
 * Robolectric tests for the capture screen (CaptureActivity) covering photo, video and audio
 * recording, the camera capability queries, camera2 focus and orientation, and the flashlight.
 * addCamera registers an old-API camera together with its package feature, and addCamera2
 * registers camera2 characteristics with the CameraManager shadow. A capture test first calls
 * CaptureActivity.show, then startCapture builds the activity from the intent it started. The
 * outcome is read from the Engine's journal, mainly the NativeOnResult call with its id, path,
 * MIME type, code and final argument. idleUntil polls work that finishes off the main thread.
 */
package com.e1c.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.CamcorderProfile;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import engine.Engine;
import engine.ShadowCamera;
import engine.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes Bitmap drawing, JPEG encoding and decoding real, so the tests can read
 * pixel colours from saved photos.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    /**
     * The launched application; its package manager and system services are the shadows the
     * helpers adjust.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        // Static state is cleared before launching: the old-API camera list, CaptureActivity's
        // camera implementation class and DeviceToolsManager's instance, so no earlier test's
        // setup carries over.
        Engine.reset();
        ShadowCamera.clearCameraInfo();
        CaptureActivity.mCameraImplClass = null;
        DeviceToolsManager.instance = null;
        app = Start.launch(null);
    }

    /** A camera of the old API (id 0 back, 1 front), declared in the package manager's features. */
    private void addCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Using the id as the facing works because the old API's CAMERA_FACING_BACK is 0 and
        // CAMERA_FACING_FRONT is 1.
        info.facing = id;
        ShadowCamera.addCameraInfo(id, info);
        // Camera 0 declares FEATURE_CAMERA and any other id declares FEATURE_CAMERA_FRONT, so
        // capability checks based on features also see the camera.
        shadowOf(app.getPackageManager()).setSystemFeature(id == 0 ? PackageManager.FEATURE_CAMERA : PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    /** A camera2 camera with its facing, hardware level, flash and JPEG (and preview) sizes. */
    private ShadowCameraCharacteristics addCamera2(String id, int facing, int level, boolean flash, Size... sizes) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = shadowOf(cc);
        scc.set(CameraCharacteristics.LENS_FACING, facing);
        scc.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        scc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        // Each size is added for both formats, so JPEG capture and preview offer the same sizes,
        // in the order given.
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(0x21, size).addOutputSize(0x22, size); // HAL_PIXEL_FORMAT_BLOB: JPEG; IMPLEMENTATION_DEFINED: preview
        }
        scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, cc);
        // Returned so a test can set extra keys, such as focus distance, AF modes or sensor
        // orientation, after the camera is registered.
        return scc;
    }

    @Test
    public void cameraQueriesAnswerFromTheCamera2Cameras() {
        addCamera(0);
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, true,
                new Size(1920, 1080), new Size(640, 480));

        // With a level 3 back camera, the queries answer for camera 0 only.
        assertTrue(CaptureActivity.isCameraSupported());
        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The array starts with the count of sizes, then lists width and height pairs in the order
        // the sizes were added: 2, then 1920x1080, then 640x480.
        assertArrayEquals(new int[] {2, 1920, 1080, 640, 480}, CaptureActivity.getSupportedCameraResolutions(0));
        assertNull(CaptureActivity.getSupportedCameraResolutions(1));
        // A level 3 camera2 camera selects CameraNewImpl.
        assertEquals(CameraNewImpl.class, CaptureActivity.getCameraImplClass());
    }

    @Test
    public void theOldCameraApiAnswersWhereCamera2IsOnlyLimited() {
        addCamera(0);
        // A LIMITED camera2 camera with no sizes; the expected answers below come from the old-API
        // camera 0 instead.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, false);

        assertTrue(CaptureActivity.isSpecificDeviceCameraSupported(0));
        assertFalse(CaptureActivity.isSpecificDeviceCameraSupported(1));
        // The old API reports three sizes, so the array is 3 followed by three width and height
        // pairs.
        assertArrayEquals(new int[] {3, 320, 240, 640, 480, 800, 600}, CaptureActivity.getSupportedCameraResolutions(0));
        // LIMITED is below the level at which camera2 is used, so CameraOldImpl is chosen.
        assertEquals(CameraOldImpl.class, CaptureActivity.getCameraImplClass());

        // With the old-API camera list emptied, the LIMITED camera2 camera alone counts as no
        // camera, and its resolutions are null.
        ShadowCamera.clearCameraInfo();
        assertFalse(CaptureActivity.isCameraSupported());
        assertNull(CaptureActivity.getSupportedCameraResolutions(0));
    }

    @Test
    public void camera2IsUsedFromTheFullLevelUpButNotOnALegacyCamera() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL, false);
        assertTrue(CameraNewImpl.isCamera2ApiSupported());
        // Removed before re-adding under the same id, so only the LEGACY camera is present for the
        // second check.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY, false);
        assertFalse(CameraNewImpl.isCamera2ApiSupported());
    }

    /** Starts the capture screen with the intent that CaptureActivity.show sent. */
    private ActivityController<CaptureActivity> startCapture() {
        // getNextStartedActivity returns the intent that CaptureActivity.show started, so show
        // must be called before this helper; setup runs create, start and resume.
        ActivityController<CaptureActivity> controller =
                Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Runs the work posted while the activity started, so the camera controller is ready when
        // the test goes on.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String lastCall() {
        // The last journal entry is the most recent native call, in the text form Name(arg, ...)
        // that the tests compare against.
        return Engine.journal.get(Engine.journal.size() - 1);
    }

    private static byte[] jpeg(int width, int height, int color) {
        // A one-colour image encoded at JPEG quality 100, used as the picture the shadow camera
        // returns.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** A blue JPEG whose top left quarter is red. */
    private static byte[] jpegWithRedCorner(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // The red rectangle covers the top-left quarter, for example 0..32 by 0..24 in a 64x48
        // image, so a rotation or mirror shows up as a moved corner.
        new Canvas(bitmap).drawRect(0, 0, width / 2, height / 2, red);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Polls every 10 ms for at most 3000 rounds, about 30 seconds, idling the main looper each
     * time so results posted from background threads are delivered. On timeout it returns quietly
     * and the next assertion fails.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void okSavesThePhotoRotatedGreyAndStampedAndHandsItToTheEngine() throws Exception {
        addCamera(0);
        Camera sensor = Camera.open(0);
        // The supported picture sizes are set through an opened camera, which is then released so
        // CaptureActivity can open it again.
        sensor.getParameters().set("picture-size-values", "1600x900,1440x1080");
        sensor.release();
        ShadowCamera.picture = jpeg(64, 48, Color.RED);
        long id = Engine.put("12.05.2024 10:00");
        // Asks for 1600x1200; the chosen picture size below is 1440x1080 because it shares the 4:3
        // shape, while 1600x900 is 16:9.
        CaptureActivity.show(id, 0, 0, 1600, 1200, 90, true, 2, true, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        Camera camera = ((CameraOldImpl) activity.mController).camera;
        assertEquals("1440x1080", camera.getParameters().get("picture-size"));

        // The capture button starts autofocus, and the picture is taken when the test fires the
        // focus callback.
        activity.mCaptureButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        activity.mOkButton.performClick();
        // OK finishes the activity only after the photo is saved off the main thread, so the test
        // waits for isFinishing.
        idleUntil(activity::isFinishing);
        controller.pause().stop().destroy();

        Object[] result = Engine.calls("CaptureActivity.NativeOnResult").get(0);
        String path = (String) result[1];
        // Result code 0 with the path and image/jpeg MIME type; the path is checked separately
        // because its file name is not fixed.
        assertEquals(Arrays.asList(id, "image/jpeg", 0, null), Arrays.asList(result[0], result[2], result[3], result[4]));
        assertEquals(new File(Utils.getCacheDirectory(), "multimedia/photo"), new File(path).getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The 64x48 picture is saved as 48x64, turned a quarter.
        assertEquals(48, saved.getWidth());
        assertEquals(64, saved.getHeight());
        int pixel = saved.getPixel(2, 2);
        // A red source pixel comes out with red, green and blue within 10 of each other, so the
        // saved photo is grey.
        assertTrue(Math.abs(Color.red(pixel) - Color.green(pixel)) < 10 && Math.abs(Color.blue(pixel) - Color.green(pixel)) < 10);
        // The stamp text is requested exactly once for the saved photo.
        assertEquals(1, Engine.calls("CaptureActivity.NativeGetPhotoStampString").size());
    }

    @Test
    public void backFromThePhotoGoesBackToTheCameraAndCloseCancels() throws Exception {
        addCamera(0);
        ShadowCamera.picture = jpeg(64, 48, Color.RED);
        long id = Engine.put("");
        CaptureActivity.show(id, 0, 0, 0, 0, 90, false, 2, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        Camera camera = ((CameraOldImpl) activity.mController).camera;
        activity.mCaptureButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // Waits for the photo task to finish and clear itself, so Back acts on a saved photo.
        idleUntil(() -> activity.mPhotoTask == null);

        // Back from the photo reopens the camera instead of finishing the screen.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        assertNotNull(((CameraOldImpl) activity.mController).camera);
        activity.mCloseButton.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // Close cancels the screen: code 1 with a null path and MIME type.
        assertEquals("CaptureActivity.NativeOnResult(" + id + ", null, null, 1, null)", lastCall());
    }

    @Test
    public void theFrontCamerasPhotoIsTurnedUprightAndMirrored() throws Exception {
        addCamera(1);
        ShadowCamera.picture = jpegWithRedCorner(64, 48);
        // Camera 1 is the front camera registered by addCamera(1).
        CaptureActivity.show(Engine.put(""), 0, 1, 0, 0, 90, false, 2, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        Camera camera = ((CameraOldImpl) activity.mController).camera;
        activity.mCaptureButton.performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        activity.mOkButton.performClick();
        idleUntil(activity::isFinishing);
        controller.pause().stop().destroy();

        // Turned a quarter to the left, the red corner is at the bottom left; mirrored, at the bottom right.
        Bitmap saved = BitmapFactory.decodeFile((String) Engine.calls("CaptureActivity.NativeOnResult").get(0)[1]);
        // In the 48x64 saved image, (45,61) is near the bottom-right corner and (2,61) is near the
        // bottom-left corner.
        int right = saved.getPixel(45, 61), left = saved.getPixel(2, 61);
        assertTrue(Color.red(right) > 200 && Color.blue(right) < 50);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 50);
    }

    @Test
    public void aPhotoTakenAgainAfterBackIsTheResultEvenIfTheDiscardedOneIsSavedLater() throws Exception {
        addCamera(0);
        List<Runnable> saves = new ArrayList<>();
        // Background saves are collected instead of run, so the test decides when each photo's
        // save completes.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        long id = Engine.put("");
        CaptureActivity.show(id, 0, 0, 0, 0, 90, false, 2, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        // Takes a red photo and discards it with Back, then takes a blue photo; both saves are
        // still pending at the end of the loop.
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            ShadowCamera.picture = jpeg(64, 48, color);
            Camera camera = ((CameraOldImpl) activity.mController).camera;
            activity.mCaptureButton.performClick();
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            ShadowLooper.idleMainLooper();
            if (color == Color.RED) {
                activity.onBackPressed(); // the red photo is discarded while it is still being saved
                ShadowLooper.idleMainLooper();
            }
        }
        // Every collected task except the last is run, including the red photo's save, so a late
        // save of the discarded photo cannot become the result.
        saves.subList(0, saves.size() - 1).forEach(Runnable::run); // the first photo's save (and the autofocus's cancelled tasks)
        ShadowLooper.idleMainLooper();
        activity.mOkButton.performClick();
        assertFalse(activity.isFinishing()); // OK waits for the new photo's save
        // Running the last task, the blue photo's save, lets the pending OK finish the screen.
        saves.get(saves.size() - 1).run();
        idleUntil(activity::isFinishing);
        controller.pause().stop().destroy();

        int pixel = BitmapFactory.decodeFile((String) Engine.calls("CaptureActivity.NativeOnResult").get(0)[1]).getPixel(2, 2);
        // The returned file holds the blue photo, not the red one whose save finished first.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    @Test
    public void videoIsRecordedPlayedBackAndHandedToTheEngine() throws Exception {
        addCamera(0);
        // A high-quality camcorder profile for camera 0 lets the recorder be prepared; without it
        // recording does not start.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 8000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        // Every media source reports 43265000 ms, so the duration shows as 12:01:05 (43265 s = 12
        // h, 1 min, 5 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(43265000, 0));
        long id = Engine.put("");
        // Mode 2 records video.
        CaptureActivity.show(id, 2, 0, 0, 0, 0, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();

        activity.mCaptureButton.performClick();
        MediaRecorder recorder = activity.mMediaRecorder;
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        String path = shadowOf(recorder).getOutputPath();
        // A second click on the capture button stops the recording and switches the screen to
        // playback.
        activity.mCaptureButton.performClick();
        TextureView video = (TextureView) activity.mPreviewContainer.getChildAt(0);
        // Robolectric gives the TextureView no surface, so the test reports it available itself to
        // let the player start.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        ShadowLooper.idleMainLooper();
        assertEquals("12:01:05", activity.mDurationText.getText().toString());
        activity.mPlayButton.performClick();
        assertTrue(activity.mMediaPlayer.isPlaying());
        // A user seek to 1234 ms shows as 00:01 once the elapsed-time update runs 50 ms later.
        shadowOf(activity.mSeekBar).getOnSeekBarChangeListener().onProgressChanged(activity.mSeekBar, 1234, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("00:01", activity.mElapsedText.getText().toString());
        activity.mOkButton.performClick();
        controller.pause().stop().destroy();

        // Finishing releases the recorder, and the file path is handed back with video/mp4 and
        // code 0.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(new File(Utils.getCacheDirectory(), "multimedia/video"), new File(path).getParentFile());
        assertTrue(path.endsWith(".mp4"));
        assertEquals("CaptureActivity.NativeOnResult(" + id + ", \"" + path + "\", \"video/mp4\", 0, null)", lastCall());
    }

    @Test
    public void aVideoRecorderThatCannotBePreparedLeavesTheCaptureButtonWorking() {
        addCamera(0); // with no camcorder profile to record with
        CaptureActivity.show(Engine.put(""), 2, 0, 0, 0, 0, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        // Preparing fails without a camcorder profile, so no recorder is kept and the button keeps
        // its listener for another try.
        activity.mCaptureButton.performClick();
        assertNull(activity.mMediaRecorder);
        assertTrue(activity.mCaptureButton.hasOnClickListeners());
        controller.pause().stop().destroy();
    }

    @Test
    public void aCamera2RecorderThatCannotStartLeavesTheCaptureButtonWorking() throws Exception {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, false, new Size(640, 480));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4,
                        MediaRecorder.VideoEncoder.H264, 8000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CaptureActivity.show(Engine.put(""), 2, 0, 0, 0, 0, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        CameraNewImpl camera = (CameraNewImpl) activity.mController;
        // The camera device opens asynchronously, so the test waits for it before marking the
        // preview as running.
        idleUntil(() -> ReflectionHelpers.getField(camera, "cameraDevice") != null);
        // The preview session is up, but Robolectric gives the preview no surface, so it has no size to record with.
        ReflectionHelpers.callInstanceMethod(camera, "setRunning", ReflectionHelpers.ClassParameter.from(boolean.class, true));

        // Starting the recorder fails without a preview size, so no recorder is kept and the
        // button still responds.
        activity.mCaptureButton.performClick();
        assertNull(activity.mMediaRecorder);
        assertTrue(activity.mCaptureButton.hasOnClickListeners());
        controller.pause().stop().destroy();
    }

    @Test
    public void theAudioScreenRecordsThroughTheEnginesToolsPausesWithTheScreenAndReturnsTheRecording() throws Exception {
        // Each media source reports 2000 ms, so playback of the recording has a duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The tools object is registered under the screen's id; mode 1 records audio through it,
        // and a test below shows that without it the screen fails.
        MultimediaToolsImpl tools = new MultimediaToolsImpl(Engine.put("tools"));
        long id = Engine.put(tools);
        String path = new File(app.getCacheDir(), "voice.m4a").getPath();
        // The recording goes to the caller-given path, which comes back unchanged in the result.
        CaptureActivity.show(id, 1, 0, 0, 0, 0, false, 0, false, path, 0, false, 44100, 64000, true, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CaptureActivity activity = controller.get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The audio screen starts recording as soon as it is created.
        assertTrue(activity.mIsRecording);

        // Pausing the screen pauses the recording and posts a notification whose text is the
        // paused-recording string id.
        controller.pause();
        assertEquals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED",
                shadowOf(notifications).getNotification(1879048192).extras.getString(Notification.EXTRA_TEXT));
        controller.resume();
        ShadowLooper.idleMainLooper(); // the blink timer's posts, as a live UI thread runs them
        // The capture button stops the recording, and idling lets the screen switch to playback.
        activity.mCaptureButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.mPlayButton.performClick();
        assertTrue(activity.mMediaPlayer.isPlaying());
        activity.mOkButton.performClick();
        controller.pause().stop().destroy();

        // The result returns the given path with audio/mp4 and code 0.
        assertEquals("CaptureActivity.NativeOnResult(" + id + ", \"" + path + "\", \"audio/mp4\", 0, null)", lastCall());
    }

    @Test
    public void theAudioScreenLetsGoOfItsBlinkTimerAndPlayerWhenDestroyed() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        long id = Engine.put(new MultimediaToolsImpl(Engine.put("tools")));
        String path = new File(app.getCacheDir(), "voice.m4a").getPath();
        CaptureActivity.show(id, 1, 0, 0, 0, 0, false, 0, false, path, 0, false, 44100, 64000, true, false);
        ActivityController<CaptureActivity> recording = startCapture();
        recording.pause().stop().destroy();
        // Destroying the screen while it records drops the blink timer.
        assertNull(recording.get().mBlinkTimer);

        // A second screen for the same id; this one stops the recording and plays it before it is
        // destroyed.
        CaptureActivity.show(id, 1, 0, 0, 0, 0, false, 0, false, path, 0, false, 44100, 64000, true, false);
        ActivityController<CaptureActivity> playing = startCapture();
        playing.get().mCaptureButton.performClick();
        ShadowLooper.idleMainLooper();
        playing.get().mPlayButton.performClick();
        MediaPlayer player = playing.get().mMediaPlayer;
        playing.pause().stop().destroy();
        // Destroying the screen during playback releases the player, which the shadow reports as
        // END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theAudioScreenFinishesWithCode5WhenTheEngineHasNoTools() {
        // The object under this id is a string, not MultimediaToolsImpl.
        long id = Engine.put("no tools");
        CaptureActivity.show(id, 1, 0, 0, 0, 0, false, 0, false, "x.m4a", 0, false, 44100, 64000, true, false);
        ActivityController<CaptureActivity> controller = startCapture();
        // Without tools the audio screen finishes during startup and reports code 5 with a null
        // path and MIME type.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("CaptureActivity.NativeOnResult(" + id + ", null, null, 5, null)", lastCall());
    }

    @Test
    public void theCamera2PhotoKeepsTheRequestedShapeAndThePreviewsFocusCycleTakesNoPhoto() throws Exception {
        ShadowCameraCharacteristics lens = addCamera2("0", CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, false, new Size(1600, 900), new Size(1440, 1080));
        // A non-zero minimum focus distance and AF_MODE_AUTO mark the lens as able to focus, so
        // results carrying AF states are acted on.
        lens.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        lens.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO});
        CaptureActivity.show(Engine.put(""), 0, 0, 1600, 1200, 90, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CameraNewImpl camera = (CameraNewImpl) controller.get().mController;
        assertEquals(1440, ((ImageReader) ReflectionHelpers.getField(camera, "imageReader")).getWidth());

        openPreviewSession(camera);
        // An inactive result followed by a focused-locked one, with no photo requested, must leave
        // the capture state at preview.
        for (int afState : new int[] {CaptureResult.CONTROL_AF_STATE_INACTIVE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED}) {
            captureResult(camera, afState);
        }
        assertEquals(0, (int) ReflectionHelpers.getField(camera, "captureState")); // CAPTURE_STATE_PREVIEW: no still capture
        controller.pause().stop().destroy();
    }

    /** Robolectric gives the preview no surface: the test opens the preview's session itself. */
    private static void openPreviewSession(CameraNewImpl camera) throws Exception {
        // Waits for the asynchronous open, sets a preview request builder, then opens a session
        // with no surfaces. The session is stored in onConfigured on the main looper, and idling
        // delivers that callback.
        idleUntil(() -> ReflectionHelpers.getField(camera, "cameraDevice") != null);
        CameraDevice device = ReflectionHelpers.getField(camera, "cameraDevice");
        ReflectionHelpers.setField(camera, "requestBuilder", device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        device.createCaptureSession(Arrays.asList(), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                ReflectionHelpers.setField(camera, "captureSession", session);
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
            }
        }, new Handler(Looper.getMainLooper()));
        ShadowLooper.idleMainLooper();
    }

    /** Plays a capture result with the lens's focus state (null: none reported). */
    private static void captureResult(CameraNewImpl camera, Integer afState) {
        // With a null afState the result carries no CONTROL_AF_STATE, which models a device that
        // reports no focus state.
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder();
        if (afState != null) {
            result.set(CaptureResult.CONTROL_AF_STATE, afState);
        }
        ((CameraCaptureSession.CaptureCallback) ReflectionHelpers.getField(camera, "captureCallback"))
                .onCaptureCompleted(ReflectionHelpers.getField(camera, "captureSession"), null, result.build());
    }

    @Test
    public void theCamera2FocusResetLeavesTheTriggerIdleAndAPhotoWithoutFocusStateIsTakenOnce() throws Exception {
        ShadowCameraCharacteristics lens = addCamera2("0", CameraCharacteristics.LENS_FACING_BACK,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, false, new Size(640, 480));
        lens.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        lens.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_AUTO});
        CaptureActivity.show(Engine.put(""), 0, 0, 0, 0, 90, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CameraNewImpl camera = (CameraNewImpl) controller.get().mController;
        openPreviewSession(camera);

        // A not-focused lock resets the preview request's AF trigger to idle, so the next focus
        // cycle can start.
        captureResult(camera, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED);
        CaptureRequest.Builder preview = ReflectionHelpers.getField(camera, "requestBuilder");
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_IDLE, (int) preview.get(CaptureRequest.CONTROL_AF_TRIGGER));
        camera.takePicture();
        // A result without a focus state, after takePicture, moves straight to the still capture,
        // and the state ends at picture taken.
        captureResult(camera, null);
        assertEquals(4, (int) ReflectionHelpers.getField(camera, "captureState")); // CAPTURE_STATE_PICTURE_TAKEN: no second still capture
        controller.pause().stop().destroy();
    }

    @Test
    public void theCamera2FrontPhotoIsMirroredAfterItIsTurned() throws Exception {
        // A front camera with sensor orientation 270; the test checks the preview transform for
        // it.
        addCamera2("0", CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, false,
                new Size(640, 480)).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        CaptureActivity.show(Engine.put(""), 0, 1, 0, 0, 90, false, 0, false, null, 0, false, 0, 0, false, false);
        ActivityController<CaptureActivity> controller = startCapture();
        CameraNewImpl camera = (CameraNewImpl) controller.get().mController;
        idleUntil(() -> ReflectionHelpers.getField(camera, "cameraDevice") != null);

        // The point (0,1), which points down, maps to (-1,0): turned a quarter to the left and
        // then mirrored.
        float[] down = {0, 1};
        ((Matrix) ReflectionHelpers.callInstanceMethod(camera, "getPreviewMatrix")).mapPoints(down);
        assertArrayEquals(new float[] {-1, 0}, down, 0.001f); // turned a quarter to the left, then mirrored
        controller.pause().stop().destroy();
    }

    @Test
    public void theFlashlightTurnsOnAndOffThroughTheCamera2Torch() {
        // A flash-equipped camera2 camera, so the camera2 torch is available.
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        DeviceToolsManager tools = new DeviceToolsManager();

        assertTrue(tools.flashlightSupported());
        // Turning the flashlight on sets camera "0"'s torch mode, and the static turnFlashlightOff
        // clears it.
        tools.turnFlashlightOn(true);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        DeviceToolsManager.turnFlashlightOff();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void theOldCameraHoldsTheTorchWhileOnAndAFlashlessDeviceIsLeftAlone() {
        addCamera(0);
        // The old-API torch path: FEATURE_CAMERA_FLASH is declared false first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        DeviceToolsManager tools = new DeviceToolsManager();
        assertFalse(tools.flashlightSupported());
        // With no flash declared, turning on opens no camera.
        tools.turnFlashlightOn(true);
        assertNull(((DeviceToolsManager.LegacyTorch) tools.torch).camera);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With flash declared, turning on opens camera 0 in torch mode with its preview running,
        // and turning off releases that camera.
        tools.turnFlashlightOn(true);
        Camera camera = ((DeviceToolsManager.LegacyTorch) tools.torch).camera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        tools.turnFlashlightOn(false);
        assertTrue(shadowOf(camera).isReleased());
    }
}
