package com.e1c.mobile;

import android.content.DialogInterface;

/**
 * Allow in the app's own prompt, shown when the system has already granted the permissions but
 * the user has not yet agreed in the app. It asks the system again, which answers at once while
 * they are still granted; App.onRequestPermissionsResult then keeps the answer and tells the
 * engine (Deny does both itself).
 */
public final class PermissionPromptAllowListener implements DialogInterface.OnClickListener {

    public final PermissionPromptTask task;

    public PermissionPromptAllowListener(PermissionPromptTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        App.sActivity.requestPermissions(task.permissions, task.requestCode);
    }
}
