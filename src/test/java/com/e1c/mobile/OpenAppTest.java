/*
 * Checks, under Robolectric, how App hands URLs and device applications to other activities
 * through intents. A tel URL becomes a dial intent, and file URLs become content URIs of the
 * exfileprovider authority with a read grant. startDeviceApplication builds its intent from the
 * parts it is given and, when asked to wait, blocks its caller until the result arrives. Calls
 * that wait run through onEngineThread, which keeps idling the main looper so the started activity
 * can be seen and answered while the call is blocked. The second test turns on activity checking,
 * so intents that no activity resolves must give false or 0.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import engine.Start;
import sun.misc.Unsafe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {
    /**
     * The activity returned by Start.launch; the tests read the intents it started through its
     * shadow.
     */
    private App app;

    @Before
    public void setUp() throws Exception {
        // A fresh App for each test, launched with no command line.
        app = Start.launch(null);
    }

    /** Runs the call on a thread of its own, as the engine does; this thread runs the UI meanwhile. */
    private static FutureTask<Integer> onEngineThread(Callable<Integer> call) throws Exception {
        FutureTask<Integer> task = new FutureTask<>(call);
        new Thread(task).start();
        // The loop stops once the task has ended or an activity-for-result is pending on
        // App.sActivity, or after 3000 rounds of 10 ms, about 30 seconds. peek leaves the intent
        // in place, so the caller can still take it with getNextStartedActivityForResult.
        for (int i = 0; i < 3000 && !task.isDone() && shadowOf(App.sActivity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
            // Runs any work posted to the UI thread in the meantime, so a call that needs the main
            // thread to start its activity can get there.
            ShadowLooper.idleMainLooper();
        }
        // The task may still be running; callers wait on it with get and a timeout.
        return task;
    }

    @Test
    public void urlsAndAppsOpenAndTheAnswerComesBack() throws Exception {
        assertTrue(App.openURLWithType("tel:+100", "tel", false));
        // openURLWithType starts its activity for a result, so the intent is taken from that list
        // rather than from the plain started ones.
        Intent dial = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+100", dial.getDataString());
        // A file under the app's files dir is expected under the files path of the provider, with
        // the MIME type taken from the .pdf extension and a read grant for the receiving app.
        assertTrue(App.openURLWithType("file://" + app.getFilesDir() + "/doc.pdf", "file", false));
        Intent view = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.e1c.mobile.exfileprovider/files/doc.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A file on the removable card, which the device names in SECONDARY_STORAGE (put into the map behind System.getenv).
        File card = Files.createTempDirectory("card").toFile();
        // System.getenv returns an unmodifiable wrapper whose private field m holds the backing
        // map; Unsafe reads that field so the test can add a variable to this process's
        // environment.
        Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Unsafe unsafe = (Unsafe) unsafeField.get(null);
        @SuppressWarnings("unchecked")
        Map<String, String> env = (Map<String, String>) unsafe.getObject(System.getenv(),
                unsafe.objectFieldOffset(Class.forName("java.util.Collections$UnmodifiableMap").getDeclaredField("m")));
        env.put("SECONDARY_STORAGE", card.getPath());
        // The finally block removes the variable even when the call fails, so it cannot leak into
        // later tests.
        try {
            assertTrue(App.openURLWithType("file://" + Utils.getExternalStorageDirectory() + "/doc.pdf", "file", false));
        } finally {
            env.remove("SECONDARY_STORAGE");
        }
        // The test expects the external storage dir to resolve to the card named in
        // SECONDARY_STORAGE, and the URI to carry the root path plus the card's canonical path.
        assertEquals("content://com.e1c.mobile.exfileprovider/root" + card.getCanonicalPath() + "/doc.pdf",
                shadowOf(app).getNextStartedActivityForResult().intent.getDataString());

        Bundle extras = new Bundle();
        extras.putString("q", "x");
        // The last argument true makes the call wait for the result, which is why it runs on its
        // own thread while this one keeps the UI going.
        FutureTask<Integer> pick = onEngineThread(() -> App.startDeviceApplication(Intent.ACTION_PICK,
                "content://contacts/people", "com.example.contacts", "", Intent.CATEGORY_DEFAULT, "", extras, true));
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("com.example.contacts", started.intent.getPackage());
        assertEquals("content://contacts/people", started.intent.getDataString());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("x", started.intent.getStringExtra("q"));
        // The call is still blocked on the answer here.
        assertFalse(pick.isDone());
        // Delivering RESULT_OK with a data URI and an extra is what releases the waiting call.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://contacts/people/5")).putExtra("name", "Ann"));

        // The waiting call returns the result code, while the data and extras stay available for
        // the engine to read afterwards.
        assertEquals(Activity.RESULT_OK, (int) pick.get(30, TimeUnit.SECONDS));
        assertEquals("content://contacts/people/5", App.getActivityResultData());
        assertEquals("Ann", App.getActivityResultExtrasData().getString("name"));
        // Without waiting, a start that succeeds gives 1.
        assertEquals(1, App.startDeviceApplication(Intent.ACTION_VIEW, "https://example.org", "", "", "", "", null, false));
    }

    @Test
    public void anActivityThatIsNotFoundGivesZero() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which App is expected to turn into false or 0.
        shadowOf(app.getApplication()).checkActivities(true);
        assertFalse(App.openURLWithType("https://example.org", "url", false));
        assertEquals(0, App.startDeviceApplication("com.example.NONE", "", "", "", "", "", null, false));
        FutureTask<Integer> waiting = onEngineThread(() -> App.startDeviceApplication("com.example.NONE", "", "", "", "", "text/plain", null, true));
        // Even when asked to wait, a start that fails returns 0 at once instead of blocking until
        // the timeout.
        assertEquals(0, (int) waiting.get(30, TimeUnit.SECONDS));
    }
}
