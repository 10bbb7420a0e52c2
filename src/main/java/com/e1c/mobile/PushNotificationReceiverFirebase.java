package com.e1c.mobile;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationReceiverFirebase
    extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        PushNotificationService.handlePushMessage(this, remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = this.getSharedPreferences("notifications", 0);

        // An empty token leaves any stored "deviceid" unchanged.
        if (!token.isEmpty())
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceid", token);
            // commit() writes synchronously before returning.
            editor.commit();
        }
    }
}
