/*
 * Robolectric tests of the mail bridge. Attachment files are written from raw bytes, then
 * sendEmail runs on its own thread, in the engine's place. It must start a send activity for a
 * result and block until that result arrives. The started() helper starts that thread and pumps
 * the main looper until the activity request shows up, so the intent can be checked before a
 * result is fed back.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * The launched activity; its shadow records activities started for a result and delivers their
     * results.
     */
    App app;

    @Before
    public void setUp() throws Exception {
        // Clears the Engine journal and state so that calls from one test don't show up in the
        // next.
        Engine.reset();
        app = Start.launch(null);
    }

    /**
     * Starts the thread and polls up to 3000 times, 10 ms apart (about 30 s), idling the main
     * looper each round so anything the thread posts there runs. The getNext call consumes the
     * request it returns. If nothing was started in time it returns null, and reading intent fails
     * the test with a NullPointerException.
     */
    Intent started(Thread engine) throws InterruptedException {
        engine.start();
        for (int i = 0; i < 3000 && shadowOf(app).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(app).getNextStartedActivityForResult().intent;
    }

    @Test
    public void sendEmailStartsTheSendIntentWithTheAttachmentsAndWaitsForItsResult() throws Exception {
        // A named file lands under the app's external files directory in attachments and keeps the
        // given name.
        String path = MailToolsImpl.createFileFromBinaryData(new byte[]{1, 2}, "report.pdf", "application/pdf");
        assertEquals(new File(app.getExternalFilesDir(null), "attachments/report.pdf").getPath(), path);
        String missing = new File(app.getFilesDir(), "none").getPath();
        List<String> unnamed = new ArrayList<>();
        // Twenty unnamed files are made: each round adds one through the mail helper and one
        // through the telephony helper, both holding byte i. Names made in the same millisecond
        // must not collide, or a later file would overwrite an earlier one's content.
        for (byte i = 0; i < 10; i++) { // back to back, mostly in one millisecond
            unnamed.add(MailToolsImpl.createFileFromBinaryData(new byte[]{i}, null, "image/png"));
            unnamed.add(TelephonyToolsImpl.createFileFromBinaryData(new byte[]{i}, "image/png"));
        }
        for (int i = 0; i < unnamed.size(); i++) {
            // Each unnamed file sits beside the named one and gets a digits-only name ending in
            // .png. Entry i holds byte i / 2 because each round added two files with the same
            // byte; entries 4 and 5 both hold [2].
            assertTrue(unnamed.get(i), unnamed.get(i).matches(new File(path).getParent() + "/\\d+\\.png"));
            assertEquals("[" + i / 2 + "]", Arrays.toString(Files.readAllBytes(new File(unnamed.get(i)).toPath())));
        }
        // A name that climbs out of the directory with .. is refused with null.
        assertNull(MailToolsImpl.createFileFromBinaryData(new byte[]{5}, "../evil.txt", "text/plain"));

        // sendEmail takes recipients, copies, blind copies, subject, plain text, HTML and
        // attachment paths. The second path names a file that was never created.
        Thread engine = new Thread(() -> MailToolsImpl.sendEmail(new String[]{"a@x.ru"}, new String[]{"c@x.ru"}, new String[0],
                "Report", "", "<b>See</b> it", new String[]{path, missing}));
        Intent intent = started(engine);

        // The action sends several items, while the selector's data is a bare mailto: URI.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " mailto:", intent.getAction() + " " + intent.getSelector().getData());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new String[]{"a@x.ru"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"c@x.ru"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
        // With the plain text empty, the text extra is expected to be the HTML with its tags
        // stripped, and the HTML also goes in its own extra.
        assertEquals("Report|See it|<b>See</b> it", intent.getStringExtra(Intent.EXTRA_SUBJECT) + "|"
                + intent.getCharSequenceExtra(Intent.EXTRA_TEXT) + "|" + intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The missing file is left out, so only the written attachment is shared. It goes through
        // the app's file provider authority and reads back as the two bytes written.
        assertEquals(1, uris.size());
        assertEquals("com.e1c.mobile.exfileprovider", uris.get(0).getAuthority());
        try (java.io.InputStream in = app.getContentResolver().openInputStream(uris.get(0))) {
            assertEquals("[1, 2]", Arrays.toString(in.readAllBytes()));
        }
        // 200 ms after the intent was checked, the sending thread must still be waiting for the
        // activity result.
        engine.join(200);
        assertTrue(engine.isAlive());

        // Delivering RESULT_OK releases the waiting thread; the 30 s join is only an upper bound.
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        engine.join(30000);
        assertFalse(engine.isAlive());
    }

    @Test
    public void sendEmailWithNeitherTextNorHtmlSendsNoBody() throws Exception {
        Thread engine = new Thread(() -> MailToolsImpl.sendEmail(new String[]{"a@x.ru"}, new String[0], new String[0],
                "Report", "", null, new String[0]));
        Intent intent = started(engine);

        // With empty text and null HTML, no EXTRA_TEXT is put at all rather than an empty body.
        assertEquals("Report false", intent.getStringExtra(Intent.EXTRA_SUBJECT) + " " + intent.hasExtra(Intent.EXTRA_TEXT));
        shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
        engine.join(30000);
        assertFalse(engine.isAlive());
    }
}
