package com.e1c.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import engine.Engine;
import engine.ShadowUtils;
import engine.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
    /** A developer's build: its assets hold one named "developer" (the project ships none). */
    @Implements(Utils.class)
    public static class ShadowDeveloperBuild extends ShadowUtils {
        @Implementation
        protected static boolean hasDeveloperAsset(Context context) {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        Start.launch(null);
        Engine.reset();
    }

    private static void send(String action, String... extras) {
        Intent intent = new Intent(action);
        // extras come as name, value pairs.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcast receivers run on the main looper, so it is idled before anything is checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    @Config(shadows = ShadowDeveloperBuild.class)
    public void developerCommandsReachTheRunningEngineOrStartIt() throws Exception {
        send("com.e1c.mobile.START_CMD", "cmd", "/C one");
        send("com.e1c.mobile.START_TEMPLATE", "templatepath", "/sdcard/t.1cema", "debugUrl", "=tcp://127.0.0.1:1560");
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(App.sActivity,
                new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://start?/C%20two")));
        assertEquals("[Starter.startCmd(\"/C one\"), Starter.startCmd(\"/Ufile:///sdcard/t.1cema /DEBUGGERURL=tcp://127.0.0.1:1560\"),"
                + " Starter.startCmd(\"/C two\")]", Engine.journal.toString());

        // With no activity set, a command is expected to launch App instead of going to the
        // engine.
        App.sActivity = null;
        send("com.e1c.mobile.START_CMD", "cmd", "/C three");
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        Start.launch(null);
        // Index 4 comes after the three startCmd entries and the NativeLoadLibs call of the new
        // launch.
        assertEquals("App.NativeAppInit(\"/C three\")", Engine.journal.get(4));
    }

    @Test
    public void withoutTheDeveloperAssetCommandsAreIgnored() {
        send("com.e1c.mobile.START_CMD", "cmd", "/C one");
        App.sActivity = null;
        send("com.e1c.mobile.START_CMD", "cmd", "/C two");
        assertEquals("[]", Engine.journal.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
