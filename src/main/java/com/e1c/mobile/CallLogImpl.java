/*
 * Reads incoming, outgoing and missed calls from the Android call log, newest first. Each row goes
 * to the native addRecordToResult, with the provider's call type turned into the application's
 * 0/1/2 code. getAndroidCallType maps those codes back to the provider's type number as a string.
 * Whether each date is shifted from UTC to the device zone depends on the caller's flag, not on
 * CalendarManagerImpl's field.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.Keep;

import java.util.TimeZone;

public class CallLogImpl {
    // Call types: 0 - outgoing, 1 - incoming, 2 - missed
    public static int getCallType(int androidCallLogType) {

        // Any other provider value keeps the initial 0, the outgoing code.
        int type = 0;
        switch(androidCallLogType) {
            case CallLog.Calls.MISSED_TYPE:
                type = 2;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                type = 1;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                type = 0;
                break;
        }

        return type;
    }

    /**
     * Inverse of getCallType: 1 maps to incoming, 0 to outgoing, and any other value, including 2,
     * to missed. The provider number comes back as a string, for example "3" for missed.
     */
    @Keep
    public static String getAndroidCallType(int type) {
        int androidCallLogType = CallLog.Calls.MISSED_TYPE;
        switch (type) {
            case 1:
                androidCallLogType = CallLog.Calls.INCOMING_TYPE;
                break;
            case 0:
                androidCallLogType = CallLog.Calls.OUTGOING_TYPE;
                break;
        }

        return String.valueOf(androidCallLogType);
    }
    /**
     * Called once per call-log row with the result handle passed into doFindQuery.
     */
    public static native void addRecordToResult(long result, String number, long date, int callType, int duration);
    /**
     * Queries the call log with the caller's optional clause narrowed to provider types 1, 2 and 3
     * (incoming, outgoing, missed), sorted by date descending. Example: "duration>0" becomes
     * "(duration>0) AND (type='1' OR type='2' OR type='3')", and a null clause becomes just the
     * type filter.
     */
    @Keep
    public static void doFindQuery(String where, long result, boolean isUseCompatibilityMode)
    {
        String typeFilter = "(type='1' OR type='2' OR type='3')";
        // The caller's clause goes in parentheses, so that an OR inside it cannot let other types in.
        if (where == null) {
            where = typeFilter;
        } else {
            where = "(" + where + ") AND " + typeFilter;
        }

        // On Samsung devices keep only records with logtype 100
        if (Build.MANUFACTURER.contains("samsung") || Build.MANUFACTURER.contains("Samsung")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                where += " AND logtype='100'";
            }
        }

        final Cursor cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {
                        "number",        // NUMBER
                        "date",          // DATE
                        "type",          // TYPE
                        "duration"
                },
                where,                   // WHERE
                null,
                "date DESC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Walks exactly getCount rows after moveToFirst, advancing once per pass; the
                // column indexes are looked up again on every row.
                int ind = 0;
                while (ind < cursor.getCount()) {

                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    long date = cursor.getLong(cursor.getColumnIndex("date"));
                    int callType = cursor.getInt(cursor.getColumnIndex("type"));
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    // In compatibility mode the date is converted from UTC to local time
                    if (isUseCompatibilityMode) {
                        date = CalendarManagerImpl.convertTime(date, "UTC", TimeZone.getDefault().getID());
                    }
                    addRecordToResult(result, number, date, getCallType(callType), duration);
                    cursor.moveToNext();
                    ind++;
                }
            }
            cursor.close();
        }
    }
}
