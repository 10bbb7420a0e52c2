// Stand-in for the native engine's calendar events: it keeps events by handle and serves EventImpl's natives from them.
package engine;

import com.e1c.mobile.EventImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Every native goes through event(), which logs the handle followed by the native's arguments and
 * returns the Event stored under that handle in Engine; getters read one field and setters assign
 * one, logging but otherwise ignoring the field-name argument.
 */
@Implements(EventImpl.class)
public class ShadowEventImpl {
    /** An engine event. */
    public static class Event {
        public String globalKey;
        public String subject;
        public String location;
        public String description;
        public String organizer;
        public String timeZone;
        public long start;
        public long end;
        public boolean allDay;
        public int recurrence;
        public int[] reminders = new int[0];
        public String[] attendees = new String[0];

        @Override
        public String toString() {
            return subject + " " + start + " " + end + " " + allDay + " " + recurrence + " " + location + " " + description + " "
                    + organizer + " " + timeZone + " " + Arrays.toString(reminders) + " " + Arrays.toString(attendees);
        }
    }

    private static Event event(String name, long handle, Object... args) {
        // The handle goes first so the log follows the native's own argument order, e.g.
        // setSubject(5, "A", "f") logs 5, "A", "f".
        Object[] call = new Object[args.length + 1];
        call[0] = handle;
        System.arraycopy(args, 0, call, 1, args.length);
        Engine.record("EventImpl." + name, call);
        return Engine.get(handle);
    }

    @Implementation protected static String getSubject(long e) { return event("getSubject", e).subject; }
    @Implementation protected static String getLocation(long e) { return event("getLocation", e).location; }
    @Implementation protected static String getDescription(long e) { return event("getDescription", e).description; }
    @Implementation protected static String getOrganizer(long e) { return event("getOrganizer", e).organizer; }
    @Implementation protected static String getTimeZone(long e) { return event("getTimeZone", e).timeZone; }
    @Implementation protected static long getStartDate(long e) { return event("getStartDate", e).start; }
    @Implementation protected static long getEndDate(long e) { return event("getEndDate", e).end; }
    @Implementation protected static boolean getAllDay(long e) { return event("getAllDay", e).allDay; }
    @Implementation protected static int getRecurrence(long e) { return event("getRecurrence", e).recurrence; }
    @Implementation protected static int[] getReminders(long e) { return event("getReminders", e).reminders; }
    @Implementation protected static String[] getAttendees(long e) { return event("getAttendees", e).attendees; }

    @Implementation protected static void setGlobalKey(long e, String v) { event("setGlobalKey", e, v).globalKey = v; }
    @Implementation protected static void setSubject(long e, String v, String f) { event("setSubject", e, v, f).subject = v; }
    @Implementation protected static void setLocation(long e, String v, String f) { event("setLocation", e, v, f).location = v; }
    @Implementation protected static void setDescription(long e, String v, String f) { event("setDescription", e, v, f).description = v; }
    @Implementation protected static void setOrganizer(long e, String v, String f) { event("setOrganizer", e, v, f).organizer = v; }
    @Implementation protected static void setTimeZone(long e, String v, String f) { event("setTimeZone", e, v, f).timeZone = v; }
    @Implementation protected static void setStartDate(long e, long v, String f) { event("setStartDate", e, v, f).start = v; }
    @Implementation protected static void setEndDate(long e, long v, String f) { event("setEndDate", e, v, f).end = v; }
    @Implementation protected static void setAllDay(long e, boolean v, String f) { event("setAllDay", e, v, f).allDay = v; }
    @Implementation protected static void setRecurrence(long e, int v, String f) { event("setRecurrence", e, v, f).recurrence = v; }
    @Implementation protected static void setReminders(long e, int[] v, String f) { event("setReminders", e, v, f).reminders = v; }
    @Implementation protected static void setAttendees(long e, String[] v, String f) { event("setAttendees", e, v, f).attendees = v; }
}
