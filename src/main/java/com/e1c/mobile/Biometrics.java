/*
 * Stores strings encrypted under Android key store keys in the activity's private preferences and
 * checks the user through BiometricPrompt, a fingerprint dialog or the device credential screen,
 * with results going to native code through the native completion methods. beginPutData encrypts
 * with a fresh AES-256 key, imports that key under the alias with the requested protection, and
 * saves "protection,base64(IV + ciphertext)". beginGetData parses that record, runs the
 * verification the protection needs on the UI thread, then decrypts and passes the text to
 * getDataComplete. The device credential screen is an activity, so its answer comes back through
 * onActivityResult and the shared pendingCallback.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.support.annotation.Keep;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import static com.e1c.mobile.Utils.NativeLoadString;

/**
 * Many members read the activity from App.sActivity, so that field must be set before they run.
 */
@SuppressLint("InlinedApi")
public class Biometrics
{
        /**
         * Status is one of the VERIFICATION_* codes (0 done, 1 canceled, 2 not available), and the
         * message may be null. The BiometricPrompt path, FingerprintDialog and the keyguard path
         * all report through this interface.
         */
        public interface AuthCallback
        {
                void onResult(int status, String message);
        }

        /**
         * Fingerprint prompt that showBiometricPrompt uses from API 23 up to, but not including,
         * P. authenticate starts FingerprintManager and shows this fragment. Sensor callbacks post
         * messages to handler, which updates the icon and status text and finally dismisses the
         * dialog and calls the AuthCallback. Title, description and callback must be set before
         * authenticate, because onCreateDialog and the handler read them.
         */
        public static class FingerprintDialog extends DialogFragment implements DialogInterface.OnClickListener
        {
                public Context context;
                /**
                 * The FingerprintManager request and the Cancel button share this signal.
                 * Cancelling it ends the sensor request, and the cancel error that follows closes
                 * the dialog.
                 */
                public CancellationSignal cancellationSignal = new CancellationSignal();
                public TextView descriptionView;
                public String description;
                public Dialog dialog;
                public AuthCallback callback;
                public TextView errorView;
                /**
                 * Both colors are set in onCreateDialog. errorColor is red. normalColor is the
                 * error view's own color, captured before any change so that case 4 can restore
                 * it.
                 */
                public int errorColor;
                public int normalColor;
                /**
                 * Fetched from App.sActivity when the dialog is constructed. It is null below API
                 * 23, but authenticate uses it only on API 23 and later.
                 */
                public FingerprintManager fingerprintManager = Biometrics.getFingerprintManager();
                /**
                 * Current icon state, one of FINGERPRINT_STATE. updateIcon uses it to pick the
                 * transition drawable and changes it only when a drawable exists for the
                 * transition.
                 */
                public int state;
                public ImageView iconView;
                public String title;
                /**
                 * Moves sensor callbacks onto the looper of the thread that created the dialog,
                 * which is what the no-argument Handler constructor binds to. Codes: 1 shows a
                 * passing error, 2 shows a final error, 3 dismisses and reports, 4 restores the
                 * waiting prompt.
                 */
                public Handler handler = new Handler()
                {
                        @Override
                        public void handleMessage(Message msg)
                        {
                                Message delayedMessage;
                                switch (msg.what)
                                {
                                // A passing problem, such as an unmatched finger or help text, is
                                // shown in red. Any pending reset is dropped and message 4 is
                                // scheduled in 2000 ms, so a second failure within that time
                                // restarts the delay instead of stacking resets.
                                case 1:
                                        setState(FingerprintDialog.this, FINGERPRINT_STATE.ERROR);
                                        getErrorView(FingerprintDialog.this)
                                                .setTextColor(getErrorColor(FingerprintDialog.this));
                                        getErrorView(FingerprintDialog.this).setText((CharSequence) msg.obj);
                                        removeMessages(4);
                                        delayedMessage = obtainMessage(4);
                                        sendMessageDelayed(delayedMessage, 2000);
                                        break;
                                // Final sensor error. After 2000 ms it sends message 3 with arg1
                                // 2, which equals VERIFICATION_NOT_AVAILABLE, and the error text
                                // as obj. The platform error id in msg.arg1 is not passed on, so
                                // the caller gets status 2 and the text.
                                case 2:
                                        setState(FingerprintDialog.this, FINGERPRINT_STATE.ERROR);
                                        getErrorView(FingerprintDialog.this)
                                                .setTextColor(getErrorColor(FingerprintDialog.this));
                                        getErrorView(FingerprintDialog.this).setText((CharSequence) msg.obj);
                                        // Dropping a pending reset stops the error text from being
                                        // replaced by the touch prompt during the 2000 ms before
                                        // the dialog closes.
                                        removeMessages(4);
                                        delayedMessage = obtainMessage(3, 2, 0, msg.obj);
                                        sendMessageDelayed(delayedMessage, 2000);
                                        break;
                                // Closes the dialog, then reports arg1 as the status. For example,
                                // a successful scan gives VERIFICATION_DONE with a null message
                                // because no obj was attached.
                                case 3:
                                        FingerprintDialog.this.dismiss();
                                        getCallback(FingerprintDialog.this).onResult(msg.arg1,
                                                                                     msg.obj != null ? msg.obj.toString() : null);
                                        break;
                                // Returns to waiting: the icon goes from ERROR to AWAITING, which
                                // animates, and the text returns to the normal color and the
                                // touch-sensor prompt.
                                case 4:
                                        setState(FingerprintDialog.this, FINGERPRINT_STATE.AWAITING);
                                        getErrorView(FingerprintDialog.this)
                                                .setTextColor(getNormalColor(FingerprintDialog.this));
                                        getErrorView(FingerprintDialog.this)
                                                .setText(NativeLoadString("IDS_TOUCH_SENSOR"));
                                        break;
                                }
                        }
                };
                
                /**
                 * These static accessors let the handler and the anonymous authentication callback
                 * reach this dialog's fields.
                 */
                public static int getErrorColor(FingerprintDialog dialog)
                {
                        return dialog.errorColor;
                }
                
                /**
                 * Changes only the icon. Each handler case sets the text and color separately.
                 */
                public static void setState(FingerprintDialog dialog, int newState)
                {
                        dialog.updateIcon(newState);
                }
                
