/*
 * Shows the non-cancelable rationale dialog that App.requestPermissions posts to the UI thread
 * when the system asks for an explanation; its only button passes this task, with its message,
 * permissions and request code, to PermissionInfoOkListener.
 */
package com.e1c.mobile;

import android.app.AlertDialog;

public final class PermissionInfoTask implements Runnable {

    public final String message;
    public final String[] permissions;
    public final int requestCode;

    public PermissionInfoTask(String msg, String[] aPermissions, int code) {
        message = msg;
        permissions = aPermissions;
        requestCode = code;
    }

    public void run() {
        Utils.logQuietly("creating AlertDialog");
            // Because the dialog cannot be cancelled, the OK button is the only way to close it.
            new AlertDialog.Builder(App.sActivity)
            .setTitle(Utils.NativeLoadString("IDS_PERMISSION_TITLE"))
            .setMessage(message)
            .setPositiveButton(Utils.NativeLoadString("IDS_OK"), new PermissionInfoOkListener(this) )
            .setCancelable(false)
            .create()
            .show();
    }

}
