package com.e1c.mobile;

import android.content.DialogInterface;

/**
 * OK under the explanation of why permissions are needed: the system's request follows, and
 * App.onRequestPermissionsResult passes its answer to the engine.
 */
public final class PermissionInfoOkListener implements DialogInterface.OnClickListener {

    public final PermissionInfoTask task;

    public PermissionInfoOkListener(PermissionInfoTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        App.sActivity.requestPermissions(task.permissions, task.requestCode);
    }
}
