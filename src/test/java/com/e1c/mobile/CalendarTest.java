/*
 * Checks CalendarManagerImpl against the calendar content provider registered by
 * Providers.register, reading the stored rows back through App.sActivity's content resolver.
 * Events, calendars and accounts go in and out as Engine.put handles; getters fill the objects
 * behind those handles. setUp resets the journal, launches the app, clears
 * CalendarManagerImpl.contentResolver and turns compatibility mode off. The tests change the
 * default time zone, which tearDown restores.
 */
package com.e1c.mobile;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import engine.Engine;
import engine.Providers;
import engine.ShadowCalendarManagerImpl;
import engine.ShadowCalendarManagerImpl.Account;
import engine.ShadowCalendarManagerImpl.Calendar;
import engine.ShadowEventImpl;
import engine.ShadowEventImpl.Event;
import engine.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * One hour in milliseconds.
     */
    static final long H = 3600000L;
    /**
     * A fixed start time in epoch milliseconds, so the expected rows are exact numbers.
     */
    static final long START = 1750000000000L;
    /**
     * The default zone as it was when the instance was built; tearDown puts it back.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Providers.register();
        Start.launch(null);
        CalendarManagerImpl.contentResolver = null;
        CalendarManagerImpl.setCompatibilityMode(false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Every event made here carries the Europe/Moscow zone unless a test changes it.
     */
    static Event event(String subject, long start, long end) {
        Event e = new Event();
        e.subject = subject;
        e.start = start;
        e.end = end;
        e.timeZone = "Europe/Moscow";
        return e;
    }

    /**
     * Reads the given columns of a table in _id order and joins each row's values with spaces. A
     * null in a later column prints as "null", as dtend does for the weekly row. The first column
     * must not be null, because the StringBuilder constructor rejects a null string.
     */
    static List<String> rows(String table, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = App.sActivity.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table), columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++) {
                    row.append(' ').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void eventsAreAddedReadUpdatedFoundAndDeleted() {
        // A default zone different from the event's Moscow zone makes the fallback visible once an
        // event is saved with no zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"));
        String calendarId = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Work", 5);
        Event saved = event("Meeting", START, START + H);
        saved.location = "Room 1";
        saved.reminders = new int[]{15, 60};
        saved.attendees = new String[]{"b@x.ru", "me@x.ru"};

        // The two reminders become two reminder rows under the new event id.
        String id = CalendarManagerImpl.addEvent(calendarId, Engine.put(saved));

        assertEquals(Arrays.asList(calendarId + " Meeting " + START + " " + (START + H) + " Room 1 Europe/Moscow"),
                rows("events", "calendar_id", "title", "dtstart", "dtend", "eventLocation", "eventTimezone"));
        assertEquals(Arrays.asList(id + " 15", id + " 60"), rows("reminders", "event_id", "minutes"));
        Event read = new Event();
        Account account = new Account();
        assertEquals(true, CalendarManagerImpl.getEvent(id, Engine.put(read), Engine.put(account)));
        saved.attendees = new String[]{"b@x.ru"};
        assertEquals(saved.toString(), read.toString());
        assertEquals("me@x.ru com.x", account.toString());
        // An unknown id returns false; a 0 account handle asks for no account.
        assertEquals(false, CalendarManagerImpl.getEvent("99", Engine.put(new Event()), 0));

        Event changed = event("Call", START, START + 2 * H);
        changed.reminders = new int[]{5};
        changed.timeZone = null;
        // The update replaces all values: the null zone is stored as the default
        // Asia/Yekaterinburg, the reminders become the single 5, and the attendees are removed
        // because none were given.
        CalendarManagerImpl.updateEvent(id, Engine.put(changed));

        assertEquals(Arrays.asList(calendarId + " Call " + (START + 2 * H) + " Asia/Yekaterinburg"),
                rows("events", "calendar_id", "title", "dtend", "eventTimezone"));
        assertEquals(Arrays.asList(id + " 5"), rows("reminders", "event_id", "minutes"));
        assertEquals(0, rows("attendees", "event_id").size());
        // findEvents takes a selection string for the events table.
        assertArrayEquals(new String[]{id}, CalendarManagerImpl.findEvents("title='Call'"));
        assertEquals(calendarId, CalendarManagerImpl.getEventCalendar(id));

        CalendarManagerImpl.deleteEvent(id);

        // With no events left the search returns null rather than an empty array, and the deleted
        // event's reminders are gone too.
        assertNull(CalendarManagerImpl.findEvents(null));
        assertEquals(0, rows("reminders", "event_id").size());
    }

    @Test
    public void compatibilityModeShiftsTimedEventsOnlyAndARecurringEventKeepsItsRuleAndDuration() {
        // Under Europe/Moscow, 3 hours ahead of UTC, the timed and weekly rows below are stored 3
        // hours earlier than START.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        CalendarManagerImpl.setCompatibilityMode(true);
        Event allDay = event("All day", START, START + 24 * H);
        allDay.allDay = true;
        Event weekly = event("Weekly", START, START + H);
        weekly.recurrence = 2;
        List<Event> saved = Arrays.asList(event("Timed", START, START + H), allDay, weekly);

        for (Event e : saved) {
            String id = CalendarManagerImpl.addEvent("1", Engine.put(e));
            Event read = new Event();
            CalendarManagerImpl.getEvent(id, Engine.put(read), 0);
            // Reading back in the same mode undoes the shift, so each event compares equal to what
            // was saved.
            assertEquals(e.toString(), read.toString());
        }
        // The all-day row keeps START unshifted. Recurrence 2 is stored as FREQ=WEEKLY with no
        // dtend and a duration of P3600S, one hour.
        assertEquals(Arrays.asList((START - 3 * H) + " " + (START - 2 * H) + " 0 null null", START + " " + (START + 24 * H) + " 1 null null",
                (START - 3 * H) + " null 0 FREQ=WEEKLY P3600S"), rows("events", "dtstart", "dtend", "allDay", "rrule", "duration"));

        ContentValues monthly = new ContentValues();
        monthly.put("dtstart", START);
        monthly.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=5");
        monthly.put("duration", "P1DT2H");
        // A row inserted directly, with no end and a duration in place of one.
        Uri uri = App.sActivity.getContentResolver().insert(CalendarManagerImpl.Events.getUri(), monthly);
        CalendarManagerImpl.setCompatibilityMode(false);
        Event read = new Event();
        CalendarManagerImpl.getEvent(uri.getLastPathSegment(), Engine.put(read), 0);
        // P1DT2H is 1 day plus 2 hours, so the end is START + 26 H; the monthly rule reads back as
        // recurrence 3.
        assertEquals(3 + " " + (START + 26 * H), read.recurrence + " " + read.end);
        monthly.put("duration", "-");
        uri = App.sActivity.getContentResolver().insert(CalendarManagerImpl.Events.getUri(), monthly);
        // A duration that does not parse leaves the end equal to the start.
        CalendarManagerImpl.getEvent(uri.getLastPathSegment(), Engine.put(read), 0);
        assertEquals(START, read.end);
    }

    @Test
    public void calendarsAreAddedReadUpdatedFoundAndDeletedAndAccountsAreTheDeviceOnesAndALocalOne() {
        assertEquals(true, CalendarManagerImpl.calendarEditingSupported());
        String id = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Work", 0xFF0000FF);
        // The update changes the name to Job and the color to 7.
        CalendarManagerImpl.updateCalendar(id, "Job", 7);
        String other = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Home", 1);
        Calendar calendar = new Calendar();
        Account account = new Account();

        assertEquals(true, CalendarManagerImpl.getCalendar(id, Engine.put(account), Engine.put(calendar)));
        assertEquals("Job 7 me@x.ru com.x", calendar + " " + account);
        assertArrayEquals(new String[]{id}, CalendarManagerImpl.findCalendarsByName("Job"));
        // A null name finds every calendar, in id order.
        assertArrayEquals(new String[]{id, other}, CalendarManagerImpl.findCalendarsByName(null));
        assertArrayEquals(new String[]{other}, CalendarManagerImpl.findCalendarsByQuery("calendar_color=1"));

        CalendarManagerImpl.addEvent(id, Engine.put(event("E", START, START + H)));
        // Deleting a calendar also removes its events, as the empty findEvents result shows.
        CalendarManagerImpl.deleteCalendar(id);

        // A missing calendar returns false, and 0 handles ask for nothing to be filled.
        assertEquals(false, CalendarManagerImpl.getCalendar(id, 0, 0));
        assertNull(CalendarManagerImpl.findEvents(null));
        assertArrayEquals(new String[]{other}, CalendarManagerImpl.findCalendarsByQuery(null));

        shadowOf(AccountManager.get(App.sActivity)).addAccount(new android.accounts.Account("me@x.ru", "com.x"));
        Account[] accounts = new Account[3];
        long[] handles = new long[3];
        for (int i = 0; i < 3; i++) {
            handles[i] = Engine.put(accounts[i] = new Account());
        }
        // Two accounts: the device's one account plus the local one. getCalendarAccounts fills the
        // handles in that order, and getLocalCalendarAccount fills the third with LOCAL.
        assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
        CalendarManagerImpl.getCalendarAccounts(handles);
        CalendarManagerImpl.getLocalCalendarAccount(handles[2]);
        assertEquals("[me@x.ru com.x, LOCAL LOCAL, LOCAL LOCAL]", Arrays.toString(accounts));
    }

    @Test
    public void theDefaultCalendarIsTheNonLocalOneWithMostEventsOrANewLocalOne() {
        // With no calendars at all the first call makes a LOCAL calendar; the second call returns
        // it without adding a row.
        String local = CalendarManagerImpl.getDefaultCalendar();
        assertEquals(Arrays.asList("LOCAL LOCAL LOCAL"), rows("calendars", "account_name", "account_type", "calendar_displayName"));
        assertEquals(local, CalendarManagerImpl.getDefaultCalendar());

        String first = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "A", 1);
        String second = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "B", 1);
        String third = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "C", 1);
        // With no events yet, the first non-local calendar is chosen.
        assertEquals(first, CalendarManagerImpl.getDefaultCalendar());
        for (String calendarId : new String[]{local, local, local, first, first, second, third}) {
            CalendarManagerImpl.addEvent(calendarId, Engine.put(event("E", START, START + H)));
        }
        // Local has 3 events but is not a candidate, so first wins with 2 over 1 and 1.
        assertEquals(first, CalendarManagerImpl.getDefaultCalendar());
        CalendarManagerImpl.addEvent(third, Engine.put(event("E", START, START + H)));
        CalendarManagerImpl.addEvent(third, Engine.put(event("E", START, START + H)));
        // Two more events give third 3 against first's 2, so third becomes the default.
        assertEquals(third, CalendarManagerImpl.getDefaultCalendar());
    }
}
