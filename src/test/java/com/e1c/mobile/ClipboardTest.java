/*
 * Robolectric tests that drive Clipboard through its static setters and getters, check what each
 * kind of content reads back as, and count the change notifications the engine records.
 * Start.launch runs before Engine.reset, so the counts the tests take start after the launch.
 */
package com.e1c.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Before
    public void setUp() throws Exception {
        Start.launch(null);
        Engine.reset();
    }

    @Test
    public void textHtmlDatesAndNumbersGoThroughAndChangesAreReported() {
        // With the listener on, each of the four setters below adds one NativeOnClipboardChange
        // call, which gives the count of 4 at the end.
        Clipboard.setClipboardListener(true);
        Clipboard.setPlainText("plain");
        assertEquals("plain", Clipboard.getPlainText());
        assertTrue(Clipboard.hasType(0));
        assertFalse(Clipboard.hasType(1));

        Clipboard.setHtmlText("<b>bold</b>", "bold");
        assertEquals("<b>bold</b>", Clipboard.getHtml());
        // The second argument of setHtmlText is what a plain-text read returns while the clip
        // holds HTML.
        assertEquals("bold", Clipboard.getPlainText());

        Clipboard.setDate("20240131120000", "31.01.2024");
        assertEquals("20240131120000", Clipboard.getDate());
        assertEquals("31.01.2024", Clipboard.getPlainText());
        assertTrue(Clipboard.hasType(1));
        assertFalse(Clipboard.hasType(2));
        // The clip now holds a date, so there is no numeric value to read.
        assertNull(Clipboard.getNumeric());

        Clipboard.setNumeric("12.5", "12,5");
        assertEquals("12.5", Clipboard.getNumeric());
        assertTrue(Clipboard.hasType(2));
        assertEquals(4, Engine.calls("Clipboard.NativeOnClipboardChange").size());

        Clipboard.setClipboardListener(false);
        Clipboard.setPlainText("unheard");
        // The listener is off, so this plain-text write leaves the count at 4.
        assertEquals(4, Engine.calls("Clipboard.NativeOnClipboardChange").size());

        // With no activity the engine's call changes nothing, as the other calls do
        App.sActivity = null;
        Clipboard.setClipboardListener(true);
        // Clipboard.listener is read directly, which works because the test shares Clipboard's
        // package.
        assertNull(Clipboard.listener);
    }

    @Test
    public void anotherAppsHtmlIsReadAsTextAndAnUnknownTypeIsAbsent() {
        ClipboardManager clipboard = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is put on the system ClipboardManager directly, as another app would, with a
        // plain copy that differs from the HTML. The expected text "a & b" comes from the HTML,
        // with its tags dropped and the entity decoded, not from the plain copy. trim() keeps
        // whitespace around the converted text out of the comparison.
        clipboard.setPrimaryClip(ClipData.newHtmlText("web", "plain copy", "<p>a &amp; <i>b</i></p>"));
        assertEquals("a & b", Clipboard.getPlainText().trim());
        assertTrue(Clipboard.hasType(0));
        // No setter used here produces type 3, so it reads as absent.
        assertFalse(Clipboard.hasType(3));
        assertNull(Clipboard.getDate());
    }
}
