// Stand-in for the device's calendar provider (authority com.android.calendar): calendars, events, reminders and attendees.
package engine;

import java.util.List;

/**
 * Deleting a calendar deletes its events through the trigger, but those events' reminders and
 * attendees stay behind, unlike on a device.
 */
public class CalendarProvider extends SqlProvider {
    public CalendarProvider() {
        super("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, name TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
                        + " dtend INTEGER, eventLocation TEXT, description TEXT, allDay INTEGER, rrule TEXT,"
                        + " organizer TEXT, eventTimezone TEXT, duration TEXT, _sync_id TEXT)",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER)",
                "CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT)",
                "CREATE TRIGGER calendar_deleted AFTER DELETE ON calendars BEGIN"
                        + " DELETE FROM events WHERE calendar_id=old._id; END");
    }

    @Override
    protected String[] route(List<String> segments) {
        return tableOrRow(segments, "calendars", "events", "reminders", "attendees");
    }
}
