/*
 * Posts Android status-bar notifications for scheduled local notifications and for incoming push
 * messages, and hands their contents to native code through NativeProcessNotification or
 * NativeStoreNotification. A local notification due later is scheduled with AlarmManager as a
 * broadcast to LocalNotificationReceiver. Its request code comes from a counter kept under
 * "lastid" in the "notifications" preferences, and cancelLocalNotifications walks that counter to
 * cancel them. When App.sActivity exists and is in the foreground, content goes straight to native
 * code; otherwise buildAndPostNotification posts a notification whose tap opens App, often with
 * the content in extras that handleLocalIntent or storeIntentNotification read back. getDeviceID
 * fetches a push token and records in useFcm which service it used.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Keep;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService {

    /**
     * Chooses the notification channel on Android O and later: each kind gets its own channel id
     * and name, and the two Ecs kinds also get a bundled sound.
     */
    public enum NotificationKind {
        Default, EcsMessages, EcsCalls
    }

    /**
     * Set by getDeviceID: true after the sender id "FCM", false after any other. Read back through
     * isUseFCM. It starts true, so it reports FCM before any token request.
     */
    public static boolean useFcm = true;

    /**
     * isLocal tells local notifications from push messages; withoutAction is passed true when the
     * app is minimized, and always from handleLocalIntent.
     */
    public static native void NativeProcessNotification(String base, String text, String title, String data,
                                                        boolean isLocal, boolean withoutAction);

    public static native void NativeFake();

    /**
     * Used by storeIntentNotification; unlike NativeProcessNotification it takes no withoutAction
     * flag.
     */
    public static native void NativeStoreNotification(String base, String text, String title, String data,
                                                      boolean isLocal);

    /**
     * One generator for the process, so calls in the same millisecond still differ.
     */
    private static final Random rnd = new Random();

    /**
     * Returns an id in 1..2147483521. nextFloat is below 1, so the product stays under 2^31 and
     * the +1 never overflows. For example, 0.5f gives 1073741824 + 1 = 1073741825.
     */
    public static int randomId() {
        final float scale = (float) Integer.MAX_VALUE;
        final int value = (int) (rnd.nextFloat() * scale);
        return value + 1;
    }

    /**
     * Schedules or shows a local notification and returns silently on a null context or an empty
     * message or name. time is an absolute wall-clock time in milliseconds, compared with now.
     * period is in seconds and is multiplied by 1000 for AlarmManager, so a period of 60 repeats
     * every 60000 ms.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void addLocalNotification(Context context, String message, String title, String data, String name, long time, long period, String sound,
                                            int badge) {
        if (context == null)
            return;

        if (message == null || message.isEmpty() || name == null || name.isEmpty())
            return;

        // Id and request code for the directly posted notification; the scheduled path uses
        // last_id instead.
        int not_id = randomId();
        long now = Calendar.getInstance().getTimeInMillis();

        SharedPreferences pref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        // The counter grows on every valid call, even when the notification is posted at once, so
        // request codes 1..lastid cover every alarm scheduled since the last cancel. commit writes
        // synchronously, so the new value is stored before the alarm uses it.
        int last_id = pref.getInt("lastid", 0);
        SharedPreferences.Editor editor = pref.edit();
        last_id += 1;
        editor.putInt("lastid", last_id);
        editor.commit();

        // Only a time strictly in the future is scheduled; a time equal to now or in the past is
        // shown at once.
        if (time > now) {
            Intent intent = new Intent(context, LocalNotificationReceiver.class);
            intent.putExtra("text", message);
            intent.putExtra("base", name);
            if (data != null && !data.isEmpty())
                intent.putExtra("data", data);
            if (title != null && !title.isEmpty())
                intent.putExtra("title", title);

            intent.putExtra("sound", sound);
            intent.putExtra("badge", badge);

            // Extras do not make PendingIntents differ, so the distinct request code last_id is
            // what keeps a new alarm from replacing an earlier one for the same receiver.
            PendingIntent serviceIntent = PendingIntent.getBroadcast(context, last_id, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            assert alarmManager != null;
            // A period of zero or less gives a one-shot alarm. RTC_WAKEUP fires at wall-clock time
            // and wakes the device.
            if (period > 0)
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, period * 1000, serviceIntent);
            else
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, serviceIntent);

        } else { // post directly to notification panel without AlarmManager etc.
            if (App.sActivity != null && App.sActivity.inForeground) { // no notification if app is running
                // isLocal is true and withoutAction false, so native code handles it as an
                // ordinary local notification.
                PushNotificationService.NativeProcessNotification(name, message, title, data, true, false);
            } else {
                // Background case: the tap opens App with local=true and the content in extras,
                // the same keys that handleLocalIntent and storeIntentNotification read.
                Intent intent = new Intent(context, App.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("local", true);
                intent.putExtra("text", message);
                intent.putExtra("base", name);
                if (data != null && !data.isEmpty())
                    intent.putExtra("data", data);
                if (title != null && !title.isEmpty())
                    intent.putExtra("title", title);

                intent.putExtra("sound", sound);
                intent.putExtra("badge", badge);

                PendingIntent pending_intent = PendingIntent.getActivity(context, not_id, intent, 0);
                PushNotificationService.buildAndPostNotification(context, message, title, sound, badge, pending_intent,
                        null, not_id, NotificationKind.Default, data);
            }
        }
    }

    /**
     * Shows a notification from an intent whose extras use the keys addLocalNotification writes:
     * text, base, title, data, sound and badge. A missing title falls back to the app label, and
     * missing base or data become empty strings. An intent with no text shows nothing.
     */
    public static void showIntentNotification(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty())
            return;
        String message = bundle.getString("text");
        if (message == null || message.isEmpty())
            return;
        String name = bundle.getString("base", "");
        String title = bundle.getString("title", Utils.getAppLabel(context));
        String data = bundle.getString("data", "");
        String sound = bundle.getString("sound");
        int badge = bundle.getInt("badge", 0);
        int not_id = randomId();

        PendingIntent pending_intent;
        // With the activity alive, native code always gets the content. A notification is posted
        // only when the app is minimized, and its tap merely brings App forward without content
        // extras, since native code already has them.
        if (App.sActivity != null) {
            boolean minimized = !App.sActivity.inForeground;
            NativeProcessNotification(name, message, title, data, true, minimized);
            if (!minimized) {
                return;
            }
            Intent intent_activity = new Intent(context, App.class);
            intent_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pending_intent = PendingIntent.getActivity(context, not_id, intent_activity, 0);
        } else {
            // With no activity, the tap intent carries the content and local=true, so the App it
            // starts can pass them on.
            Intent intent_activity = new Intent(context, App.class);
            intent_activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent_activity.putExtra("text", message);
            intent_activity.putExtra("title", title);
            intent_activity.putExtra("base", name);
            intent_activity.putExtra("data", data);
            intent_activity.putExtra("local", true);
            pending_intent = PendingIntent.getActivity(context, not_id, intent_activity, 0);
        }

        PushNotificationService.buildAndPostNotification(context, message, title, sound, badge, pending_intent, null, not_id,
                NotificationKind.Default, data);
    }

    /**
     * Shortcut with the Default kind and no data. Such notifications carry no data extra, so
     * cancelNotifications can never match them.
     */
    @SuppressLint("InlinedApi")
    public static void postNotification(Context context, String message, String title, String sound, int badge,
                                        PendingIntent pending_intent, PendingIntent deleteIntent, int not_id) {
        PushNotificationService.buildAndPostNotification(context, message, title, sound, badge, pending_intent,
                deleteIntent, not_id, NotificationKind.Default, null);
    }

    /**
     * Cancels every alarm addLocalNotification could have scheduled by rebuilding PendingIntents
     * for request codes 0 through lastid. A bare LocalNotificationReceiver intent is enough, since
     * extras are not compared when matching. Removing lastid restarts the counter, so the next
     * scheduled id is 1. If nothing was scheduled, lastid is 0 and only code 0 is tried.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelLocalNotifications(Context context) {
        if (context == null)
            return;
        SharedPreferences pref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int last_id = pref.getInt("lastid", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("lastid");
        editor.commit();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert alarmManager != null;
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        for (int i = 0; i <= last_id; i++) {
            PendingIntent serviceIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            alarmManager.cancel(serviceIntent);
            // Besides removing the alarm, this also cancels the PendingIntent object itself.
            serviceIntent.cancel();
        }
    }

    /**
     * Cancels active notifications whose data extra, written by buildAndPostNotification, parses
     * as a JSON object mapping keyNotification to valueNotification. For example, data
     * {"chat":"7"} with key "chat" and value "7" is cancelled. Notifications without data, or
     * whose data is not JSON, are skipped. This works only on Android M and later, where
     * getActiveNotifications exists; on earlier versions the call does nothing.
     */
    @SuppressLint("ApplySharedPref")
    @Keep
    public static void cancelNotifications(Context context, String keyNotification, String valueNotification) {
        if (context == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : activeNotifications) {
                Bundle bundle = notification.getNotification().extras;
                String data = bundle.getString("data");
                if (data == null)
                    continue;
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.has(keyNotification) && json.getString(keyNotification).equals(valueNotification))
                        notificationManager.cancel(notification.getId());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Builds every notification this class posts. Icons come from drawables named pushlargeicon
     * and pushsmallicon, looked up by name: the large icon is optional and the small one falls
     * back to R.drawable.icon. On Android O and later the sound comes from the channel for
     * notificationKind and the sound argument is ignored; before O, sound picks the default sound
     * or a sound asset.
     */
    @SuppressLint("InlinedApi")
    public static void buildAndPostNotification(Context context, String message, String title, String sound,
                                                int badge, PendingIntent pending_intent, PendingIntent deleteIntent, int notification_id, NotificationKind notificationKind, String data) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        Notification.BigTextStyle notificationBT = new Notification.BigTextStyle();

        // getIdentifier returns 0 when no resource of that name exists in the package.
        int identifier = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());

        if (identifier != 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), identifier));
        }

        identifier = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());

        notificationBuilder.setSmallIcon(identifier == 0 ? R.drawable.icon : identifier);

        if (title != null) {
            notificationBT.setBigContentTitle(title);
            notificationBuilder.setContentTitle(title);
        }
        // The big-text style shows the whole message when expanded; the content text set below is
        // what the collapsed view uses.
        notificationBT.bigText(message);

        notificationBuilder.setContentText(message);

        if (pending_intent != null) {
            notificationBuilder.setContentIntent(pending_intent);
        }
        if (deleteIntent != null) {
            notificationBuilder.setDeleteIntent(deleteIntent);
        }

        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // A badge of zero or less leaves the number unset.
        if (badge > 0)
            notificationBuilder.setNumber(badge);

        notificationBuilder.setStyle(notificationBT);
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setTicker(message);

        notificationBuilder.setShowWhen(true);

        // Storing data in the extras is what lets cancelNotifications find this notification
        // later.
        if (data != null && !data.isEmpty()) {
            notificationBuilder.getExtras().putString("data", data);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example, EcsCalls gives "1c_mobile_channel_ecscalls". An existing channel is
            // reused as it is; the name, importance and sound below apply only when the channel is
            // first created.
            String channelId = "1c_mobile_channel_" + notificationKind.toString().toLowerCase();
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                String channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
                String localSound = null;
                if (notificationKind == NotificationKind.EcsMessages) {
                    channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
                    localSound = "newMessage.wav.mp3";
                }
                else if (notificationKind == NotificationKind.EcsCalls) {
                    channelName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
                    localSound = "ringin.wav.mp3";
                }

                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                if (localSound != null) {
                    // The sound comes from a content provider whose authority is the package name
                    // plus ".soundasset".
                    Uri soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + localSound);
                    channel.setSound(soundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                                                            .build());
                }
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder.setChannelId(channelId);
        }
        else {
            // Before O, a null or empty sound leaves only vibrate and lights, at default priority;
            // any given sound also raises the priority to high.
            if (sound != null && !sound.isEmpty()) {
                if (sound.compareTo("default") == 0) {
                    // DEFAULT_ALL turns on every default: sound, vibrate and lights. It replaces
                    // the vibrate-and-lights value set above.
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    notificationBuilder.setSound(
                            Uri.parse("content://" + context.getPackageName() + ".soundasset/" + sound));
                }
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
        }

        assert notificationManager != null;
        notificationManager.notify(notification_id, notificationBuilder.build());
    }

    /**
     * Turns a push message's key/value data into native calls and a notification. localText and
     * localTitle name string resources; when such a resource exists it replaces text or title. An
     * empty map, or no text after localization, posts nothing. A missing title becomes the app
     * label, and a badge that is not an integer counts as 0.
     */
    public static void handlePushMessage(Context context, Map<String, String> data) {
        if (data.keySet().isEmpty())
            return;
        String message = data.get("text");
        String localizedMessage = getLocalizedString(context, data.get("localText"));
        if (localizedMessage != null) {
            message = localizedMessage;
        }
        if (message == null || message.isEmpty())
            return;
        String name = data.get("base");
        if (name == null)
            name = "";
        String title = data.get("title");
        String localizedTitle = getLocalizedString(context, data.get("localTitle"));
        if (localizedTitle != null) {
            title = localizedTitle;
        }
        if (title == null) {
            title = Utils.getAppLabel(context);
        }
        String payload = data.get("data");
        if (payload == null)
            payload = "";

        String sound = data.get("sound");
        String strBadge = data.get("badge");
        int badge = 0;
        if (strBadge != null) {
            try {
                badge = Integer.parseInt(strBadge);
            } catch (java.lang.NumberFormatException e) {
                badge = 0;
            }
        }
        // Used both as the notification id and as the tap intent's request code.
        int notification_id = randomId();

        // The kind is read from the raw payload text. A payload beginning {"conversationId" has
        // the key at characters 2 to 15, and {"conferenceId" at characters 2 to 13. The length
        // checks keep substring in range and test only payloads longer than 54 or 52 characters.
        // The two keys differ inside the compared range, so at most one can match.
        NotificationKind notificationKind = NotificationKind.Default;
        if (payload.length() > 54) {
            if (payload.substring(2,16).equals("conversationId"))
                notificationKind = NotificationKind.EcsMessages;
        }
        if (payload.length() > 52) {
            if (payload.substring(2,14).equals("conferenceId"))
                notificationKind = NotificationKind.EcsCalls;
        }

        PendingIntent pending_intent;
        if (App.sActivity != null) {
            boolean minimized = !App.sActivity.inForeground;
            // Default pushes always reach native code, and they post a notification only when the
            // app is minimized, with a bare tap intent.
            if (notificationKind != NotificationKind.EcsMessages && notificationKind != NotificationKind.EcsCalls) { // not ECS messages
                NativeProcessNotification(name, message, title, payload, false, minimized);
                if (!minimized) {
                    return;
                }
                Intent intent_normal = new Intent(context, App.class);
                intent_normal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pending_intent = PendingIntent.getActivity(context, notification_id, intent_normal, 0);
            } else { // ECS message and notification
                // Ecs pushes reach native code only in the foreground. When minimized, they post a
                // notification whose tap intent carries the full content instead.
                if (!minimized) {
                    NativeProcessNotification(name, message, title, payload, false, false);
                    return;
                }
                Utils.logQuietly("PushNotificationService.handlePushNotification - App minimized + ECS Push Showed");
                Intent intent_normal = new Intent(context, App.class);
                intent_normal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent_normal.putExtra("text", message);
                intent_normal.putExtra("title", title);
                intent_normal.putExtra("base", name);
                intent_normal.putExtra("data", payload);
                intent_normal.putExtra("local", false);
                // runid carries the notification id into the activity started by the tap.
                intent_normal.putExtra("runid", notification_id);
                pending_intent = PendingIntent.getActivity(context, notification_id, intent_normal, 0);
            }
        } else { // app is not running (open app on notification)
            // With no activity, the tap intent carries the full content with local=false, so the
            // started App can forward it.
            Intent intent_normal = new Intent(context, App.class);
            intent_normal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent_normal.putExtra("text", message);
            intent_normal.putExtra("title", title);
            intent_normal.putExtra("base", name);
            intent_normal.putExtra("data", payload);
            intent_normal.putExtra("local", false);
            intent_normal.putExtra("runid", notification_id);
            pending_intent = PendingIntent.getActivity(context, notification_id, intent_normal, 0);
        }
        PushNotificationService.buildAndPostNotification(context, message, title, sound, badge, pending_intent, null,
                notification_id, notificationKind, payload);
    }

    /**
     * Passes the content of a notification-tap intent to native code with withoutAction true. It
     * requires a text extra and a local extra; the bare tap intents built while the activity is
     * alive carry neither, so they are ignored.
     */
    public static void handleLocalIntent(Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;
        String message = bundle.getString("text");
        if (message == null ||
            message.isEmpty())
            return;
        String title = bundle.getString("title", "");
        String name = bundle.getString("base", "");
        String data = bundle.getString("data", "");
        // get is checked rather than getBoolean, because getBoolean returns false for a missing
        // key, which would look like a push (local=false).
        if (bundle.get("local") == null)
            return;
        NativeProcessNotification(name, message, title, data, bundle.getBoolean("local"), true);
    }

    /**
     * Extracts the same fields as handleLocalIntent but hands them to NativeStoreNotification, and
     * also returns early on an empty bundle.
     */
    public static void storeIntentNotification(Intent intent) {
        if (intent == null)
            return;
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.isEmpty())
            return;
        String message = bundle.getString("text");
        if (message == null || message.isEmpty())
            return;
        String title = bundle.getString("title", "");
        String name = bundle.getString("base", "");
        String data = bundle.getString("data", "");
        if (bundle.get("local") == null)
            return;
        NativeStoreNotification(name, message, title, data, bundle.getBoolean("local"));
    }

    /**
     * Returns a push token. The sender id "FCM" asks Firebase Instance ID; any other non-empty
     * sender id asks the GCM InstanceID for that sender, but only if Google Play services report
     * SUCCESS. A fresh non-empty token is saved as deviceid. On failure, an empty sender id or
     * unavailable services, the last saved token is returned, or "" if none was saved. senderId
     * must not be null.
     */
    @SuppressLint({"ApplySharedPref", "MissingPermission"})
    @Keep
    public static String getDeviceID(Context context, String senderId) {
        String token = "";
        if (context == null)
            return "";

        SharedPreferences pref = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        if(senderId.contentEquals("FCM")) {
            useFcm = true;
            try {
                FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
                token = firebaseInstanceId.getToken();
            } catch (Throwable ignored) {
                token = "";
            }
        } else {
            useFcm = false;
            if (!senderId.isEmpty()) {
                int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (res == ConnectionResult.SUCCESS) {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    try {
                        token = instanceID.getToken(senderId, "GCM");
                    } catch (IOException ignored) {
                        token = "";
                    }
                }
            }
        }
        if (token != null && !token.isEmpty()) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("deviceid", token);
            editor.commit();
        } else { // trying to get stored value
            token = pref.getString("deviceid", "");
        }
        return token;
    }

    /**
     * Looks up a string resource by name in the app's own package. It returns null for null inputs
     * or an unknown name, so callers keep their own value.
     */
    @Keep
    public static String getLocalizedString(Context context, String name) {
        if (context == null || name == null)
            return null;
        int resourceId = context.getResources().getIdentifier(name,"string", context.getPackageName());
        if (resourceId == 0)
            return null;

        return context.getString(resourceId);
    }

    @Keep
    public static boolean isUseFCM() {
        return useFcm;
    }

}
