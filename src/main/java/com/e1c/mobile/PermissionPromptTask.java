/*
 * Shows the app's own non-cancelable Allow/Deny dialog, which App.requestPermissions posts for
 * permissions the system already grants but the saved preferences do not yet list; Allow passes
 * this task to PermissionPromptAllowListener.
 */
package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class PermissionPromptTask implements Runnable {

    public final String message;
    public final String[] permissions;
    public final int requestCode;
    public final long nativeRequestId;
    public final App.PermissionRequest request;

    public PermissionPromptTask(String msg, String[] aPermissions, int code, long requestId, App.PermissionRequest request) {
        message = msg;
        permissions = aPermissions;
        requestCode = code;
        nativeRequestId = requestId;
        this.request = request;
    }

    public void run() {
        new AlertDialog.Builder(App.sActivity)
            .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE2"))
            .setMessage(message)
            .setPositiveButton(Utils.NativeLoadString("IDS_ALLOW"), new PermissionPromptAllowListener(this))
            .setNegativeButton(Utils.NativeLoadString("IDS_DENY"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Deny clears the saved keys, reports refusal for the native request id and
                    // removes this pending entry, so the native request is answered without the
                    // system dialog.
                    Utils.removePreferences(permissions);
                    App.NativeOnPermission(nativeRequestId, false);
                    App.pendingPermissionRequests.remove(request);
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }
}
