package ru.pelnevia.magazinecatalog.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.pelnevia.magazinecatalog.model.BuiltinCalendarEvent;

/**
 * Reads and deletes events of the device calendar through the Calendar provider.
 */
public class CalendarUtility {
    private static final Uri EVENTS_URI = Uri.parse("content://com.android.calendar/events");

    /**
     * Every event of the device calendar with its day as yyyy-MM-dd; all-day events are stored
     * at UTC midnight, so their day is read in UTC. No provider gives an empty list.
     */
    public static List<BuiltinCalendarEvent> readCalendarEvent(Context context) {
        List<BuiltinCalendarEvent> result = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(EVENTS_URI,
                new String[]{"calendar_id", "title", "dtstart", "allDay"}, null, null, null);
        if (cursor == null) {
            return result;
        }
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        while (cursor.moveToNext()) {
            SimpleDateFormat day = cursor.getInt(3) != 0 ? utc : local;
            result.add(new BuiltinCalendarEvent(cursor.getString(0), cursor.getString(1),
                    day.format(new Date(cursor.getLong(2)))));
        }
        cursor.close();
        return result;
    }

    public static int deleteEvent(Context context, String calendarId, String title) {
        return context.getContentResolver().delete(EVENTS_URI, "calendar_id=? AND title=?",
                new String[]{calendarId, title});
    }
}
