/*
 * Reads and writes calendar event rows in the calendar_events table, joining each read with
 * calendar_rubrics so every returned event carries its rubric's name. Callers construct the
 * adapter, call open() to get a writable database through the private helper, run the create,
 * query and update methods, then call close(). The four query methods share one join and one
 * cursor-to-object loop. They differ only in whether they filter by month or by exact date, and
 * whether they also filter by rubric id.
 */
package ru.pelnevia.magazinecatalog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.pelnevia.magazinecatalog.model.CalendarEvent;

public class CalendarEventDBAdapter {
    public static final String ROW_ID = "_id";
    public static final String DATE = "edate";
    public static final String TYPE = "type";
    public static final String RUBRIC_ID = "rubric_id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    public static final String DATABASE_TABLE = "calendar_events";

    private DatabaseHelper eventDbHelper;
    private SQLiteDatabase eventDb;

    private final Context eventCtx;

    /**
     * Opens the same database file name and version 16 as the helpers of the other adapters shown
     * here. onCreate and onUpgrade do nothing, so the tables this adapter reads and writes must
     * already exist in that file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "calendar.mp3", null, 16);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The schema is not created here.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public CalendarEventDBAdapter(Context ctx) {
        this.eventCtx = ctx;
    }

    /**
     * Must run before any other method, because eventDb and eventDbHelper stay null until here. It
     * returns this so construction and opening can be chained, and getWritableDatabase can throw
     * if the file cannot be opened.
     */
    public CalendarEventDBAdapter open() throws SQLException {
        eventDbHelper = new DatabaseHelper(eventCtx);
        eventDb = eventDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closing the helper also closes the database handed out by open(), so open() must have run
     * first.
     */
    public void close() {
        eventDbHelper.close();
    }

    /**
     * Writes every column, including the caller's id. replace() removes any row clashing on a
     * unique key before inserting, so saving an event whose id already exists overwrites that row
     * instead of failing. Returns the new row id, or -1 on error.
     */
    public long createCalendarEvent(CalendarEvent c) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ROW_ID, c.getId());
        initialValues.put(DATE, c.getDate());
        initialValues.put(TYPE, c.geteType());
        initialValues.put(RUBRIC_ID, c.getRubricId());
        initialValues.put(NAME, c.getName());
        initialValues.put(DESCRIPTION, c.getDescription());

        return eventDb.replace(DATABASE_TABLE, null, initialValues);
    }

    /**
     * yearMonth must use the form YYYY-MM, since strftime('%Y-%m') cuts a stored edate such as
     * YYYY-MM-DD down to that form before comparing. The comma join keeps only events whose
     * rubric_id matches a rubric row. The rubric name is aliased to r_name so it does not clash
     * with the event's own name column from e.*.
     */
    public List<CalendarEvent> getAllEventsForMonth(String yearMonth) {
        String rawQuery = "SELECT e.*, r.name as r_name from calendar_events as e, calendar_rubrics as r " +
                "where e.rubric_id = r._id and strftime('%Y-%m', e.edate) = ?";
        List<CalendarEvent> result = new ArrayList<>();
        Cursor c = eventDb.rawQuery(rawQuery, new String[] {yearMonth});

        // moveToFirst is false for an empty result, so the loop is skipped and an empty list is
        // returned.
        if (c.moveToFirst()) {
            do {
                CalendarEvent ce = new CalendarEvent(c.getInt(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(DATE)),
                        c.getInt(c.getColumnIndex(TYPE)),
                        c.getInt(c.getColumnIndex(RUBRIC_ID)),
                        c.getString(c.getColumnIndex("r_name")),
                        c.getString(c.getColumnIndex(NAME)),
                        c.getString(c.getColumnIndex(DESCRIPTION)));
                result.add(ce);
            } while (c.moveToNext());
        }
        // The cursor is closed once all rows are copied into objects, so the returned list does
        // not depend on it.
        c.close();
        return result;
    }

    /**
     * Compares edate as a plain string with no date function, so fullDate must be written exactly
     * as the dates are stored.
     */
    public List<CalendarEvent> getAllEventsForDate(String fullDate) {
        String rawQuery = "SELECT e.*, r.name as r_name from calendar_events as e, calendar_rubrics as r " +
                "where e.rubric_id = r._id and e.edate = ?";
        List<CalendarEvent> result = new ArrayList<>();
        Cursor c = eventDb.rawQuery(rawQuery, new String[] {fullDate});

        if (c.moveToFirst()) {
            do {
                CalendarEvent ce = new CalendarEvent(c.getInt(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(DATE)),
                        c.getInt(c.getColumnIndex(TYPE)),
                        c.getInt(c.getColumnIndex(RUBRIC_ID)),
                        c.getString(c.getColumnIndex("r_name")),
                        c.getString(c.getColumnIndex(NAME)),
                        c.getString(c.getColumnIndex(DESCRIPTION)));
                result.add(ce);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Arguments bind in placeholder order: the rubric id first, converted to text, then the month
     * string.
     */
    public List<CalendarEvent> getEventsForMonthRubric(String yearMonth, int rubricId) {
        String rawQuery = "SELECT e.*, r.name as r_name from calendar_events as e, calendar_rubrics as r " +
                "where e.rubric_id = r._id and r._id = ? and strftime('%Y-%m', e.edate) = ?";
        List<CalendarEvent> result = new ArrayList<>();
        Cursor c = eventDb.rawQuery(rawQuery, new String[] {String.valueOf(rubricId), yearMonth});

        if (c.moveToFirst()) {
            do {
                CalendarEvent ce = new CalendarEvent(c.getInt(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(DATE)),
                        c.getInt(c.getColumnIndex(TYPE)),
                        c.getInt(c.getColumnIndex(RUBRIC_ID)),
                        c.getString(c.getColumnIndex("r_name")),
                        c.getString(c.getColumnIndex(NAME)),
                        c.getString(c.getColumnIndex(DESCRIPTION)));
                result.add(ce);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    public List<CalendarEvent> getEventsForDateRubric(String fullDate, int rubricId) {
        String rawQuery = "SELECT e.*, r.name as r_name from calendar_events as e, calendar_rubrics as r " +
                "where e.rubric_id = r._id and r._id = ? and e.edate = ?";
        List<CalendarEvent> result = new ArrayList<>();
        // As with the month variant, the rubric id comes first in the argument array to match the
        // first placeholder.
        Cursor c = eventDb.rawQuery(rawQuery, new String[] {String.valueOf(rubricId), fullDate});

        if (c.moveToFirst()) {
            do {
                CalendarEvent ce = new CalendarEvent(c.getInt(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(DATE)),
                        c.getInt(c.getColumnIndex(TYPE)),
                        c.getInt(c.getColumnIndex(RUBRIC_ID)),
                        c.getString(c.getColumnIndex("r_name")),
                        c.getString(c.getColumnIndex(NAME)),
                        c.getString(c.getColumnIndex(DESCRIPTION)));
                result.add(ce);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * The id only selects the row and is never rewritten. Returns true when at least one row
     * changed, and false when no row has that id.
     */
    public boolean updateCalendarEvent(CalendarEvent ce) {
        ContentValues args = new ContentValues();
        args.put(DATE, ce.getDate());
        args.put(TYPE, ce.geteType());
        args.put(RUBRIC_ID, ce.getRubricId());
        args.put(NAME, ce.getName());
        args.put(DESCRIPTION, ce.getDescription());

        return eventDb.update(DATABASE_TABLE, args,
                ROW_ID + "=" + ce.getId(), null) > 0;
    }
}
