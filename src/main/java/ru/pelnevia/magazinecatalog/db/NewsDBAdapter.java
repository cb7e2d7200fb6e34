/*
 * Keeps a local copy of news items in the news table, along with a read flag for each item. New
 * items come in through saveNewsItem marked unread, and setNewsRead changes the flag.
 * getNewsReadStatus and getAllNews read the flag back, the latter with the highest id first. As
 * with the other adapters, open() must be called before any query and close() afterwards.
 */
package ru.pelnevia.magazinecatalog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

import ru.pelnevia.magazinecatalog.model.NewsItem;

public class NewsDBAdapter {
    public static final String TITLE = "title";
    public static final String DATE = "date";
    public static final String CONTENT = "content";
    public static final String READ = "read"; //0 or 1
    public static final String ROW_ID = "_id";

    public static final String DATABASE_TABLE = "news";

    private DatabaseHelper jDbHelper;
    private SQLiteDatabase jDb;

    private final Context jCtx;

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

    public NewsDBAdapter(Context ctx) {
        this.jCtx = ctx;
    }

    public NewsDBAdapter open() throws SQLException {
        jDbHelper = new DatabaseHelper(jCtx);
        jDb = jDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        jDbHelper.close();
    }

    /**
     * Returns the number of rows changed, so 0 means no news item has that id.
     */
    public long setNewsRead(int id, boolean read) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(READ, read ? 1 : 0);

        return jDb.update(DATABASE_TABLE, initialValues, ROW_ID + "=" + id, null);

    }

    /**
     * True when at least one row has this id; only the id column is fetched.
     */
    public boolean exist(int id) {
        Cursor c = jDb.query(DATABASE_TABLE, new String[]{ROW_ID}, ROW_ID + "=" + id, null, null, null, null);
        boolean exist = c.moveToFirst();
        c.close();
        return exist;
    }

    /**
     * A newly saved item is always stored unread. insert() returns -1 without altering anything
     * when the id is already present, so saving a known item again keeps its read flag. exist()
     * lets a caller check first.
     */
    public long saveNewsItem(NewsItem ni) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ROW_ID, ni.id);
        initialValues.put(READ, 0);
        initialValues.put(TITLE, ni.title);
        initialValues.put(DATE, ni.date);
        initialValues.put(CONTENT, ni.content);

        return jDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Maps each stored id to its read flag, with indices 0 and 1 following the projection order of
     * _id then read. Example: rows (5, 1) and (6, 0) give 5 mapped to true and 6 mapped to false.
     */
    public SparseBooleanArray getNewsReadStatus() {
        SparseBooleanArray result = new SparseBooleanArray();
        Cursor c = jDb.query(DATABASE_TABLE, new String[] {ROW_ID, READ}, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                result.put(c.getInt(0), c.getInt(1) > 0);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    /**
     * Results are sorted by _id descending, and the id is read with getString before being handed
     * to the NewsItem constructor.
     */
    public List<NewsItem> getAllNews() {
        List<NewsItem> result = new ArrayList<>();
        Cursor c = jDb.query(DATABASE_TABLE, new String[] {ROW_ID, READ, TITLE, DATE, CONTENT}, null, null, null, null, ROW_ID + " DESC");

        if (c.moveToFirst()) {
            do {
                NewsItem ni = new NewsItem(c.getString(c.getColumnIndex(ROW_ID)),
                        c.getString(c.getColumnIndex(TITLE)),
                        c.getString(c.getColumnIndex(DATE)),
                        c.getString(c.getColumnIndex(CONTENT)));
                // The read flag is not passed to the constructor, so it is applied afterwards with
                // setRead.
                ni.setRead(c.getInt(c.getColumnIndex(READ)) > 0);
                result.add(ni);
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
}
