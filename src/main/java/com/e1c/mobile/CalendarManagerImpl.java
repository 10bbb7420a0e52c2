/*
 * Bridges the application's event, calendar and account handles to the Android calendar provider
 * through a lazily cached ContentResolver. Reads copy provider columns into the handles through
 * EventImpl setters and native setters such as initAccount. Writes read the handles back through
 * EventImpl getters into ContentValues for the Events, Reminders and Attendees tables. Reminders
 * and attendees are keyed by the event's _id, so they are written only after the event row exists
 * and are deleted along with it. A static compatibility flag shifts non-all-day event times
 * between UTC and the device zone on every read and write, and calendar creation, editing and
 * deletion are gated on API 16.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CalendarManagerImpl {

    /**
     * Read by getEvent, addEvent and updateEvent on every call. It is false until
     * setCompatibilityMode changes it, and since it is static it applies to all callers at once.
     */
    public static boolean compatibilityMode;
    /**
     * Filled on the first getContentResolver call; the methods of this class go through that
     * getter rather than reading this field directly.
     */
    public static ContentResolver contentResolver;

    /**
     * Shifts a millisecond value by the difference between the two zones' offsets, both taken at
     * the same input instant. Example: from UTC to a zone at +3h the offsets are 0 and 10800000,
     * so time - (0 - 10800000) adds three hours; swapping the zones subtracts them. An unknown
     * zone ID resolves to GMT through TimeZone.getTimeZone and so acts as a zero offset.
     */
    public static long convertTime(long time, String fromTZ, String toTZ) {
        TimeZone source = TimeZone.getTimeZone(fromTZ);
        TimeZone target = TimeZone.getTimeZone(toTZ);

        return time - (source.getOffset(time) - target.getOffset(time));
    }

    /**
     * App.sActivity must be set by the first call; after that the cached resolver is reused even
     * if the activity changes.
     */
    public static ContentResolver getContentResolver() {
        if (contentResolver != null)
            return contentResolver;

        contentResolver = App.sActivity.getContentResolver();
        return contentResolver;
    }

    /**
     * URI holder for the provider's calendars table. Events, Reminders and Attendees below do the
     * same for their tables, and every query, insert, update and delete in this class goes through
     * these getters.
     */
    public static class Calendars {
        public static final Uri uri = Uri.parse("content://com.android.calendar/calendars");

        public static Uri getUri() {
            return uri;
        }
    }

    public static class Events {
        public static final Uri uri = Uri.parse("content://com.android.calendar/events");

        public static Uri getUri() {
            return uri;
        }
    }

    public static class Reminders {
        public static final Uri uri = Uri.parse("content://com.android.calendar/reminders");

        public static Uri getUri() {
            return uri;
        }
    }

    public static class Attendees {
        public static final Uri uri = Uri.parse("content://com.android.calendar/attendees");

        public static Uri getUri() {
            return uri;
        }
    }

    /**
     * Marks a request as coming from a sync adapter for the given account by appending the
     * caller-is-sync-adapter flag plus account_name and account_type. The calendar provider
     * requires this when a calendar row is inserted, and addCalendar is the only user here.
     */
    public static Uri buildSyncUri(Uri uri, String accountName, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", accountName)
                .appendQueryParameter("account_type", accountType)
                .build();
    }

    public static long parseDuration(String durationString) {
        // Converts a duration string such as "P1DT2H" or "P3600S" to milliseconds
        boolean positive;
        int pos;

        // Each of these inputs yields 0 rather than an error: an empty string, a bare sign, a
        // missing 'P' after the optional sign, or any character other than a digit or W, D, T, H,
        // M or S.
        int length = durationString.length();
        if (length < 1) {
            return 0;
        }
        switch (durationString.charAt(0)) {
            case '-':
                positive = false;
                pos = 1;
                break;
            case '+':
                positive = true;
                pos = 1;
                break;
            default:
                positive = true;
                pos = 0;
                break;
        }

        if (length <= pos) {
            return 0;
        }
        if (durationString.charAt(pos) != 'P') {
            return 0;
        }
        pos++;

        // The slots hold weeks, days, hours, minutes and seconds. Digits accumulate into lastValue
        // until a unit letter stores it and resets it. 'T' is skipped, so M always means minutes,
        // and digits after the last letter are dropped. A repeated unit overwrites its slot.
        // Example: "P1DT2H" stores 1 in the day slot and 2 in the hour slot.
        int[] result = {0, 0, 0, 0, 0};
        int lastValue = 0;
        for (int i = pos; i < length; i++) {
            char c = durationString.charAt(i);
            switch (c) {
                case 'W':
                    result[0] = lastValue;
                    lastValue = 0;
                    break;
                case 'D':
                    result[1] = lastValue;
                    lastValue = 0;
                    break;
                case 'T':
                    break;
                case 'H':
                    result[2] = lastValue;
                    lastValue = 0;
                    break;
                case 'M':
                    result[3] = lastValue;
                    lastValue = 0;
                    break;
                case 'S':
                    result[4] = lastValue;
                    lastValue = 0;
                    break;
                default:
                    if (c >= '0' && c <= '9') {
                        lastValue = lastValue * 10 + (c - '0');
                    } else {
                        return 0;
                    }
            }
        }

        // Seconds are totalled and then scaled by 1000 with the sign applied. So "P1DT2H" gives
        // (86400 + 7200) * 1000 = 93600000, and "-P3600S" gives -3600000.
        int mul = (positive ? 1000 : -1000);
        return (long) mul * (result[0] * 604800 + result[1] * 86400 + result[2] * 3600 + result[3] * 60 + result[4]);
    }

    /**
     * When the event has no zone set, the ID of the device default zone is used.
     */
    public static String getTimeZoneName(long event) {
        String timeZone = EventImpl.getTimeZone(event);
        if (timeZone == null || timeZone.length() == 0) {
            timeZone = TimeZone.getDefault().getID();
        }

        return timeZone;
    }

    /**
     * Converts the event's stored recurrence value into a rule string through EventImpl. addEvent
     * and updateEvent treat a null result as a non-recurring event.
     */
    public static String getRecurrence(long event) {
        return EventImpl.getRecurrenceFromInt(EventImpl.getRecurrence(event));
    }

    /**
     * API 16 is the same threshold below which addCalendar, updateCalendar and deleteCalendar
     * return early.
     */
    @Keep
    public static boolean calendarEditingSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
    }

    /**
     * Fills the event handle in four steps: first from the Events row whose _id equals eventId,
     * then from its reminders, then the account handle from the owning calendar, then its
     * attendees. It returns false, without calling any setter, only when the cursor is null or no
     * event row matches.
     */
    @Keep
    public static boolean getEvent(String eventId, long event, long account) {
        ContentResolver contentResolver = getContentResolver();

        final Cursor eventCursor = contentResolver.query(Events.getUri(),
                new String[]{
                        "calendar_id",
                        "title",
                        "dtstart",
                        "dtend",
                        "eventLocation",
                        "description",
                        "allDay",
                        "rrule",
                        "organizer",
                        "eventTimezone",
                        "duration",
                        "_sync_id"
                },
                "_id=?",
                new String[]{eventId},
                null);
        if (eventCursor != null && eventCursor.moveToFirst()) {
            long calendarId = eventCursor.getLong(eventCursor.getColumnIndex("calendar_id"));
            EventImpl.setGlobalKey(event, eventCursor.getString(eventCursor.getColumnIndex("_sync_id")));
            EventImpl.setSubject(event, eventCursor.getString(eventCursor.getColumnIndex("title")), "title");
            boolean allDay = eventCursor.getInt(eventCursor.getColumnIndex("allDay")) != 0;
            long dtStart = eventCursor.getLong(eventCursor.getColumnIndex("dtstart"));
            long dtEnd = eventCursor.getLong(eventCursor.getColumnIndex("dtend"));
            // A non-null duration replaces dtend. addEvent and updateEvent write recurring events
            // with a null dtend and a "P<seconds>S" duration, so the end is rebuilt from the start
            // here. Example: dtstart 0 with "P3600S" gives dtEnd 3600000.
            String duration = eventCursor.getString(eventCursor.getColumnIndex("duration"));
            if (duration != null) {
                dtEnd = dtStart + parseDuration(duration);
            }

            if (!allDay && compatibilityMode) {
                // Compatibility mode: times of non-all-day events are stored in UTC
                dtStart = convertTime(dtStart, "UTC", TimeZone.getDefault().getID());
                dtEnd = convertTime(dtEnd, "UTC", TimeZone.getDefault().getID());
            }

            EventImpl.setStartDate(event, dtStart, "dtstart");
            EventImpl.setEndDate(event, dtEnd, "dtend");
            EventImpl.setLocation(event, eventCursor.getString(eventCursor.getColumnIndex("eventLocation")), "eventLocation");
            EventImpl.setDescription(event, eventCursor.getString(eventCursor.getColumnIndex("description")), "description");
            EventImpl.setAllDay(event, eventCursor.getInt(eventCursor.getColumnIndex("allDay")) != 0, "allDay");
            EventImpl.setRecurrenceRule(event, eventCursor.getString(eventCursor.getColumnIndex("rrule")));
            EventImpl.setOrganizer(event, eventCursor.getString(eventCursor.getColumnIndex("organizer")), "organizer");
            EventImpl.setTimeZone(event, eventCursor.getString(eventCursor.getColumnIndex("eventTimezone")), "eventTimezone");
            // Closed before the follow-up queries; the path where no row is found closes it
            // further down instead.
            eventCursor.close();

            // Reminder rows are matched by event_id, the same key addEvent and updateEvent write.
            final Cursor cursor = contentResolver.query(Reminders.getUri(),
                    new String[]{
                            "minutes"
                    },
                    "event_id=?",
                    new String[]{eventId},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The array is sized from the row count and filled in cursor order. When there
                    // are no reminder rows, setReminders is not called at all.
                    int[] reminders = new int[cursor.getCount()];
                    int index = 0;
                    int minutesIndex = cursor.getColumnIndex("minutes");

                    do {
                        reminders[index++] = cursor.getInt(minutesIndex);
                    } while (cursor.moveToNext());

                    EventImpl.setReminders(event, reminders, "minutes");
                }
                cursor.close();
            }

            // Stays empty when the calendar row cannot be read. In that case initAccount is not
            // called, and the attendee filter below compares against an empty string.
            String account_name = "";
            final Cursor calendarsCursor = contentResolver.query(Calendars.getUri(),
                    new String[]{
                            "account_name",
                            "account_type"
                    },
                    "_id=?",
                    new String[] {
                            String.valueOf(calendarId)
                    },
                    null);
            if (calendarsCursor != null) {
                if (calendarsCursor.moveToFirst()) {
                    account_name = calendarsCursor.getString(calendarsCursor.getColumnIndex("account_name"));
                    String account_type = calendarsCursor.getString(calendarsCursor.getColumnIndex("account_type"));
                    initAccount(account, account_name, account_type);
                }
                calendarsCursor.close();
            }

            // Filter out the attendee whose email is the owner's own account
            final Cursor attendeesCursor = contentResolver.query(Attendees.getUri(),
                    new String[]{
                            "attendeeEmail"
                    },
                    "event_id=? AND attendeeEmail<>?",
                    new String[] {
                            eventId,
                            account_name
                    },
                    null);
            if (attendeesCursor != null) {
                if (attendeesCursor.moveToFirst()) {
                    // Uses the same fill pattern as the reminders: the array is sized by the row
                    // count, and setAttendees is skipped when no row is left after the owner
                    // filter.
                    String[] attendees = new String[attendeesCursor.getCount()];
                    int index = 0;
                    int attendeeIndex = attendeesCursor.getColumnIndex("attendeeEmail");

                    do {
                        attendees[index++] = attendeesCursor.getString(attendeeIndex);
                    } while (attendeesCursor.moveToNext());

                    EventImpl.setAttendees(event, attendees, "attendeeEmail");
                }
                attendeesCursor.close();
            }

            return true;
        }

        if (eventCursor != null)
            eventCursor.close();

        return false;
    }

    /**
     * Inserts a new event into the calendar whose numeric id is calendarId, then one Reminders row
     * per minute value and one Attendees row per email, all keyed by the new event id. It returns
     * that id as a string, or null when parseId yields -1. A non-numeric calendarId throws
     * NumberFormatException from Long.valueOf before anything is written.
     */
    @Keep
    public static String addEvent(String calendarId, long event) {
        String eventUID = null;
        ContentResolver contentResolver = getContentResolver();

        long dtstart = EventImpl.getStartDate(event);
        long dtend = EventImpl.getEndDate(event);

        boolean allDay = EventImpl.getAllDay(event);

        if (!allDay && compatibilityMode) {
            // Compatibility mode: times of non-all-day events are stored in UTC
            dtend = convertTime(dtend, TimeZone.getDefault().getID(), "UTC");
            dtstart = convertTime(dtstart, TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues eventValues = new ContentValues();
        eventValues.put("calendar_id", Long.valueOf(calendarId));
        eventValues.put("title", EventImpl.getSubject(event));
        eventValues.put("dtstart", dtstart);

        String recurrence = getRecurrence(event);
        // Recurring events store a length instead of an end: dtend is set to null and duration
        // holds the whole number of seconds. Example: a 90-minute event gives "P5400S", which
        // parseDuration in getEvent turns back into 5400000 ms. Any leftover milliseconds are
        // dropped by the integer division.
        if (recurrence != null) {
            eventValues.putNull("dtend");
            long delta = (dtend - dtstart) / 1000;
            StringBuilder duration = new StringBuilder();
            duration.append("P");
            duration.append(String.valueOf(delta));
            duration.append("S");
            eventValues.put("duration", duration.toString());
        } else {
            eventValues.putNull("duration");
            eventValues.put("dtend", dtend);
        }

        eventValues.put("eventLocation", EventImpl.getLocation(event));
        eventValues.put("description", EventImpl.getDescription(event));
        EventImpl.checkAllDay(allDay);
        eventValues.put("allDay", (allDay ? 1 : 0));
        eventValues.put("rrule", recurrence);
        eventValues.put("organizer", EventImpl.getOrganizer(event));
        // Falls back to the device zone ID when the event has none, so eventTimezone is never
        // written empty.
        eventValues.put("eventTimezone", getTimeZoneName(event));

        final Uri uri = contentResolver.insert(Events.getUri(), eventValues);

        // ContentUris.parseId reads the trailing path segment of the returned URI. A result of -1
        // means no id, and then no reminders or attendees are written.
        final long androidEventId = ContentUris.parseId(uri);
        if (androidEventId != -1) {
            eventUID = String.valueOf(androidEventId);

            int[] reminders = EventImpl.getReminders(event);
            for (int minutes : reminders) {
                // The same ContentValues is reused; clear() drops the event columns so that only
                // event_id and minutes go into each reminder row.
                eventValues.clear();
                eventValues.put("event_id", androidEventId);
                eventValues.put("minutes", minutes);

                contentResolver.insert(Reminders.getUri(), eventValues);
            }

            String[] attendees = EventImpl.getAttendees(event);
            for (String emailAddress : attendees) {
                eventValues.clear();
                eventValues.put("event_id", androidEventId);
                eventValues.put("attendeeEmail", emailAddress);

                contentResolver.insert(Attendees.getUri(), eventValues);
            }
        }

        return eventUID;
    }

    /**
     * Rewrites the Events row whose _id is eventId with the same columns and time handling as
     * addEvent, except calendar_id, so an event stays in its calendar. Reminders and attendees are
     * replaced only when the update changed at least one row, so an unknown eventId changes
     * nothing.
     */
    @Keep
    public static void updateEvent(String eventId, long event) {
        // Note that updating the Reminders and Attendee tables is performed by
        // deleting all records for this event and adding new ones, as this approach is the shortest

        ContentResolver contentResolver = getContentResolver();

        long dtstart = EventImpl.getStartDate(event);
        long dtend = EventImpl.getEndDate(event);

        boolean allDay = EventImpl.getAllDay(event);

        if (!allDay && compatibilityMode) {
            // Compatibility mode: times of non-all-day events are stored in UTC
            dtstart = convertTime(dtstart, TimeZone.getDefault().getID(), "UTC");
            dtend = convertTime(dtend, TimeZone.getDefault().getID(), "UTC");
        }

        ContentValues eventValues = new ContentValues();
        eventValues.put("title", EventImpl.getSubject(event));
        eventValues.put("dtstart", dtstart);

        String recurrence = getRecurrence(event);
        if (recurrence != null) {
            eventValues.putNull("dtend");
            long delta = (dtend - dtstart) / 1000;
            StringBuilder duration = new StringBuilder();
            duration.append("P");
            duration.append(String.valueOf(delta));
            duration.append("S");
            eventValues.put("duration", duration.toString());
        } else {
            eventValues.putNull("duration");
            eventValues.put("dtend", dtend);
        }

        eventValues.put("eventLocation", EventImpl.getLocation(event));
        eventValues.put("description", EventImpl.getDescription(event));
        EventImpl.checkAllDay(allDay);
        eventValues.put("allDay", (allDay ? 1 : 0));
        eventValues.put("rrule", getRecurrence(event));
        eventValues.put("organizer", EventImpl.getOrganizer(event));
        eventValues.put("eventTimezone", getTimeZoneName(event));

        // update returns the number of rows changed; zero means no event has this _id.
        int result = contentResolver.update(Events.getUri(), eventValues, "_id=?", new String[]{eventId});

        if (result != 0) {
            contentResolver.delete(Reminders.getUri(), "event_id=?", new String[] {eventId});

            int[] reminders = EventImpl.getReminders(event);
            for (int minutes : reminders) {
                eventValues.clear();
                // event_id is written as a number parsed from eventId, matching the long id that
                // addEvent stores.
                eventValues.put("event_id", Long.valueOf(eventId));
                eventValues.put("minutes", minutes);

                contentResolver.insert(Reminders.getUri(), eventValues);
            }

            contentResolver.delete(Attendees.getUri(), "event_id=?", new String[] {eventId});

            String[] attendees = EventImpl.getAttendees(event);
            for (String emailAddress : attendees) {
                eventValues.clear();
                eventValues.put("event_id", Long.valueOf(eventId));
                eventValues.put("attendeeEmail", emailAddress);

                contentResolver.insert(Attendees.getUri(), eventValues);
            }
        }
    }

    /**
     * Deletes the event row and then its reminders and attendees by event_id, passing the same
     * single argument to all three deletes. No result is reported to the caller.
     */
    @Keep
    public static void deleteEvent(String eventId) {
        String[] whereArgs = new String[]{eventId};
        ContentResolver contentResolver = getContentResolver();

        contentResolver.delete(Events.getUri(), "_id=?", whereArgs);
        contentResolver.delete(Reminders.getUri(), "event_id=?", whereArgs);
        contentResolver.delete(Attendees.getUri(), "event_id=?", whereArgs);
    }

    /**
     * Creates a calendar owned by the given account through a sync-adapter URI and returns its new
     * id as a string, or null below API 16. The name is written as both the internal name and the
     * display name, and color is stored as the given int.
     */
    @Keep
    public static String addCalendar(String accountName, String accountType, String name, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // methods supported from API 16 and above
            return null;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("account_name", accountName);
        contentValues.put("account_type", accountType);
        contentValues.put("name", name);             // CALENDAR_NAME
        contentValues.put("calendar_displayName", name); // CALENDAR_DISPLAY_NAME
        contentValues.put("calendar_color", color);  // CALENDAR_COLOR

        ContentResolver contentResolver = getContentResolver();
        // The sync-adapter URI carries the same account name and type as the row values.
        Uri uri = contentResolver.insert(buildSyncUri(Calendars.getUri(), accountName, accountType), contentValues);

        return String.valueOf(ContentUris.parseId(uri));
    }

    /**
     * Changes only the display name and color of the calendar with the given _id; the internal
     * name written by addCalendar is left as it was.
     */
    @Keep
    public static void updateCalendar(String calendarId, String name, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // methods supported from API 16 and above
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_displayName", name);  // CALENDAR_DISPLAY_NAME
        contentValues.put("calendar_color", color);       // CALENDAR_COLOR

        // A NullPointerException is printed and swallowed, so the caller gets no signal; other
        // exceptions propagate.
        try {
            getContentResolver().update(Calendars.getUri(), contentValues, "_id=?",
                    new String[] {calendarId});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the calendar row by _id, with the same API 16 gate and the same NullPointerException
     * handling as updateCalendar. Events rows are not touched here.
     */
    @Keep
    public static void deleteCalendar(String calendarId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // methods supported from API 16 and above
            return;
        }

        try {
            getContentResolver().delete(Calendars.getUri(), "_id=?",
                    new String[] {calendarId});
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs where as a raw selection with no arguments and returns the ids of matching events,
     * ordered by start time. The result is null, not an empty array, when the cursor is null or no
     * row matches.
     */
    @Keep
    public static String[] findEvents(String where) {
        String[] output = null;
        ContentResolver contentResolver = getContentResolver();

        final Cursor eventCursor = contentResolver.query(Events.getUri(),
                new String[] {
                        "_id"
                },
                where, // WHERE
                null, // selectionArgs
                "dtstart ASC"); // By event start date

        if (eventCursor != null) {
            if (eventCursor.moveToFirst()) {
                int index = 0;
                output = new String[eventCursor.getCount()];
                int idIndex = eventCursor.getColumnIndex("_id");
                do {
                    // The event ID in the Android database
                    output[index++] = String.valueOf(eventCursor.getLong(idIndex));
                } while (eventCursor.moveToNext());
            }
            eventCursor.close();
        }

        return output;
    }

    /**
     * Native setters that fill the calendar handle. getCalendar passes the provider column name as
     * fieldName, as getEvent does with the EventImpl setters.
     */
    public static native void setCalendarName(long calendar, String name, String fieldName);
    public static native void setCalendarColor(long calendar, int color, String fieldName);
    /**
     * Fills an account handle with a name and type. It is used for calendar owners in getEvent and
     * getCalendar, and for the account list below.
     */
    public static native void initAccount(long account, String accountName, String accountType);

    /**
     * Counts the device accounts plus one extra slot when none of them has both name and type
     * LOCAL (ignoring case). That is the number of handles getCalendarAccounts fills. Example: two
     * device accounts, neither of them LOCAL, give 3.
     */
    @Keep
    public static int getCalendarAccountsNum() {
        boolean localAccountIsPresent = false;
        AccountManager manager = AccountManager.get(App.sActivity);
        Account[] accounts = manager.getAccounts();
        for (int accountIndex = 0; accountIndex < accounts.length; accountIndex++) {
            // Stops at the first LOCAL match. Testing the flag before the assignment keeps a later
            // account from resetting it to false.
            if (localAccountIsPresent)
                break;
            localAccountIsPresent = accounts[accountIndex].name.equalsIgnoreCase("LOCAL") &&
                    accounts[accountIndex].type.equalsIgnoreCase("LOCAL");
        }

        int count = accounts.length;
        if (!localAccountIsPresent)
            count++;

        return count;
    }

    /**
     * Always fills the handle with name and type LOCAL, the same pair getCalendarAccounts adds and
     * getDefaultCalendar uses when it creates a calendar.
     */
    @Keep
    public static void getLocalCalendarAccount(long account) {
        final String localName = "LOCAL";
        final String localType = "LOCAL";

        initAccount(account, localName, localType);
    }

    /**
     * Fills accounts[0..n-1] with the n device accounts in AccountManager order. If none of them
     * is LOCAL/LOCAL, it also fills accounts[n] with the LOCAL pair. The array must hold at least
     * getCalendarAccountsNum() handles, or the last write throws ArrayIndexOutOfBoundsException.
     */
    @Keep
    public static void getCalendarAccounts(long[] accounts) {
        boolean localAccountIsPresent = false;
        AccountManager manager = AccountManager.get(App.sActivity);
        Account[] deviceAccounts = manager.getAccounts();
        for (int accountIndex = 0; accountIndex < deviceAccounts.length; accountIndex++) {
            String accName = deviceAccounts[accountIndex].name;
            String accType = deviceAccounts[accountIndex].type;

            if (accName.equalsIgnoreCase("LOCAL") && accType.equalsIgnoreCase("LOCAL")) {
                localAccountIsPresent = true;
            }
            initAccount(accounts[accountIndex], accName, accType);
        }

        // Add the local account manually if the device has none
        if (!localAccountIsPresent) {
            final String localName = "LOCAL";
            final String localType = "LOCAL";

            initAccount(accounts[deviceAccounts.length], localName, localType);
        }
    }

    /**
     * Returns the calendar_id of the event with this _id as a string, or null when the cursor is
     * null or the event is not found.
     */
    @Keep
    public static String getEventCalendar(String eventUID) {

        String calendarUID = null;
        ContentResolver contentResolver = getContentResolver();
        final Cursor eventCursor = contentResolver.query(Events.getUri(),
                new String[]{"calendar_id"},
                "_id=?",
                new String[]{eventUID},
                null);

        if (eventCursor != null) {

            if (eventCursor.moveToFirst()) {

                long calendarId = eventCursor.getLong(eventCursor.getColumnIndex("calendar_id"));
                calendarUID = String.valueOf(calendarId);
            }
            eventCursor.close();
        }

        return calendarUID;
    }

    /**
     * A null filter selects every calendar; otherwise only rows whose calendar_displayName matches
     * through the bound argument are selected. Returns the ids in provider order, or null when
     * nothing matches or the cursor is null.
     */
    @Keep
    public static String[] findCalendarsByName(String nameFilter) {

        ContentResolver contentResolver = getContentResolver();

        String selection = null;
        String[] selectionArgs = null;
        if (nameFilter != null) {
            selection = "calendar_displayName=?";
            selectionArgs = new String[]{nameFilter};
        }

        final Cursor calendarsCursor = contentResolver.query(Calendars.getUri(),
                new String[]{
                        "_id"
                },
                selection,
                selectionArgs,
                null);

        String[] calendarUids = null;

        if (calendarsCursor != null) {
            if (calendarsCursor.moveToFirst()) {
                int index = 0;

                int calIdIndex = calendarsCursor.getColumnIndex("_id");
                calendarUids = new String[calendarsCursor.getCount()];

                do {
                    calendarUids[index++] = String.valueOf(calendarsCursor.getLong(calIdIndex));
                } while (calendarsCursor.moveToNext());
            }
            calendarsCursor.close();
        }

        return calendarUids;
    }

    /**
     * Returns the same shape of result as findCalendarsByName, but query is passed as a raw
     * selection with no arguments, and a null query selects all calendars.
     */
    @Keep
    public static String[] findCalendarsByQuery(String query) {
        ContentResolver contentResolver = getContentResolver();

        final Cursor calendarsCursor = contentResolver.query(Calendars.getUri(),
                new String[]{
                        "_id"
                },
                query,
                null,
                null);

        String[] calendarUids = null;

        if (calendarsCursor != null) {
            if (calendarsCursor.moveToFirst()) {
                int index = 0;

                int calIdIndex = calendarsCursor.getColumnIndex("_id");
                calendarUids = new String[calendarsCursor.getCount()];

                do {
                    calendarUids[index++] = String.valueOf(calendarsCursor.getLong(calIdIndex));
                } while (calendarsCursor.moveToNext());
            }
            calendarsCursor.close();
        }

        return calendarUids;
    }

    /**
     * Picks a default calendar id in two passes, and creates a LOCAL calendar when there is none.
     * The first pass prefers the non-LOCAL calendar with the lowest _id, or else the lowest _id
     * overall. The second pass lets a calendar with more events take over.
     */
    @Keep
    public static String getDefaultCalendar() {

        // calendarId 0 means nothing has been chosen yet, and calendarIsLocal tracks whether the
        // current choice has a LOCAL account type. The map keeps each calendar's LOCAL flag for
        // the event pass.
        long calendarId = 0;
        boolean calendarIsLocal = true;
        Map<Long, Boolean> calendarMapToAccount = new HashMap<Long, Boolean>();

        ContentResolver contentResolver = getContentResolver();
        final Cursor calendarsCursor = contentResolver.query(Calendars.getUri(),
                new String[] {"_id", "account_type"},
                null,
                null,
                "_id ASC");
        if (calendarsCursor != null) {
            if (calendarsCursor.getCount() > 0) {
                int indexId = calendarsCursor.getColumnIndex("_id");
                int indexAccountType = calendarsCursor.getColumnIndex("account_type");

                calendarsCursor.moveToFirst();
                do {
                    long currentId = calendarsCursor.getLong(indexId);
                    boolean isLocal = calendarsCursor.getString(
                            indexAccountType).equalsIgnoreCase("LOCAL");
                    calendarMapToAccount.put(currentId, isLocal);

                    // Example: ids 1 (LOCAL), 2 (other) and 3 (other) pick 1 on the first row
                    // through the calendarId == 0 branch, then switch to 2, the first non-LOCAL
                    // calendar. Calendar 3 is not taken because calendarIsLocal is already false.
                    if (!isLocal && calendarIsLocal) {
                        calendarId = currentId;
                        calendarIsLocal = false;
                    } else if (calendarId == 0) {
                        calendarId = currentId;
                    }
                } while (calendarsCursor.moveToNext());
            }
            calendarsCursor.close();
        }

        // Use the events of each calendar to choose the default one
        if (!calendarMapToAccount.isEmpty()) {
            final Cursor eventsCursor = contentResolver.query(Events.getUri(),
                    new String[]{"calendar_id"},
                    null,
                    null,
                    "calendar_id ASC");
            if (eventsCursor != null) {
                if (eventsCursor.getCount() > 0) {
                    // moreEventsId is the event count of the leading calendar and starts at -1;
                    // counter is the running count of the calendar whose rows are being read.
                    // Example: with leader 5 and rows for calendars 3, 3, 5, the first 3 row gives
                    // counter 1 > -1, so 3 leads with 1. The second 3 row raises that to 2, and
                    // the 5 row gives counter 1, which is not above 2, so 3 stays the leader.
                    long moreEventsId = -1;
                    long counter = 0;
                    long counterId = 0;
                    int columnIndex = eventsCursor.getColumnIndex("calendar_id");

                    eventsCursor.moveToFirst();
                    do {
                        long currentId = eventsCursor.getLong(columnIndex);
                        boolean isLocal = calendarMapToAccount.get(currentId);

                        // Once the leader is non-LOCAL, rows of LOCAL calendars are skipped. So a
                        // LOCAL calendar can lead only when every calendar is LOCAL.
                        if (calendarIsLocal || !isLocal) {
                            // The rows come by calendar_id, so counter counts the events of one
                            // calendar at a time.
                            if (currentId != counterId) {
                                counter = 0;
                                counterId = currentId;
                            }
                            if (currentId == calendarId) {
                                moreEventsId++;
                            } else if (++counter > moreEventsId) {
                                moreEventsId = counter;
                                calendarId = currentId;
                                calendarIsLocal = isLocal;
                            }
                        }

                    } while (eventsCursor.moveToNext());
                }
                eventsCursor.close();
            }
        }

        // Choose the identifier of the default calendar or create one (if necessary) and select it
        String defaultCalendarId = null;
        // calendarId stays 0 only when no calendar row was read. Then a LOCAL/LOCAL calendar in
        // black is created; below API 16 addCalendar returns null, and that null is returned as
        // is.
        if (calendarId != 0)
           defaultCalendarId = String.valueOf(calendarId);
        else
            defaultCalendarId = addCalendar("LOCAL", "LOCAL", "LOCAL",
                    Color.BLACK);

        return defaultCalendarId;
    }

    /**
     * Reads the display name and color into the calendar handle, and the owner's name and type
     * into the account handle, for the calendar with this _id. Returns true only when the row
     * exists.
     */
    @Keep
    public static boolean getCalendar(String calendarId, long account, long calendar) {
        ContentResolver contentResolver = getContentResolver();
        final Cursor calendarCursor = contentResolver.query(Calendars.getUri(),
                new String[]{
                        "account_name",
                        "account_type",
                        "calendar_displayName",
                        "calendar_color"
                },
                "_id=?",
                new String[] {
                        calendarId
                },
                null);

        boolean isRead = false;

        if (calendarCursor != null) {
            if (calendarCursor.moveToFirst()) {
                isRead = true;

                setCalendarName(calendar, calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName")), "calendar_displayName");
                setCalendarColor(calendar, calendarCursor.getInt(calendarCursor.getColumnIndex("calendar_color")), "calendar_color");

                String accountName = calendarCursor.getString(calendarCursor.getColumnIndex("account_name"));
                String accountType = calendarCursor.getString(calendarCursor.getColumnIndex("account_type"));
                initAccount(account, accountName, accountType);
            }
            calendarCursor.close();
        }

        return isRead;
    }

    // In compatibility mode times of non-all-day events are converted between local time and UTC
    @Keep
    public static void setCompatibilityMode(boolean isCompMode) {
        compatibilityMode = isCompMode;
    }
}
