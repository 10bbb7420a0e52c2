/*
 * Bridges Android telephony to native code addressed by a nativeHandle. A broadcast receiver turns
 * outgoing-call and phone-state broadcasts into CallEntry records in the static callEntries list
 * and reports each state change through NativePhoneStateChanged. A main-looper poller checks the
 * call log every second and finishes the entry whose log row has appeared. Received SMS are
 * forwarded through NativeOnSmsReceive, and sending to several recipients is chained: each send to
 * one number carries a SMS_SENT broadcast that starts the next. Instances add themselves to
 * instances so unregisterAllReceivers can tear them all down; unregisterReceivers stops listening,
 * clears the shared entry list and zeroes the handle.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.annotation.Keep;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class TelephonyToolsImpl {

    /**
     * One tracked call: state is 0 for a ringing incoming call, 2 for an outgoing one, 1 once
     * connected, and 3 or 4 after finishCall; a nonzero nativeHandle means changes are still
     * reported.
     */
    public class CallEntry {
        public CallEntry(long nativeHandle, String number, long time, int state, int callType) {
            this.number = number;
            startTime = time;
            lastTime = time;
            this.state = state;
            callLogType = callType;
            this.nativeHandle = nativeHandle;
        }

        /**
         * new Handler() binds to the calling thread's looper, so this must run on a thread that
         * has one; here it is reached from the receiver on the main thread.
         */
        public void scheduleStateUpdate(int delay) {
            new Handler().postDelayed(new CallStateUpdater(this), delay);
        }

        /**
         * Always sends one last report; with remove it also drops the entry from the shared list
         * and zeroes its handle, so pending CallStateUpdater runs and later reportToNative calls
         * report nothing.
         */
        public void release(boolean remove) {
            reportToNative();

            if (remove) {
                callEntries.remove(this);
                nativeHandle = 0;
            }
        }

        public boolean isAttached() {
            return nativeHandle != 0;
        }

        public void reportToNative() {
            if (nativeHandle != 0) {
                // Reports lastTime, not startTime, so native code sees the time of the latest
                // change.
                notifyPhoneStateChanged(nativeHandle, number, lastTime, state, callLogType);
            }
        }

        public int state;
        public String number;
        public int callLogType;
        public long startTime;
        public long lastTime;

        public long nativeHandle = 0;
    }

    /**
     * Static, so entries from every instance share one list, and unregisterCallStateListeners on
     * any instance clears all of them.
     */
    public static ArrayList<CallEntry> callEntries = new ArrayList<CallEntry>();

    public BroadcastReceiver callStateReceiver;
    public BroadcastReceiver smsSentReceiver;
    public BroadcastReceiver smsReceivedReceiver;
    /**
     * Non-null only while call-log polling is scheduled on the main looper.
     */
    public Handler handler;

    /**
     * Zero after unregisterReceivers; new entries copy this value, so a zero here makes them
     * report nothing.
     */
    public long nativeHandle;

    /**
     * Vector synchronizes add and remove; an instance leaves it only through unregisterReceivers
     * while its handle is nonzero.
     */
    public static Vector<TelephonyToolsImpl> instances = new Vector<TelephonyToolsImpl>();

    @Keep
    public TelephonyToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;

        instances.add(this);
    }

    @Keep
    public static boolean supportTelephony() {

        Activity activity = App.sActivity;

        // False when there is no current activity, no TelephonyManager, or the phone type is NONE.
        if (activity != null) {
            TelephonyManager telephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyMgr != null && telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        }

        return false;
    }

    @Keep
    public static void dialNumber(String phoneNumber, boolean dial) {
        if (supportTelephony()) {
            // ACTION_CALL places the call at once, while ACTION_DIAL only opens the dialer with
            // the number filled in; the number is set as an already encoded opaque part, so it is
            // used as given.
            Intent intent = new Intent(dial ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
            intent.setData(new Uri.Builder().scheme("tel").encodedOpaquePart(phoneNumber).build());
            App.sActivity.startActivity(intent);
        }
    }

    public void startCall(CallEntry entry, long time) {
        entry.lastTime = time;

        // with several tracked calls the connected state is set after a short delay
        if (callEntries.size() > 1) {
            // The delayed CallStateUpdater sets state 1 only if the entry is still attached and
            // not already at 1.
            entry.scheduleStateUpdate(200);
        } else if (entry.state != 1) {
            entry.state = 1;
            entry.reportToNative();
        }
    }

    public void finishCall(CallEntry entry) {
        // State 0 goes to 3 and its callLogType is recomputed from that new value, 1 goes to 3 and
        // 2 goes to 4; any other state stays as it is for the final report.
        if (entry.state == 0) {
            entry.state = 3;
            entry.callLogType = CallLogImpl.getCallType(entry.state);
        } else if (entry.state == 1) {
            entry.state = 3;
        } else if (entry.state == 2) {
            entry.state = 4;
        }

        // The final report carries the new state, and the entry then leaves callEntries, so
        // callers stop iterating right after calling this.
        entry.release(true);
    }


    public class CallStateUpdater implements Runnable {

        public CallStateUpdater(CallEntry entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // Skips released entries and those already at state 1, so the connected state is not
            // reported twice from here.
            if (entry.isAttached()) {
                if (entry.state == 1) {
                    return;
                }
                entry.state = 1;
                entry.reportToNative();
            }
            entry = null;
        }

        public CallEntry entry;
    }

    @Keep
    public void registerCallStateListeners() {
        Activity activity = App.sActivity;

        // Registering again is harmless: the receiver and the poller are created only while their
        // fields are null.
        if (null == callStateReceiver) {
            callStateReceiver =  new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Taken on receipt, this becomes startTime and is later compared with the
                    // call-log DATE within 400 ms.
                    long time = new Date().getTime();
                    String action = intent.getAction();

                    Bundle bundle = intent.getExtras();
                    if ((null != action) && (null != bundle)) {
                        // Outgoing calls are tracked from NEW_OUTGOING_CALL at state 2;
                        // phone-state broadcasts never move them to 1, so they end through IDLE
                        // with the same number or through the poller.
                        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                            String number = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
                            CallEntry entry = new CallEntry(getNativeHandle(TelephonyToolsImpl.this),
                                                            number,
                                                            time,
                                                            2,
                                                            CallLogImpl.getCallType(CallLog.Calls.OUTGOING_TYPE) );
                            callEntries.add(entry);
                            entry.reportToNative();
                        } else if (supportTelephony() && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                            String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                            if (null == state) {
                                return;
                            }

                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                // Without a number a ringing call could not be matched by later
                                // broadcasts, so no entry is made.
                                if (null == number || number.isEmpty()) {
                                    return;
                                } else {
                                    // scheduler incoming call
                                    for(CallEntry entry: getCallEntries()) {
                                        // A number already tracked in any state is not added
                                        // again, so a repeated RINGING broadcast creates no
                                        // duplicate.
                                        if (entry.number.equals(number)) {
                                            return;
                                        }
                                    }

                                    CallEntry entry = new CallEntry(getNativeHandle(TelephonyToolsImpl.this),
                                                                    number,
                                                                    time,
                                                                    0,
                                                                    CallLogImpl.getCallType(CallLog.Calls.INCOMING_TYPE) );
                                    callEntries.add(entry);
                                    entry.reportToNative();
                                }
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                // With a number, only a state-0 entry for that number is
                                // connected; without one, the first state-0 entry in list order is
                                // taken.
                                if (number != null && !number.isEmpty()) {

                                    // called from CALL_STATE_RINGING
                                    for(CallEntry entry: getCallEntries()) {
                                        if (entry.number.equals(number) && entry.state == 0) {
                                            startCall(entry, time);
                                            return;
                                        }
                                    }
                                } else {

                                    //  pick first ringing call which is not connected
                                    for(CallEntry entry: getCallEntries()) {
                                        if (entry.state == 0) {
                                             startCall(entry, time);
                                             return;
                                        }
                                    }
                                }
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                // With no number, IDLE does nothing here, and open entries end
                                // only when the poller finds them in the call log.
                                if (number != null && !number.isEmpty()) {

                                    // called from CALL_STATE_OFFHOOK && CALL_STATE_RINGING
                                    for(CallEntry entry: getCallEntries()) {
                                        if(entry.number.equals(number)) {
                                            entry.lastTime = time;
                                            finishCall(entry);
                                            // break is required: finishCall removed the entry, and
                                            // continuing the for-each would throw
                                            // ConcurrentModificationException.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter (Intent.ACTION_NEW_OUTGOING_CALL);
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // A high priority makes this receiver run early when the broadcast is delivered in
            // order.
            intentFilter.setPriority(999);
            activity.registerReceiver(callStateReceiver, intentFilter);
        }

        // poll the call log for finished calls
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
            // The first poll runs one second after registration; callPoller then re-posts itself
            // every second until unregisterCallStateListeners removes its callbacks.
            handler.postDelayed(callPoller, 1000);
        }
    }

    @Keep
    public void registerSMSListeners() {
        if (null == smsSentReceiver) {
            Activity activity = App.sActivity;

            smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only a successful send continues the chain to the next recipient; any other
                    // result code stops it, and the remaining numbers get nothing.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            String[] numbers = intent.getStringArrayExtra("SMS_NUMBERS");
                            String text = intent.getStringExtra("SMS_TEXT");
                            // SMS_INDEX is the next recipient's index, set by sendSmsPart.
                            int index = intent.getIntExtra("SMS_INDEX", 0);
                            sendSmsPart(numbers, text, index);

                            break;
                    }
                }
            };
            IntentFilter filterSent = new IntentFilter("SMS_SENT");
            filterSent.setPriority(999);
            activity.registerReceiver(smsSentReceiver, filterSent);

            smsReceivedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (supportTelephony()) {
                        final Bundle bundle = intent.getExtras();
                        if (null != bundle) {
                            // Each element is one raw PDU; the parts are joined in order into one
                            // text, and the sender is taken from the first part.
                            final Object[] pdusObj = (Object[]) bundle.get("pdus");
                            if (pdusObj == null || pdusObj.length == 0) {
                                return;
                            }

                            SmsMessage[] messages = new SmsMessage[pdusObj.length];
                            StringBuilder msgBody = new StringBuilder();

                            for (int i = 0; i < pdusObj.length; i++) {
                                messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                                msgBody.append(messages[i].getMessageBody());
                            }

                            String phoneNumber = messages[0].getOriginatingAddress();

                            String text = msgBody.toString();
                            // Nothing is forwarded once unregisterReceivers has zeroed the handle.
                            if (getNativeHandle(TelephonyToolsImpl.this) != 0) {
                                long time = new Date().getTime();
                                notifySmsReceived(getNativeHandle(TelephonyToolsImpl.this), phoneNumber, text, time);
                            }
                        }
                    }
                }
            };

            IntentFilter filterSmsReceived = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            filterSmsReceived.setPriority(999);
            activity.registerReceiver(smsReceivedReceiver, filterSmsReceived);
        }
    }

    @Keep
    public void unregisterReceivers() {
        // SMS listeners go first, then call listeners, which also stop polling and clear the
        // shared call list.
        unregisterSMSListeners();
        unregisterCallStateListeners();

        // The handle guards removal, so a second call leaves instances unchanged.
        if (0 != nativeHandle) {
            nativeHandle = 0;
            instances.remove(this);
        }
    }

    public static void unregisterAllReceivers() {
        // Iterates from the end because each unregisterReceivers call removes its own instance,
        // which would shift later elements under a forward index.
        for(int i = instances.size() - 1; i >= 0; i--) {
            instances.get(i).unregisterReceivers();
        }
    }

    @Keep
    public void unregisterCallStateListeners() {

        if (null != callStateReceiver) {
            Activity activity = App.sActivity;

            try {
                // Any exception, such as for a receiver that is no longer registered, is ignored
                // so the field is still cleared.
                activity.unregisterReceiver(callStateReceiver);
            } catch (Exception ex) {

            }

            callStateReceiver = null;
        }

        if (null != handler) {

            // Passing null drops every pending callPoller run posted on this handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // Clears entries created by every instance, since the list is static.
        callEntries.clear();
    }

    @Keep
    public void unregisterSMSListeners() {
        if (null != smsSentReceiver) {

            Activity activity = App.sActivity;

            try {
                activity.unregisterReceiver(smsSentReceiver);
            } catch (Exception ex) {

            }
            smsSentReceiver = null;
            // smsReceivedReceiver is unregistered under the smsSentReceiver check because
            // registerSMSListeners creates both together.
            try {
                activity.unregisterReceiver(smsReceivedReceiver);
            } catch (Exception ex) {

            }
            smsReceivedReceiver = null;

        }
    }

    @Keep
    public static String createFileFromBinaryData(byte[] data, String mimeType) {
        try {
            // Files go into <exchange directory>/attachments/, created with any missing parents;
            // mkdirs returning false for an existing directory is ignored.
            String directory = Utils.getExchangeDirectory() + "/attachments/";
            (new File(directory)).mkdirs();
            String suffix = "";
            // For "image/png" the suffix is ".png"; a type with no known extension gives a file
            // without one.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null && !extension.isEmpty()) {
                suffix = "." + extension;
            }

            // a file of its own for each call: the time in milliseconds and a random number
            File file = File.createTempFile("" + new Date().getTime(), suffix, new File(directory));

            FileOutputStream fStream = new FileOutputStream(file);
            try {
                fStream.write(data);
            } finally {
                fStream.close();
            }
            // Returns the absolute path of the written file, or null if creating or writing it
            // failed.
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public native static void NativeOnSmsReceive(long nativeHandle, String phoneNumber, String text, long time);
    public native static void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int type);

    @Keep
    public static void sendMessage(String[] numbers, String text, String[] paths, boolean isChooser) {
        // paths holds pairs: a file path at each even index and its MIME type at the next one.
        boolean withAttachment = paths != null && paths.length != 0;

        if (isChooser) {
            String allAddresses = "";
            // For {"111", "222"} this builds "111;222", the address string used by both kinds of
            // intent.
            for (int i = 0; i < numbers.length; i++) {
                allAddresses += numbers[i];

                if (i != numbers.length - 1)
                    allAddresses += ";";
            }

            Intent intent;
            if (withAttachment) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra("address", allAddresses);
                intent.putExtra("sms_body", text);

                ArrayList<Uri> uris = new ArrayList<Uri>();

                // paths.length / 2 drops a trailing path with no type, and missing or unreadable
                // files are skipped. setType overwrites, so the intent carries the type of the
                // last readable file. For {"/a.jpg", "image/jpeg", "/b.txt", "text/plain"} with
                // both files readable, two URIs are attached and the type is "text/plain".
                for (int i = 0; i < paths.length / 2; i++) {
                    int pathIndex = 2 * i;
                    if (paths[pathIndex] != null) {

                        File file = new File(paths[pathIndex]);
                        if (file.exists() && file.canRead()) {
                            uris.add(ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath()));
                            intent.setType(paths[++pathIndex]);
                        }
                    }
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // setFlags replaces all flags with the read grant, letting the chosen app open the
                // shared content URIs.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + allAddresses));
                intent.putExtra("sms_body", text);
            }

            Intent chooser = Intent.createChooser(intent, null);
            try {
                App.sActivity.startActivity(chooser);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            // Without the chooser the text goes out directly through SmsManager, one recipient
            // after another, and attachments are not sent.
            sendSmsPart(numbers, text, 0);
        }
    }

    /**
     * allNumbers must hold at least one entry and index must be a valid position in it.
     */
    public static void sendSmsPart(String[] allNumbers, String text, int index) {
        SmsManager sms = SmsManager.getDefault();

        // divideMessage splits text into parts that each fit one SMS, and sendMultipartTextMessage
        // sends them together as one message.
        ArrayList<String> messages = sms.divideMessage(text);

        ArrayList<PendingIntent> pendingIntents = null;
        String destination = null;
        // For numbers {A, B, C}, index 0 sends to A with a SMS_SENT intent carrying index 1, and
        // the receiver then sends to B with index 2. C, being last, is sent with no sent intents,
        // so the chain ends there.
        if(index != allNumbers.length - 1) {
            Intent nextIntent = new Intent("SMS_SENT");
            nextIntent.putExtra("SMS_NUMBERS", allNumbers);
            nextIntent.putExtra("SMS_TEXT", text);
            nextIntent.putExtra("SMS_INDEX", index + 1);
            int rc = 0; // request code
            int flags = PendingIntent.FLAG_UPDATE_CURRENT; // replaces the extras: the next number's index, not the first one's
            PendingIntent pend = PendingIntent.getBroadcast(App.sActivity, rc, nextIntent, flags);

            pendingIntents = new ArrayList<PendingIntent>();
            for(int j = 0; j < messages.size(); j++) {
                // Only the last part carries the intent, so the next recipient starts once the
                // whole message has gone out.
                pendingIntents.add(j != messages.size() - 1 ? null : pend); // trigger only last
            }

            destination = allNumbers[index];
        } else {// last
            destination = allNumbers[index];
        }
        sms.sendMultipartTextMessage(destination, null, messages, pendingIntents, null);
    }

    /**
     * Static accessors and forwarders used from the inner classes; getHandler returns null once
     * polling is unregistered.
     */
    public static Handler getHandler(TelephonyToolsImpl telephonyToolsImpl) {
        return telephonyToolsImpl.handler;
    }

    public final int queryCallLogDuration(String number, long startTime) {

        String selection = "(" + CallLog.Calls.NUMBER + "=?)";
        // On Samsung devices an extra logtype condition is added to the query.
        if ((Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            selection += " AND logtype='100'";
        }

        String[] columns = new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION};
        String[] selectionArgs = new String[]{String.valueOf(number)};
        // DEFAULT_SORT_ORDER sorts by date with the newest first, and LIMIT 1 keeps only the
        // latest row for the number.
        Cursor cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, columns, selection, selectionArgs, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1");
        int duration = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long timestamp = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                int dur = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));

                // The row counts only if its date is within 400 ms of startTime: startTime 1000000
                // with a log date of 1000250 returns the duration, while 1000500 gives -1.
                if (Math.abs(timestamp - startTime) <= 400)
                    duration = dur;
                }

            cursor.close();
        }

        return duration;
    }

    /**
     * Finishes at most one entry per tick, the first whose call-log row has appeared, then
     * reschedules itself one second later; the break also stops iterating the list that finishCall
     * just changed.
     */
    public Runnable callPoller =  new Runnable() {
        @Override
        public void run() {
            for(CallEntry entry : getCallEntries()) {
                int duration = queryCallDuration(TelephonyToolsImpl.this, entry.number, entry.startTime);
                if (duration != -1) {
                    entry.lastTime = new Date().getTime();
                    finishCall(entry);
                    break;
                }
            }

            getHandler(TelephonyToolsImpl.this).postDelayed(this, 1000);
        }
    };

    public static int queryCallDuration(TelephonyToolsImpl telephonyToolsImpl, String number, long startTime) {
        return telephonyToolsImpl.queryCallLogDuration(number, startTime);
    }

    public static long getNativeHandle(TelephonyToolsImpl telephonyToolsImpl) {
        return telephonyToolsImpl.nativeHandle;
    }

    public static ArrayList<CallEntry> getCallEntries() {
        return callEntries;
    }

    public static void notifySmsReceived(long nativeHandle, String phoneNumber, String text, long time) {
        NativeOnSmsReceive(nativeHandle, phoneNumber, text, time);
    }

    public static void notifyPhoneStateChanged(long nativeHandle, String number, long time, int state, int type) {
        NativePhoneStateChanged(nativeHandle, number, time, state, type);
    }
}
