/*
 * Creates and versions the SQLite database whose news, calendar_rubrics and calendar_events tables
 * the three table adapters share; the column names come from their constants. DatabaseHelper
 * builds every table from CREATE on the first open. When DATABASE_VERSION rises, it drops each
 * table named in TABLES and rebuilds them, so all stored rows are lost on upgrade. open builds the
 * helper and must run before close, which uses it.
 */
package ru.pelnevia.magazinecatalog.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of the shared calendar database: the news, calendar_rubrics and calendar_events
 * tables that the three table adapters read and write. Open it once before them.
 */
public class DBAdapter {
    /**
     * The file name given to SQLiteOpenHelper. Changing it makes the app open a new, empty
     * database.
     */
    private static final String DATABASE_NAME = "calendar.mp3";
    /**
     * Raising this number runs onUpgrade on installed copies, which throws away read flags,
     * favourites and stored events.
     */
    private static final int DATABASE_VERSION = 16;

    /**
     * Each table built by CREATE must be listed here. Otherwise onUpgrade leaves it in place and
     * the plain CREATE TABLE in onCreate fails because the table already exists.
     */
    private static final String[] TABLES = {NewsDBAdapter.DATABASE_TABLE,
            CalendarRubricDBAdapter.DATABASE_TABLE, CalendarEventDBAdapter.DATABASE_TABLE};

    /**
     * INTEGER PRIMARY KEY makes each id the rowid. The read and favourite flags default to 0, so a
     * row inserted without them counts as unread and not favourite.
     */
    private static final String[] CREATE = {
            "CREATE TABLE " + NewsDBAdapter.DATABASE_TABLE + " ("
                    + NewsDBAdapter.ROW_ID + " INTEGER PRIMARY KEY, "
                    + NewsDBAdapter.READ + " INTEGER DEFAULT 0, "
                    + NewsDBAdapter.TITLE + " TEXT, "
                    + NewsDBAdapter.DATE + " TEXT, "
                    + NewsDBAdapter.CONTENT + " TEXT)",
            "CREATE TABLE " + CalendarRubricDBAdapter.DATABASE_TABLE + " ("
                    + CalendarRubricDBAdapter.ROW_ID + " INTEGER PRIMARY KEY, "
                    + CalendarRubricDBAdapter.NAME + " TEXT, "
                    + CalendarRubricDBAdapter.IS_FAV_ONLINE + " INTEGER DEFAULT 0, "
                    + CalendarRubricDBAdapter.IS_FAV_USER + " INTEGER DEFAULT 0)",
            "CREATE TABLE " + CalendarEventDBAdapter.DATABASE_TABLE + " ("
                    + CalendarEventDBAdapter.ROW_ID + " INTEGER PRIMARY KEY, "
                    + CalendarEventDBAdapter.DATE + " TEXT, "
                    + CalendarEventDBAdapter.TYPE + " INTEGER, "
                    + CalendarEventDBAdapter.RUBRIC_ID + " INTEGER, "
                    + CalendarEventDBAdapter.NAME + " TEXT, "
                    + CalendarEventDBAdapter.DESCRIPTION + " TEXT)"};

    /**
     * Stays null until open runs.
     */
    private DatabaseHelper dbHelper;

    private final Context ctx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls this only when the file has no schema version yet.
            for (String sql : CREATE) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The whole schema is dropped whatever oldVersion is; nothing is migrated.
            for (String table : TABLES) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }
            onCreate(db);
        }
    }

    /**
     * Only keeps the context; no database is touched until open.
     */
    public DBAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public DBAdapter open() throws SQLException {
        // A new helper is made on every open; getWritableDatabase then creates the file or
        // upgrades it to DATABASE_VERSION.
        dbHelper = new DatabaseHelper(ctx);
        // Opening for writing is what creates the tables on the first start.
        dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Throws NullPointerException if open was never called.
        dbHelper.close();
    }
}
