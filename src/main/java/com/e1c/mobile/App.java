/*
 * Hosts the single Android activity through which the native engine runs. It shows a splash, loads
 * the native libraries on a background thread, initializes the engine on the UI thread, and then
 * swaps the splash for the content view the engine supplies. The static sActivity points at the
 * live instance, and many static entry points act through it, so they assume it is set. Permission
 * requests, activity launches and their results pass through shared static fields
 * (pendingPermissionRequests, the activityResult fields, resumeGate) and are reported back through
 * native callbacks or read by getters. Lifecycle, key, back, orientation, locale and proximity
 * events are forwarded to native code, and registered LifecycleListeners and a floating action
 * mode are managed alongside.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import app.graphics.ActivityResultHandler;
import app.graphics.FloatingActionMode;
import app.graphics.FloatingMenuPresenter;

import com.google.android.gms.ads.MobileAds;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class App extends Activity implements Runnable {
    /**
     * Blocks a thread inside launchIntent until onActivityResult, or a failed start, wakes it.
     */
    public static final ResumeGate resumeGate = new ResumeGate();
    /**
     * Passed from launchIntent to the runnable it posts to the UI thread, and cleared there after
     * the start attempt.
     */
    public static Intent pendingActivityIntent;
    /**
     * Request code of the pending for-result launch; 1000 makes onActivityResult copy the result
     * into activityResultCode, while 0 does not.
     */
    public static int activityRequestCode;
    /**
     * Result of the last launch as returned by startDeviceApplication: the onActivityResult code
     * for request code 1000, 1 after a plain start, 0 after a reset.
     */
    public static int activityResultCode;
    /**
     * Filled by onActivityResult for request code 1000 only when the returned Intent is non-null;
     * startDeviceApplication resets both to null before each launch.
     */
    public static String activityResultData;
    public static Bundle activityResultExtras;
    /**
     * Requests still awaiting an answer. onRequestPermissionsResult matches them by request code,
     * and the deny button of PermissionPromptTask removes its own entry.
     */
    public static ArrayList<PermissionRequest> pendingPermissionRequests = new ArrayList<>();
    /**
     * Set when the last launchIntent could not start the activity; launchIntent returns its
     * negation.
     */
    public static boolean startFailed;

    /**
     * Proximity objects kept between the activate and deactivate calls of
     * makeProximitySensorActive; deactivation nulls all three.
     */
    public static PowerManager.WakeLock proximityWakeLock = null;
    public static Sensor proximitySensor = null;
    public static SensorEventListener proximityListener = null;

    /**
     * Cached battery fraction in 0..1 and the time of its last successful read, used by
     * isLowBattery; a check time of 0 forces a fresh read.
     */
    public static float lastBatteryPercent;
    public static long lastBatteryCheckTime;

    @SuppressLint("StaticFieldLeak")
    @Keep
    public static App sActivity;

    @Keep
    public static StatisticsAppMetrica sStatisticsAppMetricaObject;

    /**
     * Callbacks fanned out by the matching activity lifecycle methods; onConfigurationChanged is
     * fired only when the orientation in the configuration changes.
     */
    public interface LifecycleListener {
        void onConfigurationChanged();

        void onDestroy();

        void onPause();

        void onResume();

        void onStart();

        void onStop();
    }

    /*
     * native part
     */
    public static native boolean NativeLoadLibs();

    /**
     * Counterpart of NativeLoadLibs; exit() calls it only after the engine has been terminated.
     */
    public static native void NativeUnLoadLibs();

    public static native void NativeOnDesktopVisibleAreaChanged(int width, int height, int top);

    /**
     * Receives the command line taken from a VIEW intent's query, or null; run() calls it once on
     * the UI thread.
     */
    public static native void NativeAppInit(String cmdLine);

    public static native void NativeAppTerm();

    /**
     * Called with the foreground flag, but only once a content view exists.
     */
    public static native void NativeApplicationStateChanged(boolean active);

    /**
     * Receives only the key events that no Android view consumed; see dispatchKeyEvent.
     */
    public static native void NativeOnKeyEvent(int eventAction, int keyCode, int metaState, int unicodeChar);

    public static native void NativeOnLocaleChanged();

    public static native void NativeOnOrientationChanged(int orientation);

    public static native void NativeOnLowMemory();

    //native
    public static native void NativeOnPermission(long requestId, boolean granted);

    /**
     * active is true when the proximity sensor reports a distance of 0, that is, something is next
     * to the sensor.
     */
    public static native void NativeOnProximityStateChanged(boolean active);

    public static native void NativeOnBack();
    /*
     ***********************************
     */

    public boolean inForeground;
    /**
     * Shown until the first content view arrives. showContentView then moves it into that view and
     * drops this reference, so it is null afterwards.
     */
    public View splashView;
    /**
     * The engine's top view and the only child of rootView. Null means the engine has not shown
     * anything yet, which several handlers check before calling native code.
     */
    public ViewGroup contentView;
    /**
     * Created lazily by showContentView and handed to a new instance in onCreate, so it can
     * outlive a single activity.
     */
    public UIView rootView;
    /**
     * Compared with incoming configurations in onConfigurationChanged to detect locale and
     * orientation changes.
     */
    public Locale currentLocale;
    public int  lastConfigOrientation;

    /**
     * Current floating action mode, its anchor view, the pre-draw listener that repositions it and
     * its menu presenter; clearActionModeResources releases everything except the mode itself.
     */
    public FloatingActionMode actionMode;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public View actionModeView;
    public FloatingMenuPresenter menuPresenter;

    /**
     * Whether the views consumed the last ACTION_DOWN, so that the matching ACTION_UP is consumed
     * too.
     */
    public boolean keyDownHandled;

    public ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();

    /**
     * deviceOrientation is the orientation committed and reported to native, -1 until first read;
     * interfaceOrientation is the sensor's candidate, which must stay stable before it is
     * committed.
     */
    public static int deviceOrientation = -1;
    public static int interfaceOrientation = -1;

    /**
     * True when the system auto-rotate setting is off; the orientation listener is kept disabled
     * while it is true.
     */
    public boolean autoRotationDisabled;

    public OrientationListener orientationListener;
    /**
     * Watches the system auto-rotate setting and enables or disables the orientation listener when
     * it flips; a setting value of 0 means auto-rotate is off.
     */
    public ContentObserver accelerometerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (orientationListener != null) {
            ContentResolver contentResolver = getContentResolver();
            boolean newState = (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
            if (autoRotationDisabled != newState) {
                autoRotationDisabled = newState;

                if (autoRotationDisabled) {
                    orientationListener.disable();
                } else {
                    orientationListener.enable();
                }
            }
        }
        }
    };

    /**
     * Time of the last change of the candidate orientation, or 0 when nothing is waiting to be
     * committed.
     */
    public static long lastOrientationChangeTime;

    /**
     * Static helpers that ActionModeCallbackWrapper uses to clear the outer activity's action-mode
     * state.
     */
    public static FloatingActionMode setActionMode(App app, FloatingActionMode mode) {
        app.actionMode = mode;
        return mode;
    }

    public static void releaseActionMode(App app) {
        app.clearActionModeResources();
    }

    /**
     * Draws the current content view into a new ARGB_8888 bitmap of the same size. Returns null
     * when there is no activity, no content view, or a zero width or height, as before the first
     * layout.
     */
    @Keep
    public static Bitmap createSnapshot() {
        if (sActivity != null) {
            ViewGroup view = sActivity.contentView;
            if (view != null) {
                Utils.logQuietly("App.createSnapshot() content = " + view);
                if (view.getWidth() > 0 && view.getHeight() > 0) {
                    Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(snapshot);
                    view.draw(canvas);
                    return snapshot;
                }
            }
        }
        return null;
    }

    @SuppressLint("SetTextI18n")
    public static View createSplashView(Activity activity) {
        Rect rect = Utils.getWorkArea();
        assert rect != null;
        int width = rect.width();
        int height = rect.height();
        View splash = null;

        String s = Utils.chooseSplash(width, height);
        if (s != null) {
            UIView view = (UIView) UIView.create(0L);
            view.setContentImage(Utils.loadBitmapFromAssets(activity, s));
            view.contentGravity = UIView.GRAVITY_CENTER_HORIZONTAL | UIView.GRAVITY_CENTER_VERTICAL | UIView.GRAVITY_COVER;
            view.layout(0, 0, width, height);
            splash = view;
        } else {
            TextView view = new TextView(activity);
            view.setText("There is no logo image.");
            view.setBackgroundColor(Color.BLACK);
            view.setTextColor(Color.WHITE);
            view.layout(0, 0, width, height);
            splash = view;
        }
        return splash;
    }

    /**
     * Looks up an app string resource by name first, and falls back to the native string table
     * when no such resource exists.
     */
    public static String getLocalizedString(String resourceName, String platformStringID) {
        String ret = getStringResourceByName(resourceName);
        if (ret == null) {
            ret = Utils.NativeLoadString(platformStringID);
        }

        return ret;
    }

    @Keep
    public static void exit() {
        if (sActivity != null) {
            // in case we're called from some non-UI-thread
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    NativeAppTerm();
                    UIThread.shutdownExecutor();
                    NativeUnLoadLibs();
                    GraphicsImpl.release();
                    sActivity.finish();
                    UIEdit.activeEdit = null;
                }
            });
        }
    }

    @Keep
    public static String getActivityResultData() {
        return activityResultData;
    }

    @Keep
    public static Bundle getActivityResultExtrasData() {
        return activityResultExtras;
    }

    /**
     * Reads the current orientation lazily while nothing has been recorded (-1); afterwards
     * returns the value OrientationListener last committed.
     */
    @Keep
    public static int getDeviceOrientation() {
        if (deviceOrientation == -1) {
            deviceOrientation = Utils.getCurrentOrientation();
        }
        return deviceOrientation;
    }
    @Keep
    public static int getElementTypeCode(Object aValue) {
        Class<?> clazz = aValue.getClass();
        if (clazz.equals(Byte.class)) {
            return 0;
        } else if (clazz.equals(Character.class)) {
            return 1;
        } else if (clazz.equals(Double.class)) {
            return 2;
        } else if (clazz.equals(Float.class)) {
            return 3;
        } else if (clazz.equals(Integer.class)) {
            return 4;
        } else if (clazz.equals(Long.class)) {
            return 5;
        } else if (clazz.equals(Short.class)) {
            return 6;
        } else if (clazz.equals(Boolean.class)) {
            return 7;
        } else if (clazz.equals(String.class)) {
            return 8;
        } else if (clazz.equals(Bundle.class)) {
            return 9;
        } else if (aValue instanceof Uri) {
            return 10;
        } else if (clazz.equals(Bitmap.class)) {
            return 11;
        } else if (clazz.equals(Account.class)) {
            return 12;
        } else if (clazz.equals(Address.class)) {
            return 13;
        } else if (clazz.equals(Location.class)) {
            return 14;
        }
        //Массивы
        else if (clazz.equals(byte[].class)) {
            return 20;
        } else if (clazz.equals(char[].class)) {
            return 21;
        } else if (clazz.equals(double[].class)) {
            return 22;
        } else if (clazz.equals(float[].class)) {
            return 23;
        } else if (clazz.equals(int[].class)) {
            return 24;
        } else if (clazz.equals(long[].class)) {
            return 25;
        } else if (clazz.equals(short[].class)) {
            return 26;
        } else if (clazz.equals(boolean[].class)) {
            return 27;
        } else if (clazz.equals(String[].class)) {
            return 28;
        } else {
            return -1; //undefined type
        }
    }

    @Keep
    public static Object getElementValue(Bundle aBundle, String aKey) {
        return aBundle.get(aKey);
    }

    @Keep
    public static String[] getElementsKeys(Bundle aBundle) {
        Set<String> keys = aBundle.keySet();
        String[] keysStringArray = new String[keys.size()];
        int i = 0;
        for(String key : keys) {
            keysStringArray[i++] = key;
        }
        return keysStringArray;
    }

    @Keep
    public static void hideContextMenu() {
        if (sActivity != null) {
            sActivity.finishActionMode();
        }
    }

    @Keep
    public static boolean isHardKeyboardConnected() {
        int keyboard = sActivity.getResources().getConfiguration().keyboard;
        return (keyboard != Configuration.KEYBOARD_NOKEYS) && (keyboard != Configuration.KEYBOARD_UNDEFINED);
    }

    @Keep
    public static boolean isInterfaceOrientationSupported(int arg) {
        return (sActivity != null);
    }

    // the battery level is re-read at most once every 30 seconds
    @Keep
    public static boolean isLowBattery() {

        long now = System.currentTimeMillis();

        if (sActivity != null && (0 == lastBatteryCheckTime || (now - lastBatteryCheckTime) >= (30*1000)) ) {

            // Registering a null receiver returns the last sticky battery Intent without
            // subscribing to updates.
            Intent batteryStatus = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryStatus != null) {

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // A reading is stored only when both level and scale are present. Otherwise the
                // previous fraction and check time stay, so the next call tries again.
                if ((level >= 0) && (scale >= 0)) {
                    lastBatteryPercent = (level / (float) scale);
                    lastBatteryCheckTime = now;
                    Utils.logQuietly( "App.isLowBattery() sLastBatteryPercent = " + lastBatteryPercent);
                }
            }
        }

        // Low means at most 11 percent: level 11 of scale 100 gives 0.11 and returns true, while
        // 12 returns false. Before any successful read the fraction is 0, which also returns true.
        return (lastBatteryPercent <= 0.11f);
    }

    /**
     * Shared by the two call-log requests when the call-log resource string exists; asks for the
     * three call-related permissions under code 12358.
     */
    public static boolean requestCallLogPermissionWithMessage(long requestId, String message) {
        return requestPermissions(requestId, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE},
                message, 12358, true);
    }

    @SuppressLint("NewApi")
    public static boolean requestPermissions(final long requestId, String[] permissions, String reason, int requestCode, boolean skipAutoGranted) {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean rationale = false;
             granted = true;
            // granted ends false if any permission is missing; rationale becomes true if the
            // system wants an explanation for at least one of the missing ones.
            for (String permission : permissions) {
                if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    if (sActivity.shouldShowRequestPermissionRationale(permission)) {
                        rationale = true;
                    }
                }
            }

            // Permissions the system already grants but that the app's saved preferences do not
            // list still get the app's own Allow/Deny prompt, so the user confirms them once.
            if (skipAutoGranted && granted && !Utils.hasAllPreferences(permissions)) {
                Utils.logQuietly("App.requestPermission() granted && !Utils.checkSavedPermissions(aPermissions)");
                granted = false;
                final int code = requestCode;
                PermissionRequest request = new PermissionRequest() {
                    @Override
                    public int getRequestCode() {
                        return code;
                    }

                    @Override
                    public long getNativeRequestId() {
                        return requestId;
                    }
                };
                pendingPermissionRequests.add(request);
                sActivity.runOnUiThread(new PermissionPromptTask(reason, permissions, requestCode, requestId, request));

            } else if (!granted) {
                PermissionRequest request = new PermissionRequest() {
                    @Override
                    public int getRequestCode() {
                        return requestCode;
                    }

                    @Override
                    public long getNativeRequestId() {
                        return requestId;
                    }
                };
                pendingPermissionRequests.add(request);

                // With the rationale flag set, the explanation dialog comes first;
                // PermissionInfoTask carries the permissions and code for the follow-up step.
                if (rationale) {
                    Utils.logQuietly("App.requestPermission() shouldShowRequestPermissionRationale = true");
                    sActivity.runOnUiThread(new PermissionInfoTask(reason, permissions, requestCode));
                } else {
                    Utils.logQuietly("App.requestPermission() shouldShowRequestPermissionRationale = false");
                    sActivity.requestPermissions(permissions, requestCode);
                }
            }
        }

        return granted;
    }

    @Keep
    public static void keepScreenOn(boolean flag) {
        if (flag) {
            sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * In for-result mode the calling thread blocks until onActivityResult or a failed start wakes
     * resumeGate. It must not be the UI thread: onActivityResult runs there, and runOnUiThread
     * called on the UI thread would start the activity inline before the wait. In plain mode the
     * start happens at once, and success sets activityResultCode to 1. Returns false when the
     * activity could not be started.
     */
    public static boolean launchIntent(Intent intent, boolean startForResult, int code) {
        startFailed = false;
        if (startForResult) {
            pendingActivityIntent = intent;
            activityRequestCode = code;

            // The gate is armed before the start is posted, so a wake that arrives before
            // awaitResume is not lost: wake clears the flag, and awaitResume then returns at once.
            resumeGate.setWaiting();
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        sActivity.startActivityForResult(pendingActivityIntent, getActivityRequestCode());
                    } catch (Throwable e) {
                        System.out.println("Activity not found: " + pendingActivityIntent);
                        System.out.println("error: " + e.toString());
                        setStartFailed(true);
                        resumeGate.wake();
                    }
                    pendingActivityIntent = null;
                }
            });
            resumeGate.awaitResume();
        }
        else {
            try {
                sActivity.startActivity(intent);
                activityResultCode = 1;
            }
            catch (ActivityNotFoundException e) {
                System.out.println("Activity not found: " + intent);
                startFailed = true;
            }
        }

        return !startFailed;
    }

    /**
     * Returns false and leaves focus untouched when there is no activity or root view. Making the
     * root focusable lets it take the focus that view gives up.
     */
    public static boolean clearViewFocus(View view) {
        if (sActivity != null) {
            ViewGroup root = sActivity.rootView;
            if (root != null) {
                root.setFocusableInTouchMode(true);
                root.setFocusable(true);
                int descendantFocusability = root.getDescendantFocusability();
                // descendants are blocked so that the cleared focus does not move to another child
                root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                view.clearFocus();
                root.setDescendantFocusability(descendantFocusability);
                return true;
            }
        }
        return false;
    }

    public static int getActivityRequestCode() {
        return activityRequestCode;
    }

    public static boolean setStartFailed(boolean value) {
        return startFailed = value;
    }

    /**
     * getIdentifier returns 0 for an unknown name, so a missing resource gives null; requires
     * sActivity.
     */
    public static String getStringResourceByName(String aString) {
        Resources res = sActivity.getResources();

        int resId = res.getIdentifier(aString, "string", sActivity.getPackageName());
        if (resId > 0) {
            return res.getString(resId);
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    @Keep
    public static boolean openURLWithType(String url, String openType, boolean result) {
        if (sActivity != null) {
            Intent intent = new Intent();
            String action = Intent.ACTION_VIEW;
            if (openType.equalsIgnoreCase("tel")) {
                action = Intent.ACTION_DIAL;
            }
            intent.setAction(action);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri uri = ExFileProvider.getUri(sActivity, url);
            // i > 0 skips names with no dot and names whose only dot is the first character.
            int i = url.lastIndexOf('.');
            if (openType.equalsIgnoreCase("file") && i > 0) {
                String extension = url.substring(i + 1).toLowerCase();
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                intent.setDataAndType(uri, type);
            }
            else {
                intent.setData(uri);
            }
            return launchIntent(intent, result, 0);
        }
        return false;
    }

    /**
     * SMS counterpart of requestCallLogPermissionWithMessage: send, receive and read SMS together
     * under code 12357, used when the SMS resource string exists.
     */
    public static boolean requestSmsPermissionWithMessage(long requestId, String message) {
        return requestPermissions(requestId, new String[] { Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS },
                message, 12357, true);
    }

    /*
     * "Permissions" processing
     */
    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestCalendarPermission(long requestId) {
        // skipAutoGranted is false here, so permissions the system already grants return true
        // without the app's own prompt.
        return requestPermissions(requestId, new String[] { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS },
                getLocalizedString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR"), 12347, false);
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestCameraPermission(long requestId) {
        return requestPermissions(requestId, new String[] { Manifest.permission.CAMERA },
                getLocalizedString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"), 12345, false);
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestContactsPermission(long requestId) {
        return requestPermissions(requestId, new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS },
                getLocalizedString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS"), 12348, false);
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestDialNumberPermission(long requestId) {
        // Same fallback as getLocalizedString, but with skipAutoGranted set, so an already granted
        // CALL_PHONE still goes through the app's own prompt once.
        String message = getStringResourceByName("permission_request_phone");
        if (message == null) {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
        }
        return requestPermissions(requestId, new String[] { Manifest.permission.CALL_PHONE}, message, 12351, true);
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestGeolocationPermission(long requestId) {
        // Besides the location permissions, this asks for a services read permission and several
        // network permissions; all must pass checkSelfPermission for the call to return true.
        return requestPermissions(requestId, new String[] { "com.google.android.providers.gsf.permission.READ_GSERVICES" , Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE },
                getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"), 12349, false);
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestHandlePhoneCallsPermission(long requestId) {
        // With the call-log resource string present, the shared request under code 12358 is used;
        // otherwise the same three permissions are requested under 12352 with a native message.
        boolean ret = false;
        String message = getStringResourceByName("permission_request_call_log");
        if (message != null) {
            ret = requestCallLogPermissionWithMessage(requestId, message);
        }
        else {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS");
            ret = requestPermissions(requestId, new String[] { Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE},
                    message, 12352, true);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestMicrophonePermission(long requestId) {
        return requestPermissions(requestId, new String[] { Manifest.permission.RECORD_AUDIO },
                getLocalizedString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE"), 12346, false);
    }
    
    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestReadCallLogPermission(long requestId) {
        boolean ret = false;
        // Without the resource string only READ_CALL_LOG is requested, under code 12353; with it,
        // the full call-log set under 12358.
        String message = getStringResourceByName("permission_request_call_log");
        if (message != null) {
            ret = requestCallLogPermissionWithMessage(requestId, message);
        }
        else {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG");

            ret = requestPermissions(requestId, new String[]{Manifest.permission.READ_CALL_LOG},
                    message, 12353, true);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestReadSMSLogPermission(long requestId) {
        boolean ret = false;
        // The three SMS requests share this shape: with the SMS resource string, all three SMS
        // permissions are asked under 12357; otherwise only the one needed, under its own code
        // (12356 here).
        String message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            ret = requestSmsPermissionWithMessage(requestId, message);
        }
        else {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG");

            ret = requestPermissions(requestId, new String[]{Manifest.permission.READ_SMS},
                    message, 12356, true);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestReceiveSMSPermission(long requestId) {
        boolean ret = false;
        String message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            ret = requestSmsPermissionWithMessage(requestId, message);
        }
        else {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS");

            ret = requestPermissions(requestId, new String[]{Manifest.permission.RECEIVE_SMS},
                    message, 12355, true);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestSendSMSPermission(long requestId) {
        boolean ret = false;
        String message = getStringResourceByName("permission_request_sms");
        if (message != null) {
            ret = requestSmsPermissionWithMessage(requestId, message);
        }
        else {
            message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS");

            ret = requestPermissions(requestId, new String[] { Manifest.permission.SEND_SMS },
                    message, 12354, true);
        }
        return ret;
    }

    @SuppressLint("InlinedApi")
    @Keep
    public static boolean requestStoragePermission(long requestId) {
        // The message comes only from the native string table; storage has no resource lookup.
        return requestPermissions(requestId, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                Utils.NativeLoadString("IDS_PERMISSION_REQUEST_STORAGE"), 12350, false);
    }

    @Keep
    public static void makeProximitySensorActive(boolean makeActive) {
        if (makeActive) {
            final SensorManager sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            if (proximitySensor == null) {
                Utils.logQuietly("proximitySensor = null");
                return;
            }
            proximityListener = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                        NativeOnProximityStateChanged(event.values[0] == 0);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };

            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PowerManager powerManager = (PowerManager) sActivity.getSystemService(Context.POWER_SERVICE);
                proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
                if (!proximityWakeLock.isHeld()) {
                    proximityWakeLock.acquire();
                }
            }
        } else {
            if (proximitySensor == null) { return; }
            SensorManager sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(proximityListener, proximitySensor);

            if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
                proximityWakeLock.release();
            }

            proximitySensor = null;
            proximityWakeLock = null;
            proximityListener = null;
        }
    }

    @Keep
    public static void setInterfaceOrientation(int arg) {
        if (isInterfaceOrientationSupported(arg)) {
            sActivity.setRequestedOrientation(arg);
        }
    }

    @Keep
    public static void show(IView view) {
        sActivity.showContentView((ViewGroup) view);
    }

    /*
     * "Intent" processing
     */
    @Keep
    public static int startDeviceApplication(String action, String url, String packageName, String className, String category,
                                             String mimeType, Bundle extras, boolean startForResult) {
        int retCode = 0;
        activityResultCode = 0;
        activityResultData = null;
        activityResultExtras = null;
        if (sActivity != null) {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (!packageName.isEmpty()) {
                if (className.isEmpty()) {
                    intent.setPackage(packageName);
                } else {
                    intent.setClassName(packageName, className);
                }
            }

            if (!category.isEmpty()) {
                intent.addCategory(category);
            }

            boolean hasMimeType = (mimeType != null && !mimeType.isEmpty());
            boolean hasUrl = (url != null && !url.isEmpty());

            // setData and setType each clear the other field, so when both are present they must
            // be set together through setDataAndType.
            if (hasMimeType && hasUrl) {
                intent.setDataAndType(ExFileProvider.getUri(sActivity, url), mimeType);
            }
            else {
                if (hasMimeType) {
                    intent.setType(mimeType);
                }
                else if (hasUrl) {
                    intent.setData(ExFileProvider.getUri(sActivity, url));
                }
            }

            if (extras != null && extras.size() > 0) {
                intent.putExtras(extras);
            }

            if (launchIntent(intent, startForResult, 1000)) {
                retCode = activityResultCode;
            }
        }
        return retCode;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    /**
     * Replaces any running action mode with a floating one anchored on sourceView, and the wrapped
     * callback decides the outcome. If onCreateActionMode returns false, the method returns null
     * and nothing is attached. Otherwise the menu presenter is attached, the menu is laid out, and
     * a pre-draw listener repositions the floating bar on every frame until
     * clearActionModeResources removes it.
     */
    public ActionMode startActionModeForView(final View sourceView, ActionMode.Callback outsideCallback) {

        final ActionModeCallbackWrapper callback = new ActionModeCallbackWrapper(outsideCallback);

        FloatingActionMode mode = null;

        Window window = getWindow();

        boolean destroyed = false;
        try {
            // isDestroyed is looked up by reflection; if the lookup fails, the window is treated
            // as live and its callback is still notified.
            destroyed = (boolean) Window.class.getMethod("isDestroyed").invoke(window);
        } catch (Throwable e) {
            // noop
        }

        if (actionMode != null) {
            actionMode.finish();
        }

        // Detaches any listener and presenter still left from the previous mode before the fields
        // are reused.
        clearActionModeResources();

        mode = new FloatingActionMode(this, callback, sourceView);
        actionModeView = sourceView;
        final FloatingActionMode finalMode = mode;
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                finalMode.refreshPosition();

                return true;
            }
        };
        if (!callback.onCreateActionMode(mode, mode.getMenu())) {
            mode = null;
        } else {
            actionMode = mode;
            menuPresenter = new FloatingMenuPresenter(this, window, rootView);
            actionMode.attachMenuPresenter(menuPresenter);
            actionMode.invalidate();
            actionModeView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
        if (mode != null && window.getCallback() != null && !destroyed) {
            try {
                window.getCallback().onActionModeStarted(mode);
            } catch (AbstractMethodError ame) {
                // Older apps might not implement this callback method.
            }
        }

        return mode;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int eventAction = event.getAction();
        boolean result = super.dispatchKeyEvent(event);
        Utils.logQuietly("" + this + ".dispatchKeyEvent(" + event + "), res = " + result);
        if ((event.getFlags() & 0x40000000) != 0) {
            return result;
        }
        if (eventAction == KeyEvent.ACTION_DOWN) {
            keyDownHandled = result;
        } else if (eventAction == KeyEvent.ACTION_UP) {
            if (keyDownHandled) {
                result = true;
                keyDownHandled = false;
            }
        } else {
            result = true;
        }

        if (result)
            return result;

        NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());

        return result;
    }

    /**
     * Returns whether a mode was running; onBackPressed relies on this so that a back press first
     * closes an open menu.
     */
    public boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            return true;
        }

        return false;
    }

    /**
     * A UIWeb anchor that reports handling its own action mode keeps the mode open.
     */
    public void finishActionModeUnlessWebHandles() {
        if (actionMode != null) {
            if (!(actionModeView instanceof UIWeb) || !((UIWeb) actionModeView).handlesActionMode()) {
                finishActionMode();
            }
        }
    }

    /**
     * Installs view as the single child of the lazily created root. On the first call the activity
     * switches from the splash to the root, and the splash keeps its own bounds and is added as
     * the new view's last child; the splash must therefore exist at that point. Finally native is
     * told the current foreground state, which onStart could not report while no content existed.
     */
    public void showContentView(ViewGroup view) {
        if (contentView != null) {
            Animation anim = contentView.getAnimation();
            if (anim != null) {
                anim.cancel();
            }
        }

        if (rootView == null) {
            rootView = (UIView) UIView.create(0L);

            rootView.setScrollContainer(true);
            rootView.locked = true;
            rootView.contentGravity = UIView.GRAVITY_FILL;
            rootView.setClipChildren(true);
        }

        rootView.removeAllViews();
        rootView.addView(view);

        if (contentView == null) {
            setContentView(rootView);
            view.layout(0, 0, splashView.getWidth(), splashView.getHeight());
            view.addView(splashView);
            splashView.layout(0, 0, splashView.getWidth(), splashView.getHeight());
            splashView = null;
        }

        contentView = view;

        if (contentView != null) {
            NativeApplicationStateChanged(inForeground);
        }
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /**
     * Releases the presenter and detaches the pre-draw listener from the anchor view, leaving the
     * action mode itself to the caller. The fields are nulled, so repeated calls do nothing.
     */
    public final void clearActionModeResources() {
        if (menuPresenter != null) {
            menuPresenter.release();
            menuPresenter = null;
        }

        if (actionModeView != null) {
            if (preDrawListener != null) {
                actionModeView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                preDrawListener = null;
            }

            actionModeView = null;
        }
    }

    /**
     * For optional libraries: a missing one is only logged, unlike the required loads in run(),
     * where a failure shows the error dialog.
     */
    public final void loadNativeLibrary(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            Utils.logQuietly("Exception loading library " + libName + ": " + e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            activityResultCode = resultCode;
            if (data != null) {
                activityResultData = data.getDataString();
                activityResultExtras = data.getExtras();
            }
        }
        else if (requestCode == 2000) {
            BluetoothConnection.initialize();
        }
        else if (requestCode == 3000) {
            ActivityResultHandler.onActivityResult(requestCode, resultCode, data);
        }
        else if (requestCode == 5000) {
            Biometrics.onActivityResult(data, resultCode);
        }
        else if (requestCode == 4000 && data != null) {
            try {
                Class<?> cls = Class.forName("com.e1c.mobile.OAuth2LoginImpl");
                Method method = cls.getMethod("onLoginResult", int.class, Intent.class);
                method.invoke(null, resultCode, data);
            } catch (Throwable e) {
            }
        }
        resumeGate.wake();
    }

    @Override
    public void onBackPressed() {
        if (!finishActionMode() && contentView != null) {
            NativeOnBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (contentView == null) {
            splashView = createSplashView(this);
            setContentView(splashView);
        }

        if (lastConfigOrientation != newConfig.orientation) {
            for (LifecycleListener listener : lifecycleListeners) {
                listener.onConfigurationChanged();
            }
            lastConfigOrientation = newConfig.orientation;
        }

        if (currentLocale != null && !currentLocale.equals(newConfig.locale)) {
            currentLocale = newConfig.locale;
            NativeOnLocaleChanged();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Utils.logQuietly(this + ".onCreate() " + intent);

        Uri data = intent.getData();

        // For a VIEW intent with data, the URI query is kept in Starter.sCmdLine; run() passes it
        // to NativeAppInit, or the branch below starts it when the engine already runs.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            Starter.sCmdLine = data.getQuery();
        }

        if (!UIView.softwareRendering) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        Configuration configuration = getResources().getConfiguration();

        lastConfigOrientation = configuration.orientation;
        currentLocale = configuration.locale;

        if (sActivity == null) {
            UIView.initialize();

            sActivity = this;
            splashView = createSplashView(this);
            setContentView(splashView);

            new Thread(this).start();
        }

        else {
            App previousActivity = sActivity;
            // Giving the previous activity a blank content view detaches the shared root view from
            // its window so it can be attached here, since a view can have only one parent.
            sActivity.setContentView(new View(sActivity));

            splashView = sActivity.splashView;
            rootView = sActivity.rootView;
            contentView = sActivity.contentView;

            sActivity = this;

            // A root view means the engine is already running, so the new intent's notification
            // and any pending command are handled at once; otherwise initialization is still in
            // progress and the splash stays.
            if (rootView != null) {
                setContentView(rootView);
                PushNotificationService.storeIntentNotification(getIntent());

                if (Starter.sCmdLine != null) {
                    Starter.startCmd(Starter.sCmdLine);
                    Starter.sCmdLine = null;
                }
            }
            else {
                setContentView(splashView);
            }

            previousActivity.finish();
        }

        // The listener's constructor reads the auto-rotate setting and registers
        // accelerometerObserver, which onDestroy unregisters.
        orientationListener = new OrientationListener(this);

        if (sStatisticsAppMetricaObject == null) {
            sStatisticsAppMetricaObject = new StatisticsAppMetrica(this);
            sStatisticsAppMetricaObject.start();
        }
    }

    @Override
    public void onDestroy() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        orientationListener = null;
        getContentResolver().unregisterContentObserver(accelerometerObserver);

        for (LifecycleListener listener : lifecycleListeners) {
            listener.onDestroy();
        }

        if (sActivity == this) {
            TelephonyToolsImpl.unregisterAllReceivers();
            CryptoStore.reset();
            HTTPConnectionImpl.clearSslCache();
            sActivity = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        finishActionMode();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLowMemory() {
        NativeOnLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Utils.logQuietly("" + this + ".onNewIntent() " + intent);

        boolean ok = false;

        try {
            PushNotificationService.NativeFake();
            ok = true;
        } catch (Throwable e) {
        }

        if (!ok) {
            setIntent(intent);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        super.onNewIntent(intent);
        PushNotificationService.handleLocalIntent(intent);

        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
            Starter.sCmdLine = data.getQuery();
            if (contentView != null) {
                Starter.startCmd(Starter.sCmdLine);
                Starter.sCmdLine = null;
            }
        }
    }

    @Override
    public void onPause() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onPause();
        }
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] responseResult) {
        for (PermissionRequest request : pendingPermissionRequests) {
            if (requestCode == request.getRequestCode()) {
                long requestId = request.getNativeRequestId();
                boolean granted = (responseResult.length > 0);
                for (int result : responseResult) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    Utils.savePreferenceKeys(permissions);
                } else {
                    Utils.removePreferences(permissions);
                }
                
                NativeOnPermission(requestId, granted);
                pendingPermissionRequests.remove(request);
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, responseResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onResume();
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onStart() {
        super.onStart();
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStart();
        }
        if (orientationListener != null) {
            orientationListener.enable();
        }
        inForeground = true;
        if (contentView != null) {
            NativeApplicationStateChanged(true);
        }
    }

    @Override
    public void onStop() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStop();
        }
        inForeground = false;
        if (contentView != null) {
            NativeApplicationStateChanged(false);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (actionMode != null) {
            this.actionMode.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("starter");

            if (NativeLoadLibs()) {
                System.loadLibrary("1cem");
                loadNativeLibrary("stts");
                loadNativeLibrary("ads");
                loadNativeLibrary("inappbilling");

                // The flag and the loop around wait cover a notify that happens before this thread
                // starts waiting, as well as spurious wake-ups; an interrupt ends the wait early.
                final Object lock = new Object();
                final boolean[] initDone = { false };

                runOnUiThread(new Runnable() {
                    public void run() {
                        UIThread.createExecutor();
                        NativeAppInit(Starter.sCmdLine);
                        Starter.sCmdLine = null;
                        PushNotificationService.storeIntentNotification(getIntent());

                        try {
                            // Reads the ads app id from the manifest meta-data; any exception
                            // here, such as missing meta-data, just skips ads initialization.
                            String adMobAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.e1c.mobile.admob.appid");
                            Utils.logQuietly(this + ".run() adMobAppId = " + adMobAppId);
                            if (adMobAppId != null && adMobAppId.length() > 0) {
                                MobileAds.initialize(App.sActivity, adMobAppId);
                            }
                        } catch (Exception e) {
                        }

                        synchronized (lock) {
                            initDone[0] = true;
                            lock.notify();
                        }
                    }
                });

                synchronized (lock) {
                    try {
                        while (!initDone[0]) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {

                    }
                }

            } else {
                showLibraryLoadError();
            }
        } catch (Throwable e) {
            showLibraryLoadError();
        }
    }

    /**
     * Posted to the UI thread so the loader thread can call it; the dialog's only button finishes
     * the activity.
     */
    public void showLibraryLoadError() {
        App.this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(App.this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.err_libs)
                        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.this.finish();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    /**
     * One-shot handshake for a single waiting thread: setWaiting arms it, awaitResume blocks only
     * while it is armed, and wake disarms it and notifies. A wake before awaitResume leaves it
     * disarmed, so the waiter returns at once; a wake with nothing armed does nothing.
     */
    public static class ResumeGate {
        public boolean paused;

        public synchronized void setWaiting() {
            paused = true;
        }

        /**
         * The flag is cleared after waking, so the gate ends disarmed however the wait ended,
         * including by an interrupt.
         */
        public synchronized void awaitResume() {
            if (paused) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
                paused = false;
            }
        }

        public synchronized void wake() {
            if (paused) {
                paused = false;
                notify();
            }
        }
    }

    /**
     * Pairs the platform request code with the native caller's id, so a later result can be
     * reported to the right native request.
     */
    public interface PermissionRequest {

        int getRequestCode();

        long getNativeRequestId();
    }

    /**
     * Extends ActionMode.Callback with onGetContentRect, which the wrapper below either forwards
     * or answers itself.
     */
    public interface ContentRectCallback extends ActionMode.Callback {
        public void onGetContentRect (ActionMode mode, View view, Rect outRect);
    }

    /**
     * Wraps an outside callback for FloatingActionMode. Calls are forwarded, and on destroy the
     * wrapper also clears the activity's action-mode state and refits the decor view. The two
     * reflective lookups happen once; a null Method means the target is absent, and its step is
     * skipped.
     */
    public class ActionModeCallbackWrapper implements ContentRectCallback {

        public final ActionMode.Callback callback;
        public Method requestFitSystemWindowsMethod;
        public Method onGetContentRectMethod;

        public ActionModeCallbackWrapper(ActionMode.Callback aCallback) {
            super();

            callback = aCallback;

            try {
                requestFitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
            } catch (Throwable e) {
                // noop
            }

            try {
                // getMethod finds only a public onGetContentRect, declared or inherited, on the
                // wrapped callback's class.
                onGetContentRectMethod = aCallback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
            } catch (Throwable e) {
                // noop
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return callback.onActionItemClicked(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean ret = callback.onCreateActionMode(mode, menu);
            return ret;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Order: the wrapped callback first, then the activity's presenter and listener are
            // released and its mode reference cleared, then the window callback is told and
            // system-window insets are refitted.
            callback.onDestroyActionMode(mode);
            App.releaseActionMode(App.this);
            App.setActionMode(App.this, null);

            Window window = App.this.getWindow();

            boolean destroyed = false;
            try {
                destroyed = (boolean) Window.class.getMethod("isDestroyed").invoke(window);
            } catch (Throwable e) {
            }

            if (window.getCallback() != null && !destroyed) {
                try {
                    window.getCallback().onActionModeFinished(mode);
                } catch (AbstractMethodError ame) {
                    // Older apps might not implement this callback method.
                }
            }
            if (requestFitSystemWindowsMethod != null) {
                try {
                    requestFitSystemWindowsMethod.invoke(window.getDecorView());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            if (onGetContentRectMethod != null) {
                try {
                    onGetContentRectMethod.invoke(callback, mode, view, outRect);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (view != null) {
                outRect.set(0, 0, view.getWidth(), view.getHeight());
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (requestFitSystemWindowsMethod != null) {
                try {
                    Window window = getWindow();
                    requestFitSystemWindowsMethod.invoke(window.getDecorView());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return callback.onPrepareActionMode(mode, menu);
        }
    }

    /**
     * Turns raw sensor angles into a candidate interface orientation and commits it only after it
     * has stayed unchanged for more than 555 ms. On commit, native is notified if content exists;
     * otherwise the activity's requested orientation is set directly.
     */
    public class OrientationListener extends OrientationEventListener {

        /**
         * Starts from the current orientation and pins the activity to it with
         * setRequestedOrientation, then follows the auto-rotate setting: if it is off, the
         * listener is disabled at once.
         */
        public OrientationListener(Activity activity) {
            super(activity);

            interfaceOrientation = Utils.getCurrentOrientation();
            deviceOrientation = interfaceOrientation;

            setRequestedOrientation(interfaceOrientation);

            ContentResolver contentResolver = App.this.getContentResolver();

            autoRotationDisabled = (Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0);

            Uri uri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);

            contentResolver.registerContentObserver(uri, /* notifyForDescendents */true, accelerometerObserver);

            if (autoRotationDisabled) {
                disable();
            }
        }

        @Override
        public void enable() {

            if (! autoRotationDisabled) {
                super.enable();
            }
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newInterfaceOrientation;

            // Worked values: 30 degrees gives (405-30)%360=15, index 0; 60 gives 345, index 3; 180
            // gives 225, index 2; 270 gives 135, index 1. An unknown angle, as when the device
            // lies flat, falls back to the committed orientation.
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                // quarter-turn index of the sensor angle, rounded to the nearest 90 degrees
                newInterfaceOrientation = Utils.rotationToOrientation(( (405 - orientation) % 360) / 90);

                if (interfaceOrientation != newInterfaceOrientation) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    interfaceOrientation = newInterfaceOrientation;
                }
            } else {
                if (interfaceOrientation != deviceOrientation) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    interfaceOrientation = deviceOrientation;
                }
            }

            // Each change restarts the 555 ms window, and the candidate is committed only if it
            // still differs from the committed orientation.
            if (lastOrientationChangeTime != 0) {
                if (System.currentTimeMillis() - lastOrientationChangeTime > 555) {
                    lastOrientationChangeTime = 0;

                    if (deviceOrientation != interfaceOrientation) {
                        ViewGroup view = contentView;
                        deviceOrientation = interfaceOrientation;
                        if (view != null) {
                            NativeOnOrientationChanged(deviceOrientation);
                        } else {
                            setInterfaceOrientation(deviceOrientation);
                        }
                    }
                }
            }
        }
    }
}
