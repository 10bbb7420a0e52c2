// Stand-in for the native engine's calendars and accounts: it keeps them by handle and serves CalendarManagerImpl's natives.
package engine;

import com.e1c.mobile.CalendarManagerImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each native logs its call, then writes into the Calendar or Account stored under that handle in
 * Engine; fieldName is only logged.
 */
@Implements(CalendarManagerImpl.class)
public class ShadowCalendarManagerImpl {
    /** An engine calendar. */
    public static class Calendar {
        public String name;
        public int color;

        @Override
        public String toString() {
            return name + " " + color;
        }
    }

    /** An engine account. */
    public static class Account {
        public String name;
        public String type;

        @Override
        public String toString() {
            return name + " " + type;
        }
    }

    @Implementation
    protected static void setCalendarName(long calendar, String name, String fieldName) {
        Engine.record("CalendarManagerImpl.setCalendarName", calendar, name, fieldName);
        Engine.<Calendar>get(calendar).name = name;
    }

    @Implementation
    protected static void setCalendarColor(long calendar, int color, String fieldName) {
        Engine.record("CalendarManagerImpl.setCalendarColor", calendar, color, fieldName);
        Engine.<Calendar>get(calendar).color = color;
    }

    @Implementation
    protected static void initAccount(long account, String accountName, String accountType) {
        Engine.record("CalendarManagerImpl.initAccount", account, accountName, accountType);
        Account a = Engine.get(account);
        a.name = accountName;
        a.type = accountType;
    }
}
