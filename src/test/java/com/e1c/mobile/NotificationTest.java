/*
 * Robolectric tests of local and push notifications. Each one reaches the engine as a
 * NativeProcessNotification call, goes to the notification panel, or both, depending on whether
 * App is in front, in the background or destroyed. Local notifications are scheduled through
 * AlarmManager and fired by hand, while pushes enter through PushNotificationReceiverFirebase as
 * intents of string extras. Helpers read the panel from the NotificationManager shadow and filter
 * the Engine journal to PushNotificationService calls, so tests compare the last call as a
 * formatted string.
 */
package com.e1c.mobile;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    App app;
    String label;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        app = Start.launch(null);
        // The app label is expected as the title when a push carries none.
        label = Utils.getAppLabel(app);
    }

    /**
     * Formats a call exactly as the journal records it, with strings quoted. In these tests the
     * last flag is true whenever the notification went through the panel and false when it was
     * handed straight to the engine.
     */
    static String processed(String base, String text, String title, String data, boolean local, boolean withoutAction) {
        return "PushNotificationService.NativeProcessNotification(\"" + base + "\", \"" + text + "\", \"" + title + "\", \"" + data + "\", " + local + ", " + withoutAction + ")";
    }

    List<Notification> panel() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The engine's notification calls so far. */
    static List<String> engine() {
        List<String> calls = new ArrayList<>();
        for (String call : Engine.journal)
            if (call.startsWith("PushNotificationService."))
                calls.add(call);
        return calls;
    }

    static String last() {
        // Null when no notification call has been made yet.
        return engine().isEmpty() ? null : engine().get(engine().size() - 1);
    }

    void toBackground() {
        // Stopping the activity puts App in the background, where notifications go to the panel.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnStop(app);
    }

    /** Taps the notification: the system opens App with its intent, and App is running. */
    void tap(Notification notification) throws Exception {
        // Sending the content intent starts App; since App is still running, onNewIntent is called
        // by hand with the started intent.
        notification.contentIntent.send();
        app.onNewIntent(shadowOf(app.getApplication()).getNextStartedActivity());
    }

    void push(String... keysAndValues) {
        Intent message = new Intent();
        // Arguments come in key, value pairs; an odd count would read past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Creating the service and starting one command delivers the message the way the push
        // service would.
        Robolectric.buildService(PushNotificationReceiverFirebase.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aLocalNotificationIsScheduledRepeatedShownAndCancelled() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        String data = "{\"order\":\"12\"}";
        // The first fires in 60 s and repeats every 3600 s. The second is a day away, so the next
        // scheduled alarm is the first.
        PushNotificationService.addLocalNotification(app, "Order ready", "Shop", data, "base1", now + 60_000, 3600, "default", 2);
        PushNotificationService.addLocalNotification(app, "Tomorrow", null, null, "base1", now + 86_400_000, 0, null, 0);

        // In front, the fired alarm goes only to the engine with the last flag false, and nothing
        // is posted.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(processed("base1", "Order ready", "Shop", data, true, false), last());
        assertEquals(0, panel().size());

        toBackground();
        ShadowAlarmManager.ScheduledAlarm repeat = alarms.peekNextScheduledAlarm();
        // The repeat is counted from the original trigger time, not the firing time: now + 60 000
        // + 3600 × 1000 ms.
        assertEquals(now + 60_000 + 3_600_000, repeat.triggerAtTime);
        alarms.fireAlarm(repeat);
        ShadowLooper.idleMainLooper();
        // In the background the same alarm both reaches the engine, flagged, and is shown in the
        // panel.
        assertEquals(processed("base1", "Order ready", "Shop", data, true, true), last());
        assertEquals("Order ready", panel().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Cancelling matches a key and value in the data JSON: order 13 removes nothing, while
        // order 12 removes the shown notification.
        PushNotificationService.cancelNotifications(app, "order", "13");
        assertEquals(1, panel().size());
        PushNotificationService.cancelNotifications(app, "order", "12");
        assertEquals(0, panel().size());

        // Every scheduled alarm is removed, including the day-away one and the repeat.
        PushNotificationService.cancelLocalNotifications(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void aNotificationDueNowGoesToTheEngineInFrontAndToThePanelBehind() throws Exception {
        long now = System.currentTimeMillis();
        // Due now, it is delivered at once, with no alarm fired.
        PushNotificationService.addLocalNotification(app, "Now", "Shop", "d", "base1", now, 0, null, 0);
        assertEquals(processed("base1", "Now", "Shop", "d", true, false), last());
        assertEquals(0, panel().size());

        toBackground();
        PushNotificationService.addLocalNotification(app, "Still now", "Shop", "d", "base1", now, 0, null, 0);
        // In the background it only reaches the panel, and tapping it adds exactly one engine
        // call.
        int calls = engine().size();
        tap(panel().get(0));
        assertEquals(calls + 1, engine().size());
        assertEquals(processed("base1", "Still now", "Shop", "d", true, true), last());

        // A cancel restarts the numbering; each tap still carries its own notification.
        PushNotificationService.cancelLocalNotifications(app);
        PushNotificationService.addLocalNotification(app, "Shift 1 starts", "Shop", "d", "base1", now, 0, null, 0);
        PushNotificationService.addLocalNotification(app, "Shift 2 starts", "Shop", "d", "base1", now, 0, null, 0);
        // Only the second shift's notification is tapped, and the engine must receive its text,
        // not the first one's.
        for (Notification posted : panel())
            if (posted.extras.getString(Notification.EXTRA_TEXT).equals("Shift 2 starts"))
                tap(posted);
        assertEquals(processed("base1", "Shift 2 starts", "Shop", "d", true, true), last());

        // With the activity gone it goes to the panel as well.
        int shown = panel().size();
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(app);
        PushNotificationService.addLocalNotification(app, "Closed", "Shop", "d", "base1", now, 0, null, 0);
        assertEquals(shown + 1, panel().size());
    }

    @Test
    public void aPushReachesTheEngineAndTheDeviceTokenIsKept() {
        // In front, a push goes to the engine marked not local and isn't shown.
        push("text", "Hello", "title", "News", "base", "b1", "data", "{\"id\":1}");
        assertEquals(processed("b1", "Hello", "News", "{\"id\":1}", false, false), last());
        assertEquals(0, panel().size());

        // The FCM id is non-empty and stable, and an empty type gives the same id. A numeric
        // sender gives a different id that is also stable.
        String fcm = PushNotificationService.getDeviceID(app, "FCM");
        assertTrue(fcm.length() > 0);
        assertEquals(fcm, PushNotificationService.getDeviceID(app, "FCM"));
        assertEquals(fcm, PushNotificationService.getDeviceID(app, ""));
        String gcm = PushNotificationService.getDeviceID(app, "1234");
        assertNotEquals(fcm, gcm);
        assertEquals(gcm, PushNotificationService.getDeviceID(app, "1234"));
        // A new token received by another service instance replaces the id returned for the empty
        // type.
        Robolectric.buildService(PushNotificationReceiverFirebase.class).create().get().onNewToken("token-2");
        assertEquals("token-2", PushNotificationService.getDeviceID(app, ""));
    }

    @Test
    public void aCallPushRingsOnTheCallsChannelBehindAndReachesTheEngineWhenTapped() throws Exception {
        // The data JSON holds a 40-character conferenceId.
        String call = "{\"conferenceId\":\"" + "c".repeat(40) + "\"}";
        push("text", "Call from Bob", "base", "b1", "data", call);
        // The push has no title, so the app label fills it.
        assertEquals(processed("b1", "Call from Bob", label, call, false, false), last());
        assertEquals(0, panel().size());

        toBackground();
        int calls = engine().size();
        push("text", "Call from Bob", "base", "b1", "data", call);
        // In the background the call push doesn't reach the engine until tapped. It rings in the
        // panel on the calls channel, with a sound served by the app's sound asset provider.
        assertEquals(calls, engine().size());
        Notification ringing = panel().get(0);
        assertEquals("1c_mobile_channel_ecscalls", ringing.getChannelId());
        assertEquals("content://com.e1c.mobile.soundasset/platform_sounds/ringin.wav.mp3",
                app.getSystemService(NotificationManager.class).getNotificationChannel(ringing.getChannelId()).getSound().toString());
        tap(ringing);
        assertEquals(processed("b1", "Call from Bob", label, call, false, true), last());
    }

    @Test
    public void aPushThatOpensTheAppIsStoredForTheEngine() throws Exception {
        // With the activity destroyed, tapping starts a fresh App, and the notification is stored
        // for its engine instead of processed.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(app);
        push("text", "Hello", "base", "b1", "data", "{}");
        panel().get(0).contentIntent.send();
        Robolectric.buildActivity(App.class, shadowOf(app.getApplication()).getNextStartedActivity()).setup();
        // The engine starts on a worker thread.
        for (int i = 0; i < 1500 && Engine.calls("PushNotificationService.NativeStoreNotification").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Storing is the only notification call, with the label as title and the local flag false.
        assertEquals("[PushNotificationService.NativeStoreNotification(\"b1\", \"Hello\", \"" + label + "\", \"{}\", false)]",
                engine().toString());
    }
}
