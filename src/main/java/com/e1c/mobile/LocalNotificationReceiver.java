/*
 * Passes every received broadcast's context and intent straight to
 * PushNotificationService.showIntentNotification and does nothing else itself.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        PushNotificationService.showIntentNotification(context, intent);
    }
}
