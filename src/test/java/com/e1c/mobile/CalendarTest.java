package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import engine.Engine;
import engine.Providers;
import engine.ShadowCalendarManagerImpl;
import engine.ShadowCalendarManagerImpl.Calendar;
import engine.ShadowEventImpl;
import engine.ShadowEventImpl.Event;
import engine.Start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowCalendarManagerImpl.class, ShadowEventImpl.class})
public class CalendarTest {
    static final long HOUR = 3600000L;
    static final long START = 1750000000000L;
    final TimeZone zone = TimeZone.getDefault();
    ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        Providers.register();
        resolver = Start.launch(null).getContentResolver();
        CalendarManagerImpl.contentResolver = null;
        CalendarManagerImpl.setCompatibilityMode(false);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    static Event event(String subject, long start, long end) {
        Event e = new Event();
        e.subject = subject;
        e.start = start;
        e.end = end;
        e.timeZone = "Europe/Moscow";
        return e;
    }

    /** The given columns of the rows of a calendar table, each row as "a b c". */
    List<String> rows(String table, String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse("content://com.android.calendar/" + table), columns, selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : " ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static ShadowCalendarManagerImpl.Account account() {
        return new ShadowCalendarManagerImpl.Account();
    }

    @Test
    public void eventsAreAddedReadUpdatedFoundAndDeleted() {
        String calendarId = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Work", 5);
        Event saved = event("Meeting", START, START + HOUR);
        saved.location = "Room 1";
        saved.description = "Plan";
        saved.organizer = "me@x.ru";
        saved.reminders = new int[]{15, 60};
        saved.attendees = new String[]{"b@x.ru", "me@x.ru"};

        String id = CalendarManagerImpl.addEvent(calendarId, Engine.put(saved));

        assertEquals(Arrays.asList(calendarId + " Meeting " + START + " " + (START + HOUR) + " Room 1 Plan 0 null me@x.ru Europe/Moscow null"),
                rows("events", null, "calendar_id", "title", "dtstart", "dtend", "eventLocation", "description", "allDay", "rrule",
                        "organizer", "eventTimezone", "duration"));
        assertEquals(Arrays.asList(id + " 15", id + " 60"), rows("reminders", null, "event_id", "minutes"));

        Event read = new Event();
        ShadowCalendarManagerImpl.Account account = account();
        assertTrue(CalendarManagerImpl.getEvent(id, Engine.put(read), Engine.put(account)));
        assertEquals("Meeting Room 1 Plan me@x.ru Europe/Moscow " + START + " " + (START + HOUR) + " false 0",
                read.subject + " " + read.location + " " + read.description + " " + read.organizer + " " + read.timeZone
                        + " " + read.start + " " + read.end + " " + read.allDay + " " + read.recurrence);
        assertArrayEquals(saved.reminders, read.reminders);
        assertArrayEquals(new String[]{"b@x.ru"}, read.attendees);
        assertEquals("me@x.ru com.x", account.name + " " + account.type);
        assertEquals(false, CalendarManagerImpl.getEvent("999", Engine.put(new Event()), Engine.put(account())));

        Event changed = event("Call", START, START + 2 * HOUR);
        changed.reminders = new int[]{5};
        CalendarManagerImpl.updateEvent(id, Engine.put(changed));

        assertEquals(Arrays.asList(calendarId + " Call " + (START + 2 * HOUR)), rows("events", null, "calendar_id", "title", "dtend"));
        assertEquals(Arrays.asList(id + " 5"), rows("reminders", null, "event_id", "minutes"));
        assertEquals(0, rows("attendees", null, "event_id").size());
        assertArrayEquals(new String[]{id}, CalendarManagerImpl.findEvents("title='Call'"));
        assertEquals(calendarId, CalendarManagerImpl.getEventCalendar(id));

        CalendarManagerImpl.deleteEvent(id);

        assertNull(CalendarManagerImpl.findEvents(null));
        assertNull(CalendarManagerImpl.getEventCalendar(id));
        assertEquals(0, rows("reminders", null, "event_id").size());
    }

    @Test
    public void compatibilityModeStoresTimedEventsInUtcButNotAllDayOnesAndARecurringEventKeepsItsRuleAndDuration() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        CalendarManagerImpl.setCompatibilityMode(true);
        Event timed = event("Timed", START, START + HOUR);
        Event allDay = event("All day", START, START + 24 * HOUR);
        allDay.allDay = true;
        Event weekly = event("Weekly", START, START + HOUR);
        weekly.recurrence = 2;

        String timedId = CalendarManagerImpl.addEvent("1", Engine.put(timed));
        String allDayId = CalendarManagerImpl.addEvent("1", Engine.put(allDay));
        String weeklyId = CalendarManagerImpl.addEvent("1", Engine.put(weekly));

