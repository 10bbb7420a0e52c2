/*
 * Firebase messaging entry point: message data goes to PushNotificationService.handlePushMessage,
 * and each new non-empty token is stored as deviceid in the private notifications preferences.
 */
package com.e1c.mobile;

import android.content.Context;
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

        SharedPreferences settings = this.getSharedPreferences("notifications", Context.MODE_PRIVATE);

        // An empty token keeps the previously stored id; commit writes synchronously.
        if (!token.isEmpty())
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceid", token);
            editor.commit();
        }
    }
}
