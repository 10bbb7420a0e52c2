/*
 * Checks static helpers in Utils and App on an app launched under Robolectric: screen and
 * work-area sizes, memory figures and the device ID, directories and packaged assets, path lookups
 * through the MediaStore, taking a Bundle apart by key and type, and the stream classes over files
 * the engine holds. setUp calls Engine.reset and launches a fresh app for each test, so engine
 * values such as nativeHeap and the recorded calls do not carry over.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Locale;

import engine.Engine;
import engine.Providers;
import engine.Start;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        app = Start.launch(null);
    }

    @Test
    public void deviceFacts() {
        // The screen is 320 by 470, and the work area is 24 pixels shorter at 446.
        assertEquals(new Point(320, 470), Utils.getScreenSize());
        assertEquals("Rect(0, 0 - 320, 446)", Utils.getWorkArea().toString());
        assertTrue(Utils.getTotalMemory() > 128 * 1000000);
        assertTrue(Utils.getUsedMemory() > 0);
        // Setting the engine's native heap to 3 GiB (3 << 30) pushes used memory above that
        // figure, so getUsedMemory includes the native heap.
        Engine.nativeHeap = 3L << 30;
        assertTrue(Utils.getUsedMemory() > 3L << 30);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a");
        // Clearing the cached deviceId makes getDeviceID read ANDROID_ID again. The prefixed
        // result is also saved in prefs.dat under deviceID.
        Utils.deviceId = null;
        assertEquals("robolectric_5f2a", Utils.getDeviceID());
        assertEquals("robolectric_5f2a", app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).getString("deviceID", null));
    }

    @Test
    public void directoriesAndAssets() throws Exception {
        assertEquals(app.getFilesDir().getPath(), Utils.getDataDirectory());
        assertEquals(app.getExternalFilesDir(null).getPath(), Utils.getExchangeDirectory());
        assertArrayEquals(new String[]{"newMessage.wav.mp3", "ringin.wav.mp3"}, Utils.getAssetList("platform_sounds"));
        // For a 480 by 800 screen, the chosen splash is the 240 by 400 logo asset.
        assertEquals("logo/logo_240x400.png", Utils.chooseSplash(480, 800));
        byte[] sound = Utils.loadAsset("platform_sounds/ringin.wav.mp3");
        assertEquals(1881, sound.length);
        // findAsset returns the asset's length, 1881 bytes, the same size as the array from
        // loadAsset.
        assertEquals(1881, Utils.findAsset("platform_sounds/ringin.wav.mp3"));
        String target = app.getFilesDir() + "/sounds/";
        // The folder argument ends in a backslash, yet the asset is still found and copied byte
        // for byte into target.
        assertTrue(Utils.copyAssetToFile("ringin.wav.mp3", "platform_sounds\\", target));
        assertArrayEquals(sound, Files.readAllBytes(new File(target, "ringin.wav.mp3").toPath()));

        // A missing asset gives null from loadAsset and false from copyAssetToFile, while
        // findAsset throws IOException.
        assertNull(Utils.loadAsset("platform_sounds/none.mp3"));
        assertFalse(Utils.copyAssetToFile("none.mp3", "platform_sounds/", target));
        assertThrows(IOException.class, () -> Utils.findAsset("platform_sounds/none.mp3"));

        // A timestamped cache file's folder is not opened to others
        File photo = Utils.createTimestampedCacheFile("shots", ".jpg");
        assertFalse(Files.getPosixFilePermissions(photo.getParentFile().toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void contentPathsThroughTheMediaStore() throws Exception {
        // Registering the providers is what lets the MediaStore insert below succeed and return a
        // row URI.
        Providers.register();
        File photo = new File(app.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[]{1});
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo.getPath());
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        assertEquals(photo.getPath(), Utils.getContentPath(uri.toString()));
        // A documents-provider URI whose id is "image:" plus the media row id resolves to the same
        // file.
        Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:" + uri.getLastPathSegment());
        assertEquals(photo.getPath(), Utils.getContentPath(document.toString()));
        // removeContent deletes the file as well as the row, so the path lookup afterwards gives
        // null.
        assertTrue(Utils.removeContent(uri.toString()));
        assertFalse(photo.exists());
        assertNull(Utils.getContentPath(uri.toString()));
    }

    @Test
    public void bundlesAreTakenApartByKeyAndType() {
        Bundle bundle = new Bundle();
        // Each key is the number that getElementTypeCode is expected to return for its value: 0 to
        // 14 for single values, 20 to 28 for arrays, and -1 for the integer list.
        bundle.putByte("0", (byte) 1); bundle.putChar("1", 'c'); bundle.putDouble("2", 2.5); bundle.putFloat("3", 3.5f);
        bundle.putInt("4", 4); bundle.putLong("5", 5L); bundle.putShort("6", (short) 6); bundle.putBoolean("7", true);
        bundle.putString("8", "eight"); bundle.putBundle("9", new Bundle()); bundle.putParcelable("10", Uri.parse("content://x/1"));
        bundle.putParcelable("11", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); bundle.putParcelable("12", new Account("a", "b"));
        bundle.putParcelable("13", new Address(Locale.US)); bundle.putParcelable("14", new Location("gps"));
        bundle.putByteArray("20", new byte[1]); bundle.putCharArray("21", new char[1]); bundle.putDoubleArray("22", new double[1]);
        bundle.putFloatArray("23", new float[1]); bundle.putIntArray("24", new int[1]); bundle.putLongArray("25", new long[1]);
        bundle.putShortArray("26", new short[1]); bundle.putBooleanArray("27", new boolean[1]); bundle.putStringArray("28", new String[1]);
        bundle.putIntegerArrayList("-1", new ArrayList<Integer>());
        String[] keys = App.getElementsKeys(bundle);
        // All 25 entries come back, including the integer list with code -1.
        assertEquals(25, keys.length);
        for (String key : keys) {
            assertEquals(key, Integer.parseInt(key), App.getElementTypeCode(App.getElementValue(bundle, key)));
        }
    }

    @Test
    public void engineFilesAreWrittenAndReadThroughTheStreams() throws Exception {
        // openFile registers a file inside the engine holding the given bytes and returns the
        // handle the streams work on.
        long out = Engine.openFile(new byte[0]);
        NativeFileOutputStream output = new NativeFileOutputStream(out);
        output.write('a');
        output.write("bcdef".getBytes());
        // Offset 2 and length 2 write "gh", so the size is 1 + 5 + 2 = 8.
        output.write("xxghx".getBytes(), 2, 2);
        assertEquals(8, output.getFileSize());
        // jump(1) moves to offset 1, so 'B' overwrites 'b' instead of being appended, which gives
        // aBcdefgh.
        output.jump(1);
        output.write('B');
        output.close();
        // Closing a second time is allowed; the count at the end shows only one native close for
        // each of the two streams.
        output.close();
        assertEquals("aBcdefgh", new String(Engine.file(out).bytes()));

        NativeFileInputStream input = new NativeFileInputStream(Engine.openFile("hello".getBytes()));
        byte[] b = new byte[8];
        assertEquals('h', input.read());
        // After 'h', two more bytes, "el", are read, which leaves "lo" available.
        assertEquals(2, input.read(b, 0, 2));
        assertEquals(2, input.available());
        // jump(4) goes to offset 4, which holds 'o'; the next read is past the end and returns -1.
        input.jump(4);
        assertEquals('o', input.read());
        assertEquals(-1, input.read());
        // reset goes back to the start, so a read of up to 8 bytes returns all 5.
        input.reset();
        assertEquals(5, input.read(b, 0, 8));
        input.close();
        input.close();
        assertEquals(2, Engine.calls("NativeFileOutputStream.NativeClose").size() + Engine.calls("NativeFileInputStream.NativeClose").size());

        // createBitmap decodes the image from the input stream; the logo asset measures 240 by
        // 400.
        Bitmap logo = Utils.createBitmap(new NativeFileInputStream(Engine.openFile(Utils.loadAsset("logo/logo_240x400.png"))));
        assertEquals(240, logo.getWidth());
        assertEquals(400, logo.getHeight());
    }
}
