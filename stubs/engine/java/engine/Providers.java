// Stand-in for the device's content providers that Robolectric lacks: registers the contacts, calendar,
// SMS, MMS, call log and media store stand-ins under the device's authorities.
package engine;

import org.robolectric.Robolectric;

public class Providers {
    /** Call once per test (Robolectric forgets providers between tests); device data then goes in by ContentResolver.insert. */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(MmsProvider.class, "mms");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }
}