                public static TextView getErrorView(FingerprintDialog dialog)
                {
                        return dialog.errorView;
                }
                
                public static AuthCallback getCallback(FingerprintDialog dialog)
                {
                        return dialog.callback;
                }
                
                public static int getNormalColor(FingerprintDialog dialog)
                {
                        return dialog.normalColor;
                }
                
                public static Handler getHandler(FingerprintDialog dialog)
                {
                        return dialog.handler;
                }
                
                /**
                 * Maps an icon transition to a drawable. NONE→AWAITING and AWAITING→ERROR use the
                 * fingerprint-to-error drawable; ERROR→AWAITING and AWAITING→SUCCEEDED use the
                 * error-to-fingerprint drawable. Any other pair returns null, which makes
                 * updateIcon leave both icon and state alone. Example: two failures in a row ask
                 * for ERROR→ERROR and get null.
                 */
                public final Drawable getIconResource(int from, int to)
                {
                        if ((from == FINGERPRINT_STATE.NONE && to == FINGERPRINT_STATE.AWAITING)
                            || (from == FINGERPRINT_STATE.AWAITING && to == FINGERPRINT_STATE.ERROR))
                        {
                                return context.getDrawable(R.drawable.fingerprint_dialog_fp_to_error);
                        }
                        else if ((from == FINGERPRINT_STATE.ERROR && to == FINGERPRINT_STATE.AWAITING)
                                 || (from == FINGERPRINT_STATE.AWAITING && to == FINGERPRINT_STATE.SUCCEEDED))
                        {
                                return context.getDrawable(R.drawable.fingerprint_dialog_error_to_fp);
                        }
                        else
                        {
                                return null;
                        }
                }
                
                /**
                 * Has effect only on API 23 and later. context must already be set, which
                 * onCreateDialog does, because getIconResource loads drawables through it.
                 */
                public final void updateIcon(int newState)
                {
                        if (VERSION.SDK_INT >= VERSION_CODES.M)
                        {
                                Drawable drawable = getIconResource(state, newState);
                                if (drawable != null)
                                {
                                        AnimatedVectorDrawable animation =
                                                drawable instanceof AnimatedVectorDrawable ?
                                                        (AnimatedVectorDrawable) drawable :
                                                        null;
                                        iconView.setImageDrawable(drawable);
                                        // Parsed as (state is ERROR) != (newState is ERROR), so
                                        // the drawable animates only when entering or leaving
                                        // ERROR. NONE→AWAITING from onResume sets the drawable
                                        // without starting it.
                                        if (animation != null &&
                                            state == FINGERPRINT_STATE.ERROR !=
                                            (newState == FINGERPRINT_STATE.ERROR))
                                        {
                                                animation.start();
                                        }
                                        // State moves forward only when a drawable was found, so
                                        // the next lookup starts from the icon actually shown.
                                        state = newState;
                                }
                        }
                }
                
                public void setCallback(AuthCallback callback)
                {
                        this.callback = callback;
                }
                
                /**
                 * Can be called before or after the view exists. The value is kept for
                 * onCreateDialog and is also pushed to an already inflated view, with null shown
                 * as empty text.
                 */
                public void setDescription(String value)
                {
                        description = value;
                        if (descriptionView != null)
                        {
                                descriptionView.setText(value != null ? value : "");
                        }
                }
                
