/*
 * Static helpers that read device, screen, locale, time-zone, memory and storage facts, load
 * assets and bitmaps, resolve content URIs to file paths, and keep a small private preferences
 * file. Most methods reach the system through App.sActivity, so that activity must be set before
 * they are called. Several results are computed once and cached in static fields, with -1 or null
 * meaning "not computed yet". Screen geometry flows from getScreenSize through
 * rotationToOrientation and updateNavigationBarMetrics into getWorkArea. Shared objects such as
 * guidBytes, reusableRect and processPidArray are reused by every call, so a returned object is
 * overwritten by the next call.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Display;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    /**
     * True only when Build.BRAND matches this exact, case-sensitive string; getScreenDpi and
     * isTablet then switch to computing from xdpi/ydpi instead of the density bucket.
     */
    public static boolean isAllwinner =  "Allwinner".compareTo(Build.BRAND) == 0;
    /**
     * Output buffer of generateGUID; every call refills and returns this same 16-byte array, so a
     * caller that keeps the bytes must copy them first.
     */
    public static byte[] guidBytes = new byte[16];
    public static Path reusablePath = new Path();
    public static RectF reusableRectF = new RectF();
    public static Rect reusableRect = new Rect();
    public static String deviceId;
    /**
     * -1 means not read yet; getStatusBarHeight fills it once and then returns the cached value.
     */
    public static int statusBarHeight = -1;
    public static String cacheDirectoryPath;
    /**
     * One-element pid array reused by getUsedMemory, so that method allocates no array per call.
     */
    public static int[] processPidArray = new int[] {0};

    /**
     * Navigation bar state written by updateNavigationBarMetrics; each size is -1 until the first
     * update, and the getters report 0 whenever hasNavigationBar is false.
     */
    public static boolean hasNavigationBar = false;
    public static int navigationBarHeight = -1;
    public static int navigationBarHeightLandscape = -1;
    public static int navigationBarWidth = -1;
    /**
     * Whether the device's natural orientation (rotation 0) is portrait; rotationToOrientation
     * sets it once and navBarChecked records that this has happened.
     */
    public static boolean portrait = true;
    public static boolean navBarChecked;

    @Keep public static final String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep public static final String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
    @Keep public static final String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

    public static void traceMessage(String msg) {
    }

    public static boolean isPortrait() {
        return portrait;
    }

    public static native String NativeLoadString(String str);

    public static native String NativeLoadStringWithParam(String str, String str2);

    /**
     * Converts density-independent units to pixels with rounding, e.g. 16 at density 2.75 gives
     * round(44.0) = 44.
     */
    public static int dpToPx(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    public static int getDisplayRotation() {
        return App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Maps a Display rotation (0 to 3 quarter turns) to an orientation code relative to the
     * natural orientation. On the first call it fixes portrait: rotation 0 or 2 with width <=
     * height, or rotation 1 or 3 with width >= height, means a portrait-natural device. For
     * example, a landscape-natural device at rotation 0 with 1280x800 sets portrait to false, so
     * rotation 0 returns 0 and rotation 3 returns 1. getWorkArea treats codes 1 and 9 as vertical;
     * any rotation outside 0 to 3 returns -1.
     */
    public static int rotationToOrientation(int rotation) {
        // Computed only once, so later rotations cannot flip the natural-orientation result.
        if (!navBarChecked) {
            Point size = getScreenSize();
            portrait = ((rotation == 0 || rotation == 2) && size.x <= size.y) || ((rotation == 1 || rotation == 3) && size.x >= size.y);
            navBarChecked = true;
        }
        if (portrait) {
            if (rotation == 0) {
                return 1;
            }
            if (rotation == 1) {
                return 0;
            }
            if (rotation == 2) {
                return 9;
            }
            if (rotation == 3) {
                return 8;
            }
            return -1;
        } else if (rotation == 0) {
            return 0;
        } else {
            if (rotation == 1) {
                return 9;
            }
            if (rotation == 2) {
                return 8;
            }
            if (rotation == 3) {
                return 1;
            }
            return -1;
        }
    }

    /**
     * Picks the asset under "logo" named logo_<W>x<H>.png that best fills an x by y screen. Each
     * candidate is scaled up until it covers both axes, and its cost is the larger overflow
     * (horizontal halved) times one plus the distance of the scale from 1. For 720x1280,
     * logo_640x960 scales by 1.333, overflows 133.3 horizontally, and costs 66.7*1.333 = 88.9.
     * logo_720x1280 costs 0 and wins. Returns "logo/" plus the file name, or null when no file
     * parses.
     */
    @Keep
    public static String chooseSplash(double x, double y) {
        String[] files  = Utils.getAssetList("logo");
        int count = files.length;
        if (count > 0) {
            // Entries that do not match the name pattern keep 0 in W and H and are skipped by the
            // scoring loop.
            int[] W = new int[files.length];
            int[] H = new int[files.length];
            double bestGoodness = x;
            int bestIdx = -1;
            for (int i = 0; i < count; i++) {
                String file = files[i];
                if (file.startsWith("logo_") && file.endsWith(".png")) {
                    // Strips the five-character "logo_" prefix and the four-character ".png"
                    // suffix, leaving "WxH".
                    file = file.substring(5, file.length() - 4);
                    String[] parts = file.split("x");
                    try {
                        W[i] = Integer.parseInt(parts[0]);
                        H[i] = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException ignored) {
                        W[i] = 0;
                        H[i] = 0;
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                if (W[i] > 0 && H[i] > 0) {
                    double scaleX = x / W[i];
                    double scaleY = y / H[i];
                    double scale = Math.max(scaleX, scaleY);
                    double outside = scale * W[i] - x;
                    double outsideY = scale * H[i] - y;
                    double goodness = Math.max(outside / 2, outsideY) * (Math.abs(scale - 1) + 1);
                    // The bestIdx == -1 test makes the first valid candidate win regardless of the
                    // initial bestGoodness, which is only a placeholder.
                    if (bestIdx == -1 || goodness < bestGoodness) {
                        bestGoodness = goodness;
                        bestIdx = i;
                    }
                }
            }
            if (bestIdx < 0) {
                return null;
            }
            return "logo/" + files[bestIdx];
        }
        return  null;
    }

    @Keep
    public static void clearJavaCache() {
        File parentDirectory = App.sActivity.getFilesDir().getParentFile();
        deleteRecursively(new File(parentDirectory, "code_cache"));
    }

    @Keep
    public static boolean copyAssetToFile(String assetName, String srcDirectory, String dstDirectory) {
        // Backslashes become slashes, then each "//" becomes one slash, so "a\\b" ends as "a/b"; a
        // run of three slashes shrinks only to two.
        srcDirectory = srcDirectory.replace('\\', '/').replaceAll("//","/");
        dstDirectory = dstDirectory.replace('\\', '/').replaceAll("//","/");
        File resultDirectory = new File(dstDirectory);
        boolean success = true;
        if (!resultDirectory.exists()) {
            success = resultDirectory.mkdirs();
        }
        if (!success) {
            return false;
        }
        OutputStream output = null;
        InputStream input = null;
        try {
            int nRead;
            byte[] buffer = new byte[1024];
            input = App.sActivity.getAssets().open(srcDirectory + assetName);
            output = new FileOutputStream(dstDirectory + assetName);
            while ((nRead = input.read(buffer)) != -1) {
                output.write(buffer, 0, nRead);
            }
            output.flush();
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            // The streams are closed separately, so a failure while closing the input still lets
            // the output be closed.
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                // Ignoring Exception
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                // Ignoring Exception
            }
        }
    }

    @Keep
    public static InputStream openFileInputStream(String filePath) {
        Uri fileUri = Uri.parse(filePath);
        InputStream stream = null;
        try {
            stream = App.sActivity.getContentResolver().openInputStream(fileUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    @Keep
    public static Address createAddressData(String city, String region, String postCode,
                                String country, String street, String house) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(city);
        address.setAdminArea(region);
        address.setPostalCode(postCode);
        address.setCountryName(country);
        address.setThoroughfare(street);
        address.setSubThoroughfare(house);
        return address;
    }

    @Keep
    public static Bitmap createBitmap(NativeFileInputStream stream) {
        return  BitmapFactory.decodeStream(stream);
    }

    @Keep
    public static Bitmap createBitmap(int[] data, int W, int H) {
        return Bitmap.createBitmap(data, W, H, Bitmap.Config.ARGB_8888);
    }

    @Keep
    public static Location createLocation(long time, double latitude, double longitude, double altitude, float bearing, float speed, float accuracy) {
        // The passive provider name only labels the Location; every other field comes from the
        // arguments.
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setTime(time);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        return location;
    }

    @Keep
    public static Uri createUri(String path) {
        return ExFileProvider.getUriForPath(App.sActivity, path);
    }

    @Keep
    public static byte[] compressBitmap(Bitmap bitmap, boolean isJPG) {
        Bitmap.CompressFormat format = isJPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 is the best JPEG setting; PNG is lossless and ignores the quality value. A
        // failed compression returns null rather than a partial array.
        boolean status = bitmap.compress(format, 100, outputStream);
        if (status) {
            return outputStream.toByteArray();
        }
        return null;
    }

    @Keep
    public static Bitmap concatBitmap(Bitmap image, Bitmap scaledImage) {
        // The result keeps the first image's width and stacks the second below it. The second is
        // stretched into the target rect, so a 100x50 image plus a 200x20 one gives 100x70, with
        // the lower part squeezed to width 100.
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight() + scaledImage.getHeight(), image.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, new Matrix(), null);
        canvas.drawBitmap(scaledImage, null, new Rect(0, image.getHeight(), image.getWidth(), image.getHeight() + scaledImage.getHeight()), null);
        return result;
    }

    /**
     * Returns null if the asset is missing or cannot be decoded; the exception is not passed on.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String assetPath) {
        Bitmap bitmap = null;
        try {
            InputStream bufferedInputStream = context.getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);
            bufferedInputStream.close();
        } catch (Exception e) {
            Utils.logMessage("loadBitmap(), cannot load bitmap: '" + assetPath + "'");
        }
        return bitmap;
    }

    public static Path createRoundedRectPath(float left, float top, float right, float bottom, float radius) {
        float diameter = 2 * radius;
        // The shared Path and RectF are reset and returned, so the result is overwritten by the
        // next call and must not be shared across threads. The corner radius
        // should not exceed half the width or height, or the corners overlap.
        Path path = reusablePath;
        RectF rect = reusableRectF;
        path.reset();
        // The outline starts at the end of the top-left arc and runs counter-clockwise through the
        // four corners. Each arcTo sweeps -90 degrees inside a diameter-sized square at that
        // corner.
        path.moveTo(left + radius, top);
        rect.set(left, top, left + diameter, top + diameter);
        path.arcTo(rect, 270.0f, -90.0f);
        path.lineTo(left, bottom - radius);
        rect.set(left, bottom - diameter, left + diameter, bottom);
        path.arcTo(rect, 180.0f, -90.0f);
        path.lineTo(right - radius, bottom);
        rect.set(right - diameter, bottom - diameter, right, bottom);
        path.arcTo(rect, 90.0f, -90.0f);
        path.lineTo(right, top + radius);
        rect.set(right - diameter, top, right, top + diameter);
        path.arcTo(rect, 0.0f, -90.0f);
        path.close();
        return path;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or, when the system gives none, 32 lowercase hex digits
     * built from a random UUID. Each 64-bit half is written lowest byte first, and because the
     * value is not stored, that fallback differs on every call.
     */
    public static String getAndroidIdOrRandom(Activity activity) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            StringBuilder sb = new StringBuilder();
            UUID uuid = UUID.randomUUID();
            long msb = uuid.getMostSignificantBits();
            long lsb = uuid.getLeastSignificantBits();
            for (int i = 0; i < 8; ++i, msb >>= 8) {
                // Formatting a byte with %02x prints negative values as their unsigned form, so
                // each byte always adds exactly two digits.
                sb.append(String.format("%02x", (byte)(msb & 0xFF)));
            }
            for (int i = 8; i < 16; ++i, lsb >>= 8) {
                sb.append(String.format("%02x", (byte)(lsb & 0xFF)));
            }
            androidId = sb.toString();
        }
        return androidId;
    }

    public static void logMessage(String msg) {
    }

    public static void logQuietly(String msg) {
        logMessage(msg);
    }

    @Keep
    public static int findAsset(String assetName) throws IOException {
        InputStream stream = App.sActivity.getAssets().open(assetName);
        int size = stream.available();
        stream.close();
        return size;
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Keep
    public static byte[] generateGUID() {
        UUID uuid = UUID.randomUUID();
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        for (int i = 0; i < 8; ++i, msb >>= 8) {
            guidBytes[i] = (byte)(msb & 0xFF);
        }
        for (int i = 8; i < 16; ++i, lsb >>= 8) {
            guidBytes[i] = (byte)(lsb & 0xFF);
        }
        return guidBytes;
    }

    @Keep
    public static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    @Keep
    public static String[] getAssetList(String path) {
        String [] list;
        try {
            list = App.sActivity.getAssets().list(path);
        } catch (IOException e) {
            return new String[0];
        }
        return list;
    }

    @Keep
    public static String getCacheDirectory() {
        if (cacheDirectoryPath == null) {
            cacheDirectoryPath = App.sActivity.getCacheDir().getAbsolutePath();
        }
        return cacheDirectoryPath;
    }

    @Keep
    public static String getContentPath(String src) {
        String result = null;
        Uri contentUri;
        contentUri = Uri.parse(src);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = getRealPathFromUri(App.sActivity, contentUri);
        } else {
            result = getDataColumnPath(App.sActivity, contentUri);
        }

        return result;
    }

    @Keep
    public static String getDataDirectory() {
        return App.sActivity.getFilesDir().getAbsolutePath();
    }

    @Keep
    public static String getDefaultLocale() {
        String result = Locale.getDefault().toString();
        // Java reports Indonesian under the legacy language code "in", so the current "id" code is
        // returned instead.
        if (result.compareTo("in_ID") == 0) {
            result = "id_ID";
        }
        return result;
    }

    @Keep
    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public static String getDeviceID() {
        if (deviceId == null) {
            Activity activity = App.sActivity;
            final SharedPreferences prefs = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
            deviceId = prefs.getString("deviceID", null);
            if (deviceId == null) {
                deviceId = Build.MODEL.replace(" ", "_") + "_" + Utils.getAndroidIdOrRandom(activity);
                prefs.edit().putString("deviceID", deviceId).commit();
            }
        }
        return deviceId;
    }

    @Keep
    public static String getDownloadsDirectory() {
        // Returns "" when the public Downloads folder is unavailable or cannot be created.
        String result = "";
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadsDir != null) {
            if (downloadsDir.exists() || downloadsDir.mkdirs()) {
                result = downloadsDir.getAbsolutePath();
            }
        }
        return result;
    }

    @Keep
    public static String getExchangeDirectory() {
        return getExchangeDirectoryPath(App.sActivity);
    }

    @Keep
    public static String getExternalStorageDirectory() {
        String externalStorage;
        if (Environment.isExternalStorageRemovable()) {
            externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            externalStorage = System.getenv("SECONDARY_STORAGE");
        }
        return externalStorage != null && new File(externalStorage).exists() ? externalStorage : "";
    }

    @Keep
    public static String getInternalStorageDirectory() {
        String result = "";
        // Primary external storage counts as internal only when it is not removable; otherwise ""
        // is returned.
        if (!Environment.isExternalStorageRemovable()) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return result;
    }

    @Keep
    public static String getLibraryPath() {
        // The trailing slash lets callers append a library file name directly.
        return App.sActivity.getApplicationInfo().nativeLibraryDir + "/";
    }

    @Keep
    public static long getLocalTimeMillis() {
        long result = System.currentTimeMillis();
        TimeZone defaultTZ = TimeZone.getDefault();
        return result + defaultTZ.getOffset(result);
    }

    @Keep
    public static int getNavigationBarHeight() {
        if (navigationBarHeight == -1) {
            updateNavigationBarMetrics();
        }
        return hasNavigationBar ? navigationBarHeight : 0;
    }

    @Keep
    public static int getNavigationBarHeightLandscape() {
        if (navigationBarHeightLandscape == -1) {
            updateNavigationBarMetrics();
        }
        return hasNavigationBar ? navigationBarHeightLandscape : 0;
    }

    @Keep
    public static int getNavigationBarWidth() {
        if (navigationBarWidth == -1) {
            updateNavigationBarMetrics();
        }
        return hasNavigationBar ? navigationBarWidth : 0;
    }

    /**
     * Decides whether a navigation bar is present and reads its sizes from framework dimension
     * resources. The framework flag config_showNavigationBar is the first answer. The
     * qemu.hw.mainkeys system property, read by reflection, overrides it: "1" means no bar, and
     * "0" means a bar when the real screen height exceeds the display height. With no property,
     * API 19 to 24 compares real and display sizes. Any reflection failure keeps the earlier
     * answer.
     */
    public static void updateNavigationBarMetrics() {
        Activity activity = App.sActivity;
        if (activity != null) {
            Resources res = activity.getResources();
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                try {
                    hasNavigationBar = res.getBoolean(id);
                } catch (Resources.NotFoundException ignored) {
                }
            }
            try {
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class);
                String navBarOverride = (String) get.invoke(null, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    Point size = getScreenSize();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // Display.getHeight excludes system decorations while getScreenSize reports
                    // the real panel, so a difference means space is taken by a bar.
                    if (size.y != display.getHeight()) {
                        hasNavigationBar = true;
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                    Point size = getScreenSize();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    hasNavigationBar = (size.x != display.getWidth() || size.y != display.getHeight());
                }
            } catch (Exception ignored) {
            }
            // The landscape height and width are reset before each update so that a device found
            // to have no bar reports zero for both.
            navigationBarHeightLandscape = navigationBarWidth = 0;
            if (hasNavigationBar) {
                id = res.getIdentifier("navigation_bar_height", "dimen", "android");
                if (id > 0) {
                    try {
                        navigationBarHeight = res.getDimensionPixelSize(id);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
                // Under 570 dp on the shorter side, the bar is treated as sitting at the side in
                // landscape and its width is read. Otherwise it stays at the bottom and its
                // landscape height is read. For example, 1080 px at 480 dpi gives 1080*160/480 =
                // 360 dp, so the bar is on the side.
                boolean barOnSide = getScreenWidthDp() < 570;
                if (barOnSide) {
                    id = res.getIdentifier("navigation_bar_width", "dimen", "android");
                    if (id > 0) {
                        try {
                            navigationBarWidth = res.getDimensionPixelSize(id);
                        } catch (Resources.NotFoundException ignored) {
                        }
                    }
                } else {
                    navigationBarWidth = 0;
                    id = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                    if (id > 0) {
                        try {
                            navigationBarHeightLandscape = res.getDimensionPixelSize(id);
                        } catch (Resources.NotFoundException ignored) {
                        }
                    }
                }
            }
        }
    }

    @Keep
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Keep
    public static int getScreenDpi() {
        DisplayMetrics metrics = App.sActivity.getResources().getDisplayMetrics();
        if (isAllwinner) {
            // For the isAllwinner brand the physical x and y densities are averaged instead of
            // using the density bucket, e.g. 213 and 210 give 211.
            return ((int)(metrics.xdpi + metrics.ydpi)) / 2;
        }
        return metrics.densityDpi;
    }

    @Keep
    public static Point getScreenSize() {
        // The real size includes the status and navigation bars; with no activity the point stays
        // at 0,0.
        Point result = new Point();
        Activity activity = App.sActivity;
        if (activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRealSize(result);
        }
        return result;
    }

    @Keep
    public static int getStatusBarHeight() {
        if (statusBarHeight == -1) {
            Activity activity = App.sActivity;
            if (activity != null) {
                if (navigationBarHeight == -1) {
                    updateNavigationBarMetrics();
                }
                final Resources res = activity.getResources();
                int id = res.getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) {
                    try {
                        statusBarHeight = res.getDimensionPixelSize(id);
                    } catch (Resources.NotFoundException ignored) {
                    }
                }
            }
        }
        return statusBarHeight;
    }

    @Keep
    public static int getTimeZoneCurrentOffset() {
        TimeZone defaultTZ = TimeZone.getDefault();
        return defaultTZ.getOffset(System.currentTimeMillis());
    }

    @Keep
    public static int getTimeZoneDSTSavings() {
        return TimeZone.getDefault().getDSTSavings();
    }

    @Keep
    public static int getTimeZoneRawOffset() {
        return TimeZone.getDefault().getRawOffset();
    }

    @Keep
    public static long getTotalMemory() {
        long totalMemory = 128 * 1000000;
        RandomAccessFile reader;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            String[] meminfo = load.split(" kB");
            String[] parts = meminfo[0].split(" ");
            totalMemory = Long.parseLong(parts[parts.length - 1]) * 1024;
            reader.close();
        } catch (IOException e) {
            // Ignoring Exception
        }
        return totalMemory;
    }

    @Keep
    public static long getUsedMemory() {
        ActivityManager activityManager = (ActivityManager) App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
        processPidArray[0] = android.os.Process.myPid();
        assert activityManager != null;
        // Total PSS is reported in kilobytes, so multiplying by 1024L gives bytes without int
        // overflow.
        return activityManager.getProcessMemoryInfo(processPidArray)[0].getTotalPss() * 1024L;
    }

    @Keep
    public static Rect getWorkArea() {
        Rect result = null;
        if (App.sActivity != null) {
            Point size = getScreenSize();
            int o = getCurrentOrientation();
            boolean isVert = o == 1 || o == 9;
            int navBarWidth = 0;
            int navBarHeight = 0;
            if (isVert) {
                navBarHeight = getNavigationBarHeight();
            } else {
                navBarHeight = getNavigationBarHeightLandscape();
                navBarWidth = getNavigationBarWidth();
            }
            reusableRect.left = 0;
            reusableRect.top = 0;
            reusableRect.right = size.x - navBarWidth;
            reusableRect.bottom = size.y - getStatusBarHeight() - navBarHeight;
            result = reusableRect;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;
        String authority = contentUri.getHost();
        if (authority != null && authority.contains("com.android.providers.media")) {
            String docId = DocumentsContract.getDocumentId(contentUri);
            String[] split = docId.split(":");
            String id = split[1];
            String[] projection = {MediaStore.Images.Media.DATA};

            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = {id};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(projection[0]);
                    if (columnIndex != -1) {
                        result = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        } else {
            result = getDataColumnPath(context, contentUri);
        }
        return result;
    }

    public static String getDataColumnPath(Context context, Uri contentUri) {
        // Returns the DATA column of the first row, or null when the query returns nothing, has no
        // rows or lacks that column.
        String result = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex != -1) {
                    result = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return result;
    }

    public static String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    @Keep
    public static boolean isDaylightTime() {
        return TimeZone.getDefault().inDaylightTime(new Date());
    }

    @Keep
    public static boolean isDeviceSlow() {
        int screenLayout = (App.sActivity.getResources().getConfiguration().screenLayout)
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        int nCores = Runtime.getRuntime().availableProcessors();
        return screenLayout >= 2 * nCores;
    }

    @Keep
    public static boolean isTablet() {
        boolean result = false;
        if (isAllwinner) {
            double x = getScreenDiagonalInches();
            result = x >= 7.0;
        } else {
            result = (App.sActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
        return result;
    }

    /**
     * Empties the named cache subfolder but keeps its directory tree, as deleteRecursively does.
     */
    public static void clearCacheSubdirectory(String dirName) {
        String path = getCacheDirectory() + "/" + dirName;
        deleteRecursively(new File(path));
    }

    @Keep
    public static byte[] loadAsset(String fileName) {
        byte[] buffer = null;
        InputStream input = null;
        try {
            input = App.sActivity.getAssets().open(fileName);
            int size = input.available();
            buffer = new byte[size];
            input.read(buffer);
        } catch (Exception e) {
            buffer = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                // Ignoring Exception
            }
        }
        return buffer;
    }

    @Keep
    public static DexClassLoader loadJavaLibrary(String filesDirectory, String fileName) {

        File f=new File(App.sActivity.getFilesDir().getParentFile(),"code_cache");
        if (!f.exists()){
            f.mkdirs();
        }
        return new DexClassLoader(filesDirectory + fileName, f.getAbsolutePath(), filesDirectory, ClassLoader.getSystemClassLoader());
    }

    @SuppressLint("ApplySharedPref")
    public static void savePreferenceKeys(String[] keys) {
        SharedPreferences prefs = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: keys) {
            editor.putString(key, key);
        }
        editor.commit();
    }

    /**
     * Converts each pixel side to inches through its own density and applies Pythagoras; 1280x800
     * at 213 dpi gives 6.01 and 3.76 inches, about 7.08 diagonally.
     */
    public static double getScreenDiagonalInches() {
        Display display = App.sActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float x = metrics.widthPixels / metrics.xdpi;
        float y = metrics.heightPixels / metrics.ydpi;
        double px2 = Math.pow(x,2);
        double py2 = Math.pow(y,2);
        return Math.sqrt(px2+py2);
    }

    /**
     * Path form of createTimestampedCacheFile, null when that file could not be made.
     */
    public static String getCacheFilePath(String subdirectoryName, String extension) {
        String result = null;
        File cacheFile = createTimestampedCacheFile(subdirectoryName, extension);
        if (cacheFile != null) {
            result = cacheFile.getAbsolutePath();
        }
        return result;
    }

    /**
     * Creates cache/<subdirectoryName>/ and a file named by the current time to the second: a
     * four-digit year, two-digit month (Calendar months start at 0, hence +1), day, "_", hour,
     * minute and second, then the extension. The extension is appended as given, so it must
     * include its dot. Two calls in the same second return the same existing file. Returns null on
     * any failure.
     */
    public static File createTimestampedCacheFile(String subdirectoryName, String extension) {
        File result = null;
        try {
            File directory = new File(getCacheDirectory() + "/" + subdirectoryName);
            if (directory.exists() || directory.mkdirs()) {
                // The cache subfolder is kept to its owner for read, write and traversal.
                directory.setReadable(true, true);
                directory.setExecutable(true, true);
                directory.setWritable(true, true);
                Calendar c = Calendar.getInstance();
                String fileName = String.format("%02d", c.get(Calendar.YEAR)) +
                        String.format("%02d", c.get(Calendar.MONTH) + 1) +
                        String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "_" +
                        String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) +
                        String.format("%02d", c.get(Calendar.MINUTE)) +
                        String.format("%02d", c.get(Calendar.SECOND)) +
                        extension;
                File dst = new File(directory, fileName);
                dst.setReadable(true, true);
                dst.setExecutable(true, true);
                dst.setWritable(true, true);
                if (!dst.exists()) {
                    boolean status = dst.createNewFile();
                    if(!status){
                        result = null;
                    } else {
                        result = dst;
                    }
                } else {
                    result = dst;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    // Deletes files only; directories themselves are kept
    public static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                // listFiles returns null when a directory cannot be read, so such a directory
                // throws a NullPointerException here rather than being skipped.
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursively(child);
                }
            } else {
                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits, or "" when MD5 is unavailable. The string
     * is encoded with the platform default charset before hashing.
     */
    public static String md5Hex(String src) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes());
            byte[] bytes = md5.digest();
            for (byte b : bytes) {
                StringBuilder currHex = new StringBuilder(
                        Integer.toHexString(b & 0xFF));
                while (currHex.length() < 2) {
                    currHex.insert(0,"0"); // pad with leading zero if needed
                }
                sb.append(currHex);
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @Keep
    public static boolean removeContent(String contentPath) {
        boolean success = false;
        Uri mediaContentUri = Uri.parse(contentPath);
        String absolutePath = getContentPath(contentPath);
        if (absolutePath != null) {
            File fileToDelete = new File(absolutePath);
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {
                    ContentResolver resolver = App.sActivity.getContentResolver();
                    success = resolver.delete(mediaContentUri, null, null) > 0;
                }
            }
        }
        return success;
    }

    @SuppressLint("ApplySharedPref")
    public static void removePreferences(String[] keys) {
        SharedPreferences prefs = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    @Keep
    public static void scanContent(String path) {
        String[] p = {path};
        MediaScannerConnection.scanFile(App.sActivity, p, null, null);
    }

    /**
     * Uses the app's own external files folder, or the internal files folder when external storage
     * is not mounted; null only when context is null.
     */
    public static String getExchangeDirectoryPath(Context context) {
        String exchangeDirectory;
        if (context != null) {
            File exchangeDir = context.getExternalFilesDir(null);
            if (exchangeDir == null) {
                exchangeDir = context.getFilesDir();
            }
            exchangeDirectory = exchangeDir.getAbsolutePath();
        } else {
            exchangeDirectory = null;
        }
        return exchangeDirectory;
    }

    /**
     * True only when every key is present in prefs.dat; an empty array gives false rather than
     * true.
     */
    public static boolean hasAllPreferences(String[] keys) {
        Activity activity = App.sActivity;
        final SharedPreferences prefs = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
        for (String key: keys) {
            if (!prefs.contains(key)) {
                return false;
            }
        }
        return keys.length > 0;
    }

    public static long lastPrintTimeMillis;
    public static long startTimeMillis;

    @Keep
    public static void printTime() {
        long currTimeMillis = System.currentTimeMillis();
        if (startTimeMillis == 0) {
            startTimeMillis = currTimeMillis;
        }

        String msg;
        if (lastPrintTimeMillis == 0) {
            msg = "Start time: " + currTimeMillis;
        } else {
            long fromPrevMillis = currTimeMillis - lastPrintTimeMillis;
            long fromStartMillis = currTimeMillis - startTimeMillis;
            msg = "Current time: " + currTimeMillis + ", from prev = " + fromPrevMillis + ", from start = " + fromStartMillis;
        }
        logMessage(msg);

        lastPrintTimeMillis = currTimeMillis;
    }

    public static int getMinScreenSize() {
        Point size = getScreenSize();
        return Math.min(size.x, size.y);
    }

    public static int getScreenWidthDp() {
        // Shorter side converted to dp: pixels * 160 / dpi with integer division;
        // updateNavigationBarMetrics compares this with 570.
        return getMinScreenSize() * DisplayMetrics.DENSITY_DEFAULT / getScreenDpi();
    }

    /**
     * True when an asset named "developer" can be opened; the stream is only probed and then
     * closed.
     */
    public static boolean hasDeveloperAsset(Context context) {
        InputStream stream = null;
        boolean result = false;
        try {
            stream = context.getAssets().open("developer");
            result = stream != null;
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Ignoring Exception
                }
            }
        }

        return result;
    }

    public static int getCurrentOrientation() {
        return rotationToOrientation(getDisplayRotation());
    }

    /**
     * Splits on "_" or "-". Three parts become language, country and variant, as in "ja_JP_JP",
     * and two become language and country, as in "en_US". Any other count passes the whole tag to
     * Locale as the language.
     */
    public static Locale parseLocale(String tag) {
        String r[]  = tag.split("[_-]");
        if (r.length == 3) {
            return new Locale(r[0], r[1], r[2]);
        } else if (r.length == 2) {
            return new Locale(r[0], r[1]);
        }
        return new Locale(tag);
    }
}
