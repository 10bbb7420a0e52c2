/*
 * Checks that the content provider of the soundasset authority serves both platform sounds byte
 * for byte as they are stored in the app's assets, and that it raises FileNotFoundException for a
 * name it cannot find.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SoundAssetProviderTest {
    /**
     * Reads the stream to its end and closes it even if reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void thePlatformSoundsAreServedAndAMissingNameIsNotFound() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String name : new String[]{"newMessage.wav.mp3", "ringin.wav.mp3"}) {
            AssetFileDescriptor fd = resolver.openAssetFileDescriptor(Uri.parse("content://com.e1c.mobile.soundasset/platform_sounds/" + name), "r");
            byte[] served = read(fd.createInputStream());
            assertArrayEquals(read(RuntimeEnvironment.getApplication().getAssets().open("platform_sounds/" + name)), served);
            // An MPEG audio frame starts here.
            assertEquals(0xFFE0, ((served[0] & 0xFF) << 8 | served[1] & 0xE0));
        }
        assertThrows(FileNotFoundException.class,
                () -> resolver.openAssetFileDescriptor(Uri.parse("content://com.e1c.mobile.soundasset/sounds/none"), "r"));
    }
}
