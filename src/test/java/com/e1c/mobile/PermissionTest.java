/*
 * Drives App's permission requests through the system request and through App's own prompt, then
 * checks what reaches the engine and what is kept in prefs.dat. answer plays the system's reply by
 * granting or denying the last request and calling onRequestPermissionsResult. click runs the
 * looper, checks the latest AlertDialog's message and presses one of its buttons. A grant is
 * expected to be reported as true and saved. A denial, either in the system dialog after the
 * rationale or in App's prompt, is expected to be reported as false and to remove the saved
 * consent.
 */
package com.e1c.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        app = Start.launch(null);
        // Reset after launch, because the checks below expect to see only the engine calls made by
        // the test itself.
        Engine.reset();
    }

    /** The system asked last answers App: the user grants or denies; returns the request code. */
    private int answer(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        if (grant) {
            // Granting in the shadow matters for later steps: once granted and saved, a new
            // request for the same permission is expected to return true at once.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same result.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestCode;
    }

    private boolean saved(String permission) {
        return app.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE).contains(permission);
    }

    private void click(String message, int button) {
        // The prompt is shown through the main looper, so the looper runs first; the second idle
        // runs what the click posts.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theSystemsGrantReachesTheEngineAndIsSaved() {
        assertFalse(App.requestCameraPermission(7));
        // The request code is expected to be 12345 for the camera; the other tests expect 12351
        // for calling and 12346 for the microphone.
        assertEquals(12345, answer(true));
        assertEquals("[[7, true]]", Arrays.deepToString(Engine.calls("App.NativeOnPermission").toArray()));
        assertTrue(saved(Manifest.permission.CAMERA));
        assertTrue(App.requestCameraPermission(8));
    }

    @Test
    public void allowInTheAppsPromptAsksTheSystemAndKeepsTheConsent() {
        // The permission is already granted in the system but has no saved consent, so App is
        // expected to show its own prompt before asking.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertFalse(App.requestDialNumberPermission(9));
        click("IDS_PERMISSION_REQUEST_CALL_PHONE", DialogInterface.BUTTON_POSITIVE);
        assertEquals(12351, answer(true));
        assertTrue(Engine.journal.contains("App.NativeOnPermission(9, true)"));
        assertTrue(App.requestDialNumberPermission(10));
    }

    @Test
    public void aDenialAfterTheRationaleOrInThePromptReachesTheEngineAndDropsTheConsent() {
        // With a saved consent and a rationale due, App is expected to show its prompt first and,
        // after the system denies, drop the saved key.
        Utils.savePreferenceKeys(new String[]{Manifest.permission.RECORD_AUDIO});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        assertFalse(App.requestMicrophonePermission(11));
        click("IDS_PERMISSION_REQUEST_MICROPHONE", DialogInterface.BUTTON_POSITIVE);
        assertEquals(12346, answer(false));

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        assertFalse(App.requestReadSMSLogPermission(12));
        click("IDS_PERMISSION_REQUEST_READ_SMS_LOG", DialogInterface.BUTTON_NEGATIVE);

        assertEquals("[[11, false], [12, false]]", Arrays.deepToString(Engine.calls("App.NativeOnPermission").toArray()));
        assertFalse(saved(Manifest.permission.RECORD_AUDIO));
        // No request is left waiting once each one has been answered.
        assertTrue(App.pendingPermissionRequests.isEmpty());
    }
}
