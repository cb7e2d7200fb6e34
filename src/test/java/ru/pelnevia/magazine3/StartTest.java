/*
 * Launches the app and checks its first state: the SQLite database has the news and calendar
 * tables, the first tab button is selected with a NewsListFragment under the tag archive_fragment,
 * and the news list fills from the local backend.
 */
package ru.pelnevia.magazine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.pelnevia.magazinecatalog.fragments.NewsListFragment;
import ru.pelnevia.magazinecatalog.model.NewsItem;
import ru.telrador.calendar.uvtd.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appCreatesTablesAndOpensOnTheNewsTab() throws Exception {
        FragmentsActivity activity = Launch.start().get();

        Set<String> tables = new HashSet<>();
        // The database is opened read-only as a second connection to the app's file, so the check
        // sees the tables the app created without changing them.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("calendar.mp3").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        db.close();
        // The message lists every table that was found, so a failure shows what exists; extra
        // tables are allowed.
        assertTrue(tables.toString(), tables.containsAll(Set.of("news", "calendar_rubrics", "calendar_events")));

        assertTrue(((ViewGroup) activity.findViewById(R.id.tabs_buttons)).getChildAt(0).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("archive_fragment") instanceof NewsListFragment);

        ListView news = activity.findViewById(R.id.lvNews);
        // The first page, and the second that its layout asks for (five more of the stand-in's).
        Launch.waitFor(() -> news.getAdapter().getCount() == 25);
        // Backend sorts its feed by pubDate, newest first, so position 0 holds the latest item in
        // the data.
        assertEquals("Открыт приём заявок на форум №25", ((NewsItem) news.getAdapter().getItem(0)).title);
    }
}
