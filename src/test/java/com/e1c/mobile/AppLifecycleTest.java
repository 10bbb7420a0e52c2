/*
 * Checks that App forwards keys, lifecycle changes, low memory, locale and orientation to the
 * engine as Native calls in order. It also checks that the static helpers for screen, orientation,
 * keyboard, battery and proximity act on the activity and its system services. setUp launches the
 * app first and resets the engine after it, so the journal holds only the calls made by each test.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = Start.launch(null);
        Engine.reset();
    }

    @Test
    public void keysLifecycleMemoryLocaleAndOrientationReachTheEngine() {
        List<String> seen = new ArrayList<>();
        // A dynamic proxy records each listener method name it receives; only onStop and onStart
        // are expected.
        app.addLifecycleListener((App.LifecycleListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{App.LifecycleListener.class}, (proxy, method, args) -> seen.add(method.getName())));

        // The A key goes out as one NativeOnKeyEvent. The BACK down and up pair yields a single
        // NativeOnBack and no key event.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(app);
        ShadowInstrumentation.getInstrumentation().callActivityOnStart(app);
        app.onLowMemory();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        app.onConfigurationChanged(config);
        // Two calls with 90 degrees, 600 ms apart, leave one NativeOnOrientationChanged(8) in the
        // journal.
        app.orientationListener.onOrientationChanged(90);
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        app.orientationListener.onOrientationChanged(90);

        assertEquals("[App.NativeOnKeyEvent(0, 29, 0, 97), App.NativeOnBack(), App.NativeApplicationStateChanged(false),"
                + " App.NativeApplicationStateChanged(true), App.NativeOnLowMemory(), App.NativeOnLocaleChanged(),"
                + " App.NativeOnOrientationChanged(8)]", Engine.journal.toString());
        assertEquals("[onStop, onStart]", seen.toString());
        // The orientation the app reports back matches the value it sent to the engine.
        assertEquals(8, App.getDeviceOrientation());
    }

    @Test
    public void screenKeyboardBatteryAndProximity() {
        App.keepScreenOn(true);
        // keepScreenOn(true) sets FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        App.setInterfaceOrientation(0);
        assertEquals(0, app.getRequestedOrientation());
        assertFalse(App.isHardKeyboardConnected());
        // Adding the qwerty qualifier changes the configuration, and the next check reads the new
        // one.
        RuntimeEnvironment.setQualifiers("+qwerty");
        assertTrue(App.isHardKeyboardConnected());

        App.lastBatteryCheckTime = 0; // as in a fresh process: Robolectric's clock restarts with each test
        // Level 5 of scale 100 counts as low battery; after the clock moves 30 s, level 80 of 100
        // no longer does.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 5));
        assertTrue(App.isLowBattery());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 80));
        assertFalse(App.isLowBattery());

        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensors).addSensor(proximity);
        // Turning the sensor on takes a wake lock that is held until it is turned off. A reading
        // of 0 reports near (true) and 5 reports far (false).
        App.makeProximitySensorActive(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5}).build());
        App.makeProximitySensorActive(false);
        assertFalse(lock.isHeld());
        assertEquals("[App.NativeOnProximityStateChanged(true), App.NativeOnProximityStateChanged(false)]", Engine.journal.toString());
    }
}
