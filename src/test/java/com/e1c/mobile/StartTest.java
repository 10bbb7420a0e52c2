/*
 * Checks App's start-up through Start.launch. With the engine loading, the command line reaches
 * NativeAppInit between NativeLoadLibs and a state change to true, the content view sits inside
 * the root view, and a snapshot has the content view's size. When Engine.libsLoad is false, App is
 * expected to skip init, show err_libs in a dialog and finish once the dialog's negative button is
 * pressed.
 */
package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Before
    public void setUp() {
        Engine.reset();
    }

    @Test
    public void startHandsTheCommandLineToTheEngineAndShowsItsRootView() throws Exception {
        App app = Start.launch("/Ufile://data/template");

        // Only the first three entries are pinned; later engine calls are left open.
        assertEquals("[App.NativeLoadLibs(), App.NativeAppInit(\"/Ufile://data/template\"), App.NativeApplicationStateChanged(true)]",
                Engine.journal.subList(0, 3).toString());
        assertNotNull(app.contentView);
        assertTrue(app.contentView.getParent() == app.rootView);
        Bitmap snapshot = App.createSnapshot();
        assertEquals(app.contentView.getWidth(), snapshot.getWidth());
        assertEquals(app.contentView.getHeight(), snapshot.getHeight());
    }

    @Test
    public void anEngineThatDoesNotLoadShowsTheErrorDialog() throws Exception {
        Engine.libsLoad = false;
        App app = Start.launch(null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNull(app.contentView);
        assertEquals(app.getString(R.string.err_libs), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, Engine.calls("App.NativeAppInit").size());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button click is handled through the main looper, so the looper runs before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(app.isFinishing());
    }
}