                /**
                 * Does nothing below API 23. A null cipher runs plain authentication without a
                 * CryptoObject. With a cipher, a successful scan authorizes that cipher, and
                 * beginGetData then uses it to decrypt.
                 */
                public void authenticate(Cipher cipher)
                {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                                FingerprintManager.CryptoObject cryptoObject = null;
                                if (cipher != null)
                                {
                                        cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                }
                                FingerprintManager.AuthenticationCallback callback =
                                        new FingerprintManager.AuthenticationCallback()
                                        {
                                                @Override
                                                public void onAuthenticationError(int errMsgId, CharSequence errString)
                                                {
                                                        super.onAuthenticationError(errMsgId, errString);
                                                        // Cancel codes, including the one raised after the
                                                        // Cancel button cancels cancellationSignal, close
                                                        // the dialog at once and report
                                                        // VERIFICATION_CANCELED. Every other error goes
                                                        // through message 2, so its text stays visible for
                                                        // 2000 ms before the dialog closes with status 2.
                                                        switch (errMsgId)
                                                        {
                                                        case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                                                        case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                                                                FingerprintDialog.this.dismiss();
                                                                getCallback(FingerprintDialog.this)
                                                                        .onResult(VERIFICATION_CANCELED, null);
                                                                break;
                                                        default:
                                                                getHandler(FingerprintDialog.this)
                                                                        .obtainMessage(2, errMsgId, 0, errString)
                                                                        .sendToTarget();
                                                                break;
                                                        }
                                                }
                                                
                                                @Override
                                                public void onAuthenticationFailed()
                                                {
                                                        super.onAuthenticationFailed();
                                                        // An unmatched finger is not final, so it only posts
                                                        // the passing message 1 and the dialog stays open.
                                                        getHandler(FingerprintDialog.this)
                                                                .obtainMessage(1,
                                                                               NativeLoadString("IDS_FINGERPRINT_NOT_" +
                                                                                                "RECOGNIZED"))
                                                                .sendToTarget();
                                                }
                                                
                                                @Override
                                                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
                                                {
                                                        super.onAuthenticationHelp(helpMsgId, helpString);
                                                        // Help text from the sensor is shown the same way as
                                                        // an unmatched finger: in red for 2000 ms, then back
                                                        // to the prompt.
                                                        getHandler(FingerprintDialog.this)
                                                                .obtainMessage(1, helpString)
                                                                .sendToTarget();
                                                }
                                                
                                                @Override
                                                public void onAuthenticationSucceeded(
                                                        FingerprintManager.AuthenticationResult result)
                                                {
                                                        super.onAuthenticationSucceeded(result);
                                                        // Success goes straight to message 3 with
                                                        // VERIFICATION_DONE, so the dialog closes without
                                                        // the 2000 ms pause and with no message text.
                                                        getHandler(FingerprintDialog.this)
                                                                .obtainMessage(3, VERIFICATION_DONE, 0).sendToTarget();
                                                }
                                        };
                                // Sensor listening starts before the fragment is shown. The
                                // fragment is added to the activity's fragment manager with an
                                // empty tag.
                                fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, callback, null);
                                show(App.sActivity.getFragmentManager(), "");
                        }
                }
                
                /**
                 * Stores the title for onCreateDialog and also updates a dialog that already
                 * exists. Null becomes an empty title.
                 */
                public void setDialogTitle(String value)
                {
                        title = value;
                        if (getDialog() != null)
                        {
                                getDialog().setTitle(value != null ? value : "");
                        }
                }
                
                // DialogInterface.OnClickListener
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                        // Only the Cancel button is wired here. It does not report anything
                        // itself; it cancels the signal and leaves reporting to the error callback
                        // in authenticate.
                        if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                                cancellationSignal.cancel();
                        }
                }
                
                @Override
                public void onCreate(Bundle savedState)
                {
                        super.onCreate(savedState);
                        // Retaining the instance keeps this fragment, with its handler, signal and
                        // callback, across configuration changes. Making it not cancelable stops a
                        // back press or an outside touch from closing it without a result.
                        setRetainInstance(true);
                        setCancelable(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                                setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
                        }
                }

                @Override
                public Dialog onCreateDialog(Bundle savedState)
                {
                        // context is cached here because getIconResource needs it for every later
                        // icon change.
                        context = getContext();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(title != null ? title : "");
                        builder.setNegativeButton(NativeLoadString("IDS_CANCEL"), this);
                        @SuppressLint("InflateParams")
                        View layout =
                                LayoutInflater.from(context)
                                        .inflate(R.layout.fingerprint_dialog_layout, null);
                        descriptionView = (TextView) layout.findViewById(R.id.fingerprint_description);
                        iconView = (ImageView) layout.findViewById(R.id.fingerprint_icon);
                        errorView = (TextView) layout.findViewById(R.id.fingerprint_error);
                        // The error view also serves as the status line. It starts with the touch
                        // prompt, and its current color is saved as normalColor before any error
                        // turns it red.
                        errorView.setText(NativeLoadString("IDS_TOUCH_SENSOR"));
                        errorColor = Color.RED;
                        normalColor = errorView.getCurrentTextColor();
                        if (description != null)
                        {
                                descriptionView.setText(description);
                        }
                        builder.setView(layout);
                        dialog = builder.create();
                        return dialog;
                }

                @Override
                public void onResume()
                {
                        super.onResume();
                        // Resetting to NONE before moving to AWAITING makes updateIcon find the
                        // NONE→AWAITING drawable on every resume, including after a configuration
                        // change of the retained fragment.
                        state = FINGERPRINT_STATE.NONE;
                        updateIcon(FINGERPRINT_STATE.AWAITING);
                }
        }
        
        // States of the fingerprint dialog icon
        private interface FINGERPRINT_STATE
        {
                int NONE = 0;
                int AWAITING = 1;
                int ERROR = 2;
                int SUCCEEDED = 3;
        }
        
        /**
         * Statuses for AuthCallback and verificationFinished. The FingerprintDialog handler
         * depends on VERIFICATION_NOT_AVAILABLE being 2, because it posts message 3 with a literal
         * arg1 of 2.
         */
        private static final int VERIFICATION_CANCELED = 1;
        private static final int VERIFICATION_NOT_AVAILABLE = 2;
        private static final int VERIFICATION_DONE = 0;
        /**
         * Statuses for the native storage completions. They reuse the numbers 0 to 2, but
         * beginGetData translates VERIFICATION statuses into them case by case.
         */
        private static final int SECURE_STORAGE_DONE = 0;
        private static final int SECURE_STORAGE_CANCELED = 1;
        private static final int SECURE_STORAGE_ERROR = 2;
        /**
         * Protection requested by callers of beginPutData and isProtectionMethodSupported.
         * encryptAndStore combines it with the verification method into one
         * PROTECTED_DATA_KEY_PROTECTION value, which is what gets stored.
         */
        private static final int PROTECTION_METHOD_NONE = 0;
        private static final int PROTECTION_METHOD_UNLOCKED_DEVICE = 1;
        private static final int PROTECTION_METHOD_VERIFICATION = 2;
        /**
         * Methods accepted by beginVerification, and by beginPutData when the protection is
         * PROTECTION_METHOD_VERIFICATION.
         */
        private static final int VERIFICATION_METHOD_BIOMETRIC = 0;
        private static final int VERIFICATION_METHOD_DEVICE_CREDENTIAL = 1;
        // Key protection kinds written in front of the stored data
        private static final int PROTECTED_DATA_KEY_PROTECTION_NONE = 0;
        private static final int PROTECTED_DATA_KEY_PROTECTION_UNLOCKED_DEVICE = 1;
        private static final int PROTECTED_DATA_KEY_PROTECTION_BIOMETRIC = 2;
        private static final int PROTECTED_DATA_KEY_PROTECTION_DEVICE_CREDENTIAL = 3;
        /**
         * Request code for the confirm-credential activity. onActivityResult receives only the
         * result code, so the code that routes results must send only this request there.
         */
        private static final int DEVICE_CREDENTIAL_VERIFICATION_REQUEST = 5000;
        /**
         * Callback waiting for the confirm-credential activity. Only one is held at a time:
         * startKeyguardVerification sets it, and onActivityResult clears it, as does a failed
         * launch.
         */
        public static AuthCallback pendingCallback;
        
        public static FingerprintManager getFingerprintManager()
        {
                return fetchFingerprintManager();
        }
        
        /**
         * Any callback already waiting is replaced and told VERIFICATION_CANCELED before the new
         * screen starts, so an earlier caller still gets an answer when a newer request takes its
         * place.
         */
        public static void startKeyguardVerification(String message, AuthCallback callback)
        {
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
                {
                        try
                        {
                                KeyguardManager manager = getKeyguardManager();
                                if (manager != null)
                                {
                                        AuthCallback previousCallback = pendingCallback;
                                        pendingCallback = callback;
                                        if (previousCallback != null)
                                        {
                                                previousCallback.onResult(VERIFICATION_CANCELED, null);
                                        }
                                        // The app label becomes the screen title and message its
                                        // description. The activity is started for a result tagged
                                        // with DEVICE_CREDENTIAL_VERIFICATION_REQUEST.
                                        Intent confirmIntent =
                                                manager.createConfirmDeviceCredentialIntent(getAppLabel(), message);
                                        App.sActivity.startActivityForResult(confirmIntent,
                                                                             DEVICE_CREDENTIAL_VERIFICATION_REQUEST);
                                        return;
                                }
                        }
                        catch (Exception error)
                        {
                                // Answered here, so no longer pending.
                                if (pendingCallback == callback)
                                {
                                        pendingCallback = null;
                                }
                                callback.onResult(VERIFICATION_NOT_AVAILABLE, error.getLocalizedMessage());
                                return;
                        }
                }
                // Reached below Lollipop, or when no KeyguardManager is returned.
                String description = NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED");
                callback.onResult(VERIFICATION_NOT_AVAILABLE, description);
        }
        
        /**
         * Takes and clears the pending callback before calling it, so a duplicate result, or a
         * result with nothing pending, does nothing. RESULT_OK maps to VERIFICATION_DONE; any
         * other code, such as the user backing out, maps to VERIFICATION_CANCELED. data is not
         * read.
         */
        public static void onActivityResult(Intent data, int resultCode)
        {
                AuthCallback callback = pendingCallback;
                pendingCallback = null;
                if (callback != null)
                {
                        int status = resultCode == Activity.RESULT_OK ? VERIFICATION_DONE : VERIFICATION_CANCELED;
                        callback.onResult(status, null);
                }
        }
        
        /**
         * Chooses by API level: BiometricPrompt from P, FingerprintDialog from M, and otherwise a
         * not-supported answer. Any exception while building or starting becomes
         * VERIFICATION_NOT_AVAILABLE with the exception's message. beginGetData and
         * beginVerification call it through runOnUiThread.
         */
        public static void showBiometricPrompt(final Cipher cipher, final String message,
                                               final AuthCallback callback)
        {
                try
                {
                        String title = getAppLabel();
                        if (VERSION.SDK_INT >= VERSION_CODES.P)
                        {
                                App activity = App.sActivity;
                                // Each prompt gets its own signal. The Cancel button cancels it
                                // and reports VERIFICATION_CANCELED itself.
                                final CancellationSignal canceler = new CancellationSignal();
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                                {
                                        // DialogInterface.OnClickListener
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                                canceler.cancel();
                                                callback.onResult(VERIFICATION_CANCELED, null);
                                        }
                                };
                                BiometricPrompt prompt =
                                        new BiometricPrompt.Builder(activity).setTitle(title)
                                                .setDescription(message)
                                                .setNegativeButton(NativeLoadString("IDS_CANCEL"),
                                                                   activity.getMainExecutor(),
                                                                   listener)
                                                .build();
                                BiometricPrompt.AuthenticationCallback authCallback =
                                        new BiometricPrompt.AuthenticationCallback()
                                        {
                                                @Override
                                                public void onAuthenticationError(int errorCode,
                                                                                  CharSequence errorMessage)
                                                {
                                                        // Cancel codes map to VERIFICATION_CANCELED with no
                                                        // text. Any other error code becomes
                                                        // VERIFICATION_NOT_AVAILABLE and carries the
                                                        // platform's message.
                                                        switch (errorCode)
                                                        {
                                                        case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                                                        case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                                                                callback.onResult(VERIFICATION_CANCELED, null);
                                                                break;
                                                        default:
                                                                callback.onResult(VERIFICATION_NOT_AVAILABLE, (String) errorMessage);
                                                                break;
                                                        }
                                                }
                                                
                                                @Override
                                                public void onAuthenticationSucceeded(
                                                        BiometricPrompt.AuthenticationResult result)
                                                {
                                                        callback.onResult(VERIFICATION_DONE, null);
                                                }
                                        };
                                // With a cipher, a successful prompt authorizes that cipher for
                                // the decryption that follows. Without one, the prompt only
                                // confirms the user, which is what beginVerification needs.
                                if (cipher != null)
                                {
                                        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher),
                                                            canceler,
                                                            activity.getMainExecutor(),
                                                            authCallback);
                                }
                                else
                                {
                                        prompt.authenticate(canceler, activity.getMainExecutor(), authCallback);
                                }
                        }
                        else if (VERSION.SDK_INT >= VERSION_CODES.M)
                        {
                                // The dialog gets its title, text and callback before authenticate
                                // shows it, because onCreateDialog reads title and description
                                // when it builds the view.
                                FingerprintDialog dialog = new FingerprintDialog();
                                dialog.setDialogTitle(title);
                                dialog.setDescription(message);
                                dialog.setCallback(callback);
                                dialog.authenticate(cipher);
                        }
                        else
                        {
                                String errorMessage = NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED");
                                callback.onResult(VERIFICATION_NOT_AVAILABLE, errorMessage);
                        }
                }
                catch (Exception error)
                {
                        callback.onResult(VERIFICATION_NOT_AVAILABLE, error.getLocalizedMessage());
                }
        }
        
        /**
         * Finishes decryption with a cipher already set up with the stored IV and sends the UTF-8
         * text to native code as SECURE_STORAGE_DONE. Padding and block-size failures are thrown
         * to the caller, which reports them as errors.
         */
        public static void decryptAndNotify(Cipher cipher, byte[] encryptedBytes, long callback)
                throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
        {
                byte[] plain = cipher.doFinal(encryptedBytes);
                getDataComplete(SECURE_STORAGE_DONE, null, new String(plain, "utf-8"), callback);
        }

        /**
         * Returns null below Lollipop. isDeviceCredentialAvailable and startKeyguardVerification
         * treat null as no device credential.
         */
        public static KeyguardManager getKeyguardManager()
        {
                KeyguardManager manager = null;
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP)
                {
                        manager = (KeyguardManager)
                                App.sActivity.getSystemService(Context.KEYGUARD_SERVICE);
                }
                return manager;
        }

        /**
         * Returns null below API 23, and isFingerprintAvailable treats null as unavailable.
         */
        public static FingerprintManager fetchFingerprintManager()
        {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                        return (FingerprintManager) App.sActivity.getSystemService(Context.FINGERPRINT_SERVICE);
                }
                return null;
        }
        
        /**
         * Title for the prompts. Any failure in the lookup gives an empty string instead of an
         * exception.
         */
        public static String getAppLabel()
        {
                try
                {
                        PackageManager pm = App.sActivity.getPackageManager();
                        ApplicationInfo info = pm.getApplicationInfo(App.sActivity.getPackageName(), 0);
                        return pm.getApplicationLabel(info).toString();
                }
                catch (Exception error)
                {
                }
                return "";
        }
        
        /**
         * Same as createDecryptCipher. beginGetData calls it from the verification callback for
         * device-credential records, whose cipher is made only after verification.
         */
        public static Cipher createCipher(KeyStore keyStore, String alias, byte[] iv)
                throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException
        {
                return createDecryptCipher(keyStore, alias, iv);
        }
        
        /**
         * Loads the secret key stored under alias with no password, since the Android key store
         * uses none. It sets up AES in CBC mode with PKCS7 padding for decryption with the stored
         * 16-byte IV. These must match the block mode and padding the key was imported with in
         * encryptAndStore, or init fails.
         */
        public static Cipher createDecryptCipher(KeyStore keyStore, String alias, byte[] iv)
                throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException
        {
                SecretKey key = (SecretKey) keyStore.getKey(alias, null);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                IvParameterSpec spec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, spec);
                return cipher;
        }
        
        /**
         * Returns the preference value "<protection>,<base64 of IV then ciphertext>". Example:
         * access 2 (VERIFICATION) with method 0 (BIOMETRIC) produces a value beginning "2,". The
         * key goes into the key store under alias, replacing any earlier key there, so a record
         * saved earlier under that alias can no longer be decrypted.
         */
        public static String encryptAndStore(String alias, String clearData, int access, int verificationMethod)
                throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
                CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
        {
                byte[] data = clearData.getBytes("UTF-8");
                KeyStore androidKeyStore = loadAndroidKeyStore();
                StringBuffer value = new StringBuffer();
                // Mapping: access 1 gives 1. Access 2 gives 3 with
                // VERIFICATION_METHOD_DEVICE_CREDENTIAL and 2 with any other method. Every other
                // access value, including 0, gives 0.
                int storedProtection = access == PROTECTION_METHOD_UNLOCKED_DEVICE ?
                        PROTECTED_DATA_KEY_PROTECTION_UNLOCKED_DEVICE :
                        (access == PROTECTION_METHOD_VERIFICATION ?
                        (verificationMethod == VERIFICATION_METHOD_DEVICE_CREDENTIAL ?
                        PROTECTED_DATA_KEY_PROTECTION_DEVICE_CREDENTIAL :
                        PROTECTED_DATA_KEY_PROTECTION_BIOMETRIC) :
                        PROTECTED_DATA_KEY_PROTECTION_NONE);
                
                // Generate the symmetric key
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // The key is generated in memory and imported afterwards. The same in-memory key
                // does the encryption below, so saving never needs user verification, even when
                // the imported key requires it.
                keyGen.init(256);
                SecretKey key = keyGen.generateKey();
                
                // Make the key protected from being extracted from the device
                KeyProtection protection = null;
                // KeyProtection exists only from API 23. On older systems protection stays null
                // and the key is imported without parameters.
                if (VERSION.SDK_INT >= VERSION_CODES.M)
                {
                        KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT |
                                                                                  KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                        if (storedProtection == PROTECTED_DATA_KEY_PROTECTION_BIOMETRIC)
                        {
                                // With no validity duration, the key must be authorized for each
                                // use. That is why beginGetData passes the decrypt cipher into the
                                // biometric prompt.
                                builder.setUserAuthenticationRequired(true);
                        }
                        else if (storedProtection == PROTECTED_DATA_KEY_PROTECTION_DEVICE_CREDENTIAL)
                        {
                                builder.setUserAuthenticationRequired(true);
                                // Device-credential keys stay usable for 5 seconds after the user
                                // authenticates. beginGetData therefore creates their cipher only
                                // after the keyguard screen succeeds.
                                builder.setUserAuthenticationValidityDurationSeconds(5);
                        }
                        else if (storedProtection == PROTECTED_DATA_KEY_PROTECTION_UNLOCKED_DEVICE)
                        {
                                // The unlocked-device flag exists only from P. On older versions
                                // beginGetData instead checks that the device is interactive.
                                if (VERSION.SDK_INT >= VERSION_CODES.P)
                                {
                                        builder.setUnlockedDeviceRequired(true);
                                }
                        }
                        protection = builder.build();
                }
                // Deleting first replaces an existing entry together with its old protection.
                if (androidKeyStore.containsAlias(alias))
                {
                        androidKeyStore.deleteEntry(alias);
                }
                androidKeyStore.setEntry(alias, new KeyStore.SecretKeyEntry(key), protection);
                
                // No IV is given, so the cipher chooses one. It is read back with getIV and
                // written before the ciphertext. For AES it is 16 bytes, which beginGetData relies
                // on when splitting.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                
                buffer.write(cipher.getIV());
                buffer.write(cipher.doFinal(data));
                
                if (value.length() > 0)
                {
                        value.append(',');
                }
                value.append(storedProtection);
                value.append(',');
                // NO_WRAP keeps the base64 on one line. Its alphabet has no comma, so
                // beginGetData's split on commas yields just the protection and the payload.
                value.append(Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
                
                return value.toString();
        }
        
        /**
         * Requires API 28 and the USE_BIOMETRIC permission, then starts a throwaway prompt with a
         * signal that is already cancelled. The method returns true only when authenticate does
         * not throw and no error code other than 0 has been recorded by the time it returns.
         */
        public static boolean isBiometricPromptAvailable()
        {
                boolean available;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && hasPermission("android.permission.USE_BIOMETRIC"))
                {
                        // Array slots let the anonymous callback hand values back to this method.
                        // Slot 0 starts at VERIFICATION_DONE, so when no error is recorded the
                        // prompt counts as available.
                        final Object[] result = new Object[] { VERIFICATION_DONE, null };
                        App activity = App.sActivity;
                        final Integer code = VERIFICATION_DONE;
                        final CancellationSignal canceler = new CancellationSignal();
                        Executor executor = new Executor()
                        {
                                @Override
                                public void execute(Runnable r)
                                {
                                        r.run();
                                }
                        };
                        BiometricPrompt prompt =
                                new BiometricPrompt.Builder(activity).setTitle("Test")
                                        .setNegativeButton("Test",
                                                           executor,
                                                           new DialogInterface.OnClickListener()
                                                           {
                                                                   @Override
                                                                   public void onClick(DialogInterface dialog,
                                                                                       int which)
                                                                   {
                                                                   }
                                                           })
                                        .build();
                        BiometricPrompt.AuthenticationCallback authCallback =
                                new BiometricPrompt.AuthenticationCallback()
                                {
                                        @Override
                                        public void onAuthenticationError(int errorCode, CharSequence errorMessage)
                                        {
                                                result[0] = errorCode;
                                                result[1] = errorMessage;
                                        }
                                        
                                        @Override
                                        public void onAuthenticationSucceeded(
                                                BiometricPrompt.AuthenticationResult result)
                                        {
                                        }
                                };
                        // Authenticate with an already cancelled signal to probe the prompt
                        canceler.cancel();
                        try
                        {
                                // The executor runs tasks on the calling thread, so any callback
                                // delivered while authenticate is still running writes result
                                // before the next line reads it.
                                prompt.authenticate(canceler, executor, authCallback);
                                // Integer.equals compares values. result[0] stays the boxed 0
                                // unless onAuthenticationError stored a code.
                                available = code.equals(result[0]);
                        }
                        catch (Exception error)
                        {
                                available = false;
                        }
                }
                else
                {
                        available = false;
                }
                return available;
        }

        /**
         * True only when a KeyguardManager exists and reports the keyguard as secure.
         */
        public static boolean isDeviceCredentialAvailable()
        {
                boolean deviceCredentialAvailable;
                KeyguardManager manager = getKeyguardManager();
                if (manager != null)
                {
                        deviceCredentialAvailable = manager.isKeyguardSecure();
                }
                else
                {
                        deviceCredentialAvailable = false;
                }
                return deviceCredentialAvailable;
        }
        
        /**
         * beginGetData uses this below P for UNLOCKED_DEVICE records. isInteractive is available
         * from API 20, and isScreenOn is used before that.
         */
        public static boolean isDeviceInteractive()
        {
                boolean interactive;
                PowerManager powerManager =
                        (PowerManager) App.sActivity.getSystemService(Context.POWER_SERVICE);
                if (VERSION.SDK_INT >= VERSION_CODES.KITKAT_WATCH)
                {
                        interactive = powerManager.isInteractive();
                }
                else
                {
                        interactive = powerManager.isScreenOn();
                }
                return interactive;
        }
        
        /**
         * True only on API 23 or later with a fingerprint manager, the USE_FINGERPRINT permission
         * granted, sensor hardware present and at least one enrolled fingerprint.
         */
        public static boolean isFingerprintAvailable()
        {
                boolean available;
                FingerprintManager manager = getFingerprintManager();
                if (manager != null && VERSION.SDK_INT >= VERSION_CODES.M
                    && hasPermission("android.permission.USE_FINGERPRINT"))
                {
                        available = manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
                }
                else
                {
                        available = false;
                }
                return available;
        }
    
        /**
         * Below API 23 it always returns true. From API 23 it returns true only when
         * checkSelfPermission reports PERMISSION_GRANTED.
         */
        public static boolean hasPermission(String permission)
        {
                boolean available = true;
                if (VERSION.SDK_INT >= VERSION_CODES.M)
                {
                        available = available &&
                                PackageManager.PERMISSION_GRANTED != App.sActivity.checkSelfPermission(permission) ?
                                        false :
                                        true;
                }
                return available;
        }
        
        /**
         * Forwards to native getDataComplete. beginGetData's AuthCallback uses it.
         */
        public static void notifyGetData(int status, String message, String data, long callback)
        {
                getDataComplete(status, message, data, callback);
        }
        
        /**
         * Forwards to native verificationFinished from beginVerification's callback.
         */
        public static void notifyVerification(int status, String message, long callback)
        {
                verificationFinished(status, message, callback);
        }
        
        /**
         * load(null) must run before the Android key store answers any lookup. No file or password
         * is involved.
         */
        public static KeyStore loadAndroidKeyStore()
                throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
        {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                return keyStore;
        }
        
        // Checks whether a key requiring user authentication can be stored in the key store
        public static boolean canRequireUserAuth()
        {
                boolean verifiable;
                if (VERSION.SDK_INT >= VERSION_CODES.M)
                {
                        try
                        {
                                // Imports a throwaway auth-bound AES key under a fixed alias and
                                // deletes it at once. If the key store rejects such a key, the
                                // exception makes the result false.
                                final String testAlias = "CB290078-8E1B-4773-88DF-4C5B8D88759D";
                                KeyStore keyStore = loadAndroidKeyStore();
                                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                                keyGen.init(256);
                                SecretKey key = keyGen.generateKey();
                                
                                KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT |
                                                                                          KeyProperties.PURPOSE_DECRYPT)
                                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
                                builder.setUserAuthenticationRequired(true);
                                KeyProtection protection = builder.build();
                                // Any leftover entry under the test alias is cleared before the
                                // import.
                                if (keyStore.containsAlias(testAlias))
                                {
                                        keyStore.deleteEntry(testAlias);
                                }
                                keyStore.setEntry(testAlias, new KeyStore.SecretKeyEntry(key), protection);
                                keyStore.deleteEntry(testAlias);
                                verifiable = true;
                        }
                        catch (Exception error)
                        {
                                verifiable = false;
                        }
                }
                else
                {
                        verifiable = false;
                }
                return verifiable;
        }
        
        /**
         * These three wrappers are the verification and decryption entry points that beginGetData
         * and beginVerification call.
         */
        public static void requestDeviceCredential(String message, AuthCallback callback)
        {
                startKeyguardVerification(message, callback);
        }
        
        public static void requestBiometrics(Cipher cipher, String message, AuthCallback callback)
        {
                showBiometricPrompt(cipher, message, callback);
        }
        
        public static void decryptData(Cipher cipher, byte[] encryptedBytes, long callback)
                throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException
        {
                decryptAndNotify(cipher, encryptedBytes, callback);
        }
        
        /**
         * Data counts as present only when the preference exists. The key store entry, if any, and
         * the preference are then removed and SECURE_STORAGE_DONE is reported. A missing alias
         * reports SECURE_STORAGE_ERROR with the not-found text, and any exception reports its
         * message.
         */
        @Keep
        public static void beginDeleteData(String alias, long callback)
        {
                SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
                String errorMessage;
                if (preferences.contains(alias))
                {
                        try
                        {
                                KeyStore keyStore = loadAndroidKeyStore();
                                if (keyStore.containsAlias(alias))
                                {
                                        keyStore.deleteEntry(alias);
                                }
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.remove(alias);
                                // commit writes synchronously, so the preference is gone before
                                // native code is told.
                                editor.commit();
                                deleteDataComplete(SECURE_STORAGE_DONE, null, callback);
                                return;
                        }
                        catch (Exception error)
                        {
                                errorMessage = error.getLocalizedMessage();
                        }
                }
                else
                {
                        errorMessage = NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND");
                }
                deleteDataComplete(SECURE_STORAGE_ERROR, errorMessage, callback);
        }
        
        @Keep
        public static void beginGetData(final String alias, final String message, final long callback)
        {
                // Stored value: "<key protection>,<base64 of IV followed by encrypted data>"
                String[] parts = App.sActivity.getPreferences(Context.MODE_PRIVATE).getString(alias, "").split(",");
                final int protection;
                final byte[] storedBytes;
                try
                {
                        // A missing alias gives "" from getString, split yields [""], and parseInt
                        // throws. Absent and malformed records therefore both report not found. A
                        // record without a comma fails on parts[1] in the same way.
                        protection = Integer.parseInt(parts[0]);
                        storedBytes = Base64.decode(parts[1], Base64.DEFAULT);
                }
                catch (Exception error)
                {
                        String errorMessage = NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND");
                        getDataComplete(SECURE_STORAGE_ERROR, errorMessage, null, callback);
                        return;
                }
                String errorMessage;
                // Below P the key carries no unlocked-device flag, so this check takes its place.
                // Example: protection 1 on API 26 with the screen off reports the screen-locked
                // text.
                if (protection == PROTECTED_DATA_KEY_PROTECTION_UNLOCKED_DEVICE && VERSION.SDK_INT < VERSION_CODES.P
                    && !isDeviceInteractive())
                {
                        errorMessage = NativeLoadString("IDS_VERIFICATION_SCREEN_LOCKED");
                        getDataComplete(SECURE_STORAGE_ERROR, errorMessage, null, callback);
                        return;
                }
                // Continues on API 23 or later, or below 23 for any protection except biometric.
                // Biometric records below 23 fall through to not found.
                if (VERSION.SDK_INT >= VERSION_CODES.M || protection != PROTECTED_DATA_KEY_PROTECTION_BIOMETRIC)
                {
                        try
                        {
                                final KeyStore keyStore = loadAndroidKeyStore();
                                // The first 16 bytes are the IV written by encryptAndStore, and
                                // the rest is ciphertext. Example: a 48-byte payload gives a
                                // 16-byte IV and 32 bytes to decrypt. Fewer than 16 bytes makes
                                // arraycopy throw, and the catch below reports it.
                                final byte[] iv = new byte[16];
                                System.arraycopy(storedBytes, 0, iv, 0, 16);
                                int length = storedBytes.length - 16;
                                final byte[] encrypted = new byte[length];
                                System.arraycopy(storedBytes, 16, encrypted, 0, length);
                                // For device-credential keys the cipher is not created here,
                                // because initializing a time-bound key before the user
                                // authenticates fails; the callback builds it afterwards. Other
                                // protections create it now, and biometric records pass this same
                                // cipher to the prompt.
                                final Cipher cipher = protection != PROTECTED_DATA_KEY_PROTECTION_DEVICE_CREDENTIAL ?
                                        createDecryptCipher(keyStore, alias, iv) :
                                        null;
                                final AuthCallback authCallback = new AuthCallback()
                                {
                                        @Override
                                        public void onResult(int status, String resultMessage)
                                        {
                                                // VERIFICATION_DONE decrypts and returns, and a
                                                // decryption failure falls through to the error
                                                // report with the exception text.
                                                // VERIFICATION_CANCELED reports
                                                // SECURE_STORAGE_CANCELED.
                                                // VERIFICATION_NOT_AVAILABLE reports an error with
                                                // the verification message. Any other status is
                                                // ignored.
                                                if (status == VERIFICATION_DONE)
                                                {
                                                        try
                                                        {
                                                                decryptData(cipher == null ?
                                                                                    createCipher(keyStore, alias, iv) :
                                                                                    cipher,
                                                                            encrypted, callback);
                                                                return;
                                                        }
                                                        catch (Exception error)
                                                        {
                                                                resultMessage = error.getLocalizedMessage();
                                                        }
                                                }
                                                else if (status == VERIFICATION_CANCELED)
                                                {
                                                        notifyGetData(SECURE_STORAGE_CANCELED, null, null, callback);
                                                        return;
                                                }
                                                else if (status != VERIFICATION_NOT_AVAILABLE)
                                                {
                                                        return;
                                                }
                                                notifyGetData(SECURE_STORAGE_ERROR, resultMessage, null, callback);
                                        }
                                };
                                // Prompts and activities start on the UI thread. NONE and
                                // UNLOCKED_DEVICE records skip verification and decrypt at once,
                                // still on that thread.
                                App.sActivity.runOnUiThread(new Runnable()
                                {
                                        @Override
                                        public void run()
                                        {
                                                if (protection == PROTECTED_DATA_KEY_PROTECTION_BIOMETRIC)
                                                {
                                                        requestBiometrics(cipher, message, authCallback);
                                                }
                                                else if (protection == PROTECTED_DATA_KEY_PROTECTION_DEVICE_CREDENTIAL)
                                                {
                                                        requestDeviceCredential(message, authCallback);
                                                }
                                                else
                                                {
                                                        authCallback.onResult(VERIFICATION_DONE, null);
                                                }
                                        }
                                });
                        }
                        catch (Exception error)
                        {
                                getDataComplete(SECURE_STORAGE_ERROR, error.getLocalizedMessage(), null, callback);
                        }
                        return;
                }
                errorMessage = NativeLoadString("IDS_SECURE_STORAGE_DATA_NOT_FOUND");
                getDataComplete(SECURE_STORAGE_ERROR, errorMessage, null, callback);
        }
        
        @Keep
        public static void beginPutData(String alias, String data, int protectionMethod, int verificationMethod,
                                        long callback)
        {
                // Unsupported combinations are refused before any key is touched, so an existing
                // entry under alias stays as it was.
                if (!isProtectionMethodSupported(protectionMethod, verificationMethod))
                {
                        putDataComplete(SECURE_STORAGE_ERROR, NativeLoadString("IDS_PROTECTION_METHOD_NOT_SUPPORTED"),
                                        callback);
                        return;
                }
                try
                {
                        SharedPreferences preferences = App.sActivity.getPreferences(Context.MODE_PRIVATE);
                        String value = encryptAndStore(alias, data, protectionMethod, verificationMethod);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The new record overwrites any earlier one under alias. commit writes it
                        // before SECURE_STORAGE_DONE is reported.
                        editor.putString(alias, value);
                        editor.commit();
                        putDataComplete(SECURE_STORAGE_DONE, null, callback);
                }
                catch (Exception error)
                {
                        putDataComplete(SECURE_STORAGE_ERROR, error.getLocalizedMessage(), callback);
                }
        }
        
        /**
         * Runs a standalone check that touches no stored data and passes the raw VERIFICATION
         * status to verificationFinished.
         */
        @Keep
        public static void beginVerification(final int method, final String message, final long callback)
        {
                // The support check runs on the caller's thread, so an unsupported method is
                // answered before anything is posted to the UI thread.
                if (!isVerificationMethodSupported(method))
                {
                        verificationFinished(VERIFICATION_NOT_AVAILABLE,
                                             NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), callback);
                        return;
                }
                final AuthCallback authCallback = new AuthCallback()
                {
                        @Override
                        public void onResult(int status, String resultMessage)
                        {
                                notifyVerification(status, resultMessage, callback);
                        }
                };
                App.sActivity.runOnUiThread(new Runnable()
                {
                        @Override
                        public void run()
                        {
                                // Biometric needs API 23 and device credential needs API 21. Any
                                // other method, or an older system, reports not supported. No
                                // cipher is passed, so the biometric path only confirms the user.
                                if (VERSION.SDK_INT >= VERSION_CODES.M && method == VERIFICATION_METHOD_BIOMETRIC)
                                {
                                        requestBiometrics(null, message, authCallback);
                                }
                                else if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP
                                         && method == VERIFICATION_METHOD_DEVICE_CREDENTIAL)
                                {
                                        requestDeviceCredential(message, authCallback);
                                }
                                else
                                {
                                        notifyVerification(VERIFICATION_NOT_AVAILABLE,
                                                           NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"),
                                                           callback);
                                }
                        }
                });
        }
        
        /**
         * Looks only at the preference, not at the key store entry.
         */
        @Keep
        public static boolean containsKey(String alias)
        {
                return App.sActivity.getPreferences(Context.MODE_PRIVATE).contains(alias);
        }
        
        /**
         * Reads the secure setting "biometrics_prompt_type". When it is absent or unreadable, the
         * result falls back to 1 if fingerprint is available, 2 if BiometricPrompt is, and 0
         * otherwise. A setting of -1 gives 0, 1 and 2 pass through unchanged, and any other value
         * gives 3.
         */
        @Keep
        public static int getCurrentBiometricVerificationMethod()
        {
                int promptType;
                try
                {
                        promptType = Settings.Secure.getInt(App.sActivity.getContentResolver(),
                                                            "biometrics_prompt_type");
                }
                catch (Exception error)
                {
                        if (isFingerprintAvailable())
                        {
                                return 1;
                        }
                        if (isBiometricPromptAvailable())
                        {
                                return 2;
                        }
                        return 0;
                }
                if (promptType == -1)
                {
                        return 0;
                }
                if (promptType == 1)
                {
                        return 1;
                }
                if (promptType == 2)
                {
                        return 2;
                }
                return 3;
        }
        
        /**
         * NONE and UNLOCKED_DEVICE always pass. VERIFICATION passes when the method is supported
         * and is either device credential or accepted by canRequireUserAuth. Any other protection
         * value gives false. Example: (2, 0) on a device with fingerprint still needs
         * canRequireUserAuth to succeed.
         */
        @Keep
        public static boolean isProtectionMethodSupported(int protectionMethod, int verificationMethod)
        {
                if (protectionMethod == PROTECTION_METHOD_NONE || protectionMethod == PROTECTION_METHOD_UNLOCKED_DEVICE)
                {
                        return true;
                }
                if (protectionMethod == PROTECTION_METHOD_VERIFICATION && isVerificationMethodSupported(verificationMethod))
                {
                        return verificationMethod == VERIFICATION_METHOD_DEVICE_CREDENTIAL || canRequireUserAuth();
                }
                return false;
        }
        
        /**
         * Any method value counts as supported when fingerprint or BiometricPrompt is available.
         * Otherwise only device credential passes, and only with a secure keyguard. Example:
         * method 0 on a device with neither gives false.
         */
        @Keep
        public static boolean isVerificationMethodSupported(int method)
        {
                if (isFingerprintAvailable() || isBiometricPromptAvailable())
                {
                        return true;
                }
                if (method == VERIFICATION_METHOD_DEVICE_CREDENTIAL)
                {
                        return isDeviceCredentialAvailable();
                }
                return false;
        }
        
        /**
         * Completion calls into native code. callback is the value the begin method received; the
         * Java side never reads it and only passes it back.
         */
        public static native void deleteDataComplete(int status, String message, long callback);
        
        public static native void getDataComplete(int status, String message, String data, long callback);
        
        public static native void putDataComplete(int status, String message, long callback);
        
        public static native void verificationFinished(int status, String message, long callback);
}
