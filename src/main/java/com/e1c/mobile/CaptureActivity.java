/*
 * Runs a full-screen capture screen for a native caller, in one of three modes: take a photo,
 * record a video with a camera, or record audio through native multimedia tools. The static show
 * packs the launch parameters into intent extras, and onCreate reads them back. For the camera
 * modes, onCreate then hands the preview to a CaptureController loaded by reflection; for audio,
 * it builds its own layout. Each capture goes on to a preview or playback stage, where ok finishes
 * with the file and close or back returns to capturing. The finishWith methods fill the result
 * fields, and onDestroy reports them once through NativeOnResult. The control angles are static
 * fields shared between the orientation listener and the layout code.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One onClick serves the close, capture, play and ok buttons of every mode; it tells them apart by
 * mMode and by which field holds the clicked view.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity
	implements OnClickListener
{
	/**
	 * These keys are written by show and read back by readIntentExtras. A key changed in only one
	 * of the two places reads back as 0, false or null.
	 */
	public static final String CAMERA_TYPE_EXTRA = "camera_type";
	public static final String WIDTH_EXTRA = "width";
	public static final String HEIGHT_EXTRA = "height";
	public static final String QUALITY_EXTRA = "quality";
	public static final String MONOCHROME_EXTRA = "monochrome";
	public static final String FLASHLIGHT_EXTRA = "flashlight";
	public static final String PHOTO_STAMP_EXTRA = "photostamp";
	public static final String AUDIO_OUTPUT_FILE_PATH_EXTRA = "audio_output_filepath";
	public static final String AUDIO_FORMAT_EXTRA = "audio_format";
	public static final String AUDIO_STEREO_EXTRA = "audio_stereo";
	public static final String AUDIO_SAMPLE_RATE_EXTRA = "audio_sample_rate";
	public static final String AUDIO_ENCODING_BIT_RATE_EXTRA = "audio_encoding_bit_rate";
	public static final String START_RECORDING_EXTRA = "startrecording";
	public static final String DISABLE_LISTENING_EXTRA = "disablelistening";
	private static final String NATIVE_ID_EXTRA = "native";
	private static final String MODE_EXTRA = "mode";
	/**
	 * The SDK level is read once. It selects the camera implementation and decides whether the
	 * multi-window listener is installed.
	 */
	private static final int mCurrentApiVersion = Build.VERSION.SDK_INT;
	/**
	 * onCreate clears this cache subdirectory, and startVideoRecording writes its files under
	 * mVideoDir. The two derived paths are computed once, at class initialisation, so reassigning
	 * mMediaRootDir later does not change them.
	 */
	public static String mMediaRootDir = "multimedia";
	public static String mVideoDir = mMediaRootDir + "/" + "video";
	public static String mPhotoDir = mMediaRootDir + "/" + "photo";
	/**
	 * The mode passed to show decides which extras are packed and which UI onCreate builds. Any
	 * other value packs only the native id and mode, and onCreate then takes the camera branch.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int AUDIO_MODE = 1;
	private static final int VIDEO_MODE = 2;
	/**
	 * Both values are in milliseconds. A new device angle must hold for longer than
	 * REQUEST_ORIENTATION_INTERVAL before the controls are moved to it.
	 */
	private static final int ROTATION_ANIMATION_DURATION = 300;
	private static final int REQUEST_ORIENTATION_INTERVAL = 150;
	/**
	 * These angles are in degrees, multiples of 90 from 0 to 270, and static, so every instance
	 * shares them. mCurrentAngle follows the sensor; mPreviousAngle is the angle the controls are
	 * currently drawn at.
	 */
	public static int mPreviousAngle = 0;
	public static int mCurrentAngle = 0;
	public static boolean mIsPortrait = true;
	/**
	 * show stores this index and onCreate multiplies it by 90, so index 1 starts the controls at
	 * 90 degrees.
	 */
	public static int mDeviceRotationIndex = 0;
	/**
	 * getCameraImplClass fills this on first success, and every later reflection call reuses it.
	 */
	public static Class<?> mCameraImplClass = null;
	/**
	 * These launch parameters are filled from the extras by readIntentExtras. Fields that do not
	 * belong to the current mode keep their defaults.
	 */
	public int mMode;
	public long mNativeId;
	public int mWidth;
	public int mHeight;
	public int mQuality;
	public boolean mMonochrome;
	public int mFlashMode;
	public boolean mPhotoStamp;
	public String mAudioOutputFilePath;
	public int mAudioFormat;
	public boolean mAudioStereo;
	public int mAudioSampleRate;
	public int mAudioEncodingBitRate;
	public boolean mStartRecordingOnOpen;
	public boolean mDisableListening;
	public FrameLayout mRootLayout;
	public CaptureController mController;
	/**
	 * This is true while the camera preview is live. onPictureTaken and restartAfterCapture clear
	 * it, and restartCapture sets it again. onPictureTaken checks it, so a second picture callback
	 * is ignored.
	 */
	public boolean mIsPreviewActive;
	public ImageButton mOkButton;
	public ImageButton mCloseButton;
	public ImageButton mCaptureButton;
	public ImageButton mSwitchButton;
	public Chronometer mChronometer;
	public MediaRecorder mMediaRecorder;
	public MediaPlayer mMediaPlayer;
	public boolean mIsPlaying;
	public RotatableLayout mPreviewContainer;
	public MatrixFitImageView mPictureView;
	public ImageView mMicrophoneImage;
	public TextView mElapsedText;
	public TextView mDurationText;
	public ImageButton mPlayButton;
	public SeekBar mSeekBar;
	public Handler mProgressHandler;
	public OrientationEventListener mOrientationEventListener;
	/**
	 * These result fields are what onDestroy sends to native code. Each finish method overwrites
	 * them just before calling finish.
	 */
	public int mResultCode = 0;
	public ImageButton mFlashButton;
	public Timer mBlinkTimer;
	/**
	 * This is non-null from the moment a picture is taken until its PhotoSaveTask delivers the
	 * saved path; the ok button waits on it.
	 */
	public PhotoSaveTask mPhotoTask;
	public ProgressBar mProgressBar;
	public boolean mIsRecording;
	public boolean mIsRecorderPrepared;
	/**
	 * Playback position is tracked against the wall clock, not read from the player.
	 * mPlayStartTime is the moment from which elapsed time has not yet been added to
	 * mPlayPosition.
	 */
	public long mPlayStartTime;
	public long mPlayPosition;
	public long mPauseTime;
	/**
	 * Starting at -1 guarantees that the first multi-window layout pass applies a rotation,
	 * because no screen orientation constant equals -1.
	 */
	public int mLastRotation = -1;
	/**
	 * A single calendar set to UTC is reused by formatDuration, so elapsed milliseconds can be
	 * read as hours, minutes and seconds.
	 */
	public Calendar mCalendar = Calendar.getInstance();
	public TimeZone mUtc = TimeZone.getTimeZone("UTC");
	// results
	public String mResultFilePath;
	public String mResultMimeType;
	public String mResultErrorDescription;
	
	/**
	 * This enables vector drawables loaded from resources, which the
	 * AppCompatResources.getDrawable calls for the button icons rely on.
	 */
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		String iAudioDir = mMediaRootDir + "/" + "audio";
	}
	
	@SuppressWarnings("WeakerAccess")
	@Keep
	public static void show(long iNativeId, int iMode, int iCameraType, int iWidth, int iHeight, int iQuality, boolean iMonochrome, int iFlash, boolean iPhotoStamp, String iAudioOutputFilePath, int iAudioFormat, boolean iAudioStereo, int iAudioSampleRate, int iAudioEncodingBitrate, boolean iStartRecording, boolean iDisableListening)
	{
		// Every camera query in this class makes the same call first, so the flashlight is off
		// before the camera is used.
		DeviceToolsManager.turnFlashlightOff();
		
		// The rotation is recorded here, before onCreate locks the activity to portrait, so the
		// controls can start at the angle the display had at launch.
		mDeviceRotationIndex = Utils.getDisplayRotation();

		Activity iActivity = App.sActivity;
		Intent iIntent = new Intent(iActivity, CaptureActivity.class);

		Bundle iExtras = new Bundle();
		iExtras.putLong(NATIVE_ID_EXTRA, iNativeId);
		iExtras.putInt(MODE_EXTRA, iMode);

		switch (iMode)
		{
			case NORMAL_MODE:
				iExtras.putInt(CAMERA_TYPE_EXTRA, iCameraType);
				iExtras.putInt(WIDTH_EXTRA, iWidth);
				iExtras.putInt(HEIGHT_EXTRA, iHeight);
				iExtras.putInt(QUALITY_EXTRA, iQuality);
				iExtras.putBoolean(MONOCHROME_EXTRA, iMonochrome);
				iExtras.putInt(FLASHLIGHT_EXTRA, iFlash);
				iExtras.putBoolean(PHOTO_STAMP_EXTRA, iPhotoStamp);
				// Camera launches stay out of the recent-apps list. Audio launches use SINGLE_TOP
				// instead, and setFlags replaces rather than adds, so each mode gets exactly one
				// flag.
				iIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				break;
			case AUDIO_MODE:
				iExtras.putString(AUDIO_OUTPUT_FILE_PATH_EXTRA, iAudioOutputFilePath);
				iExtras.putInt(AUDIO_FORMAT_EXTRA, iAudioFormat);
				iExtras.putBoolean(AUDIO_STEREO_EXTRA, iAudioStereo);
				iExtras.putInt(AUDIO_SAMPLE_RATE_EXTRA, iAudioSampleRate);
				iExtras.putInt(AUDIO_ENCODING_BIT_RATE_EXTRA, iAudioEncodingBitrate);
				iExtras.putBoolean(START_RECORDING_EXTRA, iStartRecording);
				iExtras.putBoolean(DISABLE_LISTENING_EXTRA, iDisableListening);
				iIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case VIDEO_MODE:
				iExtras.putInt(CAMERA_TYPE_EXTRA, iCameraType);
				iExtras.putInt(QUALITY_EXTRA, iQuality);
				iIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				break;
		}

		iIntent.putExtras(iExtras);
		iActivity.startActivity(iIntent);
	}

	/**
	 * Returns true when at least one camera exists. Any exception from the camera query gives
	 * false rather than propagating.
	 */
	@SuppressWarnings("WeakerAccess")
	@Keep
	public static boolean isCameraSupported()
	{
		DeviceToolsManager.turnFlashlightOff();
		
		try
		{
			return Camera.getNumberOfCameras() > 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Asks the static method of the same name on the chosen implementation class. If no class
	 * could be loaded, getDeclaredMethod on null throws, and the catch returns false.
	 */
	@SuppressWarnings("WeakerAccess")
	@Keep
	public static boolean isSpecificDeviceCameraSupported(int iDeviceNumber)
	{
		if (!isCameraSupported())
			return false;

		DeviceToolsManager.turnFlashlightOff();

		try
		{
			Class<?> iCameraClass = getCameraImplClass();
			Method iMethod = iCameraClass.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class);
			// The class object is passed as the receiver; for a static method the receiver is
			// ignored. The result is unboxed from Boolean.
			return (Boolean) iMethod.invoke(iCameraClass, iDeviceNumber);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Returns null when the device camera is unsupported or the reflective call fails. Otherwise
	 * it returns the implementation's array unchanged.
	 */
	@SuppressWarnings("WeakerAccess")
	@Keep
	public static int[] getSupportedCameraResolutions(int iDeviceNumber)
	{
		if (!isSpecificDeviceCameraSupported(iDeviceNumber))
			return null;

		DeviceToolsManager.turnFlashlightOff();

		try
		{
			Class<?> iCameraClass = getCameraImplClass();
			Method iMethod = iCameraClass.getDeclaredMethod("getSupportedCameraResolutions", int.class);
			return (int[]) iMethod.invoke(iCameraClass, iDeviceNumber);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Reflectively calls hasSeveralCameras on the implementation class; any failure counts as a
	 * single camera. addControls uses this to decide on the switch button.
	 */
	@SuppressWarnings("WeakerAccess")
	public static boolean hasMultipleCameras()
	{
		try
		{
			Class<?> iCameraClass = getCameraImplClass();
			Method iMethod = iCameraClass.getDeclaredMethod("hasSeveralCameras");
			return (Boolean) iMethod.invoke(iCameraClass);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Loads the implementation class lazily. From API 22 (LOLLIPOP_MR1), CameraNewImpl is used
	 * when its isCamera2ApiSupported returns true; otherwise CameraOldImpl is loaded. An exception
	 * anywhere in the block, including in the CameraNewImpl probe, leaves the field null for this
	 * call, and the next call tries again.
	 */
	public static Class<?> getCameraImplClass()
	{
		if (mCameraImplClass == null)
		{
			try
			{
				if (mCurrentApiVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
				{
					Class<?> iNewCameraClass = Class.forName("com.e1c.mobile.CameraNewImpl");
					// The cast to the primitive boolean unboxes the reflective Boolean result.
					if ((boolean) iNewCameraClass.getDeclaredMethod("isCamera2ApiSupported").invoke(iNewCameraClass))
                        mCameraImplClass = iNewCameraClass;
				}

				if (mCameraImplClass == null)
					mCameraImplClass = Class.forName("com.e1c.mobile.CameraOldImpl");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return mCameraImplClass;
	}
	
	/**
	 * Instantiates the implementation through its no-argument constructor, so every implementation
	 * must declare one. On any failure, including a null class, it logs and returns null, and
	 * onCreate then skips init.
	 */
	@SuppressWarnings("ConstantConditions")
	public static CaptureController createController()
	{
		try
		{
			return (CaptureController) getCameraImplClass().getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * These are implemented in native code. Each takes the session's mNativeId, which show
	 * received from the native caller.
	 */
	public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long iNativeId);
	public static native String NativeGetPhotoStampString(long iNativeId);
	public static native void NativeOnResult(long iNativeId, String iFilePath, String iMimeType, int iResultCode, String iErrorDescription);

	/*
	 Called with the taken picture: shows its preview and saves it in the background.
	 */
	@SuppressWarnings("unused")
	public void onPictureTaken(final Bitmap iBitmap, final Matrix iMatrix, final byte[] iData)
	{
		// The flag is cleared on the calling thread, before the UI work is posted, so a second
		// callback that arrives before the runnable runs is already ignored.
		if (mIsPreviewActive)
		{
			mIsPreviewActive = false;
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Order matters here. The preview is paused, then removeControlsOf detaches
					// and nulls the button fields, then the root is emptied of everything else.
					// Only after that are the preview views and the save task added on a clean
					// root.
					getController(CaptureActivity.this).pause();
					removeControlsOf(CaptureActivity.this);
					getRootLayout(CaptureActivity.this).removeAllViews();
					showPhotoPreview(CaptureActivity.this, iBitmap, iMatrix);
					// The task gets the controller because processPhoto runs on the task's
					// background thread. The same bitmap and matrix are shown immediately, while
					// saving continues.
					setPhotoTask(CaptureActivity.this, new PhotoSaveTask(getController(CaptureActivity.this), iBitmap, iMatrix, iData));
					getPhotoTask(CaptureActivity.this).execute();
				}
			});
		}
	}

	@Override
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle iBundle)
	{
		super.onCreate(iBundle);

        // If the native check throws, the activity closes before any layout is built. mNativeId is
        // still 0 then, so onDestroy reports nothing.
        try
        {
            PushNotificationService.NativeFake(); // Checks that the native part is available.
        }
        catch (Throwable e)
        {
            super.finish();
            return;
        }

        // requestWindowFeature must run before any content is set on the window, so this call has
        // to stay ahead of setContentView.
        setupFullscreenWindow();

        int iCameraType = readIntentExtras();
        mRootLayout = new FrameLayout(this);
        setContentView(mRootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Each opening clears the media cache subdirectory. Files left there by an earlier session
        // are deleted before this session writes its own.
        Utils.clearCacheSubdirectory(mMediaRootDir);

        if (mMode == AUDIO_MODE)
        {
            // Audio mode follows the orientation of the activity underneath and never creates the
            // orientation listener or a controller.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            setupAudioRecordingLayout();
            if (mStartRecordingOnOpen)
                startAudioRecording();
        }
        else
        {
            // Camera modes start the controls at the display rotation recorded by show; for
            // example, index 3 gives 270. The activity itself is locked to portrait, and the
            // controls rotate instead of the layout.
            mPreviousAngle = mCurrentAngle = mDeviceRotationIndex * 90;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mIsPortrait = Utils.isPortrait();
            // When Utils.isPortrait reports false, mPreviousAngle starts at 270, and
            // adjustRotation later adds 90 for this same case.
            if (!mIsPortrait)
                mPreviousAngle = 270;
            
            mRootLayout.setBackgroundColor(Color.BLACK);
            
            mController = createController();
            
            if (mController != null)
                mController.init(this, mRootLayout, iCameraType, mMode, mQuality, mWidth, mHeight, mMonochrome, mFlashMode, mPhotoStamp);

            mIsPreviewActive = true;
            // The listener is only created here; onStart enables it and onStop disables it.
            createOrientationListener();
        }

        // From API 24, in multi-window mode, the whole root is counter-rotated to match the
        // current screen orientation; for example, landscape gives -90 degrees. The rotation is
        // applied only when the orientation differs from mLastRotation, so repeated layout passes
        // do not reapply it.
        if (mCurrentApiVersion >= Build.VERSION_CODES.N)
        {
            ViewTreeObserver iTreeObserver = mRootLayout.getViewTreeObserver();
            iTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout()
                {
                    if (isInMultiWindowMode())
                    {
                        int iOrientation = Utils.getCurrentOrientation();
                        if (getLastRotation(CaptureActivity.this) != iOrientation)
                        {
                            switch (iOrientation)
                            {
                                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                                    getRootLayout(CaptureActivity.this).setRotation(-90.0f);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                                    getRootLayout(CaptureActivity.this).setRotation(0.0f);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                                    getRootLayout(CaptureActivity.this).setRotation(-270.0f);
                                    break;
                                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                                    getRootLayout(CaptureActivity.this).setRotation(-180.0f);
                                    break;
                            }

                            setLastRotation(CaptureActivity.this, iOrientation);
                        }
                    }
                }
            });
        }
	}

	// Reads the launch parameters; returns the camera type, or -1 for the audio mode.
	public final int readIntentExtras()
	{
		// Without extras, every field keeps its default and -1 is returned. onCreate then builds
		// the camera UI, because mMode stays 0.
		Bundle iExtras = getIntent().getExtras();

		if (iExtras != null)
		{
			mNativeId = iExtras.getLong(NATIVE_ID_EXTRA);
			mMode = iExtras.getInt(MODE_EXTRA);

			switch (mMode)
			{
				case NORMAL_MODE:
				{
					int iCameraType = iExtras.getInt(CAMERA_TYPE_EXTRA);
					mWidth = iExtras.getInt(WIDTH_EXTRA);
					mHeight = iExtras.getInt(HEIGHT_EXTRA);
					mQuality = iExtras.getInt(QUALITY_EXTRA);
					mMonochrome = iExtras.getBoolean(MONOCHROME_EXTRA);
					mFlashMode = iExtras.getInt(FLASHLIGHT_EXTRA);
					mPhotoStamp = iExtras.getBoolean(PHOTO_STAMP_EXTRA);
					return iCameraType;
				}
				case AUDIO_MODE:
					mAudioOutputFilePath = iExtras.getString(AUDIO_OUTPUT_FILE_PATH_EXTRA);
					mAudioFormat = iExtras.getInt(AUDIO_FORMAT_EXTRA);
					mAudioStereo = iExtras.getBoolean(AUDIO_STEREO_EXTRA);
					mAudioSampleRate = iExtras.getInt(AUDIO_SAMPLE_RATE_EXTRA);
					mAudioEncodingBitRate = iExtras.getInt(AUDIO_ENCODING_BIT_RATE_EXTRA);
					mStartRecordingOnOpen = iExtras.getBoolean(START_RECORDING_EXTRA);
					mDisableListening = iExtras.getBoolean(DISABLE_LISTENING_EXTRA);
					break;
				case VIDEO_MODE:
				{
					int iCameraType = iExtras.getInt(CAMERA_TYPE_EXTRA);
					mQuality = iExtras.getInt(QUALITY_EXTRA);
					return iCameraType;
				}
			}
		}

		return -1;
	}

	/**
	 * Static accessors like this one let the anonymous listeners and PhotoSaveTask reach instance
	 * fields through the activity passed in.
	 */
	public static FrameLayout getRootLayout(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mRootLayout;
	}

	public static CaptureController getController(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mController;
	}

	/**
	 * The stamp text is produced by native code for this session's mNativeId.
	 */
	@SuppressWarnings("unused")
	public String getPhotoStampText()
	{
		return NativeGetPhotoStampString(mNativeId);
	}

	/**
	 * Clears the path and MIME type but keeps whatever description is already set. Nothing is sent
	 * here; onDestroy reports the result after finish.
	 */
	public void finishWithCode(int iCode)
	{
		mResultFilePath = null;
		mResultMimeType = null;
		mResultCode = iCode;
		finish();
	}

	/**
	 * Reports code 2 together with the given description, and no file.
	 */
	public void finishWithError(String iResultError)
	{
		mResultFilePath = null;
		mResultMimeType = null;
		mResultCode = 2;
		mResultErrorDescription = iResultError;

		finish();
	}

	/**
	 * Reports code 3 together with the given text as the description, and no file.
	 */
	public void finishWithWarning(String iWarning)
	{
		mResultFilePath = null;
		mResultMimeType = null;
		mResultCode = 3;
		mResultErrorDescription = iWarning;

		finish();
	}

	/**
	 * Keeps mResultFilePath as it was set earlier, by PhotoSaveTask for a photo, and reports it
	 * with code 0.
	 */
	public void finishWithImage()
	{
		mResultMimeType = "image/jpeg";
		mResultCode = 0;
		finish();
	}

	/**
	 * Keeps the path chosen in startVideoRecording; releaseRecorder nulls that path if stopping
	 * the recorder failed.
	 */
	public void finishWithVideo()
	{
		mResultMimeType = "video/mp4";
		mResultCode = 0;
		finish();
	}

	/**
	 * mAudioFormat 0 is reported as audio/mp4; every other value is reported as audio/wav.
	 */
	public void finishWithAudio()
	{
		mResultMimeType = mAudioFormat == 0 ? "audio/mp4" : "audio/wav";
		mResultCode = 0;
		finish();
	}

	/**
	 * Reports code 4 with no file. The back button reports code 1 instead, through onBackPressed.
	 */
	public void finishWithCancel()
	{
		mResultFilePath = null;
		mResultMimeType = null;
		mResultCode = 4;
		finish();
	}

	// Called once the video recorder has been started.
	public void onRecordingStarted()
	{
		mIsRecording = true;
		mMediaRecorder.start();
		mCaptureButton.setOnClickListener(this);
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
	}

	// Rotation to apply to a captured picture for the current device angle.
	public int computeCameraRotation(boolean iBackCamera)
	{
		switch (mCurrentAngle)
		{
			case 0:
				if (mIsPortrait)
					return iBackCamera ? 90 : 270;
				return 0;
			case 90:
				if (!mIsPortrait)
					return iBackCamera ? 270 : 90;
				return 0;
			case 180:
				if (mIsPortrait)
					return iBackCamera ? 270 : 90;
				return 180;
			case 270:
				if (mIsPortrait)
					return 180;
				return iBackCamera ? 90 : 270;
		}

		return 0;
	}

	/**
	 * Creates the listener only once. It starts by remembering mPreviousAngle, so the first
	 * reading at the same angle does not start the delay timer.
	 */
	public final void createOrientationListener()
	{
		if (mOrientationEventListener == null)
		{
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
			{
				public long mRememberedTime = 0;
				public int mRememberedAngle = getPreviousAngle();
				
				@Override
				public void onOrientationChanged(int iOrientation)
				{
					if (iOrientation != ORIENTATION_UNKNOWN)
					{
						// Snaps the sensor degrees to the nearest quarter turn, counter-rotated.
						// For example, 10 gives 395/90*90 = 360, which normalises to 0; 100 gives
						// 305/90*90 = 270. The input range 0 to 359 yields 0 to 360, and
						// normalizeActivityAngle folds 360 back to 0.
						setCurrentAngle(normalizeActivityAngle(CaptureActivity.this, (405 - iOrientation) / 90 * 90));
						if (mRememberedAngle != getCurrentAngle())
						{
							mRememberedTime = System.currentTimeMillis();
							mRememberedAngle = getCurrentAngle();
						}
						
					}

					// Controls move only when an angle has stayed unchanged for over 150 ms. The
					// check runs on the next sensor event, including ORIENTATION_UNKNOWN ones, and
					// resetting the time to 0 makes each change act once.
					if (mRememberedTime != 0 && System.currentTimeMillis() - mRememberedTime > REQUEST_ORIENTATION_INTERVAL)
					{
						mRememberedTime = 0;

						if (getPreviousAngle() != getCurrentAngle())
						{
							Utils.logQuietly(this + ".onOrientationChanged() mPreviousAngle = " + getPreviousAngle() + ", mCurrentAngle = " + getCurrentAngle());
							// The gravity is repositioned first and the rotation animated second.
							// mPreviousAngle is updated last, because the animation starts from
							// it.
							moveControlsOf(CaptureActivity.this, getCurrentAngle());
							rotateControlsAnimated(CaptureActivity.this, getPreviousAngle(), getCurrentAngle());
							setPreviousAngle(getCurrentAngle());
						}

					}

				}
			};
		}
	}

	/**
	 * Subtracts whole turns only; negative angles come back unchanged. Every caller here passes
	 * values of 0 or more.
	 */
	public final int normalizeAngle(int iAngle)
	{
		while (iAngle >= 360)
			iAngle -= 360;

		return iAngle;
	}
	
	public static int normalizeActivityAngle(CaptureActivity iCaptureActivity, int iAngle)
	{
		return iCaptureActivity.normalizeAngle(iAngle);
	}
	
	/**
	 * When Utils.isPortrait reported false in onCreate, a quarter turn is added; for example, 270
	 * becomes 360, which normalises to 0.
	 */
	public final int adjustRotation(int iAngle)
	{
		if (!mIsPortrait)
			iAngle = normalizeAngle(iAngle + 90);
		
		return iAngle;
	}
	
	/**
	 * With fillAfter, the view keeps the end angle once the animation has finished. The pivot is
	 * in pixels relative to the view.
	 */
	public final Animation createRotateAnimation(int iFromAngle, int iToAngle, float iPivotX, float iPivotY)
	{
		// take the short way between 0 and 270 degrees
		if (iFromAngle == 0 && iToAngle == 270)
			iFromAngle = 360;
		else if (iFromAngle == 270 && iToAngle == 0)
			iToAngle = 360;

		Animation iAnimation = new RotateAnimation(iFromAngle, iToAngle, iPivotX, iPivotY);
		iAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		iAnimation.setFillAfter(true);
		iAnimation.setFillEnabled(true);

		return iAnimation;
	}
	
	public static ImageButton getCaptureButton(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mCaptureButton;
	}
	
	public static int getLastRotation(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mLastRotation;
	}
	
	public static int setLastRotation(CaptureActivity iCaptureActivity, int iLastRotation)
	{
		return iCaptureActivity.mLastRotation = iLastRotation;
	}
	
	public static int getCurrentAngle()
	{
		return mCurrentAngle;
	}
	
	public static int setCurrentAngle(int iCurrentAngle)
	{
		return mCurrentAngle = iCurrentAngle;
	}
	
	public static int getPreviousAngle()
	{
		return mPreviousAngle;
	}
	
	public static int setPreviousAngle(int iPreviousAngle)
	{
		return mPreviousAngle = iPreviousAngle;
	}
	
	public static MediaPlayer getMediaPlayer(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mMediaPlayer ;
	}
	
	@SuppressWarnings("UnusedReturnValue")
	public static MediaPlayer setMediaPlayer(CaptureActivity iCaptureActivity, MediaPlayer iMediaPlayer)
	{
		return iCaptureActivity.mMediaPlayer = iMediaPlayer;
	}
	
	public static boolean isPlaybackActive(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mIsPlaying;
	}
	
	public static String getOutputPath(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mResultFilePath;
	}
	
	@SuppressWarnings("UnusedReturnValue")
	public static String setOutputPath(CaptureActivity iCaptureActivity, String iOutputPath)
	{
		return iCaptureActivity.mResultFilePath = iOutputPath;
	}

	public static Handler getProgressHandler(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mProgressHandler;
	}
	
	public static void rotateControlsAnimated(CaptureActivity iCaptureActivity, int iPreviousAngle, int iCurrentAngle)
	{
		iCaptureActivity.rotateControlsWithAnimation(iPreviousAngle, iCurrentAngle);
	}
	
	public static void moveControlsOf(CaptureActivity iCaptureActivity, int iAngle)
	{
		iCaptureActivity.moveControlsTo(iAngle);
	}
	
	public static void removeControlsOf(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.removeControlButtons();
	}
	
	/**
	 * Applies the angle without animation. The capture button holds its angle through a
	 * zero-length-span animation kept by fillAfter, so its own rotation property is reset to 0 to
	 * avoid adding the two. The close button is turned only when no preview container exists,
	 * because that container rotates as a whole.
	 */
	public final void rotateControls(int iAngle)
	{
		Utils.logQuietly(this + ".rotateControls( " + iAngle + " )");
		
		iAngle = adjustRotation(iAngle);

		if (mCaptureButton != null)
		{
			mCaptureButton.setRotation(0);
			mCaptureButton.startAnimation(createRotateAnimation(iAngle, iAngle, mCaptureButton.getWidth() >> 1, mCaptureButton.getHeight() >> 1));
		}

		if (mFlashButton != null)
		{
			mFlashButton.setRotation(iAngle);
		}
		
		if (mSwitchButton != null)
		{
			mSwitchButton.setRotation(iAngle);
		}

		if (mMode == VIDEO_MODE && mChronometer != null)
		{
			mChronometer.setPivotX(mChronometer.getWidth() >> 1);
			mChronometer.setPivotY(mChronometer.getHeight() >> 1);
			mChronometer.setRotation(iAngle);
		}

		if (mPreviewContainer == null)
		{
			if (mCloseButton != null)
				mCloseButton.setRotation(iAngle);
		}

	}
	
	/**
	 * Both angles are adjusted the same way as in rotateControls. The buttons' rotation properties
	 * are reset to 0 so the animation supplies the whole angle; the chronometer and the preview
	 * container jump straight to the new angle.
	 */
	public final void rotateControlsWithAnimation(int iPreviousAngle, int iCurrentAngle)
	{
		Utils.logQuietly(CaptureActivity.this + ".rotateControlsWithAnimation( " + iPreviousAngle + ", " + iCurrentAngle + " )");
		
		iPreviousAngle = adjustRotation(iPreviousAngle);
		iCurrentAngle = adjustRotation(iCurrentAngle);
		
		if (mCaptureButton != null)
		{
			mCaptureButton.setRotation(0);
			mCaptureButton.startAnimation(createRotateAnimation(iPreviousAngle, iCurrentAngle, mCaptureButton.getWidth() >> 1, mCaptureButton.getHeight() >> 1));
		}

		if (mFlashButton != null)
		{
			mFlashButton.setRotation(0);
			mFlashButton.startAnimation(createRotateAnimation(iPreviousAngle, iCurrentAngle, mFlashButton.getWidth() >> 1, mFlashButton.getHeight() >> 1));
		}
		
		if (mSwitchButton != null)
		{
			mSwitchButton.setRotation(0);
			mSwitchButton.startAnimation(createRotateAnimation(iPreviousAngle, iCurrentAngle, mSwitchButton.getWidth() >> 1, mSwitchButton.getHeight() >> 1));
		}

		if (mMode == VIDEO_MODE && mChronometer != null)
		{
			mChronometer.setPivotX(mChronometer.getWidth() >> 1);
			mChronometer.setPivotY(mChronometer.getHeight() >> 1);
			mChronometer.setRotation(iCurrentAngle);
		}

		if (mPreviewContainer == null)
		{
			if (mCloseButton != null)
			{
				mCloseButton.setRotation(0);
				mCloseButton.startAnimation(createRotateAnimation(iPreviousAngle, iCurrentAngle, mCloseButton.getWidth() >> 1, mCloseButton.getHeight() >> 1));
			}
		}
		else
		{
			mPreviewContainer.setRotation(iCurrentAngle);
		}

	}

	/**
	 * Re-applies the gravity for the new angle to each control that exists. The early return
	 * leaves the audio layout's close button fixed at top-left.
	 */
	public final void moveControlsTo(int iAngle)
	{
		Utils.logQuietly(CaptureActivity.this + ".moveControls( " + iAngle + " )");
		
		if (mCaptureButton != null)
			mCaptureButton.setLayoutParams(getCaptureButtonLayout(iAngle));

		if (mSwitchButton != null)
			mSwitchButton.setLayoutParams(getSwitchButtonLayout(iAngle));

		if (mFlashButton != null)
			mFlashButton.setLayoutParams(getFlashButtonLayout(iAngle));

		if (mMode == VIDEO_MODE && mChronometer != null)
			mChronometer.setLayoutParams(getChronometerLayout(iAngle));

		if (mMode == AUDIO_MODE)
			return;

		if (mPreviewContainer == null && mCloseButton != null)
			mCloseButton.setLayoutParams(getCloseButtonLayout(iAngle, true));
	}

	/**
	 * Clears the keep-screen-on flag that startAudioRecording set. Then it finishes at once when
	 * listening is disabled; otherwise it shows the player when a result path was recorded, or
	 * goes back to capturing when none was.
	 */
	public final void onStopRecordingPressed()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		stopRecording();

		if (mDisableListening)
		{
			finishWithAudio();
		}
		else
		{
			if (mResultFilePath != null)
				setupPlayerUi();
			else
				restartCapture();
		}
	}
	
	public static ProgressBar getProgressBar(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mProgressBar;
	}
	
	public static PhotoSaveTask setPhotoTask(CaptureActivity iCaptureActivity, PhotoSaveTask iPhotoTask)
	{
		return iCaptureActivity.mPhotoTask = iPhotoTask;
	}
	
	public static PhotoSaveTask getPhotoTask(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mPhotoTask;
	}
	
	/**
	 * When adding, each button is created only if its field is null, except the close button,
	 * which addCloseButton always creates anew.
	 */
	@SuppressWarnings({"WeakerAccess", "unused"})
	public void updateControls(boolean iAddControls)
	{
		if (iAddControls)
			addControls();
		else
			removeControlButtons();
	}
	
	public static int getFlashMode(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mFlashMode;
	}
	
	public static int setFlashMode(CaptureActivity iCaptureActivity, int iFlashMode)
	{
		return iCaptureActivity.mFlashMode = iFlashMode;
	}
	
	public static void refreshFlashIcon(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.updateFlashIcon();
	}
	
	/**
	 * Flash mode 0 shows the off icon, 1 the on icon, and any other value, including 2 from the
	 * click cycle, the auto icon.
	 */
	public final void updateFlashIcon()
	{
		int iActiveIconResource = R.drawable.camera_flash_auto_btn;
		switch (mFlashMode)
		{
			case 0:
				iActiveIconResource = R.drawable.camera_flash_off_btn;
				break;
			case 1:
				iActiveIconResource = R.drawable.camera_flash_on_btn;
				break;
		}
		mFlashButton.setImageDrawable(AppCompatResources.getDrawable(this, iActiveIconResource));
	}
	
	/**
	 * The red background is used only for a preview close button outside audio mode; camera and
	 * audio screens use the plain one. iCameraMode chooses angle-dependent placement over the
	 * fixed top-left corner.
	 */
	public final void addCloseButton(FrameLayout iContainer, boolean iCameraMode)
	{
		mCloseButton = new ImageButton(this);
		mCloseButton.setBackgroundResource(iCameraMode || mMode == AUDIO_MODE ? R.drawable.round_btn_back : R.drawable.round_btn_back_red);
		mCloseButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_close));
		mCloseButton.setOnClickListener(this);

		iContainer.addView(mCloseButton, getCloseButtonLayout(mCurrentAngle, iCameraMode));
	}
	
	/**
	 * Does nothing if the button already exists, so repeated addControls calls do not stack switch
	 * buttons.
	 */
	public final void addSwitchCameraButton()
	{
		if (mSwitchButton != null)
			return;
		
		mSwitchButton = new ImageButton(this);
		mSwitchButton.setBackgroundResource(R.drawable.round_btn_back);
		mSwitchButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.camera_switch));
		mRootLayout.addView(mSwitchButton, getSwitchButtonLayout(mCurrentAngle));
		mSwitchButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg)
			{
				getController(CaptureActivity.this).switchCamera();
			}
		});
	}
	
	public final void addFlashButton()
	{
		if (mFlashButton != null)
			return;

		mFlashButton = new ImageButton(this);
		mFlashButton.setBackgroundResource(R.drawable.round_btn_back);
		updateFlashIcon();
		mFlashButton.setScaleType(ScaleType.FIT_CENTER);
		mRootLayout.addView(mFlashButton, getFlashButtonLayout(mCurrentAngle));
		mFlashButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg)
			{
				// Cycles the flash mode 0, 1, 2, 0. It then updates the icon and tells the
				// controller, so the UI and the camera stay in step.
				setFlashMode(CaptureActivity.this, (getFlashMode(CaptureActivity.this) + 1) % 3);
				refreshFlashIcon(CaptureActivity.this);
				getController(CaptureActivity.this).setFlashMode(getFlashMode(CaptureActivity.this));
			}
		});
	}
	
	/**
	 * Button type codes are 0 for switch, 1 for flash, 3 for chronometer and 4 for close. Any
	 * other code, such as 2 from getCaptureButtonLayout, falls through to bottom centre, or top
	 * centre at 180 degrees. Angles without their own case take the default placement of their
	 * button type.
	 */
	@SuppressLint("RtlHardcoded")
	public final int computeGravity(int iRotationAngle, int iButtonType)
	{
		switch (iButtonType)
		{
			// BUTTON_FLASH
			case 1:
			{
				switch (iRotationAngle)
				{
					case 180:
						return Gravity.TOP | Gravity.RIGHT;
					case 270:
						return Gravity.TOP | Gravity.LEFT;
				}
				
				return Gravity.BOTTOM | Gravity.LEFT;
			}
			// BUTTON_SWITCH
			case 0:
			{
				if (iRotationAngle != 180)
					return Gravity.BOTTOM | Gravity.RIGHT;
				return Gravity.TOP | Gravity.LEFT;
			}
			// BUTTON_CHRONOMETER
			case 3:
			{
				switch (iRotationAngle)
				{
					case 90:
						return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
					case 270:
						return Gravity.CENTER_VERTICAL | Gravity.LEFT;
					case 180:
						return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				}
				return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			}
			// BUTTON_CLOSE
			case 4:
			{
				switch (iRotationAngle)
				{
					case 90:
						return Gravity.TOP | Gravity.RIGHT;
					case 270:
						return Gravity.BOTTOM | Gravity.LEFT;
					case 180:
						return Gravity.BOTTOM | Gravity.RIGHT;
				}
				return Gravity.TOP | Gravity.LEFT;
			}
		}
		
		if (iRotationAngle != 180)
			return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
	}
	
	public final FrameLayout.LayoutParams getCaptureButtonLayout(int iAngle)
	{
		Utils.logQuietly(CaptureActivity.this + ".getCaptureButtonLayout( " + iAngle + " )");
		
		// The capture button is a 64 dp square with 10 dp margins on every side.
		final int iSideSize = Utils.dpToPx(this, 64);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSideSize, iSideSize);
		final int iMargin = Utils.dpToPx(this, 10);
		iLayoutParams.setMargins(iMargin, iMargin, iMargin, iMargin);
		iLayoutParams.gravity = computeGravity(iAngle, 2);

		return iLayoutParams;
	}

	public final FrameLayout.LayoutParams getSwitchButtonLayout(int iAngle)
	{
		final int iSideSize = Utils.dpToPx(this, 56);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSideSize, iSideSize);
		final int iMargin = Utils.dpToPx(this, 10);
		iLayoutParams.setMargins(iMargin, iMargin, iMargin, iMargin);
		iLayoutParams.gravity = computeGravity(iAngle, 0);

		return iLayoutParams;
	}

	public final FrameLayout.LayoutParams getFlashButtonLayout(int iAngle)
	{
		final int iSideSize = Utils.dpToPx(this, 56);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSideSize, iSideSize);
		final int iMargin = Utils.dpToPx(this, 10);
		iLayoutParams.setMargins(iMargin, iMargin, iMargin, iMargin);
		iLayoutParams.gravity = computeGravity(iAngle, 1);

		return iLayoutParams;
	}

	public final FrameLayout.LayoutParams getChronometerLayout(int iAngle)
	{
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = computeGravity(iAngle, 3);

		return iLayoutParams;
	}

	@SuppressLint("RtlHardcoded")
	public final FrameLayout.LayoutParams getCloseButtonLayout(int iAngle, boolean iCameraMode)
	{
		final int iSideSize = Utils.dpToPx(this, 48);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSideSize, iSideSize);
		final int iMargin = Utils.dpToPx(this, 10);
		iLayoutParams.setMargins(iMargin, iMargin, iMargin, iMargin);
		iLayoutParams.gravity = iCameraMode ? computeGravity(iAngle, 4) : Gravity.TOP | Gravity.LEFT;

		return iLayoutParams;
	}

	/**
	 * Short-circuits, so the controller is consulted only when the package manager reports a
	 * camera flash; a null controller gives false.
	 */
	public final boolean isFlashAvailable()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && mController != null && mController.hasFlash();
	}

	/**
	 * Created once per field lifetime. In audio mode the background is grey, and only the photo
	 * mode uses the photo icon with 3 dp padding; audio and video use the record icon.
	 */
	public final void addCaptureButton()
	{
		Utils.logQuietly(CaptureActivity.this + ".addCaptureButton() mCaptureButton = " + mCaptureButton);
		
		if (mCaptureButton == null)
		{
			mCaptureButton = new ImageButton(this);
			mCaptureButton.setBackground(AppCompatResources.getDrawable(this, mMode == AUDIO_MODE ? R.drawable.round_btn_back_grey : R.drawable.round_btn_back));
			mCaptureButton.setImageDrawable(AppCompatResources.getDrawable(this, mMode == NORMAL_MODE ? R.drawable.photo_capture : R.drawable.record_start));
			mCaptureButton.setOnClickListener(this);

			if (mMode == NORMAL_MODE)
			{
				final int iPadding = Utils.dpToPx(this, 3);

				mCaptureButton.setScaleType(ScaleType.FIT_CENTER);
				mCaptureButton.setPadding(iPadding, iPadding, iPadding, iPadding);
			}

			mRootLayout.addView(mCaptureButton, getCaptureButtonLayout(mCurrentAngle));
		}
	}

	/**
	 * Always runs rotateControls at the end, so freshly created controls appear at the current
	 * angle without animation.
	 */
	public final void addControls()
	{
		Utils.logQuietly(CaptureActivity.this + ".addButtons()");
		
		addCloseButton(mRootLayout, true);
		addCaptureButton();

		if (hasMultipleCameras())
			addSwitchCameraButton();

		if (mMode == NORMAL_MODE && isFlashAvailable())
			addFlashButton();

		if (mMode == VIDEO_MODE)
			addChronometer();

		rotateControls(mCurrentAngle);
	}
	
	/**
	 * Detaches listeners and nulls the fields, so the add methods recreate the buttons later. The
	 * chronometer is removed only in video mode; in audio mode it belongs to the fixed layout and
	 * stays.
	 */
	public final void removeControlButtons()
	{
		Utils.logQuietly(CaptureActivity.this + ".removeControls()");
		
	    if (mCloseButton != null)
        {
			mCloseButton.setOnClickListener(null);
        	mRootLayout.removeView(mCloseButton);
			mCloseButton = null;
        }
	    
	    if (mCaptureButton != null)
        {
			mCaptureButton.setOnClickListener(null);
        	mRootLayout.removeView(mCaptureButton);
			mCaptureButton = null;
        }
	    
	    if (mSwitchButton != null)
        {
			mSwitchButton.setOnClickListener(null);
        	mRootLayout.removeView(mSwitchButton);
			mSwitchButton = null;
        }
	    
	    if (mFlashButton != null)
        {
			mFlashButton.setOnClickListener(null);
        	mRootLayout.removeView(mFlashButton);
			mFlashButton = null;
        }
	    
	    if (mMode == VIDEO_MODE && mChronometer != null)
	    {
	    	mChronometer.stop();
        	mRootLayout.removeView(mChronometer);
			mChronometer = null;
	    }
	}

	/**
	 * Shows the taken picture in a full-size RotatableLayout with ok and close buttons. The
	 * container is rotated to the current angle, so the whole preview turns together.
	 */
	public final void addPhotoPreviewViews(Bitmap iBitmap, Matrix iMatrix)
	{
		mPreviewContainer = new RotatableLayout(this);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		iLayoutParams.gravity = Gravity.CENTER;
		mRootLayout.addView(mPreviewContainer, iLayoutParams);

		mPictureView = new MatrixFitImageView(this);
		mPictureView.setImageBitmap(iBitmap);
		
		// With a matrix, MatrixFitImageView fits the transformed bitmap in onMeasure. Without one,
		// the image view keeps the bitmap's aspect ratio.
		if (iMatrix != null)
		{
			mPictureView.setScaleType(ScaleType.MATRIX);
			mPictureView.setTransform(iMatrix);
		}
		else
		{
			mPictureView.setAdjustViewBounds(true);
		}
		
		iLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		iLayoutParams.gravity = Gravity.CENTER;
		mPreviewContainer.addView(mPictureView, iLayoutParams);

		addOkButton(mPreviewContainer);
		addCloseButton(mPreviewContainer, false);
		mPreviewContainer.setRotation(mCurrentAngle);
	}
	
	/**
	 * The close button inside the preview is nulled here too, so a later addCloseButton builds a
	 * new one.
	 */
	public final void removePreviewViews()
	{
		if (mPreviewContainer != null)
		{
			mPreviewContainer.removeAllViews();

			mPictureView = null;
			mOkButton = null;
			mCloseButton = null;
			
			mRootLayout.removeView(mPreviewContainer);
			mPreviewContainer = null;
		}
	}

	/**
	 * Returns true when it went back to capturing, which lets onBackPressed keep the activity
	 * open. Audio restarts only after stopRecording removed the capture button; video restarts
	 * only when the preview is inactive; photo restarts only when the preview is inactive and no
	 * progress bar shows that ok is waiting for the save.
	 */
	public final boolean restartCapture()
	{
		if (mMode == AUDIO_MODE)
		{
			if (mCaptureButton == null)
			{
				releasePlayer();
				addCloseButton(mRootLayout, false);
				addCaptureButton();

				// The chronometer was hidden and stopped by stopRecording, so it is reset to zero
				// and shown again before the next recording.
				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.setVisibility(View.VISIBLE);
				mMicrophoneImage.setImageResource(R.drawable.microphone_off);
				return true;
			}
		}
		else if (mMode == VIDEO_MODE)
		{
			if (!mIsPreviewActive)
			{
				releasePlayerAndPreview();
				addChronometer();
				mController.resume();
				mIsPreviewActive = true;
				return true;
			}
		}
		else if (!mIsPreviewActive && getProgressBar(this) == null)
		{
			removePreviewViews();
			mController.resume();
			mIsPreviewActive = true;
			return true;
		}

		return false;
	}

	public final void addOkButton(FrameLayout iContainer)
	{
		mOkButton = new ImageButton(this);
		mOkButton.setBackgroundResource(R.drawable.round_btn_back_green);
		mOkButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_ok));
		mOkButton.setOnClickListener(this);

		iContainer.addView(mOkButton, getOkButtonLayout());
	}

	/**
	 * The ok button is a 64 dp square in the bottom end corner. Its position does not depend on
	 * the angle, since a preview container rotates as a whole.
	 */
	public final FrameLayout.LayoutParams getOkButtonLayout()
	{
		final int iSideSize = Utils.dpToPx(this, 64);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSideSize, iSideSize);
		final int iMargin = Utils.dpToPx(this, 10);
		iLayoutParams.setMargins(iMargin, iMargin, iMargin, iMargin);
		iLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;

		return iLayoutParams;
	}

	public final void setupFullscreenWindow()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Builds a centred column holding a 256 dp wide microphone image and a 50 dp chronometer, with
	 * close and capture buttons on the root over a white background.
	 */
	public final void setupAudioRecordingLayout()
	{
		LinearLayout iContainer = new LinearLayout(this);
		iContainer.setOrientation(LinearLayout.VERTICAL);
		iContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.CENTER;
		mRootLayout.addView(iContainer, iLayoutParams);

		mMicrophoneImage = new ImageView(this);
		mMicrophoneImage.setAdjustViewBounds(true);
		mMicrophoneImage.setImageResource(R.drawable.microphone_off);
		LinearLayout.LayoutParams iLinearLayoutParams = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), LayoutParams.WRAP_CONTENT);
		iLinearLayoutParams.gravity = Gravity.CENTER;
		iContainer.addView(mMicrophoneImage, iLinearLayoutParams);

		mChronometer = new Chronometer(this);
		mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
		mChronometer.setGravity(Gravity.CENTER);
		mChronometer.setTextColor(Color.BLACK);
		mChronometer.setPadding(0, 0, 0, 0);

		LinearLayout.LayoutParams iLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iContainer.addView(mChronometer, iLayout);
		addCloseButton(mRootLayout, false);
		addCaptureButton();

		mRootLayout.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * The video overlay chronometer is white at 18 dp and is created only when the field is null;
	 * removeControlButtons nulls it in video mode.
	 */
	public final void addChronometer()
	{
		if (mChronometer == null)
		{
			mChronometer = new Chronometer(this);
			mChronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mChronometer.setTextColor(Color.WHITE);
			mRootLayout.addView(mChronometer, getChronometerLayout(mCurrentAngle));
		}
	}

	/**
	 * Tears down audio playback. Removing all handler callbacks stops the 50 ms progress loop
	 * before the player is released. The ok and close buttons are removed together, because
	 * setupPlayerUi adds them as a pair.
	 */
	public final void releasePlayer()
	{
		mIsPlaying = false;

		if (mProgressHandler != null)
		{
			mProgressHandler.removeCallbacksAndMessages(null);
			mProgressHandler = null;
		}

		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		if (mSeekBar != null)
		{
			mRootLayout.removeView(mSeekBar);
			mSeekBar = null;

			mRootLayout.removeView(mElapsedText);
			mElapsedText = null;

			mRootLayout.removeView(mDurationText);
			mDurationText = null;

			mRootLayout.removeView(mPlayButton);
			mPlayButton = null;
		}

		if (mOkButton != null)
		{
			mRootLayout.removeView(mOkButton);
			mOkButton = null;

			mRootLayout.removeView(mCloseButton);
			mCloseButton = null;
		}
	}

	/**
	 * Tears down video playback. The player is stopped before release, and the whole preview
	 * container goes, taking the texture view and controls with it.
	 */
	public final void releasePlayerAndPreview()
	{
		mIsPlaying = false;

		if (mProgressHandler != null)
		{
			mProgressHandler.removeCallbacksAndMessages(null);
			mProgressHandler = null;
		}

		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		if (mPreviewContainer != null)
		{
			mPreviewContainer.removeAllViews();
			
			mOkButton = null;
			mCloseButton = null;
			mSeekBar = null;
			mElapsedText = null;
			mDurationText = null;
			mPlayButton = null;
			
			mRootLayout.removeView(mPreviewContainer);
			mPreviewContainer = null;
		}
	}

	/**
	 * Builds the audio playback stage: a central play button, ok and close buttons, elapsed and
	 * duration texts at 100 dp above the bottom, and a seek bar at 88 dp.
	 */
	@SuppressLint({"SetTextI18n", "RtlHardcoded"})
	public final void setupPlayerUi()
	{
		final int iMargin = Utils.dpToPx(this, 10);
		mPlayPosition = 0;

		mPlayButton = new ImageButton(this);
		mPlayButton.setBackgroundResource(R.drawable.round_btn_back);
		mPlayButton.setOnClickListener(this);

		final int iSize = Utils.dpToPx(this, 96);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(iSize, iSize);
		iLayoutParams.gravity = Gravity.CENTER;
		mRootLayout.addView(mPlayButton, iLayoutParams);

		addOkButton(mRootLayout);
		addCloseButton(mRootLayout, false);

		mElapsedText = new TextView(this);
		mElapsedText.setTextSize(20);
		mElapsedText.setText("00:00");
		mElapsedText.setTextColor(Color.BLACK);

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin * 3;
		iLayoutParams.leftMargin = iMargin * 3;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 100);
		mRootLayout.addView(mElapsedText, iLayoutParams);

		mDurationText = new TextView(this);
		mDurationText.setTextSize(20);
		mDurationText.setTextColor(Color.BLACK);

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin * 3;
		iLayoutParams.leftMargin = iMargin * 3;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 100);
		mRootLayout.addView(mDurationText, iLayoutParams);

		mSeekBar = new SeekBar(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags seek. The wall-clock reference restarts at the new position, so
				// the progress loop continues from there.
				if (fromUser && getMediaPlayer(CaptureActivity.this) != null)
				{
					setPlayPosition(CaptureActivity.this, progress);
					setPlayStartTime(CaptureActivity.this, System.currentTimeMillis());
					getElapsedText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, progress));
					getMediaPlayer(CaptureActivity.this).seekTo(progress);
				}
			}
		});

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin;
		iLayoutParams.leftMargin = iMargin;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 88);

		mRootLayout.addView(mSeekBar, iLayoutParams);

		// This needs mPlayButton and mMicrophoneImage to exist, which is why it comes after the
		// buttons are added and only on the audio layout.
		setSpeakerOffAndPlayIcon();
		mMediaPlayer = new MediaPlayer();
		try
		{
			// On an IOException the player is let go, so play does nothing.
			mMediaPlayer.setDataSource(mResultFilePath);
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					// The seek bar range is the duration in milliseconds, the same unit as
					// mPlayPosition.
					int iDuration = getMediaPlayer(CaptureActivity.this).getDuration();

					getSeekBar(CaptureActivity.this).setMax(iDuration);
					getDurationText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, iDuration));
					getMediaPlayer(CaptureActivity.this).seekTo(0);
				}
			});
			mMediaPlayer.prepare();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// Every 50 ms the loop adds the elapsed wall time while playing. For example, position
		// 1000 with a start time 50 ms ago becomes 1050, capped at the duration. mPlayStartTime is
		// refreshed on every tick, even when paused, so paused time is never counted. The loop
		// stops reposting once the player is null.
		mProgressHandler = new Handler();
		mProgressHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				MediaPlayer iPlayer = getMediaPlayer(CaptureActivity.this);
				if (iPlayer != null)
				{
					long iCurrentTime = System.currentTimeMillis();
					if (isPlaybackActive(CaptureActivity.this))
					{
						setPlayPosition(CaptureActivity.this, getPlayPosition(CaptureActivity.this) + (iCurrentTime - getPlayStartTime(CaptureActivity.this)));
						setPlayPosition(CaptureActivity.this, Math.min(getPlayPosition(CaptureActivity.this), getMediaPlayer(CaptureActivity.this).getDuration()));
						getElapsedText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, getPlayPosition(CaptureActivity.this)));
						getSeekBar(CaptureActivity.this).setProgress((int) getPlayPosition(CaptureActivity.this));

						// When the player has stopped by itself at the end, the position returns
						// to 0 and the play icon is restored.
						if (!getMediaPlayer(CaptureActivity.this).isPlaying())
						{
							setPlayPosition(CaptureActivity.this, 0);
							resetSpeakerState(CaptureActivity.this);
						}
					}

					setPlayStartTime(CaptureActivity.this, iCurrentTime);
					getProgressHandler(CaptureActivity.this).postDelayed(this, 50);
				}
			}
		}, 50);
	}
	
	public static long setPlayPosition(CaptureActivity iCaptureActivity, long iPosition)
	{
		return iCaptureActivity.mPlayPosition = iPosition;
	}
	
	public static long setPlayStartTime(CaptureActivity iCaptureActivity, long iStartTime)
	{
		return iCaptureActivity.mPlayStartTime = iStartTime;
	}
	
	public static long getPlayStartTime(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mPlayStartTime;
	}
	
	public static long getPlayPosition(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mPlayPosition;
	}

	public static TextView getElapsedText(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mElapsedText;
	}

	public static TextView getDurationText(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mDurationText;
	}
	
	public static SeekBar getSeekBar(CaptureActivity iCaptureActivity)
	{
		return iCaptureActivity.mSeekBar;
	}

	/**
	 * Builds the video playback stage inside a RotatableLayout turned to the current angle. The
	 * player is created only once the texture surface exists.
	 */
	@SuppressLint({"RtlHardcoded", "SetTextI18n"})
	public final void setupVideoRecorderUi()
	{
		mPlayPosition = 0;

		mPreviewContainer = new RotatableLayout(this);
		FrameLayout.LayoutParams iLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		iLayoutParams.gravity = Gravity.CENTER;
		mRootLayout.addView(mPreviewContainer, iLayoutParams);

		mPlayButton = new ImageButton(this);
		mPlayButton.setBackgroundResource(R.drawable.round_btn_back);
		mPlayButton.setOnClickListener(this);

		final int iSize = Utils.dpToPx(this, 96);
		iLayoutParams = new FrameLayout.LayoutParams(iSize, iSize);
		iLayoutParams.gravity = Gravity.CENTER;
		mPreviewContainer.addView(mPlayButton, iLayoutParams);

		addOkButton(mPreviewContainer);
		addCloseButton(mPreviewContainer, false);

		final int iMargin = Utils.dpToPx(this, 10);

		mElapsedText = new TextView(this);
		mElapsedText.setTextSize(20);
		mElapsedText.setText("00:00");
		mElapsedText.setTextColor(Color.WHITE);

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin * 3;
		iLayoutParams.leftMargin = iMargin * 3;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 108);
		mPreviewContainer.addView(mElapsedText, iLayoutParams);

		mDurationText = new TextView(this);
		mDurationText.setTextSize(20);
		mDurationText.setTextColor(Color.WHITE);

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin * 3;
		iLayoutParams.leftMargin = iMargin * 3;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 108);
		mPreviewContainer.addView(mDurationText, iLayoutParams);

		mSeekBar = new SeekBar(this);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && getMediaPlayer(CaptureActivity.this) != null)
				{
					setPlayPosition(CaptureActivity.this, progress);
					setPlayStartTime(CaptureActivity.this, System.currentTimeMillis());
					getElapsedText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, progress));
					getMediaPlayer(CaptureActivity.this).seekTo(progress);
				}
			}
		});

		iLayoutParams =  new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		iLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		iLayoutParams.rightMargin = iMargin;
		iLayoutParams.leftMargin = iMargin;
		iLayoutParams.bottomMargin = Utils.dpToPx(this, 96);

		mPreviewContainer.addView(mSeekBar, iLayoutParams);

		// mPlayButton was assigned above; this call would fail if the order were changed.
		clearBlinkAndPlayIcon();
		AspectTextureView iView = new AspectTextureView(this);
		// Tapping the video while it plays calls clearBlinkAndPlayIcon, which brings back the play
		// button that startPlayBlink faded out.
		iView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isPlaybackActive(CaptureActivity.this))
				{
					resetPlaybackIcon(CaptureActivity.this);
				}
			}
		});
		
		iView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
			{
				setMediaPlayer(CaptureActivity.this, new MediaPlayer());
				try
				{
					getMediaPlayer(CaptureActivity.this).setSurface(new Surface(surface));

					getMediaPlayer(CaptureActivity.this).setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
					{
						@Override
						public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
							// Passing the decoded size to the texture view triggers a new measure,
							// which fits the video to its aspect ratio.
							iView.setVideoSize(w, h);
						}
					});
					getMediaPlayer(CaptureActivity.this).setDataSource(getOutputPath(CaptureActivity.this));
					getMediaPlayer(CaptureActivity.this).setOnPreparedListener(new MediaPlayer.OnPreparedListener()
					{
						@Override
						public void onPrepared(MediaPlayer mp)
						{
							int iDuration = getMediaPlayer(CaptureActivity.this).getDuration();
							getSeekBar(CaptureActivity.this).setMax(iDuration);
							getDurationText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, iDuration));
							getMediaPlayer(CaptureActivity.this).seekTo(0);
						}
					});

					getMediaPlayer(CaptureActivity.this).prepare();
				}
				catch (IOException e)
				{
					// The player is let go, so play does nothing.
					e.printStackTrace();
					getMediaPlayer(CaptureActivity.this).release();
					setMediaPlayer(CaptureActivity.this, null);
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
		});

		iLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		iLayoutParams.gravity = Gravity.CENTER;
		// Index 0 puts the video behind the buttons, texts and seek bar added earlier.
		mPreviewContainer.addView(iView, 0, iLayoutParams);

		mProgressHandler = new Handler();
		mProgressHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (getMediaPlayer(CaptureActivity.this) != null)
				{
					long iCurrentTime = System.currentTimeMillis();
					if (isPlaybackActive(CaptureActivity.this))
					{
						setPlayPosition(CaptureActivity.this, getPlayPosition(CaptureActivity.this) + (iCurrentTime - getPlayStartTime(CaptureActivity.this)));
						setPlayPosition(CaptureActivity.this, Math.min(getPlayPosition(CaptureActivity.this), getMediaPlayer(CaptureActivity.this).getDuration()));
						getElapsedText(CaptureActivity.this).setText(formatActivityTime(CaptureActivity.this, getPlayPosition(CaptureActivity.this)));
						getSeekBar(CaptureActivity.this).setProgress((int) getPlayPosition(CaptureActivity.this));

						if (!getMediaPlayer(CaptureActivity.this).isPlaying())
						{
							setPlayPosition(CaptureActivity.this, 0);
							resetPlaybackIcon(CaptureActivity.this);
						}
					}

					setPlayStartTime(CaptureActivity.this, iCurrentTime);
					getProgressHandler(CaptureActivity.this).postDelayed(this, 50);
				}
			}
		}, 50);
		
		mPreviewContainer.setRotation(mCurrentAngle);
	}

	public static void resetPlaybackIcon(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.clearBlinkAndPlayIcon();
	}
	
	/**
	 * Measures itself to the largest size with the video's aspect ratio that fits the offered
	 * space. For example, a 1080 by 1920 space with a 1920 by 1080 video gives a scale of
	 * min(0.5625, 1.78), so 1080 by 607. Until the video size is known, it measures 0 by 0.
	 */
	public static class AspectTextureView extends TextureView
	{
		public int videoWidth, videoHeight;

		public AspectTextureView(Context context)
		{
			super(context);
		}

		public void setVideoSize(int width, int height)
		{
			videoWidth = width;
			videoHeight = height;
			requestLayout();
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (videoWidth > 0 && videoHeight > 0)
			{
				int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
				int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

				float scaleX = (float) viewWidth / videoWidth;
				float scaleY = (float) viewHeight / videoHeight;

				float scale = Math.min(scaleX, scaleY);

				int width = (int) (videoWidth * scale);
				int height = (int) (videoHeight * scale);

				setMeasuredDimension(width, height);
			}
			else
			{
				setMeasuredDimension(0, 0);
			}
		}
	}
	
	public static void resetSpeakerState(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.setSpeakerOffAndPlayIcon();
	}

	/**
	 * Only the audio layout has mMicrophoneImage, so this method belongs to audio playback; video
	 * uses clearBlinkAndPlayIcon.
	 */
	public final void setSpeakerOffAndPlayIcon()
	{
		mIsPlaying = false;
		mMicrophoneImage.setImageResource(R.drawable.speaker_off);
		mPlayButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}
	
	public static String formatActivityTime(CaptureActivity iCaptureActivity, long iTime)
	{
		return iCaptureActivity.formatDuration(iTime);
	}

	/**
	 * Treats the milliseconds as an instant in UTC, so the clock fields read as elapsed time;
	 * negatives become 0. For example, 65000 formats as 01:05 and 3725000 as 01:02:05. Hours
	 * appear only when nonzero, and 24 hours or more wrap to the hour of day.
	 */
	public final String formatDuration(long iTime)
	{
		if (iTime < 0)
			iTime = 0;

		Date iDate = new Date(iTime);
		mCalendar.setTimeZone(mUtc);
		mCalendar.setTime(iDate);

		SimpleDateFormat iFormat = new SimpleDateFormat(mCalendar.get(Calendar.HOUR_OF_DAY) != 0 ? "HH:mm:ss" : "mm:ss");
		iFormat.setTimeZone(mUtc);

		return iFormat.format(iDate);
	}

	public final void clearBlinkAndPlayIcon()
	{
		mIsPlaying = false;
		mPlayButton.setAnimation(null);
		mPlayButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}

	/**
	 * Setting the start time here begins the wall-clock counting that the progress loop and
	 * pauseAudioPlayback rely on.
	 */
	public final void showPlayingUi()
	{
		mPlayStartTime = System.currentTimeMillis();
		mIsPlaying = true;
		mMicrophoneImage.setImageResource(R.drawable.speaker_on);
		mPlayButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
	}
	
	/**
	 * Fades the pause icon from opaque to transparent, starting after 500 ms and lasting 1000 ms.
	 * fillAfter leaves it invisible, so it does not cover the video.
	 */
	public final void startPlayBlink()
	{
		mPlayStartTime = System.currentTimeMillis();
		mIsPlaying = true;
		mPlayButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
		Animation iAnimation = new AlphaAnimation(1, 0);
		iAnimation.setStartOffset(500);
		iAnimation.setDuration(1000);
		iAnimation.setFillAfter(true);
		mPlayButton.setAnimation(iAnimation);
	}

	public final void startAudioPlayback()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.start();
			
			showPlayingUi();
		}
	}

	public final void startVideoPlayback()
	{
		if (mMediaPlayer != null)
		{
			mMediaPlayer.start();
			
			startPlayBlink();
		}
	}

	/**
	 * Folds the time since the last tick into the position before pausing. For example, position
	 * 2000 with 30 ms elapsed becomes 2030, capped at the duration, so the text and seek bar show
	 * where playback stopped.
	 */
	public final void pauseAudioPlayback()
	{
		if (mMediaPlayer != null)
		{
			long iCurrentTime = System.currentTimeMillis();			
			mPlayPosition += iCurrentTime - mPlayStartTime;
			mPlayPosition = Math.min(mPlayPosition, mMediaPlayer.getDuration());
			mElapsedText.setText(formatDuration(mPlayPosition));
			mSeekBar.setProgress((int) mPlayPosition);
			mPlayStartTime = iCurrentTime;
			mMediaPlayer.pause();
			setSpeakerOffAndPlayIcon();
		}
	}

	public final void pauseVideoPlayback()
	{
		if (mMediaPlayer != null)
		{
			long iCurrentTime = System.currentTimeMillis();
			mPlayPosition += iCurrentTime - mPlayStartTime;
			mPlayPosition = Math.min(mPlayPosition, mMediaPlayer.getDuration());
			mElapsedText.setText(formatDuration(mPlayPosition));
			mSeekBar.setProgress((int) mPlayPosition);
			mPlayStartTime = iCurrentTime;
			mMediaPlayer.pause();

			clearBlinkAndPlayIcon();
		}
	}

	@Override
	public void onClick(View iView)
	{
		// Close always acts like back, so restartCapture gets the first chance to keep the
		// activity open.
		if (iView == mCloseButton)
		{
			onBackPressed();
		}
		else
		{
			switch (mMode)
			{
				case NORMAL_MODE:
				{
					// While the preview is live, any other click reaching this handler is treated
					// as capture, but only when the controller reports it is ready. The buttons
					// are removed before takePicture, so a second tap cannot reach here.
					if (mIsPreviewActive)
					{
						if (mController.isCaptureReady())
						{
							removeControlButtons();
							mController.takePicture();
						}
					}
					else if (iView == mOkButton)
					{
						// If the save is still running, ok shows a blocking progress bar, and
						// PhotoSaveTask.onPostExecute finishes once the path arrives.
						if (mPhotoTask != null)
							addProgressBar();
						else
						{
							removePreviewViews();
							finishWithImage();
						}
					}

					break;
				}

				case AUDIO_MODE:
				{
					if (iView == mCaptureButton)
					{
						if (mIsRecording)
							onStopRecordingPressed();
						else
							startAudioRecording();

					}
					else if (iView == mPlayButton)
					{
						if (mIsPlaying && mMediaPlayer.isPlaying())
							pauseAudioPlayback();
						else
							startAudioPlayback();
					}
					else if (iView == mOkButton)
					{
						releasePlayer();
						finishWithAudio();
					}

					break;
				}

				case VIDEO_MODE:
				{
					if (mIsPreviewActive)
					{
						// A tap while recording stops the recording through restartAfterCapture.
						// Otherwise a successful start hides the switch button, so the camera
						// cannot change mid-recording, and turns the icon into a red stop sign.
						if (iView == mCaptureButton && mController.isCaptureReady())
						{
							if (mIsRecording)
								restartAfterCapture();
							else if (startVideoRecording())
							{
								if (mSwitchButton != null)
								{
									mRootLayout.removeView(mSwitchButton);
									mSwitchButton = null;
								}
								
								mCaptureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
								mCaptureButton.setColorFilter(Color.RED);
							}
						}
					}
					else if (iView == mPlayButton)
					{
						if (mIsPlaying && mMediaPlayer.isPlaying())
							pauseVideoPlayback();
						else
							startVideoPlayback();
					}
					else if (iView == mOkButton)
					{
						releasePlayerAndPreview();
						finishWithVideo();
					}

					break;
				}
			}
		}
	}

	/**
	 * Starts recording through the native multimedia tools. Result code 0 means success, and the
	 * output path becomes the result path. Any other code stops the tools and is passed to
	 * finishWithCode unchanged; a missing tools object finishes with code 5.
	 */
	public final void startAudioRecording()
	{
		MultimediaToolsImpl iMultimediaToolsImpl = NativeGetMultimediaToolsImpl(mNativeId);
		
		if (iMultimediaToolsImpl != null)
		{
			final int iResultCode = iMultimediaToolsImpl.startAudioRecording(mAudioOutputFilePath, mAudioFormat, mAudioStereo, mAudioSampleRate, mAudioEncodingBitRate, false);

			if (iResultCode == 0)
			{
				mResultFilePath = mAudioOutputFilePath;
				mIsRecorderPrepared = true;
				mIsRecording = true;
				mCaptureButton.setOnClickListener(this);
				mMicrophoneImage.setImageResource(R.drawable.microphone_on);
				mCaptureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
				mCaptureButton.setColorFilter(-5888224);
				// The timer starts 500 ms after recording begins and toggles every 500 ms.
				// stopRecording, or onDestroy, cancels it.
				mBlinkTimer = new Timer();
				
				// blinks the capture button between dark and light red
				mBlinkTimer.schedule(new TimerTask()
				{
					public boolean mBlinkState;

					private void toggleBlink()
					{
						// A blink posted just before stopRecording cancelled the timer finds no button.
						if (mBlinkTimer == null)
							return;
						mBlinkState = !mBlinkState;
						getCaptureButton(CaptureActivity.this).setColorFilter(mBlinkState ? -181455 : -5888224);
						getCaptureButton(CaptureActivity.this).postInvalidate();
					}

					@Override
					public void run()
					{
						// TimerTask runs on the timer's own thread, so the colour change is posted
						// to the UI thread.
						CaptureActivity.this.runOnUiThread(() -> toggleBlink());
					}
				}, 500, 500);

				// The chronometer counts from now. The keep-screen-on flag lasts until
				// onStopRecordingPressed clears it.
				mChronometer.setBase(SystemClock.elapsedRealtime());
				mChronometer.start();
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				iMultimediaToolsImpl.stopAudioRecording(false);
				finishWithCode(iResultCode);
			}
		}
		else
		{
			finishWithCode(5);
		}
	}

	/**
	 * Builds a fresh recorder. The controller configures it, the output goes to a new .mp4 in the
	 * video cache directory, and after prepare the controller starts it. Any exception releases
	 * the recorder, which also clears keep-screen-on, restores the click listener and returns
	 * false.
	 */
	public final boolean startVideoRecording()
	{
		try
		{
			// Taps on the capture button are ignored until onRecordingStarted, or a failed start
			// below, registers the listener again.
			mCaptureButton.setOnClickListener(null);
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mMediaRecorder = new MediaRecorder();

			mController.prepareRecorder(mMediaRecorder);

			mResultFilePath = Utils.getCacheFilePath(mVideoDir, ".mp4");
			mMediaRecorder.setOutputFile(mResultFilePath);
			mMediaRecorder.prepare();

			// Marked before startRecorder, so releaseRecorder resets a prepared recorder even if
			// starting fails.
			mIsRecorderPrepared = true;

			mController.startRecorder(mMediaRecorder);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			releaseRecorder();
			mCaptureButton.setOnClickListener(this);
			
			return false;
		}
	}

	@Override
	public void onPause()
	{
		// An audio recording is paused together with the activity, and the pause moment is
		// recorded. If no tools object exists or pauseRecording returns false, the recording is
		// stopped outright. Camera modes instead stop any video recording through releaseRecorder.
		if (mMode == AUDIO_MODE)
		{
			if (mIsRecording)
			{
				mPauseTime = SystemClock.elapsedRealtime();
				mChronometer.stop();
				
				MultimediaToolsImpl iMultimediaTools = NativeGetMultimediaToolsImpl(mNativeId);
				if (iMultimediaTools == null || !iMultimediaTools.pauseRecording(this))
				{
					onStopRecordingPressed();
				}
			}
		}
		else
		{
			releaseRecorder();
		}
		
		// Audio mode never sets mIsPreviewActive, so the controller, which is null there, is only
		// touched in camera modes.
		if (mIsPreviewActive)
			mController.pause();

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mMode == AUDIO_MODE)
		{
			if (mIsRecording && mPauseTime > 0)
			{
				// Moves the chronometer base forward by the paused time so the paused period is
				// not counted. For example, a 4000 ms pause adds 4000 to the base.
				mChronometer.setBase(mChronometer.getBase() + SystemClock.elapsedRealtime() - mPauseTime);
				mPauseTime = 0;
				mChronometer.start();
				
				MultimediaToolsImpl iMultimediaToolsImpl = NativeGetMultimediaToolsImpl(mNativeId);
				if (iMultimediaToolsImpl != null)
					iMultimediaToolsImpl.resumeRecording(this);
			}
		}
		else
		{
			if (mIsPreviewActive)
				mController.resume();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The orientation listener is enabled only while the activity is visible; onStop disables
		// it again.
		if (mOrientationEventListener != null)
			mOrientationEventListener.enable();

	}

	@Override
	public void onDestroy()
	{
		// Releases the controller, then any blink timer and player, before the result is reported.
		if (mController != null)
		{
			mController.release();
			mController = null;
		}

		// A recording paused with the screen keeps its blink timer, and a shown recording its
		// player and progress loop, until here.
		if (mBlinkTimer != null)
		{
			mBlinkTimer.cancel();
			mBlinkTimer = null;
		}
		releasePlayer();

		super.onDestroy();

		// Whatever the result fields hold at this point is reported. Zeroing the id ensures the
		// report is sent at most once per session.
		if (mNativeId != 0)
		{
			NativeOnResult(mNativeId, mResultFilePath, mResultMimeType, mResultCode, mResultErrorDescription);
			mNativeId = 0;
		}
	}

	@Override
	public void onStop()
	{
		if (mOrientationEventListener != null)
		{
			mOrientationEventListener.disable();
		}

		super.onStop();
	}

	@Override
	public void onBackPressed()
	{

		// Back first tries to return to capturing, and only then cancels. super.onBackPressed is
		// never called; finish is called directly.
		if (restartCapture())
		{
			return;
		}

		// An audio recording in progress is stopped through the native tools before cancelling,
		// with result code 1 and no file.
		if (mMode == AUDIO_MODE && mIsRecording)
			stopRecording();
		
		mResultFilePath = null;
		mResultMimeType = null;
		mResultCode = 1;
		
		removeControlButtons();
		
		finish();
	}

	/**
	 * Stops a video recording. The preview is marked inactive and the controls removed, then the
	 * recorder is stopped, which nulls the path if stop fails. After that the camera is paused and
	 * the root cleared; playback follows if a file remains, otherwise restartCapture resumes the
	 * preview.
	 */
	public final void restartAfterCapture()
	{
		mIsPreviewActive = false;
		removeControlButtons();
		releaseRecorder();
		mController.pause();
		mRootLayout.removeAllViews();

		if (mResultFilePath != null)
		{
			setupVideoRecorderUi();
		}
		else
		{
			restartCapture();
		}
	}

	/**
	 * Ends an audio recording: the controls are removed, the blink timer cancelled and the
	 * chronometer hidden. The flag is cleared before the native stop, so later back presses and
	 * the playback stage see a finished recording.
	 */
	public final void stopRecording()
	{
		removeControlButtons();
		
		if (mBlinkTimer != null)
		{
			mBlinkTimer.cancel();
			mBlinkTimer.purge();
			mBlinkTimer = null;
		}

		mChronometer.stop();
		mChronometer.setVisibility(View.GONE);

		mIsRecording = false;
		
		MultimediaToolsImpl iMultimediaToolsImpl = NativeGetMultimediaToolsImpl(mNativeId);
		if (iMultimediaToolsImpl != null)
			iMultimediaToolsImpl.stopAudioRecording(false);
	}

	/**
	 * Stops the recorder only when recording. A RuntimeException from stop discards the result
	 * path, since there is no usable file. Reset happens only after prepare; release always
	 * happens, and the keep-screen-on flag is cleared.
	 */
	public final void releaseRecorder()
	{
		if (mMediaRecorder != null)
		{
			if (mIsRecording)
			{
				try
				{
					mMediaRecorder.stop();
				}
				catch (RuntimeException e)
				{
					mResultFilePath = null;
				}

				mIsRecording = false;
			}

			if (mIsRecorderPrepared)
			{
				mMediaRecorder.reset();
				mIsRecorderPrepared = false;
			}

			mMediaRecorder.release();
			mMediaRecorder = null;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Saves the photo off the UI thread. processPhoto returns the saved file path, which is
	 * delivered on the UI thread in onPostExecute.
	 */
	@SuppressLint("StaticFieldLeak")
	public class PhotoSaveTask extends AsyncTask<Void, Void, String>
	{
		public CaptureController processor;
		public Bitmap bitmap;
		public Matrix matrix;
		public byte[] jpegData;

		public PhotoSaveTask(CaptureController iProcessor, Bitmap iBitmap, Matrix iMatrix, byte[] iJpegData)
		{
			processor = iProcessor;
			bitmap = iBitmap;
			matrix = iMatrix;
			jpegData = iJpegData;
		}

		@Override
		public String doInBackground(Void... params)
		{
			return processor.processPhoto(bitmap, matrix, jpegData);
		}

		@Override
		public void onPostExecute(String result)
		{
			// A photo discarded with back while it was being saved is not the result.
			if (getPhotoTask(CaptureActivity.this) != this)
				return;
			setPhotoTask(CaptureActivity.this, null);
			setOutputPath(CaptureActivity.this, result);
			
			// A progress bar means ok was already pressed and is waiting, so the task finishes
			// with the image itself. Otherwise the path is only stored, and ok finishes directly
			// later.
			if (getProgressBar(CaptureActivity.this) != null)
			{
				hideProgressBar(CaptureActivity.this);
	
				removePreviewViewsOf(CaptureActivity.this);
	
				finishWithImage();
			}
		}
	}
	
	public static void hideProgressBar(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.removeProgressBar();
	}
	
	/**
	 * Restores touch input, which addProgressBar blocked while waiting for the save.
	 */
	public final void removeProgressBar()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		
		mRootLayout.removeView(mProgressBar);
		mProgressBar = null;
	}
	
	public static void removePreviewViewsOf(CaptureActivity iCaptureActivity)
	{
		iCaptureActivity.removePreviewViews();
	}

	/**
	 * Shows a white indeterminate spinner and makes the window ignore touches until
	 * removeProgressBar, so no other control can act while the photo is being saved.
	 */
	public final void addProgressBar()
	{
		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		
		FrameLayout.LayoutParams iProgressBarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iProgressBarParams.gravity = Gravity.CENTER;
		mRootLayout.addView(mProgressBar, iProgressBarParams);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Rotates its whole content without distorting it. setRotation only stores the angle and
	 * requests layout; onMeasure swaps the size specs at 90 and 270 degrees; onLayout applies the
	 * stored angle about the centre. For example, a 1080 by 1920 screen at 90 degrees lays out
	 * children as 1920 by 1080 and then turns them upright. The exact float comparison works
	 * because the stored angles are whole multiples of 90.
	 */
	public static class RotatableLayout extends FrameLayout
	{
		public float mRotation;

		public RotatableLayout(Context context)
		{
			super(context);
		}

		@Override
		public void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			super.setPivotX(getWidth() >> 1);
			super.setPivotY(getHeight() >> 1);
			super.setRotation(mRotation);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (mRotation == 90 || mRotation == 270)
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@SuppressLint("NewApi")
		@Override
		public void setRotation(float rotation)
		{
			mRotation = rotation;
			requestLayout();
		}
	}

	/**
	 * Fits a transformed bitmap into the view. The bitmap is centred on the origin, the transform
	 * applied, the result scaled to fit, and then moved to the view's centre. For example, a 4000
	 * by 3000 bitmap rotated a quarter turn maps to 3000 by 4000, and in a 1080 by 1920 view the
	 * scale is min(0.36, 0.48) = 0.36.
	 */
	public static class MatrixFitImageView extends AppCompatImageView
	{
		public Matrix mTransformMatrix;
		public RectF mSourceRect = new RectF();
		public RectF mResultRect = new RectF();
		public Matrix mDrawMatrix = new Matrix();

		public MatrixFitImageView(Context context)
		{
			super(context);
		}
		
		public void setTransform(Matrix matrix)
		{
			mTransformMatrix = matrix;
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			if (mTransformMatrix != null)
			{
				final float iWidth = MeasureSpec.getSize(widthMeasureSpec);
				final float iHeight = MeasureSpec.getSize(heightMeasureSpec);
				// A drawable must already be set when a transform is present; addPhotoPreviewViews
				// sets the bitmap before setTransform.
				final float iBitmapWidth = getDrawable().getIntrinsicWidth();
				final float iBitmapHeight = getDrawable().getIntrinsicHeight();
				
				mDrawMatrix.set(mTransformMatrix);
				mDrawMatrix.preTranslate(-iBitmapWidth / 2.f, -iBitmapHeight / 2.f);
				mSourceRect.set(.0f, .0f, iBitmapWidth, iBitmapHeight);
				// The size is mapped with the transform alone, because the centring translation
				// changes position but not size.
				mTransformMatrix.mapRect(mResultRect, mSourceRect);
				final float scale = Math.min(iWidth / mResultRect.width(), iHeight / mResultRect.height());
				mDrawMatrix.postScale(scale, scale);
				mDrawMatrix.postTranslate(iWidth / 2.f, iHeight / 2.f);
				setImageMatrix(mDrawMatrix);
			}

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
    public static void showPhotoPreview(CaptureActivity iCaptureActivity, Bitmap iBitmap, Matrix iMatrix)
    {
    	iCaptureActivity.addPhotoPreviewViews(iBitmap, iMatrix);
    }

	/**
	 * Contract for the camera implementations that createController instantiates by reflection;
	 * each needs a public no-argument constructor. The activity calls init once after creation,
	 * pairs pause and resume with preview state, and calls processPhoto from PhotoSaveTask's
	 * background thread.
	 */
	public interface CaptureController
	{
		boolean hasFlash();
		
		/**
		 * Receives the root layout and every launch parameter, including the flash mode, which the
		 * flash button later changes through setFlashMode.
		 */
		void init(final CaptureActivity iCaptureActivity, final FrameLayout iRootLayout, final int iCameraType, final int iMode, final int iQuality, final int iWidth, final int iHeight, final boolean iMonochrome, final int iFlashMode, final boolean iPhotoStamp);
		
		/**
		 * Its return value becomes the result path reported for a photo.
		 */
		String processPhoto(Bitmap iBitmap, Matrix iMatrix, byte[] iData);

		void takePicture();
		
		void pause();

		void resume();
		
		void release();
		
		/**
		 * Every capture tap in photo and video mode is ignored while this returns false.
		 */
		boolean isCaptureReady();

		void switchCamera();

		void setFlashMode(int iFlashMode);

		/**
		 * Called on a new recorder before the activity sets the output file and calls prepare.
		 */
		void prepareRecorder(MediaRecorder iMediaRecorder);

		/**
		 * Called only after prepare has succeeded; an exception here makes startVideoRecording
		 * release the recorder and return false.
		 */
		void startRecorder(MediaRecorder iMediaRecorder);
	}
}
