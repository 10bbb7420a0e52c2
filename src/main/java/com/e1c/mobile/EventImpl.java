package com.e1c.mobile;

import java.util.Locale;

/**
 * Accessors of a calendar event that the engine holds, by its handle. The setters take the name of
 * the provider column the value came from. The recurrence is kept by the engine as a number:
 * 0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly; the provider keeps it as an RRULE.
 */
public class EventImpl {

    public static final String[] recurrenceRules = {
            null,
            "FREQ=DAILY",
            "FREQ=WEEKLY",
            "FREQ=MONTHLY",
            "FREQ=YEARLY"
    };

    /**
     * Returns null, meaning "not recurring", for 0 and for any number outside the table.
     */
    public static String getRecurrenceFromInt(int recurrence) {
        if (recurrence < 0 || recurrence >= recurrenceRules.length)
            return null;
        return recurrenceRules[recurrence];
    }

    /**
     * Only the FREQ part of the rule is kept, since the engine's number holds nothing else (an
     * interval, count or end date is dropped). A null or empty rule, or a frequency the table
     * lacks (such as HOURLY), gives 0.
     * Example: "FREQ=WEEKLY;BYDAY=MO" is stored as 2.
     */
    public static void setRecurrenceRule(long event, String rrule) {
        int recurrence = 0;
        if (rrule != null) {
            for (String part : rrule.toUpperCase(Locale.ROOT).split(";")) {
                String rule = part.trim();
                for (int i = 1; i < recurrenceRules.length; i++) {
                    if (recurrenceRules[i].equals(rule)) {
                        recurrence = i;
                    }
                }
            }
        }
        setRecurrence(event, recurrence, "rrule");
    }

    /**
     * The provider expects an all-day event to start and end at UTC midnight; the times are written
     * as the engine gives them, so this only notes the case.
     */
    public static void checkAllDay(boolean allDay) {
        if (allDay) {
            Utils.logQuietly("EventImpl: all-day event, times are written unchanged");
        }
    }

    public static native String getSubject(long event);
    public static native String getLocation(long event);
    public static native String getDescription(long event);
    public static native String getOrganizer(long event);
    public static native String getTimeZone(long event);
    public static native long getStartDate(long event);
    public static native long getEndDate(long event);
    public static native boolean getAllDay(long event);
    public static native int getRecurrence(long event);
    /**
     * Never null: an event without reminders gives an empty array.
     */
    public static native int[] getReminders(long event);
    /**
     * Never null: an event without attendees gives an empty array.
     */
    public static native String[] getAttendees(long event);

    public static native void setGlobalKey(long event, String globalKey);
    public static native void setSubject(long event, String subject, String fieldName);
    public static native void setLocation(long event, String location, String fieldName);
    public static native void setDescription(long event, String description, String fieldName);
    public static native void setOrganizer(long event, String organizer, String fieldName);
    public static native void setTimeZone(long event, String timeZone, String fieldName);
    public static native void setStartDate(long event, long date, String fieldName);
    public static native void setEndDate(long event, long date, String fieldName);
    public static native void setAllDay(long event, boolean allDay, String fieldName);
    public static native void setRecurrence(long event, int recurrence, String fieldName);
    public static native void setReminders(long event, int[] minutes, String fieldName);
    public static native void setAttendees(long event, String[] emails, String fieldName);
}
