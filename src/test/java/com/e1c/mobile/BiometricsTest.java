/*
 * Checks Biometrics' user verification and its secure data storage, using Robolectric's
 * BiometricPrompt and keyguard shadows and an AndroidKeyStore provider registered in setUp. Each
 * call ends with a request number, which comes back as the last argument of the engine callback.
 * answers() runs the looper, collects those callbacks and clears the journal. Until secureDevice()
 * grants the biometric permission and marks the device secure, a request answers as not supported.
 * Method 0 goes through the prompt and method 1 through the device credential screen.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyStore;

import engine.AndroidKeyStoreProvider;
import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BiometricsTest {
    private App app;

    @Before
    public void setUp() throws Exception {
        // The provider is registered before the app starts, and the test then opens the
        // "AndroidKeyStore" key store directly.
        AndroidKeyStoreProvider.register();
        app = Start.launch(null);
        Engine.reset();
    }

    private void secureDevice() {
        shadowOf(app.getApplication()).grantPermissions("android.permission.USE_BIOMETRIC");
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private String answers() {
        ShadowLooper.idleMainLooper();
        StringBuilder sb = new StringBuilder();
        for (String call : Engine.journal) {
            if (call.startsWith("Biometrics.")) {
                // "Biometrics." is 11 characters, so each entry keeps only the callback name and
                // its arguments.
                sb.append(call.substring(11)).append('\n');
            }
        }
        // Clearing the journal makes the next answers() return only later callbacks.
        Engine.reset();
        return sb.toString();
    }

    /** Answers the device credential screen that the app started, as the system does. */
    private void credentialScreen(int result) {
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(5000, started.requestCode);
        shadowOf(app).receiveResult(started.intent, result, null);
    }

    @Test
    public void verificationThroughThePromptReportsSuccessFailureAndCancel() {
        Biometrics.beginVerification(0, "who?", 1);
        assertEquals("verificationFinished(2, \"IDS_VERIFICATION_METHOD_NOT_SUPPORTED\", 1)\n", answers());

        secureDevice();
        Biometrics.beginVerification(0, "who?", 2);
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Biometrics.beginVerification(0, "who?", 3);
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out");
        Biometrics.beginVerification(0, "who?", 4);
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.cancelCurrentSession();
        // The answers map prompt outcomes to codes: success to 0, error to 2 with the error text,
        // and cancel to 1.
        assertEquals("verificationFinished(0, null, 2)\nverificationFinished(2, \"locked out\", 3)\nverificationFinished(1, null, 4)\n", answers());
    }

    @Test
    public void verificationThroughTheDeviceCredentialScreenComesBackThroughTheApp() {
        secureDevice();
        Biometrics.beginVerification(1, "who?", 1);
        // A second request arrives before the first is answered. Request 1 answers with 1, the
        // code of a cancel, and only the screen for request 2 gets a result; the first started
        // screen is taken and dropped.
        Biometrics.beginVerification(1, "who?", 2);
        ShadowLooper.idleMainLooper();
        shadowOf(app).getNextStartedActivityForResult();
        credentialScreen(Activity.RESULT_OK);
        Biometrics.beginVerification(1, "who?", 3);
        credentialScreen(Activity.RESULT_CANCELED);
        assertEquals("verificationFinished(1, null, 1)\nverificationFinished(0, null, 2)\nverificationFinished(1, null, 3)\n", answers());

        // No screen takes the confirmation: that request answers once, as not available.
        shadowOf(app.getApplication()).checkActivities(true);
        Biometrics.beginVerification(1, "who?", 4);
        ShadowLooper.idleMainLooper();
        shadowOf(app.getApplication()).checkActivities(false);
        Biometrics.beginVerification(1, "who?", 5);
        credentialScreen(Activity.RESULT_OK);
        assertEquals("verificationFinished(2, \"android.app.action.CONFIRM_DEVICE_CREDENTIAL\", 4)\nverificationFinished(0, null, 5)\n", answers());
    }

    @Test
    public void secureDataIsKeptEncryptedUnderAKeyInTheKeyStore() throws Exception {
        Biometrics.beginPutData("a", "secret", 0, 0, 1);
        Biometrics.beginGetData("a", "why?", 2);
        String stored = app.getPreferences(Context.MODE_PRIVATE).getString("a", "");
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // The stored value starts with "0," and has no plaintext, and the key alias "a" exists in
        // the key store.
        assertTrue(keys.containsAlias("a") && stored.startsWith("0,") && !stored.contains("secret"));
        Biometrics.beginDeleteData("a", 3);
        Biometrics.beginGetData("a", "why?", 4);
        Biometrics.beginDeleteData("a", 5);
        // Deleting removes both the data and its key. Later reads and deletes of "a" answer 2 with
        // IDS_SECURE_STORAGE_DATA_NOT_FOUND.
        assertFalse(keys.containsAlias("a"));
        assertEquals("putDataComplete(0, null, 1)\ngetDataComplete(0, null, \"secret\", 2)\ndeleteDataComplete(0, null, 3)\n"
                + "getDataComplete(2, \"IDS_SECURE_STORAGE_DATA_NOT_FOUND\", null, 4)\n"
                + "deleteDataComplete(2, \"IDS_SECURE_STORAGE_DATA_NOT_FOUND\", 5)\n", answers());
    }

    @Test
    public void protectedDataIsReadOnlyAfterTheUserIsVerified() {
        // Protection 2 before the device is secure answers 2 with
        // IDS_PROTECTION_METHOD_NOT_SUPPORTED; the same put passes once the device is secure.
        Biometrics.beginPutData("b", "by finger", 2, 0, 1);
        secureDevice();
        Biometrics.beginPutData("b", "by finger", 2, 0, 2);
        // The fourth argument picks how reading is verified: 0 reads "b" through the prompt and 1
        // reads "c" through the credential screen.
        Biometrics.beginPutData("c", "by pin", 2, 1, 3);
        Biometrics.beginGetData("b", "why?", 4);
        ShadowLooper.idleMainLooper();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Biometrics.beginGetData("b", "why?", 5);
        ShadowLooper.idleMainLooper();
        // A cancelled prompt answers 1 and returns no data.
        ShadowBiometricPrompt.cancelCurrentSession();
        Biometrics.beginGetData("c", "why?", 6);
        credentialScreen(Activity.RESULT_OK);
        assertEquals("putDataComplete(2, \"IDS_PROTECTION_METHOD_NOT_SUPPORTED\", 1)\nputDataComplete(0, null, 2)\nputDataComplete(0, null, 3)\n"
                + "getDataComplete(0, null, \"by finger\", 4)\ngetDataComplete(1, null, null, 5)\ngetDataComplete(0, null, \"by pin\", 6)\n", answers());
    }
}