        assertEquals(Arrays.asList((START - 3 * HOUR) + " " + (START - 2 * HOUR) + " 0 null null",
                        START + " " + (START + 24 * HOUR) + " 1 null null",
                        (START - 3 * HOUR) + " null 0 FREQ=WEEKLY P3600S"),
                rows("events", null, "dtstart", "dtend", "allDay", "rrule", "duration"));
        for (String id : new String[]{timedId, allDayId, weeklyId}) {
            Event read = new Event();
            CalendarManagerImpl.getEvent(id, Engine.put(read), Engine.put(account()));
            assertEquals(read.subject, START, read.start);
            assertEquals(read.subject, read.subject.equals("All day") ? START + 24 * HOUR : START + HOUR, read.end);
        }

        ContentValues monthly = new ContentValues();
        monthly.put("calendar_id", 1);
        monthly.put("dtstart", START);
        monthly.put("rrule", "FREQ=MONTHLY;BYMONTHDAY=5");
        monthly.put("duration", "P1DT2H");
        Uri uri = resolver.insert(Uri.parse("content://com.android.calendar/events"), monthly);
        CalendarManagerImpl.setCompatibilityMode(false);
        Event read = new Event();
        CalendarManagerImpl.getEvent(uri.getLastPathSegment(), Engine.put(read), Engine.put(account()));
        assertEquals(3, read.recurrence);
        assertEquals(START + 26 * HOUR, read.end);
    }

    @Test
    public void calendarsAreAddedReadUpdatedFoundAndDeleted() {
        assertTrue(CalendarManagerImpl.calendarEditingSupported());
        String id = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Work", 0xFF0000FF);
        Calendar calendar = new Calendar();
        ShadowCalendarManagerImpl.Account account = account();

        assertTrue(CalendarManagerImpl.getCalendar(id, Engine.put(account), Engine.put(calendar)));
        assertEquals("Work " + 0xFF0000FF + " me@x.ru com.x", calendar.name + " " + calendar.color + " " + account.name + " " + account.type);

        CalendarManagerImpl.updateCalendar(id, "Job", 7);
        CalendarManagerImpl.getCalendar(id, Engine.put(account()), Engine.put(calendar));
        assertEquals("Job 7", calendar.name + " " + calendar.color);
        String other = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "Home", 1);
        assertArrayEquals(new String[]{id}, CalendarManagerImpl.findCalendarsByName("Job"));
        assertArrayEquals(new String[]{id, other}, CalendarManagerImpl.findCalendarsByName(null));
        assertArrayEquals(new String[]{other}, CalendarManagerImpl.findCalendarsByQuery("calendar_color=1"));
        assertNull(CalendarManagerImpl.findCalendarsByName("None"));

        CalendarManagerImpl.deleteCalendar(id);

        assertEquals(false, CalendarManagerImpl.getCalendar(id, Engine.put(account()), Engine.put(new Calendar())));
        assertArrayEquals(new String[]{other}, CalendarManagerImpl.findCalendarsByQuery(null));
    }

    @Test
    public void theDefaultCalendarIsTheNonLocalOneWithMostEventsOrANewLocalOne() {
        String local = CalendarManagerImpl.getDefaultCalendar();
        assertEquals(Arrays.asList("LOCAL LOCAL LOCAL"), rows("calendars", null, "account_name", "account_type", "calendar_displayName"));
        assertEquals(local, CalendarManagerImpl.getDefaultCalendar());

        String first = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "A", 1);
        assertEquals(first, CalendarManagerImpl.getDefaultCalendar());
        String second = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "B", 1);
        String third = CalendarManagerImpl.addCalendar("me@x.ru", "com.x", "C", 1);
        for (String calendarId : new String[]{local, local, local, first, first, second, third}) {
            CalendarManagerImpl.addEvent(calendarId, Engine.put(event("E", START, START + HOUR)));
        }
        assertEquals(first, CalendarManagerImpl.getDefaultCalendar());
        CalendarManagerImpl.addEvent(third, Engine.put(event("E", START, START + HOUR)));
        CalendarManagerImpl.addEvent(third, Engine.put(event("E", START, START + HOUR)));
        assertEquals(third, CalendarManagerImpl.getDefaultCalendar());
    }

    @Test
    public void calendarAccountsAreTheDeviceOnesAndALocalOne() {
        shadowOf(AccountManager.get(App.sActivity)).addAccount(new Account("me@x.ru", "com.x"));
        int n = CalendarManagerImpl.getCalendarAccountsNum();
        ShadowCalendarManagerImpl.Account[] accounts = {account(), account()};
        long[] handles = {Engine.put(accounts[0]), Engine.put(accounts[1])};

        CalendarManagerImpl.getCalendarAccounts(handles);

        assertEquals(2, n);
        assertEquals("me@x.ru com.x LOCAL LOCAL", accounts[0].name + " " + accounts[0].type + " " + accounts[1].name + " " + accounts[1].type);
        shadowOf(AccountManager.get(App.sActivity)).addAccount(new Account("local", "Local"));
        assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
        ShadowCalendarManagerImpl.Account local = account();
        CalendarManagerImpl.getLocalCalendarAccount(Engine.put(local));
        assertEquals("LOCAL LOCAL", local.name + " " + local.type);
    }
}
