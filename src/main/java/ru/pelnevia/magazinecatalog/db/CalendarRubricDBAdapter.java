/*
 * Stores and reads calendar rubrics in calendar_rubrics, keeping two flags per rubric:
 * is_fav_online, filled from the rubric's isPopular value, and is_fav_user, the user's own choice.
 * open() must run before any other call, and close() after. The helper uses the same file name and
 * version as the other adapters. Create and update write only the id, name and online flag, while
 * the user flag changes only through setFavorited, so refreshing rubric data keeps the user's
 * choice.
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

import ru.pelnevia.magazinecatalog.model.CalendarRubric;

public class CalendarRubricDBAdapter {

    public static final String ROW_ID = "_id";
    public static final String NAME = "name";
    public static final String IS_FAV_ONLINE = "is_fav_online";
    public static final String IS_FAV_USER = "is_fav_user";

    public static final String DATABASE_TABLE = "calendar_rubrics";

    private DatabaseHelper rubricDbHelper;
    private SQLiteDatabase rubricDb;

    private final Context rubricCtx;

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

    public CalendarRubricDBAdapter(Context ctx) {
        this.rubricCtx = ctx;
    }

    public CalendarRubricDBAdapter open() throws SQLException {
        rubricDbHelper = new DatabaseHelper(rubricCtx);
        rubricDb = rubricDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        rubricDbHelper.close();
    }

    /**
     * insert() returns -1 instead of throwing when a row with this id already exists, and that row
     * is left unchanged. Use updateCalendarRubric to change it.
     */
    public long createCalendarRubric(CalendarRubric c) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ROW_ID, c.getId());
        initialValues.put(NAME, c.getName());
        // The boolean is stored as 1 or 0, which getAllRubrics reads back as getInt greater than
        // 0.
        initialValues.put(IS_FAV_ONLINE, c.isPopular());

        return rubricDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Reads every column of every rubric with no filter or ordering, and an empty table yields an
     * empty list.
     */
    public List<CalendarRubric> getAllRubrics() {
        List<CalendarRubric> result = new ArrayList<>();
        Cursor c = rubricDb.query(DATABASE_TABLE, null, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                CalendarRubric r = new CalendarRubric(c.getInt(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(NAME)),
                        c.getInt(c.getColumnIndex(IS_FAV_ONLINE)) > 0,
                        c.getInt(c.getColumnIndex(IS_FAV_USER)) > 0);
                result.add(r);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Returns true only when a row with that id exists and was updated.
     */
    public boolean setFavorited(int rubricId, boolean favorited) {
        ContentValues args = new ContentValues();
        args.put(IS_FAV_USER, favorited ? 1 : 0);

        return rubricDb.update(DATABASE_TABLE, args,
                ROW_ID + "=" + rubricId, null) > 0;
    }

    /**
     * The id is bound as a text query argument. A null id or an id with no matching row gives
     * false; otherwise the single projected column is read at index 0.
     */
    public boolean isFavorited(String rubricId) {
        boolean result = false;
        if (rubricId == null) {
            return result;
        }
        Cursor c = rubricDb.query(DATABASE_TABLE, new String[] {IS_FAV_USER}, ROW_ID + "=?", new String[] {rubricId}, null, null, null);

        if (c.moveToFirst()) {
            result = (c.getInt(0) > 0);
        }
        c.close();
        return result;
    }

    public boolean updateCalendarRubric(CalendarRubric c) {
        ContentValues args = new ContentValues();
        args.put(NAME, c.getName());
        args.put(IS_FAV_ONLINE, c.isPopular());

        return rubricDb.update(DATABASE_TABLE, args,
                ROW_ID + "=" + c.getId(), null) > 0;
    }

}
