/*
 * Drives the telephony helpers against Robolectric content providers and broadcasts. Rows are
 * inserted into the SMS, MMS and call-log providers set up by Providers.register. SMSLogImpl and
 * CallLogImpl queries then fill lists held by the engine under handles from Engine.put, and
 * records prints such a list back. The TelephonyToolsImpl tests instead read the native calls the
 * engine journalled. Tests that use broadcasts idle the main looper after each send so that
 * receivers have run before the assertions.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.Engine;
import engine.Providers;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
    App app;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Providers.register();
        app = Start.launch(null);
    }

    /**
     * Arguments alternate between column name and value, and every value is stored as its string
     * form, so dates and types go in as text. An odd argument count fails on the missing last
     * value with ArrayIndexOutOfBoundsException.
     */
    Uri insert(String uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // Returns the URI of the inserted row; the MMS test uses its last path segment as the
        // message id.
        return app.getContentResolver().insert(Uri.parse(uri), values);
    }

    static String records(long result) {
        // Fetches the list registered under the handle and prints it with deepToString, so each
        // record shows as one bracketed row.
        return Arrays.deepToString(Engine.<List<Object[]>>get(result).toArray());
    }

    String file(String name, byte[] content) throws Exception {
        // Writes the bytes into the app's files directory and returns the path, which serves as an
        // MMS part's _data column.
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void phoneState(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    static List<String> phoneStates() {
        List<String> states = new ArrayList<>();
        for (Object[] call : Engine.calls("TelephonyToolsImpl.NativePhoneStateChanged")) {
            // Keeps arguments 0, 1, 3 and 4 of each state change: the handle, the number, the
            // state and the kind. Argument 2, the time, is left out because it varies; the
            // call-watch test reads it separately.
            states.add(call[0] + " " + call[1] + " " + call[3] + " " + call[4]);
        }
        return states;
    }

    @Test
    public void smsAndMmsReachTheEngineWithTheirPartsAndAttachments() throws Exception {
        insert("content://sms", "address", "+7900", "date", 1000, "date_sent", 900, "body", "Hi", "type", 1, "read", 1);
        insert("content://sms", "address", "+7901", "date", 3000, "date_sent", 2900, "body", "Yes", "type", 2, "read", 0);
        insert("content://sms", "address", "+7902", "date", 2000, "date_sent", 1900, "body", "Draft", "type", 3, "read", 1);
        String mid = insert("content://mms", "date", 5000, "date_sent", 4900, "msg_box", 4, "read", 0).getLastPathSegment();
        insert("content://mms/" + mid + "/addr", "address", "+7903");
        insert("content://mms/" + mid + "/addr", "address", "+7904");
        insert("content://mms/part", "mid", mid, "ct", "text/plain", "text", "Look ");
        insert("content://mms/part", "mid", mid, "ct", "text/plain", "_data", file("text", "at\nthis".getBytes()));
        insert("content://mms/part", "mid", mid, "ct", "image/png", "_data", file("image", new byte[]{7, 8}));
        long sms = Engine.put(new ArrayList<Object[]>());
        long mms = Engine.put(new ArrayList<Object[]>());
        long attachments = Engine.put(new ArrayList<Object[]>());

        // Only the rows of Android types 1 and 2 come back, newest first, as engine codes 0 and 5;
        // the draft of type 3 does not appear.
        SMSLogImpl.doFindQuery("type<>" + SMSLogImpl.getAndroidSMSType(1), sms);
        // The MMS record lists both addresses and joins the text parts, whether inline in the text
        // column or in a file named by _data: "Look " plus "at\nthis". msg_box 4 comes out as 2.
        SMSLogImpl.findAllMMS(mms);
        // Only the non-text part, the png, becomes an attachment, given as its content type and
        // its bytes.
        SMSLogImpl.loadAttachments(mid, attachments);

        assertEquals("[[+7901, 3000, 2900, Yes, 5, 0], [+7900, 1000, 900, Hi, 0, 1]]", records(sms));
        assertEquals("[[" + mid + ", [+7903, +7904], 5000, 4900, Look at\nthis, 2, 0]]", records(mms));
        assertEquals("[[image/png, [7, 8]]]", records(attachments));
    }

    @Test
    public void callsReachTheEngineNewestFirstWithTheirTypes() {
        insert("content://call_log/calls", "number", "111", "date", 1000, "type", 1, "duration", 30, "logtype", 100);
        insert("content://call_log/calls", "number", "222", "date", 3000, "type", 2, "duration", 40, "logtype", 100);
        insert("content://call_log/calls", "number", "333", "date", 2000, "type", 3, "duration", 0, "logtype", 200);
        insert("content://call_log/calls", "number", "444", "date", 4000, "type", 4, "duration", 50, "logtype", 100);
        long calls = Engine.put(new ArrayList<Object[]>());
        long samsung = Engine.put(new ArrayList<Object[]>());

        // A null filter returns three rows newest first; the type 4 row at 4000 is not among them.
        // Android types 1, 2 and 3 come out as engine codes 1, 0 and 2. The second query appends
        // to the same list, and there the filter removes only the type 1 row, 111.
        CallLogImpl.doFindQuery(null, calls, false);
        CallLogImpl.doFindQuery("type<>" + CallLogImpl.getAndroidCallType(1), calls, false);
        // Once the build manufacturer is set, the query also narrows rows by logtype. Row 333,
        // with logtype 200, drops out even though the filter names it.
        ShadowBuild.setManufacturer("samsung");
        CallLogImpl.doFindQuery("duration>0 OR number='333'", samsung, false);

        assertEquals("[[222, 3000, 0, 40], [333, 2000, 2, 0], [111, 1000, 1, 30], [222, 3000, 0, 40], [333, 2000, 2, 0]]", records(calls));
        assertEquals("[[222, 3000, 0, 40], [111, 1000, 1, 30]]", records(samsung));
    }

    @Test
    public void dialNumberStartsTheCallAndTheCallWatchReportsCallsUntilItIsUnregistered() {
        // With true, dialNumber starts ACTION_CALL on a tel: URI; with false it only opens the
        // dialer through ACTION_DIAL.
        assertEquals(true, TelephonyToolsImpl.supportTelephony());
        TelephonyToolsImpl.dialNumber("+7900", true);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:+7900", call.getAction() + " " + call.getData());
        TelephonyToolsImpl.dialNumber("+7900", false);
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());

        // 77 is the handle passed back as the first argument of every state change reported below.
        TelephonyToolsImpl tools = new TelephonyToolsImpl(77);
        tools.registerCallStateListeners();
        // Ringing, off-hook and idle come out as states 0, 1 and 3, with kind 1. A call that rings
        // and then goes idle without going off-hook ends with kind 2 instead, as 333 does.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "111");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "111");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "111");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "333");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "333");
        // An outgoing call reports state 2 with kind 0 at once; its end, state 4, is reported only
        // when the call log has the matching row.
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "222"));
        // The outgoing call ends when the call log has it, with the time it started.
        insert("content://call_log/calls", "number", "222", "date", Engine.calls("TelephonyToolsImpl.NativePhoneStateChanged").get(5)[2],
                "duration", 10);
        // Advancing a second of looper time lets the delayed work run, find the inserted call-log
        // row and report the end of the outgoing call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("77 111 0 1", "77 111 1 1", "77 111 3 1", "77 333 0 1", "77 333 3 2", "77 222 2 0", "77 222 4 0"),
                phoneStates());

        // After unregistering, a further ringing broadcast adds nothing, so the count stays at the
        // seven entries seen above.
        tools.unregisterCallStateListeners();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "444");
        assertEquals(7, phoneStates().size());
    }

    @Test
    public void aReceivedSmsReachesTheEngineAndASentOneGoesToEachNumberInTurnOrToTheChooser() throws Exception {
        new TelephonyToolsImpl(77).registerSMSListeners();
        // An SMS-DELIVER from +79001234567 saying "Hi" (GSM 7-bit).
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x91, (byte) 0x97, 0x00, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x00,
                0x52, 0x40, 0x11, 0x21, 0x43, 0x00, 0x00, 0x02, (byte) 0xC8, 0x34};
        broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu}));

        // Only the first three arguments are compared: the handle, the sender and the decoded
        // text.
        assertEquals("[77, +79001234567, Hi]", Arrays.toString(Arrays.copyOf(Engine.calls("TelephonyToolsImpl.NativeOnSmsReceive").get(0), 3)));

        // The device's SIM: SmsManager's default subscription (without one it asks the SMS service, which Robolectric lacks).
        ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
        // Without attachments, the text goes through SmsManager to one number at a time. Each send
        // carries sent intents only while numbers remain, and the next number goes out once the
        // last of those intents fires.
        TelephonyToolsImpl.sendMessage(new String[]{"111", "222", "333"}, "Hello", null, false);
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ShadowSmsManager.TextMultipartParams params = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
            List<PendingIntent> next = params.getSentIntents();
            sent.add(params.getDestinationAddress() + " " + params.getParts() + " " + (next != null));
            if (next != null) {
                // Firing the last sent intent with RESULT_OK is what lets the next number go.
                // Without it, the next pass of the loop would read the same parameters again.
                next.get(next.size() - 1).send(app, Activity.RESULT_OK, null);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals("[111 [Hello] true, 222 [Hello] true, 333 [Hello] false]", sent.toString());

        String image = file("a.png", new byte[]{1});
        // As the platform does for a target SDK of 24 and later: a file: URI handed to another app throws.
        StrictMode.enableDeathOnFileUriExposure();
        try {
            TelephonyToolsImpl.sendMessage(new String[]{"111", "222"}, "Look", new String[]{image, "image/png"}, true);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The numbers are joined with ';' into the address extra, the text goes into sms_body, and
        // the intent carries the read-URI grant flag.
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND_MULTIPLE + " image/png 111;222 Look [content://com.e1c.mobile.exfileprovider/files/a.png] true",
                chooser.getAction() + " " + send.getAction() + " " + send.getType() + " " + send.getStringExtra("address") + " "
                        + send.getStringExtra("sms_body") + " " + send.getParcelableArrayListExtra(Intent.EXTRA_STREAM) + " "
                        + ((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0));
    }
}
