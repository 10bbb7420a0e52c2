/*
 * Tests LocationTools against Robolectric's location manager and the test GeofencingApi map.
 * Providers and fixes reach the engine under handle 7, fixes are filtered by time and distance,
 * and provider switches are reported while a listener runs. Geofence regions are stored in the
 * geofences.dat preferences, registered with the service, reported on crossing and registered
 * again on boot. Engine.journal holds each native call as text; journal(prefix) collects the calls
 * with one prefix so asserts compare whole lists. cross() sends the stored PendingIntent and then
 * runs the started IntentService by hand.
 */
package com.e1c.mobile;

import android.app.ActivityThread;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import engine.Engine;
import engine.Start;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    App app;
    ShadowLocationManager device;
    LocationTools tools;
    /**
     * Counts the fixes made, so each new fix's elapsed realtime is 10 s after the one before.
     */
    int fixes;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        LocationServices.GeofencingApi.geofences.clear();
        app = Start.launch(null);
        device = shadowOf(app.getSystemService(LocationManager.class));
        // 7 is the handle that every LocationTools native call in the journal starts with.
        tools = new LocationTools(7);
    }

    static String journal(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : Engine.journal)
            if (call.startsWith(prefix))
                found.add(call);
        return found.toString();
    }

    /** A GPS fix metersNorth of 55.75,37.62 taken seconds after time 100 000; the device gets each one 10 s after the last. */
    Location fix(double metersNorth, double seconds) {
        Location fix = new Location(GPS_PROVIDER);
        // Dividing by 111195 metres per degree of latitude turns metres north into degrees.
        // Longitude stays fixed, so the distance between two fixes is the difference of their
        // metres.
        fix.setLatitude(55.75 + metersNorth / 111195.0);
        fix.setLongitude(37.62);
        // For example, fix(12, 9) is timed 109 000 ms.
        fix.setTime(100000 + (long) (seconds * 1000));
        fix.setElapsedRealtimeNanos(++fixes * 10_000_000_000L);
        return fix;
    }

    void deliver(Location fix) {
        device.simulateLocation(fix);
        // Idling the main looper runs the listener callbacks that the simulated fix posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theEngineReadsProvidersAndGetsFixesAndProviderSwitches() {
        Location last = fix(0, 0);
        device.setLastKnownLocation(GPS_PROVIDER, last);
        // With network off, the enabled set and the provider picks asserted below follow from GPS
        // and passive alone.
        device.setProviderEnabled(NETWORK_PROVIDER, false);

        assertEquals(last.getLatitude(), tools.getLastLocation(GPS_PROVIDER).getLatitude(), 0);
        TreeSet<String> enabled = new TreeSet<>();
        for (Object provider : tools.getProviders(true))
            enabled.add(((LocationProvider) provider).getName());
        assertEquals("[gps, passive]", enabled.toString());
        assertEquals(3, tools.getProviders(false).length);
        // Asked with false, the power-saving pick is network even though it is off; asked with
        // true, it is gps.
        assertEquals("network", tools.getMostPowerSavingProvider(false));
        assertEquals("gps", tools.getMostPowerSavingProvider(true));
        assertEquals("gps", tools.getMostAcurateProvider(false));
        assertFalse(tools.getProviderEnabled(NETWORK_PROVIDER));
        assertTrue(tools.getEnabled());

        // 11 tags this listener's fixes in NativeOnLocationChanged.
        LocationTools.LocationChangeHandler listener = tools.startProvider(11, GPS_PROVIDER, 10, 5);
        Location moved = fix(50, 10);
        deliver(moved);
        // Once stopped, the 500 m fix at 60 s is not passed on, so moved is the only fix
        // journaled.
        tools.stopProvider(listener);
        deliver(fix(500, 60));
        assertEquals("[LocationTools.NativeOnLocationChanged(7, 11, " + moved + ")]", journal("LocationTools.NativeOnLocationChanged"));

        tools.startProviderStatusListener();
        device.setProviderEnabled(NETWORK_PROVIDER, true);
        device.setProviderEnabled(GPS_PROVIDER, false);
        tools.stopProviderStatusListener();
        // This switch comes after stopProviderStatusListener, so "gps" true is missing from the
        // expected list.
        device.setProviderEnabled(GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        // A provider that is off when the listener starts is reported at once.
        assertEquals("[LocationTools.NativeOnProviderStatusChanged(7, \"network\", false), "
                        + "LocationTools.NativeOnProviderStatusChanged(7, \"network\", true), "
                        + "LocationTools.NativeOnProviderStatusChanged(7, \"gps\", false)]",
                journal("LocationTools.NativeOnProviderStatusChanged"));
    }

    @Test
    public void aFixIsPassedOnlyWhenBothTheIntervalAndTheDistanceHavePassed() {
        device.setLastKnownLocation(GPS_PROVIDER, fix(0, 0));
        tools.startProvider(11, GPS_PROVIDER, 10, 2.5);

        // Taking 10 as metres and 2.5 as seconds, counted from the last known fix at 0 m and 0 s
        // on fix times: 30 m after 2.1 s is too soon, 6 m after 6 s is too near, 12 m after 9 s
        // passes, and 18 m is only 6 m past it.
        deliver(fix(30, 2.1));
        deliver(fix(6, 6));
        Location passed = fix(12, 9);
        deliver(passed);
        // Distance counts from the last fix passed on.
        deliver(fix(18, 15));
        assertEquals("[LocationTools.NativeOnLocationChanged(7, 11, " + passed + ")]", journal("LocationTools.NativeOnLocationChanged"));
    }

    /**
     * Builds a geofencing event intent and sends it through the PendingIntent the service holds
     * for the first id. It then runs the service the app started with that intent by calling
     * onHandleIntent directly.
     */
    void cross(int transition, String... ids) {
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
        try {
            LocationServices.GeofencingApi.geofences.get(ids[0]).send(app, 0, event);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent sent = shadowOf(app.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(LocationTools.GeofenceTransitionsIntentService.class, sent).create().get().onHandleIntent(sent);
    }

    /**
     * Takes id, presentation and base triples; i steps by 3, so each region's centre is 0.03
     * degrees of latitude north of the previous one.
     */
    void connectAndAdd(String... idPresentationBase) {
        tools.connectGoogleApiClient();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < idPresentationBase.length; i += 3) {
            tools.addMonitoredRegion(idPresentationBase[i], 55.75 + i / 100.0, 37.62, 100, "data", idPresentationBase[i + 1], idPresentationBase[i + 2]);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void regionsAreKeptReportedOnCrossingAndRegisteredAgainAfterAReboot() {
        // Not connected yet: refused.
        tools.addMonitoredRegion("home", 55.75, 37.62, 100, "data", "Home", "base1");
        // Before connecting, both the add and the capacity check are refused.
        assertFalse(tools.checkRegionsAddingPossibility(1));
        connectAndAdd("work", "Work", "base1", "home", "Home", "base1", "gym", "Gym", "base2");
        LocationTools.SimpleGeofence[] base1 = tools.getMonitoredRegions("base1");
        assertEquals("Home Work", base1[0].getGeofencePresentation() + " " + base1[1].getGeofencePresentation());
        // Three regions are held, so 97 more fit and 98 do not: a limit of 100.
        assertTrue(tools.checkRegionsAddingPossibility(97));
        assertFalse(tools.checkRegionsAddingPossibility(98));
        // Each region is kept under its id in geofences.dat and registered with the service under
        // the same id.
        assertEquals("[gym, home, work]", new TreeSet<>(app.getSharedPreferences("geofences.dat", 0).getAll().keySet()).toString());
        assertEquals("[gym, home, work]", new TreeSet<>(LocationServices.GeofencingApi.geofences.keySet()).toString());

        cross(Geofence.GEOFENCE_TRANSITION_ENTER, "home");
        Object[] crossed = Engine.calls("LocationTools.NativeOnGeofenceBorderCrossed").get(0);
        // The call carries the handle, the region, 0 for an enter, and the base.
        assertEquals("7 home 0 base1", crossed[0] + " " + ((LocationTools.SimpleGeofence) crossed[1]).getGeofenceID() + " " + crossed[2] + " " + crossed[3]);
        // The crossing is also sent to the engine as a notification for base1, with the enter text
        // and the region's presentation.
        assertEquals("[PushNotificationService.NativeProcessNotification(\"base1\", \"IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION Home\", \""
                + Utils.getAppLabel(app) + "\", \"home\", true, false)]", journal("PushNotificationService"));

        tools.removeMonitoredRegion(new String[]{"work"});
        ShadowLooper.idleMainLooper();
        tools.clearMonitoredRegions("base2");
        ShadowLooper.idleMainLooper();
        assertEquals("[home]", app.getSharedPreferences("geofences.dat", 0).getAll().keySet().toString());
        assertEquals("[home]", LocationServices.GeofencingApi.geofences.keySet().toString());
        assertEquals(1, tools.getMonitoredRegions("base1").length);
        // One failure from the add made before connecting, then (true, 0), then five (true, 1):
        // three adds, one remove and one clear.
        assertEquals("[LocationTools.NativeOnOperationFinished(7, false, 1), LocationTools.NativeOnOperationFinished(7, true, 0)" + ", LocationTools.NativeOnOperationFinished(7, true, 1)".repeat(5) + "]",
                journal("LocationTools.NativeOnOperationFinished"));

        // A reboot forgets the registered geofences.
        LocationServices.GeofencingApi.geofences.clear();
        // The boot broadcast registers again the region still kept in geofences.dat.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals("[home]", LocationServices.GeofencingApi.geofences.keySet().toString());
    }

    @Test
    public void aRefusedAddIsReportedAsFailed() {
        // The service already holds the most geofences it takes.
        for (int i = 0; i < 100; i++)
            LocationServices.GeofencingApi.geofences.put("other" + i, null);
        // The 100 foreign ids fill the service, so the add below is refused.
        connectAndAdd("home", "Home", "base1");
        // A refused region is not kept, and after the connect's (true, 0) the add reports false.
        assertEquals(0, tools.getMonitoredRegions("base1").length);
        assertEquals("[LocationTools.NativeOnOperationFinished(7, true, 0), LocationTools.NativeOnOperationFinished(7, false, 1)]",
                journal("LocationTools.NativeOnOperationFinished"));
    }

    @Test
    public void anExitIsAlsoPostedInTheBackgroundAndOnlyPostedWithNoActivity() {
        connectAndAdd("home", "Home", "base1", "work", "Work", "base1");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Stopping the activity puts the app in the background for the crossing below.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnStop(app);

        // An id with no stored region is skipped; each region crossed gets its own notification.
        cross(Geofence.GEOFENCE_TRANSITION_EXIT, "home", "gone", "work");
        // An exit is reported as 1, where the enter in the test above gave 0.
        assertEquals(1, Engine.calls("LocationTools.NativeOnGeofenceBorderCrossed").get(0)[2]);
        TreeSet<String> texts = new TreeSet<>();
        for (Notification posted : shadowOf(notifications).getAllNotifications())
            texts.add(posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("[IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION Home, IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION Work]", texts.toString());

        // After destroy, a crossing makes no LocationTools or PushNotificationService engine call
        // and only posts a notification.
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(app);
        String calls = journal("LocationTools") + journal("PushNotificationService");
        // Cleared first, so the notification read below comes from this crossing.
        notifications.cancelAll();
        cross(Geofence.GEOFENCE_TRANSITION_EXIT, "home");
        assertEquals(calls, journal("LocationTools") + journal("PushNotificationService"));
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION) + " Home", posted.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification opens an intent carrying the base, the region id as data, and
        // local set to true.
        assertEquals("base1 home true", tap.getStringExtra("base") + " " + tap.getStringExtra("data") + " " + tap.getBooleanExtra("local", false));
    }
}
